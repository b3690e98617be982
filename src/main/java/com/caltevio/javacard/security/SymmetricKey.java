/*
 * Holds one symmetric key for SEED, DES, AES and the other implemented key interfaces in a byte
 * array. The key is stored transformed by native routines under a per-object 10-byte random mask,
 * followed by two bytes that are cross-checked on load and then an initialization flag. The type
 * code chosen at construction selects persistent, clear-on-reset or clear-on-deselect storage, and
 * code such as SignSEED reads key and RndMask directly to load the key.
 */
package com.caltevio.javacard.security;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.AESKey;
import javacard.security.CryptoException;
import javacard.security.DESKey;
import javacard.security.KoreanSEEDKey;

import zalteria.crypto.SeedKey;

public class SymmetricKey implements KoreanSEEDKey, DESKey, AESKey, SeedKey, PSKTLSKey {
    static final byte INITIALIZED = (byte)0x55;
    static final byte UNINITIALIZED = (byte)0xAA;

    public byte[] key;
    public byte[] RndMask;

    public byte type;
    /**
     * Key length in bytes, e.g. 16 for a 128-bit key; the flag lives at index length + 2.
     */
    public byte length;

    public SymmetricKey(byte keyType, short keyLength) {
        type = keyType;
        length = (byte)(keyLength >> 3);

        // The array holds length key bytes, then two bytes that setKey cross-checks, then the
        // flag, so a 16-byte key needs 19 bytes.
        short keySize =(short)(length + 1 + 2);  // 1 is for the initialize flag
        RndMask = new byte[10];
        // setKey and getKey use this mask to transform the key bytes in and out.
        SecurityNM.generateMask(RndMask, (short)0);

        switch (type) {
            // persistent key types
            case -123:
            case 3:
            case 15:
            case 18:
            case 106:
                key = new byte[keySize];
                break;
            // clear-on-reset key types
            case 1:
            case 13:
            case 16:
            case 104:
                key = JCSystem.makeTransientByteArray(keySize, JCSystem.CLEAR_ON_RESET);
                break;
            // clear-on-deselect key types
            case 2:
            case 14:
            case 17:
            case 105:
                key = JCSystem.makeTransientByteArray(keySize, JCSystem.CLEAR_ON_DESELECT);
                break;
            // Any other type code is refused with NO_SUCH_ALGORITHM.
            default:
                CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
            break;
        }
    }

    public void setKey(byte[] keyData, short kOff) throws CryptoException, NullPointerException, ArrayIndexOutOfBoundsException {
        boolean in_transaction = false;
        if(JCSystem.getTransactionDepth() == 0) {
            in_transaction = true;
            JCSystem.beginTransaction();
        }

        if(keyData == key) throw new SecurityException(); 
        // The key is transformed twice, once into storage and once into the scratch tempBuff2, and
        // the two bytes after the key must agree; a non-0xAAAA status or a mismatch goes to
        // faultAlert.
        if(SecurityNM.encryptKeyPinEX(RndMask, keyData, kOff, key, (short)0, length) != (short)0xAAAA) SecurityNM.faultAlert();
        if(SecurityNM.encryptKeyPinEX(RndMask, keyData, kOff, SecurityBuffer.tempBuff2, (short)0, length) != (short)0xAAAA) SecurityNM.faultAlert();
        if(Util.arrayCompare(key, length, SecurityBuffer.tempBuff2, length, (short)2) != (byte)0) SecurityNM.faultAlert();
        // The scratch copy is wiped before the flag is set and the transaction commits.
        Util.arrayFillNonAtomic(SecurityBuffer.tempBuff2, (short)0, (short)(length + 2), (byte)0);

        // The flag is written last inside the transaction, so the key reads as initialized only
        // once its bytes are in place.
        key[(byte)(length + 2)] = INITIALIZED;

        if(in_transaction) {
            JCSystem.commitTransaction();
        }
    }

    public byte getKey(byte[] keyData, short kOff) {
        if(!isInitialized()) CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        if(SecurityNM.decryptKeyPinEX(RndMask, key, (short)0, keyData, kOff, length) != (short)0xAAAA) SecurityNM.faultAlert();

        return length;
    }

    public boolean isInitialized() {
        // Only the exact 0x55 value counts; 0xAA after clearKey and the zeros of a cleared
        // transient array both read as uninitialized.
        if(key[(byte)(length + 2)] == INITIALIZED) return true;
        return false;
    }

    public void clearKey() {
        key[(byte)(length + 2)] = UNINITIALIZED;
        // The flag is dropped before the wipe, and the key bytes are overwritten with random data
        // before they are zeroed.
        SecurityNM.generateRandom(key, (short)0, (short)length);
        Util.arrayFillNonAtomic(key, (short)0, (short)length, (byte)0);
    }

    public byte getType() {
        return type;
    }

    public short getSize() {
        // Bytes back to bits, e.g. 16 gives 128.
        return (short)(length<<3);
    }
}
