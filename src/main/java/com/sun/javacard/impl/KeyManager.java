/*
 * Keeps a table of regular key sets, sized by the constructor argument, plus three slots for key
 * versions 0x40-0x4F, and tracks which regular set is the default. Sets are added by storeKeySet
 * or by processStoreDataCommand. processStoreDataCommand decrypts three 16-byte DES keys from a
 * command buffer, verifies each key check value, then updates an existing set or stores a new one.
 * getKey_byOTAFramework masks a chosen key into a shared transient buffer and copies the set's key
 * 3 into a second one. decryptDataByOtaKey with USE_OTAKEY relies on that second buffer having
 * been filled first. Ciphers, scratch buffers and DEK objects are static and built only by the
 * first instance.
 */
package com.sun.javacard.impl;

import com.caltevio.javacard.security.SecurityNM;
import com.caltevio.javacard.security.SymmetricKey;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.DESKey;
import javacard.security.Key;
import javacard.security.KeyBuilder;
import javacard.security.MessageDigest;
import javacard.security.Signature;

import lorvozo.crypto.Cipher;

import org.globalplatform.SecureChannel;

public class KeyManager {
	public static final byte MAX_KEYSET_COUNT_OF_ISD = 15;
	public static final byte MAX_KEYSET_COUNT_OF_SSD = 4;
	public static final short KEY_CHECK_VALUE_LEN = 3;
	public static final short KEY_USAGE_VALUE = 1;
	public static final short KEY_ACCESS_VALUE = 1;
	/**
	 * Slot count of theKeySets, fixed at construction; every loop over the regular table is
	 * bounded by it.
	 */
	private byte MAX_KEYSET_COUNT;
	private static final byte MAX_TLS_KEY_COUNT = 3; // MAX 3 TLS SSD

	private KeySet[] theKeySets = null;
	private KeySet[] tlsKeySets = null;

	/**
	 * Static, so all instances share these; they are created only while tmp is still null.
	 */
	private static Cipher cipherForDESECB;
	private static Cipher cipherForAESECB;
	
	private static Signature desSignature;
	private static Signature aesSignature;
	
	private Cipher  cipherForAESCBC;
	private Cipher cipherForDESCBC;
	private MessageDigest messageDigestSHA1;
	private Cipher keyCheckValueCipher;
	/**
	 * Shared 20-byte scratch, sized for a SHA-1 digest; key check value blocks are also encrypted
	 * here in place.
	 */
	private static byte[] tmp = null;
	/**
	 * Filled by getKey_byOTAFramework with the masked target key, then its version, type, length
	 * and mask.
	 */
	private static byte[] keyDataToOTA;
	/**
	 * Holds key 3 of the same set, copied as is, with its type byte and the mask;
	 * decryptDataByOtaKey loads its DEK from here.
	 */
	private static byte[] keyDataDEKbyOTA;
	private static Key DES_DEKbyOTA ;
	private static Key AES_DEKbyOTA ;

	static final short LEN_DES_2KEY = 16;
	static final byte KID_DEK = 1;
	/**
	 * Layout of both 45-byte OTA buffers: key bytes from 0 (up to 32 for AES-256), version at 32,
	 * type at 33, length at 34, and the 10-byte mask at 35-44.
	 */
	static final short OFFSET_DEKDATA_KEYVER = 32;
	static final short OFFSET_DEKDATA_KEYTYP = 33;
	static final short OFFSET_DEKDATA_KEYLEN = 34;
	static final short OFFSET_DEKDATA_RANDOMMASK = 35;
	static final short LEN_KEYDATA_TO_OTA = 45;
	static final short LEN_DEKDATA_TO_OTA = 45;
	
	static final byte KEY_TYPE_DES_DEK = (byte) 0x80;
	static final byte KEY_TYPE_AES_DEK = (byte) 0x88;
	
	/** Key version marker selecting the DEK provided by the OTA framework */
	public static final byte USE_OTAKEY = (byte) 0xF5;
		
	// for put key
	private byte defaultKeyVersion;
	private byte defaultKeyIndex;

	/**
	 * Refilled on every getKey_byOTAFramework call and copied into both OTA buffers.
	 */
	byte[] RndMask;

