// Stands in for the chip VM's CAP component reader and linker, which the installer's natives reach
// during LOAD: it reads a component (u2 size, then its info) from the load buffer (g_buffer) across
// LOAD blocks, copies it into its image in persistent memory (Class, Method, Export), builds the
// static field image from the Static Field component, links the Method image from the Reference
// Location component, and reads the tag of the component that follows. A reader returns
// (next offset << 8) | next tag once the component and that tag are read, else -1.
package com.sun.javacard.installer;

import java.io.ByteArrayOutputStream;

import com.sun.javacard.impl.PackageMgr;
import com.sun.javacard.impl.PersistentMemory;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;

public final class CapLinker {

    private static final int SIZE_HI = 0, SIZE_LO = 1, INFO = 2, NEXT_TAG = 3;

    private static int phase;
    private static int size;
    private static final ByteArrayOutputStream info = new ByteArrayOutputStream();
    /** Size of the last component read. */
    private static int lastSize;

    private static int constantPool;
    private static int methods;
    private static int referenceCount;

    private CapLinker() {
    }

    /** A new load file: no component in progress. */
    public static void init() {
        phase = SIZE_HI;
        size = 0;
        info.reset();
    }

    /** Reads from g_buffer[off..end) into the component; @return the new offset. */
    private static int read(int off, int end) {
        byte[] buf = Component.g_buffer;
        while (off < end && phase != NEXT_TAG) {
            if (phase == SIZE_HI) {
                size = (buf[off++] & 0xFF) << 8;
                phase = SIZE_LO;
            } else if (phase == SIZE_LO) {
                size |= buf[off++] & 0xFF;
                info.reset();
                phase = INFO;
            } else {
                int n = Math.min(end - off, size - info.size());
                info.write(buf, off, n);
                off += n;
            }
            if (phase == INFO && info.size() == size) {
                lastSize = size;
                phase = NEXT_TAG;
                return -off - 1;
            }
        }
        return off;
    }

    /** @return (off << 8) | tag if the tag is in the block, else -1; the next component starts. */
    private static int nextTag(int off, int end) {
        if (off >= end) {
            return -1;
        }
        phase = SIZE_HI;
        return (off + 1) << 8 | (Component.g_buffer[off] & 0xFF);
    }

    /** @return the component's info once it is read, else null; offsets in and out through pos[0] */
    private static byte[] component(int[] pos, int end) {
        if (phase == NEXT_TAG) {
            return null;
        }
        int r = read(pos[0], end);
        if (r >= 0) {
            pos[0] = r;
            return null;
        }
        pos[0] = -r - 1;
        return info.toByteArray();
    }

    // ---- a component copied into its image ----

    public static int copy(int image, short off, short end) {
        int[] pos = {off};
        byte[] c = component(pos, end);
        if (c != null && image != 0 && c.length == PersistentMemory.blockSize(image)) {
            PersistentMemory.write(image, 0, c, 0, c.length);
        }
        return phase == NEXT_TAG ? nextTag(pos[0], end) : -1;
    }

    public static short lastSize() {
        return (short) lastSize;
    }

    // ---- Static Field component ----

    /**
     * Builds the static field image: the references (arrays of array_init first, then null), the
     * default values (zero), then the non-default values. Each array is a block [type][u2 count]
     * [values] owned by the package, and its reference goes into the image.
     */
    public static int staticFields(short off, short end, int image, byte context) {
        int[] pos = {off};
        byte[] c = component(pos, end);
        if (c != null) {
            try {
                int p = 0;
                int imageSize = u2(c, p);
                referenceCount = u2(c, p + 2);
                int arrays = u2(c, p + 4);
                p += 6;
                if (arrays > referenceCount || imageSize != PersistentMemory.blockSize(image)) {
                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                }
                for (int i = 0; i < arrays; i++) {
                    int count = u2(c, p + 1);
                    int array = PersistentMemory.allocate(3 + count);
                    if (array == 0) {
                        ISOException.throwIt(ISO7816.SW_FILE_FULL);
                    }
                    PersistentMemory.write(array, 0, c, p, 3 + count);
                    short ref = PersistentMemory.addReference(array, PackageMgr.g_newPackageIdentifier);
                    PersistentMemory.writeShort(image, 2 * i, ref);
                    p += 3 + count;
                }
                int defaults = u2(c, p);
                int values = u2(c, p + 2);
                p += 4;
                if (2 * referenceCount + defaults + values != imageSize || p + values != c.length) {
                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                }
                if (values > 0) {
                    PersistentMemory.write(image, 2 * referenceCount + defaults, c, p, values);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
        }
        return phase == NEXT_TAG ? nextTag(pos[0], end) : -1;
    }

    public static short referenceCount() {
        return (short) referenceCount;
    }

    // ---- Reference Location component ----

    public static void linkInit(int cp, int method) {
        constantPool = cp;
        methods = method;
    }

    /**
     * Once the component is read, links the Method image: each operand that is a 1-byte constant
     * pool index is checked against the pool; each 2-byte index is replaced by the reference the
     * resolved pool entry holds (u2 count, then per entry u1 tag, u1 extra, u2 reference). The
     * offsets are distances, from the start of the Method component's info, 255 meaning 255 more.
     *
     * @return true once the component is read and linked
     */
    public static boolean link(short off, short end) {
        int[] pos = {off};
        byte[] c = component(pos, end);
        if (c == null) {
            return false;
        }
        try {
            int count = constantPool == 0 ? 0 : PersistentMemory.readShort(constantPool, 0) & 0xFFFF;
            int methodSize = PersistentMemory.blockSize(methods);
            int p = 0;
            for (int width = 1; width <= 2; width++) {
                int n = u2(c, p);
                p += 2;
                int at = 0;
                for (int i = 0; i < n; i++) {
                    int d = c[p + i] & 0xFF;
                    at += d;
                    if (d == 255) {
                        continue;
                    }
                    if (at + width > methodSize) {
                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                    }
                    int index = width == 1 ? PersistentMemory.readByte(methods, at) & 0xFF
                            : PersistentMemory.readShort(methods, at) & 0xFFFF;
                    if (index >= count) {
                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                    }
                    if (width == 2) {
                        PersistentMemory.writeShort(methods, at,
                                PersistentMemory.readShort(constantPool, 2 + index * 4 + 2));
                    }
                }
                p += n;
            }
            if (p != c.length) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
        init();
        return true;
    }

    private static int u2(byte[] b, int i) {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }
}
