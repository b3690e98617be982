package com.caltevio.javacard.security;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.RSAPrivateKey;
import javacard.security.RSAPublicKey;

/**
 * RSA key in modulus/exponent form: public (type 4) or private (types 5, 22, 23).
 * <p>For a modulus of n = getSize()/8 bytes the key array holds, as the native rsa reads it
 * (rsa gets RndMask, the key array, n and expLength):
 * <ul>
 * <li>[0, n): the modulus, masked under RndMask, then the 2 check bytes the masking writes;</li>
 * <li>[n+2, n+2+expLength): the exponent, masked under RndMask, then its 2 check bytes;</li>
 * <li>[2n+4]: the flags MODULUS_SET and EXPONENT_SET.</li>
 * </ul>
 * Each part is masked as encryptKeyPinEX(RndMask, src, srcOff, key, partOff, partLen) writes it,
 * so decryptKeyPinEX(RndMask, key, partOff, dst, dstOff, partLen) gives it back. The mask is
 * drawn once per object, because both parts must unmask with the same one.
 */
public class RSAKey implements RSAPublicKey, RSAPrivateKey {
    private static final byte MODULUS_SET = (byte)0x01;
    private static final byte EXPONENT_SET = (byte)0x02;

    byte[] key;
    byte[] RndMask;
    /** Length in bytes of the exponent stored at n+2. */
    short expLength;

    private byte type;
    /** Modulus length in bytes. */
    private short modLength;
    private short flagOffset;

    public RSAKey(byte keyType, short keyLength) {
        type = keyType;
        modLength = (short)(keyLength >> 3);
        flagOffset = (short)((short)(modLength << 1) + 4);
        short keySize = (short)(flagOffset + 1);
        RndMask = new byte[10];
        SecurityNM.generateMask(RndMask, (short)0);

        switch (type) {
            case 4:
            case 5:
                key = new byte[keySize];
                break;
            case 22:
                key = JCSystem.makeTransientByteArray(keySize, JCSystem.CLEAR_ON_RESET);
                break;
            case 23:
                key = JCSystem.makeTransientByteArray(keySize, JCSystem.CLEAR_ON_DESELECT);
                break;
            default:
                CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
                break;
        }
    }

    /** The modulus must be exactly getSize()/8 bytes. */
    public void setModulus(byte[] buffer, short offset, short length) throws CryptoException {
        if (length != modLength) CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        boolean in_transaction = false;
        if (JCSystem.getTransactionDepth() == 0) {
            in_transaction = true;
            JCSystem.beginTransaction();
        }
        if (SecurityNM.encryptKeyPinEX(RndMask, buffer, offset, key, (short)0, length) != (short)0xAAAA) SecurityNM.faultAlert();
        key[flagOffset] |= MODULUS_SET;
        if (in_transaction) {
            JCSystem.commitTransaction();
        }
    }

    /** The exponent may be 1 to getSize()/8 bytes. */
    public void setExponent(byte[] buffer, short offset, short length) throws CryptoException {
        if (length <= 0 || length > modLength) CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        boolean in_transaction = false;
        if (JCSystem.getTransactionDepth() == 0) {
            in_transaction = true;
            JCSystem.beginTransaction();
        }
        if (SecurityNM.encryptKeyPinEX(RndMask, buffer, offset, key, (short)(modLength + 2), length) != (short)0xAAAA) SecurityNM.faultAlert();
        expLength = length;
        key[flagOffset] |= EXPONENT_SET;
        if (in_transaction) {
            JCSystem.commitTransaction();
        }
    }

    public short getExponent(byte[] buffer, short offset) throws CryptoException {
        if ((key[flagOffset] & EXPONENT_SET) == 0) CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        if (SecurityNM.decryptKeyPinEX(RndMask, key, (short)(modLength + 2), buffer, offset, expLength) != (short)0xAAAA) SecurityNM.faultAlert();
        return expLength;
    }

    public short getModulus(byte[] buffer, short offset) throws CryptoException {
        if ((key[flagOffset] & MODULUS_SET) == 0) CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        if (SecurityNM.decryptKeyPinEX(RndMask, key, (short)0, buffer, offset, modLength) != (short)0xAAAA) SecurityNM.faultAlert();
        return modLength;
    }

    public boolean isInitialized() {
        return key[flagOffset] == (byte)(MODULUS_SET | EXPONENT_SET);
    }

    public void clearKey() {
        // The flags go first, so the key reads as uninitialized before its bytes are zeroed.
        key[flagOffset] = (byte)0;
        Util.arrayFillNonAtomic(key, (short)0, flagOffset, (byte)0);
    }

    public byte getType() {
        return type;
    }

    public short getSize() {
        return (short)(modLength << 3);
    }
}
