/*
 * Stand-in for the chip's crypto engine behind the natives of
 * com.caltevio.javacard.security.SecurityNM that the secure channel (SCP, SCP02, OP_SCP02,
 * KeyManager, KeySet) reaches through its engines: DES/3DES cipher (CipherDES) and DES MACs
 * (SignDES), the message digests (MessageDigestCommon), random numbers, key masking
 * (SymmetricKey), the secure compare, the protected arrays and the fault alert; and the engines of
 * the crypto API: AES in ECB, CBC and CTR (CipherAES), SEED (CipherSEED, KrCipherSEED), the AES
 * CBC-MAC and CMAC (SignAES), SEED MACs (SignSEED, KrSignSEED), the HMAC key pads (SignHmac),
 * initialized digests (InitMsgdigest), CRC-16 and CRC-32 (ChksumGenerator), RSA padding,
 * exponentiation and key generation (CipherRSA, KeyPair), EC over Fp key masking, key
 * generation, ECDSA and ECDH (EC_FP_* keys, KeyPair, SignECDSA, ECDH) and the OwnerPIN check.
 * The binder turns
 * each native SecurityNM.m into a call of the static method m here, with the same parameters.
 * Parameter names follow what the callers pass, not the names in SecurityNM.java.
 */
package com.caltevio.javacard.security;

import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

public final class SecurityNMHost {
    private SecurityNMHost() {
    }

    private static final short TRUE = (short) 0xAAAA;
    private static final short FALSE = (short) 0x5555;

    // CryptoException reasons (Java Card 3.0.x)
    private static final short ILLEGAL_VALUE = 1;
    private static final short NO_SUCH_ALGORITHM = 3;
    private static final short ILLEGAL_USE = 5;

    // Cipher.MODE_ENCRYPT
    private static final byte MODE_ENCRYPT = 2;

    private static final int BLOCK = 8;
    // Layout of the engines' 32-byte internalBuff: IV / chaining value, then the pending bytes of
    // an unfinished block; varBuff[0] counts the pending bytes.
    private static final int CHAIN_OFF = 0;
    private static final int PENDING_OFF = 8;

    // Padding methods
    private static final int PAD_NONE = 0;
    private static final int PAD_M1 = 1;
    private static final int PAD_M2 = 2;
    private static final int PAD_PKCS5 = 3;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Plain key bytes of the last loadDESKey (cipher) and loadSignDESKey (MAC). */
    private static byte[] desKey;
    private static byte[] signDesKey;

    /** Running digest of each MessageDigestCommon, keyed by its varBuff. */
    private static final Map<byte[], MessageDigest> DIGESTS = new IdentityHashMap<>();

    // ---------------------------------------------------------------- faults and exceptions

    /** The chip stops on a detected fault; here it is an exception the runtime turns into 6F00. */
    public static void faultAlert() {
        throw new SecurityException("SecurityNM.faultAlert: fault detected");
    }

    /** Throws the runtime's CryptoException system instance (looked up at run time). */
    public static void cryptoThrow(short reason) {
        try {
            Class.forName("javacard.security.CryptoException")
                    .getMethod("throwIt", short.class).invoke(null, reason);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("CryptoException.throwIt returned");
    }

    public static void checkRange(byte[] b, int off, int len) {
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new ArrayIndexOutOfBoundsException(off + len);
        }
    }

    // ---------------------------------------------------------------- random

    /** (out, outOff, len): len random bytes. */
    public static void generateRandom(byte[] pOut, short outOff, short outLen) {
        checkRange(pOut, outOff, outLen);
        byte[] r = new byte[outLen];
        RANDOM.nextBytes(r);
        System.arraycopy(r, 0, pOut, outOff, outLen);
    }

    /** (mask, len): a fresh random mask; callers pass len 0, meaning the whole mask array. */
    public static void generateMask(byte[] pOut, short length) {
        int n = length == 0 ? pOut.length : length;
        byte[] r = new byte[n];
        RANDOM.nextBytes(r);
        System.arraycopy(r, 0, pOut, 0, n);
    }

    // ---------------------------------------------------------------- key masking

    /** Keystream of len bytes drawn from the mask: SHA-256(0x00 || mask || block number). */
    private static byte[] keyStream(byte[] mask, int len) {
        MessageDigest sha = sha256();
        byte[] ks = new byte[len];
        for (int i = 0, blk = 0; i < len; blk++) {
            sha.update((byte) 0);
            sha.update(mask);
            sha.update((byte) blk);
            byte[] d = sha.digest();
            int n = Math.min(d.length, len - i);
            System.arraycopy(d, 0, ks, i, n);
            i += n;
        }
        return ks;
    }

    /** Two check bytes over mask and plain value: SHA-256(0x01 || mask || plain)[0..1]. */
    private static byte[] checkBytes(byte[] mask, byte[] plain) {
        MessageDigest sha = sha256();
        sha.update((byte) 1);
        sha.update(mask);
        sha.update(plain);
        byte[] d = sha.digest();
        return new byte[] {d[0], d[1]};
    }

    /**
     * (mask, src, srcOff, dst, dstOff, len): writes len masked bytes to dst at dstOff, then two
     * check bytes; src and dst may be the same bytes. Returns 0xAAAA.
     */
    public static short encryptKeyPinEX(byte[] key, byte[] pin, short in_len, byte[] rsa_cipher,
            short off1, short off2) {
        byte[] mask = key;
        checkRange(pin, in_len, off2);
        checkRange(rsa_cipher, off1, off2 + 2);
        byte[] plain = new byte[off2];
        System.arraycopy(pin, in_len, plain, 0, off2);
        byte[] ks = keyStream(mask, off2);
        for (int i = 0; i < off2; i++) {
            rsa_cipher[off1 + i] = (byte) (plain[i] ^ ks[i]);
        }
        byte[] chk = checkBytes(mask, plain);
        rsa_cipher[off1 + off2] = chk[0];
        rsa_cipher[off1 + off2 + 1] = chk[1];
        return TRUE;
    }

    /**
     * (mask, src, srcOff, dst, dstOff, len): unmasks the len bytes that encryptKeyPinEX wrote at
     * src[srcOff] into dst at dstOff (len bytes only). Returns 0xAAAA when the check bytes match,
     * else 0x5555 and dst is left unchanged.
     */
    public static short decryptKeyPinEX(byte[] key, byte[] pin, short in_len, byte[] rsa_cipher,
            short off1, short off2) {
        byte[] plain = unmask(key, pin, in_len, off2);
        if (plain == null) {
            return FALSE;
        }
        checkRange(rsa_cipher, off1, off2);
        System.arraycopy(plain, 0, rsa_cipher, off1, off2);
        return TRUE;
    }

    /** The plain value masked at src[off..off+len) (check bytes after it), or null. */
    private static byte[] unmask(byte[] mask, byte[] src, int off, int len) {
        checkRange(src, off, len + 2);
        byte[] ks = keyStream(mask, len);
        byte[] plain = new byte[len];
        for (int i = 0; i < len; i++) {
            plain[i] = (byte) (src[off + i] ^ ks[i]);
        }
        byte[] chk = checkBytes(mask, plain);
        if (chk[0] != src[off + len] || chk[1] != src[off + len + 1]) {
            return null;
        }
        return plain;
    }

    private static byte[] loadKey(byte[] keyData, byte length, byte[] mask) {
        int len = length & 0xFF;
        if (len != 8 && len != 16 && len != 24) {
            cryptoThrow(ILLEGAL_VALUE);
        }
        byte[] plain = unmask(mask, keyData, 0, len);
        if (plain == null) {
            faultAlert();
        }
        return plain;
    }

    // ---------------------------------------------------------------- DES cipher

    /** (masked key array, key length in bytes 8/16/24, mask): the key of the next des_* call. */
    public static void loadDESKey(byte[] mKeyData, byte mLength, byte[] rnd_mask) {
        desKey = loadKey(mKeyData, mLength, rnd_mask);
    }

    /**
     * (in, inOff, inLen, out, outOff, internalBuff, varBuff, alg 1-8, mode): processes the whole
     * blocks, keeps the rest in internalBuff; returns the bytes written to out.
     */
    public static short des_update(byte[] pIn, short inOff, short inLen, byte[] pOut,
            short outOff, byte[] pReserved_buf, short[] pReserved_var, byte mMode, byte mField) {
        return desCipher(pIn, inOff, inLen, pOut, outOff, pReserved_buf, pReserved_var, mMode,
                mField, false);
    }

    /**
     * (in, inOff, inLen, out, outOff, internalBuff, varBuff, alg 1-8, mode): finishes the
     * operation with the algorithm's padding; returns the bytes written to out.
     */
    public static short des_dofinal(byte[] pIn, short inOff, short inLen, byte[] pOut,
            short outOff, byte[] pReserved_buf, short[] pReserved_var, byte mMode, byte mField) {
        return desCipher(pIn, inOff, inLen, pOut, outOff, pReserved_buf, pReserved_var, mMode,
                mField, true);
    }

