// Stands in for the chip's native telecom layer behind com.caltevio.uicc.UICCNativeMethods: each
// host method delegates to the stand-in of its part: the file system (CardFileSystem), the CAT
// runtime (CatRuntime, CatTlv), and the registry of the SUCI calculator (uicc.usim.suci): the one applet
// registered as the card's SUCI calculator, which registering replaces and deregistering by the
// same applet removes.
package com.caltevio.uicc;

import javacard.framework.AID;
import sim.access.SIMViewException;
import uicc.access.UICCException;
import uicc.toolkit.ViewHandler;
import uicc.usim.suci.SUCICalculator;

public final class UICCNativeMethodsHost {

    private UICCNativeMethodsHost() {
    }

    // SUCI calculator

    private static SUCICalculator suciCalculator;

    public static void registerSUCICalculator(SUCICalculator calculator) {
        suciCalculator = calculator;
        suciContext = com.sun.javacard.impl.NativeMethodsHost.getCurrentContext();
    }

    public static void deregisterSUCICalculator(SUCICalculator calculator) {
        if (suciCalculator == calculator) {
            suciCalculator = null;
        }
    }

    // the SUCI calculator's context, and GET IDENTITY routed to the calculator

    /** The context of the applet that registered the SUCI calculator. */
    private static byte suciContext;

    /**
     * GET IDENTITY (CLA 8X, INS 78, P1 00, TS 31.102; any other P1 is not GET IDENTITY and goes to
     * the runtime) with P2 the identity context 01 (SUCI): the registered SUCI calculator gets the command data in a buffer and returns the length of
     * the SUCI it leaves at the start of it; run in the calculator's context.
     *
     * @return the response (SUCI and status word), or null for a command that is not GET IDENTITY
     */
    public static byte[] getIdentity(byte[] c) {
        if (c.length < 4 || (c[0] & 0xF0) != 0x80 || c[1] != 0x78 || c[2] != 0) {
            return null;
        }
        if (c[3] != 0x01) {
            return new byte[] { 0x6A, (byte) 0x86 };
        }
        if (suciCalculator == null) {
            return new byte[] { 0x69, (byte) 0x85 };
        }
        byte[] buf = new byte[256];
        int lc = c.length > 5 ? Math.min(c[4] & 0xFF, c.length - 5) : 0;
        if (lc > 0) {
            System.arraycopy(c, 5, buf, 0, lc);
        }
        byte saved = com.sun.javacard.impl.NativeMethodsHost.getCurrentContext();
        com.sun.javacard.impl.NativeMethodsHost.setCurrentSpace(suciContext);
        short len;
        try {
            len = suciCalculator.getSUCI(buf, (short) 0, (short) lc);
        } catch (RuntimeException e) {
            return new byte[] { 0x6F, 0x00 };
        } finally {
            com.sun.javacard.impl.NativeMethodsHost.setCurrentSpace(saved);
        }
        byte[] r = java.util.Arrays.copyOf(buf, len + 2);
        r[len] = (byte) 0x90;
        r[len + 1] = 0x00;
        return r;
    }

    /**
     * Whether an applet has set the administrative privilege for its file views
     * (set/resetAdminPriviledge). CardFileSystem enforces no access conditions, so the privilege
     * has nothing to lift there; it is kept as the chip keeps it.
     */
    private static boolean adminPrivilege;

    public static void setAdminPriviledge() {
        adminPrivilege = true;
    }

    public static void resetAdminPriviledge() {
        adminPrivilege = false;
    }

    // file system: the natives of the file views (FileView, AdminFileView, SIMView) over
    // CardFileSystem and its framework context; errors thrown as the calling view's exception.

    /** Whether the last caller was a SIMView (which pushes no context of its own). */
    private static boolean simView;

    private static void fail(CardFileSystem.Error e) {
        if (simView) {
            SIMViewException.throwIt(e.reason);
        }
        UICCException.throwIt(e.reason);
    }

