/*
 * MD5 variant of the shared digest: a 16-byte result, work buffers of at least 17 and 64 bytes,
 * and a total length read from the counter bytes.
 */
package com.caltevio.javacard.security;

import javacard.security.CryptoException;
import javacard.security.MessageDigest;

public class MsgDigestMD5 extends MessageDigestCommon {
	public MsgDigestMD5(byte event){
		super(event);
	}

	public byte getAlgorithm() {
		return MessageDigest.ALG_MD5;
	}

	public byte getLength() {
		return 16;
	}
	
	public void reset() {
		super.reset();
		byte[] chainingVars = this.chainingVars;
		if( chainingVars == null) chainingVars = SecurityBuffer.chainingVars2;
		// Also zeroes the byte at index getLength(), 16, which the 17-byte minimum keeps inside
		// any buffer given to setBuffer.
		chainingVars[this.getLength()] = (byte)0;
	}
	public short getTotalLen() {
		short returnlen = 0;
	    // Totals below 0x8000 come back as is, e.g. counter bytes 0, 0, 0x01, 0x2C give 300;
	    // larger totals return 0x0801.
	    if((this.varBuff[REMAINLEN_OFFSET + 1] == 0)
	    		&&(this.varBuff[REMAINLEN_OFFSET + 2] == 0)&&(((byte)(this.varBuff[REMAINLEN_OFFSET + 3] & 0x80)) != (byte)0x80 )){
	    	returnlen = (short) (((this.varBuff[REMAINLEN_OFFSET + 3] & (short)(0x007f)) << (short)8 ) | (this.varBuff[REMAINLEN_OFFSET + 4] & 0x00ff));
	    }else{
	    	returnlen = 0x0801;
	    }
		return returnlen;
	}	
	protected void checkBufferLen(byte[] chainingVar, byte[] tempBuf) throws CryptoException{
		if((((short)chainingVar.length) < 17) || (((short)tempBuf.length) < 64)){
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
	}
}
