// Stands in for the chip's TLV engine of the toolkit runtime: the handler buffers that
// com.caltevio.uicc.TLVManager and the sim.toolkit handlers reach by buffer identifier (16 ENVELOPE,
// 17 ENVELOPE response, 18 proactive command, 19 TERMINAL RESPONSE, 20 internal, 21/22 the
// HandlerBuilder's edit and BER-TLV handlers, kept in the array the builder hands over), each a
// list of simple TLVs (ETSI TS 102 223 annex C: 1-byte tag, length in 1 byte or 81 xx); the search
// (tags compared without the comprehension-required bit), value reads of the last TLV found and the
// appends (ETSI TS 102 241 ViewHandler / EditHandler / BERTLV handlers).
package com.caltevio.uicc;

import java.util.Arrays;

public final class CatTlv {

    // ToolkitException reasons (ETSI TS 102 241 / GSM 03.19)
    static final short HANDLER_OVERFLOW = 1;
    static final short UNAVAILABLE_ELEMENT = 3;
    static final short OUT_OF_TLV_BOUNDARIES = 4;
    static final short BAD_INPUT_PARAMETER = 5;

    /** The buffer capacity of the runtime's own handlers. */
    static final int CAPACITY = 255;

    /** One handler buffer. */
    static final class Buffer {
        byte[] data = new byte[CAPACITY];
        int offset;
        int capacity = CAPACITY;
        int length;
        /** Offset (from offset) of the tag of the last TLV found, or -1. */
        int current = -1;
        /** The BER-TLV tag of a BER handler. */
        byte tag;

        void set(byte[] src, int off, int len) {
            if (len > capacity) {
                CatRuntime.fail(HANDLER_OVERFLOW);
            }
            System.arraycopy(src, off, data, offset, len);
            length = len;
            current = -1;
        }

        void clear() {
            length = 0;
            current = -1;
        }

        byte[] bytes() {
            return Arrays.copyOfRange(data, offset, offset + length);
        }

        int at(int i) {
            return data[offset + i] & 0xFF;
        }

        /** Offset of the length field of the TLV at tlv; the value follows it. */
        int valueOffset(int tlv) {
            return tlv + (at(tlv + 1) == 0x81 ? 3 : 2);
        }

        int valueLength(int tlv) {
            return at(tlv + 1) == 0x81 ? at(tlv + 2) : at(tlv + 1);
        }

        /** @return the offset of the occurrence-th TLV of the tag (CR bit ignored), or -1 */
        int find(byte tag, int occurrence) {
            int n = 0;
            for (int i = 0; i + 1 < length; i = valueOffset(i) + valueLength(i)) {
                if ((at(i) & 0x7F) == (tag & 0x7F) && ++n == occurrence) {
                    return i;
                }
            }
            return -1;
        }

        void append(byte[] src, int off, int len) {
            if (length + len > capacity) {
                CatRuntime.fail(HANDLER_OVERFLOW);
            }
            System.arraycopy(src, off, data, offset + length, len);
            length += len;
        }

        void appendTLV(byte tag, byte[]... parts) {
            int n = 0;
            for (byte[] p : parts) {
                n += p.length;
            }
            byte[] head = n > 127 ? new byte[] { tag, (byte) 0x81, (byte) n } : new byte[] { tag, (byte) n };
            if (length + head.length + n > capacity) {
                CatRuntime.fail(HANDLER_OVERFLOW);
            }
            append(head, 0, head.length);
            for (byte[] p : parts) {
                append(p, 0, p.length);
            }
        }
    }

    private static final Buffer[] buffers = new Buffer[23];

    private CatTlv() {
    }

    static synchronized Buffer buffer(byte id) {
        if (id < 16 || id > 22) {
            CatRuntime.fail(BAD_INPUT_PARAMETER);
        }
        if (buffers[id] == null) {
            buffers[id] = new Buffer();
        }
        return buffers[id];
    }

    /** The HandlerBuilder's array becomes the storage of buffers 21 and 22, with this capacity. */
    static void useArray(byte[] array, short capacity) {
        for (byte id = 21; id <= 22; id++) {
            Buffer b = buffer(id);
            b.data = array;
            b.offset = 0;
            b.capacity = Math.min(capacity, array.length);
            b.clear();
        }
    }

    private static Buffer found(byte id) {
        Buffer b = buffer(id);
        if (b.current < 0) {
            CatRuntime.fail(UNAVAILABLE_ELEMENT);
        }
        return b;
    }

    private static void checkValueRange(Buffer b, int valueOffset, int len) {
        if (valueOffset < 0 || len < 0 || valueOffset + len > b.valueLength(b.current)) {
            CatRuntime.fail(OUT_OF_TLV_BOUNDARIES);
        }
    }

