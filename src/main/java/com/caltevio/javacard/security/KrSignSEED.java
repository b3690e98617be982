/*
 * Computes and checks a 4-byte MAC with a SEED key, handing each step to native SecurityNM
 * routines. init checks the mode, key type and key state, stores key and mode together and loads
 * an IV (all zero unless one is given) into internalBuff; update feeds data, and sign or verify
 * ends the message. varBuff and internalBuff carry the running total, the held remainder and the
 * chaining state between calls, and sign, verify and any failed update run reset, so the next
 * message starts again from the stored IV.
 */
package com.caltevio.javacard.security;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.Key;
import javacard.security.Signature;

import zalteria.crypto.KrSignature;

public class KrSignSEED extends KrSignature{
	private static final byte MAC_LEN = 4;
	private byte alg;
	private byte mode;
	private SymmetricKey key;
	/**
	 * Transient counters: index 0 is the remainder held in internalBuff, index 1 the total length
	 * fed since the last reset; the native calls read and update both.
	 */
	private short[] varBuff;// 2:0:不足16的余数（含内部缓存），1:总的已处理长度
	private byte[] internalBuff; // 用于保存上次update的不足16字节的余数
	private byte[] ivBuff;
	private static final short REMAIN_OFFSET = 0;// varBuff remain len offset
	private static final short TOTAL_OFFSET = 1;// varBuff total len offset
	
	public KrSignSEED(byte algorithm, byte event) {
		this.alg = algorithm;
		this.varBuff = JCSystem.makeTransientShortArray((short) 2, event);
		this.internalBuff = JCSystem.makeTransientByteArray((short) 32, event);
		this.ivBuff = JCSystem.makeTransientByteArray((short) 16, event);
	}
	public void reset() {
		this.varBuff[REMAIN_OFFSET] = 0;//保存余数
		this.varBuff[TOTAL_OFFSET] = 0; //总的已处理长度
		Util.arrayFillNonAtomic(this.internalBuff, (short) 0, (short) 32, (byte) 0);//清缓存
		Util.arrayCopyNonAtomic(this.ivBuff, (short) 0, this.internalBuff, (short) 0, (short) 16);
	}
	public void init(Key theKey, byte theMode) throws CryptoException {
		final byte type = theKey.getType();
		if (((theMode != Signature.MODE_SIGN) & (theMode != Signature.MODE_VERIFY))) {//判断模式的正确性
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		if ((type != 106)
				&& (type != 105)
				&& (type != 104)) {//判断是否是SEED的key
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		if (theKey.isInitialized() == false) {//未初始化
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}
		// A transaction is opened only when none is active, so key and mode change together;
		// inside a caller's transaction they join it instead.
		boolean in_transaction = false;  
		if ( JCSystem.getTransactionDepth() == 0 ) {
			in_transaction = true;
			JCSystem.beginTransaction();
		}
		this.key = (SymmetricKey) theKey;
		this.mode = theMode;
		if( in_transaction ) JCSystem.commitTransaction();
		// Without an IV the stored IV is all zero; the IV variant of init overwrites it after this
		// call returns.
		Util.arrayFillNonAtomic(this.ivBuff, (short) 0, (short) 16, (byte) 0);
		this.reset();
	}
	
	public void init(Key theKey, byte theMode, byte[] bArray,
			short bOff, short bLen) throws CryptoException {
		this.init(theKey, theMode);
		if (bLen != 16) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		Util.arrayCopyNonAtomic(bArray, bOff, this.ivBuff, (short) 0, bLen);
		Util.arrayCopyNonAtomic(bArray, bOff, this.internalBuff, (short) 0, bLen);
	}

	public byte getAlgorithm() {
		return this.alg;
	}

	public short getLength() throws CryptoException {
		SecurityNM.checkKey(this.key);
		return MAC_LEN;
	}

	
	public void update(byte[] inBuff, short inOffset, short inLength)
			throws CryptoException {
		try {
			// Increase total length
			this.varBuff[TOTAL_OFFSET] += inLength;
			SecurityNM.checkKey(this.key);
			SecurityNM.loadSEEDKey(this.key.key, this.key.RndMask);
			SecurityNM.seed_sign_update(inBuff, inOffset, inLength,this.internalBuff, this.varBuff, this.alg);
		} catch (RuntimeException e) {
			// A failure drops the partial message, so the next call starts fresh from the stored
			// IV.
			this.reset();
			throw e;
		}
	}	

	public short sign(byte[] inBuff, short inOffset, short inLength,
			byte[] sigBuff, short sigOffset) throws CryptoException {
		try{
			if (this.mode != Signature.MODE_SIGN) {
				CryptoException.throwIt(CryptoException.INVALID_INIT);
			}
			//Increase total length
			this.varBuff[TOTAL_OFFSET] += inLength;
			if (inLength < 0) {
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			}
			// Algorithm 102 needs a non-zero total that is a multiple of 16: a total of 32 gives
			// 32 & 0x0f = 0 and passes, 20 gives 4 and throws, and 0 throws.
			if ((this.alg == 102 )
					&& (((short) (this.varBuff[TOTAL_OFFSET] & 0x000f) != 0)==true
							|| (this.varBuff[TOTAL_OFFSET] == 0)==true )) {
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			}
			SecurityNM.checkKey(this.key);
			SecurityNM.loadSEEDKey(this.key.key, this.key.RndMask);
			return SecurityNM.seed_sign(inBuff, inOffset, inLength,sigBuff, sigOffset, this.internalBuff, this.varBuff,this.alg);
		}finally{
			// Each sign ends the message, clears the remainder and the total and restores the IV
			// given to init.
			this.reset();
		}
	}

	public boolean verify(byte[] inBuff, short inOffset,
			short inLength, byte[] sigBuff, short sigOffset, short sigLength)
			throws CryptoException{
		try{
			if (this.mode != Signature.MODE_VERIFY) {
				CryptoException.throwIt(CryptoException.INVALID_INIT);
			}
			// Handle exceptions
			this.varBuff[TOTAL_OFFSET] += inLength;
			if (inLength < 0) {
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			}
			if ((this.alg == 102 )
					&& (((short) (this.varBuff[TOTAL_OFFSET] & 0x000f) != 0)==true
							|| (this.varBuff[TOTAL_OFFSET] == 0)==true )) {
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			}
			// A signature of any length other than 4 yields false without running the MAC.
			if(sigLength != MAC_LEN) return false;
			SecurityNM.checkKey(this.key);
			SecurityNM.loadSEEDKey(this.key.key, this.key.RndMask);
			final short result = SecurityNM.seed_verify(inBuff, inOffset, inLength,sigBuff, sigOffset, this.internalBuff, this.varBuff,this.alg);
			// Only the native result 0xAAAA counts as a match; any other value returns false.
			return result == (short)0xAAAA ;
		}finally{
			// Runs whether verification matched, failed or threw, so the next message starts from
			// the stored IV.
			this.reset();
		}

	}
	
}