	public KeyManager(byte keyset_counts) {
		MAX_KEYSET_COUNT = keyset_counts;
		// 0xFF means no default chosen yet; the index stays 0 until storeKeySet picks one.
		defaultKeyVersion = (byte) 0xFF;
		defaultKeyIndex = 0;
		cipherForAESCBC=Cipher.getInstance(Cipher.ALG_AES_BLOCK_128_CBC_NOPAD, true);
		keyCheckValueCipher=Cipher.getInstance(Cipher.ALG_DES_ECB_NOPAD, true);
		cipherForDESCBC= Cipher.getInstance(Cipher.ALG_DES_CBC_NOPAD, true);
		theKeySets = new KeySet[MAX_KEYSET_COUNT];
		tlsKeySets = new KeySet[MAX_TLS_KEY_COUNT];
		messageDigestSHA1 = MessageDigest.getInstance(MessageDigest.ALG_SHA,
				true);
		 // Later instances find tmp already set and reuse the first instance's objects.
		 if(tmp == null){
			 tmp = JCSystem.makeTransientByteArray((short)20, JCSystem.CLEAR_ON_RESET);
			 NativeMethods.setJCREentry(tmp, false);
			 cipherForDESECB = Cipher.getInstance(Cipher.ALG_DES_ECB_NOPAD, true);
			 NativeMethods.setJCREentry(cipherForDESECB, false);
			 cipherForAESECB = Cipher.getInstance(Cipher.ALG_AES_BLOCK_128_ECB_NOPAD,true);
			 NativeMethods.setJCREentry(cipherForAESECB, false);
			 
			 keyDataToOTA = JCSystem.makeTransientByteArray((short)(LEN_KEYDATA_TO_OTA), JCSystem.CLEAR_ON_RESET);
			 NativeMethods.setJCREentry(keyDataToOTA, false);
			 
			 keyDataDEKbyOTA = JCSystem.makeTransientByteArray((short)(LEN_KEYDATA_TO_OTA), JCSystem.CLEAR_ON_RESET);
			 NativeMethods.setJCREentry(keyDataDEKbyOTA, false);
			 
			 DES_DEKbyOTA = KeyBuilder.buildKey(KeyBuilder.TYPE_DES, KeyBuilder.LENGTH_DES3_2KEY, false);	
			 NativeMethods.setJCREentry(DES_DEKbyOTA, false);
			 AES_DEKbyOTA = KeyBuilder.buildKey(KeyBuilder.TYPE_AES, KeyBuilder.LENGTH_AES_256, false);	
			 NativeMethods.setJCREentry(AES_DEKbyOTA, false);
			 
			 desSignature = Signature.getInstance(Signature.ALG_DES_MAC8_ISO9797_M1, true);
			aesSignature = Signature.getInstance(Signature.ALG_AES_MAC_128_NOPAD, true);

		}
		RndMask = new byte[10];
	}

	/**
	 * Puts keyset in the first empty slot, and drops it silently when the table is full, so
	 * callers check checkAvailableKeySet first. It becomes the default only if no stored set is
	 * usable yet and it is itself usable.
	 */
	public void storeKeySet(KeySet keyset) {
		for (byte i = 0; i < MAX_KEYSET_COUNT; i++) {
			if (theKeySets[i] == null) {
				if (!hasOwnKeyVersionNumber() && keyset.isUsable()) {
					defaultKeyVersion = keyset.keyVersion;
					defaultKeyIndex = i;
				}
				theKeySets[i] = keyset;
				return;
			}
		}
	}

	/**
	 * First-free-slot rule for the three TLS slots; a full table drops the set without error.
	 */
	public void storeTlsKeySet(KeySet keyset) {
		for (byte i = 0; i < MAX_TLS_KEY_COUNT; i++) {
			if (tlsKeySets[i] == null) {
				tlsKeySets[i] = keyset;
				return;
			}
		}
	}

	/**
	 * Appends the info of each stored set, regular table first, then TLS, skipping version 0.
	 * Returns the offset just past the last entry, or the input offset if nothing qualifies.
	 */
	public short writeKeyInfo(byte[] buffer, short offset) {
		for (byte i = 0; i < MAX_KEYSET_COUNT; i++) {
			if (theKeySets[i] != null && theKeySets[i].keyVersion != (byte) 0)
				offset = theKeySets[i].writeKeyInfo(buffer, offset);
		}

		for (byte i = 0; i < MAX_TLS_KEY_COUNT; i++) {
			if (tlsKeySets[i] != null && tlsKeySets[i].keyVersion != (byte) 0)
				offset = tlsKeySets[i].writeKeyInfo(buffer, offset);
		}

		return offset;
	}

