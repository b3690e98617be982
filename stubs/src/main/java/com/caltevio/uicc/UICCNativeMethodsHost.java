// Stands in for the chip's natives of com.caltevio.uicc.UICCNativeMethods (the telecom layer): each
// host method delegates to the stand-in of its part.
package com.caltevio.uicc;

public final class UICCNativeMethodsHost {

    private UICCNativeMethodsHost() {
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
        CatTlv.appendTLV(id, tag, CatTlv.b(value));
    }

    public static void appendTLV(byte id, byte tag, short value) {
        CatTlv.appendTLV(id, tag, CatTlv.s(value));
    }

    public static void appendTLV(byte id, byte tag, byte value1, byte value2) {
        CatTlv.appendTLV(id, tag, CatTlv.b(value1, value2));
    }

    public static void appendTLV(byte id, byte tag, short value1, short value2) {
        CatTlv.appendTLV(id, tag, CatTlv.s(value1), CatTlv.s(value2));
    }

    public static void appendTLV(byte id, byte tag, byte value1, short value2) {
        CatTlv.appendTLV(id, tag, CatTlv.b(value1), CatTlv.s(value2));
    }

    public static void appendTLV(byte id, byte tag, byte[] src, short off, short len) {
        CatTlv.appendTLV(id, tag, CatTlv.slice(src, off, len));
    }

    public static void appendTLV(byte id, byte tag, byte value1, byte[] src, short off, short len) {
        CatTlv.appendTLV(id, tag, CatTlv.b(value1), CatTlv.slice(src, off, len));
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

    /** The secured data of a secured packet (TS 102 225): after the command header; offset in the SMS TPDU. */
    public static short getSecuredDataOffset(byte id) {
        return (short) CatRuntime.securedData(id)[0];
    }

    public static short getSecuredDataLength(byte id) {
        return (short) CatRuntime.securedData(id)[1];
    }

    /** The channel identifier of the Channel Status TLV (38). */
    public static byte getChannelIdentifier(byte id) {
        if (CatTlv.findTLV(id, (byte) 0x38, (byte) 1) == 0) {
            CatRuntime.fail(CatTlv.UNAVAILABLE_ELEMENT);
        }
        return (byte) (CatTlv.getValueByte(id, (short) 0) & 0x07);
    }

    /** The Channel Status TLV (38) of the channel. */
    public static short getChannelStatus(byte id, byte channel) {
        for (byte n = 1; CatTlv.findTLV(id, (byte) 0x38, n) != 0; n++) {
            if ((CatTlv.getValueByte(id, (short) 0) & 0x07) == channel) {
                return CatTlv.getValueShort(id, (short) 0);
            }
        }
        CatRuntime.fail(CatTlv.UNAVAILABLE_ELEMENT);
        return 0;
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
        CatTlv.appendTLV(CatRuntime.PROACTIVE, (byte) 0x8D, CatTlv.b(dcs), CatTlv.slice(text, off, len));
    }

    public static void initGetInkey(byte qualifier, byte dcs, byte[] text, short off, short len) {
        init((byte) 0x22, qualifier, (byte) 0x82);
        CatTlv.appendTLV(CatRuntime.PROACTIVE, (byte) 0x8D, CatTlv.b(dcs), CatTlv.slice(text, off, len));
    }

    public static void initGetInput(byte qualifier, byte dcs, byte[] text, short off, short len, short min, short max) {
        init((byte) 0x23, qualifier, (byte) 0x82);
        CatTlv.appendTLV(CatRuntime.PROACTIVE, (byte) 0x8D, CatTlv.b(dcs), CatTlv.slice(text, off, len));
        CatTlv.appendTLV(CatRuntime.PROACTIVE, (byte) 0x91, CatTlv.b(min, max));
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
}
