package com.sun.javacard.installer;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;

/**
 * Base of the CAP component linkers, the DAP block reader and the Installer: the load state they
 * share and the helpers that read the command data in g_buffer between rtrVars[0] (next byte) and
 * rtrVars[1] (end of the data).
 *
 * A component is read as LOAD delivers it, one block at a time: process() consumes what the block
 * holds and returns -1 for more, or, once the component is read, the tag of the next component,
 * which it has consumed too. The Header reads its own tag, being first.
 *
 * g_byte_vars: [0] SD AID length, [1] state of the current reader, [2] current component tag,
 * [3] count of saved split bytes, [4] associated SD, [5] load file AID length, [6] to [9] counters
 * of the current reader, [10] saved split byte, [11] on the DAP signature.
 * g_short_vars: [0] completed components (bit 1 << tag), [1] readAID counter, [2] free memory at
 * INSTALL [for load], [3] bytes left to skip (Header) or imported version (Import), [4] constant
 * pool count, [5] constant pool index, [11] static field reference count.
 */
class Component {

    static final short MAX_G_BYTE_VARS = 139;

    static final short SHA_HASH_LENGTH = 20;

    static byte[] g_buffer;

    static byte[] g_byte_vars;

    static short[] g_short_vars;

    // [2]: a DAP of the associated SD is still outstanding.
    static boolean[] g_bool_vars;

    static short[] rtrVars;

    // Image address per component tag; [5] is the resolved constant pool.
    static int[] g_componentAddresses;

    // Sizes per component tag from the Directory; [8] is the static field image size.
    static short[] g_requiredSize;

    static byte g_capFlags;
    static byte g_capMajor;
    static byte g_capMinor;

    static byte[] hash;

    static byte[] loadFileAID;

    static byte[] aidBuf;

    // One bit per applet index, high bit first.
    static byte[] mandatedSDs;

    static byte mandatedSDIndex;

    static {
        g_bool_vars = JCSystem.makeTransientBooleanArray((short) 3, JCSystem.CLEAR_ON_RESET);
        rtrVars = JCSystem.makeTransientShortArray((short) 2, JCSystem.CLEAR_ON_RESET);
        g_componentAddresses = new int[11];
        g_requiredSize = new short[13];
        hash = new byte[SHA_HASH_LENGTH];
        loadFileAID = new byte[16];
        aidBuf = new byte[16];
        mandatedSDs = new byte[8];
    }

    void init() {
    }

    /**
     * Copies the current component into its image at g_componentAddresses[tag]. The VM reads the
     * component's size, then its body, from the load buffer between the given offsets, keeping its
     * progress across blocks; once done it reads the next tag and returns (next offset << 8) | tag,
     * else -1.
     */
    short process() {
        byte tag = g_byte_vars[2];
        int ret = NativeMethods.comp_process(g_componentAddresses[tag], rtrVars[0], rtrVars[1]);
        if (ret != -1) {
            rtrVars[0] = (short) (ret >> 8);
            ret = (short) (ret & 0x00FF);
            // the component must fill the image the Directory sized
            if (NativeMethods.comp_getCompSize() != g_requiredSize[tag]) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
        }
        return (short) ret;
    }

    void postProcess() {
    }

    static boolean hasMoreData() {
        return rtrVars[0] < rtrVars[1];
    }

    static byte getByte() {
        return g_buffer[rtrVars[0]++];
    }

    /**
     * Reads a two-byte value; a first byte kept by saveSplitData at the end of the previous block
     * is its high byte.
     */
    static short getShort() {
        byte hi;
        if (g_byte_vars[3] != 0) {
            g_byte_vars[3] = 0;
            hi = g_byte_vars[10];
        } else {
            hi = g_buffer[rtrVars[0]++];
        }
        return Util.makeShort(hi, g_buffer[rtrVars[0]++]);
    }

    static short getOffset() {
        return ISO7816.OFFSET_CDATA;
    }

    /**
     * Whether a value of len bytes runs past the data of this block.
     */
    static boolean isSplitValue(short len) {
        return (short) (g_byte_vars[3] + rtrVars[1] - rtrVars[0]) < len;
    }

    /**
     * Keeps the last byte of this block for the getShort of the next block.
     */
    static void saveSplitData() {
        if (hasMoreData()) {
            g_byte_vars[10] = getByte();
            g_byte_vars[3] = 1;
        }
    }

    /**
     * Allocates g_requiredSize[tag] bytes for the image of the component.
     * @return its address, 0 when the component has no size.
     */
    static int allocate(byte tag) {
        g_componentAddresses[tag] = 0;
        if (g_requiredSize[tag] != 0) {
            g_componentAddresses[tag] = NativeMethods.allocate(g_requiredSize[tag]);
            if (g_componentAddresses[tag] == 0) {
                ISOException.throwIt(ISO7816.SW_FILE_FULL);
            }
        }
        return g_componentAddresses[tag];
    }

    static void setComplete(short tag) {
        g_short_vars[0] |= (short) (1 << tag);
    }

    static boolean isComplete(short tag) {
        return (g_short_vars[0] & (short) (1 << tag)) != 0;
    }

    /**
     * Copies what this block holds of a value of len bytes into aidBuf from g_short_vars[1] on,
     * which the caller sets to 0 first.
     * @return true once all len bytes are read.
     */
    static boolean readAID(byte len) {
        short n = (short) (len - g_short_vars[1]);
        short available = (short) (rtrVars[1] - rtrVars[0]);
        if (available < n) {
            n = available;
        }
        if (n > 0) {
            Util.arrayCopyNonAtomic(g_buffer, rtrVars[0], aidBuf, g_short_vars[1], n);
            rtrVars[0] += n;
            g_short_vars[1] += n;
        }
        return g_short_vars[1] >= len;
    }

    /**
     * Clears the linkers' state before the components of a load file.
     */
    static void resetLinker() {
        g_short_vars[0] = 0;
        g_byte_vars[3] = 0;
        g_capFlags = 0;
        g_capMajor = 0;
        g_capMinor = 0;
        for (byte i = 0; i < (byte) g_componentAddresses.length; i++) {
            g_componentAddresses[i] = 0;
        }
        for (byte i = 0; i < (byte) g_requiredSize.length; i++) {
            g_requiredSize[i] = 0;
        }
    }
}