	/**
	 * Because of the range check, versions 0x40-0x4F are only looked up among TLS sets and all
	 * others only in the regular table; the first match or null is returned.
	 */
	public KeySet findKeySet(byte keyVer) {
		// key versions 0x40-0x4F are TLS key sets
		if ((keyVer >= (byte) 0x40) && (keyVer <= (byte) 0x4F)) {
			for (byte i = 0; i < MAX_TLS_KEY_COUNT; i++)
				if (tlsKeySets[i] != null && tlsKeySets[i].keyVersion == keyVer)
					return tlsKeySets[i];
			return null;
		} else {
			for (byte i = 0; i < MAX_KEYSET_COUNT; i++) {
				if (theKeySets[i] != null && theKeySets[i].keyVersion == keyVer)
					return theKeySets[i];
			}
		}
		return null;
	}

	/**
	 * Clears the matching slot and requests object deletion. Every successful path returns early,
	 * so reaching the end means no match and status 0x6A88.
	 */
	public void deleteKeySet(byte keyVer) {
		byte nextDefaultKey = (byte) 0xFF;
		if ((keyVer >= (byte) 0x40) && (keyVer <= (byte) 0x4F)) {
			for (byte i = 0; i < MAX_TLS_KEY_COUNT; i++)
				if (tlsKeySets[i] != null && tlsKeySets[i].keyVersion == keyVer) {
					tlsKeySets[i] = null;
					JCSystem.requestObjectDeletion();
					return;
				}
		} else {
			for (byte i = 0; i < MAX_KEYSET_COUNT; i++) {
				if (theKeySets[i] == null)
					continue;
				if (theKeySets[i].keyVersion == keyVer) {
					// Deleting the default needs a replacement: the last other set with a nonzero
					// version wins. For example, slots 0, 2 and 5 hold versions 0x20, 0x21 and 0,
					// and 0x20 is deleted; slot 2 becomes the default.
					if (theKeySets[i].keyVersion == defaultKeyVersion) {
						for (byte j = 0; j < MAX_KEYSET_COUNT; j++)
							if (theKeySets[j] != null
									&& theKeySets[j].keyVersion != keyVer
									&& theKeySets[j].keyVersion != (byte) 0)
								nextDefaultKey = j;
						if (nextDefaultKey == (byte) 0xFF)
							// The only Keyset not usable yet and cannot be
							// deleted
							ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
						else {
							defaultKeyIndex = nextDefaultKey;
							defaultKeyVersion = (byte) theKeySets[nextDefaultKey].keyVersion;
						}
					}
					theKeySets[i] = null;
					JCSystem.requestObjectDeletion();
					return;
				}
			}
		}
		ISOException.throwIt((short) 0x6A88);
	}

