/*
 * RIPEMD-160 variant of the shared digest: a 20-byte result, with setBuffer requiring work buffers
 * of at least 21 and 64 bytes.
 */
package com.caltevio.javacard.security;

import javacard.security.CryptoException;
import javacard.security.MessageDigest;

/**
 * RIPEMD-160 (160 HASH ALG)
 *
 */
public class MsgDigestRIPEMD160 extends MessageDigestCommon {
	
	public MsgDigestRIPEMD160(byte event,boolean isBufferInit){
		super(event);
	}

	public byte getAlgorithm() {
		return MessageDigest.ALG_RIPEMD160;
	}

	public byte getLength() {
		return 20;
	}
	
	public void reset() {
		super.reset();
		byte[] chainingVars = this.chainingVars;
		if( chainingVars == null) chainingVars = SecurityBuffer.chainingVars2;
		// Zeroes index 20, just past the result length, which the 21-byte (0x15) minimum keeps in
		// range.
		chainingVars[this.getLength()] = 0;
	}
	public short getTotalLen() {
		short returnlen = 0;
	    // Counter bytes 1 to 4 form the length; its low 15 bits are returned only when bytes 1 and
	    // 2 are zero and bit 7 of byte 3 is clear, else 0x0801.
	    if((this.varBuff[REMAINLEN_OFFSET + 1] == 0)
	    		&&(this.varBuff[REMAINLEN_OFFSET + 2] == 0)&&(((byte)(this.varBuff[REMAINLEN_OFFSET + 3] & 0x80)) != (byte)0x80 )){
	    	returnlen = (short) (((this.varBuff[REMAINLEN_OFFSET + 3] & (short)(0x007f)) << (short)8 ) | (this.varBuff[REMAINLEN_OFFSET + 4] & 0x00ff));
	    }else{
	    	returnlen = 0x0801;
	    }
		return returnlen;
	}	
	protected void checkBufferLen(byte[] chainingVar, byte[] tempBuf) throws CryptoException{
		if((((short)chainingVar.length) < 0x0015) || (((short)tempBuf.length) < 64)){
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
	}
}