    private static short[] framework() {
        return CardFileSystem.framework;
    }

    public static short select(short fid, byte[] fci, short off, short len, byte access) {
        simView = access == 0;
        try {
            byte[] fcp = CardFileSystem.fcp(CardFileSystem.selectFid(framework(), fid & 0xFFFF, access));
            short n = (short) Math.min(len, fcp.length);
            System.arraycopy(fcp, 0, fci, off, n);
            return (short) (off + n);
        } catch (CardFileSystem.Error e) {
            fail(e);
            return 0;
        }
    }

    public static void select(short fid, byte access) {
        simView = access == 0;
        try {
            CardFileSystem.selectFid(framework(), fid & 0xFFFF, access);
        } catch (CardFileSystem.Error e) {
            fail(e);
        }
    }

    public static void select(byte sfi, byte access) {
        simView = access == 0;
        try {
            CardFileSystem.selectSfi(framework(), sfi & 0x1F, access);
        } catch (CardFileSystem.Error e) {
            fail(e);
        }
    }

    public static short status(byte[] fci, short off, short len) {
        byte[] fcp = CardFileSystem.fcp(framework()[CardFileSystem.DF]);
        short n = (short) Math.min(len, fcp.length);
        System.arraycopy(fcp, 0, fci, off, n);
        return (short) (off + n);
    }

    public static short readBinary(short offset, byte[] dst, short off, short len) {
        try {
            CardFileSystem.readBinary(framework(), offset, dst, off, len);
        } catch (CardFileSystem.Error e) {
            fail(e);
        }
        return (short) (off + len);
    }

    public static void updateBinary(short offset, byte[] src, short off, short len) {
        try {
            CardFileSystem.updateBinary(framework(), offset, src, off, len);
        } catch (CardFileSystem.Error e) {
            fail(e);
        }
    }

    public static short readRecord(short number, byte mode, short offset, byte[] dst, short off, short len) {
        try {
            CardFileSystem.readRecord(framework(), number, mode, offset, dst, off, len);
        } catch (CardFileSystem.Error e) {
            fail(e);
        }
        return (short) (off + len);
    }

    public static void updateRecord(short number, byte mode, short offset, byte[] src, short off, short len) {
        try {
            CardFileSystem.updateRecord(framework(), number, mode, offset, src, off, len);
        } catch (CardFileSystem.Error e) {
            fail(e);
        }
    }

    /**
     * FileView (caller 1): modes 4 forward and 5 backward from the record number, 6 forward from
     * it at the record offset; the numbers found go to resp, their count is returned. SIMView
     * (caller 2, GSM SEEK): modes 0 from the first record forward, 1 from the last backward, 2
     * from the next forward, 3 from the previous backward; returns the record found.
     */
    public static short searchRecord(byte caller, byte mode, short start, short offset, byte[] p, short pOff,
            short pLen, short[] resp, short rOff, short rLen) {
        simView = caller == 2;
        try {
            if (simView) {
                return (short) CardFileSystem.seek(framework(), mode, p, pOff, pLen);
            }
            int[] found = CardFileSystem.search(framework(), start, mode != 5, offset, p, pOff, pLen);
            for (int i = 0; i < found.length && i < rLen; i++) {
                resp[rOff + i] = (short) found[i];
            }
            return (short) found.length;
        } catch (CardFileSystem.Error e) {
            fail(e);
            return 0;
        }
    }

    public static short increase(byte[] value, short off, short len, byte[] resp, short rOff) {
        try {
            byte[] r = CardFileSystem.increase(framework(), value, off, len);
            System.arraycopy(r, 0, resp, rOff, r.length);
            return (short) (rOff + r.length);
        } catch (CardFileSystem.Error e) {
            fail(e);
            return 0;
        }
    }

