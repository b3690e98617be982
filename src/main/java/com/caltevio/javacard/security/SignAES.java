/*
 * Computes and checks 16-byte AES MACs through SecurityNM natives. init validates key, mode and
 * algorithm, stores key and mode together and resets the chaining state. update, sign and verify
 * each re-check and reload the stored key, so init must run first. Between calls the state lives
 * in three transient arrays: a two-slot short array and a 32-byte work buffer, both handed to the
 * natives, plus a 16-byte saved IV. sign and verify always reset afterwards, while update resets
 * only when it fails.
 */
package com.caltevio.javacard.security;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.Key;
import javacard.security.KeyBuilder;
import javacard.security.Signature;

public class SignAES extends Signature {

	private static final byte MAC_LEN = (byte) 16;
	private byte alg;
	private byte mode;
	private SymmetricKey key;
	protected short[] varBuff;
	private byte[] internalBuff;
	private byte[] ivBuff;

	/**
	 * REMAIN_OFFSET also serves as the start index into internalBuff, where it is simply 0.
	 */
	private static final short REMAIN_OFFSET = (short) 0;
	private static final short TOTAL_OFFSET = (short) 1;
	private static final short VAR_COUNT = (short) 2;

	/**
	 * The event chosen here decides when the transient arrays are cleared, so a MAC in progress
	 * does not survive that reset or deselect.
	 */
	public SignAES(byte algorithm, byte event) {
		alg = algorithm;
		varBuff = JCSystem.makeTransientShortArray(VAR_COUNT, event);
		internalBuff = JCSystem.makeTransientByteArray((short) 32, event);
		ivBuff = JCSystem.makeTransientByteArray((short) MAC_LEN, event);
	}

	public void init(Key theKey, byte theMode) throws CryptoException {
		if (!theKey.isInitialized()) {
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}
		byte type = theKey.getType();
		if (((type != KeyBuilder.TYPE_AES)
				&& (type != KeyBuilder.TYPE_AES_TRANSIENT_DESELECT) && (type != KeyBuilder.TYPE_AES_TRANSIENT_RESET))
				|| ((theMode != MODE_SIGN) && (theMode != MODE_VERIFY))
				|| ((alg != ALG_AES_MAC_128_NOPAD) && (alg != (byte) 49))) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}

		// A transaction is opened only when none is active, so the persistent key and mode fields
		// change together. Inside a caller's transaction these writes join it and commit with the
		// caller.
		boolean in_transaction = false;
		if (JCSystem.getTransactionDepth() == 0) {
			in_transaction = true;
			JCSystem.beginTransaction();
		}
		key = (SymmetricKey) theKey;
		mode = theMode;
		if (in_transaction) {
			JCSystem.commitTransaction();
		}
		// Without an explicit IV the IV is all zeros, and reset copies it into the work buffer.
		Util.arrayFillNonAtomic(ivBuff, (short) 0, (short) MAC_LEN, (byte) 0);
		this.reset();

	}

	public void init(Key theKey, byte theMode, byte[] bArray, short bOff,
			short bLen) throws CryptoException {
		init(theKey, theMode);
		// The two-argument init has already run, so a rejected IV leaves the new key and mode set
		// with a zero IV. Algorithm byte 49 refuses any IV, even one of 16 bytes.
		if (bLen != MAC_LEN) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		if (alg == (byte) 49) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}

		// The copy into ivBuff makes the IV survive every later reset; the copy into the work
		// buffer applies it to the very next MAC.
		Util.arrayCopyNonAtomic(bArray, bOff, ivBuff, (short) 0, bLen);
		Util.arrayCopyNonAtomic(bArray, bOff, internalBuff, REMAIN_OFFSET, bLen);

	}

	/**
	 * Zeroes both counters and all 32 work-buffer bytes, then seeds the first 16 from ivBuff, so
	 * each new MAC starts from the saved IV.
	 */
	private void reset() {
		varBuff[REMAIN_OFFSET] = 0;
		varBuff[TOTAL_OFFSET] = 0;
		Util.arrayFillNonAtomic(internalBuff, REMAIN_OFFSET, (short) 32,
				(byte) 0);
		Util.arrayCopyNonAtomic(ivBuff, (short) 0, internalBuff, REMAIN_OFFSET, (short) MAC_LEN);
	}

	public byte getAlgorithm() {
		return alg;
	}

	/**
	 * Fails with INVALID_INIT before init, even though the length is fixed at 16.
	 */
	public short getLength() throws CryptoException {
		SecurityNM.checkKey(key);
		return MAC_LEN;
	}

	public void update(byte[] inBuff, short inOffset, short inLength)
			throws CryptoException {
		try {
			// The total is counted before the key check. If that check or the native throws, reset
			// zeroes everything again, so a failed update discards the whole message so far.
			varBuff[TOTAL_OFFSET] += inLength;
			SecurityNM.checkKey(key);
			SecurityNM.loadAESKey(key.key, key.length, key.RndMask, alg);
			SecurityNM.aes_sign_update(inBuff, inOffset, inLength, internalBuff,
					varBuff, alg);
		} catch (RuntimeException e) {
			this.reset();
			throw e;
		}

	}

	public short sign(byte[] inBuff, short inOffset, short inLength,
			byte[] sigBuff, short sigOffset) throws CryptoException {
		try {
			if (mode != MODE_SIGN) {
				CryptoException.throwIt(CryptoException.INVALID_INIT);
			}

			varBuff[TOTAL_OFFSET] += inLength;
			SecurityNM.checkKey(key);
			SecurityNM.loadAESKey(key.key, key.length, key.RndMask, alg);
			return SecurityNM.aes_sign(inBuff, inOffset, inLength, sigBuff,
					sigOffset, internalBuff, varBuff, alg);
		} catch (RuntimeException e) {
			throw e;
		} finally {
			// Runs on success and failure alike. It also restores the IV given to init, so the
			// next MAC starts from it again.
			this.reset();
		}

	}

	public boolean verify(byte[] inBuff, short inOffset, short inLength,
			byte[] sigBuff, short sigOffset, short sigLength)
			throws CryptoException {
		try {
			if (mode != MODE_VERIFY) {
				CryptoException.throwIt(CryptoException.INVALID_INIT);
			}

			varBuff[TOTAL_OFFSET] += inLength;
			SecurityNM.checkKey(key);
			SecurityNM.loadAESKey(key.key, key.length, key.RndMask, alg);

			// the native check reports a match as 0xAAAA
			return SecurityNM.aes_verify(inBuff, inOffset, inLength, sigBuff,
					sigOffset, sigLength, internalBuff, varBuff, alg) == (short) 0xAAAA ? true
					: false;
		} finally {
			this.reset();
		}
	}

	/**
	 * Both precomputed-digest entry points always throw ILLEGAL_USE. Input reaches this MAC only
	 * through update, sign and verify.
	 */
	public void setInitialDigest(byte[] initialDigestBuf,
			short initialDigestOffset, short initialDigestLength,
			byte[] digestedMsgLenBuf, short digestedMsgLenOffset,
			short digestedMsgLenLength) throws CryptoException {
		CryptoException.throwIt(CryptoException.ILLEGAL_USE);
	}

	public short signPreComputedHash(byte[] hashBuff, short hashOff,
			short hashLength, byte[] sigBuff, short sigOffset)
			throws CryptoException {
		CryptoException.throwIt(CryptoException.ILLEGAL_USE);
		return 0;
	}

}
