/*
 * Stand-in for the chip's SHA-3 / Keccak engine behind the natives updateSHA3 and doFinalSHA3
 * of dallafen.cryptoutil.CryptoUtil (called by Sha3). The bytes of an open message are kept
 * here, keyed by the 5-byte state buffer Sha3 passes (bytes in the open block at [0], total at
 * [1..4]); a state buffer of all zeros (Sha3.reset) starts a new message. Only doFinalSHA3 is
 * told the padding (0x01 Keccak, 0x06 SHA-3), so the sponge runs there, with BouncyCastle.
 * Also the natives of SignETH: point (the public point of a scalar on secp256k1 or secp256r1)
 * and ecdsa_signETH (deterministic ECDSA, RFC 6979, with the low s, under the key that
 * SecurityNM.loadECCKey loaded). And the key derivation natives: PBKDF2-HMAC-SHA512, the
 * BIP-39 seed of a mnemonic, the BIP-32 / SLIP-10 master key of a seed, the modular addition of
 * BIP-32 child keys and HKDF-SHA256 (RFC 5869), with BouncyCastle and the JDK.
 */
package dallafen.cryptoutil;

import java.io.ByteArrayOutputStream;
import java.util.IdentityHashMap;
import java.util.Map;

import org.bouncycastle.crypto.digests.KeccakDigest;
import org.bouncycastle.crypto.digests.SHA3Digest;

public final class CryptoUtilHost {
    private CryptoUtilHost() {
    }

    private static final Map<byte[], ByteArrayOutputStream> OPEN = new IdentityHashMap<>();

    private static ByteArrayOutputStream message(byte[] secBuff) {
        boolean fresh = true;
        for (int i = 0; i < 5; i++) {
            fresh &= secBuff[i] == 0;
        }
        if (fresh || !OPEN.containsKey(secBuff)) {
            OPEN.put(secBuff, new ByteArrayOutputStream());
        }
        return OPEN.get(secBuff);
    }

    /** (block buffer, state, in, inOff, inLen, secBuff, rate bits, capacity bits). */
    public static void updateSHA3(byte[] remainedMessage, byte[] chainingVars, byte[] inBuff,
            short inOffset, short inLength, byte[] secBuff, short BIT_RATE, short CAPACITY) {
        if (inOffset < 0 || inLength < 0 || inOffset + inLength > inBuff.length) {
            throw new ArrayIndexOutOfBoundsException(inOffset + inLength);
        }
        message(secBuff).write(inBuff, inOffset, inLength);
        long total = 0;
        for (int i = 1; i <= 4; i++) {
            total = (total << 8) | (secBuff[i] & 0xFF);
        }
        total += inLength;
        secBuff[0] = (byte) (total % (BIT_RATE / 8));
        for (int i = 4; i >= 1; i--) {
            secBuff[i] = (byte) total;
            total >>>= 8;
        }
    }

    /** (block buffer, state, in, inOff, inLen, out, outOff, secBuff, rate, capacity, padding). */
    public static void doFinalSHA3(byte[] remainedMessage, byte[] chainingVars, byte[] inBuff,
            short inOffset, short inLength, byte[] outBuff, short outOffset, byte[] secBuff,
            short BIT_RATE, short CAPACITY, byte padding) {
        ByteArrayOutputStream m = message(secBuff);
        m.write(inBuff, inOffset, inLength);
        OPEN.remove(secBuff);
        int bits = CAPACITY / 2;
        KeccakDigest d = padding == 0x01 ? new KeccakDigest(bits) : new SHA3Digest(bits);
        byte[] msg = m.toByteArray();
        d.update(msg, 0, msg.length);
        byte[] out = new byte[d.getDigestSize()];
        d.doFinal(out, 0);
        System.arraycopy(out, 0, outBuff, outOffset, out.length);
    }

    private static final short POINT_OK = (short) 0x5A5A;

