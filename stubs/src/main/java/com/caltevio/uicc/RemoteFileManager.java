// Stands in for the UICC OS's remote file management executor (ETSI TS 102 226 RFM) behind the
// native UICCNativeMethods.process_ota_command, and for the OTA buffer it leaves its results in
// (copy_array_from_ota_buffer), which a CAT_TP segment with no SDU buffer is written to
// (copy_array_to_ota_buffer): the commands of an RFM script (SELECT, READ/UPDATE BINARY and
// RECORD, SEARCH RECORD, INCREASE, CREATE/DELETE/RESIZE FILE, ACTIVATE/DEACTIVATE FILE) run on the
// card's file system (CardFileSystem) in a file context of their own, through the terminal's file
// command decoder (host.Terminal.fileCommand); the files they update make the refresh information.
package com.caltevio.uicc;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Terminal;

public final class RemoteFileManager {

    /** process_ota_command modes: run the commands, the output's length, the refresh information. */
    static final byte RUN = 2, OUTPUT_LENGTH = 3, REFRESH = 4;

    /** TS 102 223 REFRESH qualifier: file change notification; FF: no REFRESH. */
    static final int FILE_CHANGE_NOTIFICATION = 0x01, NO_REFRESH = 0xFF;

    /** The remote file management's file context. */
    private static final short[] rfm = new short[6];
    /** The OTA buffer: the refresh information after a script ([qualifier][length][file list]). */
    private static byte[] otaBuffer = new byte[0];
    private static int outputLength;

    private RemoteFileManager() {
    }

    /**
     * mode 2: runs the commands at buffer[offset..offset+length) (each header, P3 and, but for READ
     * BINARY/RECORD and GET RESPONSE whose P3 is Le, P3 bytes of data), stopping after the first
     * that does not end in 9000, 91xx or 61xx, and writes at buffer[0] the number of commands run,
     * the last one's status word and its data; returns that output's length, 0 if no command.
     * mode 3: that length again. mode 4: writes the refresh information to the OTA buffer and
     * returns its length.
     */
    public static short processOtaCommand(byte[] buffer, byte mode, short offset, short length) {
        switch (mode) {
        case RUN:
            return run(buffer, offset, length);
        case OUTPUT_LENGTH:
            return (short) outputLength;
        case REFRESH:
            return (short) otaBuffer.length;
        default:
            return 0;
        }
    }

    public static short copyFromOtaBuffer(short from, byte[] dst, short dstOff, short length) {
        System.arraycopy(otaBuffer, from, dst, dstOff, length);
        return (short) (dstOff + length);
    }

    /** Writes length bytes of src at otaOffset of the OTA buffer, which grows to take them. */
    public static short copyToOtaBuffer(byte[] src, short srcOff, short otaOffset, short length) {
        if (otaOffset + length > otaBuffer.length) {
            otaBuffer = Arrays.copyOf(otaBuffer, otaOffset + length);
        }
        System.arraycopy(src, srcOff, otaBuffer, otaOffset, length);
        return (short) (otaOffset + length);
    }

    private static short run(byte[] buffer, int offset, int length) {
        List<byte[]> commands = new ArrayList<>();
        for (int i = offset, end = offset + length; i + 5 <= end;) {
            int ins = buffer[i + 1] & 0xFF;
            boolean le = ins == 0xB0 || ins == 0xB2 || ins == 0xC0;
            int n = 5 + (le ? 0 : buffer[i + 4] & 0xFF);
            commands.add(Arrays.copyOfRange(buffer, i, Math.min(i + n, end)));
            i += n;
        }
        rfm[CardFileSystem.DF] = 0;
        rfm[CardFileSystem.EF] = CardFileSystem.NONE;
        rfm[CardFileSystem.ADF] = CardFileSystem.NONE;
        rfm[3] = 0;
        rfm[CardFileSystem.RECORD] = 0;
        List<byte[]> updated = new ArrayList<>();
        int count = 0;
        byte[] last = null;
        for (byte[] c : commands) {
            byte[] r = Terminal.fileCommand(c, rfm);
            last = r != null ? r : new byte[] { 0x6D, 0x00 };
            count++;
            int sw1 = last[last.length - 2] & 0xFF;
            int ins = c[1] & 0xFF;
            if (sw1 == 0x90 && (ins == 0xD6 || ins == 0xDC || ins == 0x32)) {
                byte[] path = CardFileSystem.path(rfm[CardFileSystem.EF]);
                if (updated.stream().noneMatch(p -> Arrays.equals(p, path))) {
                    updated.add(path);
                }
            }
            if (sw1 != 0x90 && sw1 != 0x91 && sw1 != 0x61) {
                break;
            }
        }
        ByteArrayOutputStream refresh = new ByteArrayOutputStream();
        if (updated.isEmpty()) {
            refresh.write(NO_REFRESH);
            refresh.write(0);
        } else {
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            list.write(updated.size());
            updated.forEach(list::writeBytes);
            refresh.write(FILE_CHANGE_NOTIFICATION);
            refresh.write(list.size());
            refresh.writeBytes(list.toByteArray());
        }
        otaBuffer = refresh.toByteArray();
        if (last == null) {
            outputLength = 0;
            return 0;
        }
        buffer[0] = (byte) count;
        buffer[1] = last[last.length - 2];
        buffer[2] = last[last.length - 1];
        System.arraycopy(last, 0, buffer, 3, last.length - 2);
        outputLength = 1 + last.length;
        return (short) outputLength;
    }
}
