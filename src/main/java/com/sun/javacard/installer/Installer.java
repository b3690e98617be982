package com.sun.javacard.installer;

import com.caltevio.javacard.globalmgr.GlobalMgr;
import com.caltevio.javacard.globalmgr.GlobalPlatformRegistryEntry;
import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.DAPVerifier;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PackageMgr;
import com.sun.javacard.impl.PrivAccess;
import com.sun.javacard.impl.SecurityDomain;
import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.MessageDigest;

/**
 * The Installer class is used to install the applet and the library package on
 * card.
 */
public class Installer extends Component {
    private byte[] privilege; // current app privileges.
    private static short privilegeLen; // privilege length.

    private static byte[] installerVars;
    private static final byte VAR_PROCESSED_DAP_BLOCKS = 0;
    private static final byte VAR_EXPECTED_BLOCK_NUM = 1;
    private static final byte VAR_LOADING_CHANNEL = 2;
    private static final byte VAR_BEING_LOADED = 3;
    private static final byte MAX_VARS = 4;

    /**
     * Indexed by VAR_ENCRYPTED_DATA_BLOCK_LEN and VAR_REMAINED_DATA_BLOCK_LEN.
     */
    private static short[] loadFileVars; // used for storing LOAD file global
    // variables.
    private static final byte VAR_ENCRYPTED_DATA_BLOCK_LEN = 0;
    private static final byte VAR_REMAINED_DATA_BLOCK_LEN = 1;
    private static final byte ALL_DAP_BLOCKS_PROCESSED = 1;

    static Component[] f_linkers; // to link the CAP components

    static DAPBlock dapBlockProcessor; // to process DAP blocks.

    static byte receivedHash; // default is 0x55. 0xAA means hash being
    // received.

    static byte verifiedMandatedSD; // whether mandated SD token has been
    // verified 0x55: no verification; else
    // verified.
    static byte verifiedAssociatedSD; // whether associated SD token has been
    // verified 0x55: no verification; else
    // verified.

    /**
     * Download rank of each CAP component, indexed by component tag.
     */
    static byte[] f_downloadOrder;

    private static Installer installer;

    private ISDInterface isd;

    private MessageDigest hashVerifier; // to verify the hash for Java
    // LFDB

    private byte[] installerStates; // state variables

    private static final byte OFFSET_STATE_REGISTRY = 0;

    // transient buffers handed to setDTRMemory.
    private static byte[] loadByteBuf;
    private static short[] loadShortBuf;

    // holds the current SD index
    private static byte[] currentSDContext;

    public GlobalMgr globalMgr;

    public static byte[] clProtocolVar;

    private boolean hasProtocolParm; // flag for CL channel download param
    private byte clpBitMask; // target interface channel bit mask
    private byte pdBitMaskA; // protocol flag bit mask A
    private byte mmBitMaskA; // multi-selectable bit mask A
    private byte pdBitMaskB; // protocol flag bit mask B
    private byte mmBitMaskB; // multi-selectable bit mask B

    private static boolean has_commInterfaceAccess_restriction; // default false

    private static boolean has_commInterfaceAccess_default; // default false

    private static boolean has_commInterfaceAccess_instance; // default false

    private boolean has_Tag_Head_App;

    private byte targetAppIndex;

    private int storedELFsize;

    private byte[] crelAppList;

    private byte headAppID;
    private static byte[] CASDPackageID;
    private static byte[] MCM;
    private static byte[] installerBuffer;
    private static byte[] apdubuffer;


    /**
     * Created on the first call; later calls return the same instance.
     */
    public static Installer getInstance() {
        if (installer == null) {
            installer = new Installer();
            NativeMethods.setJCREentry(installer, false);
        }
        return installer;
    }

    /**
     * Sets the current SD index and clears the communication interface
     * access flags.
     *
     * @param sdIndex
     */
    public static void setSDIndex(byte sdIndex) {
        // The access flags belong to the previous SD context, so they are cleared whenever the
        // index changes.
        has_commInterfaceAccess_restriction = false;

        has_commInterfaceAccess_default = false;

        has_commInterfaceAccess_instance = false;

        currentSDContext[0] = sdIndex;
    }

