/*
 * Produces ECDSA signatures over a caller-supplied SHA-256 hash for keys over prime fields, using
 * native CryptoUtil routines. The caller constructs the object with ALG_ECDSA_SHA_256, calls init
 * with a private key in MODE_SIGN, then calls signPreComputedHash; update, sign and verify always
 * throw. Signing works in the shared SecurityBuffer arrays: hashBuff holds the private scalar and
 * the derived point, and tempBuff from offset 32 holds the hash.
 */
package dallafen.cryptoutil;

import com.caltevio.javacard.security.EC_FP_PrivateKey;
import com.caltevio.javacard.security.EC_FP_PublicKey;
import com.caltevio.javacard.security.SecurityBuffer;
import com.caltevio.javacard.security.SecurityNM;
import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.InitializedMessageDigest;
import javacard.security.Key;
import javacard.security.MessageDigest;
import javacard.security.Signature;

public class SignETH extends Signature {

    private byte alg;

    private byte mode;

    /**
     * Keeps the length returned by the last signature.
     */
    private short signSize;
    private Key key;

    InitializedMessageDigest digestSHA256;

    /**
     * Only ALG_ECDSA_SHA_256 creates the SHA-256 helper digest. For any other algorithm
     * digestSHA256 stays null, and reset, which runs at the end of init, throws ILLEGAL_VALUE.
     */
    public SignETH(byte algorithm, byte event) {
        alg = algorithm;
        // event 1 means external access
        boolean externalAccess = (event == 1);

        switch (alg) {
            case ALG_ECDSA_SHA_256:
                digestSHA256 = MessageDigest.getInitializedMessageDigestInstance(MessageDigest.ALG_SHA_256,
                        externalAccess);
                break;
            default:
                break;
        }
    }

    public void init(Key theKey, byte theMode) throws CryptoException {
        byte theKeyType = theKey.getType();

        // Type check
        switch (theKeyType) {
            // Type codes 9 and 11 are accepted only for MODE_VERIFY and the other listed codes
            // only for MODE_SIGN; any other code is refused.
            case 9:
            case 11:
                if (theMode != MODE_VERIFY)
                    CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
                break;
            case 10:
            case 12:
            case 28:
            case 29:
            case 30:
            case 31:
                if (theMode != MODE_SIGN)
                    CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
                break;
            default:
                CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }

        // Initialization check
        if (!theKey.isInitialized()) {
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        }

        // Security check
        if (theMode == MODE_SIGN) {
            // Only keys over Fp are supported: an F2M key of the types above is refused.
            if (!(theKey instanceof EC_FP_PrivateKey) || !((EC_FP_PrivateKey) theKey).isInitialized())
                CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        } else {
            if (!(theKey instanceof EC_FP_PublicKey) || !((EC_FP_PublicKey) theKey).isInitialized())
                CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }

        // Atomic operation
        boolean in_transaction = false;
        // A transaction is opened only when none is active, so key and mode change together or not
        // at all. Inside a caller's transaction, the writes join it and the caller commits them.
        if (JCSystem.getTransactionDepth() == 0) {
            in_transaction = true;
            JCSystem.beginTransaction();
        }

        key = theKey;
        mode = theMode;

        if (in_transaction) {
            JCSystem.commitTransaction();
        }

        reset();
    }

    /**
     * Initialization with extra parameter bytes always fails.
     */
    public void init(Key theKey, byte theMode, byte[] bArray, short bOff, short bLen) throws CryptoException {
        CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
    }

