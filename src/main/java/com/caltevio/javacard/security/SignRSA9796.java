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
import lorvozo.crypto.Cipher;

/**
 * Signature with message recovery that builds its ISO 9796 block in SecurityBuffer.tempBuff and
 * the digest in SecurityBuffer.HMACBuff. Message bytes are staged while hashing, and the block is
 * laid out as header, message area, hash, 0xBC.
 */
public class SignRSA9796 extends Signature {
    private byte alg;
    private byte mode;
    private Key key;
    private short keySize;
    private CipherRSA cipherRSA;
    private InitializedMessageDigest digestSHA;
    private InitializedMessageDigest digestRIPEMD160;

    public SignRSA9796 (byte algorithm, byte event) {

        alg = algorithm;

        // Digest objects get external access only when the transient event is
        // MEMORY_TYPE_TRANSIENT_RESET.
        boolean externalAccess = (event == JCSystem.MEMORY_TYPE_TRANSIENT_RESET)? true : false;

        // With no cipher padding, the ISO 9796 block built in tempBuff must be exactly keySize
        // bytes before RSA is applied.
        cipherRSA = new CipherRSA (Cipher.ALG_RSA_NOPAD, event, false);

        // Only the digest matching alg is created; the other field stays null. Every method
        // therefore selects the digest by alg, and any other alg leaves both null.
        if (alg == ALG_RSA_SHA_ISO9796)
        {
            digestSHA = MessageDigest.getInitializedMessageDigestInstance(MessageDigest.ALG_SHA, externalAccess);
        }
        else if (alg == ALG_RSA_RIPEMD160_ISO9796)
        {
            digestRIPEMD160 = MessageDigest.getInitializedMessageDigestInstance(MessageDigest.ALG_RIPEMD160, externalAccess);
        }

    }

    /**
     * Resets the accumulated operation state of this Signature
     * object, to obtain a pristine clean state for this algorithm
     */
    public void reset() {

        // Clears the cipher and its buffer and restarts the digest so the next message starts
        // empty. The key, mode and keySize set by init are kept.
        cipherRSA.reset();
        cipherRSA.clearBuffer();

        if (alg == ALG_RSA_SHA_ISO9796)
        {
            digestSHA.reset();
        }
        else if (alg == ALG_RSA_RIPEMD160_ISO9796)
        {
            digestRIPEMD160.reset();
        }
    }

