// Stands in, minimally, for the native TLV buffers 21 and 22 of uicc.system.HandlerBuilder (ETSI
// TS 102 241): the bytes appended to a built handler, held in the array the builder hands over,
// and read back whole. Only what the admin file view needs (its FCP comes from such a handler);
// the toolkit runtime's TLV engine covers these buffers in full and replaces this class.
package com.caltevio.uicc;

import uicc.toolkit.ToolkitException;

final class HandlerBuilderBuffer {

    private static byte[] buffer;
    private static int capacity;
    private static int length;

    private HandlerBuilderBuffer() {
    }

    static void check(byte id) {
        if (id != 21 && id != 22) {
            throw new IllegalStateException("TLV buffer " + id + ": not in this stand-in");
        }
    }

    static void use(byte[] array, short cap) {
        buffer = array;
        capacity = cap;
        length = 0;
    }

    static void clear() {
        length = 0;
    }

    static void append(byte[] src, short off, short len) {
        if (length + len > capacity) {
            ToolkitException.throwIt((short) 1); // HANDLER_OVERFLOW
        }
        System.arraycopy(src, off, buffer, length, len);
        length += len;
    }

    static short length() {
        return (short) length;
    }

    static short copy(byte[] dst, short off, short len) {
        if (len > length) {
            ToolkitException.throwIt((short) 3); // OUT_OF_TLV_BOUNDARIES
        }
        System.arraycopy(buffer, 0, dst, off, len);
        return (short) (off + len);
    }
}