    public static void deactivateFile(byte caller) {
        simView = caller == 2;
        try {
            CardFileSystem.setActivated(framework(), false);
        } catch (CardFileSystem.Error e) {
            fail(e);
        }
    }

    public static void activateFile(byte caller) {
        simView = caller == 2;
        try {
            CardFileSystem.setActivated(framework(), true);
        } catch (CardFileSystem.Error e) {
            fail(e);
        }
    }

    public static void deleteFile(short fid) {
        try {
            CardFileSystem.delete(framework(), fid & 0xFFFF);
        } catch (CardFileSystem.Error e) {
            fail(e);
        }
    }

    /** The FCP of a created or resized file is the content of the handler's TLV buffer. */
    private static byte[] handlerContent(Object handler) {
        ViewHandler h = (ViewHandler) handler;
        byte[] b = new byte[h.getLength()];
        h.copy(b, (short) 0, (short) b.length);
        return b;
    }

    public static void createFile(Object handler) {
        byte[] fcp = handlerContent(handler);
        try {
            CardFileSystem.create(framework(), fcp, 0, fcp.length);
        } catch (CardFileSystem.Error e) {
            fail(e);
        }
    }

    public static void resizeFile(Object handler) {
        byte[] fcp = handlerContent(handler);
        try {
            CardFileSystem.resize(framework(), fcp, 0, fcp.length);
        } catch (CardFileSystem.Error e) {
            fail(e);
        }
    }

    /** toFramework: the view's context becomes the framework's; otherwise the view takes it back. */
    public static void updateFileContext(boolean toFramework, short[] ctx) {
        simView = false;
        if (toFramework) {
            System.arraycopy(ctx, 0, framework(), 0, 6);
        } else {
            System.arraycopy(framework(), 0, ctx, 0, 6);
        }
    }

    public static void updateRecPointer(boolean toFramework, short[] ctx) {
        simView = false;
        if (toFramework) {
            framework()[CardFileSystem.RECORD] = ctx[CardFileSystem.RECORD];
        } else {
            ctx[CardFileSystem.RECORD] = framework()[CardFileSystem.RECORD];
        }
    }

    public static void updateInstallTag(short tag) {
        simView = false;
        framework()[CardFileSystem.INSTALL_TAG] = tag;
    }

    public static short getADFIndex(byte[] aid, short off, byte len) {
        return CardFileSystem.adfIndex(aid, off, len);
    }

    public static short getADFIndex(AID aid) {
        byte[] b = new byte[16];
        byte len = aid.getBytes(b, (short) 0);
        return CardFileSystem.adfIndex(b, 0, len);
    }

    // toolkit: the CAT runtime (CatRuntime) and the TLV engine of the handler buffers (CatTlv)

    public static void registerToolkitApplet(byte appId, byte[] buf, short off, short len, byte installTag) {
        CatRuntime.registerToolkitApplet(appId, buf, off, len, installTag);
    }

    public static void registerWithoutParam(byte appId) {
        CatRuntime.registerWithoutParam(appId);
    }

    public static void setToolkitInterface(Object applet, byte type, byte appId) {
        CatRuntime.setToolkitInterface(applet, type, appId);
    }

    public static boolean isToolkitApplet(byte ctx) {
        return CatRuntime.isToolkitApplet(ctx);
    }

    public static void setEvent(short event) {
        CatRuntime.setEvent(event);
        CatRuntime.requestAvailable(event);
    }

    public static void setEventList(Object list, short off, short len, boolean shorts) {
        CatRuntime.setEventList(list, off, len, shorts);
    }

    public static void clearEvent(short event) {
        CatRuntime.clearEvent(event);
    }

    public static boolean isEventSet(short event) {
        return CatRuntime.isEventSet(event);
    }

    public static byte initMenuEntry(byte[] text, short off, short len, byte nextAction, boolean help, byte iconQualifier, short icon) {
        return CatRuntime.initMenuEntry(text, off, len, nextAction, help, iconQualifier, icon);
    }

