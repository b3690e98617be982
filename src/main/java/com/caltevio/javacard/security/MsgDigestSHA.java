/*
 * SHA-1 variant of the shared digest with a 20-byte result; setBuffer requires at least 21
 * chaining bytes and a 64-byte block buffer.
 */
package com.caltevio.javacard.security;

import javacard.security.CryptoException;
import javacard.security.MessageDigest;

/**
 * SHA-1 message digest with a 64 byte input block.
 */
public class MsgDigestSHA extends MessageDigestCommon{
	public short getTotalLen() {
	    short returnlen = 0;
	    if((this.varBuff[REMAINLEN_OFFSET + 1] == 0)
	    		&&(this.varBuff[REMAINLEN_OFFSET + 2] == 0)&&(((byte)(this.varBuff[REMAINLEN_OFFSET + 3] & 0x80)) != (byte)0x80 )){
	    	// Example: bytes 1 to 4 = 0, 0, 0x02, 0x00 give 512; bytes 0, 0, 0x80, 0 fail the
	    	// bit-7 test and give 0x0801.
	    	returnlen = (short) (((this.varBuff[REMAINLEN_OFFSET + 3] & (short)(0x007f)) << (short)8 ) | (this.varBuff[REMAINLEN_OFFSET + 4] & 0x00ff));
	    }else{
	    	returnlen = 0x0801;
	    }
		return returnlen;
	}
	public MsgDigestSHA(byte event,boolean isBufferInit){
		super(event);
	}
	
	public byte getAlgorithm() {
		return MessageDigest.ALG_SHA;
	}
	public byte getLength() {
		return 20;
	}
	
	public void reset() {
		super.reset();
		byte[] chainingVars = this.chainingVars;
		if( chainingVars == null) chainingVars = SecurityBuffer.chainingVars2;
		// Index 20 lies just past the 20-byte result, and the 21-byte minimum keeps it in range.
		chainingVars[this.getLength()] = 0;
	}
	
	protected void checkBufferLen(byte[] chainingVar, byte[] tempBuf) throws CryptoException{
		if((((short)chainingVar.length) < 21) || (((short)tempBuf.length) < 64)){
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
	}

}
