/*
 * Holds an asymmetric key pair and generates fresh key material into it, for RSA in plain or CRT
 * form and for elliptic curves over a prime field. Either constructor validates the algorithm and
 * size, obtains or accepts the two key objects, and allocates the buffers that genKeyPair later
 * fills: keys and publicExp for RSA, params for EC. genKeyPair dispatches on the key types, runs
 * the native generator inside a transaction and sets the results on the keys. The offset fields
 * are written once by a constructor and read by genKeyPair, so both must agree on the buffer
 * layout.
 */
package javacard.security;

import com.caltevio.javacard.security.EC_FP_PrivateKey;
import com.caltevio.javacard.security.EC_FP_PublicKey;
import com.caltevio.javacard.security.SecurityNM;
import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;

public final class KeyPair {
    public static final byte ALG_RSA = (byte) 1;
    public static final byte ALG_RSA_CRT = (byte) 2;
    public static final byte ALG_DSA = (byte) 3;
    public static final byte ALG_EC_F2M = (byte) 4;
    public static final byte ALG_EC_FP = (byte) 5;
    private PrivateKey privateKey;
    private PublicKey publicKey;
    /**
     * Receives the RSA public exponent; 256 bytes, allocated only on the RSA paths.
     */
    private byte[] publicExp = null;
    /**
     * RSA scratch buffer read at the offsets below; its size, 4*KEY_LENGTH or 7*KEY_LENGTH, is
     * fixed by the private key form chosen at construction.
     */
    private byte[] keys;
    /**
     * EC parameter buffer of 6*keyByteLength+4 bytes, laid out as A at 0, B at keyByteLength, R at
     * 2*keyByteLength, field at 3*keyByteLength+1 and G at 4*keyByteLength+1.
     */
    private byte[] params;
    /**
     * For RSA, half the key length in bytes (1024 bits give 64); for EC, the size of params. The
     * RSA offsets below are multiples of it into keys.
     */
    short KEY_LENGTH;
    short P_OFFSET;
    short Q_OFFSET;
    short MOD_OFFSET;
    short D_OFFSET;
    short DP1_OFFSET;
    short DQ1_OFFSET;
    short PQ_OFFSET;
    private static final short MAX_KEY_LENGTH = (short) 256;
    private static final short EXP_LENGTH = (short) 256;

