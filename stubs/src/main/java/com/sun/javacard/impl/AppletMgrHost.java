// Stands in for the chip's applet registry (the natives of com.sun.javacard.impl.AppletMgr that
// start-up, dispatch and the issuer security domain's INSTALL, LOAD and DELETE reach): 60 slots, each
// with the instance AID, the Applet object, the package context, 3 privilege bytes, the life cycle
// state, the security domain index, the extradition and delete policies, the contactless state
// and the memory figures INSTALL grants (cumulative granted memory left, reserved memory, memory
// owner). The slot index is the applet's context. Slot 1 is the issuer security domain's, the
// first applet the card creates: its context is the runtime's (system) context, and the installer
// knows it by that index. Also the card life cycle state, the system configuration and the current
// contactless protocol parameters. Changes made inside a transaction are undone by its abort.
package com.sun.javacard.impl;

import javacard.framework.AID;
import javacard.framework.APDUHost;
import javacard.framework.Applet;
import javacard.framework.JCSystemHost;

public final class AppletMgrHost {

    /** GlobalPlatform life cycle state of a newly installed application. */
    private static final byte INSTALLED = 0x03;
    /** The issuer security domain's slot. */
    private static final byte ISD = NativeMethodsHost.RUNTIME;
    /** Privilege byte 1, Card Reset (default selected). */
    private static final byte DEFAULT_SELECTED = 0x04;
    /** Privilege byte 2, Final Application. */
    private static final byte FINAL_APPLICATION = 0x02;

    private static final class Slot {
        AID aid;
        byte[] aidBytes;
        Applet applet;
        byte packageContext;
        byte[] privileges;
        byte state;
        byte sdIndex;
        byte acceptExtraditLen;
        short acceptExtradit;
        byte acceptDelete;
        byte contactlessState;
        /** Cumulative granted memory left, valid once INSTALL granted the applet such a quota. */
        int remainedCGM;
        boolean cgmValid;
        /** Reserved memory INSTALL granted, valid once it did. */
        short reservedMemory;
        boolean reservedValid;
        /** The security domain whose quota the applet's memory counts against, or -1. */
        byte memoryOwner = -1;

        Slot copy() {
            Slot s = new Slot();
            s.aid = aid;
            s.aidBytes = aidBytes;
            s.applet = applet;
            s.packageContext = packageContext;
            s.privileges = privileges.clone();
            s.state = state;
            s.sdIndex = sdIndex;
            s.acceptExtraditLen = acceptExtraditLen;
            s.acceptExtradit = acceptExtradit;
            s.acceptDelete = acceptDelete;
            s.contactlessState = contactlessState;
            s.remainedCGM = remainedCGM;
            s.cgmValid = cgmValid;
            s.reservedMemory = reservedMemory;
            s.reservedValid = reservedValid;
            s.memoryOwner = memoryOwner;
            return s;
        }
    }

    private static final Slot[] slots = new Slot[AppletMgr.APPS_MAX];

    /** The chip's system configuration bytes: no option set. */
    private static final byte[] systemConfig = new byte[8];

    /** GlobalPlatform card life cycle state: OP_READY (01) until a command changes it. */
    private static byte cardState = 0x01;

    private AppletMgrHost() {
    }

    /** Journals the slot's present value before it changes, inside a transaction. */
    private static Slot change(byte index) {
        Slot old = slots[index] == null ? null : slots[index].copy();
        JCSystemHost.journal(() -> slots[index] = old);
        return slots[index];
    }

    private static Slot slot(byte index) {
        return index >= 0 && index < slots.length ? slots[index] : null;
    }

    // ---- entries ----

    public static byte addAppletEntry(boolean createdBySD, byte packageContext, byte[] privileges, byte sdIndex,
            byte acceptExtraditLen, short acceptExtradit, byte acceptDelete) {
        byte i = getNewAppletIdToRegister();
        if (i != AppletMgr.APP_NULL) {
            change(i);
            Slot s = new Slot();
            s.packageContext = packageContext;
            s.privileges = new byte[3];
            System.arraycopy(privileges, 0, s.privileges, 0, 3);
            s.state = INSTALLED;
            // a security domain made with no associated one (the issuer security domain, the card's
            // first applet) is a root of the hierarchy: associated with itself
            s.sdIndex = sdIndex < 0 && (privileges[0] & 0x80) != 0 ? i : sdIndex;
            s.acceptExtraditLen = acceptExtraditLen;
            s.acceptExtradit = acceptExtradit;
            s.acceptDelete = acceptDelete;
            slots[i] = s;
        }
        return i;
    }

