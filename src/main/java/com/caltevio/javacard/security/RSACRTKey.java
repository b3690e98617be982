package com.caltevio.javacard.security;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.RSAPrivateCrtKey;

/**
 * RSA private key in CRT form (types 6, 24, 25).
 * <p>For a modulus of 2h bytes (h = getSize()/16) the key array holds five slots of h bytes, as
 * the native rsa_crt reads them (it gets the key array, 2h and the three lengths below): P at 0,
 * Q at h, DP1 at 2h, DQ1 at 3h, PQ at 4h, then the flags at 5h. Each part stands right-aligned
 * in its slot, zero-padded on the left, so a slot read whole is the part's value. rsa_crt gets no
 * mask, so the parts are stored as given.
 */
public class RSACRTKey implements RSAPrivateCrtKey {
    private static final byte P_SET = (byte)0x01;
    private static final byte Q_SET = (byte)0x02;
    private static final byte DP1_SET = (byte)0x04;
    private static final byte DQ1_SET = (byte)0x08;
    private static final byte PQ_SET = (byte)0x10;
    private static final byte ALL_SET = (byte)0x1F;

    byte[] key;
    /** Lengths in bytes of DP1, DQ1 and PQ as set. */
    short dp1Length;
    short dq1Length;
    short pqLength;

    private byte type;
    /** Slot length in bytes: half the modulus. */
    private short primeLength;
    private short flagOffset;

    public RSACRTKey(byte keyType, short keyLength) {
        type = keyType;
        primeLength = (short)(keyLength >> 4);
        flagOffset = (short)(primeLength * 5);
        short keySize = (short)(flagOffset + 1);

        switch (type) {
            case 6:
                key = new byte[keySize];
                break;
            case 24:
                key = JCSystem.makeTransientByteArray(keySize, JCSystem.CLEAR_ON_RESET);
                break;
            case 25:
                key = JCSystem.makeTransientByteArray(keySize, JCSystem.CLEAR_ON_DESELECT);
                break;
            default:
                CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
                break;
        }
    }

    public void setP(byte[] buffer, short offset, short length) throws CryptoException {
        setPart(buffer, offset, length, (short)0, P_SET);
    }

    public void setQ(byte[] buffer, short offset, short length) throws CryptoException {
        setPart(buffer, offset, length, primeLength, Q_SET);
    }

    public void setDP1(byte[] buffer, short offset, short length) throws CryptoException {
        setPart(buffer, offset, length, (short)(primeLength << 1), DP1_SET);
        dp1Length = length;
    }

    public void setDQ1(byte[] buffer, short offset, short length) throws CryptoException {
        setPart(buffer, offset, length, (short)(primeLength * 3), DQ1_SET);
        dq1Length = length;
    }

    public void setPQ(byte[] buffer, short offset, short length) throws CryptoException {
        setPart(buffer, offset, length, (short)(primeLength << 2), PQ_SET);
        pqLength = length;
    }

    /** Writes a part of 1 to h bytes right-aligned into the slot at slotOff and sets its flag. */
    private void setPart(byte[] buffer, short offset, short length, short slotOff, byte flag) {
        if (length <= 0 || length > primeLength) CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        boolean in_transaction = false;
        if (JCSystem.getTransactionDepth() == 0) {
            in_transaction = true;
            JCSystem.beginTransaction();
        }
        short pad = (short)(primeLength - length);
        Util.arrayFillNonAtomic(key, slotOff, pad, (byte)0);
        Util.arrayCopy(buffer, offset, key, (short)(slotOff + pad), length);
        key[flagOffset] |= flag;
        if (in_transaction) {
            JCSystem.commitTransaction();
        }
    }

    public boolean isInitialized() {
        return key[flagOffset] == ALL_SET;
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
        return (short)(primeLength << 4);
    }
}
