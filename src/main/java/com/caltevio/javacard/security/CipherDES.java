package com.caltevio.javacard.security;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.Key;

import lorvozo.crypto.Cipher;

public class CipherDES extends Cipher {
	/**
	 * algorithm instance (one of the Cipher DES algorithm values).
	 */
	private byte alg;
	
	/**
	 * Encrypt MODE_ENCRYPT or  Decrypt MODE_DECRYPT
	 */
	private byte mode;	

	/**
	 * key to used on this cipher engine.
	 */
	private SymmetricKey key;

	/**
	 * a scratch pad used during transformation	 
	 * varBuff [REMAIN_OFFSET ] - hold no. of remaining data in test buffer (shown below) 
	 * varBuff [TOTAL_OFFSET ] - hold total length of data input through update() and doFinal(). 
	 */
	private short[] varBuff;  

	/**
	 * keep initialize IV data or chaining data (if intermediate storage between doFinal called).
	 * reset() method must be called to reinitialize these buffers
	 * internalBuff[ 0-7 ] - IV or chaining data.
	 */
	private byte[] internalBuff; 

	/** The IV given to init, which reset puts back in internalBuff (zero without one). */
	private byte[] ivBuff;

	/**
	 * varBuff[REMAIN_OFFSET] counts buffered bytes, and varBuff[TOTAL_OFFSET] counts all input
	 * bytes since the last reset.
	 */
	private static final short REMAIN_OFFSET = (short)0;
	private static final short TOTAL_OFFSET = (short)1;
	private static final short VAR_COUNT = (short)2;
	
    /**
     * constructor.
     * @param algorithm  algorithm instance (one of the Cipher DES algorithm values).
     * @param event      clear event of the transient buffers.
     */
	public CipherDES(byte algorithm, byte event) {
 		alg = algorithm;
		varBuff = JCSystem.makeTransientShortArray(VAR_COUNT, event);
		// Allocated as 4 x 8 = 32 bytes; the IV or chaining data is in bytes 0-7.
		internalBuff = JCSystem.makeTransientByteArray((short)(4*Constant.DES_BLOCKSIZE), event);
		ivBuff = JCSystem.makeTransientByteArray(Constant.DES_BLOCKSIZE, event);
	}

	public void init(Key theKey, byte theMode) throws CryptoException {
		/* check for valid values for parameters */
		if (theKey == null || 
			(theMode != MODE_DECRYPT && theMode != MODE_ENCRYPT)) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		
		if (!theKey.isInitialized()) {
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}
		
		// DES key types only
		byte type = theKey.getType();
		if (type != 3 && 
			type != 1 &&
			type != 2) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		
		// Key and mode are committed together, in a new transaction only when none is already
		// open.
		boolean in_transaction = false;
		if (JCSystem.getTransactionDepth() == 0) {
			in_transaction = true;
			JCSystem.beginTransaction();
		}
		
		key = (SymmetricKey)theKey; // assume only DES key are loaded.
		mode = theMode;
		
		if (in_transaction) {
			JCSystem.commitTransaction();
		}
		// reset zeroes the IV area, so an IV has to be copied after this.
		Util.arrayFillNonAtomic(ivBuff, (short)0, Constant.DES_BLOCKSIZE, (byte)0);
		reset();
	}

	/**
	 * Algorithms 5-8 take no IV and are rejected here. Every other algorithm needs exactly 8
	 * bytes. The check runs before init, so a bad call leaves the current key and mode in place.
	 */
	public void init(Key theKey, byte theMode, byte[] iv, short ivOffset,
			short ivLength) throws CryptoException {
		// ECB algorithms take no IV
		if ((alg == 6 || alg == 7 || alg == 5 || alg == 8) 
		    || ivLength != (short)0x0008) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		init(theKey, theMode);
		// Copied after init because the reset inside init would otherwise wipe it.
		Util.arrayCopyNonAtomic(iv, ivOffset, ivBuff, (short)0, Constant.DES_BLOCKSIZE);
		Util.arrayCopyNonAtomic(iv, ivOffset, internalBuff, (short)0, ivLength);
	}

	public void reset() {
		varBuff[REMAIN_OFFSET] = (short)0;
		varBuff[TOTAL_OFFSET] = (short)0;
		Util.arrayFillNonAtomic(internalBuff, (short)0, (short)(2*Constant.DES_BLOCKSIZE), (byte)0);
		Util.arrayCopyNonAtomic(ivBuff, (short)0, internalBuff, (short)0, Constant.DES_BLOCKSIZE);
	}

	public byte getAlgorithm() {
		return alg;
	}

	public short doFinal(byte[] inBuff, short inOffset, short inLength,
			byte[] outBuff, short outOffset) throws CryptoException {
		try {
			// The total is a short and includes bytes already passed to update; zero here means no
			// input at all for the whole operation.
			varBuff[TOTAL_OFFSET] += inLength;					
			// empty input is only allowed when encrypting with a padding algorithm
			if ((varBuff[TOTAL_OFFSET] == (short)0) &&	(mode==MODE_DECRYPT || !(alg == 4 || alg == 8 || alg == 3 || alg == 7))) {
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			}
					
			//copy the key to internal buff
			SecurityNM.checkKey(key);
			// The key is reloaded on every call rather than once at init.
			SecurityNM.loadDESKey(key.key, key.length, key.RndMask);
									
			return SecurityNM.des_dofinal(inBuff, inOffset, inLength, 
					                           outBuff, outOffset, 
					                           internalBuff, varBuff, 
					                           alg, mode);			
			
		} catch (RuntimeException e) {
			throw e;
		} finally {
			// Runs on success and on failure; after doFinal the IV area holds the value given to
			// init again.
			reset();
		}
	}

	public short update(byte[] inBuff, short inOffset, short inLength,
			byte[] outBuff, short outOffset) throws CryptoException {
		try {
			varBuff[TOTAL_OFFSET] += inLength;		
			SecurityNM.checkKey(key);
			SecurityNM.loadDESKey(key.key, key.length, key.RndMask);
			
			return SecurityNM.des_update(inBuff, inOffset, inLength, 
					                           outBuff, outOffset, 
					                           internalBuff, varBuff, 
					                           alg, mode);
			
		} catch(RuntimeException e) {
			// Only a failed update clears state; a successful one keeps the buffered bytes and
			// chaining data.
			reset();
			throw e;
		}
	}
}
