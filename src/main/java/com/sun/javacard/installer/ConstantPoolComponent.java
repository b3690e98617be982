package com.sun.javacard.installer;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PackageMgr;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

/**
 * The Constant Pool component (tag 5): u1 tag, u2 size, u2 count, then count entries of u1 tag and
 * 3 bytes of info. Its image at g_componentAddresses[5] holds the count and each entry resolved to
 * u1 tag, u1 extra, u2 reference:
 * Classref (1): extra 0; InstanceFieldref (2), VirtualMethodref (3), SuperMethodref (4): extra is
 * the token, the reference the class's; StaticFieldref (5): extra 0; StaticMethodref (6): extra is
 * the method's argument count. Internal references (offsets into the Class, Method or Static Field
 * image) are registered with the VM; external ones (package token | 0x80, class token, token) are
 * read from the Export component of the imported package.
 */
class ConstantPoolComponent extends Component {

    static final byte STATE_SIZE = 0,
        STATE_COUNT = 1,
        STATE_ENTRY = 2,
        STATE_NEXT_TAG = 3;

    static final byte CONSTANT_Classref = 1,
        CONSTANT_InstanceFieldref = 2,
        CONSTANT_VirtualMethodref = 3,
        CONSTANT_SuperMethodref = 4,
        CONSTANT_StaticFieldref = 5,
        CONSTANT_StaticMethodref = 6;

    void init() {
        g_byte_vars[1] = STATE_SIZE;
    }

    short process() {
        while (hasMoreData()) {
            switch (g_byte_vars[1]) {
                case STATE_SIZE:
                    if (isSplitValue((short) 2)) {
                        saveSplitData();
                        return -1;
                    }
                    getShort();
                    g_byte_vars[1] = STATE_COUNT;
                    break;

                case STATE_COUNT:
                    if (isSplitValue((short) 2)) {
                        saveSplitData();
                        return -1;
                    }
                    g_short_vars[4] = getShort(); // entry count
                    if ((short) (2 + g_short_vars[4] * 4) != g_requiredSize[5]) {
                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                    }
                    allocate((byte) 5);
                    NativeMethods.writeShortNonAtomic(g_componentAddresses[5], (short) 0,
                            g_short_vars[4]);
                    g_short_vars[5] = 0; // entry index
                    g_short_vars[1] = 0;
                    g_byte_vars[1] = (g_short_vars[4] == 0) ? STATE_NEXT_TAG : STATE_ENTRY;
                    break;

                case STATE_ENTRY:
                    if (readAID((byte) 4)) {
                        resolveEntry();
                        NativeMethods.copyBytes(aidBuf, (short) 0, g_componentAddresses[5],
                                (short) (2 + g_short_vars[5] * 4), (short) 4);
                        g_short_vars[1] = 0;
                        if (++g_short_vars[5] == g_short_vars[4]) {
                            g_byte_vars[1] = STATE_NEXT_TAG;
                        }
                    }
                    break;

                case STATE_NEXT_TAG:
                    setComplete((short) 5);
                    return (short) (getByte() & 0xFF);
            }
        }
        return -1;
    }

    /**
     * Resolves the entry in aidBuf[0..3] in place.
     */
    static void resolveEntry() {
        short ref;
        switch (aidBuf[0]) {
            case CONSTANT_Classref:
                ref = resolveClass();
                aidBuf[1] = 0;
                break;

            case CONSTANT_InstanceFieldref:
            case CONSTANT_VirtualMethodref:
            case CONSTANT_SuperMethodref:
                byte token = aidBuf[3];
                ref = resolveClass();
                aidBuf[1] = token;
                break;

            case CONSTANT_StaticFieldref:
                ref = resolveStatic((byte) 8, (byte) 2);
                aidBuf[1] = 0;
                break;

            case CONSTANT_StaticMethodref:
                ref = resolveStatic((byte) 7, (byte) 3);
                aidBuf[1] = MethodComponent.getNArgs(NativeMethods.getReferenceAddress(ref));
                break;

            default:
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                return;
        }
        Util.setShort(aidBuf, (short) 2, ref);
    }

    /**
     * The class_ref in aidBuf[1..2]: an offset into the Class image, or package token | 0x80 and
     * class token.
     */
    static short resolveClass() {
        if ((aidBuf[1] & 0x80) == 0) {
            return addReference(g_componentAddresses[6]
                    + (Util.getShort(aidBuf, (short) 1) & 0xFFFF));
        }
        return ExportComponent.getReference(getExportComponent(aidBuf[1]),
                (short) (aidBuf[2] & 0xFF), (short) 0, (byte) 1);
    }

    /**
     * The static_ref in aidBuf[1..3]: padding and an offset into the image of componentTag, or
     * package token | 0x80, class token and token, read from the export entry by mode.
     */
    static short resolveStatic(byte componentTag, byte mode) {
        if ((aidBuf[1] & 0x80) == 0) {
            return addReference(g_componentAddresses[componentTag]
                    + (Util.getShort(aidBuf, (short) 2) & 0xFFFF));
        }
        return ExportComponent.getReference(getExportComponent(aidBuf[1]),
                (short) (aidBuf[2] & 0xFF), (short) (aidBuf[3] & 0xFF), mode);
    }

    static short addReference(int address) {
        short ref = NativeMethods.addReferenceAddress(address, PackageMgr.g_newPackageIdentifier);
        if (ref == 0) {
            ISOException.throwIt(ISO7816.SW_FILE_FULL);
        }
        return ref;
    }

    /**
     * The Export image of the package imported under the token in the low 7 bits.
     */
    static int getExportComponent(byte packageToken) {
        int exportAddr = NativeMethods.getPackageExportComponent(
                PackageMgr.g_newPackage.getImport((byte) (packageToken & 0x7F)));
        if (exportAddr == 0) {
            ISOException.throwIt((short) 0x6A88);
        }
        return exportAddr;
    }
}
