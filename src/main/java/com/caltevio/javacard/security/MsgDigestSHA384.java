/*
 * SHA-384 variant of the shared digest with a 48-byte result, a 128-byte block buffer and at least
 * 65 chaining bytes. recordBlockLength writes the total length, as a bit count, into the last
 * three bytes of the block buffer.
 */
package com.caltevio.javacard.security;

import javacard.security.CryptoException;
import javacard.security.MessageDigest;

/**
 * SHA-384 message digest with a 128 byte input block.
 */
public class MsgDigestSHA384 extends MessageDigestCommon{
	public MsgDigestSHA384(byte event,boolean isBufferInit){
		super(event);
	}
	public byte getAlgorithm() {
		return MessageDigest.ALG_SHA_384;
	}
	public byte getLength() {
		return 48;
	}
	
	public short getTotalLen() {
		short returnlen = 0;
	    if((this.varBuff[REMAINLEN_OFFSET + 1] == 0)
	    		&&(this.varBuff[REMAINLEN_OFFSET + 2] == 0)&&(((byte)(this.varBuff[REMAINLEN_OFFSET + 3] & 0x80)) != (byte)0x80 )){
	    	returnlen = (short) (((this.varBuff[REMAINLEN_OFFSET + 3] & (short)(0x007f)) << (short)8 ) | (this.varBuff[REMAINLEN_OFFSET + 4] & 0x00ff));
	    }else{
	    	returnlen = 0x0801;
	    }
		return returnlen;
	}
	
	public void reset() {
		super.reset();
		byte[] chainingVars = this.chainingVars;
		if( chainingVars == null) chainingVars = SecurityBuffer.chainingVars2;
		// Clears index 64 rather than getLength(); the 65-byte minimum keeps it in range.
		chainingVars[64] = 0;
	}
	/**
	 * Writes the total data length in bits into the last bytes of tempBuff.
	 */
	protected void recordBlockLength(){
		byte[] tempBuff = this.tempBuff;
		if( tempBuff == null) tempBuff = SecurityBuffer.tempBuff2 ; 
		// The bit count is the byte total times 8, big-endian: a total of 300 gives 2400 = 0x0960,
		// so 127 gets 0x60, 126 gets 300 >> 5 = 0x09, and 125 gets 0.
		tempBuff[127] = (byte)(this.getTotalLen() << 3);
		tempBuff[126] = (byte)(this.getTotalLen() >> 5);
		tempBuff[125] = (byte)(this.getTotalLen() >> 13);
	}
	protected void checkBufferLen(byte[] chainingVar, byte[] tempBuf) throws CryptoException{
		// The minimum is 64 chaining bytes plus 1, and one 128-byte block.
		if((((short)chainingVar.length) < 65) || (((short)tempBuf.length) < 128)){
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
	}

}