    /**
     * Return the current SD index.
     *
     * @return
     */
    public static byte getSDIndex() {
        return currentSDContext[0];
    }

    /**
     * The function is called to set the ISD.
     * @param isd
     */
    public void setISD(ISDInterface isd) {
        this.isd = isd;
    }

    /**
     * Creates the component linkers, buffers and the initial registry entries.
     */
    private Installer() {
        // Rank of each component, indexed by tag: a component may follow another only if its rank
        // is equal or one higher. Index 0 has rank 0, so only tag 1 (rank 1) can follow it without
        // a gap.
        f_downloadOrder = new byte[]{
            0x00, // 0
            0x01, // HEADER
            0x02, // DIRECTORY
            0x04, // APPLET
            0x03, // IMPORT
            0x09, // CONSTANT_POOL
            0x05, // CLASS
            0x06, // METHOD
            0x07, // STATICFIELD
            0x0A, // REFERENCE_LOCATION
            0x08, // EXPORT
            0x00,
        };

        // Clear-on-reset, so a card reset drops any load in progress; the VAR_ constants index it.
        installerVars = JCSystem.makeTransientByteArray(MAX_VARS, JCSystem.CLEAR_ON_RESET);
        // Indexed by component tag 1 to 10; index 0 has no linker.
        f_linkers = new Component[11];
        // create components
        f_linkers[1] = new HeaderComponent();
        f_linkers[2] = new DirectoryComponent();
        f_linkers[3] = new AppletComponent();
        f_linkers[4] = new ImportComponent();
        f_linkers[5] = new ConstantPoolComponent();
        f_linkers[6] = new ClassComponent();
        f_linkers[7] = new MethodComponent();
        f_linkers[8] = new StaticFieldComponent();
        f_linkers[9] = new ReferenceLocationComponent();
        f_linkers[10] = new ExportComponent();

        dapBlockProcessor = new DAPBlock();

        hashVerifier = MessageDigest.getInstance(MessageDigest.ALG_SHA, true);

        privilege = new byte[3];

        installerStates = new byte[1];

        loadByteBuf = JCSystem.makeTransientByteArray(MAX_G_BYTE_VARS,
                JCSystem.CLEAR_ON_RESET);
        NativeMethods.setJCREentry(loadByteBuf, true);
        loadShortBuf = JCSystem.makeTransientShortArray((short) 12,
                JCSystem.CLEAR_ON_RESET);
        NativeMethods.setJCREentry(loadShortBuf, false);
        currentSDContext = JCSystem.makeTransientByteArray((short) 1, JCSystem.CLEAR_ON_RESET);
        NativeMethods.setJCREentry(currentSDContext, false);
        loadFileVars = JCSystem.makeTransientShortArray((short) 2, JCSystem.CLEAR_ON_RESET);
        setDTRMemory(loadByteBuf, loadShortBuf); // set DTR memory.

        CASDPackageID = new byte[]{(byte)0xA0, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x51,
        (byte)0x53, (byte)0x50, (byte)0x43, (byte)0x41, (byte)0x53, (byte)0x44};

        installerBuffer = new byte[400];
        NativeMethods.setJCREentry(installerBuffer, false);
        // g_buffer aliases the APDU buffer, so command data is parsed and deciphered in place.
        apdubuffer = APDU.getCurrentAPDUBuffer();
        NativeMethods.setJCREentry(apdubuffer, false);
        g_buffer = apdubuffer;

        globalMgr = new GlobalMgr();
        NativeMethods.setJCREentry(globalMgr, false);
        // Entries 1 and 0 must exist before getRegistryEntry is used on them below.
        GlobalMgr.registryEntryAdd((short) 1, true);
        GlobalMgr.registryEntryAdd((short) 0, true);
        // MCM is static, so it is built only the first time.
        if (MCM == null) {
            MCM = new byte[]{(byte) 0xA0, 0x00, 0x00, 0x00, 0x04, 0x12, 0x34};
        }
        GlobalMgr.getRegistryEntry((byte) 1).setCommIFAccessRestrict(
                (short) 0x00C0);
        GlobalMgr.getRegistryEntry((byte) 1).setCommIFAccessDefault(
                (short) 0x0080);
        GlobalMgr.getRegistryEntry((byte) 1).setCommIFAccessInstance(
                (short) 0x0080);
        GlobalMgr.getRegistryEntry((byte) 0).setCommIFAccessInstance(
                (short) 0x0080);

        clProtocolVar = JCSystem.makeTransientByteArray((short) 140, JCSystem.CLEAR_ON_RESET);

        crelAppList = JCSystem.makeTransientByteArray((short) 32, JCSystem.CLEAR_ON_RESET);
        NativeMethods.setJCREentry(crelAppList, false);
        Util.arrayFillNonAtomic(crelAppList, (short) 0, (short) crelAppList.length, (byte) 0);
    }