    private static short desCipher(byte[] in, short inOff, short inLen, byte[] out, short outOff,
            byte[] buf, short[] var, byte alg, byte mode, boolean last) {
        if (alg < 1 || alg > 8) {
            cryptoThrow(NO_SUCH_ALGORITHM);
        }
        if (desKey == null) {
            cryptoThrow(ILLEGAL_USE);
        }
        boolean enc = mode == MODE_ENCRYPT;
        boolean cbc = alg <= 4;
        int pad = (alg - 1) % 4;
        byte[] data = withPending(in, inOff, inLen, buf, var);
        byte[] result;
        if (!last) {
            int keep = data.length % BLOCK;
            // decryption with padding holds back the last block for the unpadding in doFinal
            if (!enc && pad != PAD_NONE && keep == 0 && data.length > 0) {
                keep = BLOCK;
            }
            result = desBlocks(desKey, enc, cbc, buf, data, data.length - keep);
            System.arraycopy(data, data.length - keep, buf, PENDING_OFF, keep);
            var[0] = (short) keep;
        } else {
            var[0] = 0;
            if (enc) {
                // varBuff[1] is the engine's running total, this input included
                data = padData(data, pad, var[1] == 0);
            } else if (data.length % BLOCK != 0) {
                cryptoThrow(ILLEGAL_USE);
            }
            result = desBlocks(desKey, enc, cbc, buf, data, data.length);
            if (!enc) {
                result = unpad(result, pad);
            }
        }
        checkRange(out, outOff, result.length);
        System.arraycopy(result, 0, out, outOff, result.length);
        return (short) result.length;
    }

    /** Pending bytes of internalBuff followed by the new input. */
    private static byte[] withPending(byte[] in, short inOff, short inLen, byte[] buf,
            short[] var) {
        checkRange(in, inOff, inLen);
        int pending = var[0];
        byte[] data = new byte[pending + inLen];
        System.arraycopy(buf, PENDING_OFF, data, 0, pending);
        System.arraycopy(in, inOff, data, pending, inLen);
        return data;
    }

    /** ECB or CBC over data[0..len), chaining through internalBuff[0..7]. */
    private static byte[] desBlocks(byte[] key, boolean enc, boolean cbc, byte[] buf, byte[] data,
            int len) {
        BlockCipher e = engine(key, enc);
        byte[] res = new byte[len];
        byte[] blk = new byte[BLOCK];
        for (int i = 0; i < len; i += BLOCK) {
            System.arraycopy(data, i, blk, 0, BLOCK);
            if (enc) {
                if (cbc) {
                    xor(blk, buf, CHAIN_OFF);
                }
                e.processBlock(blk, 0, res, i);
                if (cbc) {
                    System.arraycopy(res, i, buf, CHAIN_OFF, BLOCK);
                }
            } else {
                e.processBlock(blk, 0, res, i);
                if (cbc) {
                    for (int j = 0; j < BLOCK; j++) {
                        res[i + j] ^= buf[CHAIN_OFF + j];
                    }
                    System.arraycopy(blk, 0, buf, CHAIN_OFF, BLOCK);
                }
            }
        }
        return res;
    }

    /** Single DES for an 8-byte key, two- or three-key EDE for 16 or 24 bytes. */
    private static BlockCipher engine(byte[] key, boolean enc) {
        BlockCipher e = key.length == BLOCK ? new DESEngine() : new DESedeEngine();
        e.init(enc, new KeyParameter(key));
        return e;
    }

    private static void xor(byte[] blk, byte[] chain, int off) {
        for (int j = 0; j < BLOCK; j++) {
            blk[j] ^= chain[off + j];
        }
    }

    /** Pads the last bytes of a message; empty tells whether the whole message is empty. */
    private static byte[] padData(byte[] data, int pad, boolean empty) {
        return padData(data, pad, empty, BLOCK);
    }

    /** Pads the last bytes of a message to whole blocks of the given size. */
    private static byte[] padData(byte[] data, int pad, boolean empty, int BLOCK) {
        int len = data.length;
        int padded;
        switch (pad) {
            case PAD_NONE:
                if (len % BLOCK != 0 || empty) {
                    cryptoThrow(ILLEGAL_USE);
                }
                return data;
            case PAD_M1:
                padded = empty ? BLOCK : (len + BLOCK - 1) / BLOCK * BLOCK;
                return Arrays.copyOf(data, padded);
            case PAD_M2:
                padded = (len / BLOCK + 1) * BLOCK;
                byte[] m2 = Arrays.copyOf(data, padded);
                m2[len] = (byte) 0x80;
                return m2;
            default:
                int n = BLOCK - len % BLOCK;
                byte[] p5 = Arrays.copyOf(data, len + n);
                for (int i = len; i < len + n; i++) {
                    p5[i] = (byte) n;
                }
                return p5;
        }
    }

    private static byte[] unpad(byte[] data, int pad) {
        return unpad(data, pad, BLOCK);
    }

    private static byte[] unpad(byte[] data, int pad, int BLOCK) {
        int len = data.length;
        if (pad == PAD_M2) {
            len = m2Length(data, 0, len);
            if (len < 0) {
                cryptoThrow(ILLEGAL_USE);
            }
        } else if (pad == PAD_PKCS5) {
            int n = len == 0 ? 0 : data[len - 1] & 0xFF;
            if (n < 1 || n > BLOCK) {
                cryptoThrow(ILLEGAL_USE);
            }
            for (int i = len - n; i < len; i++) {
                if ((data[i] & 0xFF) != n) {
                    cryptoThrow(ILLEGAL_USE);
                }
            }
            len -= n;
        }
        return Arrays.copyOf(data, len);
    }

    /**
     * Length before ISO 9797 method 2 padding (0x80 then zeros) in b[off..off+len), or -1. Looks
     * at every byte, so the time does not depend on where the padding starts.
     */
    private static int m2Length(byte[] b, int off, int len) {
        int found = -1;
        boolean zeros = true;
        for (int i = len - 1; i >= 0; i--) {
            int v = b[off + i] & 0xFF;
            boolean here = zeros && v == 0x80;
            found = here ? i : found;
            zeros = zeros && v == 0;
        }
        return found;
    }

    /**
     * (buf, off, len, padding alg 3 = CBC ISO 9797 M2): length of the clear text that precedes
     * the 0x80 00.. padding of the decrypted data at buf[off..off+len).
     */
    public static short unPaddingForPaddingOracle(byte[] pIn, short inLen, short outLen,
            byte mField) {
        if (mField != 3 && mField != 7) {
            cryptoThrow(ILLEGAL_VALUE);
        }
        checkRange(pIn, inLen, outLen);
        int len = m2Length(pIn, inLen, outLen);
        if (len < 0) {
            cryptoThrow(ILLEGAL_USE);
        }
        return (short) len;
    }

    // ---------------------------------------------------------------- DES MAC

    /** (masked key array, key length in bytes, Signature alg, mask): the key of des_sign*. */
    public static void loadSignDESKey(byte[] mKeydata, byte mLength, byte mField,
            byte[] rnd_mask) {
        signDesKey = loadKey(mKeydata, mLength, rnd_mask);
    }

    /**
     * (in, inOff, inLen, internalBuff, varBuff, alg): MACs the whole blocks, keeping the last 1..8
     * bytes in internalBuff for the final step; the chaining value (from the ICV) is in
     * internalBuff[0..7].
     */
    public static void des_sign_update(byte[] pIn, short inOff, short inLen,
            byte[] pReserved_buf, short[] pReserved_var, byte mField) {
        macAlg(mField);
        byte[] data = withPending(pIn, inOff, inLen, pReserved_buf, pReserved_var);
        int keep = data.length == 0 ? 0 : (data.length - 1) % BLOCK + 1;
        macBlocks(mField, pReserved_buf, data, data.length - keep);
        System.arraycopy(data, data.length - keep, pReserved_buf, PENDING_OFF, keep);
        pReserved_var[0] = (short) keep;
    }

    /** (in, inOff, inLen, sig, sigOff, internalBuff, varBuff, alg): returns the MAC length. */
    public static short des_sign(byte[] pIn, short inOff, short inLen, byte[] pOut, short outOff,
            byte[] pReserved_buf, short[] pReserved_var, byte mField) {
        byte[] mac = macFinal(pIn, inOff, inLen, pReserved_buf, pReserved_var, mField);
        checkRange(pOut, outOff, mac.length);
        System.arraycopy(mac, 0, pOut, outOff, mac.length);
        return (short) mac.length;
    }

    /**
     * (in, inOff, inLen, sig, sigOff, internalBuff, varBuff, alg): compares the algorithm's MAC
     * length of bytes at sig[sigOff]; 0xAAAA on a match, else 0x5555.
     */
    public static short des_verify(byte[] pIn, short inOff, short inLen, byte[] pOut,
            short outOff, byte[] pReserved_buf, short[] pReserved_var, byte mField) {
        byte[] mac = macFinal(pIn, inOff, inLen, pReserved_buf, pReserved_var, mField);
        checkRange(pOut, outOff, mac.length);
        byte[] given = new byte[mac.length];
        System.arraycopy(pOut, outOff, given, 0, mac.length);
        return MessageDigest.isEqual(mac, given) ? TRUE : FALSE;
    }

    /** Padding of a DES MAC algorithm; throws NO_SUCH_ALGORITHM for a code it does not know. */
    private static int macAlg(byte alg) {
        switch (alg) {
            case 1: case 2:
                return PAD_NONE;
            case 3: case 4: case 47: case 48:
                return PAD_M1;
            case 5: case 6: case 19: case 20:
                return PAD_M2;
            case 7: case 8:
                return PAD_PKCS5;
            default:
                cryptoThrow(NO_SUCH_ALGORITHM);
                return -1;
        }
    }

