package com.caltevio.javacard.security;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.Key;

import lorvozo.crypto.Cipher;

/** AES Cipher Engine.
 * 
 *
 */
public class CipherAES extends Cipher {

	/**
	 * algorithm instance (one of the Cipher AES algorithm values).
	 */
	private byte alg;	
	
	/**
	 * Operational mode. MODE_ENCRYPT  or MODE_DECRYPT
	 */
	private byte mode;
	
	/**
	 * key to used on this cipher engine.
	 */
	private SymmetricKey key;
	
	/**
	 * a scratch pad used during transformation	 
	 */
	protected short[] varBuff; 

	/**
	 * keep initialize IV data or chaining data (if intermediate storage between doFinal called).
	 * reset() method must be called to reinitialize these buffers
	 * internalBuff[ 0-15 ] - IV or chaining data.
	 * internalBuff[ 16-31 ] - working storage of the native routines.
	 */
	protected byte[] internalBuff; 

	/** The IV given to init, which reset puts back in internalBuff (zero without one). */
	private byte[] ivBuff;

	/**
	 * varBuff[0] holds the count of buffered bytes not yet processed; varBuff[1] holds the running
	 * total for this operation.
	 */
	private static final short REMAIN_OFFSET = (short)0;
	private static final short TOTAL_OFFSET = (short)1;
	private static final short VAR_COUNT = (short)2;
	
    /**
     * constructor.
     * @param algorithm   operational algorithm of AES
     * @param event      clear event of the transient buffers.
     */
	public CipherAES(byte algorithm, byte event) {
		alg = algorithm;
		varBuff = JCSystem.makeTransientShortArray(VAR_COUNT, event);
		// 32 bytes, that is 2 x 16: bytes 0-15 hold the IV or chaining data, bytes 16-31 are
		// native working storage.
		internalBuff = JCSystem.makeTransientByteArray((short)(2 * Constant.AES_BLOCKSIZE), event);
		ivBuff = JCSystem.makeTransientByteArray(Constant.AES_BLOCKSIZE, event);
	}

	public void init(Key theKey, byte theMode) throws CryptoException {
		if (theKey == null || 
			(theMode != MODE_DECRYPT && theMode != MODE_ENCRYPT)) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		
		if (!theKey.isInitialized()) {
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}
		
		// AES key types only
		byte keyType = theKey.getType();
		if (keyType != 15 && keyType != 14 
			&& keyType != 13) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		
		// A transaction is opened only if none is active, so key and mode commit together. Inside
		// a caller's transaction they are part of that transaction.
		boolean in_transaction = false;
		if (JCSystem.getTransactionDepth() == 0) {
			in_transaction = true;
			JCSystem.beginTransaction();
		}
		
		key = (SymmetricKey)theKey; // assume only AES key are loaded.
		mode = theMode;
		
		if (in_transaction) {
			JCSystem.commitTransaction();
		}
		// reset zeroes internalBuff, so any IV has to be written after this call.
		Util.arrayFillNonAtomic(ivBuff, (short)0, Constant.AES_BLOCKSIZE, (byte)0);
		reset();
	}

	/**
	 * The IV is checked before init, so a rejected call leaves the previous key and mode
	 * untouched. The IV must be exactly 16 bytes.
	 */
	public void init(Key theKey, byte theMode, byte[] iv, short ivOffset,
			short ivLength) throws CryptoException {
		// only these algorithms accept a 16-byte IV
		if (
			(alg != 25 && alg != 26 &&
			 alg != 27 && alg != 14 && 
			 alg != 22 && alg != 23 && alg != 24 && 
			 alg != 13 && alg != -16) ||
			ivLength != (short)0x0010) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		init(theKey, theMode);
		Util.arrayCopyNonAtomic(iv, ivOffset, ivBuff, (short)0, Constant.AES_BLOCKSIZE);
		Util.arrayCopyNonAtomic(iv, ivOffset, internalBuff, (short)0, ivLength);
	}

	public byte getAlgorithm() {
		return alg;
	}
	
	
	public short doFinal(byte[] inBuff, short inOffset, short inLength,
			byte[] outBuff, short outOffset) throws CryptoException {
		try {
			// The total is a short and includes bytes already passed to update.
			varBuff[TOTAL_OFFSET] += inLength;					
			// empty input is only allowed when encrypting with a padding algorithm
			if ((varBuff[TOTAL_OFFSET] == (short)0) &&	(mode==MODE_DECRYPT || !(alg == 24 || alg == 27 || alg == 23 || alg == 26))) {
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			}
					
			//copy the key to internal buff
			SecurityNM.checkKey(key);
			// The key is reloaded on every update and doFinal, so each call runs with this
			// instance's key.
			SecurityNM.loadAESKey(key.key, key.length, key.RndMask, alg);
						
			return SecurityNM.aes_dofinal(inBuff, inOffset, inLength, 
							                     outBuff, outOffset,
							 					 internalBuff, varBuff, 
												 alg, mode);
			
		} catch (RuntimeException e) {
			throw e;
		} finally {
			// This runs after success or failure. Afterwards the IV is again the one given to init.
			reset();
		}
	}
	
	
	public short update(byte[] inBuff, short inOffset, short inLength,
			byte[] outBuff, short outOffset) throws CryptoException {
		try {
			
			varBuff[TOTAL_OFFSET] += inLength;		
			SecurityNM.checkKey(key);
			SecurityNM.loadAESKey(key.key, key.length, key.RndMask, alg);
			
			return SecurityNM.aes_update(inBuff, inOffset, inLength,
					                               outBuff, outOffset,
					                               internalBuff, varBuff, 
					                               alg, mode);		
		} catch(RuntimeException e) {
			// Only a failed update resets, so a successful update keeps the chaining state for the
			// next call.
			reset();
			throw e;
		}
	}
	
	private void reset() {
		varBuff[REMAIN_OFFSET] = 0;
		varBuff[TOTAL_OFFSET] = 0;
		Util.arrayFillNonAtomic(internalBuff, (short)0, (short)(2*Constant.AES_BLOCKSIZE), (byte)0);
		Util.arrayCopyNonAtomic(ivBuff, (short)0, internalBuff, (short)0, Constant.AES_BLOCKSIZE);
	}	
}