    /**
     * rtrVars[1] becomes the command end: the data length plus the 5-byte header. With prev_length
     * 0 and Lc 0xF0 it is 240 + 5 = 245; Lc is masked so values above 0x7F stay positive.
     */
    private void resetSegmentProcessor(APDU apdu) {
        PrivAccess.resetProcessMethodFlag();
        // rtrVars[1]: command length including header, rtrVars[0]: current offset
        rtrVars[1] = (short) (((prev_length > 0) ? (int) (prev_length)
                                             : (g_buffer[ISO7816.OFFSET_LC] & 0xFF)) + 5);
        rtrVars[0] = getOffset();
    }

    /**
     * Abandons a CAP file load that is in progress on the current channel.
     */
    public void resetInstaller() {
        // Only the channel that started the load can abandon it, and only while a load is in
        // progress; a reset from another channel leaves that load alone.
        if ((installerVars[VAR_LOADING_CHANNEL]
                == JCSystem.getAssignedChannel())
                && (installerVars[VAR_BEING_LOADED]
                == 1)) {
            storedELFsize = 0;

            // Going back to SD index 1 also clears the communication interface access flags.
            setSDIndex((byte) 1);

            PackageMgr.restore();
            dapBlockProcessor.resetDAPBlock();
            receivedHash = (byte) 0x55;
            isEncryptedLFDB = (byte) 0x55;
            // Clearing VAR_BEING_LOADED makes further calls do nothing until a new load begins.
            resetVariables();
            verifiedMandatedSD = (byte) 0x55;
            verifiedAssociatedSD = (byte) 0x55;
        }
    }

    /**
     * reset the installer global variables.
     */
    void resetVariables() {
        Util.arrayFillNonAtomic(installerVars, (short) 0, MAX_VARS, (byte) 0);
    }

    /**
     * Checks that the next CAP component may follow the current one in the
     * download order.
     */
    static void verifyComponentOrder(byte nextComponent) {
        byte currentComponent = g_byte_vars[2];

        // The range check keeps the tag a valid index into f_downloadOrder before any lookup.
        if (nextComponent < 1 || nextComponent > 10) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }

