/*
 * Computes and checks 4- or 8-byte DES MACs through SecurityNM natives. init validates the key and
 * mode, stores them together in a transaction and resets the chaining state. update feeds data,
 * and sign or verify finishes and always resets. The state is a two-slot transient short array and
 * a 32-byte transient work buffer, passed to every native call, plus an 8-byte saved IV restored
 * on each reset. The MAC length follows from the algorithm byte, not from the key.
 */
package com.caltevio.javacard.security;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.Key;
import javacard.security.KeyBuilder;
import javacard.security.Signature;

public class SignDES extends Signature  {

	private static final byte DES4_MAC_LEN = (byte) 4;
	private static final byte DES8_MAC_LEN = (byte) 8;
	private byte alg;
	private byte mode;
	private SymmetricKey key;
	private short[] varBuff;
	private byte[] internalBuff;
	private byte[] ivBuff;

	private static final short REMAIN_OFFSET = (short) 0;
	private static final short TOTAL_OFFSET = (short) 1;
	private static final short VAR_COUNT = (short) 2;

	public SignDES(byte algorithm, byte event) {
		alg = algorithm;
		varBuff = JCSystem.makeTransientShortArray(VAR_COUNT, event);
		internalBuff = JCSystem.makeTransientByteArray((short) 32, event);
		ivBuff = JCSystem.makeTransientByteArray(DES8_MAC_LEN, event);
	}

	public void init(Key theKey, byte theMode) throws CryptoException {
		// The key type is read before isInitialized, so a wrong-type key fails with ILLEGAL_VALUE
		// even when unset. && binds tighter than ||, so the size test applies only to the four
		// listed algorithm bytes. For example, alg 48 with a LENGTH_DES key is rejected, while the
		// same alg with a longer DES key passes.
		byte type = theKey.getType();

		// the ALG3 variants need a two- or three-key DES key
		if (((type != KeyBuilder.TYPE_DES) && (type != KeyBuilder.TYPE_DES_TRANSIENT_RESET) && (type != KeyBuilder.TYPE_DES_TRANSIENT_DESELECT))
				|| 
				((theMode != MODE_SIGN) && (theMode != MODE_VERIFY))
				||
				((alg == (byte) 48) || (alg == (byte) 20) || (alg == (byte) 47) || (alg == (byte) 19) ) && (theKey.getSize() == KeyBuilder.LENGTH_DES)) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		
		if (!theKey.isInitialized()) {
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}

		// Opening a transaction only when none is active keeps key and mode consistent, and lets
		// the writes join a caller's transaction instead.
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
		// With no IV argument, every MAC uses a zero IV until init is called again.
		Util.arrayFillNonAtomic(ivBuff, (short) 0, DES8_MAC_LEN, (byte) 0);
		this.reset();

	}

	public void init(Key theKey, byte theMode, byte[] bArray, short bOff, short bLen)
			throws CryptoException {
		init(theKey, theMode);

		// The IV must be exactly 8 bytes for every algorithm, 4-byte MAC ones included. A bad
		// length leaves key and mode already set by the call above.
		if (bLen != (short) 8) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		Util.arrayCopyNonAtomic(bArray, bOff, ivBuff, (short) 0, bLen);
		Util.arrayCopyNonAtomic(bArray, bOff, internalBuff, REMAIN_OFFSET,
				bLen);
	}

	/**
	 * Zeroes the counters and the first 16 of the 32 work-buffer bytes, then copies the 8-byte IV
	 * to the start.
	 */
	private void reset() {
		varBuff[REMAIN_OFFSET] = 0;
		varBuff[TOTAL_OFFSET] = 0;
		Util.arrayFillNonAtomic(internalBuff, REMAIN_OFFSET, (short) 16,
				(byte) 0);
		Util.arrayCopyNonAtomic(ivBuff, (short) 0, internalBuff, REMAIN_OFFSET, DES8_MAC_LEN);
	}

	public byte getAlgorithm() {
		return alg;
	}