	/**
	 * Fixed buffer layout: encrypted keys at 8, 24 and 40; DGI 0x7F01 at 56; DGI length 12 at 58;
	 * current and new versions at 59 and 60; key type at 61; three 3-byte check values at 62, 65
	 * and 68.
	 */
	public void processStoreDataCommand(boolean byOTA, byte[] g_buffer,SecureChannel secureChannel) {
		
				byte currentKeyVersion = g_buffer[(short) 59];
				byte newKeyVersion = g_buffer[(short) 60];
				KeySet keySet = null;

				// Versions are signed bytes, so current must be 0-0x6F and new 0x01-0x6F. A
				// current version of 0 requests a new set.
				if (g_buffer[7] != (byte) 0x30/* Length of key data*/ 
					|| (Util.getShort(g_buffer,(short) 56)) != (short) 0x7F01 /* DGI */
					|| g_buffer[58] != (byte) 12/* Length of DGI */
					|| currentKeyVersion < 0	|| currentKeyVersion > 0x6f || newKeyVersion > 0x6f
						|| newKeyVersion < 0x01
				)
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				if(g_buffer[61] != KEY_TYPE_DES_DEK)
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				// All three keys are decrypted in place before any lookup, with the OTA DEK or
				// through the secure channel.
				if(byOTA){
					decryptDataByOtaKey(g_buffer, (short) (8), (short) 16,USE_OTAKEY, (byte) 0);
					decryptDataByOtaKey(g_buffer, (short) (24), (short) 16,USE_OTAKEY, (byte) 0);
					decryptDataByOtaKey(g_buffer, (short) (40), (short) 16,USE_OTAKEY, (byte) 0);
				} else {
					secureChannel.decryptData(g_buffer, (short) (8), (short) 16);
					secureChannel.decryptData(g_buffer, (short) (24), (short) 16);
					secureChannel.decryptData(g_buffer, (short) (40), (short) 16);
				}
				// Check if currentKeyVersion exists.
				if (currentKeyVersion == 0) {
					if (!checkAvailableKeySet())
						ISOException.throwIt(ISO7816.SW_FILE_FULL);
					
					keySet = findKeySet(newKeyVersion); // check duplication
					if (keySet != null)
						ISOException.throwIt(ISO7816.SW_WRONG_DATA);
					
					keySet = new KeySet(KeyBuilder.TYPE_DES,
							KeyBuilder.LENGTH_DES3_2KEY);
				} else {

					// An update may keep its version, but may not take one held by another set;
					// the current set must exist.
					if (currentKeyVersion != newKeyVersion
							&& findKeySet(newKeyVersion) != null)
						ISOException.throwIt((short) 0x6A88);
					
					keySet = findKeySet(currentKeyVersion);
					if (keySet == null)
						ISOException.throwIt((short) 0x6A88);
				}
				// Key i+1 is loaded from byte 8+16i and checked against 62+3i. For example, i=2
				// uses bytes 40-55 and check value 68-70. A mismatch throws before the version and
				// counter are set.
				for (byte i = 0; i < 3; i++) {
					DESKey key = (DESKey) keySet.getKey((byte) (i + 1));
					key.setKey(g_buffer, (short) (8 + i * 16));
					if (!(verifyKeyCheckValue(key, g_buffer, (short) (62 + i*3))))
						ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
				}
				keySet.keyVersion = newKeyVersion;
				keySet.sequenceCounter = 0;
				// A new set is stored only after all three keys pass.
				if (currentKeyVersion == 0)
					storeKeySet(keySet);
	}

	public boolean checkAvailableKeySet() {
		for (byte i = 0; i < MAX_KEYSET_COUNT; i++) {
			if (theKeySets[i] == null)
				return true;
		}
		return false;
	}
	public boolean checkAvailableTlsKey() {
		for (byte i = 0; i < MAX_TLS_KEY_COUNT; i++) {
			if (tlsKeySets[i] == null)
				return true;
		}
		return false;
	}
	/**
	 * Encrypts a known block (16 bytes of 0x01 for AES, 8 zero bytes otherwise) and compares its
	 * first three bytes with buffer at offset. The compare returns 0xAAAA for a match and 0x5555
	 * for a mismatch. Any other value raises faultAlert and yields false.
	 */
	public boolean verifyKeyCheckValue(Key key, byte[] buffer, short offset) {
		short result;
		// AES and DES key check value
		if(key.getType() == KeyBuilder.TYPE_AES){
			cipherForAESCBC.init(key, Cipher.MODE_ENCRYPT);
			Util.arrayFillNonAtomic(tmp, (short)0, (short)(KeyBuilder.LENGTH_AES_128/8), (byte)0x01);
			cipherForAESCBC.doFinal(tmp, (short)0, (short)(KeyBuilder.LENGTH_AES_128/8), tmp, (short)0);
			result = SecurityNM.arrayCompare_Securely(buffer, offset, tmp, (short) 0,
					(short) KEY_CHECK_VALUE_LEN);
		}
		else{
			keyCheckValueCipher.init(key, Cipher.MODE_ENCRYPT);
			Util.arrayFillNonAtomic(tmp, (short)0, (short)8, (byte)0);
			keyCheckValueCipher.doFinal(tmp, (short)0, (short)8, tmp, (short)0);
			result = SecurityNM.arrayCompare_Securely(buffer, offset, tmp, (short) 0,
			(short) KEY_CHECK_VALUE_LEN);
		}
		if (result == (short) 0xAAAA)
			return true;
		else if (result == (short) 0x5555)
			return false;
		else
			SecurityNM.faultAlert();
		return false;
	}

	/**
	 * The expected check value is the first three bytes of the key's SHA-1 digest, written into
	 * tmp; result codes are handled as in verifyKeyCheckValue.
	 */
	public boolean verifyTlsKeyCheckValue(byte[] keyVal, short key_off,
			short key_len, byte[] buffer, short offset) {
		messageDigestSHA1.doFinal(keyVal, key_off, key_len, tmp, (short) 0);
		short result = SecurityNM.arrayCompare_Securely(buffer, offset, tmp,
				(short) 0, (short) KEY_CHECK_VALUE_LEN);
		if (result == (short) 0xAAAA)
			return true;
		else if (result == (short) 0x5555)
			return false;
		else
			SecurityNM.faultAlert();
		return false;
	}