        // components order error.
        if (f_downloadOrder[nextComponent]
                < f_downloadOrder[currentComponent]) {
            // Ranks may repeat or rise by one; a lower rank means a component arrived after one
            // that must precede it.
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
        else if (f_downloadOrder[nextComponent]
                > (byte) (f_downloadOrder[currentComponent] + 1)) {
            // A jump of more than one rank is allowed only for two optional components. Tag 6
            // (rank 5) after a rank-3 component skips rank 4, and tag 5 (rank 9) after a rank-7
            // component skips rank 8.
            if (nextComponent == 6
                    && (byte) (f_downloadOrder[currentComponent] + 1)
                    == 4) {
                // the applet component may be skipped when the package has no applets.
                if ((byte) (g_capFlags & 4) == 0) {
                    return;
                }
            } else if (nextComponent == 5
                    && (byte) (f_downloadOrder[currentComponent] + 1)
                    == 8) {
                // the export component may be skipped when the package exports nothing.
                if ((byte) (g_capFlags & 2) == 0) {
                    return;
                }
            }
            // Any other skipped rank, or a skip whose flag bit in g_capFlags is set, is rejected.
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
    }

    // this is used to indicate that the LFDB is encrypted.
    private static byte isEncryptedLFDB = (byte) 0x55;

    short prev_length;

    /**
     * Deciphers the Java LFDB in the APDU buffer in place. If P1 and P2 are 00,
     * this is the first block: it must start with tag 0xD4, and with tag 0x82
     * the rest of the data field is deciphered. Following blocks are deciphered
     * while the cipher mode is set; P1 = 80 marks the last block, which resets
     * the cipher mode.
     */
    private void processCipheredLoad(byte apduP1, byte apduP2, byte offset,
            byte associatedSD) {

        // Blocks after the first are left untouched unless the first block set the encrypted mode.
        short len = 0;

        // first block.
        if (((apduP1 == 0) && (apduP2 == 0))) {
            // block is not for encrypted Load.
            if (Installer.g_buffer[offset] != (byte) 0xD4) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
            // The byte after 0xD4 is a BER length; 0x82 means two length bytes follow, and they
            // are stored as the encrypted block length.
            offset++;
            // set the state flags to be encrypted.
            isEncryptedLFDB = (byte) 0xAA;
            if (Installer.g_buffer[offset++] == (byte) 0x82) {
                // decipher the data block and overwrite.
                loadFileVars[VAR_ENCRYPTED_DATA_BLOCK_LEN] = Util.getShort(
                        Installer.g_buffer, offset);

                offset += 2;

                // Without an associated SD there is no cipher to use, so the block is refused.
                if (associatedSD != (byte) 0xFF) {

                    DAPVerifier dapVerifier = (DAPVerifier) AppletMgr.getAppletInstance(associatedSD);
                    // Everything from the data start to the command end goes through the cipher
                    // and is written back over itself.
                    len = dapVerifier.uwarpCipheredLFDB().update(Installer.g_buffer,
                            offset, (short) (rtrVars[1] - offset),
                            Installer.g_buffer, offset);

                    // update remaining data block length.
                    loadFileVars[VAR_REMAINED_DATA_BLOCK_LEN] = (short) (rtrVars[1]
                            - (short) ((short) len + offset));
                    // update may return fewer bytes than it took in, so the command end is moved
                    // back to the end of the plaintext. With rtrVars[1] 200, offset 9 and len 184,
                    // 7 bytes remain and the end becomes 193.
                    rtrVars[1] -= loadFileVars[VAR_REMAINED_DATA_BLOCK_LEN];
                }
                else {
                    // no associated SD to decipher with.
                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);

                }
            }

        } // end of first block.

        // not the first block.
        else if (isEncryptedLFDB == (byte) 0xAA) {

            // P1 0x80 marks the last block. The data is first moved 8 bytes up, so output written
            // from OFFSET_CDATA can run up to 8 bytes ahead of the input read so far without
            // overwriting unread ciphertext.
            if (apduP1 != (byte) 0x80) {
                // feed data to cipher engine again.
                Util.arrayCopyNonAtomic(Installer.g_buffer, (short) ISO7816.OFFSET_CDATA,
                        Installer.g_buffer, (short) (ISO7816.OFFSET_CDATA + 8),
                        (short) (Installer.g_buffer[ISO7816.OFFSET_LC] & 0xFF));
                DAPVerifier dapVerifier = (DAPVerifier) AppletMgr.getAppletInstance(associatedSD);
                // The command end becomes OFFSET_CDATA plus the bytes produced, which may differ
                // from Lc.
                len = dapVerifier.uwarpCipheredLFDB().update(Installer.g_buffer,
                        (short) (ISO7816.OFFSET_CDATA + 8),
                        (short) (Installer.g_buffer[ISO7816.OFFSET_LC] & 0xFF),
                        Installer.g_buffer, (short) (ISO7816.OFFSET_CDATA));

                // update remaining length.
                rtrVars[1] = (short) (ISO7816.OFFSET_CDATA
                        + (short) len);
            }
            else {
                // last block.
                // feed data to cipher engine again.
                Util.arrayCopyNonAtomic(Installer.g_buffer, (short) ISO7816.OFFSET_CDATA,
                        Installer.g_buffer, (short) (ISO7816.OFFSET_CDATA + 8),
                        (short) (Installer.g_buffer[ISO7816.OFFSET_LC] & 0xFF));
                DAPVerifier dapVerifier = (DAPVerifier) AppletMgr.getAppletInstance(associatedSD);
                // doFinal flushes any bytes the cipher still holds.
                len = dapVerifier.uwarpCipheredLFDB().doFinal(Installer.g_buffer,
                        (short) (ISO7816.OFFSET_CDATA + 8),
                        (short) (Installer.g_buffer[ISO7816.OFFSET_LC] & 0xFF),
                        Installer.g_buffer, (short) (ISO7816.OFFSET_CDATA));

                // update remaining data block len to 0
                loadFileVars[VAR_REMAINED_DATA_BLOCK_LEN] = 0;
                // reset the variables
                rtrVars[1] = (short) (ISO7816.OFFSET_CDATA + len);
                // Later blocks are taken as plaintext until a new first block sets the mode again.
                isEncryptedLFDB = (byte) 0x55;

            } // end of last block.
        }
    }