    /** @return the slot the next addAppletEntry gives, or APP_NULL if none is free */
    public static byte getNewAppletIdToRegister() {
        if (slots[ISD] == null) {
            return ISD;
        }
        for (byte i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                return i;
            }
        }
        return AppletMgr.APP_NULL;
    }

    /** Takes the applet's entry out of the registry. */
    public static void removeApplet(byte index) {
        // a deleted applet's toolkit registry entry, HCI listeners and implicit selection go with it
        com.caltevio.uicc.CatRuntime.appletRemoved(index);
        com.caltevio.uicc.hci.HCINativeMethodsHost.appletRemoved(index);
        NativeMethodsHost.implicitSelectionRemoved(index);
        change(index);
        slots[index] = null;
    }

    public static boolean isNullEntry(byte index) {
        return slot(index) == null;
    }

    public static void setAppletInstance(byte index, Applet theApplet) {
        change(index).applet = theApplet;
    }

    public static Applet getAppletInstance(byte index) {
        Slot s = slot(index);
        return s == null ? null : s.applet;
    }

    public static void setAID(byte index, AID theAID) {
        byte[] b = new byte[16];
        byte len = theAID.getBytes(b, (short) 0);
        Slot s = change(index);
        s.aid = theAID;
        s.aidBytes = java.util.Arrays.copyOf(b, len);
    }

    public static AID getAID(byte index) {
        Slot s = slot(index);
        return s == null ? null : s.aid;
    }

    /** @return the registered AID object with these bytes, or null */
    public static AID getAID(byte[] buffer, short offset, byte length) {
        byte i = findApplet(buffer, offset, length);
        return i == AppletMgr.APP_NULL ? null : slots[i].aid;
    }

    public static byte findApplet(byte[] buffer, short offset, byte length) {
        for (byte i = 0; i < slots.length; i++) {
            Slot s = slots[i];
            if (s != null && s.aidBytes != null && s.aidBytes.length == length
                    && java.util.Arrays.equals(s.aidBytes, 0, length, buffer, offset, offset + length)) {
                return i;
            }
        }
        return AppletMgr.APP_NULL;
    }

    public static byte findApplet(AID theAID) {
        byte[] b = new byte[16];
        byte len = theAID.getBytes(b, (short) 0);
        return findApplet(b, (short) 0, len);
    }

    public static byte getContext(byte index) {
        return slots[index].packageContext;
    }

    /** An empty slot has no privileges. */
    public static void getPrivilege(byte index, byte[] theBuffer) {
        Slot s = slot(index);
        if (s == null) {
            java.util.Arrays.fill(theBuffer, 0, 3, (byte) 0);
        } else {
            System.arraycopy(s.privileges, 0, theBuffer, 0, 3);
        }
    }

    /** Gives the applet the Card Reset (default selected) privilege and takes it from the others. */
    public static void setDefaultSelected(byte appID) {
        givePrivilege(appID, 0, DEFAULT_SELECTED);
    }

    /** Gives the applet the Final Application privilege and takes it from the others. */
    public static void setFinalApplication(byte appID) {
        givePrivilege(appID, 1, FINAL_APPLICATION);
    }

    /** Sets the privilege bit of byte n in the applet's privileges and clears it in the others'. */
    private static void givePrivilege(byte appID, int n, byte bit) {
        for (byte i = 0; i < slots.length; i++) {
            Slot s = slots[i];
            boolean has = s != null && (s.privileges[n] & bit) != 0;
            if (s != null && has != (i == appID)) {
                change(i).privileges[n] ^= bit;
            }
        }
    }

    /**
     * @return true if the Card Reset privilege may be granted: no applet but the issuer security
     *         domain, whose privilege passes to the new holder, has it
     */
    public static boolean checkDefaultSelectedPriv() {
        for (byte i = 0; i < slots.length; i++) {
            if (i != ISD && slots[i] != null && (slots[i].privileges[0] & DEFAULT_SELECTED) != 0) {
                return false;
            }
        }
        return true;
    }

    public static byte getAppState(byte index) {
        return slots[index].state;
    }

    public static void setAppState(byte index, byte state) {
        change(index).state = state;
    }

    /** GlobalPlatform contactless activation state of the applet. */
    public static byte getContactlessState(byte index) {
        return slots[index].contactlessState;
    }

    public static void setContactlessState(byte index, byte state) {
        change(index).contactlessState = state;
    }

    public static byte getCardState() {
        return cardState;
    }

    public static void setCardState(byte state) {
        byte old = cardState;
        JCSystemHost.journal(() -> cardState = old);
        cardState = state;
    }

    public static byte getSecurityDomain(byte index) {
        return slots[index].sdIndex;
    }

    // ---- INSTALL [for extradition], [for registry update] ----

    /** Associates the applet (or security domain) with the security domain of that index. */
    public static void setSecurityDomain(byte index, byte securityIndex) {
        change(index).sdIndex = securityIndex;
    }

    /**
     * Persistent memory the applet took beyond what INSTALL granted it: the host grants and
     * counts no per-applet memory, so none.
     */
    public static int getBorrowedSize(byte index) {
        return 0;
    }

    /**
     * The extradition policy the security domain was installed with (install parameter 82): its
     * length (1 or 2) and its bytes, left and right.
     */
    public static byte getAcceptExtraditLen(byte index) {
        return slots[index].acceptExtraditLen;
    }

    public static byte getAcceptExtraditLMB(byte index) {
        return (byte) (slots[index].acceptExtradit >> 8);
    }

    public static byte getAcceptExtraditRMB(byte index) {
        return (byte) slots[index].acceptExtradit;
    }

    // ---- memory quotas INSTALL grants (install parameters 83 and D8) ----

    /** Marks the cumulative granted memory figure of the applet valid: INSTALL granted it one. */
    public static void setValidRemainedCGMSize(byte index) {
        change(index).cgmValid = true;
    }

    public static void setRemainedCGMSize(byte index, int size) {
        change(index).remainedCGM = size;
    }

    /** @return the cumulative granted memory the applet has left, 0 if it was granted none */
    public static int getRemainedCGMSize(byte index) {
        Slot s = slot(index);
        return s == null || !s.cgmValid ? 0 : s.remainedCGM;
    }

    public static void setValidReservedMemorySize(byte index) {
        change(index).reservedValid = true;
    }

    /** The reserved memory INSTALL granted the applet. */
    public static void setOriReservedMemorySize(byte index, short size) {
        change(index).reservedMemory = size;
    }

    public static void setIndexOfMemoryOwner(byte index, byte owner) {
        change(index).memoryOwner = owner;
    }

    /** The delete policy byte the security domain was installed with (install parameter 83). */
    public static byte getAcceptDelete(byte index) {
        return slots[index].acceptDelete;
    }

    /** Marks a DELETE going on: the host's registry has nothing to hold back meanwhile. */
    public static void setDeleteFlag(boolean calling) {
    }

    /**
     * The chip's system configuration: option bit mask of configuration byte index. The stand-in
     * has none of the options (INQ compliance, CASD in the SECURED state) set.
     */
    public static boolean checkSystemConfig(short index, short mask) {
        return index >= 0 && index < systemConfig.length && (systemConfig[index] & mask) == mask;
    }

    public static boolean isGlobalBuffer(byte[] theBuffer) {
        return theBuffer == APDUHost.buffer();
    }

    // ---- LOAD (Installer.processLoad): the object table entries a load file's objects take are
    // counted apart from its size; the load file heap (PersistentMemory) holds no object table, so
    // a load takes none of it ----

    public static void clearObjectTableSize() {
    }

    public static short getObjectTableSize() {
        return 0;
    }

    // ---- contactless protocol parameters: the host has no contactless front end to save them
    // to; it keeps, per protocol type (1 = A, 2 = B), the current parameters, which start as the
    // default ones ----

    private static final byte[][] currentProtocolParam = new byte[3][];

    public static void setDefaultProtocolParam(byte protocolType, byte[] src, short offset, short length) {
        currentProtocolParam[protocolType] = java.util.Arrays.copyOfRange(src, offset, offset + length);
    }

    public static void tcl_save_current_protocol_parameters(byte protocolType) {
    }

    /**
     * Applies an application's protocol data over the current parameters: the bits set in its
     * mask take the data's value.
     *
     * @return 1 if the current parameters changed, else 0
     */
    public static byte computeCurrentProtocolParameter(byte protocolType, byte[] mask, short maskOffset,
            short maskLength, byte[] param, short paramOffset, short paramLength) {
        byte[] p = currentProtocolParam[protocolType];
        byte changed = 0;
        for (int i = 0; i < Math.min(p.length, Math.min(maskLength, paramLength)); i++) {
            byte m = mask[maskOffset + i];
            byte v = (byte) ((p[i] & ~m) | (param[paramOffset + i] & m));
            changed |= v != p[i] ? 1 : 0;
            p[i] = v;
        }
        return changed;
    }

    /** Copies the current parameters of the protocol type, with a mask that requires none of them. */
    public static void getCurrentProtocolParameter(byte protocolType, byte[] destParam, short dpOffset,
            byte[] destMask, short dmOffset) {
        byte[] p = currentProtocolParam[protocolType];
        int n = Math.min(p.length, Math.min(destParam.length - dpOffset, destMask.length - dmOffset));
        System.arraycopy(p, 0, destParam, dpOffset, n);
        java.util.Arrays.fill(destMask, dmOffset, dmOffset + n, (byte) 0);
    }
}
