// Stands in for the chip's runtime natives of com.sun.javacard.impl.NativeMethods that start-up and
// dispatch reach: the channel table (4 contact channels, each with a context and a status), the
// applets implicitly selectable on them (install parameter CF), the current and previous context,
// transient clearing, transactions, the card profile and the call of an applet class's install
// method.
package com.sun.javacard.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import host.CardProfile;
import javacard.framework.APDUHost;
import javacard.framework.JCSystem;
import javacard.framework.JCSystemHost;

public final class NativeMethodsHost {

    /** The runtime's (system) context. */
    static final byte RUNTIME = 1;
    /** Channel context: open, no applet selected. */
    static final byte NO_APPLET = 127;
    /** Channel context: closed. */
    static final byte CLOSED = (byte) 0xFF;
    static final int CHANNELS = 4;

    // channel status
    private static final byte STATUS_CLOSED = 0;
    private static final byte STATUS_OPEN = 2;
    private static final byte STATUS_OPEN_MS = 3;

    private static final byte[] channelContext = new byte[CHANNELS];
    private static final byte[] channelStatus = new byte[CHANNELS];
    /** The applet context a channel last held, for the deselect that follows. */
    private static final byte[] lastApplet = new byte[CHANNELS];
    private static byte current = RUNTIME;
    private static byte previous = RUNTIME;

    private NativeMethodsHost() {
    }

    /** Power-up: every channel closed but the basic channel, open with no applet; runtime context. */
    public static void reset() {
        for (int ch = 0; ch < CHANNELS; ch++) {
            channelContext[ch] = ch == 0 ? NO_APPLET : CLOSED;
            channelStatus[ch] = ch == 0 ? STATUS_OPEN : STATUS_CLOSED;
            lastApplet[ch] = NO_APPLET;
        }
        current = RUNTIME;
        previous = RUNTIME;
    }

    private static boolean isAppletContext(byte ctx) {
        return ctx >= 0 && ctx < AppletMgr.APPS_MAX;
    }

    // ---- contexts ----

    public static byte getCurrentContext() {
        return current;
    }

    public static byte getPreviousContext() {
        return previous;
    }

    /**
     * The toolkit applet the toolkit registry calls that follow act for (the remote manager applet
     * registering its event for a caller, HTTPS admin): the context becomes its own.
     */
    public static void setCurrentToolkitIndex(byte value) {
        setCurrentSpace(value);
    }

    /** A context switch: the current context becomes the previous one; no applet means the runtime. */
    public static void setCurrentSpace(byte context) {
        previous = current;
        current = isAppletContext(context) ? context : RUNTIME;
    }

    // ---- channels ----

    public static boolean setChannelContext(byte channel, byte context, boolean multiselected) {
        if (channel < 0 || channel >= CHANNELS) {
            return false;
        }
        if (isAppletContext(channelContext[channel]) && channelContext[channel] != context) {
            lastApplet[channel] = channelContext[channel];
        }
        channelContext[channel] = context;
        channelStatus[channel] = context == CLOSED ? STATUS_CLOSED : (multiselected ? STATUS_OPEN_MS : STATUS_OPEN);
        return true;
    }

    public static byte getChannelContext(byte channel) {
        return channel < 0 || channel >= CHANNELS ? CLOSED : channelContext[channel];
    }

    /** The logical channels of the contact interface: the channel table's. */
    public static byte getTotalContactChannels() {
        return CHANNELS;
    }

    /** The logical channels of the contactless interface: the channel table has none. */
    public static byte getTotalContactlessChannels() {
        return 0;
    }

    public static byte getChannelStatus(byte channel) {
        return channel < 0 || channel >= CHANNELS ? STATUS_CLOSED : channelStatus[channel];
    }

    /**
     * @return the context's selection status: bit 01 it is selected on a channel, bit 02 on more
     *         than one, bit 04 on a channel other than the one of the command in process (a
     *         security domain that processes a command is selected on that channel)
     */
    public static byte getContextStatus(byte context) {
        int n = 0;
        int status = 0;
        for (int ch = 0; ch < CHANNELS; ch++) {
            if (channelContext[ch] == context) {
                n++;
                status |= ch == APDUHost.getChannel() ? 0 : 4;
            }
        }
        return (byte) (status | (n == 0 ? 0 : (n == 1 ? 1 : 3)));
    }