    /**
     * Generates new key material into the stored keys; pairs whose types match neither branch are
     * left unchanged and no error is raised.
     */
    public final void genKeyPair() throws CryptoException {
        byte pubType = this.publicKey.getType();
        byte privType = this.privateKey.getType();
        boolean isnonCRT;
        // Type 4 is the type the length constructor builds as RSAPublicKey; the private types
        // allowed here are split below into non-CRT (5, 22, 23) and CRT (6, 24, 25).
        if (pubType == (byte) 4 && (privType == (byte) 5 || privType == (byte) 23 || privType == (byte) 22
                        || privType == (byte) 6 || privType == (byte) 25 || privType == (byte) 24)) {
            // Example: a 1024-bit key gives keySize 128 bytes and primeSize 64 bytes, the length
            // of each CRT component.
            short keySize = (short) (this.publicKey.getSize() >> 3);
            short primeSize = (short) (keySize >> 1);
            isnonCRT = false;
            boolean transactionStarted = false;
            // A transaction is begun only when none is active, and only that one is committed at
            // the end, so an enclosing transaction of the caller is left for the caller to commit.
            if (JCSystem.getTransactionDepth() == (byte) 0) {
                JCSystem.beginTransaction();
                transactionStarted = true;
            }

            short expSize;
            try {
                // getExponent writes an already set exponent into publicExp and returns its
                // length, which is then passed on to the generator.
                expSize = ((RSAPublicKey) this.publicKey).getExponent(this.publicExp, (short) 0);
            } catch (CryptoException e) {
                // Only a missing exponent is recovered from; any other reason propagates to the
                // caller.
                if (e.getReason() != CryptoException.UNINITIALIZED_KEY) {
                    throw e;
                }

                // no exponent set yet: fall back to the default public exponent
                expSize = (short) 3;
                SecurityNM.setPublicExpAsDefaultValue(this.publicExp);
                ((RSAPublicKey) this.publicKey).setExponent(this.publicExp, (short) 0, expSize);
            }

            if (privType == (byte) 5 || privType == (byte) 23 || privType == (byte) 22) {
                isnonCRT = true;
            }

            // The code then reads the modulus and private components from keys at the layout
            // offsets, relying on this call to have written them there; the returned byte is used
            // afterwards to overwrite the buffer.
            byte dummyValue = SecurityNM.generateRSAkey(this.keys, primeSize, this.publicExp, expSize, isnonCRT);
            ((RSAPublicKey) this.publicKey).setModulus(this.keys, this.MOD_OFFSET, keySize);
            // In the CRT branch each component is read at its own offset plus D_OFFSET, which is
            // 2*KEY_LENGTH whichever constructor built the pair.
            if (isnonCRT) {
                ((RSAPrivateKey) this.privateKey).setModulus(this.keys, this.MOD_OFFSET, keySize);
                ((RSAPrivateKey) this.privateKey).setExponent(this.keys, this.D_OFFSET, keySize);
                // Overwrites the whole 4*KEY_LENGTH buffer with the returned byte once the key
                // values are set; for 1024 bits that is 256 bytes, modulus at 0 and exponent at
                // 128.
                Util.arrayFillNonAtomic(this.keys, (short) 0, (short) (this.KEY_LENGTH << 2), dummyValue);
            } else {
                ((RSAPrivateCrtKey) this.privateKey).setP(this.keys, (short) (this.P_OFFSET + this.D_OFFSET), primeSize);
                ((RSAPrivateCrtKey) this.privateKey).setQ(this.keys, (short) (this.Q_OFFSET + this.D_OFFSET), primeSize);
                ((RSAPrivateCrtKey) this.privateKey).setDP1(this.keys, (short) (this.DP1_OFFSET + this.D_OFFSET), primeSize);
                ((RSAPrivateCrtKey) this.privateKey).setDQ1(this.keys, (short) (this.DQ1_OFFSET + this.D_OFFSET), primeSize);
                ((RSAPrivateCrtKey) this.privateKey).setPQ(this.keys, (short) (this.PQ_OFFSET + this.D_OFFSET), primeSize);
                // Same overwrite over the 7*KEY_LENGTH CRT buffer: for 1024 bits it is 448 bytes,
                // with P at 128, Q at 192, DP1 at 256, DQ1 at 320 and PQ at 384.
                Util.arrayFillNonAtomic(this.keys, (short) 0, (short) (this.KEY_LENGTH * 7), dummyValue);
            }

            if (transactionStarted) {
                JCSystem.commitTransaction();
            }
        } else if (pubType == (byte) 11 && (privType == (byte) 12 || privType == (byte) 31 || privType == (byte) 30)) {
            short keyBitLength = this.publicKey.getSize();
            // Byte length rounded up: 256 bits give 32, and 521 bits give 65 + 1 = 66.
            short keyByteLength = (short)((keyBitLength >> 3) + (keyBitLength % 8 == 0 ? 0 : 1));
            boolean transactionStarted = false;
            if (JCSystem.getTransactionDepth() == (byte) 0) {
                JCSystem.beginTransaction();
                transactionStarted = true;
            }
            short priLen;
            // When the public key already holds domain parameters, they go to the generator with
            // the flag true, then are read out into params and set on the private key, so both
            // keys share the curve.
            if (((EC_FP_PublicKey) this.publicKey).isInitParams()) {
				priLen = SecurityNM.ecc_keygen(
                        ((EC_FP_PublicKey) this.publicKey).getRandomMask(),
                        ((EC_FP_PublicKey) this.publicKey).getDomainParameters(),
                        ((EC_FP_PublicKey) this.publicKey).getKeyArray(),
                        ((EC_FP_PrivateKey) this.privateKey).getKeyArray(),
                        ((EC_FP_PublicKey) this.publicKey).getLengthBuffer(),
                        ((EC_FP_PublicKey) this.publicKey).getOffsetBuffer(),
                        keyBitLength, true);

                // Layout example for 256 bits: A at 0, B at 32, R at 64, field at 97 and G at 129,
                // inside the 196-byte params buffer.
                short Alength = ((EC_FP_PublicKey) this.publicKey).getA(params,
                        (short) 0);
                short Blength = ((EC_FP_PublicKey) this.publicKey).getB(params,
                        (short) (keyByteLength));
                short Rlength = ((EC_FP_PublicKey) this.publicKey).getR(params,
                        (short) (keyByteLength * 2));
                short FPlength = ((EC_FP_PublicKey) this.publicKey).getField(
                        params, (short) (keyByteLength * 3 + 1));
                short Glength = ((EC_FP_PublicKey) this.publicKey).getG(params,
                        (short) (keyByteLength * 4 + 1));

                ((EC_FP_PrivateKey) this.privateKey).setA(params, (short) 0,
                        Alength);
                ((EC_FP_PrivateKey) this.privateKey).setB(params,
                        (short) (keyByteLength), Blength);
                ((EC_FP_PrivateKey) this.privateKey).setR(params,
                        (short) (keyByteLength * 2), Rlength);
                ((EC_FP_PrivateKey) this.privateKey).setFieldFP(params,
                        (short) (keyByteLength * 3 + 1), FPlength);
                ((EC_FP_PrivateKey) this.privateKey).setG(params,
                        (short) (keyByteLength * 4 + 1), Glength);

            } else {
            	// Without initialised parameters the generator receives params itself and the flag
            	// false. The code then treats params as holding the five values, and the first
            	// five entries of the public key's length buffer as their lengths.
            	priLen = SecurityNM.ecc_keygen(
                        ((EC_FP_PublicKey) this.publicKey).getRandomMask(),
                        params,
                        ((EC_FP_PublicKey) this.publicKey).getKeyArray(),
                        ((EC_FP_PrivateKey) this.privateKey).getKeyArray(),
                        ((EC_FP_PublicKey) this.publicKey).getLengthBuffer(),
                        ((EC_FP_PublicKey) this.publicKey).getOffsetBuffer(),
                        keyBitLength, false);
                // Indexes 0 to 4 stand for A, B, R, field and G in that order, matching the
                // offsets used for each below.
                short Alength = ((EC_FP_PublicKey) this.publicKey)
                        .getLengthBuffer()[0];
                short Blength = ((EC_FP_PublicKey) this.publicKey)
                        .getLengthBuffer()[1];
                short Rlength = ((EC_FP_PublicKey) this.publicKey)
                        .getLengthBuffer()[2];
                short FPlength = ((EC_FP_PublicKey) this.publicKey)
                        .getLengthBuffer()[3];
                short Glength = ((EC_FP_PublicKey) this.publicKey)
                        .getLengthBuffer()[4];
                ((EC_FP_PublicKey) this.publicKey).setA(params, (short) 0,
                        Alength);
                ((EC_FP_PublicKey) this.publicKey).setB(params,
                        (short) (keyByteLength), Blength);
                ((EC_FP_PublicKey) this.publicKey).setR(params,
                        (short) (keyByteLength * 2), Rlength);
                ((EC_FP_PublicKey) this.publicKey).setFieldFP(params,
                        (short) (keyByteLength * 3 + 1), FPlength);
                ((EC_FP_PublicKey) this.publicKey).setG(params,
                        (short) (keyByteLength * 4 + 1), Glength);
                ((EC_FP_PrivateKey) this.privateKey).setA(params, (short) 0,
                        Alength);
                ((EC_FP_PrivateKey) this.privateKey).setB(params,
                        (short) (keyByteLength), Blength);
                ((EC_FP_PrivateKey) this.privateKey).setR(params,
                        (short) (keyByteLength * 2), Rlength);
                ((EC_FP_PrivateKey) this.privateKey).setFieldFP(params,
                        (short) (keyByteLength * 3 + 1), FPlength);
                ((EC_FP_PrivateKey) this.privateKey).setG(params,
                        (short) (keyByteLength * 4 + 1), Glength);

            } 

            ((EC_FP_PublicKey) this.publicKey).setW(((EC_FP_PublicKey) this.publicKey).getKeyArray(),(short)0, (short)(keyByteLength*2+1));
            ((EC_FP_PrivateKey) this.privateKey).setS(((EC_FP_PrivateKey) this.privateKey).getKeyArray(),(short)0, (short)(priLen));
            
            // W has just been set from the first 2*keyByteLength+1 bytes of the public key array
            // (65 for 256 bits) and S from priLen bytes of the private one. Only a transaction
            // opened above is committed.
            if (transactionStarted) {
                JCSystem.commitTransaction();
            }
        }

    }