    /** (k, kOff, out, outOff, curve 1 secp256k1 / 2 secp256r1): k times G, 04||X||Y. */
    public static short point(byte[] k_input, short k_offset, byte[] output, short output_offset,
            byte mode) {
        org.bouncycastle.asn1.x9.X9ECParameters x9 = curve(mode);
        java.math.BigInteger k = new java.math.BigInteger(1,
                java.util.Arrays.copyOfRange(k_input, k_offset, k_offset + 32));
        if (k.signum() == 0 || k.compareTo(x9.getN()) >= 0) {
            return 1;
        }
        byte[] w = x9.getG().multiply(k).normalize().getEncoded(false);
        System.arraycopy(w, 0, output, output_offset, w.length);
        return POINT_OK;
    }

    /**
     * (hash buffer, off, hash length, sig, sigOff, max length, key bytes): the DER signature
     * SEQUENCE {r, s} of the hash under the loaded private key; returns its length.
     */
    public static short ecdsa_signETH(byte[] buff, short buff_offset, short bufflen,
            byte[] sigBuff, short sigOffset, short maxSigLen, short comparelen) {
        org.bouncycastle.crypto.params.ECPrivateKeyParameters key =
                (org.bouncycastle.crypto.params.ECPrivateKeyParameters)
                        com.caltevio.javacard.security.SecurityNMHost.loadedECCKey();
        org.bouncycastle.crypto.signers.ECDSASigner signer =
                new org.bouncycastle.crypto.signers.ECDSASigner(
                        new org.bouncycastle.crypto.signers.HMacDSAKCalculator(
                                new org.bouncycastle.crypto.digests.SHA256Digest()));
        signer.init(true, key);
        java.math.BigInteger[] rs = signer.generateSignature(
                java.util.Arrays.copyOfRange(buff, buff_offset, buff_offset + bufflen));
        java.math.BigInteger n = key.getParameters().getN();
        java.math.BigInteger s = rs[1].compareTo(n.shiftRight(1)) > 0 ? n.subtract(rs[1]) : rs[1];
        try {
            byte[] der = org.bouncycastle.crypto.signers.StandardDSAEncoding.INSTANCE.encode(n,
                    rs[0], s);
            if (der.length > maxSigLen) {
                throw new ArrayIndexOutOfBoundsException(der.length);
            }
            System.arraycopy(der, 0, sigBuff, sigOffset, der.length);
            return (short) der.length;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The curve of a mode: 1 (SECP256K1) secp256k1, else secp256r1. */
    private static org.bouncycastle.asn1.x9.X9ECParameters curve(byte mode) {
        return org.bouncycastle.crypto.ec.CustomNamedCurves.getByName(
                mode == 1 ? "secp256k1" : "secp256r1");
    }

    // CryptoException.ILLEGAL_VALUE
    private static final short ILLEGAL_VALUE = 1;

    private static byte[] bytes(byte[] b, short off, short len) {
        com.caltevio.javacard.security.SecurityNMHost.checkRange(b, off, len);
        return java.util.Arrays.copyOfRange(b, off, off + len);
    }

    /** The 64-byte PBKDF2-HMAC-SHA512 key of a password and salt after c iterations. */
    private static void pbkdf2(byte[] pwd, byte[] salt, int c, byte[] out, short outOff) {
        org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator g =
                new org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator(
                        new org.bouncycastle.crypto.digests.SHA512Digest());
        g.init(pwd, salt, c);
        byte[] k = ((org.bouncycastle.crypto.params.KeyParameter) g.generateDerivedParameters(512))
                .getKey();
        System.arraycopy(k, 0, out, outOff, k.length);
    }

    /** (password, salt, out, outOff, iterations 1-255): one 64-byte block of PBKDF2-HMAC-SHA512. */
    public static void PBKDF2_HMAC_SHA512(byte[] pwd, short pwdOffs, short pwdLen, byte[] salt,
            short saltOffs, short saltLen, byte[] output, short output_offset,
            byte iterationCount) {
        if (iterationCount == 0) {
            com.caltevio.javacard.security.SecurityNMHost.cryptoThrow(ILLEGAL_VALUE);
        }
        pbkdf2(bytes(pwd, pwdOffs, pwdLen), bytes(salt, saltOffs, saltLen), iterationCount & 0xFF,
                output, output_offset);
    }

    /** BIP-39: the 64-byte seed, PBKDF2-HMAC-SHA512 of the mnemonic, salt "mnemonic" + passphrase. */
    public static void mnemonic2seed(byte[] mnemonic, short mnOff, short mnLen, byte[] passphrase,
            short ppOff, short ppLen, byte[] output, short output_offset) {
        byte[] salt = org.bouncycastle.util.Arrays.concatenate(
                "mnemonic".getBytes(java.nio.charset.StandardCharsets.US_ASCII),
                bytes(passphrase, ppOff, ppLen));
        pbkdf2(bytes(mnemonic, mnOff, mnLen), salt, 2048, output, output_offset);
    }

    private static byte[] hmacSha512(byte[] key, byte[] data) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA512");
            mac.init(new javax.crypto.spec.SecretKeySpec(key, "HmacSHA512"));
            return mac.doFinal(data);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * BIP-32 master key (SLIP-10 for secp256r1): I = HMAC-SHA512("Bitcoin seed" or "Nist256p1
     * seed", seed), again over I while its left half is 0 or not below the order n; the left half
     * is the 32-byte key, the right half the chain code. Mode 1 SECP256K1, 2 SECP256R1.
     */
    public static void seed2masterkey(byte[] seed, short seed_offset, short seed_len,
            byte[] key_output, short key_output_offset, short key_output_len,
            byte[] chaincode_output, short chaincode_output_offset, byte mode) {
        if ((mode != 1 && mode != 2) || key_output_len != 32) {
            com.caltevio.javacard.security.SecurityNMHost.cryptoThrow(ILLEGAL_VALUE);
        }
        byte[] curveKey = (mode == 1 ? "Bitcoin seed" : "Nist256p1 seed")
                .getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        java.math.BigInteger n = curve(mode).getN();
        byte[] i = hmacSha512(curveKey, bytes(seed, seed_offset, seed_len));
        java.math.BigInteger k = new java.math.BigInteger(1, java.util.Arrays.copyOf(i, 32));
        while (k.signum() == 0 || k.compareTo(n) >= 0) {
            i = hmacSha512(curveKey, i);
            k = new java.math.BigInteger(1, java.util.Arrays.copyOf(i, 32));
        }
        System.arraycopy(i, 0, key_output, key_output_offset, 32);
        System.arraycopy(i, 32, chaincode_output, chaincode_output_offset, 32);
    }

    /** (k, a, order, out, each len bytes): (k + a) mod order, as for a BIP-32 child key; len. */
    public static short modAdd(byte[] k_input, short k_offset, byte[] a_input, short a_offset,
            byte[] order, short order_offset, byte[] output, short output_offset,
            short output_len) {
        java.math.BigInteger sum = new java.math.BigInteger(1, bytes(k_input, k_offset, output_len))
                .add(new java.math.BigInteger(1, bytes(a_input, a_offset, output_len)))
                .mod(new java.math.BigInteger(1, bytes(order, order_offset, output_len)));
        byte[] r = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(output_len, sum);
        System.arraycopy(r, 0, output, output_offset, output_len);
        return output_len;
    }

    /** RFC 5869 HKDF with SHA-256: output_len bytes of the key from ikm, salt and info. */
    public static void HKDF_SHA256(byte[] ikm, short ikm_offset, short ikm_len, byte[] salt,
            short salt_offset, short salt_len, byte[] info, short info_offset, short info_len,
            byte[] output, short output_offset, short output_len) {
        org.bouncycastle.crypto.generators.HKDFBytesGenerator g =
                new org.bouncycastle.crypto.generators.HKDFBytesGenerator(
                        new org.bouncycastle.crypto.digests.SHA256Digest());
        g.init(new org.bouncycastle.crypto.params.HKDFParameters(bytes(ikm, ikm_offset, ikm_len),
                bytes(salt, salt_offset, salt_len), bytes(info, info_offset, info_len)));
        com.caltevio.javacard.security.SecurityNMHost.checkRange(output, output_offset, output_len);
        g.generateBytes(output, output_offset, output_len);
    }
}