    private static int compare(byte[] a, int aOff, byte[] c, int cOff, int len) {
        for (int i = 0; i < len; i++) {
            int d = (a[aOff + i] & 0xFF) - (c[cOff + i] & 0xFF);
            if (d != 0) {
                return d < 0 ? -1 : 1;
            }
        }
        return 0;
    }

    // ---- ViewHandler ----

    static short getLength(byte id) {
        return (short) buffer(id).length;
    }

    static short copy(byte id, byte[] dst, short dstOff, short len) {
        Buffer b = buffer(id);
        if (len > b.length) {
            CatRuntime.fail(OUT_OF_TLV_BOUNDARIES);
        }
        System.arraycopy(b.data, b.offset, dst, dstOff, len);
        return (short) (dstOff + len);
    }

    /** @return 0 not found, 1 found with the CR bit set, 2 found without it */
    static byte findTLV(byte id, byte tag, byte occurrence) {
        if (occurrence < 1) {
            CatRuntime.fail(BAD_INPUT_PARAMETER);
        }
        Buffer b = buffer(id);
        int i = b.find(tag, occurrence);
        b.current = i;
        return (byte) (i < 0 ? 0 : ((b.at(i) & 0x80) != 0 ? 1 : 2));
    }

    static short getValueLength(byte id) {
        Buffer b = found(id);
        return (short) b.valueLength(b.current);
    }

    static byte getValueByte(byte id, short off) {
        Buffer b = found(id);
        checkValueRange(b, off, 1);
        return b.data[b.offset + b.valueOffset(b.current) + off];
    }

    static short getValueShort(byte id, short off) {
        Buffer b = found(id);
        checkValueRange(b, off, 2);
        int v = b.offset + b.valueOffset(b.current) + off;
        return (short) (((b.data[v] & 0xFF) << 8) | (b.data[v + 1] & 0xFF));
    }

    static short copyValue(byte id, short valOff, byte[] dst, short dstOff, short len) {
        Buffer b = found(id);
        checkValueRange(b, valOff, len);
        System.arraycopy(b.data, b.offset + b.valueOffset(b.current) + valOff, dst, dstOff, len);
        return (short) (dstOff + len);
    }

    static byte compareValue(byte id, short valOff, byte[] cmp, short cmpOff, short len) {
        Buffer b = found(id);
        checkValueRange(b, valOff, len);
        return (byte) compare(b.data, b.offset + b.valueOffset(b.current) + valOff, cmp, cmpOff, len);
    }

    private static Buffer findOrFail(byte id, byte tag, byte occurrence) {
        if (findTLV(id, tag, occurrence) == 0) {
            CatRuntime.fail(UNAVAILABLE_ELEMENT);
        }
        return buffer(id);
    }

    static short findAndCopyValue(byte id, byte tag, byte[] dst, short dstOff) {
        Buffer b = findOrFail(id, tag, (byte) 1);
        return copyValue(id, (short) 0, dst, dstOff, (short) b.valueLength(b.current));
    }

    static short findAndCopyValue(byte id, byte tag, byte occurrence, short valOff, byte[] dst, short dstOff, short len) {
        findOrFail(id, tag, occurrence);
        return copyValue(id, valOff, dst, dstOff, len);
    }

    static byte findAndCompareValue(byte id, byte tag, byte[] cmp, short cmpOff) {
        Buffer b = findOrFail(id, tag, (byte) 1);
        return compareValue(id, (short) 0, cmp, cmpOff, (short) b.valueLength(b.current));
    }

    static byte findAndCompareValue(byte id, byte tag, byte occurrence, short valOff, byte[] cmp, short cmpOff, short len) {
        findOrFail(id, tag, occurrence);
        return compareValue(id, valOff, cmp, cmpOff, len);
    }

    static short getCapacity(byte id) {
        return (short) buffer(id).capacity;
    }

    // ---- EditHandler ----

    static void clear(byte id) {
        buffer(id).clear();
    }

    static void appendArray(byte id, byte[] src, short off, short len) {
        if (off < 0 || len < 0 || off + len > src.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        buffer(id).append(src, off, len);
    }

    static void appendTLV(byte id, byte tag, byte[]... parts) {
        buffer(id).appendTLV(tag, parts);
    }

    static byte[] slice(byte[] src, short off, short len) {
        if (off < 0 || len < 0 || off + len > src.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return Arrays.copyOfRange(src, off, off + len);
    }

    static byte[] bytes(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = (byte) v[i];
        }
        return r;
    }

    static byte[] shortBytes(short v) {
        return bytes(v >> 8, v);
    }

    // ---- BER-TLV handlers ----

    static byte getTag(byte id) {
        return buffer(id).tag;
    }

    static void setTag(byte id, byte tag) {
        buffer(id).tag = tag;
    }

    /** The size of the BER-TLV: tag, length and the TLV list. */
    static short getSize(byte id) {
        int n = buffer(id).length;
        return (short) (1 + (n > 127 ? 2 : 1) + n);
    }
}