    /**
     * Builds new key objects through KeyBuilder for the requested algorithm and size, and
     * allocates the buffers genKeyPair needs; ALG_EC_F2M and unknown algorithms raise reason code
     * 3.
     */
    public KeyPair(byte bAlgorithm, short sKeyLength) throws CryptoException {
    	
        if (bAlgorithm == KeyPair.ALG_RSA || bAlgorithm == KeyPair.ALG_RSA_CRT) {
            // RSA sizes must be at least 512 bits and a multiple of 32, with a ceiling of 2048 for
            // ALG_RSA and 4096 for ALG_RSA_CRT; for example, 1000 fails because 1000 & 31 is 8.
            if (sKeyLength < 512 || bAlgorithm == KeyPair.ALG_RSA && sKeyLength > 2048 || bAlgorithm == KeyPair.ALG_RSA_CRT && sKeyLength > 4096
                            || bAlgorithm != KeyPair.ALG_RSA && bAlgorithm != KeyPair.ALG_RSA_CRT || (short) (sKeyLength & 31) != 0) {
                CryptoException.throwIt((short) 3);
            }

            this.publicKey = (RSAPublicKey) KeyBuilder.buildKey((byte) 4, sKeyLength, false);
            if (bAlgorithm == KeyPair.ALG_RSA_CRT) {
                this.privateKey = (RSAPrivateCrtKey) KeyBuilder.buildKey((byte) 6, sKeyLength, false);
            } else {
                this.privateKey = (RSAPrivateKey) KeyBuilder.buildKey((byte) 5, sKeyLength, false);
            }

            // KEY_LENGTH is half the key length in bytes, so D_OFFSET equals the full byte length:
            // 2048 bits give KEY_LENGTH 128 and D_OFFSET 256. The CRT buffer holds the modulus
            // followed by five components of KEY_LENGTH bytes each, so 4096 bits need 7*256 = 1792
            // bytes.
            if (this.keys == null) {
                this.publicExp = new byte[256];
                this.KEY_LENGTH = (short) (sKeyLength >> 4);
                this.MOD_OFFSET = 0;
                this.D_OFFSET = (short) (this.MOD_OFFSET + (this.KEY_LENGTH << 1));
                if (bAlgorithm == KeyPair.ALG_RSA_CRT) {
                    this.P_OFFSET = 0;
                    this.Q_OFFSET = (short) (this.P_OFFSET + this.KEY_LENGTH);
                    this.DP1_OFFSET = (short) (this.Q_OFFSET + this.KEY_LENGTH);
                    this.DQ1_OFFSET = (short) (this.DP1_OFFSET + this.KEY_LENGTH);
                    this.PQ_OFFSET = (short) (this.DQ1_OFFSET + this.KEY_LENGTH);
                    this.keys = new byte[(short) (this.KEY_LENGTH * 7)];
                } else {
                    this.keys = new byte[(short) (this.KEY_LENGTH << 2)];
                }

                NativeMethods.setJCREentry(this.keys, true);
                NativeMethods.setJCREentry(this.publicExp, true);
                NativeMethods.setObjectContext(this.keys, (byte) 1);
                NativeMethods.setObjectContext(this.publicExp, (byte) 1);
            }
        } else if (bAlgorithm == KeyPair.ALG_EC_FP) {
            // Only sizes 192, 224, 256, 384 and 521 pass; any other size raises reason code 3.
            if (sKeyLength < 192 || sKeyLength != 192 && sKeyLength != 224 && sKeyLength != 256 && sKeyLength != 384 && sKeyLength != 521) {
                CryptoException.throwIt((short) 3);
            }

            if (this.params == null) {
              // params holds six byte-lengths plus four bytes: 521 bits round up to 66 bytes,
              // which gives 6*66 + 4 = 400.
              short keyByteLength = (short)((sKeyLength >> 3) + (sKeyLength % 8 == 0 ? 0 : 1));
              this.KEY_LENGTH = (short) (keyByteLength*6 + 2 + 2);
              this.params = new byte[this.KEY_LENGTH];
            }

            this.publicKey = (ECPublicKey) KeyBuilder.buildKey((byte) 11, sKeyLength, false);
            this.privateKey = (ECPrivateKey) KeyBuilder.buildKey((byte) 12, sKeyLength, false);
        } else if (bAlgorithm == KeyPair.ALG_EC_F2M) {
            CryptoException.throwIt((short) 3);
        } else {
            CryptoException.throwIt((short) 3);
        }

    }