	/**
	 * Example: ALG_DES_MAC4_PKCS5 yields 4 and ALG_DES_MAC8_NOPAD yields 8. The bare bytes 19 and
	 * 47 join the 4-byte group, and 20 and 48 the 8-byte group. Any other algorithm byte throws
	 * NO_SUCH_ALGORITHM, and before init checkKey throws INVALID_INIT first.
	 */
	public short getLength() throws CryptoException {
		short macLen = 0;
		SecurityNM.checkKey(key);
		switch (alg) {
		case ALG_DES_MAC4_NOPAD:
		case ALG_DES_MAC4_ISO9797_M1:
		case ALG_DES_MAC4_ISO9797_M2:
		case ALG_DES_MAC4_PKCS5:
		case (byte) 19:
		case (byte) 47:
			macLen = DES4_MAC_LEN;

			break;
		case ALG_DES_MAC8_NOPAD:
		case ALG_DES_MAC8_ISO9797_M1:
		case ALG_DES_MAC8_ISO9797_M2:
		case ALG_DES_MAC8_PKCS5:
		case (byte) 20:
		case (byte) 48:

			macLen = DES8_MAC_LEN;

			break;
		default:
			CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
		}

		return macLen;
	}

	public void update(byte[] inBuff, short inOffset, short inLength)
			throws CryptoException {
		try {
			// A failure in the key check or the native resets all chaining state before
			// rethrowing, so the message fed so far is lost.
			varBuff[TOTAL_OFFSET] += inLength;
			SecurityNM.checkKey(key);
			SecurityNM.loadSignDESKey(key.key, key.length, alg, key.RndMask);
			SecurityNM.des_sign_update(inBuff, inOffset, inLength,
					internalBuff, varBuff, alg);
		} catch (RuntimeException e) {
			this.reset();
			throw e;
		}

	}

	public short sign(byte[] inBuff, short inOffset, short inLength,
			byte[] sigBuff, short sigOffset) throws CryptoException {
		try {
			if( mode != MODE_SIGN){
				CryptoException.throwIt(CryptoException.INVALID_INIT);
			}
			
			// The total includes earlier update input. For example, update with 8 bytes and then
			// sign with 0 gives a total of 8 and passes. sign with 0 and no prior update gives 0
			// and throws ILLEGAL_USE, and the finally then resets.
			varBuff[TOTAL_OFFSET] += inLength;
			// unpadded MACs cannot be computed over empty input
			if (((alg == ALG_DES_MAC8_NOPAD) || (alg == ALG_DES_MAC4_NOPAD)) && (varBuff[TOTAL_OFFSET] == 0)) {
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			}
			SecurityNM.checkKey(key);
			SecurityNM.loadSignDESKey(key.key, key.length, alg, key.RndMask);
			return SecurityNM.des_sign(inBuff, inOffset, inLength, sigBuff,
					sigOffset, internalBuff, varBuff, alg);
		} catch (RuntimeException e) {
			throw e;
		} finally {
			this.reset();
		}

	}

	public boolean verify(byte[] inBuff, short inOffset, short inLength,
			byte[] sigBuff, short sigOffset, short sigLength)
			throws CryptoException {
		try {
			if( mode != MODE_VERIFY){
				CryptoException.throwIt(CryptoException.INVALID_INIT);
			}
			// Any other length returns false without calling the natives, and reset still runs in
			// finally. The length is not matched against the algorithm, so 4 passes this check for
			// an 8-byte MAC too.
			if( (sigLength != DES4_MAC_LEN) && (sigLength != DES8_MAC_LEN)){
				return false;
			}
			varBuff[TOTAL_OFFSET] += inLength;
			if (((alg == ALG_DES_MAC4_NOPAD) || (alg == ALG_DES_MAC8_NOPAD)) && (varBuff[TOTAL_OFFSET] == 0)) {
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			}
			SecurityNM.checkKey(key);

			SecurityNM.loadSignDESKey(key.key, key.length, alg, key.RndMask);
			// the native check reports a match as 0xAAAA
			return SecurityNM.des_verify(inBuff, inOffset, inLength, sigBuff,
					sigOffset, internalBuff, varBuff, alg) == (short) 0xAAAA ? true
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

	public short signPreComputedHash(byte[] hashBuff, short hashOff, short hashLength,
			byte[] sigBuff, short sigOffset) throws CryptoException {
		CryptoException.throwIt(CryptoException.ILLEGAL_USE);
		return 0;
	}

}
