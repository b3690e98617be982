/*
 * Produces and checks RSA signatures over a message hashed with one of seven digests, using one of
 * three block layouts picked by the algorithm code: PKCS#1 v1.5 with a fixed prefix before the
 * hash, PKCS#1 v1.5 around the bare hash, or PSS with a random salt and a hash-based mask. The
 * constructor fixes the digest and sizes, and init must then bind a key and a mode to the inner
 * CipherRSA before any other call. update feeds the digest. sign, verify and signPreComputedHash
 * finish the hash, build or check the block in the static SecurityBuffer.tempBuff and
 * SecurityBuffer.HMACBuff, and run the RSA operation. Those three always end with reset, so the
 * next message starts from an empty digest under the same key.
 */
package com.caltevio.javacard.security;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.InitializedMessageDigest;
import javacard.security.Key;
import javacard.security.KeyBuilder;
import javacard.security.MessageDigest;
import javacard.security.Signature;

public class SignRSAPKCS1 extends Signature {
    /**
     * Number of prefix bytes copied from AID into a prefixed block: 15, 18 or 19, matching the
     * length of the table the constructor picks with it.
     */
    public byte ALGID_LEN;
    /**
     * hLen plus ALGID_LEN, the tail of a prefixed block after its 0x00 separator; for a 20-byte
     * hash and a 15-byte prefix it is 35, and the largest, 64 + 19 = 83, still fits in a byte.
     */
    public byte T_LEN;
    /**
     * Digest output length in bytes, from 16 to 64; it stays 0 for a code no constructor case
     * lists.
     */
    public byte hLen;
    /**
     * PSS salt length in bytes; init sets it to hLen and the overload that takes a parameter
     * buffer may lower it.
     */
    private short sLen;
    /**
     * Holds the message hash, which in the PSS branches is then replaced by H; its 4 spare bytes
     * carry the counter during mask generation.
     */
    private byte[] chain;
    /**
     * Receives the salt recovered from the block during PSS verification.
     */
    private byte[] random;
    /**
     * Algorithm code given to the constructor; every switch in the class dispatches on it.
     */
    private byte alg;
    /**
     * MODE_SIGN or MODE_VERIFY from the last successful init; sign and verify throw INVALID_INIT
     * when it does not match.
     */
    private byte mode;
    private Key key;
    /**
     * Modulus length in bytes (key bits shifted right by 3), which is also the length of the
     * encoded block and of the signature.
     */
    private short keySize;
    /**
     * Raw RSA transform: sign mode maps to its encrypt direction with a private key, verify mode
     * to decrypt with a public key.
     */
    private CipherRSA cipherRSA;
    /**
     * At most one of these digest fields is created, the one matching alg; the switches only ever
     * touch that one.
     */
    private InitializedMessageDigest digestMD5;
    private InitializedMessageDigest digestRIPEMD160;
    private InitializedMessageDigest digestSHA;
    private InitializedMessageDigest digestSHA224;
    private InitializedMessageDigest digestSHA256;
    private InitializedMessageDigest digestSHA384;
    private InitializedMessageDigest digestSHA512;
    /**
     * Points at the prefix table picked by the constructor; sign writes it into prefixed blocks
     * and verify compares against it.
     */
    private byte[] AID;
    /**
     * Prefix tables for the prefixed layout; each is used whole, and its length equals the
     * ALGID_LEN set beside it.
     */
    private static final byte[] algID_MD5= {
            0x30, 0x20, 0x30, 0x0C, 0x06, 0x08, 0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0x0D, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10
    };
    private static final byte[] algID_RIPEMD160= {
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x24, 0x03, 0x02, 0x01, 0x05, 0x00, 0x04, 0x14
    };
    private static final byte[] algID_SHA= {
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14
    };
    private static final byte[] algID_SHA224 = {
            0x30, 0x2D, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x04, 0x05, 0x00, 0x04, 0x1C
    };
    private static final byte[] algID_SHA256 = {
            0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20
    };
    private static final byte[] algID_SHA384 = {
            0x30, 0x41, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30
    };
    private static final byte[] algID_SHA512 = {
            0x30, 0x51, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40
    };
    /**
     * Picks the digest from the algorithm code and fixes hLen, ALGID_LEN, T_LEN and AID, which
     * nothing later changes. Codes that share a case, such as 10, 15 and 21, share a digest but
     * get different block layouts in sign and verify.
     */
    public SignRSAPKCS1(byte algorithm, byte event)
    {
        alg = algorithm;
        cipherRSA=new CipherRSA((byte)0x0C,event,false);
        // Digests are created with external access only when event is 1; the same event value is
        // passed as the clearing event for the transient chain and random arrays.
        boolean externalAccess = (event==1);
        switch (alg) {
            case 21:
            case 10:
            case 15:
                digestSHA = (InitializedMessageDigest) (MessageDigest.getInitializedMessageDigestInstance(MessageDigest.ALG_SHA,externalAccess));
                ALGID_LEN = 15;
                T_LEN = (byte)(20 + ALGID_LEN);
                hLen = 20;
                AID = algID_SHA;
                if (alg==10) NativeMethods.setJCREentry(algID_SHA,false);
                break;

            case 22:
            case 11:
            case 16:
                digestMD5 = (InitializedMessageDigest) (MessageDigest.getInitializedMessageDigestInstance(MessageDigest.ALG_MD5,externalAccess));
                ALGID_LEN = 18;
                T_LEN = (byte)(16 + ALGID_LEN);
                hLen = 16;
                AID = algID_MD5;
                if (alg==11) NativeMethods.setJCREentry(algID_MD5,false);
                break;

            case 13:
            case 23:
                digestRIPEMD160 = (InitializedMessageDigest) (MessageDigest.getInitializedMessageDigestInstance(MessageDigest.ALG_RIPEMD160,externalAccess));
                ALGID_LEN = 15;
                T_LEN = (byte)(20 + ALGID_LEN);
                hLen = 20;
                AID = algID_RIPEMD160;
                if (alg==13) NativeMethods.setJCREentry(algID_RIPEMD160,false);
                break;

            case 39:
            case 43:
                digestSHA224 = (InitializedMessageDigest) (MessageDigest.getInitializedMessageDigestInstance(MessageDigest.ALG_SHA_224,externalAccess));
                ALGID_LEN = 19;
                T_LEN = (byte) (28 + ALGID_LEN);
                hLen = 28;
                AID = algID_SHA224;
                if (alg==39) NativeMethods.setJCREentry(algID_SHA224,false);
                break;

            case 40:
            case 44:
                digestSHA256 = (InitializedMessageDigest) (MessageDigest.getInitializedMessageDigestInstance(MessageDigest.ALG_SHA_256,externalAccess));
                ALGID_LEN = 19;
                T_LEN = (byte) (32+ALGID_LEN);
                hLen = 32;
                AID = algID_SHA256;
                if (alg==40) NativeMethods.setJCREentry(algID_SHA256,false);
                break;

            case 41:
            case 45:
                digestSHA384 = (InitializedMessageDigest) (MessageDigest.getInitializedMessageDigestInstance(MessageDigest.ALG_SHA_384,externalAccess));
                ALGID_LEN = 19;
                T_LEN = (byte) (48+ALGID_LEN);
                hLen = 48;
                AID = algID_SHA384;
                if (alg==41) NativeMethods.setJCREentry(algID_SHA384,false);
                break;

            case 42:
            case 46:
                digestSHA512 = (InitializedMessageDigest) (MessageDigest.getInitializedMessageDigestInstance(MessageDigest.ALG_SHA_512,externalAccess));
                ALGID_LEN = 19;
                T_LEN = (byte) (64+ALGID_LEN);
                hLen = 64;
                AID = algID_SHA512;
                if (alg==42) NativeMethods.setJCREentry(algID_SHA512,false);
                break;

            default:
                break;
        }
        // Both arrays are hLen + 4 bytes: the hash plus four counter bytes. With an unlisted code
        // hLen stays 0, so both are 4 bytes long and no digest exists.
        chain = JCSystem.makeTransientByteArray((short) (hLen+4), event);
        random = JCSystem.makeTransientByteArray((short) (hLen+4), event);
    }

