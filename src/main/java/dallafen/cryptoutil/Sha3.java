/*
 * Computes Keccak-256 and SHA3-224/256/384/512 digests by passing the sponge parameters chosen at
 * construction to the native updateSHA3 and doFinalSHA3 routines. The running state is not held in
 * the instance: every call fetches three static arrays from SecurityBuffer (PSSBuff, tempBuff and
 * hashBuff). As a result, all instances share one state, and one digest must be finished before
 * another begins. Calls go getInstance, then any number of update calls, then doFinal, which
 * clears the state whether it succeeds or throws.
 */
package dallafen.cryptoutil;

import com.caltevio.javacard.security.SecurityBuffer;

import javacard.framework.Util;
import javacard.security.CryptoException;

public class Sha3 {

    // digests
    public static final byte ALG_KECCAK = 0;
    public static final byte ALG_SHA3_224 = 1;
    public static final byte ALG_SHA3_256 = 2;
    public static final byte ALG_SHA3_384 = 3;
    public static final byte ALG_SHA3_512 = 4;

    // lengths
    public static final byte LENGTH_SHA3_224 = (byte) 28;
    public static final byte LENGTH_SHA3_256 = (byte) 32;
    public static final byte LENGTH_SHA3_384 = (byte) 48;
    public static final byte LENGTH_SHA3_512 = (byte) 64;

    // Common variables/buffers
    protected byte[] varBuff = null;
    protected byte[] chainingVars = null;
    protected byte[] remainedMessage = null;

    // List allocated offsets
    // State information
    protected static final short REMAINLEN_OFFSET = (short) 0;
    /**
     * REMAINLEN takes one byte at offset 0 and TOTALLEN four bytes from offset 1, giving VAR_COUNT
     * = 5 bytes of counters.
     */
    protected static final short TOTALLEN_OFFSET = (short) (REMAINLEN_OFFSET + (short) 1);

    // Global Sizes
    protected static final short VAR_COUNT =  (short) (TOTALLEN_OFFSET + (short) 4);

    public byte algorithm;
    /**
     * BIT_RATE and CAPACITY add up to 1600, the Keccak state width in bits. For example, SHA3-256
     * uses 0x0440 + 0x0200 = 1088 + 512.
     */
    public short BIT_RATE;
    public short CAPACITY;
    public byte padding;
    public byte hashlen;
    
    /**
     * An unknown alg raises NO_SUCH_ALGORITHM, and the catch rethrows any CryptoException with the
     * same reason code.
     */
    protected Sha3(byte alg, byte event) throws CryptoException {
        try {
            switch (alg) {
                case ALG_KECCAK:
                    algorithm = alg;
                    BIT_RATE = 0x0440;
                    CAPACITY = 0x0200;
                    // Padding byte 0x01 selects plain Keccak padding, while every SHA3 case uses
                    // 0x06 as the SHA-3 standard pads.
                    padding = 0x01;
                    hashlen = 0x20;
                    break;
                case ALG_SHA3_224:
                    algorithm = alg;
                    BIT_RATE = 0x0480;
                    CAPACITY = 0x01C0;
                    padding = 0x06;
                    hashlen = LENGTH_SHA3_224;
                    break;
                case ALG_SHA3_256:
                    algorithm = alg;
                    BIT_RATE = 0x0440;
                    CAPACITY = 0x0200;
                    padding = 0x06;
                    hashlen = LENGTH_SHA3_256;
                    break;
                case ALG_SHA3_384:
                    algorithm = alg;
                    BIT_RATE = 0x0340;
                    CAPACITY = 0x0300;
                    padding = 0x06;
                    hashlen = LENGTH_SHA3_384;
                    break;
                case ALG_SHA3_512:
                    algorithm = alg;
                    BIT_RATE = 0x0240;
                    CAPACITY = 0x0400;
                    padding = 0x06;
                    hashlen = LENGTH_SHA3_512;
                    break;
                default:
                    CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
                    break;
            }
            // Resetting at construction means a fresh instance never continues a digest left
            // behind in the shared buffers.
            reset();
        } catch (CryptoException ce) {
            CryptoException.throwIt(ce.getReason());
        }
    }

    /**
     * externalAccess maps to event 1, otherwise to 2, and each call allocates a new object.
     */
    public static Sha3 getInstance(byte alg, boolean externalAccess) throws CryptoException {
        // 1 = external access, 2 = internal access
        byte event = (externalAccess ? (byte) 1 : (byte) 2);

        return new Sha3(alg, event);
    }

    public byte getLength() {
        return hashlen;
    }

    public void reset() {
        byte[] varBuff = SecurityBuffer.PSSBuff;
        byte[] chainingVars = SecurityBuffer.tempBuff;
        byte[] remainedMessage = SecurityBuffer.hashBuff;

        // Zeroes the 5 counter bytes, 512 bytes of chaining variables and 200 bytes of buffered
        // input. The largest BIT_RATE, 0x0480, is only 144 bytes per block.
        Util.arrayFillNonAtomic(varBuff, (short) 0, VAR_COUNT, (byte) 0);
        Util.arrayFillNonAtomic(chainingVars, (short) 0, (short) 512, (byte) 0);
        Util.arrayFillNonAtomic(remainedMessage, (short) 0, (short) 200, (byte) 0);
    }

    /**
     * Feeds inLength bytes to the native sponge. On any exception the shared state is reset before
     * rethrowing, so a failed update abandons the whole digest instead of leaving partial input
     * absorbed.
     */
    public void update(byte[] inBuff, short inOffset, short inLength) throws CryptoException {
        byte[] varBuff = SecurityBuffer.PSSBuff;
        byte[] chainingVars = SecurityBuffer.tempBuff;
        byte[] remainedMessage = SecurityBuffer.hashBuff;

		try {
            CryptoUtil.updateSHA3(remainedMessage, chainingVars, inBuff, inOffset, inLength, varBuff, BIT_RATE, CAPACITY);
        } catch (Exception e) {
            reset();
            throw (RuntimeException) e;
        }
    }

    /**
     * The digest length from getLength() is not passed to the native routine, which receives only
     * BIT_RATE, CAPACITY and the padding byte.
     */
    public void doFinal(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset)
            throws CryptoException {

        byte[] varBuff = SecurityBuffer.PSSBuff; 
        byte[] chainingVars = SecurityBuffer.tempBuff;
        byte[] remainedMessage = SecurityBuffer.hashBuff;
        
        try {
            CryptoUtil.doFinalSHA3(remainedMessage, chainingVars, inBuff, inOffset, inLength, outBuff, outOffset, varBuff, BIT_RATE, CAPACITY, padding);
        } catch (Exception e) {
            reset();
            throw (RuntimeException) e;
        } finally {
            // The finally reset clears the shared buffers after success too, so the next update
            // starts a new message.
            reset();
        }
    }
}
