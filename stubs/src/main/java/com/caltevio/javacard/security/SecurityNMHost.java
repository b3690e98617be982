/*
 * Stand-in for the chip's crypto engine behind the natives of
 * com.caltevio.javacard.security.SecurityNM that the secure channel (SCP, SCP02, OP_SCP02,
 * KeyManager, KeySet) reaches through its engines: DES/3DES cipher (CipherDES) and DES MACs
 * (SignDES), the message digests (MessageDigestCommon), random numbers, key masking
 * (SymmetricKey), the secure compare, the protected arrays and the fault alert. The binder turns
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
import org.bouncycastle.crypto.engines.DESedeEngine;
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
    private static void cryptoThrow(short reason) {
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

    private static void checkRange(byte[] b, int off, int len) {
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
        MessageDigest md = digestOf(pBuf, mField);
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
        MessageDigest md = digestOf(pMsg_len, mField);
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
        MessageDigest md = digestOf(pOut, mField);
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

    /**
     * Added for the TLS session's HMAC (SignHmac, HTTPS admin): (pads, padsOff, key, keyOff, block
     * size): the key block at key[keyOff..keyOff+block) (the key, zero-padded) XOR 36 becomes the
     * inner pad at pads[padsOff..], XOR 5C the outer pad right after it (RFC 2104).
     */
    public static void updateHMACKey(byte[] pMsg, short msg_len, byte[] pBuf, short block_len, short hmac) {
        byte[] k = java.util.Arrays.copyOfRange(pBuf, block_len, block_len + hmac);
        for (int i = 0; i < hmac; i++) {
            pMsg[msg_len + i] = (byte) (k[i] ^ 0x36);
            pMsg[msg_len + hmac + i] = (byte) (k[i] ^ 0x5C);
        }
    }
}
