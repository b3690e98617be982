/*
 * Holds a small set of keys with per-key usage and access bytes, and writes a record for each
 * initialized key into a caller's buffer. One constructor builds three keys of one type, addressed
 * by IDs 1 to 3. The other makes two empty slots addressed from a starting key ID; setTlsKey fills
 * them later. getKey, setKeyUsage, setKeyAccess and isUsable serve the three-key form, while
 * getTlsKey, setTlsKey and tlsUsable rely on the start ID that only the second constructor stores.
 * writeKeyInfo picks its record layout from keyType and isExtended.
 */
package com.sun.javacard.impl;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.security.Key;
import javacard.security.KeyBuilder;

public class KeySet {
	public static final byte EMPTY_KEYSET = 0;
	public static final byte OTA_KEYSET = 0x0F;

	public short sequenceCounter;
	public byte keyVersion;
	public byte keyType;
	private byte[] keyAccess;
	private byte[] keyUsage;
	private boolean isExtended;
	/**
	 * Slot i holds key ID i+1 in the three-key form, or key ID startTlsKid[0]+i in the two-slot
	 * form.
	 */
	Key keys[];
	/**
	 * One-element array holding the first key ID of the two-slot form; only the single-argument
	 * constructor sets it.
	 */
	private byte[] startTlsKid;
	/**
	 * One transient short, cleared on card reset; only the three-key constructor creates it.
	 */
	public short sequenceCntChek[];
	public byte keySetCNTR[];
	public static final short KEYSET_CNTR_SIZE = 5;

	public void setExtended(boolean value) {
		this.isExtended = value;
	}

	/**
	 * keyID is 1-based, so ID 1 writes keyUsage[0] and ID 3 writes keyUsage[2]; the array exists
	 * only after the three-key constructor.
	 */
	public void setKeyUsage(byte keyID, byte usage) {
		this.keyUsage[(byte) (keyID - 1)] = usage;
	}

	public void setKeyAccess(byte keyID, byte access) {
		this.keyAccess[(byte) (keyID - 1)] = access;
	}

	/**
	 * Builds three uninitialized keys of the given KeyBuilder type and length; isUsable stays
	 * false until key material is set on all three.
	 */
	public KeySet(byte keytype, short keyLength) {
		keys = new Key[3];
		for (byte i = 0; i < 3; i++) {
			keys[i] = KeyBuilder.buildKey(keytype, keyLength, false);
		}
		keyUsage = new byte[3];
		keyAccess = new byte[3];
		sequenceCounter = 0;
		sequenceCntChek = JCSystem.makeTransientShortArray((short) 1, (byte) (JCSystem.CLEAR_ON_RESET));
		keySetCNTR = new byte[KEYSET_CNTR_SIZE];
		this.isExtended = false;
		this.keyType = keytype;
	}

	/**
	 * The slots start null, and keyType is fixed at 0x85, which sends writeKeyInfo down its
	 * per-key-type path.
	 */
	public KeySet(byte startkid) {
		keys = new Key[2];
		startTlsKid = new byte[1];
		startTlsKid[0] = startkid;
		sequenceCounter = 0;
		keySetCNTR = new byte[KEYSET_CNTR_SIZE];
		keySetCNTR = new byte[KEYSET_CNTR_SIZE];
		this.keyType = (byte) 0x85;
	}

	/**
	 * Subtracts one to get the index, so ID 0 gives -1 and returns null.
	 */
	public Key getKey(byte keyID) {
		if ((byte) (keyID - 1) < 0) {
			return null;
		}
		return keys[(byte) (keyID - 1)];
	}

	/**
	 * Subtracts the start ID: with a start of 0x20, ID 0x21 returns keys[1] and ID 0x1F returns
	 * null. A slot can still be null before setTlsKey fills it.
	 */
	public Key getTlsKey(byte keyID) {
		if (keyID - (startTlsKid[0]) < 0) {
			return null;
		}
		return keys[(short) (keyID - (startTlsKid[0]))];
	}