    public void reset() {
        switch (alg) {
            case ALG_ECDSA_SHA_256:
                digestSHA256.reset();
                break;
            default:
                CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
        // Zeroes tempBuff from offset 32 to its end, the area where signPreComputedHash copies the
        // hash, and leaves the first 32 bytes untouched.
        Util.arrayFillNonAtomic(SecurityBuffer.tempBuff, (short) 32, (short) (SecurityBuffer.tempBuff.length - 32), (byte) 0);
    }

    /**
     * Runs SecurityNM.checkKey and range checks on both arrays before forwarding the intermediate
     * state to the helper digest.
     */
    public void setInitialDigest(byte[] initialDigestBuf, short initialDigestOffset, short initialDigestLength,
            byte[] digestedMsgLenBuf, short digestedMsgLenOffset, short digestedMsgLenLength) throws CryptoException {
        // security checks
        SecurityNM.checkKey(key);
        // type checks
        NativeMethods.checkArrayArgs(initialDigestBuf, initialDigestOffset, initialDigestLength);
        NativeMethods.checkArrayArgs(digestedMsgLenBuf, digestedMsgLenOffset, digestedMsgLenLength);

        switch (alg) {
            case ALG_ECDSA_SHA_256:
                digestSHA256.setInitialDigest(
                    initialDigestBuf, 
                    initialDigestOffset,
                    initialDigestLength, 
                    digestedMsgLenBuf, 
                    digestedMsgLenOffset,
                    digestedMsgLenLength
                );
                break;
            default:
                CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
    }

    public byte getAlgorithm() {
        return alg;
    }

    /**
     * For a 256-bit key this is 32 + 32 + 8 = 72 bytes.
     */
    public short getLength() throws CryptoException {
        SecurityNM.checkKey(key);
        // The maximum signature length, the same bound that signPreComputedHash checks against
        // sigBuff.
        return (short) ((key.getSize() >> 3) + (key.getSize() >> 3) + 8);
    }

    /**
     * Only precomputed hashes are signed, so streaming input, sign and verify all throw
     * ILLEGAL_USE.
     */
    public void update(byte[] inBuff, short inOffset, short inLength) throws CryptoException {
        CryptoException.throwIt(CryptoException.ILLEGAL_USE);
    }

    public short sign(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset)
            throws CryptoException {
        CryptoException.throwIt(CryptoException.ILLEGAL_USE);
        return 0;
    }

    public short signPreComputedHash(byte[] hashBuff, short hashOff, short hashLength, byte[] sigBuff, short sigOffset)
            throws CryptoException {

        byte[] buffETH = SecurityBuffer.hashBuff;

        byte curve = (byte) -1;
        // For a 256-bit key, keyByteLength is 32. The scalar then sits at hashBuff[0..31], the
        // point output starts at 32, and sigMaxLen is 72.
        short keyByteLength = (short) (key.getSize() >> 3);
        short keyPriOffset = (short) 0;
        short keyPubOffset = (short) (keyPriOffset + keyByteLength);
        short checker = (short) 0;
        short sigMaxLen = (short) (keyByteLength + keyByteLength + 8);

        // security checks
        SecurityNM.checkKey(key);
        // type checks
        NativeMethods.checkArrayArgs(hashBuff, hashOff, hashLength);
        NativeMethods.checkArrayArgs(sigBuff, sigOffset, sigMaxLen);
        // A null hashBuff or an instance initialized for verifying gets INVALID_INIT.
        if (hashBuff == null || mode == MODE_VERIFY) {
            CryptoException.throwIt(CryptoException.INVALID_INIT);
        }

        // Select the curve: a zero A coefficient means secp256k1
        Util.arrayFillNonAtomic(buffETH, (short) 0, (short) (keyByteLength*2), (byte) 0x00);
        ((EC_FP_PrivateKey) key).getA(buffETH, (short) 0);
        // The first 2*keyByteLength bytes are zeroed, A is written over the first half, and that
        // half is compared with the still-zero second half. A match means A is all zero, which
        // selects secp256k1; any nonzero A selects secp256r1.
        if(Util.arrayCompare(buffETH, (short) 0, buffETH, keyByteLength, keyByteLength) == 0){ curve = CryptoUtil.SECP256K1; }else{ curve = CryptoUtil.SECP256R1;};

        // Compute the public point from the private scalar and check the result
        try {
        ((EC_FP_PrivateKey) key).getS(buffETH,keyPriOffset);
        // The scalar overwrites A at offset 0, and point writes its output from keyPubOffset. Any
        // status other than 0x5A5A becomes the CryptoException reason.
        checker = CryptoUtil.point(buffETH, keyPriOffset, buffETH, keyPubOffset, curve);

        if(checker != 0x5A5A){
            CryptoException.throwIt(checker); return 0;     
        }

        // Operation
        switch (alg) {
            case ALG_ECDSA_SHA_256:

                digestSHA256.reset();

                // The digest is only consulted for its length, so hashLength must equal 32 or
                // ILLEGAL_USE is thrown.
                if (digestSHA256.getLength() != hashLength)
                    CryptoException.throwIt(CryptoException.ILLEGAL_USE);

                // The hash goes to tempBuff offset 32, which is both the address given to
                // ecdsa_signETH and the start of the area reset clears.
                Util.arrayCopyNonAtomic(hashBuff, hashOff, SecurityBuffer.tempBuff, (short) 32, hashLength);

                // Load the private key
                    SecurityNM.loadECCKey(
                        ((EC_FP_PrivateKey) key).getRndMask(), 
                        ((EC_FP_PrivateKey) key).getDomainParameters(), 
                        ((EC_FP_PrivateKey) key).getKeyArray(),
                        ((EC_FP_PrivateKey) key).getLenBuff(), 
                        ((EC_FP_PrivateKey) key).getOffBuff(), 
                        keyByteLength, 
                        mode
                    );
                // Sign
                    signSize = (short) CryptoUtil.ecdsa_signETH(
                        SecurityBuffer.tempBuff, 
                        (short) 32, 
                        hashLength,
                        sigBuff,
                        sigOffset,
                        sigMaxLen,
                        keyByteLength);
                break;
            default:
                CryptoException.throwIt(CryptoException.ILLEGAL_USE);
        }
        // reset clears the copied hash from tempBuff before the length from ecdsa_signETH is
        // returned.
        reset();
        return signSize;
        } finally {
            // Runs on success and on any exception, zeroing the private scalar copied into
            // hashBuff.
            Util.arrayFillNonAtomic(buffETH, keyPriOffset, keyByteLength, (byte) 0x00);
        }
    }

    public boolean verify(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset, short sigLength) throws CryptoException {
        CryptoException.throwIt(CryptoException.ILLEGAL_USE);
        return false;
    }
}
