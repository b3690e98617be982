// Stands in for the chip's APDU I/O (the natives of javacard.framework.APDU): the command buffer,
// the APDU state machine for short command cases 1 to 4, the logical channel and class bits of
// the CLA byte, and the response data the applet sends; the interface is the contact one with T=0
// (ETSI TS 102 221), whose NULL procedure byte asks the terminal for more time. The terminal puts
// each command in and reads the response data and the procedure bytes back.
package javacard.framework;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class APDUHost {

    // APDUException reasons (Java Card 3.0)
    private static final short ILLEGAL_USE = 1;
    private static final short BUFFER_BOUNDS = 2;
    private static final short BAD_LENGTH = 3;

    private static final int HEADER = 5;
    private static final int MAX_OUT = 256;
    /** T=0: the command data comes one byte per procedure byte; the response data and SW in 258. */
    private static final short IN_BLOCK_T0 = 1;
    private static final short OUT_BLOCK_T0 = 258;
    /** T=0 NULL procedure byte: the card needs more time (ISO 7816-3). */
    private static final byte NULL_PROCEDURE_BYTE = 0x60;

    private static final byte[] buffer = new byte[261];
    private static byte[] command = new byte[HEADER];
    private static byte cla;
    private static short lc;
    private static short le;
    private static byte state;
    private static short outLength;
    private static short sent;
    private static boolean noChaining;
    private static final ByteArrayOutputStream procedureBytes = new ByteArrayOutputStream();
    private static final ByteArrayOutputStream response = new ByteArrayOutputStream();

    private APDUHost() {
    }

    // ---- host side: the terminal's calls ----

    /** Power-up: no command, an empty buffer, state initial. */
    public static void reset() {
        Arrays.fill(buffer, (byte) 0);
        command = new byte[HEADER];
        cla = 0;
        lc = 0;
        le = 0;
        state = APDU.STATE_INITIAL;
        noChaining = false;
        procedureBytes.reset();
        response.reset();
    }

    /**
     * Puts a short command APDU (case 1: header; 2: header Le; 3: header Lc data; 4: header Lc
     * data Le) into the buffer: header, P3 and command data; the state is initial.
     *
     * @throws IllegalArgumentException if the command is not one of the four cases
     */
    public static void putCommand(byte[] c) {
        int n = c.length;
        int p3 = n > 4 ? c[4] & 0xFF : 0;
        int nc = 0;
        int ne = 0;
        if (n == 5) {
            ne = p3 == 0 ? 256 : p3;
        } else if (n > 5 && p3 != 0 && n == HEADER + p3) {
            nc = p3;
        } else if (n > 5 && p3 != 0 && n == HEADER + p3 + 1) {
            nc = p3;
            ne = (c[n - 1] & 0xFF) == 0 ? 256 : c[n - 1] & 0xFF;
        } else if (n != 4) {
            throw new IllegalArgumentException("not a short command APDU of case 1 to 4 (" + n + " bytes)");
        }
        reset();
        lc = (short) nc;
        le = (short) ne;
        command = c.clone();
        cla = c[0];
        System.arraycopy(c, 0, buffer, 0, Math.min(n, HEADER + lc));
    }

    /** @return the response data sent for the current command */
    public static byte[] getResponseData() {
        return response.toByteArray();
    }

    /** @return the procedure bytes (NULL bytes) sent since the last call, before the response */
    public static byte[] takeProcedureBytes() {
        byte[] b = procedureBytes.toByteArray();
        procedureBytes.reset();
        return b;
    }

    /** @return the logical channel that the CLA byte of the current command names */
    public static byte getChannel() {
        return (cla & 0x40) == 0 ? (byte) (cla & 0x03) : (byte) (4 + (cla & 0x0F));
    }

    /** @return the APDU buffer (for NativeMethods.t0InitAPDUBuffer and isGlobalBuffer) */
    public static byte[] buffer() {
        return buffer;
    }

    // ---- the natives of APDU ----

    public static short setIncomingAndReceiveNative() {
        if (state != APDU.STATE_INITIAL) {
            APDUException.throwIt(ILLEGAL_USE);
        }
        if (lc > 0) {
            System.arraycopy(command, HEADER, buffer, HEADER, lc);
        }
        state = APDU.STATE_FULL_INCOMING;
        return lc;
    }

    public static short receiveBytesNative(short bOff) {
        if (state != APDU.STATE_PARTIAL_INCOMING && state != APDU.STATE_FULL_INCOMING) {
            APDUException.throwIt(ILLEGAL_USE);
        }
        if (bOff < 0 || bOff > buffer.length) {
            APDUException.throwIt(BUFFER_BOUNDS);
        }
        // all command data arrives with setIncomingAndReceive
        return 0;
    }

    public static short setOutgoingNative() {
        if (state >= APDU.STATE_OUTGOING || state < 0) {
            APDUException.throwIt(ILLEGAL_USE);
        }
        state = APDU.STATE_OUTGOING;
        return le;
    }

    public static short setOutgoingNoChainingNative() {
        short n = setOutgoingNative();
        noChaining = true;
        return n;
    }

    public static void setOutgoingLengthNative(short len) {
        if (state != APDU.STATE_OUTGOING) {
            APDUException.throwIt(ILLEGAL_USE);
        }
        if (len < 0 || len > MAX_OUT) {
            APDUException.throwIt(BAD_LENGTH);
        }
        outLength = len;
        sent = 0;
        state = APDU.STATE_OUTGOING_LENGTH_KNOWN;
    }

    public static void sendBytesNative(short bOff, short len) {
        sendBytesLongNative(buffer, bOff, len);
    }

    public static void sendBytesLongNative(byte[] outData, short bOff, short len) {
        if (state != APDU.STATE_OUTGOING_LENGTH_KNOWN && state != APDU.STATE_PARTIAL_OUTGOING) {
            APDUException.throwIt(ILLEGAL_USE);
        }
        if (bOff < 0 || len < 0 || bOff + len > outData.length) {
            APDUException.throwIt(BUFFER_BOUNDS);
        }
        if (sent + len > outLength) {
            APDUException.throwIt(ILLEGAL_USE);
        }
        response.write(outData, bOff, len);
        sent = (short) (sent + len);
        state = sent == outLength ? APDU.STATE_FULL_OUTGOING : APDU.STATE_PARTIAL_OUTGOING;
    }

    public static void setOutgoingAndSendNative(short bOff, short len) {
        setOutgoingNative();
        setOutgoingLengthNative(len);
        sendBytesNative(bOff, len);
    }

    public static byte getCurrentStateNative() {
        return state;
    }

    /** Every context may use the APDU object here. */
    public static void checkAPDUObjectAccess() {
    }

    public static byte getCLAChannel() {
        return getChannel();
    }

    public static boolean isCommandChainingCLANative() {
        return (cla & 0x10) != 0;
    }

    public static boolean isSecureMessagingCLANative() {
        return (cla & 0x40) == 0 ? (cla & 0x0C) != 0 : (cla & 0x20) != 0;
    }

    public static boolean isISOInterindustryCLANative() {
        return (cla & 0x80) == 0;
    }

    public static short getOffsetCdataNative() {
        return HEADER;
    }

    public static short getIncomingLengthNative() {
        return lc;
    }

    public static byte getProtocol() {
        return APDU.PROTOCOL_MEDIA_DEFAULT | APDU.PROTOCOL_T0;
    }

    public static short getInBlockSize() {
        return IN_BLOCK_T0;
    }

    public static short getOutBlockSize() {
        return OUT_BLOCK_T0;
    }

    /** Sends the NULL procedure byte; refused once setOutgoingNoChaining has been called. */
    public static void waitExtension() {
        if (noChaining) {
            APDUException.throwIt(ILLEGAL_USE);
        }
        procedureBytes.write(NULL_PROCEDURE_BYTE);
    }
}