    /** ISO 9797-1 MAC algorithm 3: single DES chaining, triple DES output transformation. */
    private static boolean isAlg3(byte alg) {
        return alg == 19 || alg == 20 || alg == 47 || alg == 48;
    }

    /** CBC-MAC chaining over data[0..len) into internalBuff[0..7]. */
    private static void macBlocks(byte alg, byte[] buf, byte[] data, int len) {
        if (len == 0) {
            return;
        }
        if (signDesKey == null) {
            cryptoThrow(ILLEGAL_USE);
        }
        byte[] key = isAlg3(alg) ? Arrays.copyOf(signDesKey, BLOCK) : signDesKey;
        desBlocks(key, true, true, buf, data, len);
    }

    private static byte[] macFinal(byte[] in, short inOff, short inLen, byte[] buf, short[] var,
            byte alg) {
        int pad = macAlg(alg);
        byte[] data = withPending(in, inOff, inLen, buf, var);
        // update keeps at least one byte pending, so no bytes here means an empty message
        data = padData(data, pad, data.length == 0);
        var[0] = 0;
        macBlocks(alg, buf, data, data.length);
        byte[] mac = new byte[BLOCK];
        System.arraycopy(buf, CHAIN_OFF, mac, 0, BLOCK);
        if (isAlg3(alg)) {
            int k3 = signDesKey.length == 24 ? 16 : 0;
            BlockCipher d2 = engine(Arrays.copyOfRange(signDesKey, 8, 16), false);
            BlockCipher e3 = engine(Arrays.copyOfRange(signDesKey, k3, k3 + 8), true);
            d2.processBlock(mac, 0, mac, 0);
            e3.processBlock(mac, 0, mac, 0);
        }
        boolean four = alg == 1 || alg == 3 || alg == 5 || alg == 7 || alg == 19 || alg == 47;
        return four ? Arrays.copyOf(mac, 4) : mac;
    }

    // ---------------------------------------------------------------- message digests

    private static MessageDigest sha256() {
        return newDigest("SHA-256");
    }