    public static void changeMenuEntry(byte id, byte[] text, short off, short len, byte nextAction, boolean help, byte iconQualifier, short icon) {
        CatRuntime.changeMenuEntry(id, text, off, len, nextAction, help, iconQualifier, icon);
    }

    public static void enableMenuEntry(byte id) {
        CatRuntime.enableMenuEntry(id, true);
    }

    public static void disableMenuEntry(byte id) {
        CatRuntime.enableMenuEntry(id, false);
    }

    public static void setMenuEntryTextAttribute(byte id, byte[] attribute, short off, short len) {
        CatRuntime.setMenuEntryTextAttribute(id, attribute, off, len);
    }

    public static byte allocateTimer() {
        return CatRuntime.allocateTimer();
    }

    public static void releaseTimer(byte id) {
        CatRuntime.releaseTimer(id);
    }

    public static void requestPollInterval(short duration) {
        CatRuntime.requestPollInterval(duration);
    }

    public static short getPollInterval() {
        return CatRuntime.getPollInterval();
    }

    public static byte allocateServiceIdentifier() {
        return CatRuntime.allocateServiceIdentifier();
    }

    public static void releaseServiceIdentifier(byte id) {
        CatRuntime.releaseServiceIdentifier(id);
    }

    public static void registerFileEvent(boolean register, short event, byte[] list, short off, short len, byte[] aid, short aidOff, byte aidLen) {
        CatRuntime.registerFileEvent(register, list, off, len, aid, aidOff, aidLen);
    }

    /** The FileView form: every file of the view's file system (a file list of no files). */
    public static void registerFileEvent(boolean register, short event, boolean noView) {
        CatRuntime.registerFileEvent(register, new byte[1], (short) 0, (short) 1, null, (short) 0, (byte) 0);
    }

    public static void checkCurrentlySelectedOrTriggeredContext() {
        CatRuntime.checkCurrentlySelectedOrTriggeredContext();
    }

    public static boolean check(byte feature) {
        return CatRuntime.check(feature);
    }

    public static boolean check(short feature) {
        return CatRuntime.check(feature);
    }

    public static boolean check(byte[] mask, short off, short len) {
        return CatRuntime.check(mask, off, len);
    }

    public static short getValue(short start, short stop) {
        return CatRuntime.getValue(start, stop);
    }

    public static short copy(short start, byte[] dst, short off, short len) {
        return CatRuntime.copyProfile(start, dst, off, len);
    }

    public static void initHandlerBuffer(byte id) {
        CatRuntime.initHandlerBuffer(id);
    }

    public static void saveReferenceOfInternalTLVBuffer(byte[] array, short capacity) {
        CatTlv.useArray(array, capacity);
    }

    public static short getLength(byte id) {
        return CatTlv.getLength(id);
    }

    public static short copy(byte id, byte[] dst, short off, short len) {
        return CatTlv.copy(id, dst, off, len);
    }

    public static byte findTLV(byte id, byte tag, byte occurrence) {
        return CatTlv.findTLV(id, tag, occurrence);
    }

    public static short getValueLength(byte id) {
        return CatTlv.getValueLength(id);
    }

    public static byte getValueByte(byte id, short off) {
        return CatTlv.getValueByte(id, off);
    }

    public static short getValueShort(byte id, short off) {
        return CatTlv.getValueShort(id, off);
    }

    public static short copyValue(byte id, short valOff, byte[] dst, short dstOff, short len) {
        return CatTlv.copyValue(id, valOff, dst, dstOff, len);
    }

    public static byte compareValue(byte id, short valOff, byte[] cmp, short cmpOff, short len) {
        return CatTlv.compareValue(id, valOff, cmp, cmpOff, len);
    }

    public static short findAndCopyValue(byte id, byte tag, byte[] dst, short dstOff) {
        return CatTlv.findAndCopyValue(id, tag, dst, dstOff);
    }