    /**
     * This method iterates through the Applet table to find the token owner for
     * LFDB or for Key DB with given IIN or CIN which may be 0.
     *
     * @return token owner index, 0 if not found.
     *
     */
    private byte findTokenOwner(short iin_offset, short cin_offset) {

        byte i, requestSDIndex;
        byte count = AppletMgr.getLastIndexOfInstalledApplets();
        // An offset of 0 skips that check. Otherwise g_buffer holds a length byte L at the offset,
        // and L + 1 bytes are compared with the stored IIN or CIN starting at its index 2; a
        // 2-byte value compares 3 bytes.
        requestSDIndex = getSDIndex();

        // count is the last used index, so the loop includes it; empty slots are skipped.
        for (i = 0; i <= count; i++) {
            if (AppletMgr.isNullEntry(i)) {
                continue;
            }

            // This overwrites the shared AppletMgr.privilege buffer, so both exits reload the
            // requesting SD's privileges before returning.
            AppletMgr.getPrivilege(i, AppletMgr.privilege);

            // check the app is SD.
            if ((AppletMgr.privilege[1]
                    & 0x20)
                    != 0x20) {
                continue;
            }

            // check i is in the hierarchy of the calling SD
            if (AppletMgr.isInHierarchy(i, requestSDIndex) == 0) {
                continue;
            }

            // check iin matches
            if ((iin_offset != 0)
                    && Util.arrayCompare(
                    g_buffer,
                    iin_offset,
                    ((SecurityDomain) AppletMgr.getAppletInstance(i)).getIIN(),
                    (short) 2,
                    (short) (g_buffer[iin_offset] + 1)) != 0) {
                continue;
            }

            // check cin matches
            if ((cin_offset != 0)
                    && Util.arrayCompare(
                    g_buffer,
                    cin_offset,
                    ((SecurityDomain) AppletMgr.getAppletInstance(i)).getCIN(),
                    (short) 2,
                    (short) (g_buffer[cin_offset] + 1)) != 0) {
                continue;
            }

            // ok! found
            AppletMgr.getPrivilege(requestSDIndex, AppletMgr.privilege);
            return i;
        } // end.
        // restore the privileges of the requesting SD.
        AppletMgr.getPrivilege(requestSDIndex, AppletMgr.privilege);
        // Callers treat 0 as not found.
        return 0;
    } // end of findTokenOwner.