    /**
     * Returns the cipher and the selected digest to their start state and drops any partial
     * message. sign, verify and signPreComputedHash call it in finally, and update and
     * setInitialDigest call it before rethrowing, so after a finished or failed operation the next
     * message begins from an empty hash.
     */
    public void reset() {
        cipherRSA.reset();
        cipherRSA.clearBuffer();
        switch (alg) {
            case 21:
            case 10:
            case 15:
                digestSHA.reset();
                break;

            case 22:
            case 11:
            case 16:
                digestMD5.reset();
                break;

            case 13:
            case 23:
                digestRIPEMD160.reset();
                break;

            case 39:
            case 43:
                digestSHA224.reset();
                break;

            case 40:
            case 44:
                digestSHA256.reset();
                break;

            case 41:
            case 45:
                digestSHA384.reset();
                break;

            case 42:
            case 46:
                digestSHA512.reset();
                break;

            default:
                break;
        }
    }

    /**
     * Binds a key and a mode after checking the key type and that the modulus leaves room for the
     * chosen layout. The cipher update and field writes are grouped in one transaction, and the
     * selected digest is then cleared.
     */
    public void init(Key theKey, byte theMode) throws CryptoException {
        if((theKey==null) || ((theMode != MODE_SIGN) && (theMode != MODE_VERIFY)))
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        // Check whether the key is compatible with the mode.
        short keyType = theKey.getType();
        // Signing takes any of the six private RSA key types listed, and verifying takes only the
        // plain public type; any other pairing, such as a public key with MODE_SIGN, throws
        // ILLEGAL_VALUE before the cipher or the fields are touched.
        if(((theMode == MODE_SIGN) && (keyType != KeyBuilder.TYPE_RSA_PRIVATE) && (keyType != KeyBuilder.TYPE_RSA_CRT_PRIVATE) && (keyType != KeyBuilder.TYPE_RSA_PRIVATE_TRANSIENT_RESET) && (keyType != KeyBuilder.TYPE_RSA_PRIVATE_TRANSIENT_DESELECT) && (keyType != KeyBuilder.TYPE_RSA_CRT_PRIVATE_TRANSIENT_RESET) && (keyType != KeyBuilder.TYPE_RSA_CRT_PRIVATE_TRANSIENT_DESELECT))||((theMode == MODE_VERIFY) && (keyType != KeyBuilder.TYPE_RSA_PUBLIC)))
        {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
        // The key size in bytes is checked against the block layout before anything is changed.
        short newKeySize = (short) (theKey.getSize()>>3);
        switch (alg) {
            case 21:
            case 22:
            case 23:
            case 43:
            case 44:
            case 45:
            case 46:
                // PSS needs room for H, a salt of up to hLen bytes, the 0x01 byte and the 0xbc
                // trailer. With hLen 64, a 128-byte key gives 128 - 64 - 64 - 2 = -2 and is
                // rejected, while a 256-byte key passes.
                if ((short) (newKeySize-hLen-hLen-2)<0) {
                    CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
                }
                break;
            case 10:
            case 11:
            case 13:
            case 39:
            case 40:
            case 41:
            case 42:
                // The prefixed layout needs 0x00 0x01, the 0xFF fill, a 0x00 separator and T_LEN
                // bytes. With T_LEN 35, a 64-byte key leaves 64 - 35 - 3 = 26 fill bytes and
                // passes.
                if ((short) (newKeySize-T_LEN-3)<0) {
                    CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
                }
                break;
            default:
                break;
        }
        // Initialize the cipher with corresponding mode.
        byte rsaMode= (theMode == MODE_SIGN) ? CipherRSA.MODE_ENCRYPT : CipherRSA.MODE_DECRYPT;
        // A transaction is opened only when none is active, and in_transaction records that this
        // method owns it, leaving an outer transaction to its caller. If cipherRSA.init throws,
        // the abort undoes its persistent writes and the fields keep the previous key and mode.
        boolean in_transaction= false;
        if(JCSystem.getTransactionDepth() == 0)
        {
            in_transaction= true;
            JCSystem.beginTransaction();
        }
        try {
            cipherRSA.init(theKey, rsaMode);
        } catch (RuntimeException e) {
            if(in_transaction)
                JCSystem.abortTransaction();
            throw e;
        }
        mode = theMode;
        key = theKey;
        keySize = (short) (theKey.getSize()>>3);
        // Salt length defaults to the hash length; the overload with a parameter buffer overwrites
        // it only after this call returns.
        sLen = hLen;
        if(in_transaction)
            JCSystem.commitTransaction();
        // Clearing the digest after the commit drops any message bytes hashed before this init.
        switch (alg) {
            case 21:
            case 10:
            case 15:
                digestSHA.reset();
                break;

            case 22:
            case 11:
            case 16:
                digestMD5.reset();
                break;

            case 13:
            case 23:
                digestRIPEMD160.reset();
                break;

            case 39:
            case 43:
                digestSHA224.reset();
                break;

            case 40:
            case 44:
                digestSHA256.reset();
                break;

            case 41:
            case 45:
                digestSHA384.reset();
                break;

            case 42:
            case 46:
                digestSHA512.reset();
                break;

            default:
                break;
        }
    }

    /**
     * Reads a salt length from the first two bytes of bArray as a big-endian short with bit 15
     * cleared, so 0x80 0x14 gives 20. Only the PSS codes accept it, and it must not exceed hLen;
     * that check runs before init, so a rejected value leaves the old key and mode in place. sLen
     * is set after init because init resets it to hLen.
     */
    public void init(Key theKey, byte theMode, byte[] bArray, short bOff, short bLen) throws CryptoException {
        short localSLen = (short) (Util.getShort(bArray,bOff)&0x7FFF);
        switch (alg) {
            case 21:
            case 22:
            case 23:
            case 43:
            case 44:
            case 45:
            case 46:
                if (localSLen>hLen) {
                    CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
                }
                init(theKey,theMode);
                sLen=localSLen;
                break;
            default:
                CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
                break;
        }
    }

    public byte getAlgorithm() {
        return alg;
    }

    /**
     * Signature length is the modulus length in bytes stored by init.
     */
    public short getLength() throws CryptoException {
        SecurityNM.checkKey(key);
        return keySize;
    }


    /**
     * Adds message bytes to the selected digest; hashing carries on across calls until sign or
     * verify finish it. Any exception resets the whole signing state before it is rethrown, so the
     * caller has to start the message again.
     */
    public void update(byte[] inBuff, short inOffset, short inLength) throws CryptoException {
        try {
            SecurityNM.checkKey(key);
            NativeMethods.checkArrayArgs(inBuff,inOffset,inLength);
            switch (alg) {
                case 21:
                case 10:
                case 15:
                    digestSHA.update(inBuff,inOffset,inLength);
                    break;

                case 22:
                case 11:
                case 16:
                    digestMD5.update(inBuff,inOffset,inLength);
                    break;

                case 13:
                case 23:
                    digestRIPEMD160.update(inBuff,inOffset,inLength);
                    break;

                case 39:
                case 43:
                    digestSHA224.update(inBuff, inOffset, inLength);
                    break;

                case 40:
                case 44:
                    digestSHA256.update(inBuff, inOffset, inLength);
                    break;

                case 41:
                case 45:
                    digestSHA384.update(inBuff, inOffset, inLength);
                    break;

                case 42:
                case 46:
                    digestSHA512.update(inBuff, inOffset, inLength);
                    break;

                default:
                    break;
            }
        }catch (CryptoException e) {
            reset();
            throw e;
        }catch (Exception e){
            reset();
            throw (RuntimeException)e;
        }
    }

    /**
     * Finishes the hash, encodes it in the layout for alg in SecurityBuffer.tempBuff, runs the
     * private-key RSA operation into sigBuff and returns keySize, the number of bytes written.
     */
    public short sign(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset) throws CryptoException {
        try {
            SecurityNM.checkKey(key);
            NativeMethods.checkArrayArgs(inBuff,inOffset,inLength);
            // sigBuff must hold keySize bytes from sigOffset, since the whole transformed block is
            // written there.
            NativeMethods.checkArrayArgs(sigBuff, sigOffset, keySize);
            if (mode!= MODE_SIGN) {
                CryptoException.throwIt(CryptoException.INVALID_INIT);
            }
            switch (alg) {
                case 21:
                case 10:
                case 15:
                    // doFinal hashes the bytes from earlier update calls plus inBuff, leaving the
                    // hash in chain[0..hLen).
                    digestSHA.doFinal(inBuff, inOffset, inLength, chain, (short)0);
                    break;

                case 22:
                case 11:
                case 16:
                    digestMD5.doFinal(inBuff, inOffset, inLength, chain, (short)0);
                    break;

                case 13:
                case 23:
                    digestRIPEMD160.doFinal(inBuff, inOffset, inLength, chain, (short)0);
                    break;

                case 39:
                case 43:
                    digestSHA224.doFinal(inBuff, inOffset, inLength, chain, (short)0);
                    break;

                case 40:
                case 44:
                    digestSHA256.doFinal(inBuff, inOffset, inLength, chain, (short)0);
                    break;

                case 41:
                case 45:
                    digestSHA384.doFinal(inBuff, inOffset, inLength, chain, (short)0);
                    break;

                case 42:
                case 46:
                    digestSHA512.doFinal(inBuff, inOffset, inLength, chain, (short)0);
                    break;

                default:
                    break;
            }
            switch (alg) {
                // PKCS#1 v1.5 padding with DigestInfo
                case 10:
                case 11:
                case 13:
                case 39:
                case 40:
                case 41:
                case 42:
                    // Example with keySize 128 and T_LEN 35: 0x00 0x01, then 0xFF at 2..91 (90
                    // bytes), 0x00 at 92, the prefix at 93..107 and the hash at 108..127.
                    SecurityBuffer.tempBuff[0] = 0x00;
                    SecurityBuffer.tempBuff[1] = 0x01;
                    Util.arrayFillNonAtomic(SecurityBuffer.tempBuff, (short) (2), (short) (keySize - T_LEN - 3), (byte)0xFF);
                    SecurityBuffer.tempBuff[(short) (keySize - T_LEN - 1)] = 0x00;
                    Util.arrayCopyNonAtomic(AID, (short) (0), SecurityBuffer.tempBuff, (short) (keySize - T_LEN), ALGID_LEN);
                    Util.arrayCopyNonAtomic(chain, (short) (0), SecurityBuffer.tempBuff, (short) (keySize - hLen), hLen);
                    break;
                // PKCS#1 v1.5 padding around the bare hash
                case 15:
                case 16:
                    // Example with keySize 128 and hLen 16: 0xFF fills 2..110 (109 bytes), 0x00
                    // sits at 111 and the hash at 112..127.
                    SecurityBuffer.tempBuff[0] = 0x00;
                    SecurityBuffer.tempBuff[1] = 0x01;
                    Util.arrayFillNonAtomic(SecurityBuffer.tempBuff, (short) (2), (short) (keySize - hLen - 3), (byte)0xFF);
                    SecurityBuffer.tempBuff[(short) (keySize - hLen - 1)] = 0x00;
                    Util.arrayCopyNonAtomic(chain, (short) (0), SecurityBuffer.tempBuff, (short) (keySize - hLen), hLen);
                    break;
                // PSS encoding
                case 22:
                case 23:
                case 43:
                case 44:
                case 45:
                case 46:
                case 21:
                    // tempBuff is built as 8 zero bytes, the message hash and sLen random bytes;
                    // hashing these 8 + hLen + sLen bytes replaces the message hash in chain with
                    // H.
                    Util.arrayFillNonAtomic(SecurityBuffer.tempBuff, (short) (0), (short) (8), (byte)0x00);
                    Util.arrayCopyNonAtomic(chain, (short) (0), SecurityBuffer.tempBuff, (short) (8), hLen);
                    SecurityNM.generateRandom(SecurityBuffer.tempBuff, (short) (8 + hLen), sLen);
                    switch (alg) {
                        case 21:
                            digestSHA.doFinal(SecurityBuffer.tempBuff, (short) (0), (short) (8 + hLen + sLen), chain, (short) (0));
                            break;
                        case 22:
                            digestMD5.doFinal(SecurityBuffer.tempBuff, (short) (0), (short) (8 + hLen + sLen), chain, (short) (0));
                            break;
                        case 23:
                            digestRIPEMD160.doFinal(SecurityBuffer.tempBuff, (short) (0), (short) (8 + hLen + sLen), chain, (short) (0));
                            break;
                        case 43:
                            digestSHA224.doFinal(SecurityBuffer.tempBuff, (short) (0), (short) (8 + hLen + sLen), chain, (short) (0));
                            break;
                        case 44:
                            digestSHA256.doFinal(SecurityBuffer.tempBuff, (short) (0), (short) (8 + hLen + sLen), chain, (short) (0));
                            break;
                        case 45:
                            digestSHA384.doFinal(SecurityBuffer.tempBuff, (short) (0), (short) (8 + hLen + sLen), chain, (short) (0));
                            break;
                        case 46:
                            digestSHA512.doFinal(SecurityBuffer.tempBuff, (short) (0), (short) (8 + hLen + sLen), chain, (short) (0));
                            break;
                        default:
                            break;
                    }
                    // The salt is moved to the end of the data block before the zero fill, because
                    // the fill covers where the salt was generated. With keySize 128 and hLen =
                    // sLen = 20, the salt moves from 28..47 to 87..106, zeros fill 0..85 and 0x01
                    // goes at 86.
                    Util.arrayCopyNonAtomic(SecurityBuffer.tempBuff, (short) (8 + hLen), SecurityBuffer.tempBuff, (short) (keySize - sLen - hLen - 1), sLen);
                    Util.arrayFillNonAtomic(SecurityBuffer.tempBuff, (short) (0), (short) (keySize - sLen - hLen - 2), (byte)0x00);
                    SecurityBuffer.tempBuff[(short) (keySize - sLen - hLen - 2)] = 0x01;
                    // chain now reads H followed by four counter bytes, of which only the last
                    // changes, giving H || 00 00 00 i in round i.
                    chain[hLen] = 0x00;
                    chain[hLen + 1] = 0x00;
                    chain[hLen + 2] = 0x00;
                    // Each round hashes H and the counter into HMACBuff and XORs up to hLen bytes
                    // into the data block of keySize - hLen - 1 bytes. For keySize 128 and hLen 20
                    // that block is 107 bytes, so rounds i = 0..5 run and the last covers only
                    // bytes 100..106.
                    for (byte i = 0; (short)(i * hLen) < (short) (keySize - hLen - 1); i++) {
                        chain[hLen + 3] = i;
                        switch (alg) {
                            case 21:
                                digestSHA.doFinal(chain, (short) (0), (short) (4 + hLen), SecurityBuffer.HMACBuff, (short) (0));
                                break;
                            case 22:
                                digestMD5.doFinal(chain, (short) (0), (short) (4 + hLen), SecurityBuffer.HMACBuff, (short) (0));
                                break;
                            case 23:
                                digestRIPEMD160.doFinal(chain, (short) (0), (short) (4 + hLen), SecurityBuffer.HMACBuff, (short) (0));
                                break;
                            case 43:
                                digestSHA224.doFinal(chain, (short) (0), (short) (4 + hLen), SecurityBuffer.HMACBuff, (short) (0));
                                break;
                            case 44:
                                digestSHA256.doFinal(chain, (short) (0), (short) (4 + hLen), SecurityBuffer.HMACBuff, (short) (0));
                                break;
                            case 45:
                                digestSHA384.doFinal(chain, (short) (0), (short) (4 + hLen), SecurityBuffer.HMACBuff, (short) (0));
                                break;
                            case 46:
                                digestSHA512.doFinal(chain, (short) (0), (short) (4 + hLen), SecurityBuffer.HMACBuff, (short) (0));
                                break;
                            default:
                                break;
                        }
                        for (byte j = 0; j < hLen && (short)(i * hLen + j) < (short) (keySize - hLen - 1); j++) {
                            SecurityBuffer.tempBuff[(short) (i * hLen + j)] ^= SecurityBuffer.HMACBuff[j];
                        }
                    }
                    // Clears the top bit of the first byte, so the block read as a big-endian
                    // number starts with a 0 bit.
                    SecurityBuffer.tempBuff[0] &= 0x7F;
                    // H follows the masked data block and 0xbc closes it; with keySize 128 and
                    // hLen 20, H sits at 107..126 and 0xbc at 127.
                    Util.arrayCopyNonAtomic(chain, (short) (0), SecurityBuffer.tempBuff, (short) (keySize - hLen - 1), hLen);
                    SecurityBuffer.tempBuff[(short) (keySize - 1)] = (byte) 0xbc;
                    break;
                default:
                    break;
            }
            // The block of exactly keySize bytes goes through the RSA direction set by init; the
            // finally resets state whether this returns or throws.
            cipherRSA.doFinal(SecurityBuffer.tempBuff, (short) (0), keySize, sigBuff, sigOffset);
            return keySize;
        }
        finally {
            reset();
        }
    }

    /**
     * Hashes the message, recovers the block from the signature with the public key and checks it
     * against the layout sign builds for alg, returning false on the first mismatch.
     */
    public boolean verify(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset, short sigLength) throws CryptoException {
        try {
            SecurityNM.checkKey(key);
            NativeMethods.checkArrayArgs(inBuff, inOffset, inLength);
            NativeMethods.checkArrayArgs(sigBuff, sigOffset, sigLength);
            // A signature of the wrong length is answered with false, not an exception; the
            // finally still resets the state.
            if (sigLength != keySize) {
                return false;
            }
            if (mode != MODE_VERIFY) {
                CryptoException.throwIt(CryptoException.INVALID_INIT);
            }
            switch (alg) {
                case 21:
                case 10:
                case 15:
                    digestSHA.doFinal(inBuff, inOffset, inLength, chain, (short) (0));
                    break;

                case 22:
                case 11:
                case 16:
                    digestMD5.doFinal(inBuff, inOffset, inLength, chain, (short) (0));
                    break;

                case 13:
                case 23:
                    digestRIPEMD160.doFinal(inBuff, inOffset, inLength, chain, (short) (0));
                    break;

                case 39:
                case 43:
                    digestSHA224.doFinal(inBuff, inOffset, inLength, chain, (short) (0));
                    break;

                case 40:
                case 44:
                    digestSHA256.doFinal(inBuff, inOffset, inLength, chain, (short) (0));
                    break;

                case 41:
                case 45:
                    digestSHA384.doFinal(inBuff, inOffset, inLength, chain, (short) (0));
                    break;

                case 42:
                case 46:
                    digestSHA512.doFinal(inBuff, inOffset, inLength, chain, (short) (0));
                    break;

                default:
                    break;
            }
            // The public-key RSA operation writes the recovered block, keySize bytes, to the start
            // of tempBuff.
            cipherRSA.doFinal(sigBuff, sigOffset, keySize, SecurityBuffer.tempBuff, (short) (0));
            switch (alg) {
                case 10:
                case 11:
                case 13:
                case 39:
                case 40:
                case 41:
                case 42:
                    // Header, separator, prefix and hash are checked first; each comparison made
                    // with arrayCompare_Securely counts as a mismatch unless it returns 0xAAAA.
                    // Only when all of them match must every fill byte from index 2 up to the
                    // separator be 0xFF.
                    if (!(SecurityBuffer.tempBuff[0] != 0x00 || SecurityBuffer.tempBuff[1] != 0x01 ||
                            SecurityBuffer.tempBuff[(short) (keySize - T_LEN - 1)] != 0x00 ||
                            SecurityNM.arrayCompare_Securely(AID, (short) (0), SecurityBuffer.tempBuff, (short) (keySize - T_LEN), ALGID_LEN) != (short) 0xAAAA ||
                            SecurityNM.arrayCompare_Securely(chain, (short) (0), SecurityBuffer.tempBuff, (short) (keySize - hLen), hLen) != (short) 0xAAAA)) {
                        for (short i = 2; i < (short) (keySize - T_LEN - 1); i++) {
                            if (SecurityBuffer.tempBuff[i] != (byte)0xff) {
                                return false;
                            }
                        }
                    } else {
                        return false;
                    }
                    break;

                case 15:
                case 16:
                    // This layout also accepts a second header byte of 0x00. checkbyte becomes
                    // 0xFF after 0x01 and 0x00 after 0x00, and every fill byte from index 2 up to
                    // the separator must equal it.
                    if (!(SecurityBuffer.tempBuff[0] != 0x00 || (SecurityBuffer.tempBuff[1] != 0x01 && SecurityBuffer.tempBuff[1] != 0x00) ||
                            SecurityBuffer.tempBuff[(short) (keySize - hLen - 1)] != 0x00 ||
                            SecurityNM.arrayCompare_Securely(chain, (short) (0), SecurityBuffer.tempBuff, (short) (keySize - hLen), hLen) != (short) 0xAAAA)) {
                        byte checkbyte = (SecurityBuffer.tempBuff[1] == 0x01) ? (byte)0xff : (byte) (0x00);
                        for (short i = 2; i < (short) (keySize - hLen - 1); i++) {
                            if (SecurityBuffer.tempBuff[i] != checkbyte) {
                                return false;
                            }
                        }
                    } else {
                        return false;
                    }
                    break;

                case 22:
                case 23:
                case 43:
                case 44:
                case 45:
                case 46:
                case 21:
                    // The 0xbc trailer is checked before any hashing.
                    if (SecurityBuffer.tempBuff[(short) (keySize - 1)] != (byte) (0xbc)) {
                        return false;
                    }
                    // HMACBuff[hLen..hLen+3) are zeroed once. Each round copies H from the block
                    // into HMACBuff[0..hLen), sets the counter byte and hashes the result back
                    // over the same buffer, which is why H is copied again every round.
                    SecurityBuffer.HMACBuff[hLen] = 0x00;
                    SecurityBuffer.HMACBuff[hLen + 1] = 0x00;
                    SecurityBuffer.HMACBuff[hLen + 2] = 0x00;
                    for (byte i = 0; (short)(i * hLen) < (short) (keySize - hLen - 1); i++) {
                        Util.arrayCopyNonAtomic(SecurityBuffer.tempBuff, (short) (keySize - hLen - 1), SecurityBuffer.HMACBuff, (short) (0), hLen);
                        SecurityBuffer.HMACBuff[hLen + 3] = i;
                        switch (alg) {
                            case 21:
                                digestSHA.doFinal(SecurityBuffer.HMACBuff, (short) (0), (short) (4 + hLen), SecurityBuffer.HMACBuff, (short) (0));
                                break;
                            case 22:
                                digestMD5.doFinal(SecurityBuffer.HMACBuff, (short) (0), (short) (4 + hLen), SecurityBuffer.HMACBuff, (short) (0));
                                break;
                            case 23:
                                digestRIPEMD160.doFinal(SecurityBuffer.HMACBuff, (short) (0), (short) (4 + hLen), SecurityBuffer.HMACBuff, (short) (0));
                                break;
                            case 43:
                                digestSHA224.doFinal(SecurityBuffer.HMACBuff, (short) (0), (short) (4 + hLen), SecurityBuffer.HMACBuff, (short) (0));
                                break;
                            case 44:
                                digestSHA256.doFinal(SecurityBuffer.HMACBuff, (short) (0), (short) (4 + hLen), SecurityBuffer.HMACBuff, (short) (0));
                                break;
                            case 45:
                                digestSHA384.doFinal(SecurityBuffer.HMACBuff, (short) (0), (short) (4 + hLen), SecurityBuffer.HMACBuff, (short) (0));
                                break;
                            case 46:
                                digestSHA512.doFinal(SecurityBuffer.HMACBuff, (short) (0), (short) (4 + hLen), SecurityBuffer.HMACBuff, (short) (0));
                                break;
                            default:
                                break;
                        }
                        // Unmasking and checking go byte by byte. The first byte has its top bit
                        // cleared as in sign, every byte before keySize - hLen - sLen - 2 must
                        // become 0x00, and that byte must become 0x01. With keySize 128 and hLen =
                        // sLen = 20, these are indices 0..85 and 86.
                        for (byte j = 0; j < hLen && (short)(i * hLen + j) < (short) (keySize - hLen - 1); j++) {
                            SecurityBuffer.tempBuff[(short) (i * hLen + j)] ^= SecurityBuffer.HMACBuff[j];
                            if ((short)(i * hLen + j)==0x00) {
                                SecurityBuffer.tempBuff[0] &= 0x7F;
                            }
                            if (((short)(i * hLen + j) <(short)(keySize - hLen - sLen - 2) && SecurityBuffer.tempBuff[(short) (i * hLen + j)] != (byte)0x00)
                                    ||((short)(i * hLen + j) ==(short)(keySize - hLen - sLen - 2) && SecurityBuffer.tempBuff[(short) (i * hLen + j)] != (byte)0x01)) {
                                return false;
                            }
                        }
                    }
                    // Salt and H are copied out of tempBuff before M' is rebuilt at its start,
                    // since for small keys the rebuild and the hash written after it can overlap
                    // them. For keySize 64 and hLen = sLen = 20 the salt sits at 23..42, inside M'
                    // at 0..47.
                    Util.arrayCopyNonAtomic(SecurityBuffer.tempBuff, (short) (keySize - sLen - hLen - 1), random, (short) (0), sLen);
                    Util.arrayCopyNonAtomic(SecurityBuffer.tempBuff, (short) (keySize - hLen - 1), SecurityBuffer.HMACBuff, (short) (0), hLen);
                    Util.arrayFillNonAtomic(SecurityBuffer.tempBuff, (short) (0), (short) (8), (byte) 0x00);
                    Util.arrayCopyNonAtomic(chain, (short) (0), SecurityBuffer.tempBuff, (short) (8), hLen);
                    Util.arrayCopyNonAtomic(random, (short) (0), SecurityBuffer.tempBuff, (short) (8 + hLen), sLen);
                    // H' is computed over 8 zero bytes, the message hash and the recovered salt,
                    // and written just past M' at offset 8 + sLen + hLen.
                    switch (alg) {
                        case 21:
                            digestSHA.doFinal(SecurityBuffer.tempBuff, (short) (0), (short) (8 + sLen + hLen), SecurityBuffer.tempBuff, (short) (8 + sLen + hLen));
                            break;
                        case 22:
                            digestMD5.doFinal(SecurityBuffer.tempBuff, (short) (0), (short) (8 + sLen + hLen), SecurityBuffer.tempBuff, (short) (8 + sLen + hLen));
                            break;
                        case 23:
                            digestRIPEMD160.doFinal(SecurityBuffer.tempBuff, (short) (0), (short) (8 + sLen + hLen), SecurityBuffer.tempBuff, (short) (8 + sLen + hLen));
                            break;
                        case 43:
                            digestSHA224.doFinal(SecurityBuffer.tempBuff, (short) (0), (short) (8 + sLen + hLen), SecurityBuffer.tempBuff, (short) (8 + sLen + hLen));
                            break;
                        case 44:
                            digestSHA256.doFinal(SecurityBuffer.tempBuff, (short) (0), (short) (8 + sLen + hLen), SecurityBuffer.tempBuff, (short) (8 + sLen + hLen));
                            break;
                        case 45:
                            digestSHA384.doFinal(SecurityBuffer.tempBuff, (short) (0), (short) (8 + sLen + hLen), SecurityBuffer.tempBuff, (short) (8 + sLen + hLen));
                            break;
                        case 46:
                            digestSHA512.doFinal(SecurityBuffer.tempBuff, (short) (0), (short) (8 + sLen + hLen), SecurityBuffer.tempBuff, (short) (8 + sLen + hLen));
                            break;
                        default:
                            break;
                    }
                    // The signature holds only if H' equals the H saved in HMACBuff.
                    if (SecurityNM.arrayCompare_Securely(SecurityBuffer.HMACBuff, (short) (0), SecurityBuffer.tempBuff, (short) (8 + sLen + hLen), hLen) != (short) 0xAAAA) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        finally {
            reset();
        }
        return true;
    }

    /**
     * Gives the selected digest a precomputed intermediate hash state and the count of bytes it
     * covers, so later update and sign or verify calls continue from that state rather than from
     * empty. A failure resets all state before the exception is rethrown.
     */
    public void setInitialDigest(byte[] initialDigestBuf, short initialDigestOffset, short initialDigestLength, byte[] digestedMsgLenBuf, short digestedMsgLenOffset, short digestedMsgLenLength) throws CryptoException {
        try {
            SecurityNM.checkKey(key);
            NativeMethods.checkArrayArgs(initialDigestBuf,initialDigestOffset,initialDigestLength);
            NativeMethods.checkArrayArgs(digestedMsgLenBuf,digestedMsgLenOffset,digestedMsgLenLength);
            switch (alg) {
                case 21:
                case 10:
                case 15:
                    digestSHA.setInitialDigest(initialDigestBuf,initialDigestOffset,initialDigestLength,
                            digestedMsgLenBuf,digestedMsgLenOffset,digestedMsgLenLength);
                    break;

                case 22:
                case 11:
                case 16:
                    digestMD5.setInitialDigest(initialDigestBuf,initialDigestOffset,initialDigestLength,
                            digestedMsgLenBuf,digestedMsgLenOffset,digestedMsgLenLength);
                    break;

                case 13:
                case 23:
                    digestRIPEMD160.setInitialDigest(initialDigestBuf,initialDigestOffset,initialDigestLength,
                            digestedMsgLenBuf,digestedMsgLenOffset,digestedMsgLenLength);
                    break;

                case 39:
                case 43:
                    digestSHA224.setInitialDigest(initialDigestBuf,initialDigestOffset,initialDigestLength,
                            digestedMsgLenBuf,digestedMsgLenOffset,digestedMsgLenLength);
                    break;

                case 40:
                case 44:
                    digestSHA256.setInitialDigest(initialDigestBuf,initialDigestOffset,initialDigestLength,
                            digestedMsgLenBuf,digestedMsgLenOffset,digestedMsgLenLength);
                    break;

                case 41:
                case 45:
                    digestSHA384.setInitialDigest(initialDigestBuf,initialDigestOffset,initialDigestLength,
                            digestedMsgLenBuf,digestedMsgLenOffset,digestedMsgLenLength);
                    break;

                case 42:
                case 46:
                    digestSHA512.setInitialDigest(initialDigestBuf,initialDigestOffset,initialDigestLength,
                            digestedMsgLenBuf,digestedMsgLenOffset,digestedMsgLenLength);
                    break;

                default:
                    break;
            }
        }catch (CryptoException e) {
            reset();
            throw e;
        }catch (Exception e){
            reset();
            throw (RuntimeException)e;
        }

    }

    /**
     * Signs a hash the caller supplies instead of hashing a message. The hash is copied into chain
     * and then encoded as in sign, and the PSS branch still uses the digest to hash M' and to make
     * the mask.
     */
    public short signPreComputedHash(byte[] hashBuff, short hashOff, short hashLength, byte[] sigBuff, short sigOffset) throws CryptoException {
        try {
            SecurityNM.checkKey(key);
            NativeMethods.checkArrayArgs(hashBuff, hashOff, hashLength);
            NativeMethods.checkArrayArgs(sigBuff, sigOffset, keySize);
            if (hashBuff == null || mode != MODE_SIGN) {
                CryptoException.throwIt(CryptoException.INVALID_INIT);
            }
            switch (alg) {
                case 21:
                case 10:
                case 15:
                    // The supplied hash must be exactly as long as the selected digest's output,
                    // else ILLEGAL_USE; each branch below applies the same rule to its own digest.
                    if (digestSHA.getLength() != hashLength){
                        CryptoException.throwIt(CryptoException.ILLEGAL_USE);
                    }
                    Util.arrayCopyNonAtomic(hashBuff, hashOff, chain, (short) (0), hashLength);
                    break;

                case 22:
                case 11:
                case 16:
                    if (digestMD5.getLength() != hashLength){
                        CryptoException.throwIt(CryptoException.ILLEGAL_USE);
                    }
                    Util.arrayCopyNonAtomic(hashBuff, hashOff, chain, (short) (0), hashLength);
                    break;

                case 13:
                case 23:
                    if (digestRIPEMD160.getLength() != hashLength){
                        CryptoException.throwIt(CryptoException.ILLEGAL_USE);
                    }
                    Util.arrayCopyNonAtomic(hashBuff, hashOff, chain, (short) (0), hashLength);
                    break;

                case 39:
                case 43:
                    if(digestSHA224.getLength() != hashLength){
                        CryptoException.throwIt(CryptoException.ILLEGAL_USE);
                    }
                    Util.arrayCopyNonAtomic(hashBuff, hashOff, chain, (short) (0), hashLength);
                    break;

                case 40:
                case 44:
                    if(digestSHA256.getLength() != hashLength){
                        CryptoException.throwIt(CryptoException.ILLEGAL_USE);
                    }
                    Util.arrayCopyNonAtomic(hashBuff, hashOff, chain, (short) (0), hashLength);
                    break;

                case 41:
                case 45:
                    if(digestSHA384.getLength() != hashLength){
                        CryptoException.throwIt(CryptoException.ILLEGAL_USE);
                    }
                    Util.arrayCopyNonAtomic(hashBuff, hashOff, chain, (short) (0), hashLength);
                    break;

                case 42:
                case 46:
                    if(digestSHA512.getLength() != hashLength){
                        CryptoException.throwIt(CryptoException.ILLEGAL_USE);
                    }
                    Util.arrayCopyNonAtomic(hashBuff, hashOff, chain, (short) (0), hashLength);
                    break;

                default:
                    break;
            }
            switch (alg) {
                // PKCS#1 v1.5 padding with DigestInfo
                case 10:
                case 11:
                case 13:
                case 39:
                case 40:
                case 41:
                case 42:
                    // Same prefixed layout as in sign: for keySize 256 and a 32-byte hash with a
                    // 19-byte prefix (T_LEN 51), 0xFF fills 2..203, 0x00 sits at 204, the prefix
                    // at 205..223 and the hash at 224..255.
                    SecurityBuffer.tempBuff[0] = 0x00;
                    SecurityBuffer.tempBuff[1] = 0x01;
                    Util.arrayFillNonAtomic(SecurityBuffer.tempBuff, (short) (2), (short) (keySize - T_LEN - 3), (byte)0xFF);
                    SecurityBuffer.tempBuff[(short) (keySize - T_LEN - 1)] = 0x00;
                    Util.arrayCopyNonAtomic(AID, (short) (0), SecurityBuffer.tempBuff, (short) (keySize - T_LEN), ALGID_LEN);
                    Util.arrayCopyNonAtomic(chain, (short) (0), SecurityBuffer.tempBuff, (short) (keySize - hLen), hLen);
                    break;
                // PKCS#1 v1.5 padding around the bare hash
                case 15:
                case 16:
                    // The bare hash takes the last hLen bytes, with 0xFF fill from index 2 up to
                    // the 0x00 separator just before it.
                    SecurityBuffer.tempBuff[0] = 0x00;
                    SecurityBuffer.tempBuff[1] = 0x01;
                    Util.arrayFillNonAtomic(SecurityBuffer.tempBuff, (short) (2), (short) (keySize - hLen - 3), (byte)0xFF);
                    SecurityBuffer.tempBuff[(short) (keySize - hLen - 1)] = 0x00;
                    Util.arrayCopyNonAtomic(chain, (short) (0), SecurityBuffer.tempBuff, (short) (keySize - hLen), hLen);
                    break;
                // PSS encoding
                case 22:
                case 23:
                case 43:
                case 44:
                case 45:
                case 46:
                case 21:
                    Util.arrayFillNonAtomic(SecurityBuffer.tempBuff, (short) (0), (short) (8), (byte)0x00);
                    Util.arrayCopyNonAtomic(chain, (short) (0), SecurityBuffer.tempBuff, (short) (8), hLen);
                    // M' here is 8 zero bytes, hash and an sLen-byte salt, so 8 + hLen + sLen
                    // bytes are hashed.
                    SecurityNM.generateRandom(SecurityBuffer.tempBuff, (short) (8 + hLen), sLen);
                    switch (alg) {
                        case 21:
                            digestSHA.doFinal(SecurityBuffer.tempBuff, (short) (0), (short) (8 + hLen + sLen), chain, (short) (0));
                            break;
                        case 22:
                            digestMD5.doFinal(SecurityBuffer.tempBuff, (short) (0), (short) (8 + hLen + sLen), chain, (short) (0));
                            break;
                        case 23:
                            digestRIPEMD160.doFinal(SecurityBuffer.tempBuff, (short) (0), (short) (8 + hLen + sLen), chain, (short) (0));
                            break;
                        case 43:
                            digestSHA224.doFinal(SecurityBuffer.tempBuff, (short) (0), (short) (8 + hLen + sLen), chain, (short) (0));
                            break;
                        case 44:
                            digestSHA256.doFinal(SecurityBuffer.tempBuff, (short) (0), (short) (8 + hLen + sLen), chain, (short) (0));
                            break;
                        case 45:
                            digestSHA384.doFinal(SecurityBuffer.tempBuff, (short) (0), (short) (8 + hLen + sLen), chain, (short) (0));
                            break;
                        case 46:
                            digestSHA512.doFinal(SecurityBuffer.tempBuff, (short) (0), (short) (8 + hLen + sLen), chain, (short) (0));
                            break;
                        default:
                            break;
                    }
                    // This path salts with sLen bytes, as set by init, and the layout offsets below
                    // match those in sign.
                    Util.arrayCopyNonAtomic(SecurityBuffer.tempBuff, (short) (8 + hLen), SecurityBuffer.tempBuff, (short) (keySize - sLen - hLen - 1), sLen);
                    Util.arrayFillNonAtomic(SecurityBuffer.tempBuff, (short) (0), (short) (keySize - sLen - hLen - 2), (byte)0x00);
                    SecurityBuffer.tempBuff[(short) (keySize - sLen - hLen - 2)] = 0x01;
                    // chain becomes H followed by a four-byte counter whose last byte is set each
                    // round.
                    chain[hLen] = 0x00;
                    chain[hLen + 1] = 0x00;
                    chain[hLen + 2] = 0x00;
                    // Masks the keySize - hLen - 1 byte data block hLen bytes per round, with the
                    // last round cut at the block end, exactly as in sign.
                    for (byte i = 0; (short)(i * hLen) < (short) (keySize - hLen - 1); i++) {
                        chain[hLen + 3] = i;
                        switch (alg) {
                            case 21:
                                digestSHA.doFinal(chain, (short) (0), (short) (4 + hLen), SecurityBuffer.HMACBuff, (short) (0));
                                break;
                            case 22:
                                digestMD5.doFinal(chain, (short) (0), (short) (4 + hLen), SecurityBuffer.HMACBuff, (short) (0));
                                break;
                            case 23:
                                digestRIPEMD160.doFinal(chain, (short) (0), (short) (4 + hLen), SecurityBuffer.HMACBuff, (short) (0));
                                break;
                            case 43:
                                digestSHA224.doFinal(chain, (short) (0), (short) (4 + hLen), SecurityBuffer.HMACBuff, (short) (0));
                                break;
                            case 44:
                                digestSHA256.doFinal(chain, (short) (0), (short) (4 + hLen), SecurityBuffer.HMACBuff, (short) (0));
                                break;
                            case 45:
                                digestSHA384.doFinal(chain, (short) (0), (short) (4 + hLen), SecurityBuffer.HMACBuff, (short) (0));
                                break;
                            case 46:
                                digestSHA512.doFinal(chain, (short) (0), (short) (4 + hLen), SecurityBuffer.HMACBuff, (short) (0));
                                break;
                            default:
                                break;
                        }
                        for (byte j = 0; j < hLen && (short)(i * hLen + j) < (short) (keySize - hLen - 1); j++) {
                            SecurityBuffer.tempBuff[(short) (i * hLen + j)] ^= SecurityBuffer.HMACBuff[j];
                        }
                    }
                    // Clears the top bit of the first byte, then appends H and the 0xbc trailer.
                    SecurityBuffer.tempBuff[0] &= 0x7F;
                    Util.arrayCopyNonAtomic(chain, (short) (0), SecurityBuffer.tempBuff, (short) (keySize - hLen - 1), hLen);
                    SecurityBuffer.tempBuff[(short) (keySize - 1)] = (byte) 0xbc;
                    break;

                default:
                    break;
            }
            // The finished block goes through the private-key RSA operation, and keySize bytes are
            // returned as the signature length; reset follows in the finally.
            cipherRSA.doFinal(SecurityBuffer.tempBuff, (short) (0), keySize, sigBuff, sigOffset);
            return keySize;
        }
        finally {
            reset();
        }

    }
}
