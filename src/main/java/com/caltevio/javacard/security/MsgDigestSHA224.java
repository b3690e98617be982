package com.caltevio.javacard.security;

import javacard.security.CryptoException;
import javacard.security.MessageDigest;

/**
 * SHA-224 message digest with a 64 byte input block.
 */
public class MsgDigestSHA224 extends MessageDigestCommon{
	public static void initMessageDigestCommon(){
	}
	protected final static short REMAINLEN_OFFSET = 0;// remain block len offset
	protected final static short TOTALLEN_OFFSET = 1;// total plain data len offset
	public MsgDigestSHA224(byte event,boolean isBufferInit){
		super(event);
	}

	public void reset() {
		super.reset();
		byte[] chainingVars = this.chainingVars;
		if( chainingVars == null) chainingVars = SecurityBuffer.chainingVars2;
		chainingVars[32] = (byte)0;
	}
	public byte getAlgorithm() {
		return MessageDigest.ALG_SHA_224;
	}
	public byte getLength() {
		return 28;
	}
	
	public short getTotalLen() {
	    short returnlen = 0;
	    // Uses the inherited byte counters. Bytes 00 00 01 2C give 300, and 0x8000 or more returns
	    // 0x0801.
	    if((this.varBuff[REMAINLEN_OFFSET + 1] == 0)
	    		&&(this.varBuff[REMAINLEN_OFFSET + 2] == 0)&&(((byte)(this.varBuff[REMAINLEN_OFFSET + 3] & 0x80)) != (byte)0x80 )){
	    	returnlen = (short) (((this.varBuff[REMAINLEN_OFFSET + 3] & (short)(0x007f)) << (short)8 ) | (this.varBuff[REMAINLEN_OFFSET + 4] & 0x00ff));
	    }else{
	    	returnlen = 0x0801;
	    }
		return returnlen;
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
		// The minimum is 32 chaining bytes plus 1, and one 64-byte block.
		if((((short)chainingVar.length) < 33) || (((short)tempBuf.length) < 64)){
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
	}

}
