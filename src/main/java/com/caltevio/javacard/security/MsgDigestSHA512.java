package com.caltevio.javacard.security;

import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.MessageDigest;

/**
 * SHA-512 message digest with a 128 byte input block.
 */
public class MsgDigestSHA512 extends MessageDigestCommon{
	public MsgDigestSHA512(byte event,boolean isBufferInit){
		super(event);
	}
	public short getTotalLen() {
		// Returns the low two bytes of the inherited byte counters' total.
		return Util.getShort(this.varBuff, (short)(TOTALLEN_OFFSET + 2));
	}	
	public byte getAlgorithm() {
		return MessageDigest.ALG_SHA_512;
	}
	public byte getLength() {
		return 64;
	}
	
	
	public void reset() {
		super.reset();
		byte[] chainingVars = this.chainingVars;
		if( chainingVars == null) chainingVars = SecurityBuffer.chainingVars2;
		// Clears the byte after the 64-byte digest, so checkBufferLen needs 65.
		chainingVars[this.getLength()] =  0;
	}
	/**
	 * Writes the total data length in bits into the last bytes of tempBuff.
	 */
	protected void recordBlockLength(){
		byte[] tempBuff = this.tempBuff;
		if( tempBuff == null) tempBuff = SecurityBuffer.tempBuff2 ;
		tempBuff[127] = (byte)(this.getTotalLen() << 3);
		tempBuff[126] = (byte)(this.getTotalLen() >> 5);
		tempBuff[125] = (byte)(this.getTotalLen() >> 13);
	}
	
	protected void checkBufferLen(byte[] chainingVar, byte[] tempBuf) throws CryptoException{
		if((((short)chainingVar.length) < 65) || (((short)tempBuf.length) < 128)){
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
	}

}