    public static byte getCurrentlySelectedChannel() {
        return APDUHost.getChannel();
    }

    // ---- implicit selection (install parameter CF: b7 contact, b8 contactless interface, b5-b1 the
    // channel). The contactless interface of the host (the HCI stand-in's card emulation) reaches
    // applets through their HCI listeners, not through logical channels of the runtime: it has
    // none. ----

    private static final byte CONTACT = 0x40;
    private static final byte[] implicitSelected = new byte[CHANNELS];

    static {
        java.util.Arrays.fill(implicitSelected, AppletMgr.APP_NULL);
    }

    /** @return the applet implicitly selectable on the channel of the interface (CF bits), or -1 */
    public static byte getImplicitSelectedAppIndex(byte cardInterface, byte channel) {
        return cardInterface == CONTACT && channel >= 0 && channel < CHANNELS ? implicitSelected[channel]
                : AppletMgr.APP_NULL;
    }

    /** Makes the applet (-1: none) implicitly selectable on the interface and channel of the CF byte. */
    public static void setImplicitSelectWithCfTag(byte appID, short cf) {
        if ((cf & CONTACT) != 0 && (cf & 0x1F) < CHANNELS) {
            byte old = implicitSelected[cf & 0x1F];
            JCSystemHost.journal(() -> implicitSelected[cf & 0x1F] = old);
            implicitSelected[cf & 0x1F] = appID;
        }
    }

    /** A deleted applet is implicitly selectable nowhere. */
    static void implicitSelectionRemoved(byte appID) {
        for (int ch = 0; ch < CHANNELS; ch++) {
            if (implicitSelected[ch] == appID) {
                setImplicitSelectWithCfTag(AppletMgr.APP_NULL, (short) (CONTACT | ch));
            }
        }
    }

    // ---- transients ----

    /**
     * eventCode 1 (reset): clears every CLEAR_ON_RESET and CLEAR_ON_DESELECT array. eventCode 2
     * (deselect on the channel): clears the CLEAR_ON_DESELECT arrays of the applet selected on the
     * channel (or, if none is now, of the one it last held), unless it is still selected on
     * another channel.
     */
    public static void clearTransientObjs(byte channel, byte eventCode) {
        if (eventCode == 1) {
            JCSystemHost.clear(JCSystem.CLEAR_ON_RESET, o -> true);
            JCSystemHost.clear(JCSystem.CLEAR_ON_DESELECT, o -> true);
        } else if (eventCode == 2 && channel >= 0 && channel < CHANNELS) {
            byte ctx = isAppletContext(channelContext[channel]) ? channelContext[channel] : lastApplet[channel];
            lastApplet[channel] = NO_APPLET;
            for (int ch = 0; ch < CHANNELS; ch++) {
                if (ch != channel && channelContext[ch] == ctx) {
                    return;
                }
            }
            JCSystemHost.clear(JCSystem.CLEAR_ON_DESELECT, o -> o == ctx);
        }
    }

    /** Forgets the transient arrays of contexts whose applet entry is gone. */
    public static void clearInvalidTransientReferences() {
        JCSystemHost.forget(o -> o != RUNTIME && AppletMgrHost.isNullEntry((byte) o));
    }

    // ---- transactions ----

    public static void beginTransactionNative() {
        JCSystemHost.beginTransaction();
    }

    public static void commitTransactionNative() {
        JCSystemHost.commitTransaction();
    }

    public static void abortTransactionNative() {
        JCSystemHost.abortTransaction();
    }

    // ---- install ----