    public static short findAndCopyValue(byte id, byte tag, byte occurrence, short valOff, byte[] dst, short dstOff, short len) {
        return CatTlv.findAndCopyValue(id, tag, occurrence, valOff, dst, dstOff, len);
    }

    public static byte findAndCompareValue(byte id, byte tag, byte[] cmp, short cmpOff) {
        return CatTlv.findAndCompareValue(id, tag, cmp, cmpOff);
    }

    public static byte findAndCompareValue(byte id, byte tag, byte occurrence, short valOff, byte[] cmp, short cmpOff, short len) {
        return CatTlv.findAndCompareValue(id, tag, occurrence, valOff, cmp, cmpOff, len);
    }

    public static short getCapacity(byte id) {
        return CatTlv.getCapacity(id);
    }

    public static void clear(byte id) {
        CatTlv.clear(id);
    }

    public static void appendArray(byte id, byte[] src, short off, short len, boolean unused) {
        CatTlv.appendArray(id, src, off, len);
    }

    public static void appendTLV(byte id, byte tag, byte value) {
        CatTlv.appendTLV(id, tag, CatTlv.bytes(value));
    }

    public static void appendTLV(byte id, byte tag, short value) {
        CatTlv.appendTLV(id, tag, CatTlv.shortBytes(value));
    }

    public static void appendTLV(byte id, byte tag, byte value1, byte value2) {
        CatTlv.appendTLV(id, tag, CatTlv.bytes(value1, value2));
    }

    public static void appendTLV(byte id, byte tag, short value1, short value2) {
        CatTlv.appendTLV(id, tag, CatTlv.shortBytes(value1), CatTlv.shortBytes(value2));
    }

    public static void appendTLV(byte id, byte tag, byte value1, short value2) {
        CatTlv.appendTLV(id, tag, CatTlv.bytes(value1), CatTlv.shortBytes(value2));
    }

    public static void appendTLV(byte id, byte tag, byte[] src, short off, short len) {
        CatTlv.appendTLV(id, tag, CatTlv.slice(src, off, len));
    }

    public static void appendTLV(byte id, byte tag, byte value1, byte[] src, short off, short len) {
        CatTlv.appendTLV(id, tag, CatTlv.bytes(value1), CatTlv.slice(src, off, len));
    }

    public static void appendTLV(byte id, byte tag, byte[] src1, short off1, short len1, byte[] src2, short off2, short len2) {
        CatTlv.appendTLV(id, tag, CatTlv.slice(src1, off1, len1), CatTlv.slice(src2, off2, len2));
    }

    public static void setTag(byte id, byte tag) {
        CatTlv.setTag(id, tag);
    }

    public static byte getTag(byte id) {
        return CatTlv.getTag(id);
    }

    public static short getSize(byte id) {
        return CatTlv.getSize(id);
    }

    public static byte getEnvelopeTag(byte id) {
        return CatTlv.getTag(id);
    }

    public static byte getItemIdentifier(byte id) {
        if (CatTlv.findTLV(id, (byte) 0x10, (byte) 1) == 0) {
            CatRuntime.fail(CatTlv.UNAVAILABLE_ELEMENT);
        }
        return CatTlv.getValueByte(id, (short) 0);
    }

    public static short getTPUDLOffset(byte id) {
        return (short) (CatRuntime.tpudl(id) - CatTlv.buffer(id).valueOffset(CatTlv.buffer(id).current));
    }

    public static short getUserDataLength(byte id) {
        return (short) CatTlv.buffer(id).at(CatRuntime.tpudl(id));
    }

    /** The short message: TP-UD after its user data header, if TP-UDHI is set. */
    public static short getShortMessageOffset(byte id) {
        CatTlv.Buffer b = CatTlv.buffer(id);
        int udl = CatRuntime.tpudl(id);
        int v = b.valueOffset(b.current);
        boolean udhi = (b.at(v) & 0x40) != 0;
        return (short) (udl + 1 - v + (udhi ? 1 + b.at(udl + 1) : 0));
    }

