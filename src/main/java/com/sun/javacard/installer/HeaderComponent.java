package com.sun.javacard.installer;

import com.sun.javacard.impl.PackageMgr;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

/**
 * The Header component (tag 1): u1 tag, u2 size, u4 magic, u1 minor and u1 major CAP version,
 * u1 flags, package_info (u1 minor, u1 major, u1 AID length, AID), then package name info from
 * CAP 2.2 on, which is skipped. Being the first component, it reads its own tag.
 */
class HeaderComponent extends Component {

    static final byte STATE_TAG = 0,
        STATE_SIZE = 1,
        STATE_FIXED = 2,
        STATE_AID = 3,
        STATE_SKIP = 4,
        STATE_NEXT_TAG = 5;

    // magic, CAP minor, CAP major, flags, package minor, package major, AID length
    static final byte FIXED_LEN = 10;

    void init() {
        g_byte_vars[1] = STATE_TAG;
    }

    short process() {
        while (hasMoreData()) {
            switch (g_byte_vars[1]) {
                case STATE_TAG:
                    if (getByte() != (byte) 1) {
                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                    }
                    g_byte_vars[1] = STATE_SIZE;
                    break;

                case STATE_SIZE:
                    if (isSplitValue((short) 2)) {
                        saveSplitData();
                        return -1;
                    }
                    g_short_vars[3] = getShort();
                    g_short_vars[1] = 0;
                    g_byte_vars[1] = STATE_FIXED;
                    break;

                case STATE_FIXED:
                    if (readAID(FIXED_LEN)) {
                        if (Util.getShort(aidBuf, (short) 0) != (short) 0xDECA
                                || Util.getShort(aidBuf, (short) 2) != (short) 0xFFED) {
                            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                        }
                        g_capMinor = aidBuf[4];
                        g_capMajor = aidBuf[5];
                        g_capFlags = aidBuf[6];
                        g_byte_vars[6] = aidBuf[7]; // package minor version
                        g_byte_vars[7] = aidBuf[8]; // package major version
                        g_byte_vars[8] = aidBuf[9]; // package AID length
                        // the package is the load file named by INSTALL [for load]
                        if (g_byte_vars[8] != g_byte_vars[5]) {
                            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                        }
                        g_short_vars[3] -= (short) (FIXED_LEN + g_byte_vars[8]);
                        if (g_short_vars[3] < 0) {
                            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                        }
                        g_short_vars[1] = 0;
                        g_byte_vars[1] = STATE_AID;
                    }
                    break;

                case STATE_AID:
                    if (readAID(g_byte_vars[8])) {
                        if (Util.arrayCompare(aidBuf, (short) 0, loadFileAID, (short) 0,
                                g_byte_vars[8]) != 0) {
                            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                        }
                        PackageMgr.g_newPackage.setPackageInfo(aidBuf, (short) 0, g_byte_vars[8],
                                g_byte_vars[6], g_byte_vars[7]);
                        g_byte_vars[1] = STATE_SKIP;
                    }
                    break;

                case STATE_SKIP:
                    // package name info
                    if (g_short_vars[3] == 0) {
                        g_byte_vars[1] = STATE_NEXT_TAG;
                        break;
                    }
                    short n = (short) (rtrVars[1] - rtrVars[0]);
                    if (n > g_short_vars[3]) {
                        n = g_short_vars[3];
                    }
                    rtrVars[0] += n;
                    g_short_vars[3] -= n;
                    break;

                case STATE_NEXT_TAG:
                    setComplete((short) 1);
                    return (short) (getByte() & 0xFF);
            }
        }
        return -1;
    }
}
