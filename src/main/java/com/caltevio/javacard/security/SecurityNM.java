/*
 * Declares native routines named for DES, SEED, AES, RSA, hashing, checksums, random data, ECC and
 * PIN handling, plus one Java helper that validates a key before use. The class has no fields:
 * every context is passed in as arrays. The MAC classes in this package call it in a fixed order.
 * First checkKey runs on their stored key, then the matching load native, then an update, sign or
 * verify native. That last native reads and writes a caller-owned byte work buffer and a two-slot
 * short state array.
 */
package com.caltevio.javacard.security;

import javacard.security.CryptoException;
import javacard.security.Key;

public class SecurityNM {
	/**
	 * Returns normally only for a non-null, initialized key, because CryptoException.throwIt
	 * always throws. A null key gives INVALID_INIT, and an existing but unset key gives
	 * UNINITIALIZED_KEY. The MAC classes call it on their stored key, so using one before init
	 * reports INVALID_INIT rather than a NullPointerException.
	 */
	public static void checkKey(Key k) throws CryptoException {
		if (k == null) {
			CryptoException.throwIt(CryptoException.INVALID_INIT);
		} else {
			if (!k.isInitialized()) {
				CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
			}
		}
	}

	/**
	 * The dofinal and update natives for DES, SEED and AES share one shape. Each takes an input
	 * array, offset and length, an output array and offset, and a byte buffer and short array that
	 * the caller keeps between calls. A mode byte and a selector byte come last, and each returns
	 * a short.
	 */
	static native short des_dofinal(byte[] pIn, short inOff,
			short inLen, byte[] pOut, short outOff, byte[] pReserved_buf,
			short[] pReserved_var, byte mMode, byte mField);

	static native short des_update(byte[] pIn, short inOff, short inLen,
			byte[] pOut, short outOff, byte[] pReserved_buf,
			short[] pReserved_var, byte mMode, byte mField);

	/**
	 * The sign and verify natives take no key argument, so the key must already be in place.
	 * SignDES and SignAES call the matching load native immediately before each of those calls.
	 */
	static native void loadDESKey(byte[] mKeyData, byte mLength,
			byte[] rnd_mask);

	static native short des_sign(byte[] pIn, short inOff, short inLen,
			byte[] pOut, short outOff, byte[] pReserved_buf,
			short[] pReserved_var, byte mField);

	/**
	 * The sign_update natives take no output array and return nothing. Their only effect visible
	 * here is on the work buffer and state array, which the later sign or verify call for the same
	 * context receives.
	 */
	static native void des_sign_update(byte[] pIn, short inOff,
			short inLen, byte[] pReserved_buf, short[] pReserved_var,
			byte mField);

	/**
	 * SignDES treats only 0xAAAA from this call as a match, so any other value, 0 and 1 included,
	 * reads as a failed check.
	 */
	static native short des_verify(byte[] pIn, short inOff, short inLen,
			byte[] pOut, short outOff, byte[] pReserved_buf,
			short[] pReserved_var, byte mField);

	/**
	 * SignDES passes its algorithm byte as mField and the key's RndMask as rnd_mask. The load
	 * therefore gets the same selector that the following des_sign_update, des_sign or des_verify
	 * call receives.
	 */
	static native void loadSignDESKey(byte mKeydata[], byte mLength,
			byte mField, byte[] rnd_mask);

	static native void loadSEEDKey(byte[] mKeyData, byte[] rnd_mask);

	static native short seed_dofinal(byte[] pIn, short inOff,
			short inLen, byte[] pOut, short outOff, byte[] pReserved_buf,
			short[] pReserved_var, byte mMode, byte mField);

	static native short seed_update(byte[] pIn, short inOff, short inLen,
			byte[] pOut, short outOff, byte[] pReserved_buf,
			short[] pReserved_var, byte mMode, byte mField);

	static native short seed_sign(byte[] pIn, short inOff, short inLen,
			byte[] pOut, short outOff, byte[] pReserved_buf,
			short[] pReserved_var, byte mField);

	static native void seed_sign_update(byte[] pIn, short inOff,
			short inLen, byte[] pReserved_buf, short[] pReserved_var,
			byte mField);

	static native short seed_verify(byte[] pIn, short inOff,
			short inLen, byte[] pOut, short outOff, byte[] pReserved_buf,
			short[] pReserved_var, byte mField);

	/**
	 * Only some natives, such as this one and loadAESKey, are public. Those without a modifier are
	 * package-private and can be reached only from classes in this package.
	 */
	static public native short aes_dofinal(byte[] pIn, short inOff,
			short inLen, byte[] pOut, short outOff, byte[] pReserved_buf,
			short[] pReserved_var, byte mMode, byte mField);

	static native short aes_update(byte[] pIn, short inOff, short inLen,
			byte[] pOut, short outOff, byte[] pReserved_buf,
			short[] pReserved_var, byte mMode, byte mField);

	static public native void loadAESKey(byte[] mKeyData, byte mLength,
			byte[] rnd_mask, byte mField);

	static native short aes_sign(byte[] pIn, short inOff, short inLen,
			byte[] pOut, short outOff, byte[] pReserved_buf,
			short[] pReserved_var, byte mField);

	static native void aes_sign_update(byte[] pIn, short inOff,
			short inLen, byte[] pReserved_buf, short[] pReserved_var,
			byte mField);

	/**
	 * Unlike des_verify, this also takes a signature length. SignAES passes the caller's sigLength
	 * straight through without checking it first.
	 */
	static native short aes_verify(byte[] pIn, short inOff, short inLen,
			byte[] pOut, short outOff, short outLen, byte[] pReserved_buf,
			short[] pReserved_var, byte mField);