	/**
	 * May return null or an unusable set, since the index is 0 until a default is chosen.
	 */
	public KeySet getDefaultKeySet() {
		return theKeySets[defaultKeyIndex];
	}

	/**
	 * storeKeySet uses this to decide whether a newly stored set becomes the default.
	 */
	public boolean hasOwnKeyVersionNumber() {
		for (byte i = 0; i < MAX_KEYSET_COUNT; i++) {
			if (theKeySets[i] != null && theKeySets[i].isUsable())
				return true;
		}
		return false;
	}

	/**
	 * Version 0 selects the default set. Returns null when the set is missing or unusable. For DES
	 * it also returns null when the key's byte length differs from keySize; a 128-bit key gives
	 * 16. On success, both OTA buffers are filled and keyDataToOTA is returned.
	 */
	public byte[] getKey_byOTAFramework(byte keyVer,byte keyID,byte keyType, short keySize) {
		Key OTAkey = null;
		KeySet keySet; 
		byte otaKeyType = 0x00;
		if (keyType == KeyBuilder.TYPE_AES)
			otaKeyType = (byte) KEY_TYPE_AES_DEK;
		else if (keyType == KeyBuilder.TYPE_DES)
			otaKeyType = (byte) KEY_TYPE_DES_DEK;
		if (keyVer == (byte) 0x00){
			keySet = getDefaultKeySet();
		}
		else {
			keySet = findKeySet(keyVer);

		}
		if (keySet!=null && keySet.isUsable()) {
			
			OTAkey = keySet.getKey(keyID);	// target key
			OTAkey.getType();
		if(otaKeyType == KEY_TYPE_DES_DEK){
				if((OTAkey.getSize() >> 3)!= keySize)
					return null;
		}
			((SymmetricKey) OTAkey).getKey(keyDataToOTA, (short) 0);	
			SecurityNM.generateMask(RndMask, (short) 0);
			SecurityNM.encryptKeyPinEX(RndMask, keyDataToOTA, (short) 0,
					keyDataToOTA, (short) 0,(short)((OTAkey.getSize() / 8)));
			keyDataToOTA[OFFSET_DEKDATA_KEYVER] = (byte)keySet.keyVersion;
			keyDataToOTA[OFFSET_DEKDATA_KEYTYP] = otaKeyType;	
			keyDataToOTA[OFFSET_DEKDATA_KEYLEN] = (byte)((OTAkey.getSize()/8));
			Util.arrayCopy(RndMask, (short) 0, keyDataToOTA,
					 (short)OFFSET_DEKDATA_RANDOMMASK, (short)(RndMask.length));
			OTAkey = keySet.getKey((byte) 3);	// DEK Key
			((SymmetricKey) OTAkey).getKey(keyDataDEKbyOTA, (short) 0);
			keyDataDEKbyOTA[OFFSET_DEKDATA_KEYTYP] = (OTAkey.getType() == KeyBuilder.TYPE_AES) ? KEY_TYPE_AES_DEK : KEY_TYPE_DES_DEK;
			Util.arrayCopy(RndMask, (short) 0, keyDataDEKbyOTA,
					(short)OFFSET_DEKDATA_RANDOMMASK, (short)(RndMask.length));
			return keyDataToOTA;
		} else
			return null;
	}
	
	/**
	 * Uses the same version selection as getKey_byOTAFramework and returns the set's own counter
	 * array, or null.
	 */
	public byte[] getCNTR_byOTAFramework(byte keyVer) {
		KeySet keySet;
		if (keyVer == (byte) 0x00){
			keySet = getDefaultKeySet();
		}	
		else {
			keySet = findKeySet(keyVer);
		}
		if (keySet!=null && keySet.isUsable())
			return keySet.keySetCNTR;
		else
			return null;
	}
	
	/**
	 * Returns the shared buffer from the last getKey_byOTAFramework call; it is cleared on reset.
	 */
	public byte[] getDEKKey_byOTAFramework() {
		return keyDataDEKbyOTA;
	}