    /**
     * Runs the static install(byte[], short, byte) of the applet class that the install address
     * stands for, in the context appID (the parameter names of the native are not these). In a ROM
     * package the address is the class number of the card profile; in a loaded package it is an
     * install method offset of its Applet component, whose class AID names the class in the
     * profile's class table (the JVM runs the load file's classes in place of its bytecode).
     */
    public static void callInstall(short address, byte appID, byte[] buf, short off, byte len, byte pkgId) {
        Method install = PersistentMemory.isLoaded(pkgId)
                ? CardProfile.loadFileInstallMethod(appletClassAID(pkgId, address))
                : CardProfile.installMethod(address);
        byte savedCurrent = current;
        byte savedPrevious = previous;
        setCurrentSpace(appID);
        try {
            install.invoke(null, buf, off, len);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new IllegalStateException(t);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            current = savedCurrent;
            previous = savedPrevious;
        }
    }

    /** @return the AID of the applet class of the loaded package whose install method is at address */
    private static byte[] appletClassAID(byte pkgId, short address) {
        PackageEntry p = PackageMgr.getPackage(pkgId);
        for (int i = 0; i < p.appletCount; i++) {
            if (p.applets[i].installMethodAddr == address) {
                byte[] aid = new byte[16];
                return java.util.Arrays.copyOf(aid, p.applets[i].getAppletAIDByte(aid, (short) 0));
            }
        }
        throw new IllegalStateException("no applet class at install method offset " + address);
    }

    public static short getCardProfile(byte[] val, short type) {
        return CardProfile.record(type, val);
    }

    public static byte[] t0InitAPDUBuffer() {
        return APDUHost.buffer();
    }

    // ---- memory figures ----

    /** The chip's RAM for transient arrays, which CLEAR_ON_RESET and CLEAR_ON_DESELECT share. */
    static final int TRANSIENT_RAM = 8192;

    /** The JVM's free heap stands for the chip's free persistent memory. */
    private static long persistentFree() {
        Runtime rt = Runtime.getRuntime();
        return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
    }

    public static short E2P_Available() {
        return (short) Math.min(Short.MAX_VALUE, persistentFree());
    }

    /** Writes the free persistent memory as two shorts, high part first. */
    public static void availableEEPROM(short[] buffer, short offset) {
        int free = (int) Math.min(Integer.MAX_VALUE, persistentFree());
        buffer[offset] = (short) (free >>> 16);
        buffer[offset + 1] = (short) free;
    }

    public static short rtr_Available() {
        return (short) Math.max(0, TRANSIENT_RAM - JCSystemHost.transientBytes());
    }

    public static short dtr_Available() {
        return rtr_Available();
    }

    // ---- object deletion: the JVM's collector frees what nothing references ----

    public static boolean initializeGC() {
        return true;
    }

    public static byte markAppletRoots() {
        return 0;
    }

    public static boolean markStaticRoots(byte clyp, short clypLimit, boolean lockTable) {
        return true;
    }

    public static boolean markNonRootObjects() {
        return true;
    }

    public static boolean doGC() {
        System.gc();
        return true;
    }

    // ---- memory accounting of an install (Installer.processInstallForInstall): counted in the
    // persistent memory whose allocations setCumulativeMemorySizeLimit limits (PersistentMemory);
    // the JVM's heap, which holds the applets' objects, moves with its collector and counts none ----

    /** Persistent memory in use when the installer began counting an install's usage. */
    private static int usageMark;

    public static void setCalculatingInitialMemoryUsage() {
        usageMark = PersistentMemory.SIZE - PersistentMemory.free();
    }

    /** @return the persistent memory taken since setCalculatingInitialMemoryUsage */
    public static int getCalculatedInitialMemoryUsage() {
        return Math.max(0, PersistentMemory.SIZE - PersistentMemory.free() - usageMark);
    }

    // ---- loading and linking a load file (Installer, the CAP components): persistent memory and
    // the VM's component reader and linker, in PersistentMemory and installer.CapLinker ----

    /** The free bytes of the persistent memory that load files take. */
    public static int E2P_Available_Int() {
        return PersistentMemory.free();
    }

    public static int allocate(short size) {
        return PersistentMemory.allocate(size & 0xFFFF);
    }

    /** The next INSTALL [for load]: frees what an abandoned load left, lifts any install's limit. */
    public static void comp_init() {
        PersistentMemory.freeAbandonedLoads();
        PersistentMemory.setLimit(-1);
        com.sun.javacard.installer.CapLinker.init();
    }

