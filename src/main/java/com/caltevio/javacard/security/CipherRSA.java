package com.caltevio.javacard.security;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.Key;

import lorvozo.crypto.Cipher;

/**
 * RSA engine. update only buffers input in the shared SecurityBuffer.tempBuff; the single modular
 * operation runs in doFinal, on at most keySize bytes.
 */
public class CipherRSA extends Cipher {
	/**
	 * varBuff[REMAIN_OFFSET] - number of input bytes already buffered in tempBuff.
	 */	
	private short [] varBuff;
	
	/**
	 * algorithm instance 
	 */
	private byte alg;
	
	/**
	 * Operation mode : ENCRYPT or DECRYPT
	 */
	private byte mode;
	
	/**
	 * key size in bytes. 
	 */
	private short keySize;
	
	/**
	 * userKey - To keep the user's key reference
	 */
	private Key key;
	
	/**
	 * Calculation Flag
	 */
	private short calc_flag = Constant.sFalse;
	private static final short REMAIN_OFFSET = (short)0;
	
	 /**
     * constructor.
     * @param algorithm   valid parameter Cipher.ALG_RSA_NOPAD, Cipher.ALG_RSA_PKCS1
     * @param event       clear event of the transient buffer.
     */
	 public CipherRSA(byte algorithm, byte event, boolean isBufferInit) {
		alg = algorithm;
		// One short of per-instance state, the buffered byte count; the bytes themselves live in
		// SecurityBuffer.tempBuff.
		varBuff = JCSystem.makeTransientShortArray((short)1,event);
	 }
	
	/**
	 * Clears the TempBuff (tempBuff)
	 */
	void clearBuffer(){
		// Clears MAX_RSA_KEY_LENGTH bytes, that is 512, the largest key in bytes.
		Util.arrayFillNonAtomic(SecurityBuffer.tempBuff, (short)0,  
								Constant.MAX_RSA_KEY_LENGTH, (byte)0);		
	}
	
	/**
	 * reset
	 */
	void reset(){
		varBuff[REMAIN_OFFSET] = (short)0;		
	}	
	
	public void init(Key theKey, byte theMode) throws CryptoException {

		if (theKey == null || (theMode != MODE_DECRYPT && theMode != MODE_ENCRYPT)) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}

		if (!theKey.isInitialized()) {
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}

		byte theKeyType = theKey.getType();

		// RSA public, private and CRT private key types
		switch (theKeyType) {
		case 4:
		case 5:
		case 6:
		case 22:
		case 23:
		case 24:
		case 25:
			break;
		default:
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}

		boolean in_transaction = false;
		if (JCSystem.getTransactionDepth() == 0) {
			in_transaction = true;
			JCSystem.beginTransaction();
		}