    public static short getShortMessageLength(byte id) {
        CatTlv.Buffer b = CatTlv.buffer(id);
        int udl = CatRuntime.tpudl(id);
        boolean udhi = (b.at(b.valueOffset(b.current)) & 0x40) != 0;
        return (short) (b.at(udl) - (udhi ? 1 + b.at(udl + 1) : 0));
    }

    /** Up to len bytes of the Channel Data TLV (36) of the TERMINAL RESPONSE. */
    public static short copyChannelData(byte[] dst, short off, short len) {
        byte id = CatRuntime.PROACTIVE_RESPONSE;
        if (CatTlv.findTLV(id, (byte) 0x36, (byte) 1) == 0) {
            CatRuntime.fail(CatTlv.UNAVAILABLE_ELEMENT);
        }
        return CatTlv.copyValue(id, (short) 0, dst, off, (short) Math.min(len, CatTlv.getValueLength(id)));
    }

    public static void post(byte caller, boolean ok) {
        CatRuntime.post(ok);
    }

    public static void postAsBERTLV(byte caller, boolean ok, byte tag) {
        CatRuntime.postAsBERTLV(ok, tag);
    }

    /** Command details (number 1) and device identities (UICC to the destination device). */
    public static void init(byte type, byte qualifier, byte destination) {
        CatRuntime.header(CatTlv.buffer(CatRuntime.PROACTIVE), type & 0xFF, qualifier & 0xFF, destination & 0xFF);
    }

    public static void initDisplayText(byte qualifier, byte dcs, byte[] text, short off, short len) {
        init((byte) 0x21, qualifier, (byte) 0x02);
        CatTlv.appendTLV(CatRuntime.PROACTIVE, (byte) 0x8D, CatTlv.bytes(dcs), CatTlv.slice(text, off, len));
    }

    public static void initGetInkey(byte qualifier, byte dcs, byte[] text, short off, short len) {
        init((byte) 0x22, qualifier, (byte) 0x82);
        CatTlv.appendTLV(CatRuntime.PROACTIVE, (byte) 0x8D, CatTlv.bytes(dcs), CatTlv.slice(text, off, len));
    }

    public static void initGetInput(byte qualifier, byte dcs, byte[] text, short off, short len, short min, short max) {
        init((byte) 0x23, qualifier, (byte) 0x82);
        CatTlv.appendTLV(CatRuntime.PROACTIVE, (byte) 0x8D, CatTlv.bytes(dcs), CatTlv.slice(text, off, len));
        CatTlv.appendTLV(CatRuntime.PROACTIVE, (byte) 0x91, CatTlv.bytes(min, max));
    }

    public static void initCloseChannel(byte channel) {
        init((byte) 0x41, (byte) 0, (byte) (0x20 | channel));
    }

    public static void initMoreTime() {
        init((byte) 0x02, (byte) 0, (byte) 0x82);
    }

    public static byte send() {
        return CatRuntime.send();
    }

    public static byte getGeneralResult() {
        return CatRuntime.getGeneralResult();
    }

    public static short getAdditionalInformationLength() {
        CatTlv.Buffer r = CatTlv.buffer(CatRuntime.PROACTIVE_RESPONSE);
        return (short) (r.valueLength(CatRuntime.result()) - 1);
    }

    public static short copyAdditionalInformation(byte[] dst, short off, short len) {
        CatTlv.Buffer r = CatTlv.buffer(CatRuntime.PROACTIVE_RESPONSE);
        r.current = CatRuntime.result();
        return CatTlv.copyValue(CatRuntime.PROACTIVE_RESPONSE, (short) 1, dst, off, len);
    }