    /**
     * Static, so it reports the version from the last getKey_byOTAFramework call by any instance.
     */
    public static byte getKeyVerUsed_byOTAFramework(){
    	return keyDataToOTA[OFFSET_DEKDATA_KEYVER];
    }
    
    
    /**
     * Decrypts in place and returns the length written. USE_OTAKEY with id 0 uses the OTA DEK: AES
     * when its type byte is 0x88, DES otherwise. A nonzero version and nonzero id use that key of
     * a TLS set in CBC mode. Any other input uses key 3 of the regular set in DES ECB. Crypto
     * failures become security status not satisfied.
     */
    public short decryptDataByOtaKey(byte[] baBuffer, short sOffset,
			 short sLength, byte KeyVer, byte keyId)
		throws ISOException {
    	// if the length is not multiple 8 then throw exception.
		if ((sLength % 8) != 0) {
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
		}
		try{
			// decrypt with the DEK provided by the OTA framework
			if (KeyVer == USE_OTAKEY 	&& keyId == 0) {
				byte keyType= keyDataDEKbyOTA[OFFSET_DEKDATA_KEYTYP];
				if(keyType == KEY_TYPE_AES_DEK){
					// The shared key object is cleared and reloaded each time, so it matches the
					// current buffer contents.
					AES_DEKbyOTA.clearKey();
					((SymmetricKey) AES_DEKbyOTA).setKey(keyDataDEKbyOTA, (short) 0);
					cipherForAESECB.init(AES_DEKbyOTA, Cipher.MODE_DECRYPT);
					return cipherForAESECB.doFinal(baBuffer, sOffset, sLength,
							baBuffer, sOffset);
				}
				else{
					DES_DEKbyOTA.clearKey();
					((SymmetricKey) DES_DEKbyOTA).setKey(keyDataDEKbyOTA, (short) 0);
					cipherForDESECB.init(DES_DEKbyOTA, Cipher.MODE_DECRYPT);
					return cipherForDESECB.doFinal(baBuffer, sOffset, sLength,
							baBuffer, sOffset);
				}

			}
			if (KeyVer != 0 && keyId != 0) {
				// TLS key sets: use the key with the given id
				for(short i = 0;i < MAX_TLS_KEY_COUNT;i++)
					if(tlsKeySets[i] != null && tlsKeySets[i].keyVersion == KeyVer){
						// Key id 1 maps to index 0, so id n reads keys[n-1].
						Key key = tlsKeySets[i].keys[(short)(keyId - KID_DEK)];
						 if (!key.isInitialized()){
							 ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
						 }
						 if (key.getType() == KeyBuilder.TYPE_AES){
							 cipherForAESCBC.init(key, Cipher.MODE_DECRYPT);
							 return cipherForAESCBC.doFinal( baBuffer, sOffset, sLength,
										baBuffer, sOffset);
						 }else {
							 cipherForDESCBC.init(key, Cipher.MODE_DECRYPT);
							 return cipherForDESCBC.doFinal( baBuffer, sOffset, sLength,
										baBuffer, sOffset);
						 }
					}
				// Reached when no TLS set holds the version, which includes every version outside
				// 0x40-0x4F.
				ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
			}
			else {
				// Reached only when the version or the key id is zero.
				KeySet targetKeySet = findKeySet(KeyVer);	// Target keyset
				if (targetKeySet == null)
					ISOException
							.throwIt((short) 0x6A88);
				Key theDek = targetKeySet.getKey((byte) 3);
				cipherForDESECB.init(theDek, Cipher.MODE_DECRYPT);
			}
			return cipherForDESECB.doFinal(baBuffer, sOffset, sLength,
					baBuffer, sOffset);

		} catch (CryptoException e) {
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		}
		// Only there because the language cannot see that throwIt never returns.
		return 0;
    }
	
    public boolean hasSCP80(){
    	byte otaKeyVer = getKeyVerUsed_byOTAFramework();
    	// The comparison is signed, so 0x80-0xFF also pass along with 0x01-0x0E; the set must
    	// still be held.
    	if((otaKeyVer < 0x0F) && (otaKeyVer != 0x00)) {
    		if(findKeySet(otaKeyVer) != null)
    			return true;
    		return false;
    	}
    	return false;
    }

    public boolean hasSCP20(){
    	boolean hasIt = false;
		for (byte i = 0; i < MAX_KEYSET_COUNT; i++) {
			// Signed comparison, so only versions 0x10-0x7F count; 0x80 and above are negative.
			if (theKeySets[i] != null && (theKeySets[i].keyVersion > 0x0F)){
				hasIt = true;
				break;
			}
		}
		return hasIt;
    }
}
