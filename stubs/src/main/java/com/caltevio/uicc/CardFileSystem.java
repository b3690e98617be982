// Stands in for the UICC operating system's file system (ETSI TS 102 221, administration as in
// TS 102 222): the MF, DFs, ADFs with their AIDs, transparent, linear fixed and cyclic EFs with
// their life cycle status, the bytes they hold, and the commands on them. Two file contexts use
// it: the ME's (the terminal's file commands) and the framework's, which the applets' file views
// (FileView, AdminFileView, SIMView) push and pull through UICCNativeMethods. The files the card
// holds at issuance are the file.N settings of the card profile.
package com.caltevio.uicc;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import host.CardProfile;

public final class CardFileSystem {

    /** Indexes of the file context (as FileManager lays it out). */
    public static final int DF = 0, EF = 1, ADF = 2, RECORD = 4, INSTALL_TAG = 5;
    public static final short NONE = (short) 0xFFFF;

    /** File kinds; for EFs the file descriptor byte of TS 102 221. */
    static final int KIND_DF = 0x38, TRANSPARENT = 0x01, LINEAR_FIXED = 0x02, CYCLIC = 0x06;
    static final byte ACTIVATED = 0x05, DEACTIVATED = 0x04;

    /** Reason codes (the same for UICCException, TS 102 241, and SIMViewException, GSM 03.19). */
    public static final short NO_EF_SELECTED = 1, COMMAND_INCOMPATIBLE = 2, FILE_NOT_FOUND = 4,
            REF_DATA_INVALIDATED = 6, OUT_OF_FILE_BOUNDARIES = 7, OUT_OF_RECORD_BOUNDARIES = 8,
            RECORD_NOT_FOUND = 9, INVALID_MODE = 10, PATTERN_NOT_FOUND = 11, MAX_VALUE_REACHED = 12,
            FILE_EXISTS = 16, NOT_ENOUGH_MEMORY_SPACE = 17, INVALID_DATA = 18;

    /** A failed file operation with its reason code. */
    public static final class Error extends RuntimeException {
        public final short reason;

        public Error(short reason) {
            super("file system reason " + reason);
            this.reason = reason;
        }
    }

    static final class Node {
        int kind;
        int fid;
        byte[] aid;
        short parent;
        int sfi;
        byte lcs = ACTIVATED;
        byte[] data;
        int recordLength;
        List<byte[]> records;
    }

    private static final List<Node> nodes = new ArrayList<>();
    /** The ME's file context and the framework's (the views'). */
    public static final short[] me = new short[6];
    public static final short[] framework = new short[6];

    private CardFileSystem() {
    }

    // ---------------------------------------------------------------- loading and power-up

    /** Loads the issuance files at the first use; at each power-up the ME's context is the MF. */
    public static synchronized void powerUp() {
        if (nodes.isEmpty()) {
            load();
        }
        reset(me);
        reset(framework);
    }

    private static void reset(short[] ctx) {
        ctx[DF] = 0;
        ctx[EF] = NONE;
        ctx[ADF] = NONE;
        ctx[3] = 0;
        ctx[RECORD] = 0;
    }

    private static void ensureLoaded() {
        if (nodes.isEmpty()) {
            powerUp();
        }
    }