		key = theKey;
		mode = theMode;
		// getSize is in bits; a 2048-bit key gives 2048 >> 3 = 256 bytes.
		keySize = (short) (key.getSize() >> 3); // expecting byte length (>>
												// 3)
		if (in_transaction) {
			JCSystem.commitTransaction();
		}
		reset();
		// init clears both the byte count and the buffered data.
		clearBuffer();
	}

	/**
	 * This method is not defined for CipherRSA Throws
	 * CryptoException.ILLEGAL_VALUE if invoke
	 */
	public void init(Key theKey, byte theMode, byte[] iv, short ivOffset,
			short ivLength) throws CryptoException {
		// Not used.
		CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
	}

	public byte getAlgorithm() {
		return alg;
	}

	public short doFinal(byte[] inBuff, short inOffset, short inLength,
			byte[] outBuff, short outOffset) throws CryptoException {

		try {
			SecurityNM.checkKey(key);
			NativeMethods.checkArrayArgs(inBuff, inOffset, inLength);

			// total input length including buffered data
			short totalLen = (short) (varBuff[REMAIN_OFFSET] + inLength);

			// With NOPAD or in decrypt mode, update and doFinal input together must be exactly
			// keySize bytes; a 1024-bit key needs 128. PKCS1 encryption accepts less, and padRSA
			// fills the rest.
			if (inLength < 0 || ((alg == ALG_RSA_NOPAD || mode == MODE_DECRYPT) && totalLen != keySize)) {
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			}

			// append input to tempBuff
			Util.arrayCopyNonAtomic(inBuff, inOffset, SecurityBuffer.tempBuff, varBuff[REMAIN_OFFSET], inLength);

			// From here on, inLength is the full buffered length, not just this call's input.
			inLength += varBuff[REMAIN_OFFSET];

			// Padding if need to pad (if Encrypt mode)
			if (mode == MODE_ENCRYPT) {
				// Padding is done in place in tempBuff up to keySize bytes.
				SecurityNM.padRSA(SecurityBuffer.tempBuff, keySize, alg, inLength, key.getType());
			}

			// key types 6, 24 and 25 are CRT private keys
			if (key.getType() != 6
					&& key.getType() != 25
					&& key.getType() != 24) {
				// call RSA native method for modulus/exponent key
				if (((RSAKey) key).expLength > 256) {
					CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
				}
				
				// calc_flag is passed in and returned. Success is accepted only on an exact return
				// value, which differs for exponents shorter than 11 bytes. Anything else calls
				// faultAlert.
				calc_flag = SecurityNM.rsa(((RSAKey)key).RndMask,     // get random mask 
						                   ((RSAKey)key).key,         // get the key data
                                           SecurityBuffer.tempBuff, keySize, 	   
						                   ((RSAKey)key).expLength, calc_flag);
				
				if (((RSAKey)key).expLength < 11) {
					if (calc_flag == 26398) {
						// Direct encryption command was successfully executed
						calc_flag = (short)(calc_flag ^ 0x324b);
					} else if (((RSAKey)key).expLength < 11) {
						// For unknown reason, direct encryption command
						// failed
						SecurityNM.faultAlert();
					} 
				} else if (((RSAKey)key).expLength >= 11) {
					if (calc_flag == 7783) {
						// Direct encryption command was successfully executed
						calc_flag = (short)(calc_flag ^ 0x4b32);
					} else if (((RSAKey)key).expLength >= 11) {
						// For unknown reason, direct encryption command
						// failed
						SecurityNM.faultAlert();
					}
				}
				
			} else {
				// call RSA native method for CRT key
				if (((RSACRTKey) key).dp1Length > 256
						|| ((RSACRTKey) key).dq1Length > 256
						|| ((RSACRTKey) key).pqLength > 256) {
					CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
				}

				// The CRT path uses the same check with a single expected value.
				calc_flag = SecurityNM.rsa_crt(((RSACRTKey)key).key,         // get the key data
						                       SecurityBuffer.tempBuff, keySize, 
				                               ((RSACRTKey)key).dp1Length, ((RSACRTKey)key).dq1Length,
				                               ((RSACRTKey)key).pqLength, calc_flag);
				if (calc_flag == 7783) {
					// Direct encryption command was successfully executed
					calc_flag = (short) (calc_flag ^ 0x4b32);
				} else {
					SecurityNM.faultAlert();
				}
			}

			// Decryption returns the unpadded length from unpadRSA; encryption always returns
			// keySize bytes.
			if (mode == MODE_DECRYPT) {
				inLength = SecurityNM.unpadRSA(SecurityBuffer.tempBuff, keySize, alg, key.getType());
			} else {
				inLength = keySize;
			}

			// Copy to output buffer
			Util.arrayCopy(SecurityBuffer.tempBuff, (short) 0, outBuff, outOffset, inLength);
			return inLength;

		} finally {
			// Only the byte count is reset here; the buffered data stays in tempBuff until the
			// next init.
			reset();
		}	
	}

	public short update(byte[] inBuff, short inOffset, short inLength,
			byte[] outBuff, short outOffset) throws CryptoException {
		try {
			SecurityNM.checkKey(key);
			NativeMethods.checkArrayArgs(inBuff, inOffset, inLength);


			// Input past keySize is refused here, so tempBuff never receives more than one key
			// length of data.
			if (((short) (varBuff[REMAIN_OFFSET]+ inLength)) > keySize || inLength < 0) {
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			}
			Util.arrayCopyNonAtomic(inBuff, inOffset, SecurityBuffer.tempBuff,
					varBuff[REMAIN_OFFSET], inLength);

			varBuff[REMAIN_OFFSET] += inLength;

			// update never produces output; all results come from doFinal.
			return (short) 0x00;
		} catch (CryptoException cryptoException) {
			reset();
			throw cryptoException;
		} catch (Exception e) {
			reset();
			
			throw (RuntimeException)e;
		}
	}
}