    public static short getTextStringLength() {
        CatTlv.Buffer r = CatTlv.buffer(CatRuntime.PROACTIVE_RESPONSE);
        return (short) (r.valueLength(CatRuntime.textString()) - 1);
    }

    public static byte getTextStringCodingScheme() {
        CatTlv.Buffer r = CatTlv.buffer(CatRuntime.PROACTIVE_RESPONSE);
        return (byte) r.at(r.valueOffset(CatRuntime.textString()));
    }

    public static short copyTextString(byte[] dst, short off) {
        CatTlv.Buffer r = CatTlv.buffer(CatRuntime.PROACTIVE_RESPONSE);
        int t = CatRuntime.textString();
        r.current = t;
        return CatTlv.copyValue(CatRuntime.PROACTIVE_RESPONSE, (short) 1, dst, off, (short) (r.valueLength(t) - 1));
    }

    // ---- remote file management (process_ota_command) and its OTA buffer: RemoteFileManager

    public static short process_ota_command(byte[] buffer, byte handle, short offset, short length) {
        return RemoteFileManager.processOtaCommand(buffer, handle, offset, length);
    }

    /** As SecurePacket calls it: source, source offset, offset in the OTA buffer, length. */
    public static short copy_array_to_ota_buffer(byte[] src, short srcOff, short otaOffset, short length) {
        return RemoteFileManager.copyToOtaBuffer(src, srcOff, otaOffset, length);
    }

    public static short copy_array_from_ota_buffer(short offset1, byte[] buffer, short offset2, short length) {
        return RemoteFileManager.copyFromOtaBuffer(offset1, buffer, offset2, length);
    }

    // ---- remote management (added for the OTA jobs): secured packets of ETSI TS 102 225 over
    // CAT_TP (SecuredPacket), the SMS-PP secured data, the channel TLVs of BIP envelopes ----