    /** (image address, offset of the next byte, end of the data) */
    public static int comp_process(int image, short offset, short end) {
        return com.sun.javacard.installer.CapLinker.copy(image, offset, end);
    }

    public static short comp_getCompSize() {
        return com.sun.javacard.installer.CapLinker.lastSize();
    }

    public static void SFcomp_init() {
    }

    /** (offset of the next byte, end of the data, static field image, package context) */
    public static int SFcomp_process(short offset, short end, int image, byte context) {
        return com.sun.javacard.installer.CapLinker.staticFields(offset, end, image, context);
    }

    public static short SFcomp_getReferenceCount() {
        return com.sun.javacard.installer.CapLinker.referenceCount();
    }

    /** (constant pool image, Method image) */
    public static void ReferenceLocationComponent_init(int constantPool, int methods) {
        com.sun.javacard.installer.CapLinker.linkInit(constantPool, methods);
    }

    /** (offset of the next byte, end of the data) */
    public static boolean ReferenceLocationComponent_process(short offset, short end) {
        return com.sun.javacard.installer.CapLinker.link(offset, end);
    }

    public static byte readByte(int address, short index) {
        return PersistentMemory.readByte(address, index);
    }

    public static short readShort(int address, short index) {
        return PersistentMemory.readShort(address, index);
    }

    public static void writeByteNonAtomic(int address, short index, byte value) {
        PersistentMemory.writeByte(address, index, value);
    }

    public static void writeShortNonAtomic(int address, short index, short value) {
        PersistentMemory.writeShort(address, index, value);
    }

    /** @return destOffset + length */
    public static short copyBytes(byte[] src, short srcOffset, int dest, short destOffset, short length) {
        PersistentMemory.write(dest, destOffset, src, srcOffset, length);
        return (short) (destOffset + length);
    }

    /** Writes between streamWriteReset and streamWriteFlush are held back, then made in order. */
    private static final java.util.List<int[]> streamWrites = new java.util.ArrayList<>();

    public static void streamWriteReset() {
        streamWrites.clear();
    }

    /** (address, index, value) */
    public static void streamWriteByteNonAtomic(int address, short index, byte value) {
        streamWrites.add(new int[] {1, address, index, value});
    }

    /** (address, index, value) */
    public static void streamWriteShortNonAtomic(int address, short index, short value) {
        streamWrites.add(new int[] {2, address, index, value});
    }

    public static void streamWriteFlush() {
        for (int[] w : streamWrites) {
            if (w[0] == 1) {
                PersistentMemory.writeByte(w[1], w[2], (byte) w[3]);
            } else {
                PersistentMemory.writeShort(w[1], w[2], (short) w[3]);
            }
        }
        streamWrites.clear();
    }

    /** (package identifier): the exception handlers of the package's Method image. */
    public static void addExcTable(byte pkgID) {
        PersistentMemory.setExceptionTable(pkgID, PersistentMemory.image(pkgID, 1));
    }

    /** (address, package identifier) @return the reference number, 0 if the table is full */
    public static short addReferenceAddress(int address, byte pkgID) {
        return PersistentMemory.addReference(address, pkgID);
    }

    public static int getReferenceAddress(short ref) {
        return PersistentMemory.getReference(ref);
    }

    /** (package identifier, slot 0 Class, 1 Method, 2 Static Field, 3 Export, image, size) */
    public static void setComponentInfoForPkg(byte pkgID, byte slot, int image, short size) {
        PersistentMemory.setComponentInfo(pkgID, slot, image, size);
    }

    /** @return the Export image of the package, 0 if it has none in persistent memory */
    public static int getPackageExportComponent(byte pkgID) {
        return PersistentMemory.image(pkgID, 3);
    }

    public static void setCumulativeMemorySizeLimit(int size) {
        PersistentMemory.setLimit(size);
    }

    /** @return the package of the security domain class: the issuer security domain's (applet index 1) */
    public static byte getSecurityDomainPackageID() {
        return PackageMgr.getPkgIdForContext(AppletMgrHost.getContext((byte) 1));
    }