    private static void load() {
        Node mf = new Node();
        mf.kind = KIND_DF;
        mf.fid = 0x3F00;
        mf.parent = NONE;
        nodes.add(mf);
        int n = 0;
        for (String[] f : CardProfile.files()) {
            n++;
            if (f == null) {
                continue; // a gap in the numbering
            }
            try {
                String[] path = f[0].split("/");
                short parent = 0;
                for (int i = 0; i < path.length - 1; i++) {
                    int fid = Integer.parseInt(path[i], 16);
                    parent = i == 0 && fid == 0x3F00 ? 0 : child(parent, fid, i == 0);
                    if (parent == NONE) {
                        throw new IllegalStateException("no DF " + path[i]);
                    }
                }
                Node node = new Node();
                node.fid = Integer.parseInt(path[path.length - 1], 16);
                node.parent = parent;
                int next = 2;
                switch (f[1]) {
                case "df":
                    node.kind = KIND_DF;
                    break;
                case "adf":
                    node.kind = KIND_DF;
                    node.aid = hex(f[2]);
                    next = 3;
                    break;
                case "transparent":
                    node.kind = TRANSPARENT;
                    node.data = fill(Integer.parseInt(f[2]), f.length > 3 && !f[3].contains("=") ? hex(f[3]) : new byte[0]);
                    next = f.length > 3 && !f[3].contains("=") ? 4 : 3;
                    break;
                case "linear":
                case "cyclic":
                    node.kind = f[1].equals("linear") ? LINEAR_FIXED : CYCLIC;
                    node.recordLength = Integer.parseInt(f[2]);
                    node.records = new ArrayList<>();
                    int count = Integer.parseInt(f[3]);
                    next = 4;
                    for (int r = 0; r < count; r++) {
                        boolean given = next < f.length && !f[next].contains("=");
                        node.records.add(fill(node.recordLength, given ? hex(f[next++]) : new byte[0]));
                    }
                    break;
                default:
                    throw new IllegalStateException("unknown file type " + f[1]);
                }
                for (; next < f.length; next++) {
                    if (f[next].startsWith("sfi=")) {
                        node.sfi = Integer.parseInt(f[next].substring(4), 16);
                    } else {
                        throw new IllegalStateException("unknown field " + f[next]);
                    }
                }
                nodes.add(node);
            } catch (RuntimeException e) {
                throw new IllegalStateException("card profile: file." + n + ": " + e.getMessage(), e);
            }
        }
    }

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    private static byte[] fill(int size, byte[] content) {
        if (content.length > size) {
            throw new IllegalStateException("content longer than the file");
        }
        byte[] b = new byte[size];
        Arrays.fill(b, (byte) 0xFF);
        System.arraycopy(content, 0, b, 0, content.length);
        return b;
    }

    // ---------------------------------------------------------------- the tree

    private static Node node(short index) {
        return index == NONE || (index & 0xFFFF) >= nodes.size() ? null : nodes.get(index & 0xFFFF);
    }

    /** The child of parent with this FID (ADFs too if withAdf: they are reached by AID), or NONE. */
    private static short child(short parent, int fid, boolean withAdf) {
        for (int i = 1; i < nodes.size(); i++) {
            Node c = nodes.get(i);
            if (c != null && c.parent == parent && c.fid == fid && (withAdf || c.aid == null)) {
                return (short) i;
            }
        }
        return NONE;
    }

    private static boolean isDf(Node n) {
        return n.kind == KIND_DF;
    }

    /** The ADF the node lies under (itself if it is one), or NONE for the MF tree. */
    private static short adfOf(short index) {
        for (short i = index; i != NONE; i = nodes.get(i).parent) {
            if (nodes.get(i).aid != null) {
                return i;
            }
        }
        return NONE;
    }