    /** A CAT_TP command packet at off: tag, CPL (BER), then CHL on. {CHL offset, end}, or null. */
    private static int[] catTpPacket(byte[] b, int off, int len) {
        if (len < 3) {
            return null;
        }
        int l = b[off + 1] & 0xFF;
        int chl = off + (l == 0x81 ? 3 : l == 0x82 ? 4 : 2);
        int cpl = l == 0x81 ? b[off + 2] & 0xFF : l == 0x82 ? ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF) : l;
        return cpl < 14 || chl + cpl > off + len ? null : new int[] { chl, chl + cpl };
    }

    /** Verifies the command packet with the keys of its TAR's security domain, deciphered in place. */
    public static byte verifySecureCommand(byte[] b, short off, short len, byte mode) {
        int[] p = catTpPacket(b, off, len);
        if (p == null) {
            return SecuredPacket.UNIDENTIFIED_SECURITY_ERROR;
        }
        return (byte) SecuredPacket.verify(b, off + 1, p[0], p[1], SecuredPacket.domainOfTar(b, p[0] + 5));
    }

    /** The response packet (tag 02, RPL, then RHL on) to the command, in place of its data at rOff. */
    public static short makeSecureResponse(byte status, byte[] cmd, short off, short len, byte[] rsp, short rOff, short rLen) {
        int[] p = catTpPacket(cmd, off, len);
        if (p == null) {
            return 0;
        }
        byte[] r = SecuredPacket.response(status & 0xFF, cmd, p[0], java.util.Arrays.copyOfRange(rsp, rOff, rOff + rLen));
        byte[] out = SecuredPacket.concat(new byte[] { 0x02 }, SecuredPacket.lengthField(r.length), r);
        System.arraycopy(out, 0, rsp, rOff, out.length);
        return (short) out.length;
    }

    public static AID getAIDByTAR(byte[] b, short off, short len) {
        int[] p = catTpPacket(b, off, len);
        return p == null ? null : SecuredPacket.aidOfTar(b, p[0] + 5);
    }

    /** The security domain's applet index, which the RAM commands are handed with. */
    public static byte getSecurityDomainContextByTAR(byte[] b, short off, short len) {
        int[] p = catTpPacket(b, off, len);
        return (byte) (p == null ? -1 : SecuredPacket.domainOfTar(b, p[0] + 5));
    }

    public static short getRandomByte() {
        return SecuredPacket.randomByte();
    }

    public static short getSecuredDataOffset(byte id) {
        return (short) CatRuntime.securedData(id, false);
    }

    public static short getSecuredDataLength(byte id) {
        return (short) CatRuntime.securedData(id, true);
    }

    /** The channel of the Channel Status TLV (38): its first byte, b3-b1. */
    public static byte getChannelIdentifier(byte id) {
        CatTlv.Buffer b = CatTlv.buffer(id);
        int t = b.find((byte) 0x38, 1);
        if (t < 0 || b.valueLength(t) < 2) {
            CatRuntime.fail(CatTlv.UNAVAILABLE_ELEMENT);
        }
        return (byte) (b.at(b.valueOffset(t)) & 0x07);
    }

    /** The Channel Status TLV (38) of the channel, as a short. */
    public static short getChannelStatus(byte id, byte channel) {
        CatTlv.Buffer b = CatTlv.buffer(id);
        for (int n = 1;; n++) {
            int t = b.find((byte) 0x38, n);
            if (t < 0) {
                CatRuntime.fail(CatTlv.UNAVAILABLE_ELEMENT);
            }
            int v = b.valueOffset(t);
            if (b.valueLength(t) >= 2 && (b.at(v) & 0x07) == channel) {
                return (short) ((b.at(v) << 8) | b.at(v + 1));
            }
        }
    }

    /** The index of the remote manager applet (com.caltevio.remote.RemoteManagerApplet), 255 if none (HTTPS admin). */
    public static byte getRemoteAppletIndex() {
        for (int i = 0; i < com.sun.javacard.impl.AppletMgr.APPS_MAX; i++) {
            if (com.sun.javacard.impl.AppletMgrHost.getAppletInstance((byte) i) instanceof com.caltevio.remote.RemoteManagerApplet) {
                return (byte) i;
            }
        }
        return (byte) 255;
    }

    // ---- the services to a browser applet (com.caltevio.uicc.ext.Browser): BrowserServices

    public static short PIN_process(byte type, byte reference, byte[] data, byte lc) {
        return BrowserServices.pinProcess(type, reference, data, lc);
    }

    public static short getKID(byte keyVersion, byte[] out) {
        return BrowserServices.kid(keyVersion, out);
    }

    public static short makeSecureCmdPacket(byte[] packet, short len) {
        return BrowserServices.makeSecure(packet, len);
    }

    public static short verifySecureCmdPacket(byte[] packet, short len) {
        return BrowserServices.verify(packet, len);
    }

    public static void sendDisplayText(byte[] command, short length) {
        BrowserServices.sendDisplayText(command, length);
    }

    public static byte getWFRSStatus() {
        return BrowserServices.getWfrsStatus();
    }

    public static void setWFRSStatus(byte status) {
        BrowserServices.setWfrsStatus(status);
    }

    public static short getTDESMAC8(byte kid, byte[] tar, byte[] src, short off, short len, byte[] dst, short dOff, short dLen) {
        return BrowserServices.tdesMac8(kid, tar, src, off, len, dst, dOff, dLen);
    }

    public static short TDESEncryption(byte kic, byte[] tar, byte[] src, short off, short len, byte[] dst, short dOff, short dLen) {
        return BrowserServices.tdes(true, kic, tar, src, off, len, dst, dOff, dLen);
    }

    public static short TDESDecryption(byte kic, byte[] tar, byte[] src, short off, short len, byte[] dst, short dOff, short dLen) {
        return BrowserServices.tdes(false, kic, tar, src, off, len, dst, dOff, dLen);
    }
}
