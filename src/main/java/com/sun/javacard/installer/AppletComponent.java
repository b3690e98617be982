/*
 * Parses the Applet component incrementally as LOAD blocks arrive, resuming from the state saved
 * in g_byte_vars[1] on each call. g_byte_vars[7] counts the applets still to read and
 * g_byte_vars[8] holds the current AID length. readAID collects each AID in aidBuf, possibly over
 * several blocks, before its install offset is read.
 */
package com.sun.javacard.installer;

import com.sun.javacard.impl.AppletInfo;
import com.sun.javacard.impl.PackageMgr;

import javacard.framework.AID;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;

/**
 * The Applet component (tag 3): u1 tag, u2 size, u1 count, then per applet u1 AID length, the
 * applet class AID and u2 install_method_offset into the Method component. Each applet is recorded
 * in the new package with the offset as its install method address.
 */
class AppletComponent extends Component {

    static final byte STATE_SIZE = 0,
        STATE_COUNT = 1,
        STATE_AID_LEN = 2,
        STATE_AID = 3,
        STATE_INSTALL = 4,
        STATE_NEXT_TAG = 5;

    void init() {
        g_byte_vars[1] = STATE_SIZE;
    }

    short process() {
        while (hasMoreData()) {
            switch (g_byte_vars[1]) {
                case STATE_SIZE:
                    // Checks whether fewer than 2 bytes remain, counting a byte kept from the
                    // previous block; with one byte left (0 + 1 < 2) it keeps that byte and
                    // returns -1, and getShort then uses it as the high byte.
                    if (isSplitValue((short) 2)) {
                        saveSplitData();
                        return -1;
                    }
                    getShort();
                    g_byte_vars[1] = STATE_COUNT;
                    break;

                case STATE_COUNT:
                    g_byte_vars[7] = getByte(); // applets left
                    // With a count of 0, the next byte read is the next component's tag.
                    g_byte_vars[1] = (g_byte_vars[7] == 0) ? STATE_NEXT_TAG : STATE_AID_LEN;
                    break;

                case STATE_AID_LEN:
                    g_byte_vars[8] = getByte();
                    // Keeps the length within aidBuf's 16 bytes and the range the AID constructor
                    // accepts.
                    if (g_byte_vars[8] < 5 || g_byte_vars[8] > 16) {
                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                    }
                    // readAID resumes from g_short_vars[1], so it must restart at 0 for each AID.
                    g_short_vars[1] = 0;
                    g_byte_vars[1] = STATE_AID;
                    break;

                case STATE_AID:
                    if (readAID(g_byte_vars[8])) {
                        g_byte_vars[1] = STATE_INSTALL;
                    }
                    break;

                case STATE_INSTALL:
                    if (isSplitValue((short) 2)) {
                        saveSplitData();
                        return -1;
                    }
                    PackageMgr.g_newPackage.addAppletInfo(new AppletInfo(
                            new AID(aidBuf, (short) 0, g_byte_vars[8]), getShort()));
                    // For a count of 2, the counter goes 2 → 1 → 0, and the state moves to the
                    // next tag after the second applet.
                    g_byte_vars[1] = (--g_byte_vars[7] == 0) ? STATE_NEXT_TAG : STATE_AID_LEN;
                    break;

                case STATE_NEXT_TAG:
                    setComplete((short) 3);
                    return (short) (getByte() & 0xFF);
            }
        }
        // The block is used up, so -1 asks for the next block.
        return -1;
    }
}