    /**
     * Reads the token at the current command offset and has it verified by
     * the security domain that owns it, found by the given IIN or CIN, which
     * may be 0.
     *
     * @param iin_offset
     * @param cin_offset
     */
    private void requestTokenVerification(short iin_offset,
            short cin_offset) {
        // The first byte is the token length, or 0x81 when the length follows in the next byte.
        // lenOfTokenLen counts the length bytes, 1 or 2, and is passed to verifyToken.
        short len = (short) (g_buffer[rtrVars[0]] & 0xFF);
        short tokenLen;
        byte lenOfTokenLen = 1;

        try {
            // check if the length is encoded as 81 xx.
            if (len == 0x81) {
                // readLVData moves rtrVars[0] past the token, so the token starts tokenLen bytes
                // before it.
                rtrVars[0]++;
                tokenLen = (short) (0xFF & readLVData(null, (short) 0,
                        (short) 255)); // update tokenPointer internally.
                lenOfTokenLen = 2;
            } else {
                tokenLen = (short) (0xFF & readLVData(null, (short) 0,
                        (short) 255)); // update tokenPointer internally.
            }
            // an empty length byte is an error.
            if (len == 0) {
                ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
            }

            // find the token owner.
            byte tokenManagementSD = findTokenOwner(iin_offset, cin_offset);
            if (tokenManagementSD == 0) {
                ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
            }

            // verify the token.
            if (!((SecurityDomain) AppletMgr.getAppletInstance(tokenManagementSD))
                    .verifyToken(Installer.g_buffer,
                    (short) (rtrVars[0] - tokenLen), tokenLen,
                    lenOfTokenLen)) {
                ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
            }
        } catch (CryptoException e) {
            // A crypto failure during verification gives the same status as a rejected token.
            ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
        }
    }

    /**
     * Has the given token verified by the security domain that owns it, found
     * by the given IIN or CIN, which may be 0.
     *
     * @param buffer
     * @param tokenOffset
     * @param tokenLen
     * @param lenOfTokenLen
     * @param iin_offset
     * @param cin_offset
     */
    private void requestTokenVerification(byte[] buffer, short tokenOffset,
            short tokenLen, byte lenOfTokenLen, short iin_offset,
            short cin_offset) {
        // first check if tokenLen is 0, an error is thrown.
        if (tokenLen == 0) {
            ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
        }

        // find the token owner.
        byte tokenManagementSD = findTokenOwner(iin_offset, cin_offset);
        if (tokenManagementSD == 0) {
            ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
        }

        // verify the token.
        if (!((SecurityDomain) AppletMgr.getAppletInstance(tokenManagementSD)).verifyToken(
                buffer, tokenOffset, tokenLen, lenOfTokenLen)) {
            ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
        }
    }

    /**
     * Walks up the security domain hierarchy from associatedSDIndex to the
     * first SD that has cumulative granted non-volatile memory.
     *
     * @return the index of that SD, or 0 if none is found.
     */
    private static byte findAncestorCGMIndex(byte associatedSDIndex) {

        byte count = AppletMgr.getLastIndexOfInstalledApplets();
        byte tempIndex = 0;
        // i only bounds the walk to the number of installed entries, so a loop in the parent chain
        // still ends.
        for (byte i = 2; i <= count; i++) {
            GlobalPlatformRegistryEntry regSD =
                    GlobalMgr.getRegistryEntry(associatedSDIndex);
            // An index with no registry entry ends the search with 0.
            if (regSD == null) {
                return 0;
            }
            if (regSD.hasCumulativeGrantedNVMemory()) {
                return associatedSDIndex;
            }
            tempIndex = AppletMgr.getSecurityDomain(associatedSDIndex);
            // The walk stops at index 1 or at an SD that is its own parent. Index 1 itself is
            // checked only when it is the starting index.
            if (tempIndex == 1 || tempIndex == associatedSDIndex) {
                return 0;
            }
            associatedSDIndex = tempIndex;
        }

        // Also reached when count is below 2, since the loop then never runs.
        return 0;
    }
}