    /**
     * Initializes this object with the Key to be used.
     * @param theKey Key Object being used
     * @param theMode One of the following:
     *                <ul><li>MODE_VERIFY</li>
     *                <li>MODE_SIGN</li></ul>
     * @throws CryptoException with ILLEGAL_VALUE if the Key is null,
     * the mode is invalid or the Key is of a type not supported by this object.
     */
    public void init(Key theKey, byte theMode) throws CryptoException {

        // A null key or a mode other than MODE_SIGN or MODE_VERIFY fails here. Nothing has been
        // changed yet at this point.
        if ((theKey == null) || (theMode != MODE_VERIFY) && (theMode != MODE_SIGN))
        {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }

        short keyType = theKey.getType();

        // 22..25 are the transient RSA private key types
        if ((theMode == MODE_SIGN) && (keyType != KeyBuilder.TYPE_RSA_PRIVATE) && (keyType != 23)
                && (keyType != 22) && (keyType != KeyBuilder.TYPE_RSA_CRT_PRIVATE) && (keyType != 25) && (keyType != 24)
                || (theMode == MODE_VERIFY) && (keyType != KeyBuilder.TYPE_RSA_PUBLIC))
        {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }

        // Signing applies the private key through encrypt mode, and verifying applies the public
        // key through decrypt mode.
        byte rsaMode = (theMode == MODE_SIGN)? (byte)Cipher.MODE_ENCRYPT : (byte)Cipher.MODE_DECRYPT;

        boolean in_transaction = false;

        // A transaction is opened only when none is active, and only that one is committed here.
        // Inside a caller's transaction the cipher key, mode, key and keySize stay part of the
        // caller's commit or abort, so they change together.
        if(JCSystem.getTransactionDepth() == 0){
            in_transaction = true;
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
        // Key size in bits becomes modulus length in bytes, e.g. 1024 becomes 128.
        keySize = (short)(theKey.getSize() >> 3);

        if(in_transaction)
            JCSystem.commitTransaction();

        // Re-initializing discards any data hashed under the previous key.
        if (alg == ALG_RSA_SHA_ISO9796)
        {
            digestSHA.reset();
        }
        else if (alg == ALG_RSA_RIPEMD160_ISO9796)
        {
            digestRIPEMD160.reset();
        }
    }

    /**
     * Throws CryptoException.ILLEGAL_VALUE.
     * Use {@link #init(Key, byte)} method to
     * initialize the object.
     * @param theKey signature key.
     * @param theMode one of MODE_SIGN or MODE_VERIFY.
     * @param bArray key value.
     * @param bOff key value start offset.
     * @param bLen key value length.
     * @throws CryptoException with ILLEGAL_VALUE.
     */
    public void init(Key theKey, byte theMode, byte[] bArray,
                     short bOff, short bLen) throws CryptoException {
        CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
    }

    /**
     * Returns the algorithm ALG_RSA_SHA_ISO9796 or
     * ALG_RSA_RIPEMD160_ISO9796 as applicable.
     * @return the algorithm
     */
    public byte getAlgorithm() {
        return alg;
    }

    /**
     * Returns the number of mod bytes used by the RSA algorithm.
     * @return the number of mod bytes used by the RSA algorithm
     */
    public short getLength() throws CryptoException {
        // Returns the modulus length in bytes as computed by init.
        SecurityNM.checkKey(key);
        return keySize;
    }

    /**
     * Processes the input message bytes, starting from
     * the offset till the length. This is used to feed data
     * to the object. Make successive calls to this method
     * and then call the {@link #sign} or the
     * {@link #verify} method to sign or verify the data.
     * @param inBuff the input buffer containing data to be signed or verified.
     * @param inOffset the offset in inBuff where the input starts.
     * @param inLength the length of the input data.
     */
    public void update(byte[] inBuff, short inOffset, short inLength) throws CryptoException {
        try {
            SecurityNM.checkKey(key);
            NativeMethods.checkArrayArgs(inBuff, inOffset, inLength);

            short total = 0;

            if (alg == ALG_RSA_SHA_ISO9796)
            {
                total = ((InitMsgdigest)digestSHA).getTotalLen();
            }
            else if (alg == ALG_RSA_RIPEMD160_ISO9796)
            {
                total = ((InitMsgdigest)digestRIPEMD160).getTotalLen();
            }

            // Message bytes are staged in tempBuff at offset 21 + bytes already hashed, so
            // successive calls append in order. This runs before the digest update, because the
            // update advances the total read above. Once keySize - 22 bytes are staged, nothing
            // more is copied, but every byte is still hashed.
            short copyLen = (short)(keySize - 22 - total);
            if (copyLen > 0)
            {
                if (inLength < copyLen)
                    copyLen = inLength;

                if (alg == ALG_RSA_SHA_ISO9796)
                {
                    // Both digests produce 20 bytes, so the staging layout is the same for either
                    // algorithm.
                    Util.arrayCopyNonAtomic(inBuff, inOffset, SecurityBuffer.tempBuff, (short)(21 + total), copyLen);
                }
                else if (alg == ALG_RSA_RIPEMD160_ISO9796)
                {
                    Util.arrayCopyNonAtomic(inBuff, inOffset, SecurityBuffer.tempBuff, (short)(21 + total), copyLen);
                }

            }

            if (alg == ALG_RSA_SHA_ISO9796)
            {
                digestSHA.update(inBuff, inOffset, inLength);
            }
            else if (alg == ALG_RSA_RIPEMD160_ISO9796)
            {
                digestRIPEMD160.update(inBuff, inOffset, inLength);
            }
        }
        catch (CryptoException e1)
        {
            // Any failure restarts the message so a partly fed input cannot be signed later.
            reset();
            throw e1;
        }
        catch(Exception e2)
        {
            reset();
            throw (RuntimeException)e2;
        }
    }

    /**
     * Generates the ISO 9796 signature of all/last input data.
     * @param inBuff the input buffer containing data to be signed.
     * @param inOffset the offset in inBuff where the input starts.
     * @param inLength the length of the input data.
     * @param sigBuff the output buffer, may be the same as the input buffer.
     * @param sigOffset the offset into the output buffer where
     *                  the signature is to be stored.
     * @return the number of bytes in the signature output buffer.
     * @throws CryptoException with INVALID_INIT if not initialized for signing.
     */
    public short sign(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset) throws CryptoException {
        try {

            SecurityNM.checkKey(key);
            NativeMethods.checkArrayArgs(inBuff, inOffset, inLength);
            // The output must have room for a full keySize-byte signature.
            NativeMethods.checkArrayArgs(sigBuff, sigOffset, keySize);

            if (mode != MODE_SIGN)
            {
                CryptoException.throwIt(CryptoException.INVALID_INIT);
            }

            short total = 0;

            if (alg == ALG_RSA_SHA_ISO9796)
            {
                total = ((InitMsgdigest)digestSHA).getTotalLen();
            }
            else if (alg == ALG_RSA_RIPEMD160_ISO9796)
            {
                total = ((InitMsgdigest)digestRIPEMD160).getTotalLen();
            }

            // The message fits in the block only if the bytes already hashed plus this call's
            // bytes are at most keySize - 22 (one header byte, a 20-byte hash and the 0xBC
            // trailer). For a 1024-bit key, keySize is 128, so up to 106 bytes can be recovered;
            // longer input takes the partial-recovery branch with header 0x6A.
            if ((short)(total + inLength) > (short)(keySize - 22))
            {
                //PAD1

                short copyLen = (short)(keySize - 22 - total);

                if (copyLen > 0)
                {
                    if (inLength < copyLen)
                        copyLen = inLength;

                    Util.arrayCopyNonAtomic(inBuff, inOffset, SecurityBuffer.tempBuff, (short)(21 + total), copyLen);
                }

                if (alg == ALG_RSA_SHA_ISO9796)
                {
                    // The digest covers the whole message, including the bytes that did not fit in
                    // the block.
                    digestSHA.doFinal(inBuff, inOffset, inLength, SecurityBuffer.HMACBuff, (short)0);
                }
                else if (alg == ALG_RSA_RIPEMD160_ISO9796)
                {
                    digestRIPEMD160.doFinal(inBuff, inOffset, inLength, SecurityBuffer.HMACBuff, (short)0);
                }

                // This call moves the first keySize - 22 staged message bytes from offset 21 down
                // to offset 1. Source and destination overlap in the same buffer, which
                // Util.arrayCopyNonAtomic handles. Example: with keySize 128, bytes 21..126 move
                // to 1..106.
                Util.arrayCopyNonAtomic(SecurityBuffer.tempBuff, (short)21, SecurityBuffer.tempBuff, (short)1, (short)(keySize - 22));
                // The 20-byte hash goes at keySize - 21 .. keySize - 2, between the message area
                // and the trailer.
                Util.arrayCopyNonAtomic(SecurityBuffer.HMACBuff, (short)0, SecurityBuffer.tempBuff, (short)(keySize - 21), (short)20);

                SecurityBuffer.tempBuff[0] = (byte)0x6A;
                SecurityBuffer.tempBuff[(short)(keySize - 1)] = (byte)0xBC;

                //PAD1 End

                cipherRSA.doFinal(SecurityBuffer.tempBuff, (short)0, keySize, sigBuff, sigOffset);
            }
            else
            {
                //PAD2

                short totalLen = (short)(total + inLength);

                Util.arrayCopyNonAtomic(inBuff, inOffset, SecurityBuffer.tempBuff, (short)(21 + total), inLength);

                if (alg == ALG_RSA_SHA_ISO9796)
                {
                    digestSHA.doFinal(inBuff, inOffset, inLength, SecurityBuffer.HMACBuff, (short)0);
                }
                else if (alg == ALG_RSA_RIPEMD160_ISO9796)
                {
                    digestRIPEMD160.doFinal(inBuff, inOffset, inLength, SecurityBuffer.HMACBuff, (short)0);
                }

                // This call right-aligns the whole message so that it ends just before the hash.
                // Example: with keySize 128 and totalLen 50, the message occupies bytes 57..106
                // and the hash starts at 107.
                Util.arrayCopyNonAtomic(SecurityBuffer.tempBuff, (short)21, SecurityBuffer.tempBuff, (short)(keySize - 21 - totalLen), totalLen);

                if (totalLen != (short)(keySize - 22))
                {
                    SecurityBuffer.tempBuff[0] = (byte)0x4B;

                    // For that example the loop writes 0xBB to bytes 1..55, then byte 56 (keySize
                    // - 22 - totalLen) becomes the 0xBA separator right before the message. Header
                    // 0x4B marks that padding is present.
                    for (short i = 0; i < (short)(keySize - 22 - totalLen - 1); i ++)
                        SecurityBuffer.tempBuff[(short)(1 + i)] = (byte)0xBB;

                    SecurityBuffer.tempBuff[(short)(keySize - 22 - totalLen)] = (byte)0xBA;
                }
                else
                {
                    // The message exactly fills the space, so there is no padding and the header
                    // is 0x4A.
                    SecurityBuffer.tempBuff[0] = (byte)0x4A;
                }

                Util.arrayCopyNonAtomic(SecurityBuffer.HMACBuff, (short)0, SecurityBuffer.tempBuff, (short)(keySize - 1 - 20), (short)20);
                SecurityBuffer.tempBuff[(short)(keySize - 1)] = (byte)0xBC;

                //PAD2 End

                cipherRSA.doFinal(SecurityBuffer.tempBuff, (short)0, keySize, sigBuff, sigOffset);
            }

            return keySize;
        }
        finally
        {
            // Runs on success and on failure alike, so each signature needs its input fed again
            // from the start.
            reset();
        }
    }

    /**
     * Verifies the ISO 9796 signature of all/last input data
     * against the passed in signature.
     * @param inBuff the input buffer containing data to be
     *               signed/verified.
     * @param inOffset the offset in inBuff where the input starts.
     * @param inLength the length of the input data.
     * @param sigBuff the input buffer containing signature data.
     * @param sigOffset the offset in sigBuff where the signature is stored.
     * @param sigLength the length of the signature data.
     * @return true if signature is verified, false otherwise
     * @throws CryptoException with INVALID_INIT if not initialized for verifying.
     */
    public boolean verify(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset, short sigLength) throws CryptoException {

        try
        {
            SecurityNM.checkKey(key);
            NativeMethods.checkArrayArgs(inBuff, inOffset, inLength);
            NativeMethods.checkArrayArgs(sigBuff, sigOffset, sigLength);

            // A signature whose length differs from the modulus length returns false, even before
            // the mode is checked.
            if (sigLength != keySize)
                return false;

            if (mode != MODE_VERIFY)
            {
                CryptoException.throwIt(CryptoException.INVALID_INIT);
            }

            if (alg == ALG_RSA_SHA_ISO9796)
            {
                digestSHA.doFinal(inBuff, inOffset, inLength, SecurityBuffer.HMACBuff, (short)0);
            }
            else if (alg == ALG_RSA_RIPEMD160_ISO9796)
            {
                digestRIPEMD160.doFinal(inBuff, inOffset, inLength, SecurityBuffer.HMACBuff, (short)0);
            }

            cipherRSA.doFinal(sigBuff, sigOffset, sigLength,  SecurityBuffer.tempBuff, (short)0);

            // The first byte must be one of the three headers this class writes, and the last byte
            // must be the 0xBC trailer. Only these bytes and the 20-byte hash are compared below.
            if (((SecurityBuffer.tempBuff[0] != (byte)0x6A)&&(SecurityBuffer.tempBuff[0] != (byte)0x4A)&&(SecurityBuffer.tempBuff[0] != (byte)0x4B)) || (SecurityBuffer.tempBuff[(short)(keySize - 1)] != (byte)0xBC))
                return false;

            // 0xAAAA means equal, 0x5555 means different; anything else indicates a fault
            short result = SecurityNM.arrayCompare_Securely(SecurityBuffer.tempBuff, (short)(keySize - 21), SecurityBuffer.HMACBuff, (short)0, (short)20);
            if(result != (short)0xAAAA)
            {
                if(result == (short)0x5555)
                    return false;
                else{
                    // Any result other than the two defined values is treated as a fault,
                    // reported, and then rejected.
                    SecurityNM.faultAlert();
                    return false;
                }
            }
        }
        finally
        {
            // The digest and buffers are restarted whether verification passes, fails or throws.
            reset();
        }

        return true;
    }

    /**
     * Initializes the signature algorithm with the specified initial
     * digest, including the digested byte count.
     * @param initialDigestBuf the buffer with the initial digest
     * data used to initialize the signature engine.
     * @param initialDigestOffset the offset into the input buffer
     * where the initial digest data begins.
     * @param initialDigestLength the byte length of the initial digest input data
     * @param digestedMsgLenBuf The buffer containing the number of
     * bytes of the overall message digested.
     * @param digestedMsgLenOffset The offset into the digestedMsgLenBuf
     * where the digested message length is stored.
     * @param digestedMsgLenLength The byte length of
     * the number of bytes digested thus far.
     * @throws CryptoException with ILLEGAL_USE if the algorithm does not support this method.
     */
    public void setInitialDigest(byte[] initialDigestBuf, short initialDigestOffset,
                                 short initialDigestLength, byte[] digestedMsgLenBuf,
                                 short digestedMsgLenOffset,
                                 short digestedMsgLenLength) throws CryptoException {
        try
        {
            SecurityNM.checkKey(key);
            NativeMethods.checkArrayArgs(initialDigestBuf, initialDigestOffset, initialDigestLength);
            NativeMethods.checkArrayArgs(digestedMsgLenBuf, digestedMsgLenOffset, digestedMsgLenLength);

            // Only the two ISO 9796 algorithms support an initial digest; anything else throws
            // ILLEGAL_USE.
            if (alg == ALG_RSA_SHA_ISO9796)
            {
                digestSHA.setInitialDigest(initialDigestBuf, initialDigestOffset, initialDigestLength,
                        digestedMsgLenBuf, digestedMsgLenOffset, digestedMsgLenLength);
            }
            else if (alg == ALG_RSA_RIPEMD160_ISO9796)
            {
                digestRIPEMD160.setInitialDigest(initialDigestBuf, initialDigestOffset, initialDigestLength,
                        digestedMsgLenBuf, digestedMsgLenOffset, digestedMsgLenLength);
            }
            else CryptoException.throwIt(CryptoException.ILLEGAL_USE);
        }
        catch (CryptoException e1)
        {
            // A failed setInitialDigest restarts the message state.
            reset();
            throw e1;
        }
        catch(Exception e2)
        {
            reset();
            throw (RuntimeException)e2;
        }
    }

    /**
     * Generates the ISO 9796 signature of a pre-computed hash.
     * @param hashBuff the input buffer containing pre-computed hash.
     * @param hashOff the offset in hashBuff where the input starts.
     * @param hashLength the length of the hash.
     * @param sigBuff the output buffer may be the same as the input buffer.
     * @param sigOffset the offset into the output buffer where the signature
     *                  is to be stored.
     * @return the number of bytes in the signature output buffer.
     * @throws CryptoException with ILLEGAL_USE if the algorithm or hash length is not supported,
     * with INVALID_INIT if not initialized for signing.
     */
    public short signPreComputedHash(byte[] hashBuff, short hashOff, short hashLength, byte[] sigBuff,
                                     short sigOffset) throws CryptoException
    {
        // This check runs before the try, so this exception does not reset the object.
        if ((alg != ALG_RSA_SHA_ISO9796)&&(alg != ALG_RSA_RIPEMD160_ISO9796))
        {
            CryptoException.throwIt(CryptoException.ILLEGAL_USE);
        }

        try
        {
            SecurityNM.checkKey(key);
            NativeMethods.checkArrayArgs(hashBuff, hashOff, hashLength);
            NativeMethods.checkArrayArgs(sigBuff, sigOffset, keySize);

            if ((hashBuff == null) || (mode != MODE_SIGN))
                CryptoException.throwIt(CryptoException.INVALID_INIT);

            if (alg == ALG_RSA_SHA_ISO9796)
            {
                // The supplied hash must be exactly the digest length, 20 bytes for either
                // algorithm.
                if (digestSHA.getLength() != hashLength)
                    CryptoException.throwIt(CryptoException.ILLEGAL_USE);
            }
            else if ((alg == ALG_RSA_RIPEMD160_ISO9796))
            {
                if (digestRIPEMD160.getLength() != hashLength)
                    CryptoException.throwIt(CryptoException.ILLEGAL_USE);
            }

            short total = 0;

            if (alg == ALG_RSA_SHA_ISO9796)
            {
                total = ((InitMsgdigest)digestSHA).getTotalLen();
            }
            else if (alg == ALG_RSA_RIPEMD160_ISO9796)
            {
                total = ((InitMsgdigest)digestRIPEMD160).getTotalLen();
            }

            if (total > (short)(keySize - 22))
            {
                //PAD1

                short copyLen = (short)(keySize - 22 - total);

                if (copyLen > 0)
                {
                    if (total < copyLen)
                        copyLen = total;

                    Util.arrayCopyNonAtomic(hashBuff, hashOff, SecurityBuffer.tempBuff, (short)(21 + total), copyLen);
                }

                // The hash is copied into HMACBuff so the block layout below is the same as in
                // sign.
                Util.arrayCopyNonAtomic(hashBuff, hashOff, SecurityBuffer.HMACBuff, (short)0, hashLength);
                Util.arrayCopyNonAtomic(SecurityBuffer.tempBuff, (short)21, SecurityBuffer.tempBuff, (short)1, (short)(keySize - 22));
                Util.arrayCopyNonAtomic(SecurityBuffer.HMACBuff, (short)0, SecurityBuffer.tempBuff, (short)(keySize - 21), (short)20);

                SecurityBuffer.tempBuff[0] = (byte)0x6A;
                SecurityBuffer.tempBuff[(short)(keySize - 1)] = (byte)0xBC;

                //PAD1 End

                cipherRSA.doFinal(SecurityBuffer.tempBuff, (short)0, keySize, sigBuff, sigOffset);
            }
            else
            {
                //PAD2

                short totalLen = total;

                Util.arrayCopyNonAtomic(hashBuff, hashOff, SecurityBuffer.HMACBuff, (short)0, hashLength);
                Util.arrayCopyNonAtomic(SecurityBuffer.tempBuff, (short)21, SecurityBuffer.tempBuff, (short)(keySize - 21 - totalLen), totalLen);

                if (totalLen != (short)(keySize - 22))
                {
                    SecurityBuffer.tempBuff[0] = (byte)0x4B;

                    for (short i = 0; i < (short)(keySize - 22 - totalLen - 1); i ++)
                        SecurityBuffer.tempBuff[(short)(1 + i)] = (byte)0xBB;

                    SecurityBuffer.tempBuff[(short)(keySize - 22 - totalLen)] = (byte)0xBA;
                }
                else
                {
                    SecurityBuffer.tempBuff[0] = (byte)0x4A;
                }

                Util.arrayCopyNonAtomic(SecurityBuffer.HMACBuff, (short)0, SecurityBuffer.tempBuff, (short)(keySize - 1 - 20), (short)20);
                SecurityBuffer.tempBuff[(short)(keySize - 1)] = (byte)0xBC;

                //PAD2 End

                cipherRSA.doFinal(SecurityBuffer.tempBuff, (short)0, keySize, sigBuff, sigOffset);
            }
        }
        finally
        {
            reset();
        }

        return keySize;
    }

}
