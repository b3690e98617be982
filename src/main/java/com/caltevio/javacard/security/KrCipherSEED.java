package com.caltevio.javacard.security;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.Key;
import lorvozo.crypto.Cipher;

import zalteria.crypto.KrCipher;

/**
 * SEED cipher state machine. The remainder count and running total live in varBuff, partial-block
 * bytes live in internalBuff, and SecurityNM does the block work.
 */
public class KrCipherSEED extends KrCipher {
	protected byte alg;
	protected byte mode;
	protected SymmetricKey key;
	private short[] varBuff; // 2: 0:不足16的余数（含内部缓存），1:总的已处理长度
	private byte[] internalBuff; // 用于保存上次update的不足16字节的余数
	/** The IV given to init, which reset puts back in internalBuff (zero without one). */
	private byte[] ivBuff;
	private static final short REMAIN_OFFSET = 0;// varBuff remain len offset
	private static final short TOTAL_OFFSET = 1;// varBuff total len offset

	public KrCipherSEED(byte algorithm, byte event) {
		this.alg = algorithm;
		this.varBuff = JCSystem.makeTransientShortArray((short) 2, event);
		// 32 bytes are kept here. An IV from init fills offsets 0 to 15, and reset zeroes all 32
		// before it puts that IV back.
		this.internalBuff = JCSystem.makeTransientByteArray((short) 32, event);
		this.ivBuff = JCSystem.makeTransientByteArray((short) 16, event);
	}

	public void init(Key theKey, byte theMode) throws CryptoException {
		if (theKey == null || (theMode != Cipher.MODE_ENCRYPT && theMode != Cipher.MODE_DECRYPT)) {// 钥匙存在，模式正确
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		if (theKey.isInitialized() == false) {// 钥匙已初始化
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}
		byte theKeyType = theKey.getType();
		if (theKeyType != 106
				&& theKeyType != 104
				&& theKeyType != 105) {// 钥匙类型正确
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		boolean in_transaction = false;
		// Java Card does not allow nested transactions, so one is opened only when none is active.
		// Either way the key and the mode are replaced together.
		if (JCSystem.getTransactionDepth() == 0) {
			in_transaction = true;
			JCSystem.beginTransaction();
		}
		this.key = (SymmetricKey) theKey;
		this.mode = theMode;
		if (in_transaction)
			JCSystem.commitTransaction();
		// Runs after the key is stored, so any remainder and total from an earlier message are
		// discarded.
		Util.arrayFillNonAtomic(this.ivBuff, (short) 0, (short) 16, (byte) 0);
		reset();
	}

	public void init(Key theKey, byte theMode, byte[] bArray, short bOff,
			short bLen) throws CryptoException {
		// Checked before init, so a wrong IV length leaves the previous key, mode and state
		// untouched.
		if (bLen != 16) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		init(theKey, theMode);
		// Must come after init, because init's reset zeroes internalBuff and would erase the IV.
		Util.arrayCopyNonAtomic(bArray, bOff, ivBuff, (short) 0, bLen);
		Util.arrayCopyNonAtomic(bArray, bOff, internalBuff, (short) 0, bLen);
	}

	public void reset() {
		this.varBuff[REMAIN_OFFSET] = 0;// 保存余数
		this.varBuff[TOTAL_OFFSET] = 0; // 总的已处理长度
		Util.arrayFillNonAtomic(this.internalBuff, (short) 0, (short) 32,
				(byte) 0);// 清缓存
		Util.arrayCopyNonAtomic(this.ivBuff, (short) 0, this.internalBuff, (short) 0, (short) 16);
	}

	public byte getAlgorithm() {
		return this.alg;
	}

	/**
	 * The total length is required to be a non-zero multiple of the block
	 * size for algorithms 99 and 96 and in decrypt mode.
	 * Modifies varBuff[TOTAL_OFFSET].
	 */
	public short doFinal(byte[] inBuff, short inOffset, short inLength,
			byte[] outBuff, short outOffset) {
		// The checks test the whole-message total, not inLength. For algorithms 99 and 96, or in
		// decrypt mode, 20 bytes by update and 12 bytes here gives 32 and passes. 20 bytes plus 10
		// bytes gives 30, which is 0x1E, and throws ILLEGAL_USE.
		try {
			// 处理输入长度
			this.varBuff[TOTAL_OFFSET] += inLength;
			// Handle exceptions
			if (inLength < 0
					|| (((this.alg == 99)
							|| (this.alg == 96) )
							&& (((short) (this.varBuff[TOTAL_OFFSET] & 0x000f) != 0) || ( this.varBuff[TOTAL_OFFSET] == 0 )))
					|| (this.mode == Cipher.MODE_DECRYPT)
					&& ((short) (this.varBuff[TOTAL_OFFSET] & 0x000f) != 0)
					|| (this.mode == Cipher.MODE_DECRYPT)
					&& (this.varBuff[TOTAL_OFFSET] == 0) ) {
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			}
			SecurityNM.checkKey(this.key);
			SecurityNM.loadSEEDKey(this.key.key, this.key.RndMask);
			return SecurityNM.seed_dofinal(inBuff, inOffset, inLength, outBuff,
					outOffset, this.internalBuff, this.varBuff,
					this.alg, this.mode);
		} catch (RuntimeException e) {
			throw e;
		} finally {
			// Every doFinal, passing or failing, clears the total and the remainder and puts back the
			// IV given to init, while the key and mode stay.
			this.reset();
		}
	}

	public short update(byte[] inBuff, short inOffset, short inLength,
			byte[] outBuff, short outOffset) throws CryptoException {
		try {
			// Increase total length
			this.varBuff[TOTAL_OFFSET] += inLength;
			// The key is checked and loaded on every call, not only at init.
			SecurityNM.checkKey(this.key);
			SecurityNM.loadSEEDKey(this.key.key, this.key.RndMask);
			return SecurityNM.seed_update(inBuff, inOffset, inLength, outBuff,
					outOffset, this.internalBuff, this.varBuff,
					this.alg, this.mode);
		} catch (RuntimeException e) {
			// On failure the whole message state is dropped, including the total already increased
			// above.
			this.reset();
			throw e;
		}
	}
}