    private static MessageDigest newDigest(String name) {
        try {
            return MessageDigest.getInstance(name);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** MessageDigest.ALG_* code to a digest; NO_SUCH_ALGORITHM for the rest. */
    private static MessageDigest newDigest(byte alg) {
        switch (alg) {
            case 1: return newDigest("SHA-1");
            case 2: return newDigest("MD5");
            case 3: return new org.bouncycastle.jcajce.provider.digest.RIPEMD160.Digest();
            case 4: return newDigest("SHA-256");
            case 5: return newDigest("SHA-384");
            case 6: return newDigest("SHA-512");
            case 7: return newDigest("SHA-224");
            default:
                cryptoThrow(NO_SUCH_ALGORITHM);
                return null;
        }
    }

    /**
     * The running digest of the engine whose varBuff this is. A varBuff of all zeros (a new or
     * reset engine, or a cleared transient) starts a new message.
     */
    private static MessageDigest digestOf(byte[] varBuff, byte alg, byte[] chain) {
        // an initialized digest has digested a length already; a new message (total 0) drops a
        // chaining value left by a refused setInitialDigest
        byte[] initial = INITIAL_CHAINING.remove(chain);
        long total = 0;
        for (int i = 1; i <= 4; i++) {
            total = (total << 8) | (varBuff[i] & 0xFF);
        }
        if (initial != null && total != 0) {
            MessageDigest md = initializedDigest(alg, initial, varBuff);
            DIGESTS.put(varBuff, md);
            return md;
        }
        return digestOf(varBuff, alg);
    }

    private static MessageDigest digestOf(byte[] varBuff, byte alg) {
        MessageDigest md = DIGESTS.get(varBuff);
        boolean fresh = true;
        for (int i = 0; i < 5; i++) {
            fresh &= varBuff[i] == 0;
        }
        if (md == null || fresh) {
            md = newDigest(alg);
            DIGESTS.put(varBuff, md);
        }
        return md;
    }

    /** Adds n to the 4-byte big-endian total at varBuff[1..4]. */
    private static void addTotal(byte[] varBuff, int n) {
        long total = 0;
        for (int i = 1; i <= 4; i++) {
            total = (total << 8) | (varBuff[i] & 0xFF);
        }
        total += n;
        for (int i = 4; i >= 1; i--) {
            varBuff[i] = (byte) total;
            total >>>= 8;
        }
    }

    /**
     * (block buffer, chaining buffer, in, inOff, inLen, varBuff, digest length, alg): hashes the
     * input into the engine's running digest; varBuff[0] = bytes in the open block, varBuff[1..4]
     * = total length.
     */
    public static void updateHash(byte[] pHash, byte[] pMsg, byte[] pIn, short msg_len,
            short inOff, byte[] pBuf, short rev, byte mField) {
        checkRange(pIn, msg_len, inOff);
        MessageDigest md = digestOf(pBuf, mField, pMsg);
        md.update(pIn, msg_len, inOff);
        addTotal(pBuf, inOff);
        int block = (mField == 5 || mField == 6) ? 128 : 64;
        long total = ((pBuf[1] & 0xFFL) << 24) | ((pBuf[2] & 0xFF) << 16) | ((pBuf[3] & 0xFF) << 8)
                | (pBuf[4] & 0xFF);
        pBuf[0] = (byte) (total % block);
    }

    /**
     * (block buffer, chaining buffer, in, inOff, inLen, out, outOff, varBuff, digest length, alg):
     * hashes the last input and writes the digest to out; the message ends.
     */
    public static void doFinalHash(byte[] pHash, byte[] pBuf, byte[] pIn, short pad_len,
            short inOff, byte[] pOut, short rev, byte[] pMsg_len, short msb, byte mField) {
        checkRange(pIn, pad_len, inOff);
        checkRange(pOut, rev, msb);
        MessageDigest md = digestOf(pMsg_len, mField, pBuf);
        md.update(pIn, pad_len, inOff);
        byte[] d = md.digest();
        DIGESTS.remove(pMsg_len);
        System.arraycopy(d, 0, pOut, rev, msb);
    }

    /**
     * (block buffer, chaining buffer, out, outOff, varBuff, digest length, alg): the digest of the
     * input so far, leaving the message open.
     */
    public static void getHashResult(byte[] pHash, byte[] pMsg, byte[] pBuf, short buf_len,
            byte[] pOut, short rev, byte mField) {
        checkRange(pBuf, buf_len, rev);
        MessageDigest md = digestOf(pOut, mField, pMsg);
        byte[] d;
        try {
            d = ((MessageDigest) md.clone()).digest();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        System.arraycopy(d, 0, pBuf, buf_len, rev);
    }

    /** (varBuff, len): adds an already digested length (unsigned) to the total. */
    public static void addLen(byte[] pMsg_len, short msb) {
        addTotal(pMsg_len, msb & 0xFFFF);
    }

    // ---------------------------------------------------------------- compare, protected arrays

    /** (a, aOff, b, bOff, len): 0xAAAA when equal, else 0x5555, in time independent of data. */
    public static short arrayCompare_Securely(byte[] pBuf, short off0, byte[] pBuf2, short off1,
            short len) {
        byte[] a = new byte[len];
        byte[] b = new byte[len];
        System.arraycopy(pBuf, off0, a, 0, len);
        System.arraycopy(pBuf2, off1, b, 0, len);
        return MessageDigest.isEqual(a, b) ? TRUE : FALSE;
    }

    /**
     * (array, offset, value, check): writes value when it equals its redundant copy check and
     * returns 0xAAAA; otherwise writes nothing and returns 0x5555.
     */
    public static short update_protected_array(byte[] pIn, short inLen, byte outLen,
            byte maxOff) {
        if (outLen != maxOff) {
            return FALSE;
        }
        pIn[inLen] = outLen;
        return pIn[inLen] == maxOff ? TRUE : FALSE;
    }

    /** (array, offset, value): 0xAAAA when array[offset] == value, else 0x5555. */
    public static short check_protected_array(byte[] in, short inLen, byte outLen) {
        return in[inLen] == outLen ? TRUE : FALSE;
    }

    /** (array, offset): array[offset]. */
    public static byte get_protected_array(byte[] in, short inLen) {
        return in[inLen];
    }

    /**
     * (OwnerPIN pin_data, value, check): resets the try counter of OwnerPIN's layout
     * ([1] counter, [2] failed tries, [3] limit) to value when value equals check; 0xAAAA, or
     * 0x5555 with nothing written.
     */
    public static short update_ptc(byte[] pPtc, byte value, byte mField) {
        if (value != mField) {
            return FALSE;
        }
        pPtc[1] = value;
        pPtc[2] = (byte) (pPtc[3] - value);
        return TRUE;
    }

    // ---------------------------------------------------------------- AES and SEED

    /** Plain key bytes of the last loadAESKey and loadSEEDKey. */
    private static byte[] aesKey;
    private static byte[] seedKey;

    private static final int BLOCK16 = 16;

    /** (masked key array, key length in bytes 16/24/32, mask, alg): the key of the next aes_*. */
    public static void loadAESKey(byte[] mKeyData, byte mLength, byte[] rnd_mask, byte mField) {
        int len = mLength & 0xFF;
        if (len != 16 && len != 24 && len != 32) {
            cryptoThrow(ILLEGAL_VALUE);
        }
        aesKey = unmask(rnd_mask, mKeyData, 0, len);
        if (aesKey == null) {
            faultAlert();
        }
    }

    /** (masked key array, mask): the 16-byte key of the next seed_* call. */
    public static void loadSEEDKey(byte[] mKeyData, byte[] rnd_mask) {
        seedKey = unmask(rnd_mask, mKeyData, 0, BLOCK16);
        if (seedKey == null) {
            faultAlert();
        }
    }

    private static BlockCipher aesEngine(boolean enc) {
        if (aesKey == null) {
            cryptoThrow(ILLEGAL_USE);
        }
        BlockCipher e = new AESEngine();
        e.init(enc, new KeyParameter(aesKey));
        return e;
    }

    private static BlockCipher seedEngine(boolean enc) {
        if (seedKey == null) {
            cryptoThrow(ILLEGAL_USE);
        }
        BlockCipher e = new SEEDEngine();
        e.init(enc, new KeyParameter(seedKey));
        return e;
    }

    /**
     * AES Cipher algorithms: 13 CBC and 14 ECB without padding; 22/23/24 CBC and 25/26/27 ECB
     * with ISO 9797 M1, M2 and PKCS#5 padding; -16 counter mode (the counter block in
     * internalBuff[0..15]). Returns {cbc, padding}, or {-1} for CTR.
     */
    private static int[] aesAlg(byte alg) {
        switch (alg) {
            case 13: return new int[] {1, PAD_NONE};
            case 14: return new int[] {0, PAD_NONE};
            case 22: return new int[] {1, PAD_M1};
            case 23: return new int[] {1, PAD_M2};
            case 24: return new int[] {1, PAD_PKCS5};
            case 25: return new int[] {0, PAD_M1};
            case 26: return new int[] {0, PAD_M2};
            case 27: return new int[] {0, PAD_PKCS5};
            case -16: return new int[] {-1, PAD_NONE};
            default:
                cryptoThrow(NO_SUCH_ALGORITHM);
                return null;
        }
    }

    /**
     * SEED Cipher algorithms: 16 ECB and 17 CBC without padding (Cipher); the KrCipher codes
     * 96-101 are read here as ECB (96-98) and CBC (99-101), each without padding, with ISO 9797
     * M2 and with PKCS#5 padding (96 and 99 take whole blocks only, as KrCipherSEED checks).
     */
    private static int[] seedAlg(byte alg) {
        switch (alg) {
            case 16: case 96: return new int[] {0, PAD_NONE};
            case 17: case 99: return new int[] {1, PAD_NONE};
            case 97: return new int[] {0, PAD_M2};
            case 98: return new int[] {0, PAD_PKCS5};
            case 100: return new int[] {1, PAD_M2};
            case 101: return new int[] {1, PAD_PKCS5};
            default:
                cryptoThrow(NO_SUCH_ALGORITHM);
                return null;
        }
    }

    /** (in, inOff, inLen, out, outOff, internalBuff, varBuff, alg, mode): as des_update. */
    public static short aes_update(byte[] pIn, short inOff, short inLen, byte[] pOut,
            short outOff, byte[] pReserved_buf, short[] pReserved_var, byte mMode, byte mField) {
        return blockCipher(aesEngine(mMode == -16 || mField == MODE_ENCRYPT), aesAlg(mMode),
                pIn, inOff, inLen, pOut, outOff, pReserved_buf, pReserved_var, mField, false);
    }

    /** (in, inOff, inLen, out, outOff, internalBuff, varBuff, alg, mode): as des_dofinal. */
    public static short aes_dofinal(byte[] pIn, short inOff, short inLen, byte[] pOut,
            short outOff, byte[] pReserved_buf, short[] pReserved_var, byte mMode, byte mField) {
        return blockCipher(aesEngine(mMode == -16 || mField == MODE_ENCRYPT), aesAlg(mMode),
                pIn, inOff, inLen, pOut, outOff, pReserved_buf, pReserved_var, mField, true);
    }

    /** (in, inOff, inLen, out, outOff, internalBuff, varBuff, alg, mode): as des_update. */
    public static short seed_update(byte[] pIn, short inOff, short inLen, byte[] pOut,
            short outOff, byte[] pReserved_buf, short[] pReserved_var, byte mMode, byte mField) {
        return blockCipher(seedEngine(mField == MODE_ENCRYPT), seedAlg(mMode), pIn, inOff,
                inLen, pOut, outOff, pReserved_buf, pReserved_var, mField, false);
    }

    /** (in, inOff, inLen, out, outOff, internalBuff, varBuff, alg, mode): as des_dofinal. */
    public static short seed_dofinal(byte[] pIn, short inOff, short inLen, byte[] pOut,
            short outOff, byte[] pReserved_buf, short[] pReserved_var, byte mMode, byte mField) {
        return blockCipher(seedEngine(mField == MODE_ENCRYPT), seedAlg(mMode), pIn, inOff,
                inLen, pOut, outOff, pReserved_buf, pReserved_var, mField, true);
    }

    /**
     * A 16-byte block cipher with caller-held state: internalBuff[0..15] the IV / chaining value
     * (or counter), internalBuff[16..31] the pending bytes, varBuff[0] their count, varBuff[1]
     * the engine's running total.
     */
    private static short blockCipher(BlockCipher e, int[] alg, byte[] in, short inOff,
            short inLen, byte[] out, short outOff, byte[] buf, short[] var, byte mode,
            boolean last) {
        boolean enc = mode == MODE_ENCRYPT;
        checkRange(in, inOff, inLen);
        int pending = var[0];
        byte[] data = new byte[pending + inLen];
        System.arraycopy(buf, BLOCK16, data, 0, pending);
        System.arraycopy(in, inOff, data, pending, inLen);
        int pad = alg[1];
        int keep = 0;
        if (!last) {
            keep = data.length % BLOCK16;
            if (!enc && pad != PAD_NONE && keep == 0 && data.length > 0) {
                keep = BLOCK16;
            }
        } else if (alg[0] >= 0) {
            if (enc) {
                data = padData(data, pad, var[1] == 0, BLOCK16);
            } else if (data.length % BLOCK16 != 0) {
                cryptoThrow(ILLEGAL_USE);
            }
        }
        int len = data.length - keep;
        byte[] res = new byte[len];
        byte[] blk = new byte[BLOCK16];
        for (int i = 0; i < len; i += BLOCK16) {
            int n = Math.min(BLOCK16, len - i);
            if (alg[0] < 0) {
                // counter mode: key stream E(counter), then the 16-byte counter + 1
                e.processBlock(buf, 0, blk, 0);
                for (int j = 0; j < n; j++) {
                    res[i + j] = (byte) (data[i + j] ^ blk[j]);
                }
                for (int j = BLOCK16 - 1; j >= 0 && ++buf[j] == 0; j--) {
                    // carry
                }
                continue;
            }
            System.arraycopy(data, i, blk, 0, BLOCK16);
            if (enc && alg[0] == 1) {
                for (int j = 0; j < BLOCK16; j++) {
                    blk[j] ^= buf[j];
                }
            }
            e.processBlock(blk, 0, res, i);
            if (alg[0] == 1) {
                if (enc) {
                    System.arraycopy(res, i, buf, 0, BLOCK16);
                } else {
                    for (int j = 0; j < BLOCK16; j++) {
                        res[i + j] ^= buf[j];
                    }
                    System.arraycopy(data, i, buf, 0, BLOCK16);
                }
            }
        }
        System.arraycopy(data, len, buf, BLOCK16, keep);
        var[0] = (short) keep;
        if (last && !enc && alg[0] >= 0) {
            res = unpad(res, pad, BLOCK16);
        }
        checkRange(out, outOff, res.length);
        System.arraycopy(res, 0, out, outOff, res.length);
        return (short) res.length;
    }

    // ---------------------------------------------------------------- AES and SEED MACs

    /**
     * The MAC of the whole message: internalBuff[0..15] holds the IV, [16..31] the pending bytes
     * (varBuff[0] their count). AES: 18 CBC-MAC without padding, 49 CMAC. SEED: 32 CBC-MAC
     * without padding (16 bytes); KrSignature 102-104 CBC-MAC without padding, with ISO 9797 M1
     * and with M2 padding, truncated to 4 bytes.
     */
    private static byte[] blockMac(boolean aes, byte[] in, short inOff, short inLen, byte[] buf,
            short[] var, byte alg, boolean last) {
        int pad;
        int macLen = BLOCK16;
        switch (alg) {
            case 18: case 32: case 49: case 102:
                pad = PAD_NONE;
                break;
            case 103:
                pad = PAD_M1;
                break;
            case 104:
                pad = PAD_M2;
                break;
            default:
                cryptoThrow(NO_SUCH_ALGORITHM);
                return null;
        }
        if (alg >= 102) {
            macLen = 4;
        }
        BlockCipher e = aes ? aesEngine(true) : seedEngine(true);
        checkRange(in, inOff, inLen);
        int pending = var[0];
        byte[] data = new byte[pending + inLen];
        System.arraycopy(buf, BLOCK16, data, 0, pending);
        System.arraycopy(in, inOff, data, pending, inLen);
        // keep the last 1..16 bytes for the final step
        int keep = last ? 0 : (data.length == 0 ? 0 : (data.length - 1) % BLOCK16 + 1);
        byte[] lastBlock = null;
        if (last && alg == 49) {
            lastBlock = cmacLast(e, data);
            data = Arrays.copyOf(data, data.length == 0 ? 0 : (data.length - 1) / BLOCK16 * BLOCK16);
        } else if (last) {
            // update keeps at least one byte pending, so no bytes here means an empty message
            data = padData(data, pad, data.length == 0, BLOCK16);
        }
        int len = data.length - keep;
        for (int i = 0; i < len; i += BLOCK16) {
            for (int j = 0; j < BLOCK16; j++) {
                buf[j] ^= data[i + j];
            }
            e.processBlock(buf, 0, buf, 0);
        }
        if (lastBlock != null) {
            for (int j = 0; j < BLOCK16; j++) {
                buf[j] ^= lastBlock[j];
            }
            e.processBlock(buf, 0, buf, 0);
        }
        System.arraycopy(data, len, buf, BLOCK16, keep);
        var[0] = (short) keep;
        return last ? Arrays.copyOf(buf, macLen) : null;
    }

    /** CMAC (NIST SP 800-38B): the last block, padded if short, XORed with subkey K1 or K2. */
    private static byte[] cmacLast(BlockCipher e, byte[] data) {
        byte[] l = new byte[BLOCK16];
        e.processBlock(l, 0, l, 0);
        byte[] k1 = dbl(l);
        int rest = data.length == 0 ? 0 : (data.length - 1) % BLOCK16 + 1;
        byte[] last = new byte[BLOCK16];
        System.arraycopy(data, data.length - rest, last, 0, rest);
        byte[] k = k1;
        if (rest < BLOCK16) {
            last[rest] = (byte) 0x80;
            k = dbl(k1);
        }
        for (int j = 0; j < BLOCK16; j++) {
            last[j] ^= k[j];
        }
        return last;
    }

    private static byte[] dbl(byte[] v) {
        byte[] r = new byte[BLOCK16];
        for (int j = 0; j < BLOCK16; j++) {
            r[j] = (byte) ((v[j] << 1) | (j + 1 < BLOCK16 ? (v[j + 1] & 0xFF) >>> 7 : 0));
        }
        if (v[0] < 0) {
            r[BLOCK16 - 1] ^= (byte) 0x87;
        }
        return r;
    }

    /** (in, inOff, inLen, internalBuff, varBuff, alg): MACs all but the last 1..16 bytes. */
    public static void aes_sign_update(byte[] pIn, short inOff, short inLen,
            byte[] pReserved_buf, short[] pReserved_var, byte mField) {
        blockMac(true, pIn, inOff, inLen, pReserved_buf, pReserved_var, mField, false);
    }

    /** (in, inOff, inLen, sig, sigOff, internalBuff, varBuff, alg): returns the MAC length. */
    public static short aes_sign(byte[] pIn, short inOff, short inLen, byte[] pOut, short outOff,
            byte[] pReserved_buf, short[] pReserved_var, byte mField) {
        return putMac(blockMac(true, pIn, inOff, inLen, pReserved_buf, pReserved_var, mField,
                true), pOut, outOff);
    }

    /** (in, inOff, inLen, sig, sigOff, sigLen, internalBuff, varBuff, alg): 0xAAAA or 0x5555. */
    public static short aes_verify(byte[] pIn, short inOff, short inLen, byte[] pOut,
            short outOff, short outLen, byte[] pReserved_buf, short[] pReserved_var,
            byte mField) {
        byte[] mac = blockMac(true, pIn, inOff, inLen, pReserved_buf, pReserved_var, mField,
                true);
        return outLen == mac.length ? sameMac(mac, pOut, outOff) : FALSE;
    }

    /** (in, inOff, inLen, internalBuff, varBuff, alg): MACs all but the last 1..16 bytes. */
    public static void seed_sign_update(byte[] pIn, short inOff, short inLen,
            byte[] pReserved_buf, short[] pReserved_var, byte mField) {
        blockMac(false, pIn, inOff, inLen, pReserved_buf, pReserved_var, mField, false);
    }

    /** (in, inOff, inLen, sig, sigOff, internalBuff, varBuff, alg): returns the MAC length. */
    public static short seed_sign(byte[] pIn, short inOff, short inLen, byte[] pOut,
            short outOff, byte[] pReserved_buf, short[] pReserved_var, byte mField) {
        return putMac(blockMac(false, pIn, inOff, inLen, pReserved_buf, pReserved_var, mField,
                true), pOut, outOff);
    }

    /** (in, inOff, inLen, sig, sigOff, internalBuff, varBuff, alg): 0xAAAA or 0x5555. */
    public static short seed_verify(byte[] pIn, short inOff, short inLen, byte[] pOut,
            short outOff, byte[] pReserved_buf, short[] pReserved_var, byte mField) {
        return sameMac(blockMac(false, pIn, inOff, inLen, pReserved_buf, pReserved_var, mField,
                true), pOut, outOff);
    }

    private static short putMac(byte[] mac, byte[] out, short outOff) {
        checkRange(out, outOff, mac.length);
        System.arraycopy(mac, 0, out, outOff, mac.length);
        return (short) mac.length;
    }

    private static short sameMac(byte[] mac, byte[] sig, short sigOff) {
        checkRange(sig, sigOff, mac.length);
        return MessageDigest.isEqual(mac, Arrays.copyOfRange(sig, sigOff, sigOff + mac.length))
                ? TRUE : FALSE;
    }

    // ---------------------------------------------------------------- HMAC key pads

    /**
     * (buf, ipadOff, buf, keyOff, B): the key at keyOff, zero-filled to B bytes, XOR 0x36 to
     * buf[ipadOff..+B) and XOR 0x5C to buf[ipadOff+B..+B).
     */
    public static void updateHMACKey(byte[] pMsg, short msg_len, byte[] pBuf, short block_len,
            short hmac) {
        byte[] k = Arrays.copyOfRange(pBuf, block_len, block_len + hmac);
        for (int i = 0; i < hmac; i++) {
            pMsg[msg_len + i] = (byte) (k[i] ^ 0x36);
            pMsg[msg_len + hmac + i] = (byte) (k[i] ^ 0x5C);
        }
    }

    // ---------------------------------------------------------------- CRC

    /** (in, inOff, inLen, crc): ISO 3309 CRC-16 (x^16+x^12+x^5+1, bit-reversed) from crc. */
    public static short calcChecksum(byte[] pIn, short inOff, short inLen, short seed) {
        checkRange(pIn, inOff, inLen);
        int crc = seed & 0xFFFF;
        for (int i = 0; i < inLen; i++) {
            crc ^= pIn[inOff + i] & 0xFF;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return (short) crc;
    }

    /**
     * (in, inOff, inLen, varBuff, step): ISO 3309 CRC-32 (bit-reversed 0xEDB88320) over the
     * input from the register in varBuff[0..3] (big-endian); step 2 ends with the final
     * complement.
     */
    public static void calcChecksum32(byte[] pIn, short inOff, short inLen, byte[] pOut,
            byte mField) {
        checkRange(pIn, inOff, inLen);
        int crc = ((pOut[0] & 0xFF) << 24) | ((pOut[1] & 0xFF) << 16) | ((pOut[2] & 0xFF) << 8)
                | (pOut[3] & 0xFF);
        for (int i = 0; i < inLen; i++) {
            crc ^= pIn[inOff + i] & 0xFF;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xEDB88320 : crc >>> 1;
            }
        }
        if (mField == 2) {
            crc = ~crc;
        }
        for (int i = 3; i >= 0; i--) {
            pOut[i] = (byte) crc;
            crc >>>= 8;
        }
    }

    // ---------------------------------------------------------------- OwnerPIN

    /**
     * (mask, pin, off, len, masked PIN value, PIN size, scratch, pin_data, validated flags):
     * with tries left, counts one try down ([1] counter, [2] its complement to the limit [3]),
     * then compares the candidate with the unmasked PIN; a match restores the counter and sets
     * the validated flag (85 at [1]), a mismatch clears it. 0xAAAA on a match, else 0x5555.
     */
    public static short OwnerPIN_Check(byte[] mPTC, byte[] mPIN, short off0, byte mMaxPINSize,
            byte[] mTriesRemaining, byte mUpd, byte[] pIn, byte[] pin2, byte[] pOut) {
        checkRange(mPIN, off0, mMaxPINSize);
        if (pin2[1] <= 0) {
            pOut[1] = 0;
            return FALSE;
        }
        pin2[1]--;
        pin2[2]++;
        byte[] plain = unmask(mPTC, mTriesRemaining, 0, mUpd);
        if (plain == null) {
            faultAlert();
        }
        byte[] given = Arrays.copyOfRange(mPIN, off0, off0 + mMaxPINSize);
        if (mMaxPINSize != mUpd || !MessageDigest.isEqual(plain, given)) {
            pOut[1] = 0;
            return FALSE;
        }
        pin2[1] = pin2[3];
        pin2[2] = 0;
        pOut[1] = 85;
        return TRUE;
    }

    // ---------------------------------------------------------------- RSA

    private static final short RSA_DONE_SHORT_EXP = (short) 0x671E;
    private static final short RSA_DONE = (short) 0x1E67;

    private static java.math.BigInteger num(byte[] b, int off, int len) {
        return new java.math.BigInteger(1, Arrays.copyOfRange(b, off, off + len));
    }

    /** v as len bytes, big-endian, right-aligned, at b[off]. */
    private static void put(java.math.BigInteger v, byte[] b, int off, int len) {
        byte[] m = v.toByteArray();
        int skip = m.length > len ? m.length - len : 0;
        Arrays.fill(b, off, off + len, (byte) 0);
        System.arraycopy(m, skip, b, off + len - (m.length - skip), m.length - skip);
    }

    /**
     * (buf, keySize, alg, data length, key type): pads the data at buf[0..len) in place to a
     * block of keySize bytes. ALG_RSA_NOPAD (12) leaves it; ALG_RSA_PKCS1 (10) builds
     * 00 01 FF..FF 00 data for a private key and 00 02 (random non-zero) 00 data for a public key
     * (type 4).
     */
    public static void padRSA(byte[] pInOut, short inOutOff, byte rand_mask, short inLen,
            byte mField) {
        if (rand_mask == 12) {
            return;
        }
        if (rand_mask != 10) {
            cryptoThrow(NO_SUCH_ALGORITHM);
        }
        int k = inOutOff;
        if (inLen > k - 11) {
            cryptoThrow(ILLEGAL_USE);
        }
        byte[] data = Arrays.copyOf(pInOut, inLen);
        pInOut[0] = 0;
        pInOut[1] = (byte) (mField == 4 ? 2 : 1);
        for (int i = 2; i < k - inLen - 1; i++) {
            if (mField == 4) {
                do {
                    pInOut[i] = (byte) RANDOM.nextInt(256);
                } while (pInOut[i] == 0);
            } else {
                pInOut[i] = (byte) 0xFF;
            }
        }
        pInOut[k - inLen - 1] = 0;
        System.arraycopy(data, 0, pInOut, k - inLen, inLen);
    }

    /**
     * (buf, keySize, alg, key type): the data of the block at buf[0..keySize), moved to buf[0];
     * returns its length. PKCS#1 expects block type 1 from a public key, 2 from a private one.
     */
    public static short unpadRSA(byte[] pIn, short inLen, byte mField, byte rand_mask) {
        if (mField == 12) {
            return inLen;
        }
        if (mField != 10) {
            cryptoThrow(NO_SUCH_ALGORITHM);
        }
        int bt = rand_mask == 4 ? 1 : 2;
        int sep = -1;
        for (int i = 2; i < inLen && sep < 0; i++) {
            if (pIn[i] == 0) {
                sep = i;
            } else if (bt == 1 && pIn[i] != (byte) 0xFF) {
                break;
            }
        }
        if (pIn[0] != 0 || pIn[1] != bt || sep < 10) {
            cryptoThrow(ILLEGAL_USE);
        }
        int len = inLen - sep - 1;
        System.arraycopy(pIn, sep + 1, pIn, 0, len);
        return (short) len;
    }

    /**
     * (mask, RSAKey key array, buf, keySize, exponent length, flag): buf[0..keySize) raised to
     * the exponent modulo the modulus, both unmasked from the key array (modulus at 0, exponent
     * at keySize+2). Returns 0x671E for an exponent shorter than 11 bytes, else 0x1E67.
     */
    public static short rsa(byte[] pIn, byte[] pCipher, byte[] pMod, short inOff, short modLen,
            short cOff) {
        byte[] n = unmask(pIn, pCipher, 0, inOff);
        byte[] e = unmask(pIn, pCipher, inOff + 2, modLen);
        if (n == null || e == null) {
            faultAlert();
        }
        java.math.BigInteger mod = new java.math.BigInteger(1, n);
        java.math.BigInteger x = num(pMod, 0, inOff);
        if (x.compareTo(mod) >= 0) {
            cryptoThrow(ILLEGAL_USE);
        }
        put(x.modPow(new java.math.BigInteger(1, e), mod), pMod, 0, inOff);
        return modLen < 11 ? RSA_DONE_SHORT_EXP : RSA_DONE;
    }

    /**
     * (RSACRTKey key array, buf, keySize, dp1 length, dq1 length, pq length, flag): the CRT
     * exponentiation of buf[0..keySize) with P, Q, DP1, DQ1 and PQ in slots of keySize/2 bytes.
     * Returns 0x1E67.
     */
    public static short rsa_crt(byte[] pInOut, byte[] pDP1, short inOff, short modLen,
            short cOff, short hOff, short rev) {
        int h = inOff / 2;
        java.math.BigInteger p = num(pInOut, 0, h);
        java.math.BigInteger q = num(pInOut, h, h);
        java.math.BigInteger dp = num(pInOut, 2 * h, h);
        java.math.BigInteger dq = num(pInOut, 3 * h, h);
        java.math.BigInteger qinv = num(pInOut, 4 * h, h);
        java.math.BigInteger c = num(pDP1, 0, inOff);
        java.math.BigInteger m1 = c.modPow(dp, p);
        java.math.BigInteger m2 = c.modPow(dq, q);
        java.math.BigInteger m = m2.add(qinv.multiply(m1.subtract(m2)).mod(p).multiply(q));
        put(m, pDP1, 0, inOff);
        return RSA_DONE;
    }

    /** (exponent buffer): the default public exponent 65537 (01 00 01). */
    public static void setPublicExpAsDefaultValue(byte[] pBuf) {
        pBuf[0] = 1;
        pBuf[1] = 0;
        pBuf[2] = 1;
    }

    /**
     * (keys, prime length h, public exponent, its length, non-CRT): a new key pair in the layout
     * of KeyPair(alg, bits): the modulus at 0 (2h bytes), then the private exponent (2h bytes),
     * or for CRT P, Q, DP1, DQ1 and PQ at 2h, 3h .. 6h (h bytes each). Returns the byte KeyPair
     * wipes the buffer with.
     */
    public static byte generateRSAkey(byte[] pBuf, short pubOff, byte[] cntxt, short pubLen,
            boolean crt) {
        int h = pubOff;
        java.math.BigInteger e = num(cntxt, 0, pubLen);
        java.math.BigInteger p;
        java.math.BigInteger q;
        java.math.BigInteger n;
        do {
            p = java.math.BigInteger.probablePrime(h * 8, RANDOM);
            q = java.math.BigInteger.probablePrime(h * 8, RANDOM);
            n = p.multiply(q);
        } while (p.equals(q) || n.bitLength() != h * 16
                || !p.subtract(java.math.BigInteger.ONE).gcd(e).equals(java.math.BigInteger.ONE)
                || !q.subtract(java.math.BigInteger.ONE).gcd(e).equals(java.math.BigInteger.ONE));
        java.math.BigInteger phi = p.subtract(java.math.BigInteger.ONE)
                .multiply(q.subtract(java.math.BigInteger.ONE));
        java.math.BigInteger d = e.modInverse(phi);
        put(n, pBuf, 0, 2 * h);
        if (crt) {
            put(d, pBuf, 2 * h, 2 * h);
        } else {
            put(p, pBuf, 2 * h, h);
            put(q, pBuf, 3 * h, h);
            put(d.mod(p.subtract(java.math.BigInteger.ONE)), pBuf, 4 * h, h);
            put(d.mod(q.subtract(java.math.BigInteger.ONE)), pBuf, 5 * h, h);
            put(q.modInverse(p), pBuf, 6 * h, h);
        }
        return 0;
    }

    // ---------------------------------------------------------------- EC over Fp

    /**
     * Domain parameters and key values of the EC_FP_* keys are masked by XOR with the mask's
     * key stream, length for length (the keys keep their own CRC beside them): A, B, R, P, G and
     * K each at offBuff[i] with length lenBuff[i] in the domain array, W or S at 0 of the key
     * array with length lenBuff[6]. Returns len.
     */
    public static short encryptDomainParameterEX(byte[] DP1, byte[] r, short off, byte[] SW,
            short sw_len, short length) {
        checkRange(r, off, length);
        checkRange(SW, sw_len, length);
        byte[] ks = keyStream(DP1, length);
        byte[] plain = Arrays.copyOfRange(r, off, off + length);
        for (int i = 0; i < length; i++) {
            SW[sw_len + i] = (byte) (plain[i] ^ ks[i]);
        }
        return length;
    }

    /** (mask, src, srcOff, dst, dstOff, len): the inverse of encryptDomainParameterEX. */
    public static short decryptDomainParameterEX(byte[] DP1, byte[] r, short off, byte[] SW,
            short sw_len, short length) {
        return encryptDomainParameterEX(DP1, r, off, SW, sw_len, length);
    }

    /** (mask, src, srcOff, dst, dstOff, len, key type, lenBuff): masks W or S; returns len. */
    public static short encryptECCKeyEX(byte[] key, byte[] r, short off, byte[] SW, short sw_len,
            short length, byte field0, short[] pLength_in_out) {
        return encryptDomainParameterEX(key, r, off, SW, sw_len, length);
    }

    /** (mask, src, srcOff, dst, dstOff, len, key type, lenBuff): unmasks W or S; returns len. */
    public static short decryptECCKeyEX(byte[] key, byte[] r, short off, byte[] SW, short sw_len,
            short length, byte field0, short[] pLength_in_out) {
        return encryptDomainParameterEX(key, r, off, SW, sw_len, length);
    }

    /** The unmasked component i (0 A, 1 B, 2 R, 3 P, 4 G) of an EC_FP_* key. */
    private static byte[] domain(byte[] mask, byte[] dp, short[] lens, short[] offs, int i) {
        byte[] v = new byte[lens[i]];
        encryptDomainParameterEX(mask, dp, offs[i], v, (short) 0, lens[i]);
        return v;
    }

    private static org.bouncycastle.crypto.params.ECDomainParameters ecParams(byte[] mask,
            byte[] dp, short[] lens, short[] offs) {
        java.math.BigInteger a = new java.math.BigInteger(1, domain(mask, dp, lens, offs, 0));
        java.math.BigInteger b = new java.math.BigInteger(1, domain(mask, dp, lens, offs, 1));
        java.math.BigInteger n = new java.math.BigInteger(1, domain(mask, dp, lens, offs, 2));
        java.math.BigInteger p = new java.math.BigInteger(1, domain(mask, dp, lens, offs, 3));
        org.bouncycastle.math.ec.ECCurve curve = new org.bouncycastle.math.ec.ECCurve.Fp(p, a, b,
                n, java.math.BigInteger.ONE);
        try {
            return new org.bouncycastle.crypto.params.ECDomainParameters(curve,
                    curve.decodePoint(domain(mask, dp, lens, offs, 4)), n);
        } catch (IllegalArgumentException e) {
            cryptoThrow(ILLEGAL_VALUE);
            return null;
        }
    }

    /** The key loaded by loadECCKey: a private scalar (mode 1) or a public point (mode 2). */
    private static org.bouncycastle.crypto.params.ECKeyParameters ecKey;

    private static org.bouncycastle.crypto.params.ECKeyParameters ecKeyOf(byte[] mask,
            byte[] dp, byte[] key, short[] lens, short[] offs, byte mode) {
        org.bouncycastle.crypto.params.ECDomainParameters d = ecParams(mask, dp, lens, offs);
        byte[] v = new byte[lens[6]];
        encryptDomainParameterEX(mask, key, (short) 0, v, (short) 0, lens[6]);
        try {
            if (mode == 1) {
                java.math.BigInteger s = new java.math.BigInteger(1, v);
                if (s.signum() == 0 || s.compareTo(d.getN()) >= 0) {
                    cryptoThrow(ILLEGAL_VALUE);
                }
                return new org.bouncycastle.crypto.params.ECPrivateKeyParameters(s, d);
            }
            return new org.bouncycastle.crypto.params.ECPublicKeyParameters(
                    d.getCurve().decodePoint(v), d);
        } catch (IllegalArgumentException e) {
            cryptoThrow(ILLEGAL_VALUE);
            return null;
        }
    }

    /** The key of the last loadECCKey (for CryptoUtil.ecdsa_signETH), or null. */
    public static org.bouncycastle.crypto.params.ECKeyParameters loadedECCKey() {
        return ecKey;
    }

    /** (mask, domain, key, lenBuff, offBuff, bits, mode): ILLEGAL_VALUE unless the key is valid. */
    public static void checkECCKey(byte[] pDP1, byte[] pDP2, byte[] pG, short[] pQ, short[] pR,
            short len, byte field) {
        ecKeyOf(pDP1, pDP2, pG, pQ, pR, field);
    }

    /** (mask, domain, key, lenBuff, offBuff, key bytes, mode): the key of the next ecdsa_*. */
    public static void loadECCKey(byte[] Wx, byte[] Wy, byte[] S, short[] pQ, short[] pR,
            short len, byte field) {
        ecKey = ecKeyOf(Wx, Wy, S, pQ, pR, field);
    }

    /**
     * (hash buffer, hash offset, hash length, sig, sigOff, max length, key bytes): ECDSA with the
     * loaded private key; the signature DER-encoded SEQUENCE {r, s}; returns its length.
     */
    public static short ecdsa_sign(byte[] pAlph, short alphLen, short off, byte[] pOut,
            short outLen, short scratch_off, short len) {
        if (!(ecKey instanceof org.bouncycastle.crypto.params.ECPrivateKeyParameters)) {
            cryptoThrow(ILLEGAL_USE);
        }
        org.bouncycastle.crypto.signers.ECDSASigner signer =
                new org.bouncycastle.crypto.signers.ECDSASigner();
        signer.init(true, new org.bouncycastle.crypto.params.ParametersWithRandom(ecKey, RANDOM));
        java.math.BigInteger[] rs = signer.generateSignature(
                Arrays.copyOfRange(pAlph, alphLen, alphLen + off));
        try {
            byte[] der = org.bouncycastle.crypto.signers.StandardDSAEncoding.INSTANCE.encode(
                    ecKey.getParameters().getN(), rs[0], rs[1]);
            if (der.length > scratch_off) {
                cryptoThrow(ILLEGAL_VALUE);
            }
            return putMac(der, pOut, outLen);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** (hash buffer, hash offset, hash length, sig, sigOff, sigLen): 0xAAAA or 0x5555. */
    public static short ecdsa_verify(byte[] pAlph, short alphLen, short off, byte[] pIn,
            short inLen, short scratch_off) {
        if (!(ecKey instanceof org.bouncycastle.crypto.params.ECPublicKeyParameters)) {
            cryptoThrow(ILLEGAL_USE);
        }
        checkRange(pIn, inLen, scratch_off);
        org.bouncycastle.crypto.signers.ECDSASigner signer =
                new org.bouncycastle.crypto.signers.ECDSASigner();
        signer.init(false, ecKey);
        try {
            java.math.BigInteger[] rs = org.bouncycastle.crypto.signers.StandardDSAEncoding
                    .INSTANCE.decode(ecKey.getParameters().getN(),
                            Arrays.copyOfRange(pIn, inLen, inLen + scratch_off));
            return signer.verifySignature(Arrays.copyOfRange(pAlph, alphLen, alphLen + off),
                    rs[0], rs[1]) ? TRUE : FALSE;
        } catch (java.io.IOException | IllegalArgumentException e) {
            return FALSE;
        }
    }

    /**
     * (secret, secretOff, peer data, offset of the peer point 04||X||Y, mask, domain, key,
     * lenBuff, offBuff, bits): the X coordinate of S times the peer point, field-length bytes.
     */
    public static void ecdh_KA(byte[] shared_sec, short sec_off, byte[] pubX, short pubLen,
            byte[] S, byte[] scratch, byte[] T, short[] pQ, short[] pR, short len) {
        org.bouncycastle.crypto.params.ECPrivateKeyParameters priv =
                (org.bouncycastle.crypto.params.ECPrivateKeyParameters) ecKeyOf(S, scratch, T, pQ,
                        pR, (byte) 1);
        int n = (priv.getParameters().getCurve().getFieldSize() + 7) / 8;
        checkRange(pubX, pubLen, 2 * n + 1);
        org.bouncycastle.math.ec.ECPoint q;
        try {
            q = priv.getParameters().getCurve().decodePoint(
                    Arrays.copyOfRange(pubX, pubLen, pubLen + 2 * n + 1));
        } catch (IllegalArgumentException e) {
            cryptoThrow(ILLEGAL_VALUE);
            return;
        }
        org.bouncycastle.math.ec.ECPoint k = q.multiply(priv.getD()).normalize();
        if (k.isInfinity()) {
            cryptoThrow(ILLEGAL_VALUE);
        }
        put(k.getAffineXCoord().toBigInteger(), shared_sec, sec_off, n);
    }

    /**
     * (mask, domain (masked, in) or KeyPair's plain params (out), public key array (W out),
     * private key array (S out), lenBuff, offBuff, bits, params set): a new key pair, W and S in
     * plain; without set parameters, the NIST prime curve of that size (P-192 .. P-521), written
     * plain at KeyPair's offsets (A 0, B n, R 2n, P 3n+1, G 4n+1) with the lengths in
     * lenBuff[0..4]. Returns the length of S.
     */
    public static short ecc_keygen(byte[] key, byte[] r, byte[] DP, byte[] scratch, short[] pO,
            short[] pD, short off, boolean rng) {
        int n = (off + 7) / 8;
        org.bouncycastle.crypto.params.ECDomainParameters d;
        if (rng) {
            d = ecParams(key, r, pO, pD);
        } else {
            org.bouncycastle.asn1.x9.X9ECParameters x9 =
                    org.bouncycastle.asn1.x9.ECNamedCurveTable.getByName("P-" + off);
            if (x9 == null) {
                cryptoThrow(ILLEGAL_VALUE);
            }
            d = new org.bouncycastle.crypto.params.ECDomainParameters(x9);
            org.bouncycastle.math.ec.ECCurve c = d.getCurve();
            put(c.getA().toBigInteger(), r, 0, n);
            put(c.getB().toBigInteger(), r, n, n);
            put(d.getN(), r, 2 * n, n);
            put(c.getField().getCharacteristic(), r, 3 * n + 1, n);
            byte[] g = d.getG().getEncoded(false);
            System.arraycopy(g, 0, r, 4 * n + 1, g.length);
            pO[0] = (short) n;
            pO[1] = (short) n;
            pO[2] = (short) n;
            pO[3] = (short) n;
            pO[4] = (short) g.length;
        }
        java.math.BigInteger s;
        do {
            s = new java.math.BigInteger(d.getN().bitLength(), RANDOM);
        } while (s.signum() == 0 || s.compareTo(d.getN()) >= 0);
        byte[] w = d.getG().multiply(s).normalize().getEncoded(false);
        System.arraycopy(w, 0, DP, 0, w.length);
        put(s, scratch, 0, n);
        return (short) n;
    }

    // ---------------------------------------------------------------- initialized digests

    /** Chaining value given by setupInitChaining, keyed by the chaining buffer it names. */
    private static final Map<byte[], byte[]> INITIAL_CHAINING = new IdentityHashMap<>();

    /**
     * (chaining value, off, len, chaining buffer, alg): the digest that next works on this
     * chaining buffer starts from the chaining value, after the length digested so far (the
     * total that addLen then sets in its varBuff).
     */
    public static void setupInitChaining(byte[] pMsg, short idx, short msg_len, byte[] pBuf,
            byte mField) {
        checkRange(pMsg, idx, msg_len);
        INITIAL_CHAINING.put(pBuf, Arrays.copyOfRange(pMsg, idx, idx + msg_len));
    }

    /**
     * A BouncyCastle digest resumed from a chaining value, through its encoded state: the byte
     * count then the chaining words (SHA-1/224/256 and MD5 at 8 and 16, SHA-384/512 at 12 and
     * 28). MD5 and RIPEMD-160 words are little-endian in the chaining value; RIPEMD-160, whose
     * chaining words BouncyCastle does not expose, resumes in Ripemd160 below.
     */
    private static MessageDigest initializedDigest(byte alg, byte[] chain, byte[] varBuff) {
        long total = 0;
        for (int i = 1; i <= 4; i++) {
            total = (total << 8) | (varBuff[i] & 0xFF);
        }
        org.bouncycastle.crypto.digests.EncodableDigest d;
        switch (alg) {
            case 3: return new Ripemd160(chain, total);
            case 1: d = new org.bouncycastle.crypto.digests.SHA1Digest(); break;
            case 2: d = new org.bouncycastle.crypto.digests.MD5Digest(); break;
            case 4: d = new org.bouncycastle.crypto.digests.SHA256Digest(); break;
            case 5: d = new org.bouncycastle.crypto.digests.SHA384Digest(); break;
            case 6: d = new org.bouncycastle.crypto.digests.SHA512Digest(); break;
            case 7: d = new org.bouncycastle.crypto.digests.SHA224Digest(); break;
            default:
                cryptoThrow(NO_SUCH_ALGORITHM);
                return null;
        }
        boolean wide = alg == 5 || alg == 6;
        byte[] st = d.getEncodedState();
        for (int i = 0; i < 8; i++) {
            st[(wide ? 12 : 8) + i] = (byte) (total >>> (56 - 8 * i));
        }
        int h = wide ? 28 : 16;
        for (int i = 0; i < chain.length; i++) {
            st[h + i] = alg == 2 ? chain[i - i % 4 + 3 - i % 4] : chain[i];
        }
        org.bouncycastle.crypto.Digest resumed;
        switch (alg) {
            case 1: resumed = new org.bouncycastle.crypto.digests.SHA1Digest(st); break;
            case 2: resumed = new org.bouncycastle.crypto.digests.MD5Digest(st); break;
            case 4: resumed = new org.bouncycastle.crypto.digests.SHA256Digest(st); break;
            case 5: resumed = new org.bouncycastle.crypto.digests.SHA384Digest(st); break;
            case 6: resumed = new org.bouncycastle.crypto.digests.SHA512Digest(st); break;
            default: resumed = new org.bouncycastle.crypto.digests.SHA224Digest(st); break;
        }
        return new org.bouncycastle.jcajce.provider.digest.BCMessageDigest(resumed) {
        };
    }

    /**
     * RIPEMD-160 (ISO/IEC 10118-3) from a chaining value after total bytes (a multiple of 64):
     * the compression function over five 32-bit little-endian words, two lines of 80 steps.
     */
    private static final class Ripemd160 extends MessageDigest implements Cloneable {
        /** Message word of each step: the left line's 80, then the right line's. */
        private static final byte[] R = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
            7, 4, 13, 1, 10, 6, 15, 3, 12, 0, 9, 5, 2, 14, 11, 8,
            3, 10, 14, 4, 9, 15, 8, 1, 2, 7, 0, 6, 13, 11, 5, 12,
            1, 9, 11, 10, 0, 8, 12, 4, 13, 3, 7, 15, 14, 5, 6, 2,
            4, 0, 5, 9, 7, 12, 2, 10, 14, 1, 3, 8, 11, 6, 15, 13,
            5, 14, 7, 0, 9, 2, 11, 4, 13, 6, 15, 8, 1, 10, 3, 12,
            6, 11, 3, 7, 0, 13, 5, 10, 14, 15, 8, 12, 4, 9, 1, 2,
            15, 5, 1, 3, 7, 14, 6, 9, 11, 8, 12, 2, 10, 0, 4, 13,
            8, 6, 4, 1, 3, 11, 15, 0, 5, 12, 2, 13, 9, 7, 10, 14,
            12, 15, 10, 4, 1, 5, 8, 7, 6, 2, 13, 14, 0, 3, 9, 11};
        /** Left rotation of each step, in the same order. */
        private static final byte[] S = {
            11, 14, 15, 12, 5, 8, 7, 9, 11, 13, 14, 15, 6, 7, 9, 8,
            7, 6, 8, 13, 11, 9, 7, 15, 7, 12, 15, 9, 11, 7, 13, 12,
            11, 13, 6, 7, 14, 9, 13, 15, 14, 8, 13, 6, 5, 12, 7, 5,
            11, 12, 14, 15, 14, 15, 9, 8, 9, 14, 5, 6, 8, 6, 5, 12,
            9, 15, 5, 11, 6, 8, 13, 12, 5, 12, 13, 14, 11, 8, 5, 6,
            8, 9, 9, 11, 13, 15, 15, 5, 7, 7, 8, 11, 14, 14, 12, 6,
            9, 13, 15, 7, 12, 8, 9, 11, 7, 7, 12, 7, 6, 15, 13, 11,
            9, 7, 15, 11, 8, 6, 6, 14, 12, 13, 5, 14, 13, 13, 7, 5,
            15, 5, 8, 11, 14, 14, 6, 14, 6, 9, 12, 9, 12, 5, 15, 8,
            8, 5, 12, 9, 12, 5, 14, 6, 8, 13, 6, 5, 15, 13, 11, 11};
        /** Round constants, left line then right line. */
        private static final int[] K = {0, 0x5A827999, 0x6ED9EBA1, 0x8F1BBCDC, 0xA953FD4E,
            0x50A28BE6, 0x5C4DD124, 0x6D703EF3, 0x7A6D76E9, 0};

        private int[] h = new int[5];
        private byte[] block = new byte[64];
        private long total;

        Ripemd160(byte[] chain, long total) {
            super("RIPEMD160");
            for (int i = 0; i < 20; i++) {
                h[i / 4] |= (chain[i] & 0xFF) << (8 * (i % 4));
            }
            this.total = total;
        }

        private static int f(int j, int x, int y, int z) {
            switch (j / 16) {
                case 0: return x ^ y ^ z;
                case 1: return (x & y) | (~x & z);
                case 2: return (x | ~y) ^ z;
                case 3: return (x & z) | (y & ~z);
                default: return x ^ (y | ~z);
            }
        }

        private void compress() {
            int[] x = new int[16];
            for (int i = 0; i < 64; i++) {
                x[i / 4] |= (block[i] & 0xFF) << (8 * (i % 4));
            }
            int[] l = h.clone();
            int[] r = h.clone();
            for (int j = 0; j < 80; j++) {
                step(l, f(j, l[1], l[2], l[3]) + x[R[j]] + K[j / 16], S[j]);
                step(r, f(79 - j, r[1], r[2], r[3]) + x[R[80 + j]] + K[5 + j / 16], S[80 + j]);
            }
            int t = h[1] + l[2] + r[3];
            h[1] = h[2] + l[3] + r[4];
            h[2] = h[3] + l[4] + r[0];
            h[3] = h[4] + l[0] + r[1];
            h[4] = h[0] + l[1] + r[2];
            h[0] = t;
        }

        /** One step on the words A..E of a line. */
        private static void step(int[] v, int add, int s) {
            int t = Integer.rotateLeft(v[0] + add, s) + v[4];
            v[0] = v[4];
            v[4] = v[3];
            v[3] = Integer.rotateLeft(v[2], 10);
            v[2] = v[1];
            v[1] = t;
        }

        @Override
        protected void engineUpdate(byte b) {
            block[(int) (total++ & 63)] = b;
            if ((total & 63) == 0) {
                compress();
            }
        }

        @Override
        protected void engineUpdate(byte[] in, int off, int len) {
            for (int i = 0; i < len; i++) {
                engineUpdate(in[off + i]);
            }
        }

        @Override
        protected byte[] engineDigest() {
            long bits = total * 8;
            engineUpdate((byte) 0x80);
            while ((total & 63) != 56) {
                engineUpdate((byte) 0);
            }
            for (int i = 0; i < 8; i++) {
                engineUpdate((byte) (bits >>> (8 * i)));
            }
            byte[] d = new byte[20];
            for (int i = 0; i < 20; i++) {
                d[i] = (byte) (h[i / 4] >>> (8 * (i % 4)));
            }
            engineReset();
            return d;
        }

        /** The initial chaining value of the standard. */
        @Override
        protected void engineReset() {
            h = new int[] {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
            total = 0;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            Ripemd160 c = (Ripemd160) super.clone();
            c.h = h.clone();
            c.block = block.clone();
            return c;
        }
    }
}