    /**
     * Adopts caller-supplied key objects after checking that their types and sizes form a
     * supported pair, and sizes the buffers from them. The fields are assigned only after every
     * check has passed.
     */
    public KeyPair(PublicKey publicKey, PrivateKey privateKey) throws CryptoException {
        byte publicType = publicKey.getType();
        byte privateType = privateKey.getType();
        short publicSize = publicKey.getSize();
        short privateSize = privateKey.getSize();
        if (publicType == (byte) 4) {
            // First range check, with reason code 3: the private type must be 4, 5 or 6 and both
            // sizes at least 512. The ceiling is 2048 with private type 5 and 4096 with type 6,
            // and the private size must be a multiple of 32.
            if ((publicType != (byte) 4 && publicType != (byte) 5 && publicType != (byte) 6)
                            || (privateType != (byte) 4 && privateType != (byte) 5 && privateType != (byte) 6)
                            || (publicSize < 512 || privateType == (byte) 5 && publicSize > 2048 || privateType == (byte) 6 && publicSize > 4096)
                            || (privateSize < 512 || privateType == (byte) 5 && privateSize > 2048 || privateType == (byte) 6 && privateSize > 4096)
                            || (short) (privateSize & 31) != 0) {
                CryptoException.throwIt((short) 3);
            }

            // Second, consistency check, with reason code 1: the sizes must be equal and the
            // private type must be 5 or 6. A 1024-bit public key paired with a 2048-bit private
            // key passes the first check and stops here.
            if (publicSize != privateSize || publicType != (byte) 4 || privateType != (byte) 5 && privateType != (byte) 6) {
                CryptoException.throwIt((short) 1);
            }

            if (this.keys == null) {
                this.publicExp = new byte[256];
                // The CRT buffer matches the length constructor: 7*KEY_LENGTH with D_OFFSET at
                // 2*KEY_LENGTH, so genKeyPair reads CRT parts past the modulus.
                this.KEY_LENGTH = (short) (privateSize >> 4);
                if (privateType == (byte) 6) {
                    this.MOD_OFFSET = 0;
                    this.D_OFFSET = (short) (this.MOD_OFFSET + (this.KEY_LENGTH << 1));
                    this.P_OFFSET = 0;
                    this.Q_OFFSET = (short) (this.P_OFFSET + this.KEY_LENGTH);
                    this.DP1_OFFSET = (short) (this.Q_OFFSET + this.KEY_LENGTH);
                    this.DQ1_OFFSET = (short) (this.DP1_OFFSET + this.KEY_LENGTH);
                    this.PQ_OFFSET = (short) (this.DQ1_OFFSET + this.KEY_LENGTH);
                    this.keys = new byte[(short) (this.KEY_LENGTH * 7)];
                } else {
                    // Non-CRT layout, as in the length constructor: modulus at 0 and private
                    // exponent at 2*KEY_LENGTH, in a 4*KEY_LENGTH buffer.
                    this.MOD_OFFSET = 0;
                    this.D_OFFSET = (short) (this.MOD_OFFSET + (this.KEY_LENGTH << 1));
                    this.keys = new byte[(short) (this.KEY_LENGTH << 2)];
                }

                NativeMethods.setJCREentry(this.keys, true);
                NativeMethods.setJCREentry(this.publicExp, true);
                NativeMethods.setObjectContext(this.keys, (byte) 1);
                NativeMethods.setObjectContext(this.publicExp, (byte) 1);
            }
        } else if (publicType == (byte) 11) {
            // An EC pair fails with reason code 1 on a private type outside 12, 30 and 31, before
            // its size is checked with reason code 3.
            if (privateType != (byte) 12 && privateType != (byte) 30 && privateType != (byte) 31) {
                CryptoException.throwIt((short) 1);
            }

            if (publicSize != 192 && publicSize != 224 && publicSize != 256 && publicSize != 384 && publicSize != 521) {
                CryptoException.throwIt((short) 3);
            }

            if (this.params == null) {
              // Same params sizing as the length constructor, taken from the public size: 384 bits
              // give 48 bytes and 6*48 + 4 = 292.
              short keyByteLength = (short)((publicSize >> 3) + (publicSize % 8 == 0 ? 0 : 1));
              this.KEY_LENGTH = (short) (keyByteLength*6 + 2 + 2);
              this.params = new byte[this.KEY_LENGTH];
            }
        } else if (publicType == (byte) 9) {
            // Type 9 and any other public type raise reason code 3.
            CryptoException.throwIt((short) 3);
        } else {
            CryptoException.throwIt((short) 3);
        }

        // The given references are stored as they are; genKeyPair later writes into these same
        // objects.
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    /**
     * Returns the stored key object itself, so key material generated by genKeyPair is visible
     * through it.
     */
    public PublicKey getPublic() {
        return this.publicKey;
    }

    public PrivateKey getPrivate() {
        return this.privateKey;
    }
}
