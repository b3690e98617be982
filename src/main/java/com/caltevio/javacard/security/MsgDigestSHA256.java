package com.caltevio.javacard.security;

import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.MessageDigest;

/**
 * SHA-256 message digest with a 64 byte input block.
 */
public class MsgDigestSHA256 extends MessageDigestCommon{
	public static void initMessageDigestCommon(){
	}
	protected final static short REMAINLEN_OFFSET = 0;// remain block len offset
	protected final static short TOTALLEN_OFFSET = 1;// total plain data len offset
	public MsgDigestSHA256(byte event,boolean isBufferInit){
		super(event);
	}
	public void reset() {
		super.reset();
		byte[] chainingVars = this.chainingVars;
		if( chainingVars == null) chainingVars = SecurityBuffer.chainingVars2;
		// Clears the byte after the 32-byte digest, so checkBufferLen needs 33.
		chainingVars[this.getLength()] = 0;
	}
	
	public short getTotalLen() {
		// Returns the low two bytes of the inherited byte counters' total, with no 0x0801 cap.
		return Util.getShort(this.varBuff, (short)(TOTALLEN_OFFSET + 2));
	}
	
	public byte getAlgorithm() {
		return MessageDigest.ALG_SHA_256;
	}
	public byte getLength() {
		return 32;
	}
	/**
	 * Writes the total data length in bits into the last bytes of tempBuff.
	 */
	protected void recordBlockLength(){
		byte[] tempBuff = this.tempBuff;
		if( tempBuff == null) tempBuff = SecurityBuffer.tempBuff2 ;
		tempBuff[63] = (byte)(this.getTotalLen() << 3);
		tempBuff[62] = (byte)(this.getTotalLen() >> 5);
		tempBuff[61] = (byte)(this.getTotalLen() >> 13);
	}
	
	protected void checkBufferLen(byte[] chainingVar, byte[] tempBuf) throws CryptoException{
		if((((short)chainingVar.length) < 33) || (((short)tempBuf.length) < 64)){
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
	}

}