    // ---- package deletion (GarbageCollector.deletePackage): the VM frees the package's code,
    // static fields and export references in three steps. A ROM package's classes are host
    // classes; a loaded package's images and references go in the first step. ----

    public static void removePackage1(byte pkgID) {
        PersistentMemory.removePackage(pkgID);
    }

    public static void removePackage2(byte pkgID) {
    }

    public static void removePackage3(byte pkgID, byte clearRefTables) {
    }

    // The host keeps no object ownership, heap or install marks: these have nothing to do.

    public static void setJCREentry(Object elm, boolean createSubCmd) {
    }

    public static void setObjectContext(Object opr, byte contextFlags) {
    }

    public static void setInstallFlag(boolean value) {
    }

    public static void setCardInitialized() {
    }

    /**
     * Lifts the limit of the supply current the package's applets may draw: the host draws no
     * supply current and limits none.
     */
    public static void setPkgDisableCurrLimitation(byte pkgContext) {
    }

    // ---- array argument check (crypto and biometry APIs) and BCD conversions
    // (lorvozo.framework.math.BCDUtil): unsigned numbers of up to 8 bytes,
    // packed BCD two digits a byte, the most significant first. Results are written at the
    // output offset in the fewest bytes (at least one); the length is returned. ----

    private static final int BCD_MAX_BYTES = 8;

    /** (array, offset, length): the VM's bounds check of an API's array arguments. */
    public static void checkArrayArgs(byte[] array, short offset, short length) {
        if (offset < 0 || length < 0 || offset + length > array.length) {
            throw new ArrayIndexOutOfBoundsException(offset + length);
        }
    }

    /** (buffer): the VM's scratch for big numbers; the host needs none. */
    public static void setMathBuffer(byte[] buffer) {
    }

    public static short convertToHex(byte[] bcda, short bcda_offset, short bcda_len, byte[] hexa,
            short hexa_offset) {
        if (bcda_len <= 0 || bcda_len > BCD_MAX_BYTES
                || !isBCDFormat(bcda, bcda_offset, bcda_len)) {
            throw new ArithmeticException("BCDUtil.convertToHex: not a BCD number of 1..8 bytes");
        }
        java.math.BigInteger v = new java.math.BigInteger(
                toHexString(bcda, bcda_offset, bcda_len));
        return putMinimal(v.toByteArray(), hexa, hexa_offset);
    }

    public static short convertToBCD(byte[] hexa, short hexa_offset, short hexa_len, byte[] bcda,
            short bcda_offset) {
        if (hexa_len <= 0 || hexa_len > BCD_MAX_BYTES) {
            throw new ArithmeticException("BCDUtil.convertToBCD: not a number of 1..8 bytes");
        }
        byte[] mag = java.util.Arrays.copyOfRange(hexa, hexa_offset, hexa_offset + hexa_len);
        String digits = new java.math.BigInteger(1, mag).toString();
        if (digits.length() % 2 != 0) {
            digits = "0" + digits;
        }
        byte[] bcd = new byte[digits.length() / 2];
        for (int i = 0; i < bcd.length; i++) {
            bcd[i] = (byte) (((digits.charAt(2 * i) - '0') << 4) | (digits.charAt(2 * i + 1) - '0'));
        }
        System.arraycopy(bcd, 0, bcda, bcda_offset, bcd.length);
        return (short) bcd.length;
    }

    public static boolean isBCDFormat(byte[] hexa, short hexa_offset, short hexa_len) {
        for (int i = hexa_offset; i < hexa_offset + hexa_len; i++) {
            if ((hexa[i] & 0xF0) > 0x90 || (hexa[i] & 0x0F) > 9) {
                return false;
            }
        }
        return true;
    }

    private static String toHexString(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Copies the big-endian number without its leading zero bytes (keeping one). */
    private static short putMinimal(byte[] v, byte[] out, short off) {
        int start = 0;
        while (start < v.length - 1 && v[start] == 0) {
            start++;
        }
        System.arraycopy(v, start, out, off, v.length - start);
        return (short) (v.length - start);
    }
}