    /** @return the index of the ADF whose AID begins with these bytes (partial AID), or -1 */
    public static short adfIndex(byte[] aid, int off, int len) {
        ensureLoaded();
        for (int i = 1; i < nodes.size(); i++) {
            Node n = nodes.get(i);
            if (n != null && n.aid != null && len >= 5 && len <= n.aid.length
                    && Arrays.equals(n.aid, 0, len, aid, off, off + len)) {
                return (short) i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- SELECT

    /**
     * Selects by FID from the context's current DF (TS 102 221 8.4.1): 3F00 the MF, 7FFF the
     * current ADF, the current DF, a child of it, its parent, or a DF beside it. Access 1 confines
     * the result to the context's ADF, 2 to the MF tree, 0 leaves it free.
     */
    public static short selectFid(short[] ctx, int fid, int access) {
        ensureLoaded();
        short cur = ctx[DF];
        short found = NONE;
        if (fid == 0x3F00) {
            found = 0;
        } else if (fid == 0x7FFF) {
            found = ctx[ADF];
        } else if (node(cur) != null && node(cur).fid == fid) {
            found = cur;
        } else {
            found = child(cur, fid, false);
            Node c = node(cur);
            if (found == NONE && c != null && c.parent != NONE) {
                found = nodes.get(c.parent).fid == fid ? c.parent : child(c.parent, fid, false);
                if (found != NONE && !isDf(nodes.get(found))) {
                    found = NONE;
                }
            }
        }
        return enter(ctx, found, access);
    }

    /** Selects by path: from the MF (fromMf) or from the current DF, FIDs of 2 bytes each. */
    public static short selectPath(short[] ctx, byte[] path, int off, int len, boolean fromMf, int access) {
        ensureLoaded();
        if (len < 2 || len % 2 != 0) {
            throw new Error(INVALID_DATA);
        }
        short at = fromMf ? 0 : ctx[DF];
        for (int i = 0; i < len && at != NONE; i += 2) {
            int fid = ((path[off + i] & 0xFF) << 8) | (path[off + i + 1] & 0xFF);
            if (fid == 0x7FFF && i == 0) {
                at = ctx[ADF];
            } else if (!isDf(nodes.get(at))) {
                at = NONE;
            } else {
                at = child(at, fid, false);
            }
        }
        return enter(ctx, at, access);
    }

    /** Selects the ADF with this (partial) AID. */
    public static short selectAid(short[] ctx, byte[] aid, int off, int len) {
        short adf = adfIndex(aid, off, len);
        return enter(ctx, adf == -1 ? NONE : adf, 0);
    }

    /** Selects the EF with this SFI in the current DF. */
    public static short selectSfi(short[] ctx, int sfi, int access) {
        ensureLoaded();
        for (int i = 1; i < nodes.size(); i++) {
            Node n = nodes.get(i);
            if (n != null && n.parent == ctx[DF] && n.sfi == sfi && sfi != 0 && !isDf(n)) {
                return enter(ctx, (short) i, access);
            }
        }
        throw new Error(FILE_NOT_FOUND);
    }

    private static short enter(short[] ctx, short found, int access) {
        if (found == NONE || node(found) == null) {
            throw new Error(FILE_NOT_FOUND);
        }
        short adf = adfOf(found);
        if ((access == 2 && adf != NONE) || (access == 1 && adf != ctx[ADF])) {
            throw new Error(FILE_NOT_FOUND);
        }
        Node n = nodes.get(found);
        if (isDf(n)) {
            ctx[DF] = found;
            ctx[EF] = NONE;
            if (adf != NONE) {
                ctx[ADF] = adf;
            }
        } else {
            ctx[DF] = n.parent;
            ctx[EF] = found;
            if (adf != NONE) {
                ctx[ADF] = adf;
            }
        }
        ctx[RECORD] = 0;
        return found;
    }

    /** @return whether the file is deactivated */
    public static boolean deactivated(short index) {
        return nodes.get(index).lcs == DEACTIVATED;
    }

    /** @return the FCP template of the file (TS 102 221 11.1.1.3) */
    public static byte[] fcp(short index) {
        Node n = nodes.get(index);
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        if (isDf(n)) {
            t.writeBytes(new byte[] { (byte) 0x82, 2, 0x78, 0x21 });
        } else if (n.kind == TRANSPARENT) {
            t.writeBytes(new byte[] { (byte) 0x82, 2, 0x41, 0x21 });
        } else {
            t.writeBytes(new byte[] { (byte) 0x82, 5, (byte) (0x40 | n.kind), 0x21, (byte) (n.recordLength >> 8),
                    (byte) n.recordLength, (byte) n.records.size() });
        }
        t.writeBytes(new byte[] { (byte) 0x83, 2, (byte) (n.fid >> 8), (byte) n.fid });
        if (n.aid != null) {
            t.write(0x84);
            t.write(n.aid.length);
            t.writeBytes(n.aid);
        }
        t.writeBytes(new byte[] { (byte) 0x8A, 1, n.lcs });
        if (!isDf(n)) {
            int size = n.kind == TRANSPARENT ? n.data.length : n.recordLength * n.records.size();
            t.writeBytes(new byte[] { (byte) 0x80, 2, (byte) (size >> 8), (byte) size });
            if (n.sfi != 0) {
                t.writeBytes(new byte[] { (byte) 0x88, 1, (byte) (n.sfi << 3) });
            }
        }
        byte[] v = t.toByteArray();
        byte[] r = new byte[v.length + 2];
        r[0] = 0x62;
        r[1] = (byte) v.length;
        System.arraycopy(v, 0, r, 2, v.length);
        return r;
    }

    // ---------------------------------------------------------------- EF access

    /** The current EF, which must be of the kind (0 for any) and, unless told, activated. */
    private static Node ef(short[] ctx, int kind, boolean evenDeactivated) {
        Node n = node(ctx[EF]);
        if (n == null) {
            throw new Error(NO_EF_SELECTED);
        }
        if (n.lcs == DEACTIVATED && !evenDeactivated) {
            throw new Error(REF_DATA_INVALIDATED);
        }
        boolean record = n.kind == LINEAR_FIXED || n.kind == CYCLIC;
        if ((kind == TRANSPARENT && n.kind != TRANSPARENT) || (kind == LINEAR_FIXED && !record)
                || (kind == CYCLIC && n.kind != CYCLIC)) {
            throw new Error(COMMAND_INCOMPATIBLE);
        }
        return n;
    }

    public static void readBinary(short[] ctx, int offset, byte[] dst, int dstOff, int len) {
        Node n = ef(ctx, TRANSPARENT, false);
        if (offset < 0 || len < 0 || offset + len > n.data.length) {
            throw new Error(OUT_OF_FILE_BOUNDARIES);
        }
        System.arraycopy(n.data, offset, dst, dstOff, len);
    }

    public static void updateBinary(short[] ctx, int offset, byte[] src, int srcOff, int len) {
        Node n = ef(ctx, TRANSPARENT, false);
        if (offset < 0 || len < 0 || offset + len > n.data.length) {
            throw new Error(OUT_OF_FILE_BOUNDARIES);
        }
        System.arraycopy(src, srcOff, n.data, offset, len);
    }

    /** @return the size of the current transparent EF */
    public static int binarySize(short[] ctx) {
        return ef(ctx, TRANSPARENT, false).data.length;
    }

    /** @return the number of records of the current record EF */
    public static int recordCount(short[] ctx) {
        return ef(ctx, LINEAR_FIXED, false).records.size();
    }

    /** @return the record length of the current record EF */
    public static int recordLength(short[] ctx) {
        return ef(ctx, LINEAR_FIXED, false).recordLength;
    }

    /**
     * The record number a record access names: mode 2 next, 3 previous (both move the record
     * pointer), 4 absolute (number 0: the current record).
     */
    private static int record(short[] ctx, Node n, int number, int mode) {
        int count = n.records.size();
        int ptr = ctx[RECORD];
        int r;
        switch (mode) {
        case 2:
            r = ptr == 0 ? 1 : ptr + 1;
            if (r > count) {
                if (n.kind != CYCLIC) {
                    throw new Error(RECORD_NOT_FOUND);
                }
                r = 1;
            }
            ctx[RECORD] = (short) r;
            return r;
        case 3:
            r = ptr == 0 ? count : ptr - 1;
            if (r < 1) {
                if (n.kind != CYCLIC) {
                    throw new Error(RECORD_NOT_FOUND);
                }
                r = count;
            }
            ctx[RECORD] = (short) r;
            return r;
        case 4:
            r = number == 0 ? ptr : number;
            if (r < 1 || r > count) {
                throw new Error(RECORD_NOT_FOUND);
            }
            return r;
        default:
            throw new Error(INVALID_MODE);
        }
    }

    public static void readRecord(short[] ctx, int number, int mode, int offset, byte[] dst, int dstOff, int len) {
        Node n = ef(ctx, LINEAR_FIXED, false);
        byte[] rec = n.records.get(record(ctx, n, number, mode) - 1);
        if (offset < 0 || len < 0 || offset + len > rec.length) {
            throw new Error(OUT_OF_RECORD_BOUNDARIES);
        }
        System.arraycopy(rec, offset, dst, dstOff, len);
    }

    /** Updates a record; a cyclic file is written in mode 3 only, its oldest record becoming record 1. */
    public static void updateRecord(short[] ctx, int number, int mode, int offset, byte[] src, int srcOff, int len) {
        Node n = ef(ctx, LINEAR_FIXED, false);
        if (offset < 0 || len < 0 || offset + len > n.recordLength) {
            throw new Error(OUT_OF_RECORD_BOUNDARIES);
        }
        if (n.kind == CYCLIC) {
            if (mode != 3) {
                throw new Error(INVALID_MODE);
            }
            byte[] oldest = n.records.remove(n.records.size() - 1);
            System.arraycopy(src, srcOff, oldest, offset, len);
            n.records.add(0, oldest);
            ctx[RECORD] = 1;
            return;
        }
        System.arraycopy(src, srcOff, n.records.get(record(ctx, n, number, mode) - 1), offset, len);
    }

    /**
     * Searches the records of the current EF for the pattern, from record start (0: the current
     * one) forward or backward, at any position from offset in each record (TS 102 221 SEARCH
     * RECORD, simple search: offset 0). The record pointer goes to the first record found.
     *
     * @return the numbers of the records that hold the pattern, in search order
     */
    public static int[] search(short[] ctx, int start, boolean forward, int offset, byte[] p, int pOff, int pLen) {
        Node n = ef(ctx, LINEAR_FIXED, false);
        int count = n.records.size();
        int from = start == 0 ? ctx[RECORD] : start;
        if (from < 1 || from > count) {
            throw new Error(RECORD_NOT_FOUND);
        }
        if (offset < 0 || pLen < 1 || offset + pLen > n.recordLength) {
            throw new Error(OUT_OF_RECORD_BOUNDARIES);
        }
        List<Integer> found = new ArrayList<>();
        for (int r = from; r >= 1 && r <= count; r += forward ? 1 : -1) {
            byte[] rec = n.records.get(r - 1);
            for (int i = offset; i + pLen <= rec.length; i++) {
                if (Arrays.equals(rec, i, i + pLen, p, pOff, pOff + pLen)) {
                    found.add(r);
                    break;
                }
            }
        }
        if (!found.isEmpty()) {
            ctx[RECORD] = (short) (int) found.get(0);
        }
        return found.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * GSM SEEK of the current record EF: mode 0 from the first record forward, 1 from the last
     * backward, 2 from the next forward, 3 from the previous backward.
     *
     * @return the number of the first record that holds the pattern, now the current record
     */
    public static int seek(short[] ctx, int mode, byte[] p, int pOff, int pLen) {
        int count = recordCount(ctx);
        int ptr = ctx[RECORD];
        int from = mode == 0 ? 1 : mode == 1 ? count : mode == 2 ? ptr + 1 : (ptr == 0 ? count : ptr - 1);
        int[] found = from < 1 || from > count ? new int[0] : search(ctx, from, (mode & 1) == 0, 0, p, pOff, pLen);
        if (found.length == 0) {
            throw new Error(PATTERN_NOT_FOUND);
        }
        return found[0];
    }

    /**
     * INCREASE of the current cyclic EF: record 1 plus the value (unsigned, right-aligned) is
     * written as the new record 1.
     *
     * @return the new record followed by the value added
     */
    public static byte[] increase(short[] ctx, byte[] value, int off, int len) {
        Node n = ef(ctx, CYCLIC, false);
        if (len < 1 || len > n.recordLength) {
            throw new Error(OUT_OF_RECORD_BOUNDARIES);
        }
        byte[] next = n.records.get(0).clone();
        int carry = 0;
        for (int i = 0; i < next.length; i++) {
            int pos = next.length - 1 - i;
            int add = i < len ? value[off + len - 1 - i] & 0xFF : 0;
            int s = (next[pos] & 0xFF) + add + carry;
            next[pos] = (byte) s;
            carry = s >> 8;
        }
        if (carry != 0) {
            throw new Error(MAX_VALUE_REACHED);
        }
        n.records.remove(n.records.size() - 1);
        n.records.add(0, next);
        ctx[RECORD] = 1;
        byte[] r = Arrays.copyOf(next, next.length + len);
        System.arraycopy(value, off, r, next.length, len);
        return r;
    }

    /** Sets the life cycle status of the current EF (or of the current DF if no EF is selected). */
    public static void setActivated(short[] ctx, boolean activated) {
        Node n = node(ctx[EF]);
        if (n == null) {
            n = node(ctx[DF]);
        }
        n.lcs = activated ? ACTIVATED : DEACTIVATED;
    }

    // ---------------------------------------------------------------- administration (TS 102 222)

    /**
     * CREATE FILE in the current DF from an FCP template (62 ..): 82 file descriptor (41
     * transparent; 42 linear fixed, 46 cyclic with record length and number of records; 38 DF),
     * 83 FID, 80 size (transparent), 84 AID (ADF), 88 SFI, 8A life cycle status.
     */
    public static short create(short[] ctx, byte[] fcp, int off, int len) {
        ensureLoaded();
        byte[][] t = parseFcp(fcp, off, len);
        if (t[0x02] == null || t[0x03] == null || t[0x03].length != 2) {
            throw new Error(INVALID_DATA);
        }
        Node n = new Node();
        n.parent = ctx[DF];
        n.fid = ((t[0x03][0] & 0xFF) << 8) | (t[0x03][1] & 0xFF);
        if (n.fid == 0x3F00 || n.fid == 0x7FFF || n.fid == 0xFFFF || child(n.parent, n.fid, true) != NONE) {
            throw new Error(FILE_EXISTS);
        }
        int fd = t[0x02][0] & 0xBF;
        if (fd == KIND_DF) {
            n.kind = KIND_DF;
            n.aid = t[0x04];
        } else if (fd == TRANSPARENT && t[0x00] != null) {
            n.kind = TRANSPARENT;
            n.data = fill(number(t[0x00]), new byte[0]);
        } else if ((fd == LINEAR_FIXED || fd == CYCLIC) && t[0x02].length == 5) {
            n.kind = fd;
            n.recordLength = ((t[0x02][2] & 0xFF) << 8) | (t[0x02][3] & 0xFF);
            n.records = new ArrayList<>();
            for (int r = 0; r < (t[0x02][4] & 0xFF); r++) {
                n.records.add(fill(n.recordLength, new byte[0]));
            }
        } else {
            throw new Error(INVALID_DATA);
        }
        if (t[0x08] != null && t[0x08].length == 1) {
            n.sfi = (t[0x08][0] & 0xFF) >> 3;
        }
        if (t[0x0A] != null && t[0x0A].length == 1 && t[0x0A][0] == DEACTIVATED) {
            n.lcs = DEACTIVATED;
        }
        nodes.add(n);
        short index = (short) (nodes.size() - 1);
        enter(ctx, index, 0);
        return index;
    }

    /** DELETE FILE: the child of the current DF with this FID, and all under it. */
    public static void delete(short[] ctx, int fid) {
        ensureLoaded();
        short target = ctx[DF] != NONE && node(ctx[DF]).fid == fid ? NONE : child(ctx[DF], fid, true);
        if (target == NONE || target == 0) {
            throw new Error(FILE_NOT_FOUND);
        }
        for (int i = 1; i < nodes.size(); i++) {
            for (short a = (short) i; a != NONE && nodes.get(a) != null; a = nodes.get(a).parent) {
                if (a == target) {
                    nodes.set(i, null);
                    break;
                }
            }
        }
        // kept as empty slots: indexes held by contexts stay those of the same files
        if (node(ctx[EF]) == null) {
            ctx[EF] = NONE;
        }
    }

    /** RESIZE FILE: the transparent EF of the FCP's 83 in the current DF takes the size of its 80. */
    public static void resize(short[] ctx, byte[] fcp, int off, int len) {
        ensureLoaded();
        byte[][] t = parseFcp(fcp, off, len);
        if (t[0x03] == null || t[0x03].length != 2 || t[0x00] == null) {
            throw new Error(INVALID_DATA);
        }
        short index = child(ctx[DF], ((t[0x03][0] & 0xFF) << 8) | (t[0x03][1] & 0xFF), false);
        if (index == NONE) {
            throw new Error(FILE_NOT_FOUND);
        }
        Node n = nodes.get(index);
        if (n.kind != TRANSPARENT) {
            throw new Error(COMMAND_INCOMPATIBLE);
        }
        int old = n.data.length;
        n.data = Arrays.copyOf(n.data, number(t[0x00]));
        if (n.data.length > old) {
            Arrays.fill(n.data, old, n.data.length, (byte) 0xFF);
        }
    }

    private static int number(byte[] v) {
        int r = 0;
        for (byte b : v) {
            r = (r << 8) | (b & 0xFF);
        }
        return r;
    }

    /** The values of the one-byte-tag TLVs 80 to 8F inside an FCP template 62, by tag & 0x1F. */
    private static byte[][] parseFcp(byte[] b, int off, int len) {
        if (len < 2 || b[off] != 0x62 || (b[off + 1] & 0xFF) > len - 2) {
            throw new Error(INVALID_DATA);
        }
        byte[][] t = new byte[32][];
        int end = off + 2 + (b[off + 1] & 0xFF);
        for (int i = off + 2; i < end;) {
            int tag = b[i] & 0xFF;
            if (i + 1 >= end) {
                throw new Error(INVALID_DATA);
            }
            int l = b[i + 1] & 0xFF;
            if (i + 2 + l > end) {
                throw new Error(INVALID_DATA);
            }
            if ((tag & 0xE0) == 0x80) {
                t[tag & 0x1F] = Arrays.copyOfRange(b, i + 2, i + 2 + l);
            }
            i += 2 + l;
        }
        return t;
    }

    // ---------------------------------------------------------------- events

    /**
     * Called after the ME (or a remote entity) has updated a file: the hook of the toolkit's
     * EVENT_EXTERNAL_FILE_UPDATE. The file is given by its index; {@link #path} and
     * {@link #aidOf} describe it; the CAT runtime gets its path from 3F00 (3F00 7FFF ... under an
     * ADF) and the ADF's AID.
     */
    public static void onExternalFileUpdate(short file, int offset, int length) {
        byte[] p = path(file);
        if (aidOf(file) != null) {
            byte[] full = new byte[p.length + 2];
            full[0] = 0x3F;
            System.arraycopy(p, 0, full, 2, p.length);
            p = full;
        }
        CatRuntime.fileUpdated(aidOf(file), p);
    }

    /** @return the FIDs from the MF (or from the ADF, 7FFF first) down to the file */
    public static byte[] path(short index) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> fids = new ArrayList<>();
        for (short i = index; i != NONE; i = nodes.get(i).parent) {
            Node n = nodes.get(i);
            fids.add(0, n.aid != null ? 0x7FFF : n.fid);
            if (n.aid != null) {
                break;
            }
        }
        for (int f : fids) {
            out.write(f >> 8);
            out.write(f);
        }
        return out.toByteArray();
    }

    /** @return the AID of the ADF the file lies under, or null */
    public static byte[] aidOf(short index) {
        short adf = adfOf(index);
        return adf == NONE ? null : nodes.get(adf).aid.clone();
    }
}
