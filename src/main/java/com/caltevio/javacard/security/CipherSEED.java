package com.caltevio.javacard.security;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.Key;

import lorvozo.crypto.Cipher;

public class CipherSEED extends Cipher {
	/**
	 * algorithm instance. ALG_KOREAN_SEED_ECB_NOPAD, ALG_KOREAN_SEED_CBC_NOPAD
	 */
	protected byte alg;
	
	/**
	 * Encrypt MODE_ENCRYPT or  Decrypt MODE_DECRYPT
	 */
	protected byte mode;
	
	/**
	 * key to used on this cipher engine.
	 */
	protected SymmetricKey key;
	
	/**
	 * a scratch pad used during transformation	 
	 */
	private short[] varBuff;
	
	/**
	 * keep initialize IV data or chaining data (if intermediate storage
	 * between doFinal called), 32 bytes.
	 */
	private byte[] internalBuff;

	/** The IV given to init, which reset puts back in internalBuff (zero without one). */
	private byte[] ivBuff;
	
	/**
	 * remaining number of data input through update()
	 */
	private static final short REMAIN_OFFSET = (short)0;

	/**
	 * Total length of data input through update() and doFinal().
	 */
	private static final short TOTAL_OFFSET = (short)1;
		
	/**
     * constructor.
     * @param algorithm   valid parameter Cipher.ALG_KOREAN_SEED_ECB_NOPAD, Cipher.ALG_KOREAN_SEED_CBC_NOPAD
     * @param event      clear event of the transient buffers.
     */
	public CipherSEED(byte algorithm, byte event) {
		alg = algorithm;
		varBuff = JCSystem.makeTransientShortArray((short)2, event);
		// 2 x 16 = 32 bytes; the IV or chaining data is in bytes 0-15.
		internalBuff = JCSystem.makeTransientByteArray((short)(2*Constant.SEED_BLOCKSIZE), event);
		ivBuff = JCSystem.makeTransientByteArray(Constant.SEED_BLOCKSIZE, event);
	}
	
	public void init(Key theKey, byte theMode) throws CryptoException {

		/* checking for input parameter here. */
		if (theKey == null || 
			(theMode != MODE_DECRYPT && theMode != MODE_ENCRYPT)) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		
		/* checking of key instance here. */
		if (!theKey.isInitialized()) {
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}
		
		// SEED key types only
		byte type = theKey.getType();
		if (type != 18 && type != 17 &&
			type != 16) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		
		// Key and mode are committed atomically, in a new transaction only if none is already
		// open.
		boolean in_transaction = false;
		if (JCSystem.getTransactionDepth() == 0) {
			in_transaction = true;
			JCSystem.beginTransaction();
		}
		
		key = (SymmetricKey)theKey; // assume only SEED key loaded into this cipher engine.
		mode = theMode;

		if (in_transaction) {
			JCSystem.commitTransaction();
		}
		/*
		 * clear array and variables in case there is unterminated
		 *  operation before applet cannot receive MEMORY_CLEAR
		 */
		Util.arrayFillNonAtomic(ivBuff, (short)0, Constant.SEED_BLOCKSIZE, (byte)0);
		reset();
	}

	
	/**
	 * Every SEED algorithm here requires a 16-byte IV, ECB included. The length is checked before
	 * init, so a bad IV leaves the current key and mode unchanged.
	 */
	public void init(Key theKey, byte theMode, byte[] iv, short ivOffset,
			short ivLength) throws CryptoException {

		/* checking of input parameter. */
		if (ivLength != Constant.SEED_BLOCKSIZE) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		
		init(theKey, theMode);
	
		// The copy follows init because init's reset zeroes internalBuff.
		Util.arrayCopyNonAtomic(iv, ivOffset, ivBuff, (short)0, Constant.SEED_BLOCKSIZE);
		Util.arrayCopyNonAtomic(iv, ivOffset, internalBuff, (short)0, 
				    Constant.SEED_BLOCKSIZE);
	}

	public void reset() {
		varBuff[REMAIN_OFFSET] = 0;
		varBuff[TOTAL_OFFSET] = 0;
		Util.arrayFillNonAtomic(internalBuff, (short)0, (short)(2*Constant.SEED_BLOCKSIZE), (byte)0);		
		Util.arrayCopyNonAtomic(ivBuff, (short)0, internalBuff, (short)0, Constant.SEED_BLOCKSIZE);
	}

	public byte getAlgorithm() {
		return alg;
	}

	public short doFinal(byte[] inBuff, short inOffset, short inLength,
			byte[] outBuff, short outOffset){
		try {

			// The total covers update and doFinal input and is a short.
			varBuff[TOTAL_OFFSET] += inLength;
			
			//check for total bytes processed in single cipher processing operation.
			//should have processed at least one round or more.
			
			if ((inLength < (short)0)   || 
				((short)(varBuff[TOTAL_OFFSET] & Constant.SEED_BLOCKMASK) != (short)0) ||
				varBuff[TOTAL_OFFSET] == (short)0 ||  
				(mode==MODE_DECRYPT && (short)(varBuff[TOTAL_OFFSET] & Constant.SEED_BLOCKMASK) != (short)0) ||
				(mode==MODE_DECRYPT && varBuff[TOTAL_OFFSET] == (short)0)) {
				// The total must be a nonzero multiple of 16 in either mode: 32 passes, while 0 or
				// 20 throw ILLEGAL_USE, since 20 & 15 = 4.
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			}
			
			//copy the key to internal buff
			SecurityNM.checkKey(key);
			SecurityNM.loadSEEDKey(key.key, key.RndMask);
			
			return SecurityNM.seed_dofinal(inBuff, inOffset, inLength, outBuff, outOffset, 
					                            internalBuff, varBuff, 
					                            alg, mode);	
																							
			
		} finally {
			// Runs on success or failure, leaving the IV given to init in the IV area again.
			reset();
		}
	}

	public short update(byte[] inBuff, short inOffset, short inLength,
			byte[] outBuff, short outOffset) throws CryptoException {

		try {
			
			varBuff[TOTAL_OFFSET] += inLength;

			SecurityNM.checkKey(key);
			SecurityNM.loadSEEDKey(key.key, key.RndMask);
			
			return SecurityNM.seed_update(inBuff, inOffset, inLength, 
					                           outBuff, outOffset, 
					                           internalBuff, varBuff, 
					                           alg, mode);
			
		} catch(RuntimeException e) {
			// Only failure resets; a successful update keeps chaining state and the buffered
			// count.
			reset();
			throw e;
		}	
	}
}
