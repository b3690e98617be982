// Stands in for the chip VM's staged write of an Export image entry (ExportComponent natives): the
// shorts of one class entry are written into a temporary buffer at entry offsets, then copied into
// persistent memory at the entry's address in one step.
package com.sun.javacard.installer;

import com.sun.javacard.impl.PersistentMemory;

public final class ExportComponentHost {

    private static final byte[] temporary = new byte[4 + 2 * 255 * 2];

    private ExportComponentHost() {
    }

    public static void writeShortTemporarily(short offset, short value) {
        temporary[offset] = (byte) (value >> 8);
        temporary[offset + 1] = (byte) value;
    }

    public static void commitTemporaryWriting(int address, short length) {
        PersistentMemory.write(address, 0, temporary, 0, length);
    }
}
