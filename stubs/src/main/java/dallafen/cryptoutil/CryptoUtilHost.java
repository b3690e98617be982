/*
 * Stand-in for the chip's SHA-3 / Keccak engine behind the natives updateSHA3 and doFinalSHA3
 * of dallafen.cryptoutil.CryptoUtil (called by Sha3). The bytes of an open message are kept
 * here, keyed by the 5-byte state buffer Sha3 passes (bytes in the open block at [0], total at
 * [1..4]); a state buffer of all zeros (Sha3.reset) starts a new message. Only doFinalSHA3 is
 * told the padding (0x01 Keccak, 0x06 SHA-3), so the sponge runs there, with BouncyCastle.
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
}
