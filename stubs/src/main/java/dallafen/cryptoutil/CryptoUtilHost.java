/*
 * Stand-in for the chip's SHA-3 / Keccak engine behind the natives updateSHA3 and doFinalSHA3
 * of dallafen.cryptoutil.CryptoUtil (called by Sha3). The bytes of an open message are kept
 * here, keyed by the 5-byte state buffer Sha3 passes (bytes in the open block at [0], total at
 * [1..4]); a state buffer of all zeros (Sha3.reset) starts a new message. Only doFinalSHA3 is
 * told the padding (0x01 Keccak, 0x06 SHA-3), so the sponge runs there, with BouncyCastle.
 * Also the natives of SignETH: point (the public point of a scalar on secp256k1 or secp256r1)
 * and ecdsa_signETH (deterministic ECDSA, RFC 6979, with the low s, under the key that
 * SecurityNM.loadECCKey loaded).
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
        org.bouncycastle.asn1.x9.X9ECParameters x9 =
                org.bouncycastle.crypto.ec.CustomNamedCurves.getByName(
                        mode == 1 ? "secp256k1" : "secp256r1");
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
}
