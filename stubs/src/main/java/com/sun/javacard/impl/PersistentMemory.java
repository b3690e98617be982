// Stands in for the chip's persistent memory as the VM's loader and linker use it: a byte heap at
// int addresses with a first-fit allocator, each block owned by the package being loaded when it
// was allocated; the component images of each package (Class, Method, Static Field, Export), its
// exception table, the reference table (reference number -> address, package), the memory figures
// of that heap and the cumulative memory limit of an install. A package's blocks and references
// are freed when it is removed, or, for a load that was abandoned, at the next INSTALL [for load].
package com.sun.javacard.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;

public final class PersistentMemory {

    /** Size of the heap for load files. */
    static final int SIZE = 64 * 1024;
    /** Address of the heap's first byte: address 0 means "none". */
    static final int BASE = 0x10000;

    private static final byte[] mem = new byte[SIZE];
    /** Blocks in use: address -> {size, owner package}. */
    private static final TreeMap<Integer, int[]> blocks = new TreeMap<>();
    /** Reference table: reference number n is entry n - 1, {address, package}; null once freed. */
    private static final List<int[]> references = new ArrayList<>();
    /** Per package: the images setComponentInfoForPkg recorded, slot -> {address, size}. */
    private static final Map<Byte, int[][]> images = new TreeMap<>();
    /** Per package: the address of the Method image whose exception handlers the VM uses. */
    private static final Map<Byte, Integer> exceptionTables = new TreeMap<>();

    /** Cumulative memory limit of the install in progress (-1 none) and the heap in use at its start. */
    private static int limit = -1;
    private static int usedAtMark;

    private PersistentMemory() {
    }

    // ---- heap ----

    private static int used() {
        int n = 0;
        for (int[] b : blocks.values()) {
            n += b[0];
        }
        return n;
    }

    public static int free() {
        return SIZE - used();
    }

    /** @return the address of a new zeroed block of size bytes, or 0 if none is left or the limit is reached */
    public static int allocate(int size) {
        if (size <= 0 || (limit >= 0 && used() - usedAtMark + size > limit)) {
            return 0;
        }
        int at = BASE;
        for (Map.Entry<Integer, int[]> e : blocks.entrySet()) {
            if (e.getKey() - at >= size) {
                break;
            }
            at = e.getKey() + e.getValue()[0];
        }
        if (at + size > BASE + SIZE) {
            return 0;
        }
        Arrays.fill(mem, at - BASE, at - BASE + size, (byte) 0);
        blocks.put(at, new int[] {size, PackageMgr.g_newPackageIdentifier});
        return at;
    }

    /** The index in mem of address + index, which must lie in an allocated block. */
    private static int at(int address, int index, int length) {
        int a = address + index;
        Map.Entry<Integer, int[]> b = blocks.floorEntry(a);
        if (b == null || a + length > b.getKey() + b.getValue()[0]) {
            throw new IllegalStateException("persistent memory: no block at " + Integer.toHexString(a));
        }
        return a - BASE;
    }

    /** @return the size of the block at address */
    public static int blockSize(int address) {
        int[] b = blocks.get(address);
        return b == null ? 0 : b[0];
    }

    public static byte readByte(int address, int index) {
        return mem[at(address, index, 1)];
    }

    public static short readShort(int address, int index) {
        int i = at(address, index, 2);
        return (short) (((mem[i] & 0xFF) << 8) | (mem[i + 1] & 0xFF));
    }

    public static void writeByte(int address, int index, byte value) {
        mem[at(address, index, 1)] = value;
    }

    public static void writeShort(int address, int index, short value) {
        int i = at(address, index, 2);
        mem[i] = (byte) (value >> 8);
        mem[i + 1] = (byte) value;
    }

    public static void write(int address, int index, byte[] src, int off, int len) {
        if (len > 0) {
            System.arraycopy(src, off, mem, at(address, index, len), len);
        }
    }

    // ---- references ----

    /** @return the new reference number (1 on), or 0 if the table is full */
    public static short addReference(int address, byte pkgID) {
        if (references.size() >= Short.MAX_VALUE) {
            return 0;
        }
        references.add(new int[] {address, pkgID});
        return (short) references.size();
    }

    public static int getReference(short ref) {
        int[] r = ref < 1 || ref > references.size() ? null : references.get(ref - 1);
        if (r == null) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
        return r[0];
    }

    // ---- packages ----

    public static void setComponentInfo(byte pkgID, int slot, int address, short size) {
        images.computeIfAbsent(pkgID, k -> new int[4][])[slot] = new int[] {address, size};
    }

    /** @return the address of the image in the slot (0 Class, 1 Method, 2 Static Field, 3 Export), or 0 */
    public static int image(byte pkgID, int slot) {
        int[][] i = images.get(pkgID);
        return i == null || i[slot] == null ? 0 : i[slot][0];
    }

    /** @return true if the package came in by LOAD (the VM holds its images) */
    public static boolean isLoaded(byte pkgID) {
        return images.containsKey(pkgID);
    }

    public static void setExceptionTable(byte pkgID, int methodImage) {
        exceptionTables.put(pkgID, methodImage);
    }

    /** Frees the blocks, images, exception table and references of the package. */
    public static void removePackage(byte pkgID) {
        blocks.values().removeIf(b -> b[1] == pkgID);
        images.remove(pkgID);
        exceptionTables.remove(pkgID);
        for (int i = 0; i < references.size(); i++) {
            int[] r = references.get(i);
            if (r != null && r[1] == pkgID) {
                references.set(i, null);
            }
        }
    }

    /** Frees what loads that never reached the package table left behind. */
    public static void freeAbandonedLoads() {
        PackageEntry[] table = PackageMgr.getPackageEntry();
        List<Byte> owners = new ArrayList<>();
        for (int[] b : blocks.values()) {
            owners.add((byte) b[1]);
        }
        owners.addAll(images.keySet());
        for (Iterator<Byte> it = owners.iterator(); it.hasNext();) {
            byte p = it.next();
            if (p < 0 || p >= table.length || table[p] == null) {
                removePackage(p);
            }
        }
    }

    // ---- memory limit of an install ----

    /** From now on, at most size more bytes may be allocated; a negative size lifts the limit. */
    public static void setLimit(int size) {
        limit = size;
        usedAtMark = used();
    }
}