	public boolean isUsable() {
		if (keys[0].isInitialized() && keys[1].isInitialized() && keys[2].isInitialized()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean tlsUsable() {
		if (keys[0].isInitialized() && keys[1].isInitialized()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the offset just past the last byte written, so a set with no initialized keys
	 * returns destOff unchanged. DES types map to 0x80, AES types to 0x88 and 0x85 is kept; any
	 * other type throws SW_CONDITIONS_NOT_SATISFIED before anything is written.
	 */
	public short writeKeyInfo(byte[] dest, short destOff) {
		byte tempKeyType = 0;
		switch (this.keyType) {
		case (byte) 0x85:
			tempKeyType = (byte) 0x85;
			break;
		case KeyBuilder.TYPE_DES_TRANSIENT_RESET:
		case KeyBuilder.TYPE_DES_TRANSIENT_DESELECT:
		case KeyBuilder.TYPE_DES:
			tempKeyType = (byte) 0x80;
			break;
		case KeyBuilder.TYPE_AES_TRANSIENT_RESET:
		case KeyBuilder.TYPE_AES_TRANSIENT_DESELECT:
		case KeyBuilder.TYPE_AES:
			tempKeyType = (byte) 0x88;
			break;
		default:
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		}

		// Extended records are 12 bytes: tag, length 0x0a, key ID, version, 0xFF, type byte, a
		// zero, length in bytes, then usage and access, each preceded by 0x01. Two initialized
		// keys advance destOff by 24.
		if (isExtended) {
			for (byte i = 0; i < 3; i++) {
				if (keys[i].isInitialized()) {
					dest[destOff++] = (byte) 0xC0;
					dest[destOff++] = 0x0a;
					dest[destOff++] = (byte) (i + (byte) 1);
					dest[destOff++] = keyVersion;
					dest[destOff++] = (byte) 0xFF;
					dest[destOff++] = tempKeyType;
					dest[destOff++] = 0;
					// getSize is in bits, so a 128-bit key writes 16.
					dest[destOff++] = (byte) (keys[i].getSize() / 8);
					dest[destOff++] = 0x01;
					dest[destOff++] = keyUsage[i];
					dest[destOff++] = 0x01;
					dest[destOff++] = keyAccess[i];
				}
			}
			return destOff;
		} else {
			byte keyLengthOffset = 3;
			// These 6-byte records take their type byte from each key's own getType and skip null
			// slots. A key that is neither AES nor DES keeps the previous record's type byte, or
			// 0x85 for the first record.
			if (tempKeyType == (byte) 0x85) {
				for (byte i = 0; i < 2; i++) {
					if (keys[i] != null && keys[i].isInitialized()) {
						dest[destOff++] = (byte) 0xC0;
						dest[destOff++] = 0x04;
						dest[destOff++] = (byte) (i + startTlsKid[0]);
						dest[destOff++] = keyVersion;
						byte t = keys[i].getType();
						if (t == KeyBuilder.TYPE_AES) {
							tempKeyType = (byte) 0x88;
						} else if (t == KeyBuilder.TYPE_DES) {
							tempKeyType = (byte) 0x80;
						}
						dest[destOff++] = tempKeyType;
						dest[destOff++] = (byte) (keys[i].getSize() / 8);
					}
				}
			} else {
				// Plain records are 6 bytes: tag, length 0x04, ID, version, type byte and length
				// in bytes.
				for (byte i = 0; i < 3; i++) {
					if (keys[i].isInitialized()) {
						dest[destOff++] = (byte) 0xC0;
						dest[destOff++] = 0x04;
						dest[destOff++] = (byte) (i + (byte) 1);
						dest[destOff++] = keyVersion;
						dest[destOff++] = tempKeyType;
						dest[destOff++] = (byte) (keys[i].getSize() / 8);
					}
				}
			}
		}
		return destOff;
	}

	/**
	 * Always puts a freshly built, uninitialized key of the requested type and strength into the
	 * slot. If a key was already there, requestObjectDeletion lets the runtime reclaim the dropped
	 * object. The caller must then load the returned key.
	 */
	public Key setTlsKey(byte keyid, byte keytype, short keystrength) {
		if (keys[(short) (keyid - (startTlsKid[0]))] == null) {
			keys[(short) (keyid - (startTlsKid[0]))] = KeyBuilder.buildKey(keytype, keystrength, false);
		} else {
			keys[(short) (keyid - (startTlsKid[0]))] = KeyBuilder.buildKey(keytype, keystrength, false);
			JCSystem.requestObjectDeletion();
		}
		return keys[(short) (keyid - (startTlsKid[0]))];
	}
}
