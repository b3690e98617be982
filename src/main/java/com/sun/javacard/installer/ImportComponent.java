package com.sun.javacard.installer;

import com.sun.javacard.impl.PackageMgr;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

/**
 * The Import component (tag 4): u1 tag, u2 size, u1 count, then per package u1 minor, u1 major,
 * u1 AID length and the AID. Each imported package must be on the card; its identifier is recorded
 * in the new package under its package token (the index here).
 */
class ImportComponent extends Component {

    static final byte STATE_SIZE = 0,
        STATE_COUNT = 1,
        STATE_PACKAGE_INFO = 2,
        STATE_AID = 3,
        STATE_NEXT_TAG = 4;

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
                    g_byte_vars[7] = getByte(); // packages left
                    g_byte_vars[6] = 0; // package token
                    g_short_vars[1] = 0;
                    g_byte_vars[1] = (g_byte_vars[7] == 0) ? STATE_NEXT_TAG : STATE_PACKAGE_INFO;
                    break;

                case STATE_PACKAGE_INFO:
                    // minor, major, AID length
                    if (readAID((byte) 3)) {
                        g_short_vars[3] = Util.makeShort(aidBuf[1], aidBuf[0]); // major, minor
                        g_byte_vars[8] = aidBuf[2];
                        if (g_byte_vars[8] < 5 || g_byte_vars[8] > 16) {
                            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                        }
                        g_short_vars[1] = 0;
                        g_byte_vars[1] = STATE_AID;
                    }
                    break;

                case STATE_AID:
                    if (readAID(g_byte_vars[8])) {
                        byte pkgID = PackageMgr.findPkgID(aidBuf, (short) 0, g_byte_vars[8]);
                        if (pkgID == (byte) -1) {
                            ISOException.throwIt((short) 0x6A88);
                        }
                        // same major version, minor version up to the one on the card
                        if (PackageMgr.getPackage(pkgID).getMajorVersion() != (byte) (g_short_vars[3] >> 8)
                                || PackageMgr.getPackage(pkgID).getMinorVersion() < (byte) g_short_vars[3]) {
                            ISOException.throwIt((short) 0x6A88);
                        }
                        PackageMgr.g_newPackage.setImport(g_byte_vars[6]++, pkgID);
                        g_short_vars[1] = 0;
                        g_byte_vars[1] = (--g_byte_vars[7] == 0) ? STATE_NEXT_TAG : STATE_PACKAGE_INFO;
                    }
                    break;

                case STATE_NEXT_TAG:
                    setComplete((short) 4);
                    return (short) (getByte() & 0xFF);
            }
        }
        return -1;
    }
}