	/**
	 * padRSA works in place on pInOut and returns nothing. unpadRSA returns a short computed from
	 * its input alone, with no output array.
	 */
	static native void padRSA(byte[] pInOut, short inOutOff,
			byte rand_mask, short inLen, byte mField);

	static native short unpadRSA(byte[] pIn, short inLen,
			byte mField, byte rand_mask);

	static native short rsa( byte[] pIn, byte[] pCipher,
			byte[] pMod, short inOff, short modLen, short cOff);

	static native short rsa_crt(byte[] pInOut, byte[] pDP1,
			short inOff, short modLen, short cOff, short hOff, short rev);

	/**
	 * Hash state is passed explicitly as pHash, pMsg and pBuf to updateHash, doFinalHash and
	 * getHashResult. Whoever calls them must keep those arrays alive and unchanged between calls.
	 */
	static native void doFinalHash(byte[] pHash, byte[] pBuf,
			byte[] pIn, short pad_len, short inOff, byte[] pOut, short rev,
			byte[] pMsg_len, short msb, byte mField);

	static native void getHashResult(byte[] pHash, byte[] pMsg,
			byte[] pBuf, short buf_len, byte[] pOut, short rev, byte mField);

	static native void updateHash(byte[] pHash, byte[] pMsg,
			byte[] pIn, short msg_len, short inOff, byte[] pBuf, short rev, byte mField);

	static native void addLen(byte[] pMsg_len, short msb);

	static native void setupInitChaining(byte[] pMsg, short idx,
			short msg_len, byte[] pBuf, byte mField);

	static native void updateHMACKey(byte[] pMsg, short msg_len,
			byte[] pBuf, short block_len, short hmac);

	static native short calcChecksum(byte[] pIn, short inOff,
			short inLen, short seed);

	static native void calcChecksum32(byte[] pIn, short inOff,
			short inLen, byte[] pOut, byte mField);

	static native void generateRandom(byte[] pOut, short outOff,
			short outLen);

	static public native void setPublicExpAsDefaultValue(byte[] pBuf);

	static public native byte generateRSAkey(byte[] pBuf, short pubOff,
			byte[] cntxt, short pubLen, boolean crt);

	static public native void checkECCKey(byte[] pDP1, byte[] pDP2, byte[] pG,
			short[] pQ, short[] pR, short len, byte field);

	static public native void loadECCKey(byte[] Wx, byte[] Wy, byte[] S,
			short[] pQ, short[] pR, short len, byte field);

	static public native short ecdsa_sign(byte[] pAlph, short alphLen,
			short off, byte[] pOut, short outLen, short scratch_off, short len);

	static public native short ecdsa_verify(byte[] pAlph, short alphLen,
			short off, byte[] pIn, short inLen, short scratch_off);

	static public native void ecdh_KA(byte[] shared_sec, short sec_off,
			byte[] pubX, short pubLen, byte[] S, byte[] scratch, byte[] T,
			short[] pQ, short[] pR, short len);

	static public native short encryptDomainParameterEX(byte[] DP1, byte[] r,
			short off, byte[] SW, short sw_len, short length);

	static public native short decryptDomainParameterEX(byte[] DP1, byte[] r,
			short off, byte[] SW, short sw_len, short length);

	static public native short encryptECCKeyEX(byte[] key, byte[] r, short off,
			byte[] SW, short sw_len, short length, byte field0,
			short[] pLength_in_out);

	static public native short decryptECCKeyEX(byte[] key, byte[] r, short off,
			byte[] SW, short sw_len, short length, byte field0,
			short[] pLength_in_out);

	static public native short ecc_keygen(byte[] key, byte[] r,
			byte[] DP, byte[] scratch, short[] pO, short[] pD, short off, boolean rng);

	static public native void generateMask(byte[] pOut, short length);

	static public native short encryptKeyPinEX(byte[] key, byte[] pin,
			short in_len, byte[] rsa_cipher, short off1, short off2);

	static public native short encryptRSAKeyEX(byte[] rsa_key, short off0,
			byte[] pin, short in_len, short off1, byte field0);

	static public native short decryptKeyPinEX(byte[] key, byte[] pin,
			short in_len, byte[] rsa_cipher, short off1, short off2);

	static public native short decryptRSAKeyEX(byte[] rsa_key, short off0,
			byte[] pin, short in_len, short off1, byte field0);

	/**
	 * The throws clauses here name unchecked exceptions. They document what may escape but oblige
	 * no caller to catch anything.
	 */
	static public native short OwnerPIN_Check(byte[] mPTC, byte[] mPIN,
			short off0, byte mMaxPINSize, byte[] mTriesRemaining, byte mUpd,
			byte[] pIn, byte[] pin2, byte[] pOut) throws ArrayIndexOutOfBoundsException, NullPointerException;

	static public native short update_ptc(byte[] pPtc, byte value, byte mField)
			throws ArrayIndexOutOfBoundsException, NullPointerException;

	static public native short arrayCompare_Securely(byte[] pBuf, short off0,
			byte[] pBuf2, short off1, short len)
			throws ArrayIndexOutOfBoundsException, NullPointerException;

	static public native short update_protected_array(byte [] pIn, short inLen, byte outLen, byte maxOff)
			throws ArrayIndexOutOfBoundsException, NullPointerException;

	static public native short check_protected_array(byte [] in, short inLen, byte outLen)
			throws ArrayIndexOutOfBoundsException, NullPointerException;

	static public native byte get_protected_array(byte[] in, short inLen)
			throws ArrayIndexOutOfBoundsException, NullPointerException;

	static public native short unPaddingForPaddingOracle(byte[] pIn, short inLen, short outLen, byte mField);
	
	static public native void faultAlert();
}
