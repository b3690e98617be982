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
import com.sun.javacard.impl.GarbageCollector;
import com.sun.javacard.impl.PackageEntry;
import com.sun.javacard.impl.Profile;
import javacard.framework.AID;
import lorvozo.framework.util.intx.JCint;
import org.globalplatform.Application;
import org.globalplatform.Personalization;
import org.globalplatform.contactless.CRSApplication;
import org.globalplatform.contactless.GPCLRegistryEntry;

/**
 * The Installer class is used to install the applet and the library package on
 * card.
 */
public class Installer extends Component {
    /**
     * Privilege bytes of the instance being installed or made selectable, filled by readLVData
     * from the command. parseCLProtocolParameter, commInterfaceAccessConfig and the tag checks in
     * processInstallForInstall test bit 0x80 of byte 0 here, so the privileges have to be read
     * before the install parameters are parsed.
     */
    private byte[] privilege; // current app privileges.
    /**
     * Number of privilege bytes actually read, 1 to 3. processInstallForInstall adds it to the
     * application AID length plus 2 to size the AID-and-privileges block that it hands to
     * createApplet.
     */
    private static short privilegeLen; // privilege length.

    /**
     * Transient state of the load in progress, indexed by the VAR_ constants below and cleared on
     * card reset. resetVariables zeroes all MAX_VARS entries; processInstallForLoad sets the
     * in-progress flag and the channel, and processLoad and resetInstaller test them.
     */
    private static byte[] installerVars;
    /**
     * Set to 1 once DAPBlock reports that the DAP blocks are finished; until then processLoad
     * hands every block to dapBlockProcessor instead of the component linkers.
     */
    private static final byte VAR_PROCESSED_DAP_BLOCKS = 0;
    /**
     * Block number that P2 of the next LOAD has to equal. It is incremented for every accepted
     * block, so as a byte it reaches 0xFF on the 256th block, and processLoad accepts that block
     * only with P1 = 80.
     */
    private static final byte VAR_EXPECTED_BLOCK_NUM = 1;
    /**
     * Logical channel that opened the load; resetInstaller abandons the load only when it is
     * called on this same channel.
     */
    private static final byte VAR_LOADING_CHANNEL = 2;
    /**
     * 1 while a load opened by install for load is in progress; processLoad refuses a LOAD command
     * while this entry is 0.
     */
    private static final byte VAR_BEING_LOADED = 3;
    /**
     * Size of installerVars, and the count that resetVariables clears.
     */
    private static final byte MAX_VARS = 4;

    /**
     * Two transient shorts used by processCipheredLoad: index 0 holds the ciphered data block
     * length announced after tag 82, and index 1 holds how much of the current command lies past
     * the deciphered output.
     */
    private static short[] loadFileVars; // used for storing LOAD file global
    // variables.
    private static final byte VAR_ENCRYPTED_DATA_BLOCK_LEN = 0;
    private static final byte VAR_REMAINED_DATA_BLOCK_LEN = 1;
    /**
     * Value 1, which marks that the DAP blocks of the current load are done and the CAP components
     * follow.
     */
    private static final byte ALL_DAP_BLOCKS_PROCESSED = 1;

    /**
     * Component linkers indexed by CAP component tag 1 to 10; index 0 stays null. processLoad
     * calls init, process and postProcess on the entry given by g_byte_vars[2], the tag of the
     * component being linked.
     */
    static Component[] f_linkers; // to link the CAP components

    /**
     * Consumes the DAP blocks at the start of the load file data; its process method returns -1
     * while it still needs more data.
     */
    static DAPBlock dapBlockProcessor; // to process DAP blocks.

    /**
     * processInstallForLoad sets this from the hash field. When the value is 0xAA, processLoad
     * feeds the load data after the DAP blocks into hashVerifier and, on the last block, compares
     * the digest with the received hash.
     */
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

    /**
     * Single instance, created on the first call to getInstance.
     */
    private static Installer installer;

    /**
     * Set through setISD. verifyPrivilege, processDelete and processInstallForInstall read and
     * update the final application index through it, so setISD has to be called before those paths
     * run.
     */
    private ISDInterface isd;

    /**
     * SHA digest. processInstallForLoad resets it, and processLoad updates it with each block when
     * a hash came with install for load.
     */
    private MessageDigest hashVerifier; // to verify the hash for Java
    // LFDB

    private byte[] installerStates; // state variables

    private static final byte OFFSET_STATE_REGISTRY = 0;

    // transient buffers handed to setDTRMemory.
    private static byte[] loadByteBuf;
    /**
     * Twelve transient shorts. Together with loadByteBuf they become g_short_vars and g_byte_vars
     * through setDTRMemory, the working variables shared with the component linkers;
     * getNeededByteArraySize and getNeededShortArraySize report their sizes.
     */
    private static short[] loadShortBuf;

    // holds the current SD index
    private static byte[] currentSDContext;

    /**
     * Registry manager, created in the constructor, which also adds registry entries 0 and 1
     * before any install.
     */
    public GlobalMgr globalMgr;

    /**
     * 140 transient bytes holding, as pairs of shorts, the length and the g_buffer offset of each
     * contactless value that parseCLProtocolParameter found; for example tag 80 keeps its length
     * at 0 and its offset at 2, and tag 81 at 4 and 6. The offsets point into the command buffer,
     * so the registration methods have to read the values back within the same command.
     */
    public static byte[] clProtocolVar;

    /**
     * Set when an A0 contactless parameter block was parsed; processInstallForRegistryUpdate uses
     * it to choose between clProtocolRegister and updateOPENsystem.
     */
    private boolean hasProtocolParm; // flag for CL channel download param
    /**
     * One bit for each top-level contactless tag seen: 0x01 tag 80, 0x02 tag 81, 0x04 tag 83, 0x08
     * tag 84, 0x10 tag A5, 0x20 tag 86 and 0x40 tag 87.
     */
    private byte clpBitMask; // target interface channel bit mask
    /**
     * One bit for each sub-tag 80 to 86 of the A0 template inside tag 86, from 0x01 for 80 up to
     * 0x40 for 86; clProtocolTypeARegister copies only the flagged values.
     */
    private byte pdBitMaskA; // protocol flag bit mask A
    /**
     * Same layout as pdBitMaskA, for the A1 template inside tag 86, whose values are stored as
     * multi-selectable masks.
     */
    private byte mmBitMaskA; // multi-selectable bit mask A
    /**
     * One bit for each sub-tag 80 to 84 of the A0 template inside tag 87, consumed by
     * clProtocolTypeBRegister.
     */
    private byte pdBitMaskB; // protocol flag bit mask B
    /**
     * One bit for each sub-tag 80 to 84 of the A1 template inside tag 87.
     */
    private byte mmBitMaskB; // multi-selectable bit mask B

    /**
     * Set by parseCLProtocolParameter when tag A5 holds sub-tag 80; the value byte then sits at
     * the g_buffer offset stored in clProtocolVar slot 22. setSDIndex and every parse clear it.
     */
    private static boolean has_commInterfaceAccess_restriction; // default false

    /**
     * Set for sub-tag 81 of tag A5; the offset of its value byte is kept in clProtocolVar slot 26.
     */
    private static boolean has_commInterfaceAccess_default; // default false

    /**
     * Set for sub-tag 82 of tag A5; the offset of its value byte is kept in clProtocolVar slot 30.
     */
    private static boolean has_commInterfaceAccess_instance; // default false

    /**
     * Set when the user interaction parameters named a valid group head under tag A0; headAppID
     * then holds its index, and install for install makes the new instance join that group.
     */
    private boolean has_Tag_Head_App;

    /**
     * Registry index that the parsed parameters apply to: the index reserved for the new instance
     * in install for install, or the found applet in registry update (-1 when no AID is given).
     * Registry update resets it to 0 on both exits.
     */
    private byte targetAppIndex;

    /**
     * Free non-volatile memory recorded at block 0 of a load; on the last block processLoad turns
     * it into the memory that the load consumed.
     */
    private int storedELFsize;

    /**
     * Transient list of application indexes from tag A3 during install for install: byte 0 is the
     * count and bytes 1 to 31 hold the indexes. processInstallForInstall copies the list into the
     * new registry entry and then clears it.
     */
    private byte[] crelAppList;

    /**
     * Index of the group head found under tag A0, used together with has_Tag_Head_App.
     */
    private byte headAppID;
    /**
     * Load file AID that tag 86 of the application specific parameters requires before a CA-SD
     * instance is accepted.
     */
    private static byte[] CASDPackageID;
    /**
     * Load file AID compared with the one in install for install; on a match createApplet is
     * called with disableCurrLimit set to true.
     */
    private static byte[] MCM;
    /**
     * 400 bytes into which storeApdu gathers command data that arrives over several APDUs.
     */
    private static byte[] installerBuffer;
    /**
     * The APDU buffer as it was when the installer was created; storeApdu reads each incoming
     * command from it.
     */
    private static byte[] apdubuffer;


    /**
     * Creates the installer on first use and registers it through NativeMethods.setJCREentry;
     * later calls return the same object. The constructor reads APDU.getCurrentAPDUBuffer and
     * allocates the transient buffers and registry entries 0 and 1.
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
        // Clearing the three access flags keeps the tag A5 results of an earlier command from
        // being applied under a new security domain context.
        has_commInterfaceAccess_restriction = false;

        has_commInterfaceAccess_default = false;

        has_commInterfaceAccess_instance = false;

        // currentSDContext is cleared on reset, so getSDIndex returns 0 after a reset until an
        // index is set again.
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
        // Maps each component tag, used as the index, to its rank in the expected download order:
        // header 1, directory 2, import 3, applet 4, class 5, method 6, static field 7, export 8,
        // constant pool 9, reference location 10. verifyComponentOrder compares ranks, not tags,
        // so changing a value changes which component sequences are accepted.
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

        // Cleared on card reset, so a reset in the middle of a load drops the block count and the
        // in-progress flag.
        installerVars = JCSystem.makeTransientByteArray(MAX_VARS, JCSystem.CLEAR_ON_RESET);
        // Eleven slots, so that the component tag itself is the index; slot 0 holds no component.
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

        // The true argument requests a digest instance that may also be used when the installer is
        // not the currently selected context.
        hashVerifier = MessageDigest.getInstance(MessageDigest.ALG_SHA, true);

        // Three bytes, the most privilege bytes that readLVData accepts (1 to 3).
        privilege = new byte[3];

        // One byte of bits for install functions that registry update tag D9 has switched off;
        // checkInstallFuncAvailable tests it, with bit 1 for DELETE and bit 2 for LOAD.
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
        // Has to follow the allocation of both buffers: setDTRMemory installs them as g_byte_vars
        // and g_short_vars, which the component linkers and processLoad use.
        setDTRMemory(loadByteBuf, loadShortBuf); // set DTR memory.

        CASDPackageID = new byte[]{(byte)0xA0, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x51,
        (byte)0x53, (byte)0x50, (byte)0x43, (byte)0x41, (byte)0x53, (byte)0x44};

        installerBuffer = new byte[400];
        NativeMethods.setJCREentry(installerBuffer, false);
        // The constructor keeps the APDU buffer reference; storeApdu later switches g_buffer
        // between this buffer and installerBuffer.
        apdubuffer = APDU.getCurrentAPDUBuffer();
        NativeMethods.setJCREentry(apdubuffer, false);
        // g_buffer starts as the APDU buffer, which single-APDU commands are parsed from directly.
        g_buffer = apdubuffer;

        globalMgr = new GlobalMgr();
        NativeMethods.setJCREentry(globalMgr, false);
        // Registry entries 1 and 0 exist before any install; throughout this class index 1 is the
        // security domain treated as the ISD, for example in updateOPENsystem and verifyPrivilege.
        GlobalMgr.registryEntryAdd((short) 1, true);
        GlobalMgr.registryEntryAdd((short) 0, true);
        if (MCM == null) {
            MCM = new byte[]{(byte) 0xA0, 0x00, 0x00, 0x00, 0x04, 0x12, 0x34};
        }
        // The access values are bit masks. parseCLProtocolParameter later accepts a requested
        // value only if it sets no bit outside the restriction it is checked against: with
        // restriction 0x00C0, 0x0080 passes while 0x0020 fails.
        GlobalMgr.getRegistryEntry((byte) 1).setCommIFAccessRestrict(
                (short) 0x00C0);
        GlobalMgr.getRegistryEntry((byte) 1).setCommIFAccessDefault(
                (short) 0x0080);
        GlobalMgr.getRegistryEntry((byte) 1).setCommIFAccessInstance(
                (short) 0x0080);
        GlobalMgr.getRegistryEntry((byte) 0).setCommIFAccessInstance(
                (short) 0x0080);

        // The highest slots used are 134 and 135, the length and offset of sub-tag 84 in the type
        // B A1 template, so 140 bytes cover every slot.
        clProtocolVar = JCSystem.makeTransientByteArray((short) 140, JCSystem.CLEAR_ON_RESET);

        // Byte 0 is the entry count, so zero means an empty list.
        crelAppList = JCSystem.makeTransientByteArray((short) 32, JCSystem.CLEAR_ON_RESET);
        NativeMethods.setJCREentry(crelAppList, false);
        Util.arrayFillNonAtomic(crelAppList, (short) 0, (short) crelAppList.length, (byte) 0);
    }

    /**
     * Sets up the cursor over the current command for readLVData. rtrVars[1] becomes the end
     * offset, Lc + 5 for a single APDU or prev_length + 5 when storeApdu has gathered data in
     * installerBuffer, and rtrVars[0] the start offset from getOffset. For example Lc = 0x20 gives
     * an end of 37. It also clears the flag through PrivAccess.resetProcessMethodFlag, which
     * processLoad sets again on each exit.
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
        // Acts only when a load is marked in progress and the call comes on the channel that
        // started it, so a reset on another logical channel leaves that load alone.
        if ((installerVars[VAR_LOADING_CHANNEL]
                == JCSystem.getAssignedChannel())
                && (installerVars[VAR_BEING_LOADED]
                == 1)) {
            // Drops everything the load set up: the stored size, the SD context (back to index 1),
            // the package manager state, the DAP state, the hash and cipher flags, installerVars
            // and both token verification flags.
            storedELFsize = 0;

            setSDIndex((byte) 1);

            PackageMgr.restore();
            dapBlockProcessor.resetDAPBlock();
            receivedHash = (byte) 0x55;
            isEncryptedLFDB = (byte) 0x55;
            resetVariables();
            verifiedMandatedSD = (byte) 0x55;
            verifiedAssociatedSD = (byte) 0x55;
        }
    }

    /**
     * reset the installer global variables.
     */
    void resetVariables() {
        // Zeroing clears the DAP-done mark, sets the expected block number back to 0, and clears
        // both the loading channel and the in-progress flag.
        Util.arrayFillNonAtomic(installerVars, (short) 0, MAX_VARS, (byte) 0);
    }

    /**
     * Checks that the next CAP component may follow the current one in the
     * download order.
     */
    static void verifyComponentOrder(byte nextComponent) {
        // g_byte_vars[2] holds the tag of the component being linked; processLoad sets it to 1,
        // the header, when the DAP blocks end.
        byte currentComponent = g_byte_vars[2];

        // Only tags 1 to 10 have a linker and an order rank.
        if (nextComponent < 1 || nextComponent > 10) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }

        // components order error.
        if (f_downloadOrder[nextComponent]
                < f_downloadOrder[currentComponent]) {
            // A lower rank means a component came back out of order. An equal rank passes, which
            // happens only when the same tag repeats.
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
        else if (f_downloadOrder[nextComponent]
                > (byte) (f_downloadOrder[currentComponent] + 1)) {
            // A jump of more than one rank is allowed only to skip an optional component. After
            // import (rank 3), the class component (tag 6, rank 5) may follow directly when
            // g_capFlags bit 0x04 is clear, which skips the applet component.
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
            // Any other jump is refused, as is a skip while the flag shows that the component is
            // present. For example static field (rank 7) followed by constant pool (tag 5, rank 9)
            // passes only when g_capFlags bit 0x02 is clear, which skips the export component.
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
    }

    // this is used to indicate that the LFDB is encrypted.
    private static byte isEncryptedLFDB = (byte) 0x55;

    /**
     * Bytes of command data already copied into installerBuffer by storeApdu. A nonzero value
     * means g_buffer points at installerBuffer and resetSegmentProcessor uses this count instead
     * of Lc; resetApdu sets it back to 0.
     */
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

        // Receives the number of plaintext bytes the cipher wrote back into g_buffer.
        short len = 0;

        // first block.
        if (((apduP1 == 0) && (apduP2 == 0))) {
            // block is not for encrypted Load.
            if (Installer.g_buffer[offset] != (byte) 0xD4) {
                // The first block of a ciphered load has to start with tag D4.
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
            offset++;
            // set the state flags to be encrypted.
            isEncryptedLFDB = (byte) 0xAA;
            // With tag 82, the two bytes that follow give the ciphered data block length; this
            // length is stored and skipped, and the rest of the command is deciphered in place
            // from offset onward. Any other tag leaves the first block unchanged but still marks
            // the load as ciphered.
            if (Installer.g_buffer[offset++] == (byte) 0x82) {
                // decipher the data block and overwrite.
                loadFileVars[VAR_ENCRYPTED_DATA_BLOCK_LEN] = Util.getShort(
                        Installer.g_buffer, offset);

                offset += 2;

                // 0xFF means that no associated SD was given; the cipher comes from the
                // DAPVerifier instance of the associated SD.
                if (associatedSD != (byte) 0xFF) {

                    DAPVerifier dapVerifier = (DAPVerifier) AppletMgr.getAppletInstance(associatedSD);
                    len = dapVerifier.uwarpCipheredLFDB().update(Installer.g_buffer,
                            offset, (short) (rtrVars[1] - offset),
                            Installer.g_buffer, offset);

                    // update remaining data block length.
                    loadFileVars[VAR_REMAINED_DATA_BLOCK_LEN] = (short) (rtrVars[1]
                            - (short) ((short) len + offset));
                    // The command end is pulled back to where the plaintext ends: remaining = end
                    // - (offset + len), then end -= remaining, which gives offset + len. For
                    // example, end 100, offset 9 and 80 plaintext bytes give remaining 11 and a
                    // new end of 89.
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

            // A later block of a ciphered load. The data field is copied 8 bytes higher, update
            // reads it from there and writes plaintext back from OFFSET_CDATA, and the command end
            // becomes OFFSET_CDATA plus the plaintext length, so the linkers see only plaintext.
            if (apduP1 != (byte) 0x80) {
                // feed data to cipher engine again.
                Util.arrayCopyNonAtomic(Installer.g_buffer, (short) ISO7816.OFFSET_CDATA,
                        Installer.g_buffer, (short) (ISO7816.OFFSET_CDATA + 8),
                        (short) (Installer.g_buffer[ISO7816.OFFSET_LC] & 0xFF));
                DAPVerifier dapVerifier = (DAPVerifier) AppletMgr.getAppletInstance(associatedSD);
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
                // P1 = 80 marks the last LOAD block, so doFinal closes the cipher. Afterwards the
                // remaining length is zeroed and the ciphered mode is cleared, so the next load
                // starts unciphered unless its first block carries D4 again.
                DAPVerifier dapVerifier = (DAPVerifier) AppletMgr.getAppletInstance(associatedSD);
                len = dapVerifier.uwarpCipheredLFDB().doFinal(Installer.g_buffer,
                        (short) (ISO7816.OFFSET_CDATA + 8),
                        (short) (Installer.g_buffer[ISO7816.OFFSET_LC] & 0xFF),
                        Installer.g_buffer, (short) (ISO7816.OFFSET_CDATA));

                // update remaining data block len to 0
                loadFileVars[VAR_REMAINED_DATA_BLOCK_LEN] = 0;
                // reset the variables
                rtrVars[1] = (short) (ISO7816.OFFSET_CDATA + len);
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
        // Scans every applet index from 0 up to the last installed one.
        byte count = AppletMgr.getLastIndexOfInstalledApplets();
        // The requesting SD is the current SD context; a candidate has to lie in its hierarchy.
        requestSDIndex = getSDIndex();

        for (i = 0; i <= count; i++) {
            if (AppletMgr.isNullEntry(i)) {
                continue;
            }

            // AppletMgr.privilege is one shared scratch array that every getPrivilege call
            // overwrites. For that reason the requester's privileges are reloaded before either
            // return, because callers such as processDelete read the array afterwards.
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
                // An offset of 0 means no IIN was given, and then any SD passes this test.
                // Otherwise the bytes at iin_offset, the length byte followed by the value, are
                // compared with the SD's IIN array from index 2 over length + 1 bytes, so the
                // length byte takes part in the match; a 3-byte IIN compares 4 bytes.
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
                // The same rule applies to the CIN.
                continue;
            }

            // ok! found
            AppletMgr.getPrivilege(requestSDIndex, AppletMgr.privilege);
            // The first matching SD in index order is the owner.
            return i;
        } // end.
        // restore the privileges of the requesting SD.
        AppletMgr.getPrivilege(requestSDIndex, AppletMgr.privilege);
        // 0 also means not found, so index 0 itself can never be reported as the owner.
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
        // The length byte at the cursor; 0x81 means the real length follows in the next byte.
        short len = (short) (g_buffer[rtrVars[0]] & 0xFF);
        short tokenLen;
        byte lenOfTokenLen = 1;

        try {
            // check if the length is encoded as 81 xx.
            if (len == 0x81) {
                // Skips the 81 byte so that readLVData reads the one-byte length next.
                // lenOfTokenLen = 2 tells verifyToken that the length field took two bytes.
                rtrVars[0]++;
                // readLVData with maxLen 255 moves the cursor past the token, so the token starts
                // at rtrVars[0] - tokenLen afterwards, which is where verifyToken is pointed.
                tokenLen = (short) (0xFF & readLVData(null, (short) 0,
                        (short) 255)); // update tokenPointer internally.
                lenOfTokenLen = 2;
            } else {
                tokenLen = (short) (0xFF & readLVData(null, (short) 0,
                        (short) 255)); // update tokenPointer internally.
            }
            // an empty length byte is an error.
            if (len == 0) {
                // A zero length byte means that no token was sent, and that is refused.
                ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
            }

            // find the token owner.
            byte tokenManagementSD = findTokenOwner(iin_offset, cin_offset);
            // findTokenOwner returns 0 when no SD in the requester's hierarchy matches the IIN and
            // CIN given.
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
            // A crypto failure during verification is reported with the same status word as a
            // rejected token.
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
            // tokenLen 0 means the command carried no 9E token.
            ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
        }

        // find the token owner.
        byte tokenManagementSD = findTokenOwner(iin_offset, cin_offset);
        // No SD in the hierarchy matched the IIN and CIN offsets that the caller collected from
        // the B6 template.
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

        // The loop bound only limits the walk to count - 1 steps; the loop variable is not used
        // otherwise.
        byte count = AppletMgr.getLastIndexOfInstalledApplets();
        byte tempIndex = 0;
        for (byte i = 2; i <= count; i++) {
            // Each step reads the registry entry of the SD being examined; a missing entry ends
            // the search with 0.
            GlobalPlatformRegistryEntry regSD =
                    GlobalMgr.getRegistryEntry(associatedSDIndex);
            if (regSD == null) {
                return 0;
            }
            // The first SD on the way up that has a cumulative granted memory quota is the one
            // that pays.
            if (regSD.hasCumulativeGrantedNVMemory()) {
                return associatedSDIndex;
            }
            // Moves to the associated SD. Reaching index 1, or an SD that is its own parent, ends
            // the walk without a quota owner, so index 1 itself is never examined. For example the
            // chain 5 -> 3 -> 1 returns 0 unless 5 or 3 has a quota.
            tempIndex = AppletMgr.getSecurityDomain(associatedSDIndex);
            if (tempIndex == 1 || tempIndex == associatedSDIndex) {
                return 0;
            }
            associatedSDIndex = tempIndex;
        }

        return 0;
    }


    /**
   * Parses the contactless protocol parameters found in buffer, records the
   * length and offset of each value in clProtocolVar and checks the
   * communication interface access parameters.
   *
   * Returns the offset just past the parameters.
   */
    public short parseCLProtocolParameter(byte[] buffer, short valueOffset,
				       short valueLen, boolean isInsForRegCommand)
      throws ISOException {
        // Marks that contactless parameters came with this command;
        // processInstallForRegistryUpdate branches on it.
        hasProtocolParm = true;
        // End of the A0 value; the loop has to land exactly on it, which is checked after the
        // loop.
        short maxOffset = (short)(valueOffset+valueLen);

        // All masks and access flags start clear, so only tags present in this command are applied
        // later.
        clpBitMask = 0x00;
        pdBitMaskA = 0x00;
        mmBitMaskA = 0x00;
        pdBitMaskB = 0x00;
        mmBitMaskB = 0x00;
        has_commInterfaceAccess_restriction = false;
        has_commInterfaceAccess_default = false;
        has_commInterfaceAccess_instance = false;

        {
          short tempOffset = 0;
          byte tag = 0;
          byte cltag = 0;
          short len = 0;
          short templen = 0;
          short maxlen = 0;
          short limit = 0;
          byte numslots = 0;
          byte numdata = 0;

        // Each pass reads one top-level tag. len is its value length, and the step at the bottom
        // of the loop moves valueOffset to the next tag.
        while ( valueOffset < maxOffset) {

          tag = buffer[valueOffset++];
	  len = 0;
          templen = 0;
	  switch (tag) {

	  case (byte)0x80:

            // readLVWithCLProtocolVar checks the length byte at valueOffset against the allowed
            // range, here 0 to 3, without moving valueOffset; the pre-increment when the offset is
            // stored makes it point at the first value byte. For example, tag 80 at offset 20 with
            // length 2 stores length 2 and offset 22, and the bottom step then moves to 24.
            len = readLVWithCLProtocolVar(buffer, valueOffset, (short)0, (short)3);     
	    // Offsets are stored as shorts, but every reader masks them with 0xFF, so a value has to
	    // lie in the first 256 bytes of g_buffer to be read back correctly.
	    Util.setShort(clProtocolVar,(short)0,len);
	    Util.setShort(clProtocolVar,(short)2,++valueOffset);
            clpBitMask |= 0x01;
            break;

	  case (byte)0x81:
            // Tag 81 carries one byte that has to be 00 or 01; setActivationState and
            // updateOPENsystem later read it through slot 6.
            len = readLVWithCLProtocolVar(buffer, valueOffset, (short)1, (short)1);     
	    Util.setShort(clProtocolVar,(short)4,len);
	    Util.setShort(clProtocolVar,(short)6,++valueOffset);
            if((buffer[valueOffset] == 0x01) ||
               (buffer[valueOffset] == 0x00)) {
            } else ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            clpBitMask |= 0x02;
	    break;

          case (byte)0x83:
            // Tag 83 holds 1 to 255 bytes; clProtocolRegister stores them as the recognition
            // algorithm.
            len = readLVWithCLProtocolVar(buffer, valueOffset, (short)1, (short)255);     
            Util.setShort(clProtocolVar,(short)8,len);
            Util.setShort(clProtocolVar,(short)10,++valueOffset);
            clpBitMask |= 0x04;
            break;
 
	  case (byte)0x84:
            // Tag 84 holds 1 or 2 bytes. clProtocolRegister uses a 1-byte value as the continuous
            // process setting, and updateOPENsystem uses a 2-byte value as the timeout.
            len = readLVWithCLProtocolVar(buffer, valueOffset, (short)1, (short)2);
	    Util.setShort(clProtocolVar,(short)12,len);
	    Util.setShort(clProtocolVar,(short)14,++valueOffset);
            clpBitMask |= 0x08;
            break;

          // Type A parameters: a series of templates, each with a tag (A0 or A1), a length and
          // then TLVs. tempOffset walks inside them, while valueOffset stays at the length byte
          // until the bottom step skips the whole value.
          case (byte)0x86:
            len = readLVWithCLProtocolVar(buffer,valueOffset,(short)1,(short)255);
            Util.setShort(clProtocolVar,(short)32,len);
            Util.setShort(clProtocolVar,(short)34,++valueOffset);
            clpBitMask |= 0x20;
            tempOffset = valueOffset;
            maxlen = (short)( valueOffset + len);

            while( tempOffset < maxlen ) {
              tag = buffer[tempOffset++];
              numslots = buffer[tempOffset++];
              // numslots is the byte length of this template, so limit is where its TLVs end.
              limit = (short)(tempOffset + (numslots & (short)0xFF));

              // PD 
              if (tag == (byte)0xA0)  {
                // The step adds the current TLV's value length. Inside each case, tempOffset has
                // already moved past the tag and, through the post-increment in the length read,
                // past the length byte, so one iteration consumes tag, length and value.
                for ( ; tempOffset < limit; tempOffset += (short)(templen & (short)0xFF)) {
                  templen = 0;
                  tag = buffer[tempOffset++];
                  switch (tag) {

		  case (byte)0x80:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)11);
                    // For sub-tag 80 the first value byte is examined; only 00, 04, 07 or 0A lead
                    // to the value being recorded with its bit set.
                    numdata = buffer[tempOffset];
                    switch(numdata) {
                    case (byte)0x00:
                    case (byte)0x04:
                    case (byte)0x07:
                    case (byte)0x0a:
                        Util.setShort(clProtocolVar,(short)36,templen);
                        Util.setShort(clProtocolVar,(short)38,tempOffset);
                        pdBitMaskA |= 0x01;
                        break;
                    // other values are skipped
                    }
                  break;

                  case (byte)0x81:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)1);
                    Util.setShort(clProtocolVar,(short)40,templen);
                    Util.setShort(clProtocolVar,(short)42,tempOffset);
                    pdBitMaskA |= 0x02;
                    break;

                  case (byte)0x82:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)2,(short)2);
                    Util.setShort(clProtocolVar,(short)44,templen);
                    Util.setShort(clProtocolVar,(short)46,tempOffset);
                    pdBitMaskA |= 0x04;
                    break;

                  case (byte)0x83:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)17);
                    Util.setShort(clProtocolVar,(short)48,templen);
                    Util.setShort(clProtocolVar,(short)50,tempOffset);
                    pdBitMaskA |= 0x08;
                    break;

                  case (byte)0x84:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)1);
                    Util.setShort(clProtocolVar,(short)52,templen);
                    Util.setShort(clProtocolVar,(short)54,tempOffset);
                    pdBitMaskA |= 0x10;
                    break;

                  case (byte)0x85:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)1);
                    Util.setShort(clProtocolVar,(short)56,templen);
                    Util.setShort(clProtocolVar,(short)58,tempOffset);
                    pdBitMaskA |= 0x20;
                    break;

                  case (byte)0x86:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)3,(short)3);
                    Util.setShort(clProtocolVar,(short)60,templen);
                    Util.setShort(clProtocolVar,(short)62,tempOffset);
                    pdBitMaskA |= 0x40;
                    break;

                    default:
                      ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                  }

                }  // PD end bracket 
              }  // PD

              // MM
              if (tag == (byte)0xA1) {
                // A1 holds the multi-selectable masks, with the same sub-tags and lengths as A0,
                // stored at slots 64 to 91 and flagged in mmBitMaskA.
                for ( ; tempOffset < limit; tempOffset += (short)(templen & (short)0xFF)) {
                  templen = 0;
                  tag = buffer[tempOffset++];
                  switch(tag) {


		  case (byte)0x80:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)11);
                    Util.setShort(clProtocolVar,(short)64,templen);
                    Util.setShort(clProtocolVar,(short)66,tempOffset);
                    mmBitMaskA |= 0x01;
                    break;

                  case (byte)0x81:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)1);
                    Util.setShort(clProtocolVar,(short)68,templen);
                    Util.setShort(clProtocolVar,(short)70,tempOffset);
                    mmBitMaskA |= 0x02;
                    break;

                  case (byte)0x82:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)2,(short)2);
                    Util.setShort(clProtocolVar,(short)72,templen);
                    Util.setShort(clProtocolVar,(short)74,tempOffset);
                    mmBitMaskA |= 0x04;
                    break;

                  case (byte)0x83:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)17);
                    Util.setShort(clProtocolVar,(short)76,templen);
                    Util.setShort(clProtocolVar,(short)78,tempOffset);
                    mmBitMaskA |= 0x08;
                    break;

                  case (byte)0x84:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)1);
                    Util.setShort(clProtocolVar,(short)80,templen);
                    Util.setShort(clProtocolVar,(short)82,tempOffset);
                    mmBitMaskA |= 0x10;
                    break;

                  case (byte)0x85:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)1);
                    Util.setShort(clProtocolVar,(short)84,templen);
                    Util.setShort(clProtocolVar,(short)86,tempOffset);
                    mmBitMaskA |= 0x20;
                    break;

                  case (byte)0x86:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)3,(short)3);
                    Util.setShort(clProtocolVar,(short)88,templen);
                    Util.setShort(clProtocolVar,(short)90,tempOffset);
                    mmBitMaskA |= 0x40;
                    break;

                    default:
                      ISOException.throwIt(ISO7816.SW_WRONG_DATA);
               }
             } // MM end bracket 
            } // MM
		   }
             break;
	
      // Type B parameters, with the same template layout as tag 86 but sub-tags 80 to 84; they are
      // stored at slots 92 to 135 and flagged in pdBitMaskB and mmBitMaskB.
      case (byte)0x87:
          len = readLVWithCLProtocolVar(buffer,valueOffset,(short)1,(short)255); 
          Util.setShort(clProtocolVar,(short)92,len);
          Util.setShort(clProtocolVar,(short)94,++valueOffset);
          clpBitMask |= 0x40;
          tempOffset = valueOffset;
          maxlen = (short)(valueOffset + len);

          while( tempOffset < maxlen ) {
            tag = buffer[tempOffset++];
            numslots = buffer[tempOffset++];
            limit = (short)(tempOffset + (numslots & (short)0xFF));

            // PD 
            if (tag == (byte)0xA0)  {
                for ( ; tempOffset < limit; tempOffset += (short)(templen & (short)0xFF)) {
                templen = 0;
                tag = buffer[tempOffset++];
                switch (tag) {

                    case (byte)0x80:

                        templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)5);

                        // The sub-tag 80 value has to be 1 or 5 bytes long.
                        switch(templen) {

                            case (short)0x01:
                            case (short)0x05:
                                break;

                            default:
                                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                        }  //switch(templen)
                        // Unlike the other entries, the length here goes to slot 98 and the offset
                        // to slot 96; clProtocolTypeBRegister reads them in that same order, so
                        // both places have to change together.
                        Util.setShort(clProtocolVar,(short)98,templen);
                        Util.setShort(clProtocolVar,(short)96,tempOffset);
                        pdBitMaskB |= 0x01;
                        // continue goes straight to the for step, which skips the value just as a
                        // break would.
                        continue;

                    case (byte)0x81:
                        templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)1);
                        Util.setShort(clProtocolVar,(short)100,templen);
                        Util.setShort(clProtocolVar,(short)102,tempOffset);
                        pdBitMaskB |= 0x02;
                        break;

                    case (byte)0x82:
                        // Sub-tag 82 has to be exactly 4 bytes, and sub-tag 84 below exactly 3.
                        templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)0x04,(short)0x04);
                        Util.setShort(clProtocolVar,(short)104,templen);
                        Util.setShort(clProtocolVar,(short)106,tempOffset);
                        pdBitMaskB |= 0x04;
                        break;

                    case (byte)0x83:
                        templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)17);        
                        Util.setShort(clProtocolVar,(short)108,templen);
                        Util.setShort(clProtocolVar,(short)110,tempOffset);
                        pdBitMaskB |= 0x08;
                        break;

                    case (byte)0x84:
                        templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)3,(short)3);
                        Util.setShort(clProtocolVar,(short)112,templen);
                        Util.setShort(clProtocolVar,(short)114,tempOffset);
                        pdBitMaskB |= 0x10;
                        break;
                
                    default:
                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                }  //switch
            }  // for
          }  //  PD

            // MM
          if ( tag == (byte)0xA1) {
              for ( ; tempOffset < limit; tempOffset += (short)(templen & (short)0xFF)) {
                  tag = buffer[tempOffset++];
                  templen = 0;
                  switch(tag) 
                  {
                      case (byte)0x80:

                          templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)5);
                          switch(templen) {
                          case (short)0x01:
                          case (short)0x05: {
                              break;
                          }

                          default:
                              ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                          }  
                          Util.setShort(clProtocolVar,(short)116,templen);
                          Util.setShort(clProtocolVar,(short)118,tempOffset);
                          mmBitMaskB |= 0x01;
                          break;

                      case (byte)0x81: {
                          templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)1);  
                          Util.setShort(clProtocolVar,(short)120,templen);
                          Util.setShort(clProtocolVar,(short)122,tempOffset);
                          mmBitMaskB |= 0x02;
                          break;
                      }
                      case (byte)0x82: {
                          templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)0x04,(short)0x04);
                          Util.setShort(clProtocolVar,(short)124,templen);
                          Util.setShort(clProtocolVar,(short)126,tempOffset);
                          mmBitMaskB |= 0x04;
                          break;
                      }
                      case (byte)0x83: {
                          templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)17);
                          Util.setShort(clProtocolVar,(short)128,templen);
                          Util.setShort(clProtocolVar,(short)130,tempOffset);
                          mmBitMaskB |= 0x08;
                          break;
                      }
                      case (byte)0x84: {
                          templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)3,(short)3);
                          Util.setShort(clProtocolVar,(short)132,templen);
                          Util.setShort(clProtocolVar,(short)134,tempOffset);
                          mmBitMaskB |= 0x10;
                          break;
                      }

                    default: {
                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                    }
                  }  //switch 
             }
         }
      }
            break;

	  // A2 is refused at this level.
	  case (byte)0xA2:
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            break;

      // Communication interface access parameters. Each entry is taken as exactly three bytes: the
      // sub-tag, a length byte (kept in the even slot) and one value byte whose g_buffer offset is
      // kept in the next slot. For example A5 06 80 01 C0 82 01 80 sets the restriction to C0 and
      // the instance value to 80.
      case (byte)0xA5:

        templen = len = readLVWithCLProtocolVar(buffer,valueOffset,(short)1,(short)255);
        Util.setShort(clProtocolVar,(short)16,len);
        Util.setShort(clProtocolVar,(short)18,++valueOffset);
        tempOffset = valueOffset;

        clpBitMask |= 0x10;

        // three-byte entries; unknown tags are skipped
        while ( templen > 0 ) {
            // templen counts down by 3 per entry; an unknown sub-tag skips two bytes, so it also
            // consumes three.
            cltag = buffer[tempOffset++];
              switch(cltag) {
                  case (byte)0x80:
                      has_commInterfaceAccess_restriction = true;
                      Util.setShort(clProtocolVar, (short)20, (short)(buffer[tempOffset++] & 0x00FF));
                      Util.setShort(clProtocolVar, (short)22, tempOffset++);
                      break;
                  case (byte)0x81:
                      has_commInterfaceAccess_default = true;
                      Util.setShort(clProtocolVar, (short)24, (short)(buffer[tempOffset++] & 0x00FF));
                      Util.setShort(clProtocolVar, (short)26, tempOffset++);
                      break;
                  case (byte)0x82:
                      has_commInterfaceAccess_instance = true;
                      Util.setShort(clProtocolVar, (short)28, (short)(buffer[tempOffset++] & 0x00FF));
                      Util.setShort(clProtocolVar, (short)30, tempOffset++);
                      break;
                  default:
                      tempOffset += 2;
                      break;
              }
            templen = (short)(templen - (short)3);
        }

        // The checks below make sure that a requested access value uses only bits allowed by the
        // restriction it is bounded by: value v passes restriction r when r | v == r. For example
        // r = 0xC0 accepts v = 0x80 and refuses v = 0x20.
        byte sd = getSDIndex();
        // Install of an SD (byte 0 bit 0x80 of the requested privileges): a requested restriction
        // is bounded by the restriction of the current SD's associated SD, and the default and
        // instance values are bounded by the requested restriction if there is one, otherwise by
        // that same SD's restriction.
        if (!isInsForRegCommand && ((privilege[0] & (byte)0x80) == (byte)0x80)) {
          // the requested restriction must not exceed the one of the security domain
          if (has_commInterfaceAccess_restriction) {
            short restrictParam = (short)(buffer[Util.getShort(clProtocolVar, (short)22)] & 0x00FF); // load the commInterfaceAccessRestriction param
            short restrictParam_upSD = GlobalMgr.getRegistryEntry(AppletMgr.getSecurityDomain(sd)).getCommIFAccessRestrict();
            if (restrictParam_upSD != (short)(restrictParam_upSD | restrictParam)) {
              ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
          }
          if (has_commInterfaceAccess_default) {
            short restrictParam;
            if (has_commInterfaceAccess_restriction) {
              restrictParam = (short)(buffer[Util.getShort(clProtocolVar, (short)22)] & 0x00FF);
            } else {
              restrictParam = GlobalMgr.getRegistryEntry(AppletMgr.getSecurityDomain(sd)).getCommIFAccessRestrict();
            }
            short defaultParam = (short)(buffer[Util.getShort(clProtocolVar, (short)26)] & 0x00FF);
            if (restrictParam != (short)(restrictParam | defaultParam)) {
              ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
          }
          if (has_commInterfaceAccess_instance) {
            short restrictParam;
            if (has_commInterfaceAccess_restriction) {
              restrictParam = (short)(buffer[Util.getShort(clProtocolVar, (short)22)] & 0x00FF);
            } else {
              restrictParam = GlobalMgr.getRegistryEntry(AppletMgr.getSecurityDomain(sd)).getCommIFAccessRestrict();
            }
            short instanceParam = (short)(buffer[Util.getShort(clProtocolVar, (short)30)] & 0x00FF);
            if (restrictParam != (short)(restrictParam | instanceParam)) {
              ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
          }
        } else if (!isInsForRegCommand && ((privilege[0] & (byte)0x80) != (byte)0x80)) {
          // without that privilege bit only the instance parameter may be given
          if (has_commInterfaceAccess_restriction || has_commInterfaceAccess_default) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
          }
          if (has_commInterfaceAccess_instance) {
              // For a non-SD instance only an instance value is allowed, bounded by the
              // restriction of the current SD's associated SD.
              short restrictParam = GlobalMgr.getRegistryEntry(AppletMgr.getSecurityDomain(sd)).getCommIFAccessRestrict();
              short instanceParam = (short)(buffer[Util.getShort(clProtocolVar, (short)30)] & 0x00FF);
              if (restrictParam != (short)(restrictParam | instanceParam)) {
                  ISOException.throwIt(ISO7816.SW_WRONG_DATA);
              }
          }
        }


        // On registry update the target application's own privileges decide, loaded into the
        // shared AppletMgr.privilege array. The load also happens on install, where the two
        // branches below are skipped.
        AppletMgr.getPrivilege(targetAppIndex, AppletMgr.privilege);
        // Registry update of an SD: the bound for default and instance is the new restriction when
        // one is given, otherwise the target's current restriction. A new restriction without a
        // new default also has to cover the target's current default.
        if (isInsForRegCommand && ((AppletMgr.privilege[0] & (byte)0x80) == (byte)0x80)) {
          if (has_commInterfaceAccess_restriction && has_commInterfaceAccess_default) {
            short restrictParam = (short)(buffer[Util.getShort(clProtocolVar, (short)22)] & 0x00FF); // load the commInterfaceAccessRestriction param
            short defaultParam = (short)(buffer[Util.getShort(clProtocolVar, (short)26)] & 0x00FF);
            if (restrictParam != (short)(restrictParam | defaultParam)) {
              ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
            if (has_commInterfaceAccess_instance) {
                short instanceParam = (short)(buffer[Util.getShort(clProtocolVar, (short)30)] & 0x00FF);
                if (restrictParam != (short)(restrictParam | instanceParam)) {
                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                }
            }
          }
          if (has_commInterfaceAccess_restriction && !has_commInterfaceAccess_default) {
            short restrictParam = (short)(buffer[Util.getShort(clProtocolVar, (short)22)] & 0x00FF); // load the commInterfaceAccessRestriction param
            short defaultParam = GlobalMgr.getRegistryEntry(targetAppIndex).getCommIFAccessDefault();
            if (restrictParam != (short)(restrictParam | defaultParam)) {
              ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
            if (has_commInterfaceAccess_instance) {
                short instanceParam = (short)(buffer[Util.getShort(clProtocolVar, (short)30)] & 0x00FF);
                if (restrictParam != (short)(restrictParam | instanceParam)) {
                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                }
            }
          }
          if (!has_commInterfaceAccess_restriction && has_commInterfaceAccess_default) {
            short restrictParam = GlobalMgr.getRegistryEntry(targetAppIndex).getCommIFAccessRestrict();
            short defaultParam = (short)(buffer[Util.getShort(clProtocolVar, (short)26)] & 0x00FF);
            if (restrictParam != (short)(restrictParam | defaultParam)) {
              ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
            if (has_commInterfaceAccess_instance) {
                short instanceParam = (short)(buffer[Util.getShort(clProtocolVar, (short)30)] & 0x00FF);
                if (restrictParam != (short)(restrictParam | instanceParam)) {
                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                }
            }
          }
          if (!has_commInterfaceAccess_restriction && !has_commInterfaceAccess_default) {
            short restrictParam = GlobalMgr.getRegistryEntry(targetAppIndex).getCommIFAccessRestrict();
            GlobalMgr.getRegistryEntry(targetAppIndex).getCommIFAccessDefault();
            if (has_commInterfaceAccess_instance) {
                short instanceParam = (short)(buffer[Util.getShort(clProtocolVar, (short)30)] & 0x00FF);
                if (restrictParam != (short)(restrictParam | instanceParam)) {
                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                }
            }
          }
        } else if (isInsForRegCommand && ((AppletMgr.privilege[0] & (byte)0x80) != (byte)0x80)) {
          // Registry update of a non-SD: restriction and default may not be changed, and an
          // instance value is bounded by the restriction of the target's associated SD.
          if (has_commInterfaceAccess_restriction || has_commInterfaceAccess_default) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
          }
          if (has_commInterfaceAccess_instance) {
              short restrictParam = GlobalMgr.getRegistryEntry(AppletMgr.getSecurityDomain(targetAppIndex)).getCommIFAccessRestrict();
              short instanceParam = (short)(buffer[Util.getShort(clProtocolVar, (short)30)] & 0x00FF);
              if (restrictParam != (short)(restrictParam | instanceParam)) {
                  ISOException.throwIt(ISO7816.SW_WRONG_DATA);
              }
          }
        }
        break;

        // Any other top-level tag is refused.
        default:
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
              break;

        }  // switch
        // Moves past the value of the tag just handled. For tags 86, 87 and A5, len is their whole
        // value, so the nested parsing does not affect the outer position.
        valueOffset += (short)(len & (short)0xFF);
    }  // while
  } // braces

      // A last length that runs past the A0 value leaves valueOffset beyond maxOffset, and that is
      // refused here.
      if ( valueOffset != maxOffset){
          ISOException.throwIt(ISO7816.SW_WRONG_DATA);
      }
      // Callers continue parsing the enclosing EF value from this offset.
      return maxOffset;
  }

    /**
     * Parses the user interaction parameters (the A1 value) and applies them to the registry entry
     * of targetAppIndex: display control template 7F20, tags 87 and 88, the group head A0, the
     * group authorization list A1 and A2, the CREL list A3 and A4, the policy-restricted list A5
     * and discretionary data A6. On install (isInsForRegCommand false) some actions are only
     * recorded, such as the CREL indexes in crelAppList and the group head in headAppID, and
     * processInstallForInstall applies them after createApplet. Returns the end offset of the
     * value.
     */
    public short parseUserInteractionParam(byte buffer[], short valueOffset, short valueLen, boolean isInsForRegCommand) throws ISOException{
        short i = valueOffset;
        // maxiCmd is the end of the value; lengths are checked against it, or against the end of
        // the enclosing template, with checkTLVLength.
        short maxiCmd = (short) (valueOffset + valueLen);
        short len = 0;
        byte tag = 0;
        // The target is fixed on entry; in install for install it is the index reserved for the
        // new instance.
        byte appIndex = targetAppIndex;

        for ( ; i < maxiCmd; ) {
            // sTag reads two bytes so that two-byte tags such as 7F20 can be recognised; tag is
            // the first byte, and i moves one byte.
            short sTag = Util.getShort(buffer, i);
            tag = buffer[i++];

            // Display control template: i is moved to its length byte, and max bounds the TLVs
            // inside it.
            if (sTag == (short)0x7F20) {  // Display Control Tag
                i++;
                short tempShort = i;
                checkTLVLength(tempShort, (short)(g_buffer[i] & 0xFF), maxiCmd);
                short max = (short) (tempShort + (short)(g_buffer[i++] & 0xFF));
                for (; i < max; ) {
                    sTag = Util.getShort(buffer, i);
                    tag = buffer[i++];

                    // 5F50 stores the URL in the registry entry. len is a signed byte, so
                    // checkTLVLength refuses lengths of 128 or more.
                    if (sTag == (short)0x5F50) {         // Tag - 5F50
                        i++;                              // Second tag byte
                        len = buffer[i++];
                        checkTLVLength(i, len, max);
                        GlobalMgr.getRegistryEntry(appIndex).setDisplay_Control_Template_URL(buffer, i, len);
                        i += len;
                    } else if (sTag == (short)0x5F45) {  // Tag - 5F45
                        i++;                              // Second tag byte
                        len = buffer[i++];
                        checkTLVLength(i, len, max);
                        GlobalMgr.getRegistryEntry(appIndex).setDisplay_Message(buffer, i, len);
                        i += len;
                    } else if (tag == 0x6D) {            // Tag - 6D
                        short imgMax = (short) (i + 1 + (g_buffer[i++] & 0xFF));
                        i++;
                        for (; i < imgMax; ) {
                            sTag = Util.getShort(buffer, i);
                            tag = buffer[i++];
                            if (tag == 0x67) {            // Tag - 67
                                len = g_buffer[i++];
                                i++;
                                checkTLVLength(i, len, max);
                                i += len;
                            } else {
                                i++;
                                switch(sTag){
                                    case (short)0x5F44:
                                    case (short)0x5F45:
                                        continue;
                                    default:
                                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                }
                            }
                        }
                    } else {
                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                    }
                }
            } else {
                // Single-byte tags of the A1 value.
                switch(tag){
                    case (byte) 0x87:
                        // Tag 87: only the first value byte is stored, as the family; the whole
                        // length is then skipped.
                        len = buffer[i++];
                        checkTLVLength(i, len, maxiCmd);
                        GlobalMgr.getRegistryEntry(appIndex).setSFamily((short)(buffer[i] & 0xFF));
                        i = (short)(i + len);
                    break;
                    case (byte) 0x88:
                        len = buffer[i++];
                        checkTLVLength(i, len, maxiCmd);
                        GlobalMgr.getRegistryEntry(appIndex).setDisplayRequiredIndicator(buffer[i]);
                        i = (short)(i + (short)len);
                    break;
                    // Tag A0 names the group head as 4F plus its AID. The AID has to name an
                    // installed group head; otherwise the error depends on whether it equals the
                    // AID of the instance being installed, kept in appletMgrVars with its length
                    // at index 16: equal gives conditions not satisfied, anything else wrong data.
                    case (byte) 0xA0:
                     short iSub = 0;
                     len = buffer[i++];
                     tag = buffer[i++];
                     if(tag == 0x4F)
                        len = buffer[i++];
                     else
                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                     checkTLVLength(i, len, maxiCmd);
                     headAppID=(byte)AppletMgr.findApplet(buffer,i, (byte)len);
                     if((headAppID == -1)||(!GlobalMgr.getRegistryEntry(headAppID).isGroupHead())){
                         iSub = Util.arrayCompare(AppletMgr.appletMgrVars, (short)0, buffer, i, len);
                         if(iSub == 0) ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                         else ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                     }
                     else
                        {
                            // The head has to list this instance's AID as an allowed member.
                            if(!GlobalMgr.getRegistryEntry(headAppID).isMember(AppletMgr.appletMgrVars, (short)0, AppletMgr.appletMgrVars[16]))
                                ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);

                           // Registry update joins the group here; install leaves the join to
                           // processInstallForInstall, which tests has_Tag_Head_App after
                           // createApplet.
                           if(isInsForRegCommand) {
                            AID memberAID = AppletMgr.getAID(appIndex);
                            ((GPCLRegistryEntry) GlobalMgr.getRegistryEntry(memberAID)).joinGroup(GlobalMgr.getRegistryEntry(headAppID).getAID());
                             GlobalMgr.getCLRegistryEntry(appIndex).setIsGroupMem(true);
                           }
                         i = (short)(i + len);
                         has_Tag_Head_App=true;
                            break;
                        }
                    break;
                    // Tag A1: group authorization list of 4F entries, whose length may also use
                    // the 81 or 82 forms. Each AID is added to the target's list; iSub counts the
                    // bytes consumed, 2 plus the AID length per entry.
                    case (byte) 0xA1:
                        iSub = 0;
                        len = (short)(buffer[i++] & 0xFF);
                        if((short)(len & 0xFF) == (short)0x81){
                            len = buffer[i++];
                            len = (short)(len & 0xFF);
                        }else if((short)(len & 0xFF) == (short)0x82){
                            len = Util.getShort(buffer, i);
                            i+=2;
                        }
                        checkTLVLength(i, len, maxiCmd);
                        while (iSub < len) {
                            tag = 0;
                            if (buffer[i++] == 0x4F) {
                                tag = buffer[i++];
                            } else {
                                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                            }
                            iSub += 2;
                            checkTLVLength(i, tag, maxiCmd);

                            GlobalMgr.getRegistryEntry(appIndex).addToGroupAuthorizationList(g_buffer,i,(short)tag);
                            i += tag;
                            iSub += tag;
                        }
                    break;
                    // Tag A2: AIDs to remove from the group authorization list. Install still
                    // parses and checks them, but only registry update removes them.
                    case (byte) 0xA2:
                        iSub = 0;
                        len = buffer[i++];
                        checkTLVLength(i, len, maxiCmd);
                        while (iSub < len) {
                            tag = 0;
                            if (buffer[i++] == 0x4F) {
                                tag = buffer[i++];
                            } else {
                                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                            }
                            iSub += 2;
                            checkTLVLength(i, tag, maxiCmd);
                            if(isInsForRegCommand) {
                               GlobalMgr.getRegistryEntry(appIndex).removeFromGroupAuthorizationList(buffer,i,tag);
                            }
                            i += tag;
                            iSub += tag;
                        }
                    break;
                    // Tag A3: CREL applications. Registry update adds them to the entry directly.
                    // Install stores the index that findApplet returns for each AID in
                    // crelAppList, whose count is at byte 0, and refuses a 32nd entry.
                    case (byte) 0xA3:
                        len = buffer[i++];
                        checkTLVLength(i, len, maxiCmd);
                        iSub = 0;
                        while(iSub < len){
                            tag = 0;
                            if(buffer[i++] == 0x4F)
                                tag = buffer[i++];
                            else
                                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                            checkTLVLength(i, tag, maxiCmd);

                            if(isInsForRegCommand){
                                 ((GPCLRegistryEntry) GlobalMgr.getRegistryEntry(appIndex)).addToCRELApplicationList(g_buffer, i, (short)tag);
                              }
                            else{
                                if ((short) crelAppList[0] < 0
                                        || (short) crelAppList[0] >= (short) (crelAppList.length - 1))
                                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                crelAppList[0] +=1;
                                crelAppList[crelAppList[0]] = (byte)AppletMgr.findApplet(g_buffer,i, (byte)tag);
                            }
                                i+= tag;
                                iSub +=(short) 2+(short)tag;
                        }
                    break;
                    // Tag A4: AIDs to remove from the CREL list, applied only on registry update.
                    case (byte) 0xA4:
                        iSub = 0;
                        len = buffer[i++];
                        checkTLVLength(i, len, maxiCmd);
                        while (iSub < len) {
                            tag = 0;
                            if (buffer[i++] == 0x4F) {
                                tag = buffer[i++];
                            } else {
                                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                            }
                            iSub += 2;
                            checkTLVLength(i, tag, maxiCmd);
                            if(isInsForRegCommand) {
                                GlobalMgr.getRegistryEntry(appIndex).removeFromCRELApplicationList(buffer,i,tag);
                            }
                            i += tag;
                            iSub += tag;
                        }
                    break;
                    // Tag A5: policy-restricted applications; an installed application is recorded
                    // by its index, anything else by its AID bytes.
                    case (byte) 0xA5:
                         short max = i;
                         len = buffer[i++];
                         checkTLVLength(i, len, maxiCmd);
                         max = (short) (max + len);
                         byte index=0;
                         while(i < max){
                             tag = 0;
                             if(buffer[i++] == 0x4F)
                                 tag = buffer[i++];
                             else
                                 ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                             checkTLVLength(i, tag, maxiCmd);

                             index = AppletMgr.findApplet(buffer,i, (byte)tag);
                             if(index==-1)
                                 GlobalMgr.getRegistryEntry(appIndex).setPolicyRestrictedApplist(buffer, i, (short)tag);
                             else
                                  GlobalMgr.getRegistryEntry(appIndex).setPolicyRestrictedApplist(index);
                                     i += tag;
                         }
                    break;
                    // Tag A6: discretionary data with a 1-byte length or the 81 or 82 form, stored
                    // as given.
                    case (byte) 0xA6:
                        len = (short)(buffer[i++] & 0xFF);
                        if(((short)len & 0xFF)==0x81){
                            len = buffer[i++];
                            len = (short)(len & 0xFF);
                        }else if(((short)len & 0xFF)==0x82){
                            len = Util.getShort(buffer, i);
                            i+=2;
                        }
                        checkTLVLength(i, len, maxiCmd);
                        GlobalMgr.getRegistryEntry(appIndex).setApplication_Discretionary_Data(buffer, i, (short)len);
                        i = (short)(i + (short)len);
                    break;
                    // Unknown tags are refused.
                    default:
                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                }
            }
        }
        // Returns the end of the value, not i; the caller continues from there.
        return maxiCmd;
    }

    /**
     * Refuses a value length that is negative (a signed length byte of 0x80 or more) or that would
     * run past limit from offset. For example offset 10 and limit 20 accept lengths up to 10.
     */
    private static void checkTLVLength(short offset, short len, short limit) {
        if (len < 0 || len > (short) (limit - offset)) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
    }

    public GlobalMgr getGlobalMgr() {
        return globalMgr;
    }

    /**
     * Applies contactless parameters from a registry update without an application AID to the
     * card-wide settings kept by AppletMgr: a 2-byte tag 84 value sets the continuous process
     * timeout, tags 86 and 87 set the default type A and type B protocol data, and tag 81 sets the
     * initial activation. Only SD context 1 may do this. The values are read from g_buffer at the
     * offsets that parseCLProtocolParameter stored, so this has to run in the same command, after
     * parsing.
     */
    public void updateOPENsystem() {
        boolean isISD = ((getSDIndex() == 1) ? true : false);
        if (!isISD)
            ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);

        // Bit 0x08 is tag 84; its stored length masked with 0xFF equals 2 only for a 2-byte value.
        if (((byte) (clpBitMask & (0x01 << 3)) == (0x01 << 3)) && ((Util.getShort(clProtocolVar, (short) 12)
                & 0xFF) == (byte) 0x02))

        {
            AppletMgr.setContinousProcessTimeOut(Util.getShort(g_buffer,
                    (short) (Util.getShort(clProtocolVar, (short) 14) & 0xFF)));
        }
        // Bit 0x20 is tag 86. The A registration fills AppletMgr's protocol data, which then
        // becomes the default for interface 1; tag 87 below does the same for interface 2.
        if ((byte) (clpBitMask & (0x01 << 5)) == (0x01 << 5)) {
            AppletMgr.clProtocolTypeARegister(g_buffer, clProtocolVar, pdBitMaskA, true);
            AppletMgr.clProtocolTypeARegister(g_buffer, clProtocolVar, mmBitMaskA, false);

            AppletMgr.setDefaultProtocolParam((byte) 1, AppletMgr.getProtocolDataA(), (short) 0,
                    (short) AppletMgr.getProtocolDataA().length);
            GlobalMgr.currentProtocolCompOpenUpdate((byte) 1);
        }
        if ((byte) (clpBitMask & (0x01 << 6)) == (0x01 << 6)) {
            AppletMgr.clProtocolTypeBRegister(g_buffer, clProtocolVar, pdBitMaskB, true);
            AppletMgr.clProtocolTypeBRegister(g_buffer, clProtocolVar, mmBitMaskB, false);

            AppletMgr.setDefaultProtocolParam((byte) 2, AppletMgr.getProtocolDataB(), (short) 0,
                    (short) AppletMgr.getProtocolDataB().length);
            GlobalMgr.currentProtocolCompOpenUpdate((byte) 2);
        }
        // Bit 0x02 is tag 81; its single value byte is the initial contactless activation.
        if ((byte) (clpBitMask & (0x01 << 1)) == (0x01 << 1)) {
            AppletMgr.setInitial_CL_activation(g_buffer[(
                                Util.getShort(clProtocolVar, (short) 6) & 0xFF)]);

        }
    }

     /**
      * Writes the communication interface access values into the registry entry of appIndex after
      * parseCLProtocolParameter has checked them. Values that were given are copied from g_buffer.
      * For an SD a missing restriction and a missing default are both taken from the associated
      * SD's restriction; on install a missing instance value is taken from the associated SD's
      * default. The associated SD is the target's SD on registry update and the current SD context
      * on install; SD status comes from bit 0x80 of the first privilege byte.
      */
     private void commInterfaceAccessConfig(byte appIndex, boolean isInsForRegCommand) {
         byte    associatedSD = 1;

         if(isInsForRegCommand) associatedSD = AppletMgr.getSecurityDomain(appIndex);
                 else  associatedSD = (byte)getSDIndex();
         boolean isApplet = false;
         if(isInsForRegCommand){
             AppletMgr.getPrivilege(appIndex, AppletMgr.privilege);
             isApplet = (AppletMgr.privilege[0] & 0x80) != 0x80;
         }
         else  isApplet = (privilege[0] & 0x80) != 0x80;
        short restictionCIA ;
         if(has_commInterfaceAccess_restriction){
             GlobalMgr.getRegistryEntry(appIndex).setCommIFAccessRestrict((short)(g_buffer[(
                            Util.getShort(clProtocolVar, (short) 22) & 0xFF)] & 0xFF));
         }
         else if(!isApplet ){
              restictionCIA = GlobalMgr.getRegistryEntry(associatedSD).getCommIFAccessRestrict();
                  GlobalMgr.getRegistryEntry(appIndex).setCommIFAccessRestrict(restictionCIA);
            }
             short defaultCIA ;
             if(has_commInterfaceAccess_default){
                 GlobalMgr.getRegistryEntry(appIndex).setCommIFAccessDefault((short)(g_buffer[(
                                Util.getShort(clProtocolVar, (short) 26) & 0xFF)] & 0xFF));
            }
             else if(!isApplet ){
                 defaultCIA = GlobalMgr.getRegistryEntry(associatedSD).getCommIFAccessRestrict();
                 GlobalMgr.getRegistryEntry(appIndex).setCommIFAccessDefault(defaultCIA);
             }
         short instanceCIA;
         if(has_commInterfaceAccess_instance){
             GlobalMgr.getRegistryEntry(appIndex).setCommIFAccessInstance((short)(g_buffer[(
                            Util.getShort(clProtocolVar, (short) 30) & 0xFF)] & 0xFF));
             GlobalMgr.getRegistryEntry(appIndex).setHasCommIFAccessInstance(true);
         }else if(!isInsForRegCommand){
             instanceCIA = GlobalMgr.getRegistryEntry(associatedSD).getCommIFAccessDefault();
             GlobalMgr.getRegistryEntry(appIndex).setCommIFAccessInstance(instanceCIA);
         }
   }
     /**
      * Sets the contactless activation state of appIndex. On registry update the tag 81 value is
      * applied by a non-ISD context, or by the ISD to itself only. On install the state is the tag
      * 81 value, or else AppletMgr's initial activation, replaced by the group owner's contactless
      * state when the instance belongs to a group; it is stored as both current and initial state.
      * setCalledByInstaller brackets every write.
      */
     private void setActivationState(boolean isISD, boolean sameIndex, byte appIndex, boolean isInsForRegCommand) {

         byte state;
         if(isInsForRegCommand){

             if ((byte) (clpBitMask & (0x01 << 1)) == (0x01 << 1)) {

                 if (isISD && sameIndex) {
                     GlobalMgr.getGPREntry(appIndex).setCalledByInstaller(true);
                     GlobalMgr.getRegistryEntry(appIndex).setCLState(
                          g_buffer[(Util.getShort(clProtocolVar, (short) 6) & 0xFF)]);
                     GlobalMgr.getGPREntry(appIndex).setCalledByInstaller(false);

                 } else if (!isISD) {
                     GlobalMgr.getGPREntry(appIndex).setCalledByInstaller(true);
                     GlobalMgr.getRegistryEntry(appIndex).setCLState(
                          g_buffer[(Util.getShort(clProtocolVar, (short) 6) & 0xFF)]);
                     GlobalMgr.getGPREntry(appIndex).setCalledByInstaller(false);
                  }
            }
         }else if ((byte) (clpBitMask & (0x01 << 1)) == (0x01 << 1)) {

                    state = g_buffer[(
                                Util.getShort(clProtocolVar, (short) 6) & 0xFF)];
                     if (GlobalMgr.getGPREntry(appIndex).getGroupOwnerIndex() != -1) {
                         state = AppletMgr.getContactlessState(GlobalMgr.getGPREntry(appIndex).getGroupOwnerIndex());
                     }
                    GlobalMgr.getGPREntry(appIndex).setCalledByInstaller(true);
                    GlobalMgr.getGPREntry(appIndex).setCLState(state);
                    GlobalMgr.getGPREntry(appIndex).setInitCLState(state);
                    GlobalMgr.getGPREntry(appIndex).setCalledByInstaller(false);
                } else {
                    state = AppletMgr.getInitCLactivation();
                    if (GlobalMgr.getGPREntry(appIndex).getGroupOwnerIndex() != -1) {
                        state = AppletMgr.getContactlessState(GlobalMgr.getGPREntry(appIndex).getGroupOwnerIndex());
                    }
                    GlobalMgr.getGPREntry(appIndex).setCalledByInstaller(true);
                    GlobalMgr.getGPREntry(appIndex).setCLState(state);
                    GlobalMgr.getGPREntry(appIndex).setInitCLState(state);
                    GlobalMgr.getGPREntry(appIndex).setCalledByInstaller(false);
                }
     }
    /**
     * Copies the type A values that parseCLProtocolParameter recorded from g_buffer into the
     * registry entry of index, one bit of typeABitMask per sub-tag: protocol data when
     * isProtocolData is true, otherwise the multi-selectable mask. Each sub-tag has a fixed
     * destination offset in the entry, 0, 11, 12, 14, 31, 32 and 33 for bits 0x01 to 0x40, and its
     * source offset and length come from clProtocolVar. For example bit 0x04 copies the length in
     * slot 44 from the offset in slot 46 to destination 12.
     */
    public void clProtocolTypeARegister(byte index, byte typeABitMask, boolean isProtocolData) {

        byte maskedTag = 0;
        byte initBit = 0x01;
        // Seven bits, one for each sub-tag 80 to 86.
        for (byte count = 0; count < 7; count++) {
            maskedTag = (byte) (typeABitMask & (initBit << count));
            if (maskedTag != 0) {
                switch (maskedTag) {
                    case 0x01:
                        if (isProtocolData) {
                            GlobalMgr.getGPREntry(index).setProtocolDataA((short) 0, g_buffer,
                                    (short)(Util.getShort(clProtocolVar, (short) 38) & 0xFF),
                                    (short)(Util.getShort(clProtocolVar, (short) 36) & 0xFF));
                        } else {
                            GlobalMgr.getGPREntry(index).setManMaskA((short) 0, g_buffer,
                                    (short)(Util.getShort(clProtocolVar, (short) 66) & 0xFF),
                                    (short)(Util.getShort(clProtocolVar, (short) 64) & 0xFF));
                        }
                        break;
                    case 0x02:
                        if (isProtocolData) {
                            GlobalMgr.getGPREntry(index).setProtocolDataA((short) 11, g_buffer,
                                    (short)(Util.getShort(clProtocolVar, (short) 42) & 0xFF),
                                    (short)(Util.getShort(clProtocolVar, (short) 40) & 0xFF));
                        } else {
                            GlobalMgr.getGPREntry(index).setManMaskA((short) 11,  g_buffer,
                                    (short)(Util.getShort(clProtocolVar, (short) 70) & 0xFF),
                                   (short)( Util.getShort(clProtocolVar, (short) 68) & 0xFF));
                        }
                        break;
                    case 0x04:
                        if (isProtocolData) {
                            GlobalMgr.getGPREntry(index).setProtocolDataA((short) 12, g_buffer,
                                   (short)(Util.getShort(clProtocolVar, (short) 46) & 0xFF),
                                   (short)( Util.getShort(clProtocolVar, (short) 44) & 0xFF));
                        } else {
                            GlobalMgr.getGPREntry(index).setManMaskA((short) 12,  g_buffer,
                                    (short)(Util.getShort(clProtocolVar, (short) 74) & 0xFF),
                                    (short)(Util.getShort(clProtocolVar, (short) 72) & 0xFF));
                        }
                        break;
                    case 0x08:
                        if (isProtocolData) {
                            GlobalMgr.getGPREntry(index).setProtocolDataA((short) 14, g_buffer,
                                    (short)(Util.getShort(clProtocolVar, (short) 50) & 0xFF),
                                    (short)(Util.getShort(clProtocolVar, (short) 48) & 0xFF));
                        } else {
                            GlobalMgr.getGPREntry(index).setManMaskA((short) 14, g_buffer,
                                    (short)(Util.getShort(clProtocolVar, (short) 78) & 0xFF),
                                    (short)(Util.getShort(clProtocolVar, (short) 76) & 0xFF));
                        }
                        break;
                    case 0x10:
                        if (isProtocolData) {
                            GlobalMgr.getGPREntry(index).setProtocolDataA((short) 31, g_buffer,
                                    (short)(Util.getShort(clProtocolVar, (short) 54) & 0xFF),
                                    (short)(Util.getShort(clProtocolVar, (short) 52) & 0xFF));
                        } else {
                            GlobalMgr.getGPREntry(index).setManMaskA((short) 31,  g_buffer,
                                   (short)( Util.getShort(clProtocolVar, (short) 82) & 0xFF),
                                    (short)(Util.getShort(clProtocolVar, (short) 80) & 0xFF));
                        }
                        break;
                    case 0x20:
                        if (isProtocolData) {
                            GlobalMgr.getGPREntry(index).setProtocolDataA((short) 32, g_buffer,
                                    (short)(Util.getShort(clProtocolVar, (short) 58) & 0xFF),
                                   (short)( Util.getShort(clProtocolVar, (short) 56) & 0xFF));
                        } else {
                            GlobalMgr.getGPREntry(index).setManMaskA((short) 32,  g_buffer,
                                    (short)(Util.getShort(clProtocolVar, (short) 86) & 0xFF),
                                    (short)(Util.getShort(clProtocolVar, (short) 84) & 0xFF));
                        }
                        break;
                    case 0x40:
                        if (isProtocolData) {
                            GlobalMgr.getGPREntry(index).setProtocolDataA((short) 33, g_buffer,
                                    (short)(Util.getShort(clProtocolVar, (short) 62) & 0xFF),
                                    (short)(Util.getShort(clProtocolVar, (short) 60) & 0xFF));
                        } else {
                            GlobalMgr.getGPREntry(index).setManMaskA((short) 33,  g_buffer,
                                    (short)(Util.getShort(clProtocolVar, (short) 90) & 0xFF),
                                   (short)( Util.getShort(clProtocolVar, (short) 88) & 0xFF));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

  /**
   * Type B counterpart of clProtocolTypeARegister, with five sub-tags and destination offsets 0,
   * 5, 6, 10 and 27. For bit 0x01 the protocol data call takes slot 96 as the offset and slot 98
   * as the length, matching how the parser stored them.
   */
  public void clProtocolTypeBRegister(byte index, byte typeABitMask, boolean isProtocolData)
  {
	byte initBit=1;
	
	for(byte count=0;count<5;count++)
	{
		byte maskedTag=(byte)(typeABitMask & (initBit<<count));
		if(maskedTag!=0)
		{
			switch(maskedTag)
			{
				case 0x01:
					if(isProtocolData)
						GlobalMgr.getGPREntry(index).setProtocolDataB((short)0,g_buffer,(short)(Util.getShort(clProtocolVar,(short)96)&(short)0xff),(short)(Util.getShort(clProtocolVar,(short)98)&(short)0xff));
					else
						GlobalMgr.getGPREntry(index).setManMaskB((short)0,g_buffer,(short)(Util.getShort(clProtocolVar,(short)118)&(short)0xff),(short)(Util.getShort(clProtocolVar,(short)116)&(short)0xff));
				break;
				case 0x02:
					if(isProtocolData)
						GlobalMgr.getGPREntry(index).setProtocolDataB((short)5,g_buffer,(short)(Util.getShort(clProtocolVar,(short)102)&(short)0xff),(short)(Util.getShort(clProtocolVar,(short)100)&(short)0xff));
					else
						GlobalMgr.getGPREntry(index).setManMaskB((short)5,g_buffer,(short)(Util.getShort(clProtocolVar,(short)122)&(short)0xff),(short)(Util.getShort(clProtocolVar,(short)120)&(short)0xff));
				break;
				case 0x04:
					if(isProtocolData)
						GlobalMgr.getGPREntry(index).setProtocolDataB((short)6,g_buffer,(short)(Util.getShort(clProtocolVar,(short)106)&(short)0xff),(short)(Util.getShort(clProtocolVar,(short)104)&(short)0xff));
					else
						GlobalMgr.getGPREntry(index).setManMaskB((short)6,g_buffer,(short)(Util.getShort(clProtocolVar,(short)126)&(short)0xff),(short)(Util.getShort(clProtocolVar,(short)124)&(short)0xff));
				break;
				case 0x08:
					if(isProtocolData)
						GlobalMgr.getGPREntry(index).setProtocolDataB((short)10,g_buffer,(short)(Util.getShort(clProtocolVar,(short)110)&(short)0xff),(short)(Util.getShort(clProtocolVar,(short)108)&(short)0xff));
					else
						GlobalMgr.getGPREntry(index).setManMaskB((short)10,g_buffer,(short)(Util.getShort(clProtocolVar,(short)130)&(short)0xff),(short)(Util.getShort(clProtocolVar,(short)128)&(short)0xff));
				break;
				case 0x10:
					if(isProtocolData)
						GlobalMgr.getGPREntry(index).setProtocolDataB((short)27,g_buffer,(short)(Util.getShort(clProtocolVar,(short)114)&(short)0xff),(short)(Util.getShort(clProtocolVar,(short)112)&(short)0xff));
					else
						GlobalMgr.getGPREntry(index).setManMaskB((short)27,g_buffer,(short)(Util.getShort(clProtocolVar,(short)134)&(short)0xff),(short)(Util.getShort(clProtocolVar,(short)132)&(short)0xff));
				break;
			}
		}
	}
  }

  /**
   * Applies parsed contactless parameters to the registry entry of appIndex, either for registry
   * update (isInsForRegCommand true) or for a new instance. On registry update it first checks the
   * caller: updating an SD needs ISD context 1 and either a hierarchy relation or a root target, a
   * non-SD target has to be in a hierarchy relation with the current SD, and only the ISD may
   * update itself; it then writes the access values. Tags flagged in clpBitMask are applied; on
   * install, missing values get defaults. The activation state is set last.
   */
  public void clProtocolRegister(byte appIndex,boolean isInsForRegCommand)
  {
	boolean isRoot=false;
	boolean sameIndex=false;
	boolean isSDUpdate=false;
	boolean isISD=false;
	byte notInHierarchy=0;

	if(isInsForRegCommand)
	{
		// A result of 0 means no hierarchy relation was found between the current SD and appIndex,
		// which the checks below refuse.
		notInHierarchy = (byte)(AppletMgr.isInHierarchy(getSDIndex(), appIndex) & 0xFF);
		sameIndex = (appIndex == getSDIndex());
		isRoot = (AppletMgr.getSecurityDomain(appIndex) == appIndex);
		AppletMgr.getPrivilege(appIndex, AppletMgr.privilege);
		isSDUpdate = ((AppletMgr.privilege[0] & (byte) 0x80) == (byte) 0x80);
		isISD = (getSDIndex() == (byte) 1);

		if(isSDUpdate)
		{
			if(!isISD) /* Only ISD can update SDs */
				ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
			if(notInHierarchy==0 && !isRoot) /* Only parent can update children */
				ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		}
		else if(notInHierarchy==0) /* Non SD Update can call either SD itself or child */
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);

		if(sameIndex && !isISD) /* Only ISD can update itself */
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);

		commInterfaceAccessConfig(appIndex,isInsForRegCommand);
	}
		 
		 //Now checking for CL assigned protocol tag
		if(((byte)(clpBitMask & 0x01)) == (byte)0x01)
		{
			// A zero-length tag 80 leaves the assigned protocol unchanged.
			if((Util.getShort(clProtocolVar,(short)0) & (short)0xff)!=0)
			  GlobalMgr.getRegistryEntry(appIndex).setAssignedProtocol(g_buffer,(short)(Util.getShort(clProtocolVar,(short)2)&(short)0xff),(short)(Util.getShort(clProtocolVar,(short)0)&(short)0xff));
		}
		if(((byte)(clpBitMask & 0x08)) == (byte)0x08)
		{
			// A 1-byte tag 84 value is the continuous process setting; on install, when tag 84 is
			// missing, the setting becomes 1.
			if((Util.getShort(clProtocolVar,(short)12)& (short)0xff)==1)
			{
				short offset=(short)(Util.getShort(clProtocolVar,(short)14)& (short)0xff);
				byte value=(byte)g_buffer[offset];
				GlobalMgr.getRegistryEntry(appIndex).setContinousProcess(value);
			}
		}
		  else if (!isInsForRegCommand) {
			GlobalMgr.getRegistryEntry(appIndex).setContinousProcess((byte)1);
		  }
		//Now checking for Recognition algorithm tag
		if(((byte)(clpBitMask & 0x04)) == (byte)0x04)
		{
			GlobalMgr.getRegistryEntry(appIndex).setRecognitionAlgo(g_buffer,(short)(Util.getShort(clProtocolVar,(short)10)&(short)0xff),(short)(Util.getShort(clProtocolVar,(short)8)&(short)0xff));
	  }

	  // Without parsed type A/B data outside a register command, the data comes from
	  // the head application or from the current protocol parameters.
	  if(((byte)(clpBitMask & 0x20)) == (byte)0x20)
	  {
		  // Tag 86 data is copied in; on registry update the current protocol component for type A
		  // is then updated as well.
		  clProtocolTypeARegister(appIndex,pdBitMaskA,true);
		  clProtocolTypeARegister(appIndex,mmBitMaskA,false);
		  if(isInsForRegCommand)
			GlobalMgr.currenProtocolCompAppUpdate(appIndex,(byte)0x01);
	  }
	  else if (!isInsForRegCommand) {
	  	// On install without type A data, a group member whose assigned protocol has bit 0x01
	  	// copies 36 bytes of protocol data and mask from the group head; otherwise the current
	  	// type A protocol parameters fill its entry.
	  	if(has_Tag_Head_App && (headAppID!=(byte)0xff) && ((byte)(GlobalMgr.getGPREntry(appIndex).getAssignedProtocol() & (byte)0x01)==(byte)0x01))
	  	{
	  	  GlobalMgr.getGPREntry(appIndex).setProtocolDataA((short)0,GlobalMgr.getRegistryEntry(headAppID).getProtocolDataA(),(short)0,(short)36);
	  	  GlobalMgr.getGPREntry(appIndex).setManMaskA((short)0,GlobalMgr.getRegistryEntry(headAppID).getManMaskA(),(short)0,(short)36);
	  	}
		else
		  AppletMgr.getCurrentProtocolParameter((byte) 1, GlobalMgr.getCLRegistryEntry(appIndex).CL_PDA, (short)0, GlobalMgr.getCLRegistryEntry(appIndex).CL_MMA, (short)0);
	  }

	  if(((byte)(clpBitMask & 0x40)) == (byte)0x40)
	  {
		  clProtocolTypeBRegister(appIndex,pdBitMaskB,true);
		  clProtocolTypeBRegister(appIndex,mmBitMaskB,false);
		  if(isInsForRegCommand)
			GlobalMgr.currenProtocolCompAppUpdate(appIndex,(byte)0x02);
	  }
	  else if (!isInsForRegCommand) {
	  	// The same for type B, with assigned protocol bit 0x02 and 30 bytes.
	  	if(has_Tag_Head_App && (headAppID!=(byte)0xff) && ((byte)(GlobalMgr.getGPREntry(appIndex).getAssignedProtocol() & (byte)0x02)==(byte)0x02))
	  	{
	  	  GlobalMgr.getGPREntry(appIndex).setProtocolDataB((short)0,GlobalMgr.getRegistryEntry(headAppID).getProtocolDataB(),(short)0,(short)30);
	  	  GlobalMgr.getGPREntry(appIndex).setManMaskB((short)0,GlobalMgr.getRegistryEntry(headAppID).getManMaskB(),(short)0,(short)30);
	  	}
		else
		  AppletMgr.getCurrentProtocolParameter((byte) 2, GlobalMgr.getCLRegistryEntry(appIndex).CL_PDB, (short)0, GlobalMgr.getCLRegistryEntry(appIndex).CL_MMB, (short)0);
	  }

	  // isISD and sameIndex are computed only on the registry update path, so on install both are
	  // false here.
	  setActivationState(isISD,sameIndex,appIndex,isInsForRegCommand);
 }

 /**
  * Checks the privilege bytes requested for a new instance and throws on the first broken rule:
  * bit dependencies within and across the three bytes, bits that only ISD context 1 may grant, the
  * 0x04 bit of byte 0 needing a selectable instance and AppletMgr's consent, and bits that depend
  * on the card's state, namely an existing CRS application, the final application held by isd, and
  * the receipt generator.
  */
 private void verifyPrivilege(byte[] privilege, byte foundPkgID, boolean makeSelectable) {
	// b7 of byte 1 without b8 of byte 1 is rejected
	if((privilege[0] & (byte)0xC0) == (byte)0x40) {
	  ISOException.throwIt(ISO7816.SW_WRONG_DATA);
	}
	  // Byte 0 bit 0x04, which processDelete treats as the card reset privilege, requires
	  // makeSelectable and AppletMgr.checkDefaultSelectedPriv.
	  if(((privilege[0] & (byte)0x04) == (byte)0x04))
	  {
		  if(!makeSelectable) //Applet must be selectable.
		  {
			  ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		  }
		  if(!AppletMgr.checkDefaultSelectedPriv())
		  {
			  ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		  }
	  }


	  // Byte 0 bit 0x01 requires byte 0 bit 0x80.
	  if((privilege[0] & (byte)0x01) == (byte)0x01)
	  {
		  if((privilege[0] & (byte)0x80) != (byte)0x80) // if b1 is "1", b8 must be "1"
		  {
			  ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		  }
	  }
	  // Only the ISD can grant these privileges
	  if((getSDIndex() != (byte)1) &&
			  (((privilege[0] & (byte)0x01) == (byte)0x01) || ((privilege[1] & (byte)0x5C) != (byte)0x00)) // (d & b1 == '1') || (d & b3b4b5b7 != b00)
		  )
	  {
		  // Outside ISD context 1, byte 0 bit 0x01 and byte 1 bits 0x04, 0x08, 0x10 and 0x40 (mask
		  // 0x5C) are refused.
		  ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
	  }

	  // Byte 1 bit 0x20 or byte 2 bit 0x80 requires byte 1 bit 0x40.
	  if(((privilege[1] & (byte)0x20) == (byte)0x20) || ((privilege[2] & (byte)0x80) == (byte)0x80)) //if b6 of Privilege Byte 2 or b8 of Privilege Byte 3 is "1"
	  {
			if((privilege[1] & (byte)0x40) != (byte)0x40) //b7 of Privilege Byte 2 must be "1"
			{
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}
	  }

	// these privileges need the Security Domain privilege (b8 of byte 1)
	if((privilege[0] & (byte)0x80) != -128) {
	  // The comparison with -128 above works because the masked byte keeps its sign when promoted
	  // to int. Without byte 0 bit 0x80, byte 0 bit 0x20, byte 1 bits 0x10 to 0x40 and byte 2 bits
	  // 0x40 and 0x80 are refused.
	  if((privilege[0] & (byte)0x20) != (byte)0 ||
		  (privilege[1] & (byte)0x70) != (byte)0 ||
		  (privilege[2] & (byte)0xC0) != (byte)0) {
		  ISOException.throwIt(ISO7816.SW_WRONG_DATA);
	  }
	}

	  // Byte 2 bit 0x20 is refused while a CRS application is installed; processInstallForInstall
	  // later requires this bit for a new CRS application.
	  if(((byte)(privilege[2] & (byte)0x20) == (byte)0x20) && AppletMgr.hasCRSApplication) // b6 of Priv Byte 3 is refused while a CRS application exists
	  {
		  ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
	  }

	  // b2 of Priv Byte 2 is only granted while the ISD is the final application
	  if(((privilege[1] & (byte)0x02)== (byte)0x02) && (isd.getFinalAppIndex() != 1))
	  {
		  ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
	  }

	  // b8 of Priv Byte 3 needs the ISD as receipt generator
	  if(((privilege[2] & (byte)0x80) == -128) && (getReceiptGenIndex() != 1)) {
		ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
	  }
  } // end of verifyPrivilege()

  /**
   * Refuses a nested TLV whose value length is negative or which, together with its headerLen
   * bytes of tag and length, would exceed the bytes available in the enclosing template. For
   * example headerLen 2 and 10 available accept lengths up to 8.
   */
  private static void checkNestedLength(byte length, short headerLen, byte available) {
	if (length < 0 || (short)(headerLen + length) > available) {
	  ISOException.throwIt(ISO7816.SW_WRONG_DATA);
	}
  }

  /* buffer offset 5+:
   * '4F' <AID length> <AID> [delete parameters]
   * delete parameters: '9E' delete token, 'B6' control reference template
   **/

  public short processDelete(APDU apdu) {

	  // Confirm DELETE is available
	  if(!checkInstallFuncAvailable((byte) 1))
	  {
		  // installerStates bit 0x01, set by registry update tag D9, switches DELETE off.
		  ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
	  }
	  // currentSDIndex stays 1 in ISD context; otherwise it is the SD the command came through,
	  // and the shared privilege array then holds that SD's privileges.
	  byte currentSDIndex =1;
	  boolean hasDeleteParam = false;
	  if(getSDIndex()!=1) {
		currentSDIndex =getSDIndex();
		AppletMgr.getPrivilege(currentSDIndex, AppletMgr.privilege);
		if((AppletMgr.privilege[1] & (byte) 0x40) != (byte) 0x40) { // without "Authorized Management"
		  // Without byte 1 bit 0x40 the delete is delegated and needs a 9E token. Both arms of the
		  // test read the current SD index, so a delete through a non-ISD SD without that bit
		  // needs a token.
		  hasDeleteParam = ((apdu==null)?(currentSDContext[0]):(currentSDIndex))!=1; // is delegated management
		}
	  } else {
		// In ISD context both arms read index 1, because getSDIndex returns currentSDContext[0].
		hasDeleteParam = ((apdu==null)?(currentSDContext[0]):(getSDIndex()))!=1;
	  }

	  // Internal calls pass null and reuse g_buffer, which may be installerBuffer holding gathered
	  // data.
	  byte[] buffer = (apdu==null)?g_buffer:apdu.getBuffer();
	  byte temp_tag;
	  short g_max;
	  short paramOffset;
	  byte aidLen;
	  byte associatedSDIndex;
	  byte acceptDelete;
	  boolean acceptable=false;
	  boolean deleteRelatedObject = false;
	  boolean deleteCumulativeObject = false;
	  boolean isPackage = false;
	  byte objId;
	  byte index;
	  byte deleteParamLen;
	  short remained_delParam_len;

	  // P1 must be "00"
	  if(buffer[2] != (byte)0x00) {
		ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
	  }

	  // P2
	  // 00	no specific processing requested
	  // 80	deletion of object(s) related to the specified object must also be deleted(related delete)
	  // 40	the object and TLV objects related to it must be deleted only if it does not contains any other Executable Load File (cumulative delete)
	  // Other	RFU
	  switch(buffer[3]) {
		case (byte)0x00: // no specific processing requested
		  deleteRelatedObject = false;
		  deleteCumulativeObject = false;
		  break;
		case (byte)0x80: // related delete
		  deleteRelatedObject = true;
		  deleteCumulativeObject = false;
		  break;
		case (byte)0x40: // cumulative delete
		  // Confirm DELETE_CUMULATIVE is available
		  if(currentSDIndex != 1 && (AppletMgr.privilege[1] & (byte)0x10) != (byte)0x10)
		  {
		  	// Outside ISD context, cumulative delete needs byte 1 bit 0x10 of the current SD,
		  	// whose privileges were loaded above; in ISD context the currentSDIndex test stops the
		  	// array from being read.
		  	ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		  }
		  deleteRelatedObject = false;
		  deleteCumulativeObject = true;
		  break;
		default: // RFU
		  ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
	  } // end of P2

	  // Lc
	  g_max = (short) (buffer[4]&(short)0xFF);
	  // g_max is the end of the command data, header included.
	  g_max += (short) 5; // APDU Header 5bytes

	  // AID Tag
	  if(buffer[5] != (byte)0x4F) {
		ISOException.throwIt(ISO7816.SW_WRONG_DATA);
	  }

	  // AID Length
	  aidLen = buffer[6];

	  // The AID has to be 5 to 16 bytes long and fit in the command, where it ends at 7 + aidLen.
	  if(!((aidLen >= 5) && (aidLen <= 16)) || (g_max < (short)(7 + aidLen))) {
		ISOException.throwIt(ISO7816.SW_WRONG_DATA);
	  }

	  // find Applet matches to AID
	  objId = AppletMgr.findApplet(buffer,(short)7,aidLen);

	  // confirm cumulative delete command is sent to SecurityDomain
	  if(deleteCumulativeObject && (objId==-1 || AppletMgr.getSecurityDomain(objId)!=objId)) {
	    // Cumulative delete has to name an installed SD that is its own associated SD; anything
	    // else gives 6A88.
	    ISOException.throwIt((short) 0x6A88);
	  }

	  /* Find DeleteParam TAG */
	  paramOffset = (short)(7 + aidLen);

	  //buffer[4] = Lc , 2 = AID TAG(1byte) + AID Length(1byte)
	  remained_delParam_len = (short) ((short) (buffer[4] & 0xFF) - (short) 2 - aidLen);

	  byte crtParamTag = 0;
	  byte crtTokenParamLen = 0;
	  short delTokenLen = 0;
	  byte lenOfTokenLenAndTag = 0;
	  short iin_offset = 0;
	  short cin_offset = 0;

	// Walks the delete parameters after the AID; for example Lc 0x12 with a 9-byte AID leaves 18 -
	// 2 - 9 = 7 bytes of parameters.
	while(remained_delParam_len > 0) {
		temp_tag = buffer[paramOffset++];

		switch (temp_tag) {
			case (byte) 0x9E: // delete token
				// paramOffset stays at the token value, which is passed on for verification
				delTokenLen = (short) (buffer[paramOffset++] & 0xFF);
				// A length below 128 is one byte, and 0x81 (129) introduces a one-byte length;
				// other forms are refused. For example 9E 81 90 gives a 144-byte token and
				// consumes 3 + 144 bytes of the parameter count.
				if (delTokenLen < 128) {
					remained_delParam_len -= (2 + delTokenLen);
					lenOfTokenLenAndTag = 2;
				} else if (delTokenLen == 129) {
					delTokenLen = (short) (buffer[paramOffset++] & 0xFF);
					remained_delParam_len -= (3 + delTokenLen);
					lenOfTokenLenAndTag = 3;
				} else {
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				}
				if (remained_delParam_len < 0) {
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				}
				break;

			case (byte) 0xB6: // control reference template
				crtTokenParamLen = buffer[paramOffset++];
				// crtTokenParamLen is a signed byte, so a template length of 128 or more is
				// refused.
				if (crtTokenParamLen < 0) {
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				}
				remained_delParam_len -= (2 + crtTokenParamLen);
				if (remained_delParam_len < 0) {
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				}
				while(crtTokenParamLen > 0) { // the template holds its own TLVs, so another parser is needed.
					crtParamTag = buffer[paramOffset++];
					switch (crtParamTag) {
						//Tok IIN Sq
						case 0x42:
							// iin_offset and cin_offset point at the length byte, which
							// findTokenOwner includes in its comparison.
							iin_offset = paramOffset;
							deleteParamLen = buffer[paramOffset++];
							checkNestedLength(deleteParamLen, (short) 2, crtTokenParamLen);
							paramOffset += deleteParamLen;
							crtTokenParamLen -= (2 + deleteParamLen);
							break;
						//Tok CIN Sq
						case 0x45:
							cin_offset = paramOffset;
							deleteParamLen = buffer[paramOffset++];
							checkNestedLength(deleteParamLen, (short) 2, crtTokenParamLen);
							paramOffset += deleteParamLen;
							crtTokenParamLen -= (2 + deleteParamLen);
							break ;
						//Token ID
						case (byte)0x93:
							deleteParamLen = buffer[paramOffset++];
							checkNestedLength(deleteParamLen, (short) 2, crtTokenParamLen);
							paramOffset += deleteParamLen;
							crtTokenParamLen -= (2 + deleteParamLen);
							break ;
						default:
							// 5F02 is a two-byte tag whose first byte was already consumed as
							// crtParamTag, so the short is read from one byte back and paramOffset
							// skips the second byte before reading the length.
							if (Util.getShort(buffer, (short) (paramOffset - 1)) == (short) 0x5F02) {
								paramOffset++;
								deleteParamLen = buffer[paramOffset++];
								checkNestedLength(deleteParamLen, (short) 3, crtTokenParamLen);
								paramOffset += deleteParamLen;
								crtTokenParamLen -= (3 + deleteParamLen);
							} else {
								ISOException.throwIt(ISO7816.SW_WRONG_DATA);
							}
							break;
					}
				}
				break;
			default:
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}
	} // end of Delete Params

	  // delegated management: the delete token has to be verified
	  if(hasDeleteParam) {
		// The token is verified once all parameters are parsed and before anything is deleted.
		requestTokenVerification(buffer,paramOffset,delTokenLen,lenOfTokenLenAndTag,iin_offset,cin_offset);
	  }

	  if(deleteCumulativeObject) {
		processCumulativeDelete(buffer, objId);
	  }
	  else {
		// copy the AID with its length prefix to offset 100 for the receipt
		if(currentSDIndex != 1 && (AppletMgr.privilege[1] & (byte)0x40) != (byte)0x40 && Profile.SUPPORT_RECEIPT && hasDeleteParam) {
		  // Receipt data starts at offset 100: the AID length, then the AID; the confirmation at
		  // the end reads aidLen + 1 bytes from there.
		  Util.arrayCopyNonAtomic(buffer, (short)7, buffer,(short)101, aidLen);
		  buffer[100] = aidLen;
		}

		acceptable=false;
		if(objId==-1) {  // not an applet, look for a package
		  // An AID that is not an applet is looked up as a package; an index below 1 counts as not
		  // found.
		  objId = PackageMgr.findPkgID(buffer,(short)7,aidLen);

		  if(objId < 1) {
			ISOException.throwIt((short) 0x6A88); // AID is not found in PackageDB or AppletDB
		  }

		  associatedSDIndex = PackageMgr.getSecurityDomain(objId);
		  isPackage=true;
		} else {
		  if(objId==(byte)1) {	// ISD selected
			// Index 1, the ISD, cannot be deleted.
			ISOException.throwIt((short) 0x6A88);
		  }

		  associatedSDIndex = AppletMgr.getSecurityDomain(objId);
		}
		// confirm if it is available to delete
		acceptDelete = (byte) (AppletMgr.getAcceptDelete(associatedSDIndex) & 0xFF);
		// Deleting an object associated with another SD needs byte 1 bit 0x10 of the current SD,
		// or else that SD's accept-delete setting as judged by checkOperationAvailable.
		if(associatedSDIndex!=currentSDIndex) {
		  AppletMgr.getPrivilege(currentSDIndex,AppletMgr.privilege);
		  if((AppletMgr.privilege[1] & (byte)0x10) == (byte)0x10) { // privilege can delete by force
			acceptable = true;
		  }
		  else {
			acceptable= checkOperationAvailable(acceptDelete,associatedSDIndex,currentSDIndex);
		  }

		  if(!acceptable) {
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		  }
		} // end if(associatedSDIndex!=currentSDIndex)
		// Set while deletion runs; cleared at the end, and by handleAppletDeletion and
		// handlePackageDeletion when they fail.
		AppletMgr.setDeleteFlag(true);

		if(isPackage) {
		  PackageEntry[] f_pkgTable = PackageMgr.getPackageEntry();
		  // A package may reference another load file entry. That entry is deleted right after the
		  // package, but only when it is already marked logically deleted; otherwise the command
		  // ends with wrong data.
		  byte referecedELF = f_pkgTable[objId].getReferenceELFIndex();
		  boolean deleteReferencedELF = false;

		  if(referecedELF != -1) {
			deleteReferencedELF = true;
		  }
		  handlePackageDeletion(buffer, objId, deleteRelatedObject, false);
		  if(deleteReferencedELF) {
			if(f_pkgTable[referecedELF] != null && f_pkgTable[referecedELF].isLogicallyDeleted()) {
			  handlePackageDeletion(buffer, referecedELF, false, false);
			} else {
			  ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}
		  }
		} else {
		  if(deleteRelatedObject) {
			// Related delete applies to packages only.
			ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
		  }

		  AppletMgr.getPrivilege(objId,AppletMgr.privilege);
		  // Applets with byte 0 bit 0x01 cannot be deleted.
		  if((AppletMgr.privilege[0] & (byte)0x01) == (byte)0x01) {
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		  }

		  // Final Application and Card Reset go back to the ISD once the applet is deleted
		  boolean finalApp = (AppletMgr.privilege[1] & (byte)0x02) == (byte)0x02;
		  boolean cardReset = (AppletMgr.privilege[0] & (byte)0x04) == (byte)0x04;

		  /* Confirm whether deleted applet is SecurityDomain */
		  if((AppletMgr.privilege[0] & (byte)0x80) == (byte)0x80) {
			PackageEntry[] f_pkgTable = PackageMgr.getPackageEntry();
			// An SD cannot be deleted while any of the first 127 package entries is associated
			// with it.
			for(short i =0 ; i<127;i++) {
			  if(f_pkgTable[i] != null && objId == f_pkgTable[i].getSDIndex()) {
				ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
			  }
			}

			byte count = AppletMgr.getLastIndexOfInstalledApplets();

			// A root SD cannot be deleted while any other applet has it as root index, and a
			// non-root SD cannot be deleted while it is the ancestor of any applet.
			if(objId == associatedSDIndex) {	// self delete
			  for (index = (byte)0; index <= count; index++) {
				if(!AppletMgr.isNullEntry(index) && index!=(byte)1 && objId!=index) { // avoid ISD, null entry, selected Applet itself
				  if(objId == GlobalMgr.getRegistryEntry(index).getRootIndex()) {
					ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
				  }
				}
			  }
			} else {
			  for(index = (byte)0; index<=count ; index++) {
				if(!AppletMgr.isNullEntry(index) && index!=(byte)1 && objId!=index) { // avoid ISD, null entry, selected Applet itself
				  if(AppletMgr.isAncestor(objId,index,count)) {
					ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
				  }
				}
			  }
			}
		  } // end of confirming SecurityDomain privilege checking

		  // finalApp and cardReset were read before this call because the applet's privileges are
		  // gone afterwards.
		  handleAppletDeletion(buffer,objId, false);
		  if(finalApp) {
			AppletMgr.setFinalApplication((byte) 0x01); // FinalApp goes back to the ISD
			isd.setFinalAppIndex((byte)0x01);
		  } // end of confirming FinalApp privilege checking
		  if(cardReset) {
			AppletMgr.setDefaultSelected((byte) 0x01); // Card Reset goes back to the ISD
		  }
		}

		// With POSTPONE_GC the collection is only requested; otherwise it runs now, marks objects
		// and runs again, and a failed marking fails the command.
		if (Profile.POSTPONE_GC) {
		  PrivAccess.setGCRequestedFlag((byte)1);
		} else {
		  GarbageCollector.doGC();
		  if(!GarbageCollector.markObjects(false))
		  {
		     ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		  }
		  GarbageCollector.doGC();
		}
	  }
	  // Final Application and Card Reset go back to the ISD once the applet that held them is deleted
	  // (related and cumulative delete)
	  if(AppletMgr.isNullEntry(isd.getFinalAppIndex())) {
		AppletMgr.setFinalApplication((byte) 0x01);
		isd.setFinalAppIndex((byte)0x01);
	  }
	  if(AppletMgr.checkDefaultSelectedPriv()) {
		AppletMgr.setDefaultSelected((byte) 0x01);
	  }
	  AppletMgr.setDeleteFlag(false);

	  // The confirmation comes from the receipt generator SD found by getReceiptGenIndex, which is
	  // index 1 when no ancestor has that role.
	  if(Profile.SUPPORT_RECEIPT && hasDeleteParam) {
		return (((SecurityDomain)AppletMgr.getAppletInstance(getReceiptGenIndex())).constructConfirmationStructure(buffer,(short)100, (short)(aidLen+1)));
	  } else {
		// Without a receipt the response is a single 00 byte at offset 5, and the return value 1
		// is its length; internal calls also get byte 3 cleared.
		buffer[5] = (byte)0;
		if(apdu==null) {
		  buffer[3] = (byte) 0;
		}
		return 1;
	  }
  }

	/**
	 * Processes one LOAD block of the load opened by processInstallForLoad. Blocks have to arrive
	 * in sequence, with P2 counting from 0 and P1 = 80 on the last; a load whose associated SD has
	 * byte 2 bit 0x40 is deciphered in place first. Data goes to dapBlockProcessor until the DAP
	 * blocks end, then to the linkers in checked component order, and the hash covers the data
	 * after the DAP blocks. On the last block the package is committed and bound to its SD, its
	 * memory use is charged to the nearest quota, and a receipt may be built. Every failure
	 * abandons the load.
	 */
	public short processLoad(APDU apdu) {
		byte[] buffer;
		if (apdu == null) {
			buffer = g_buffer;
		} else {
			buffer = apdu.getBuffer();
		}
		// P1 and P2 are read from g_buffer even when an APDU is passed.
		byte p1 = g_buffer[2];
		byte p2 = g_buffer[3];
		byte offset = 5;
		boolean delegated = false;

		/* a load is delegated when the requesting SD is not the default SD */
		if (getSDIndex() != 1) {
			AppletMgr.getPrivilege(getSDIndex(), AppletMgr.privilege);
			if ((AppletMgr.privilege[1] & 0x40) != 0x40) {
				delegated = (apdu == null ? currentSDContext[0] : getSDIndex()) != 1;
			}
		} else {
			delegated = (apdu == null ? currentSDContext[0] : getSDIndex()) != 1;
		}

		try {
			if (!checkInstallFuncAvailable((byte) 2)) {
				ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
			}
			// installerVars[3] is set by processInstallForLoad; without it no load is open.
			if (installerVars[3] == 0) {
				ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
			}
			resetSegmentProcessor(apdu);

			// g_byte_vars[4] is the SD associated with the load file, chosen in install for load.
			AppletMgr.getPrivilege(g_byte_vars[4], AppletMgr.privilege);
			if ((AppletMgr.privilege[2] & 0x40) == 0x40) {
				processCipheredLoad(p1, p2, offset, g_byte_vars[4]);
			}

			/* block numbers must arrive in sequence */
			if ((p1 & 0x7f) != 0) {
				// Only P1 bit 0x80 may be set.
				ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
			}
			// P2 has to equal the expected block number, which starts at 0.
			if (installerVars[1] != p2) {
				ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
			}
			// The 256th block, when the counter reads 0xFF, has to be the last one.
			if (installerVars[1] == (byte) 255 && p1 != (byte) 0x80) {
				ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
			}
			// Block 0 starts the memory accounting: the object table size is cleared and the free
			// memory saved, so the amount the load used can be measured on the last block.
			if (p2 == 0) {
				AppletMgr.clearObjectTableSize();
				storedELFsize = NativeMethods.E2P_Available_Int();
			}
			// The counter moves on before the block is processed, so it already expects the next
			// block even when this one held only DAP data.
			installerVars[1]++;

			if (installerVars[0] != 1) {
				/* DAP block still being received */
				if (dapBlockProcessor.process() == -1) {
					// dapBlockProcessor returned -1, meaning it needs more data, so the command
					// ends here with a one-byte 00 response.
					g_buffer[5] = 0;
					if (apdu == null) {
						buffer[3] = 0;
					}
					PrivAccess.setProcessMethodFlag();
					return 1;
				}
				// g_bool_vars[2] is set by processInstallForLoad when the associated SD has byte 0
				// bits 0x80 and 0x40 both set; if it is still set when the DAP blocks end, the
				// load fails.
				if (g_bool_vars[2]) {
					ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
				}
				// isMandatedSD reports whether any bit in mandatedSDs is still set;
				// processInstallForLoad sets one for the first SD with byte 0 bit 0x01 in state
				// 0x0F.
				if (isMandatedSD()) {
					ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
				}
				// From here the data goes to the linkers: the header component (tag 1) is
				// initialised first, and the rest of this block, after the DAP data, is hashed.
				installerVars[0] = 1;
				resetLinker();
				PackageMgr.reset();
				g_byte_vars[2] = 1;
				f_linkers[1].init();
				if (receivedHash == (byte) 0xAA) {
					hashVerifier.update(g_buffer, rtrVars[0], (short) (rtrVars[1] - rtrVars[0]));
				}
			} else if (receivedHash == (byte) 0xAA) {
				// Later blocks are hashed from the start of the data field, offset 5, up to the
				// end set by resetSegmentProcessor or by the deciphering.
				hashVerifier.update(g_buffer, (short) 5, (short) (rtrVars[1] - 5));
			}

			short ret;
			// Runs the current linker over the block. A result other than -1 is the tag of the
			// next component, which is checked for order, becomes current and is initialised; -1
			// means the block is used up. isComplete((short) 9) also ends the loop.
			while (!isComplete((short) 9) && (ret = f_linkers[g_byte_vars[2]].process()) != -1) {
				f_linkers[g_byte_vars[2]].postProcess();
				verifyComponentOrder((byte) ret);
				g_byte_vars[2] = (byte) ret;
				f_linkers[ret].init();
			}

			/* last block */
			if (p1 == (byte) 0x80) {
				// The last block has to leave the linking complete.
				if (!isComplete((short) 9)) {
					ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
				}
				// The digest of all hashed data is written to the start of g_buffer and compared
				// with the hash received in install for load.
				if (receivedHash == (byte) 0xAA) {
					hashVerifier.doFinal(g_buffer, (short) 0, (short) 0, g_buffer, (short) 0);
					if (Util.arrayCompare(g_buffer, (short) 0, hash, (short) 0, hashVerifier.getLength()) != 0) {
						ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
					}
				}
				// The load state is cleared before the commit.
				resetVariables();
				dapBlockProcessor.resetDAPBlock();

				boolean doCommit = false;
				// A transaction is opened and committed here only when none is active, so a
				// caller's open transaction is not committed early.
				if (JCSystem.getTransactionDepth() == 0) {
					JCSystem.beginTransaction();
					doCommit = true;
				}
				byte elfIndex = PackageMgr.commit();
				PackageMgr.getPackage(elfIndex).setSDIndex(g_byte_vars[4]);
				if (doCommit) {
					JCSystem.commitTransaction();
				}

				/* memory consumed by the load file, object table excluded */
				storedELFsize -= NativeMethods.E2P_Available_Int();
				short objTableSize = AppletMgr.getObjectTableSize();
				if (objTableSize != 0) {
					storedELFsize -= objTableSize;
				}
				PackageMgr.getPackage(elfIndex).setELFSize(storedELFsize);

				// The nearest ancestor SD with a quota pays for the load; when its remaining quota
				// is smaller than what the load used, the command fails with file full.
				byte cgmOwnerIndex = findAncestorCGMIndex(g_byte_vars[4]);
				if (cgmOwnerIndex != 0) {
					int remainedCGM = GlobalMgr.getRegistryEntry(cgmOwnerIndex).getRemainedCGM();
					if (remainedCGM < storedELFsize) {
						ISOException.throwIt(ISO7816.SW_FILE_FULL);
					} else {
						GlobalMgr.getRegistryEntry(cgmOwnerIndex).setRemainedCGM(remainedCGM - storedELFsize);
					}
				}

				// Receipt data from offset 0: the load file AID length and AID, then the SD AID
				// length and AID; for internal calls it is copied to offset 3.
				if (Profile.SUPPORT_RECEIPT && delegated) {
					g_buffer[0] = g_byte_vars[5];
					Util.arrayCopyNonAtomic(loadFileAID, (short) 0, g_buffer, (short) 1, g_byte_vars[5]);
					AID sdAID = AppletMgr.getAID(g_byte_vars[4]);
					byte sdAIDLen = sdAID.getBytes(g_buffer, (short) (g_byte_vars[5] + 2));
					g_buffer[(short) (g_byte_vars[5] + 1)] = sdAIDLen;
					short length = ((SecurityDomain) AppletMgr.getAppletInstance(getReceiptGenIndex()))
							.constructConfirmationStructure(g_buffer, (short) 0,
							(short) (g_byte_vars[5] + sdAIDLen + 2));
					if (apdu == null) {
						Util.arrayCopyNonAtomic(g_buffer, (short) 0, g_buffer, (short) 3,
								(short) (g_byte_vars[5] + sdAIDLen + 2));
					}
					PrivAccess.setProcessMethodFlag();
					return length;
				}
			}
		} catch (ISOException e) {
			// Both catch blocks abort any open transaction, clear the expected INS of the current
			// SD and abandon the load through resetInstaller before rethrowing; non-ISO exceptions
			// become 6400.
			if (JCSystem.getTransactionDepth() != 0) {
				JCSystem.abortTransaction();
			}
			PrivAccess.setProcessMethodFlag();
			((SecurityDomain) AppletMgr.getAppletInstance(getSDIndex())).setExpectedIns((byte) -1);
			resetInstaller();
			ISOException.throwIt(e.getReason());
		} catch (Exception e) {
			if (JCSystem.getTransactionDepth() != 0) {
				JCSystem.abortTransaction();
			}
			PrivAccess.setProcessMethodFlag();
			((SecurityDomain) AppletMgr.getAppletInstance(getSDIndex())).setExpectedIns((byte) -1);
			resetInstaller();
			ISOException.throwIt((short) 0x6400);
		}

		// Normal end of a block: a one-byte 00 response.
		g_buffer[5] = 0;
		if (apdu == null) {
			buffer[3] = 0;
		}
		PrivAccess.setProcessMethodFlag();
		return 1;
	}

	/**
	 * Makes an installed applet selectable. It parses the install command (empty load file and
	 * module AIDs, the application AID, privileges, then B6 token fields and EF with CF implicit
	 * selection values), checks that the applet is in state 3 and that a requested 0x04 bit in
	 * byte 0 is allowed, verifies the token and the owner SD's consent when delegated, and then
	 * sets state 7, the default selection and the implicit selection. Returns the response length,
	 * which is the receipt length when delegated.
	 */
	public short processInstallForMakeSelectable(APDU apdu) {
		boolean delegated = false;
		byte sdIndex = 1;
		if (getSDIndex() != 1) {
			sdIndex = getSDIndex();
			AppletMgr.getPrivilege(sdIndex, AppletMgr.privilege);
			if ((AppletMgr.privilege[1] & 0x40) != 0x40) {
				delegated = (apdu == null ? currentSDContext[0] : sdIndex) != 1;
			}
		} else {
			delegated = (apdu == null ? currentSDContext[0] : getSDIndex()) != 1;
		}

		boolean defaultSelected = false;
		resetSegmentProcessor(apdu);

		/* empty load file AID and module AID, then application AID and privileges */
		readLVData(null, (short) 0, (short) 0);
		readLVData(null, (short) 0, (short) 0);
		// Only the length is kept; the AID stays in g_buffer at offset 8, after the 5 header
		// bytes, the two zero length bytes and its own length byte.
		byte appAIDLen = readLVData(null, (short) 5, (short) 16);
		// Privileges are copied into privilege for the 0x04 check below.
		privilegeLen = readLVData(privilege, (short) 1, (short) 3);

		boolean hasCfTag = false;
		short ef_paramOffset = 0;
		short ef_paramLength = 0;
		byte crtParamTag = 0;
		byte crtTokenParamLen = 0;
		byte cfTag_value = -1;
		short alreadyAssignedCh = 255;
		short iin_offset = 0;
		short cin_offset = 0;

		// paramOffset walks the install parameters; readLVData with maxLen 127 then moves the
		// cursor past all of them in one step, so longer parameter fields are refused.
		short paramOffset = rtrVars[0];
		byte temp_install_param_len = g_buffer[paramOffset++];
		readLVData(null, (short) 0, (short) 127);

		/* walk the install parameters */
		while (temp_install_param_len > 0) {
			byte temp_tag = g_buffer[paramOffset++];
			switch (temp_tag) {
				case (byte) 0xB6:
					crtTokenParamLen = g_buffer[paramOffset++];
					// The template length has to fit in what remains of the parameters, counting
					// its own tag and length.
					if (crtTokenParamLen < 0 || crtTokenParamLen > temp_install_param_len - 2) {
						ISOException.throwIt(ISO7816.SW_WRONG_DATA);
					}
					temp_install_param_len -= 2 + crtTokenParamLen;
					while (crtTokenParamLen > 0) {
						crtParamTag = g_buffer[paramOffset++];
						switch (crtParamTag) {
							case (byte) 0x93:
								{
									short installParamLen = (short) (g_buffer[paramOffset++] & 0xff);
									if (installParamLen > crtTokenParamLen - 2) {
										ISOException.throwIt(ISO7816.SW_WRONG_DATA);
									}
									paramOffset += installParamLen;
									crtTokenParamLen -= installParamLen + 2;
									break;
								}
							case (byte) 0x42:
								{
									iin_offset = paramOffset;
									short installParamLen = (short) (g_buffer[paramOffset++] & 0xff);
									if (installParamLen > crtTokenParamLen - 2) {
										ISOException.throwIt(ISO7816.SW_WRONG_DATA);
									}
									paramOffset += installParamLen;
									crtTokenParamLen -= installParamLen + 2;
									break;
								}
							case (byte) 0x45:
								{
									cin_offset = paramOffset;
									short installParamLen = (short) (g_buffer[paramOffset++] & 0xff);
									if (installParamLen > crtTokenParamLen - 2) {
										ISOException.throwIt(ISO7816.SW_WRONG_DATA);
									}
									paramOffset += installParamLen;
									crtTokenParamLen -= installParamLen + 2;
									break;
								}
							default:
								// Two-byte tag 5F02: skip the second tag byte, then the value.
								if (Util.getShort(g_buffer, (short) (paramOffset - 1)) == (short) 0x5F02) {
									paramOffset++;
									short installParamLen = (short) (g_buffer[paramOffset++] & 0xff);
									if (installParamLen > crtTokenParamLen - 3) {
										ISOException.throwIt(ISO7816.SW_WRONG_DATA);
									}
									paramOffset += installParamLen;
									crtTokenParamLen -= installParamLen + 3;
								} else {
									ISOException.throwIt(ISO7816.SW_WRONG_DATA);
								}
								break;
						}
					}
					break;

				// EF may hold only CF entries. Each value byte is checked now by
				// verifyImplicitSelectWithCfTag, and the EF offset and length are kept so that the
				// values are applied only after the applet checks pass.
				case (byte) 0xEF:
					{
						short systemParamLen = g_buffer[paramOffset++];
						if (systemParamLen < 0 || systemParamLen > temp_install_param_len - 2) {
							ISOException.throwIt(ISO7816.SW_WRONG_DATA);
						}
						temp_install_param_len -= 2 + systemParamLen;
						ef_paramOffset = paramOffset;
						ef_paramLength = systemParamLen;
						while (systemParamLen > 0) {
							short installParamTag = g_buffer[paramOffset++];
							short installParamLen = (short) (g_buffer[paramOffset++] & 0xff);
							if (installParamTag != (byte) 0xCF) {
								ISOException.throwIt(ISO7816.SW_WRONG_DATA);
							}
							if (installParamLen > systemParamLen - 2) {
								ISOException.throwIt(ISO7816.SW_WRONG_DATA);
							}
							for (short i = 0; i < installParamLen; i++) {
								cfTag_value = g_buffer[paramOffset++];
								verifyImplicitSelectWithCfTag(cfTag_value);
							}
							systemParamLen -= installParamLen + 2;
							hasCfTag = true;
						}
						break;
					}

				default:
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
					break;
			}
		}

		// Offset 8 is where the application AID starts, given the two empty leading fields.
		byte appID = AppletMgr.findApplet(g_buffer, (short) 8, appAIDLen);
		if (appID == -1) {
			ISOException.throwIt((short) 0x6A88);
		}
		// Only applets in state 3 can be made selectable.
		if (AppletMgr.getAppState(appID) != 3) {
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}
		if ((privilege[0] & 0x04) == 0x04) {
			if (!AppletMgr.checkDefaultSelectedPriv()) {
				ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
			}
			defaultSelected = true;
		}

		// Without delegation the token field has to be empty; with delegation the token is read
		// and verified.
		if (!delegated) {
			readLVData(null, (short) 0, (short) 0);
		} else {
			requestTokenVerification(iin_offset, cin_offset);
		}

		/* a delegating SD other than the owner needs the owner's consent */
		byte sdID = AppletMgr.getSecurityDomain(appID);
		// A delegating SD other than the applet's SD needs that SD's accept-extradition setting to
		// allow it, unless that SD is index 1.
		if (delegated && sdIndex != sdID) {
			AppletMgr.getAcceptExtraditLen(sdID);
			byte acceptExtraditParam = AppletMgr.getAcceptExtraditLMB(sdID);
			boolean acceptable = false;
			if (sdID == 1) {
				acceptable = true;
			} else {
				acceptable = checkOperationAvailable(acceptExtraditParam, sdID, sdIndex);
			}
			if (!acceptable) {
				ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
			}
		}

		if (hasCfTag) {
			findAndInsertImplicitSelectWithCfTag(g_buffer, ef_paramOffset, ef_paramLength, appID);
		}

		// The state and the default selection change together in one transaction.
		if (JCSystem.getTransactionDepth() == 0) {
			JCSystem.beginTransaction();
		}
		AppletMgr.setAppState(appID, (byte) 7);
		if (defaultSelected) {
			AppletMgr.setDefaultSelected(appID);
		}
		JCSystem.commitTransaction();

		// Receipt data at offset 5: the package AID length and AID, then the application AID
		// length and AID.
		if (delegated) {
			byte pkgContext = AppletMgr.getContext(appID);
			byte pkgID = PackageMgr.getPkgIdForContext(pkgContext);
			byte pkgAIDLen = PackageMgr.getPackageAID(pkgID, g_buffer, (short) 6);
			g_buffer[5] = pkgAIDLen;
			g_buffer[(short) (6 + pkgAIDLen)] = appAIDLen;
			AppletMgr.getAID(appID).getBytes(g_buffer, (short) (5 + pkgAIDLen + 2));
			short length = ((SecurityDomain) AppletMgr.getAppletInstance(getReceiptGenIndex()))
					.constructConfirmationStructure(g_buffer, (short) 5,
					(short) (appAIDLen + pkgAIDLen + 2));
			// For internal calls the response is moved to offset 3, where the one-byte responses
			// are also written.
			if (apdu == null) {
				Util.arrayCopyNonAtomic(g_buffer, (short) 5, g_buffer, (short) 3, length);
			}
			return length;
		}

		g_buffer[5] = 0;
		if (apdu == null) {
			g_buffer[3] = 0;
		}
		return 1;
	}

    /*
     * Internal APDU process method for INS_INSTALL_FOR_INSTALL
     * 
     * 
     * @param apdu
     *            the APDU object passed from the applet firewall to the
     *            installer.
     * @param makeSelectable
     *            whether this instance is Selectable.
     * 
     */
    public short processInstallForInstall(APDU apdu, boolean makeSelectable) {

    boolean delegated = false;
    byte cfTag_value = -1; 

    // INQCompliance (system configuration 4/4) makes tags C7 and C8 mandatory and limits them to
    // 2-byte values.
    boolean INQCompliance = false;
    if (AppletMgr.checkSystemConfig((short)4, (short)4)) {
        INQCompliance = true;
    }

    // Per-command state used by the parameter parsers is cleared so that nothing carries over from
    // an earlier install or registry update.
    has_Tag_Head_App = false;
    hasProtocolParm = false;
    headAppID = 0;
    clpBitMask = 0;

    crelAppList[0] = 0;

    // allocate new record index
    byte appletIdToRegister = AppletMgr.getNewAppletIdToRegister();
    // The registry index is reserved before parsing so that the parsers can write into its entry.
    targetAppIndex = appletIdToRegister;
    
    byte sdIndex = 1;
    if (getSDIndex() != 1) {
        sdIndex = getSDIndex();
        AppletMgr.getPrivilege(sdIndex, AppletMgr.privilege);
        if ((AppletMgr.privilege[1] & 0x40) != 0x40) {
            delegated = (apdu == null ? currentSDContext[0] : sdIndex) != 1;
        }
    } else {
        delegated = (apdu == null ? currentSDContext[0] : getSDIndex()) != 1;
    }            

    // Clears the flag through PrivAccess; it is set again once the instance has been created.
    PrivAccess.resetProcessMethodFlag();
    resetSegmentProcessor(apdu);

    short ef_paramOffset = 0;
    short ef_paramLength = 0;
    // LFAID info
    short offset = (short) (rtrVars[0] + 1);

    // offset was taken before this read, one past the length byte, so it points at the load file
    // AID value; module_aid_offset below is taken the same way.
    byte load_file_aid_len = readLVData(null, (short)5, (short)16, (short)0);
    short module_aid_offset = (short) (rtrVars[0] + 1);

    // Module AID
    byte module_aid_len = readLVData(null, (short)5, (short)16, (short)0);

    // m_paramOffset marks the application AID length byte; createApplet gets the AID and the
    // privileges as one block of app_aid_len + 2 + privilegeLen bytes from here.
    short m_paramOffset = rtrVars[0];

    // App AID
    byte app_aid_len;
    // The application AID goes to appletMgrVars with its length at index 16, where
    // parseUserInteractionParam compares group AIDs against it.
    AppletMgr.appletMgrVars[16] = app_aid_len = readLVData(AppletMgr.appletMgrVars, (short)5, (short)16);

    // Search package/applet lists.
    if (PackageMgr.findPkgID(AppletMgr.appletMgrVars, (short) 0, app_aid_len) != -1) {
    // Already exists
    ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
    }
    // The application AID has to be new as both a package AID and an applet AID.
    if (AppletMgr.findApplet(AppletMgr.appletMgrVars, (short) 0, app_aid_len) != -1) {
    ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
    }
    byte inputPkgID;
    // The load file has to exist, and neither it nor the load file it references may be logically
    // deleted.
    if ((inputPkgID = PackageMgr.findPkgID(g_buffer, offset, load_file_aid_len)) == -1) {
    ISOException.throwIt((short) 0x6A88);
    }
     
    PackageEntry[] pkg = PackageMgr.getPackageEntry();
    // whether the input package is logically deleted.
    if (pkg[inputPkgID].isLogicallyDeleted()) {
        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
    }
    // get the referenced package entry
    byte tempIndex = pkg[inputPkgID].getReferenceELFIndex();
    if (tempIndex != -1 && pkg[tempIndex].isLogicallyDeleted()) {
        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
    }
    // The module must belong to the given load file.
    byte moduleIndex = (byte) PackageMgr.getAppletInfo(g_buffer, module_aid_offset, module_aid_len, (byte) 2);
    // The module AID, looked up with mode 2, has to resolve to that same load file, otherwise
    // 6A88.
    if (moduleIndex != inputPkgID)
    ISOException.throwIt((short) 0x6A88);
    
    // Get privilege
    privilegeLen = (short) readLVData(privilege, (short)1, (short)3); 
    
    // Verify the requested privileges
    verifyPrivilege(privilege, moduleIndex, makeSelectable); 
    // Get package context & ownership
    byte pkgContext = PackageMgr.getPkgContext(moduleIndex);
    byte theSDIndex =  PackageMgr.getSecurityDomain(moduleIndex);

		// Not a Security Domain: use the SD associated with the load file
		if( ( privilege[0] & 0xFF ) < 0x80 ) {
			// For a non-SD instance (first privilege byte below 0x80) the associated SD becomes
			// the load file's SD; an SD keeps the current SD context as its parent.
			sdIndex = theSDIndex; 
		} 

		// The install parameter length may be 1 byte, or use the 81 or 82 forms; idx walks the
		// parameters while readLVData below moves the cursor over them.
		short idx = rtrVars[0];

		short install_param_len = (short) (g_buffer[idx++] & 0xFF);
        if (install_param_len == 0x81) {
        install_param_len = (short) (g_buffer[idx++] & 0xFF);
        } else if (install_param_len == 0x82) {
            install_param_len = Util.getShort(g_buffer, idx);
            idx+=2;
        }

        // Requires 2 to 2047 bytes of install parameters.
        readLVData(null, (short)2, (short)2047);

        short toolkit_param_offset = 0;
        short serviceID = 0;
        byte install_tag = 0;
        byte count = 1;
        short systemParamLen = 0;
        short appSpecificParamLen = 0;
        short temp_appSpecificParamLen = 0;
        short temp_systemParamLen = 0;
        short toolkit_param_len = 0;
        short temp_crtTokenParamLen = 0;
        short temp_appSpecificParamOff = 0;
        short appSpecificParamOffset = 0;
        byte installParamTag = 0;
        byte acceptExtraditLen = 0;
        short acceptExtradit = 0;
        byte acceptDelete = 0;
        short alreadyAssignedCh = (short) 0xFF;
        short installParamLen = 0;
        short readerModeParamLen = 0;
        short temp_readerModeParamLen = 0;
        short readerModeBParamLen = 0;
        short readerModeAOffset = 0;
        short readerModeBOffset = 0;
        boolean hasReaderModeTypeA = false;
        boolean hasReaderModeTypeB = false;

        byte crtParamTag = 0;
        short crtTokenParamLen = 0;
        short exceptParamLenWithTL = 0;

        boolean supportTagC7 = false;
        boolean supportTagC8 = false;
        boolean isCASD = false;
        boolean has86Tag = false;
        boolean hasCBTag = false;
        
        short iin_offset = 0;
        short cin_offset = 0;
        
        boolean hasCfTag = false;
        
        boolean has_83D8_tag_both = false;
        AppletMgr.appletMgrVars[18] = 0;
        byte ownerIndex = 0;

        // Starts measuring the memory that the new instance allocates; the result is read after
        // createApplet.
        NativeMethods.setCalculatingInitialMemoryUsage();
        // Below an SD other than the ISD, the allocation limit is the remaining quota of the
        // nearest ancestor that has one.
        if (sdIndex != 1) {
            ownerIndex = findAncestorCGMIndex(sdIndex);
            if (ownerIndex != 0){

                NativeMethods.setCumulativeMemorySizeLimit(AppletMgr.getRemainedCGMSize(ownerIndex));
            }
        }

        // The registry entry is added before parsing so that tags can be stored in it; the catch
        // block removes what was registered when the install fails.
        GlobalMgr.registryEntryAdd(appletIdToRegister, false);
        try {
            
            if (GlobalMgr.getRegistryEntry(appletIdToRegister) == null) {
                ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
            }

            // Process Install Parameters
            while (install_param_len > 0) {
                byte temp_tag = g_buffer[idx++];
                switch (temp_tag) {
                // B6 holds token-related values; only the IIN (42) and CIN (45) offsets are kept
                // for token verification, while 93 and 5F02 are skipped. A zero-length template
                // moves idx one further byte.
                case (byte) 0xB6:
                    crtTokenParamLen = temp_crtTokenParamLen = g_buffer[idx++];
                    install_param_len -= (short)(2 + temp_crtTokenParamLen);
                    if (crtTokenParamLen == 0) {
                        idx++;
                        break;
                    }
                    exceptParamLenWithTL += exceptParamLenWithTL + crtTokenParamLen + 2;

                    while (temp_crtTokenParamLen > 0) {
                        crtParamTag = g_buffer[idx++];
                        switch (crtParamTag) {
                            case (byte) 0x93:
                                installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                idx += installParamLen;
                                temp_crtTokenParamLen -= installParamLen + 2;
                                break;
                            case (byte) 0x42:
                                iin_offset = idx;
                                installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                idx += installParamLen;
                                temp_crtTokenParamLen -= installParamLen + 2;
                                break;
                            case (byte) 0x45:
                                cin_offset = idx;
                                installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                idx += installParamLen;
                                temp_crtTokenParamLen -= installParamLen + 2;
                                break;
                            default:
                                // two-byte tag 5F02 followed by its length
                                if (Util.getShort(g_buffer, (short) (idx - 1)) == 0x5F02) {
                                    idx++;
                                    installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                    idx += installParamLen;
                                    temp_crtTokenParamLen -= installParamLen + 3;
                                    break;
                                }
                                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                break;
                        } //end of switch
                    }
                    // The nested lengths have to add up exactly.
                    if (temp_crtTokenParamLen != 0) {
                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                    }
                    break;

                // C9 application specific parameters, with a 1-byte length or the 81 form. For an
                // SD they are parsed here; for any instance they are also handed to createApplet
                // from appSpecificParamOffset, the length byte, with length + 1.
                case (byte) 0xC9:
                    // Application specific parameter
                    if ((short) (g_buffer[idx] & 0xFF) == 0x81) {
                        idx++;
                        appSpecificParamLen = temp_appSpecificParamLen = (short) (g_buffer[idx] & 0xFF);
                        install_param_len -= (short)(temp_appSpecificParamLen + 3);
                    } else {
                        appSpecificParamLen = temp_appSpecificParamLen = (short) (g_buffer[idx] & 0xFF);
                        install_param_len -= 	(short)(temp_appSpecificParamLen + 2);
                    }
                    appSpecificParamOffset = idx;
                    idx++;
                    temp_appSpecificParamOff = idx;
                    idx += appSpecificParamLen;

                    if ((privilege[0] & 0x80) == 0x80) {
                        while (temp_appSpecificParamLen > 0) {
                            installParamTag = g_buffer[temp_appSpecificParamOff++];
                            switch (installParamTag) {
                                // 81: exactly two bytes, an SCP identifier (80, 81, 02 or 03) and
                                // its parameter, stored in the registry entry.
                                case (byte) 0x81:
                                    installParamLen = (short) (g_buffer[temp_appSpecificParamOff++] & 0xFF);
                                    if (installParamLen != 2){
                                        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                                    }
                                    switch (g_buffer[temp_appSpecificParamOff]) {
                                          case (byte) 0x80:
                                          case (byte) 0x81:
                                          case (byte) 0x02:
                                          case (byte) 0x03:
                                          {
                                          GlobalPlatformRegistryEntry registryEntry = GlobalMgr.getRegistryEntry(appletIdToRegister);
                                          byte scpId = g_buffer[temp_appSpecificParamOff++];
                                          registryEntry.setSCP(scpId, g_buffer[temp_appSpecificParamOff++]);
                                          break;
                                          }
                                          default:
                                          ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                                          break;
                                          }//end of switch
                                    temp_appSpecificParamLen -= installParamLen + 2;
                                    break;
                                // 82: accept-extradition setting of 1 or 2 bytes; a single byte is
                                // kept as the high byte, so 0xC0 becomes 0xC000.
                                case (byte) 0x82: // Extradite to
                                    acceptExtraditLen = g_buffer[temp_appSpecificParamOff++];
                                    
                                    installParamLen = (short) (acceptExtraditLen & 0xFF);
                                    if (installParamLen == 1) {
                                        acceptExtradit = (short) (((short) g_buffer[temp_appSpecificParamOff++] & 0xFFFF) << 8);
                                        temp_appSpecificParamLen -= (installParamLen+2);
                                    } else if (installParamLen == 2){
                                        acceptExtradit = Util.getShort(g_buffer, temp_appSpecificParamOff);
                                        temp_appSpecificParamOff += (installParamLen);
                                        temp_appSpecificParamLen -= (installParamLen+2);
                                    } else {
                                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                    }
                                    break;
                                // 83: the accept-delete byte; 84 below is skipped.
                                case (byte)0x83:
                                    installParamLen = (short) (g_buffer[temp_appSpecificParamOff++] & 0xFF);
                                    acceptDelete = g_buffer[temp_appSpecificParamOff++];
                                    temp_appSpecificParamLen -= (installParamLen + 2);
                                    break;
                                case (byte)0x84:
                                    installParamLen = (short) (g_buffer[temp_appSpecificParamOff++] & 0xFF);
                                    temp_appSpecificParamOff += (installParamLen);
                                    temp_appSpecificParamLen -= (installParamLen+2);
                                    break;
                                // 85: admin session parameters, stored in the registry entry.
                                case (byte)0x85:
                                    if ((privilege[0] & 0x80) != 0x80) {
                                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                    }
                                    short tag85Len = (short) (g_buffer[temp_appSpecificParamOff++] & 0xFF);
                                    GlobalMgr.getRegistryEntry(appletIdToRegister).setAdminSessionParam(g_buffer,temp_appSpecificParamOff, tag85Len);
                                    temp_appSpecificParamOff += tag85Len;
                                    temp_appSpecificParamLen -= (tag85Len+2);
                                    break; 
                                // 86: at most one CA-SD on the card, only from the load file whose
                                // AID is CASDPackageID, and in card state 0x0F only when system
                                // configuration 4/8 allows it. Its two value bytes set the
                                // scenario and the PK support.
                                case (byte)0x86:
                                    // Allow instantiation of CASD only once during the card life cycle.
                                    if (AppletMgr.getCASD_ID() != -1) {
                                        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                                    }
                                    // Verify Package id also.
                                    if (!PackageMgr.getPackage(inputPkgID).getAID().equals(CASDPackageID, (short) 0, (byte) CASDPackageID.length)) {
                                        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                                    }
                                    installParamLen = (short) (g_buffer[temp_appSpecificParamOff++] & 0xFF);
                                      if ((AppletMgr.getCardState() == 0x0F) &&
                                              !AppletMgr.checkSystemConfig((short)4,(short)8)) {
                                          ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                                      }
                                      // Set the scenario 
                                    AppletMgr.setSenario(g_buffer[temp_appSpecificParamOff++]);
                                      AppletMgr.setSupportPK(g_buffer[temp_appSpecificParamOff++]);
                                    AppletMgr.setCASD_ID(appletIdToRegister);
                                    isCASD = true;
                                    has86Tag = true;
                                    temp_appSpecificParamLen -= (installParamLen + 2);
                                    break;

                                // 87: owner policy on extradition, with a single byte kept as the
                                // high byte as for 82.
                                case (byte)0x87:
                                    installParamLen = (short) (g_buffer[temp_appSpecificParamOff++] & 0xFF);
                                    if (installParamLen == 1){
                                        GlobalMgr.getRegistryEntry(appletIdToRegister).setLenOfOwnerPolicy((byte)1);
                                          GlobalPlatformRegistryEntry registryEntry = GlobalMgr.getRegistryEntry(appletIdToRegister);
                                          registryEntry.setOwnerPolicyOnExtradition((short) (((short) g_buffer[temp_appSpecificParamOff++] & 0xFFFF) << 8));
                                          temp_appSpecificParamLen -= (installParamLen + 2);
                                    }else if (installParamLen == 2){
                                        GlobalMgr.getRegistryEntry(appletIdToRegister).setLenOfOwnerPolicy((byte)2);
                                        GlobalMgr.getRegistryEntry(appletIdToRegister).setOwnerPolicyOnExtradition(Util.getShort(g_buffer,temp_appSpecificParamOff));
                                        temp_appSpecificParamOff += installParamLen;
                                        temp_appSpecificParamLen -= (installParamLen+2);
                                    } else {
                                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                    }
                                    break;

                                // A 45 byte stands alone without a length and sets
                                // accept-extradition to 0xF800 with length 1.
                                case (byte)0x45:
                                    acceptExtraditLen = 0x01; 
                                    installParamLen = (short) (acceptExtraditLen & 0xFF);
                                    acceptExtradit = (short) ( 0xF800);
                                    temp_appSpecificParamLen -= 1;
                                    break;
                                default: // throw exception
                                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                    break;
                                } // end of switch
                            } // end of while (temp_appSpecificParamLen > 0) {
                            // The nested entries have to account for the whole C9 value.
                            if (temp_appSpecificParamLen != 0) {
                                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                            }
                        }
                            break;

                        // EA toolkit parameters; EA and a CA toolkit entry inside EF exclude each
                        // other. appletMgrVars[18] becomes 1 when the value starts with 80
                        // followed by a byte of 8 or more.
                        case (byte) 0xEA:
                            toolkit_param_offset = (short) (idx+1);
                            if ((short) (g_buffer[idx] & 0xFF) == 0x81) {
                                idx++;
                                toolkit_param_len = (short) (g_buffer[idx++] & 0xFF);
                                install_param_len -= (short)(toolkit_param_len + 3);
                            } else {
                                toolkit_param_len = (short) (g_buffer[idx++] & 0xFF);
                                install_param_len -= (short)(toolkit_param_len + 3);
                            }
                            idx += (toolkit_param_len);
                            if (toolkit_param_len == 0) {
                                idx++;
                                break;
                            }
                            exceptParamLenWithTL += (short)(exceptParamLenWithTL + toolkit_param_len + 2);
    
                            if (	install_tag == (byte)0xCA)
                                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
    
                            install_tag = temp_tag;
                            if ((short) (g_buffer[toolkit_param_offset] & 0xFF) == 0x80 &&
                                (short) (g_buffer[(short)(toolkit_param_offset + 1)] & 0xFF) >= 8) {
                              AppletMgr.appletMgrVars[18] = 0x01;
                            } 
                            break;
                        // EF system parameters, with a 1-byte length or the 81 or 82 forms; its
                        // offset and length are kept for the implicit selection step after
                        // createApplet.
                        case (byte) 0xEF:
                            // System specific parameters
                            if ((short) (g_buffer[idx] & 0xFF) == 0x81) {
                                idx++;
                                systemParamLen = temp_systemParamLen = (short) (g_buffer[idx] & 0xFF);
                                install_param_len -= (short)(temp_systemParamLen + 3);
                                idx++;
                            } else if ((short) (g_buffer[idx] & 0xFF) == 0x82) {
                                idx++;
                                systemParamLen = temp_systemParamLen = Util.getShort(g_buffer, idx);
                                install_param_len -= (short)(temp_systemParamLen + 4);
                                idx += 2;
                            } else {
                                systemParamLen = temp_systemParamLen = (short) (g_buffer[idx] & 0xFF);
                                install_param_len -= (short)(temp_systemParamLen + 2);
                                idx++;
                            }
                            ef_paramOffset = idx;
                            ef_paramLength = temp_systemParamLen;
                             
                                 while(temp_systemParamLen > 0){
                                    installParamTag = g_buffer[idx++];
                                    switch(installParamTag){
                                // 82 is refused here.
                                case (byte) 0x82:
                                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                    break;

                                    // A0 contactless protocol parameters; the parser returns the
                                    // offset after them.
                                    case (byte) 0xA0:  
                                    // Contactless Protocol Parameters 
                                    installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                    idx = parseCLProtocolParameter(g_buffer, idx, installParamLen, false);
                                    temp_systemParamLen -= (short)(installParamLen + 2);
                                    break;
                                    
                                // A1 user interaction parameters, with a 1-byte length or the 81
                                // or 82 forms, applied to the reserved registry entry.
                                case (byte) 0xA1:
                                    installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                    if(installParamLen == 0x81){
                                    	installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                        temp_systemParamLen -= (short)(installParamLen + 3);
                                    } else if (installParamLen == 0x82){ 
                                        installParamLen = Util.getShort(g_buffer, idx);
                                        idx += 2;
                                        temp_systemParamLen -= (short)(installParamLen + 4);
                                    } else {
                                        temp_systemParamLen -= (short)(installParamLen + 2);
                                    }
                                    idx = parseUserInteractionParam(g_buffer, idx, installParamLen, false);
                                    break;

                                // B0 reader mode: 86 has to be one byte (type A), while 87 may
                                // have any length (type B); each entry's total size is subtracted,
                                // and the count has to end at exactly 0.
                                case (byte) 0xB0:
                                    // Reader mode parameters
                                    for (readerModeParamLen = installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                            readerModeParamLen > 0; readerModeParamLen -= temp_readerModeParamLen) {
                                        byte readerModeParamTag = g_buffer[idx++];
                                        switch (readerModeParamTag) {
                                            case (byte) 0x86:
                                                temp_readerModeParamLen = (short) (g_buffer[idx++] & 0xFF);
                                                if (temp_readerModeParamLen != 0x01){
                                                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                                }
                                                readerModeAOffset = idx; 
                                                hasReaderModeTypeA = true;
                                                idx += temp_readerModeParamLen;
                                                temp_readerModeParamLen += 2;
                                                break;

                                            case (byte) 0x87:
                                                readerModeBParamLen = temp_readerModeParamLen = (short) (g_buffer[idx++] & 0xFF);
                                                readerModeBOffset = idx;
                                                hasReaderModeTypeB = true;
                                                idx += temp_readerModeParamLen;
                                                temp_readerModeParamLen += 2;
                                                break;

                                            default:
                                                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                                break;
                                        }
                                    }
                                    if (readerModeParamLen != 0) {
                                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                    }
                                    temp_systemParamLen -= (short)(installParamLen + 2);
                                    break;

                                // C7 and C8 are only length-checked; their values are skipped.
                                case (byte) 0xC7:
                                    installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                    idx += installParamLen;
                                    temp_systemParamLen -= (short)(installParamLen + 2);
                                    if (INQCompliance) {
                                        if (installParamLen != 0x02) {
                                            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                        } else {
                                            supportTagC7 = true;
                                        }
                                    } else {
                                         if (installParamLen != 0x02 && installParamLen != 0x04) {
                                            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                        }
                                    }
                                    break;

                                case (byte) 0xC8: 
                                    installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                    idx += installParamLen;
                                    temp_systemParamLen -= (short)(installParamLen + 2);
                                    if (INQCompliance) {
                                        if (installParamLen != 0x02) {
                                            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                        } else {
                                            supportTagC8 = true;                    
                                        }
                                    } else {
                                         if (installParamLen != 0x02 && installParamLen != 0x04) {
                                            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                        }
                                    }
                                    break;
                                    
                                // CA toolkit parameters, refused after EA; their offset and length
                                // go to createApplet as EA's would.
                                case (byte) 0xCA:
                                    installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                    if (install_tag == (byte)0xEA) ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                        install_tag = installParamTag;
                                        toolkit_param_offset = idx; 
                                        toolkit_param_len = installParamLen;                
                                        AppletMgr.appletMgrVars[18] = 1;
                                    idx += installParamLen;
                                    temp_systemParamLen -= (short)(installParamLen + 2);
                                    break;
                                
                                // CB service registration needs byte 1 bit 0x01. Service ID
                                // -0x7D00 (0x8300 unsigned) marks a CA-SD, allowed in card state
                                // 0x0F only under system configuration 4/8; ID -31744 (0x8400
                                // unsigned) is also recorded in GlobalMgr.serviceEntry.
                                case (byte) 0xCB:
                                    installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                    serviceID = Util.getShort(g_buffer, idx) ;
                                    if (( privilege[1] & 0x01 ) == 0x01) {
                                        if ( -0x7d00 == serviceID ) {
                                            if ( ( AppletMgr.getCardState() == 0x0F ) &&
                                                 ( ! AppletMgr.checkSystemConfig((short)4,(short)8) ) ) {
                                                    ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                                            }
                                            isCASD = true;
                                        } 
                                        if ( -31744 == serviceID) {
                                             GlobalMgr.serviceEntry[appletIdToRegister] = serviceID;
                                        }
                                        GlobalMgr.getRegistryEntry(appletIdToRegister).
                                                  registerServiceInInstallProcess(g_buffer, idx, installParamLen);
                                    } else {
                                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                    }
                                    idx += installParamLen;
                                    temp_systemParamLen -= (short)(installParamLen + 2);
                                    hasCBTag = true;

                                    break;

                                // CF implicit selection values are checked now and applied after
                                // createApplet.
                                case (byte) 0xCF:
                                    // Implicit selection parameters
                                    installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                    for (short i = 0; i < installParamLen; i++) {
                                        cfTag_value = g_buffer[idx++];
                                        verifyImplicitSelectWithCfTag(cfTag_value);
                                    }
                                    temp_systemParamLen -= (short)(installParamLen + 2);
                                    hasCfTag = true;
                                    break;

                                    case (byte) 0xD7:
                                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                        break;
                                
                                // D8 reserved memory (2 or 4 bytes) and 83 cumulative granted
                                // memory exclude each other. In ISD context the size is stored
                                // directly; elsewhere an ancestor quota owner has to exist and
                                // have enough left, and it becomes the memory owner.
                                case (byte) 0xD8:
                                    {
                                        // Reserved non-volatile memory
                                        if (has_83D8_tag_both) {
                                            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                        } else {
                                           has_83D8_tag_both = true;
                                        }
                                        installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                        int sizeOfReservedMemory = 0;
                                        if (installParamLen == 0x02) {
                                            sizeOfReservedMemory = (Util
                                                    .getShort(g_buffer, idx));
                                        } else if (installParamLen == 0x04) {
                                            sizeOfReservedMemory = JCint
                                                    .getInt(g_buffer, idx);
                                        } else {
                                            ISOException
                                                    .throwIt(ISO7816.SW_WRONG_DATA);
                                        }
                                        if (sizeOfReservedMemory > NativeMethods
                                                .E2P_Available_Int())
                                            ISOException
                                                    .throwIt(ISO7816.SW_FILE_FULL);
                                        if (getSDIndex() == (byte) 0x01) {
                                            GlobalMgr.getRegistryEntry(appletIdToRegister).setNonVolatileReservedMemory(sizeOfReservedMemory);
                                         } else {
                                         if (ownerIndex != 0) {
                                            if (AppletMgr.getRemainedCGMSize(ownerIndex) < sizeOfReservedMemory){
                                                 ISOException.throwIt(ISO7816.SW_FILE_FULL);
                                            } 
                                            GlobalMgr.getRegistryEntry(appletIdToRegister).setIndexOfMemoryOwner(ownerIndex, true);
                                            GlobalMgr.getRegistryEntry(appletIdToRegister).setNonVolatileReservedMemory(sizeOfReservedMemory);
                                        } else {
                                            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                        }
                                      }
                                    }
                                    idx += installParamLen;
                                    temp_systemParamLen -= (short)(installParamLen + 2);
                                    break;

                              // 83 is allowed for an SD only and also becomes the allocation limit
                              // while the instance is created. Below a quota owner it may exceed
                              // neither the owner's initial quota nor its remaining quota.
                              case (byte) 0x83:
                                  {
                                      // Cumulative granted non-volatile memory
                                      if (has_83D8_tag_both) {
                                         ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                      } else {
                                         has_83D8_tag_both = true;
                                      }
                                      installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                      int sizeOfCGM = 0;
                                         if (( privilege[0] & 0x80 ) != 0x80) {
                                            ISOException
                                               .throwIt(ISO7816.SW_WRONG_DATA);
                                         }    
                                      if (installParamLen == 0x02) {
                                            sizeOfCGM = (Util
                                                    .getShort(g_buffer, idx));
                                      } else if (installParamLen == 0x04) {
                                            sizeOfCGM = JCint
                                                    .getInt(g_buffer, idx);
                                      } else {
                                            ISOException
                                                    .throwIt(ISO7816.SW_WRONG_DATA);
                                      }
                                      if (sizeOfCGM > NativeMethods
                                                .E2P_Available_Int()) {
                                            ISOException
                                                    .throwIt(ISO7816.SW_FILE_FULL);
                                      }
                                      NativeMethods.setCumulativeMemorySizeLimit(sizeOfCGM);
                                      if (getSDIndex() == (byte) 0x01) {
                                            GlobalMgr.getRegistryEntry(appletIdToRegister).setInitialCumulativeGrantedNVMemory(sizeOfCGM);
                                      } else {
                                         if (ownerIndex != 0) { 
                                            if ((GlobalMgr.getRegistryEntry(ownerIndex).getInitialCumulativeGrantedNVMemory() < sizeOfCGM) || 
                                                 (AppletMgr.getRemainedCGMSize(ownerIndex) < sizeOfCGM)) {
                                                 ISOException.throwIt(ISO7816.SW_FILE_FULL);
                                            } 
                                            GlobalMgr.getRegistryEntry(appletIdToRegister).setIndexOfMemoryOwner(ownerIndex, true);
                                            GlobalMgr.getRegistryEntry(appletIdToRegister).setInitialCumulativeGrantedNVMemory(sizeOfCGM);
                                        } else {
                                            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                        }
                                      }
                                      idx += installParamLen;
                                      temp_systemParamLen -= (short)(installParamLen + 2);
                                  }
                                  break;

                                 default:
                                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                    break;
                                } //end of switch 
                            } //end of temp_systemParamLen > 0
                            // EF entries have to add up exactly; with INQCompliance both C7 and C8
                            // have to have appeared.
                            if (temp_systemParamLen != 0) {
                                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                            }
                            if (INQCompliance && 
									(
									!supportTagC7 || !supportTagC8 
									) ) {    
                        		ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                        	}
                            break;
                    
                default:
                    // throw exception
                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                    break;
                } // end of switch
            } // end of while (install_param_len

            // An instance below a non-ISD SD with neither its own quota nor a reservation is
            // charged to the nearest ancestor quota owner.
            if ((sdIndex != 1)  && 
                ( !GlobalMgr.getRegistryEntry(appletIdToRegister).hasCumulativeGrantedNVMemory())   && 
                ( !GlobalMgr.getRegistryEntry(appletIdToRegister).hasNonVolatileReservedMemory())   ) {
                ownerIndex= findAncestorCGMIndex(sdIndex);
                if (ownerIndex != 0) {            
                    NativeMethods.setCumulativeMemorySizeLimit(AppletMgr.getRemainedCGMSize(ownerIndex));
                    GlobalMgr.getRegistryEntry(appletIdToRegister).setIndexOfMemoryOwner(ownerIndex, true);
                }    
            }
            
            // Only the security domain package, or a CA-SD, may be instantiated with SD privilege.
            if (((privilege[0] & 0x80) == 0x80) && 
                 (moduleIndex != NativeMethods.getSecurityDomainPackageID()) && !isCASD) {
                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }

            // A CA-SD needs both tag 0x86 and tag 0xCB
            if (isCASD && (!has86Tag || !hasCBTag)) {
                // Revert CA-SD ID entry if not successfully created
                AppletMgr.clearCASDInfo();
                ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
            }

            short m_paramLength = (short) (app_aid_len + 2 + privilegeLen);
            
            if (!delegated)
            {
                readLVData(null, (short) 0, (short) 0);
            }
            else
            {    
                requestTokenVerification(iin_offset, cin_offset);
            }
            // Verify that the SD associated with the load file accepts the operation
            if (delegated && (sdIndex != theSDIndex)) {

                // When the delegating SD differs from the load file's SD, the load file's SD has
                // to accept the operation, unless it is index 1.
                byte sdAssociatedELF = theSDIndex;
                if (sdIndex != sdAssociatedELF )
                {
                    byte  acceptExtraditParam = 0 ;
                    acceptExtraditParam = AppletMgr.getAcceptExtraditLMB(sdAssociatedELF);
                    boolean acceptable = false;
                    
                    if (sdAssociatedELF == 1)
                    {
                        acceptable = true;
                    }
                    else {
                        acceptable = checkOperationAvailable(acceptExtraditParam, sdAssociatedELF, sdIndex);
                    } 
                    
                  if (!acceptable) {
                      ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                  }
                }
            }
            
            // Writes the access values parsed from A0 A5 into the reserved entry.
            commInterfaceAccessConfig(appletIdToRegister, false);
            GlobalPlatformRegistryEntry reg = GlobalMgr.getRegistryEntry(appletIdToRegister);
            // Reader mode type A keeps one byte, type B its whole value.
            if (hasReaderModeTypeA) {
                reg.setReaderModeProtocolDataA(g_buffer[readerModeAOffset]);
                reg.setReaderModeTypeASupportedFlag(true);
            } else {
                reg.setReaderModeTypeASupportedFlag(false);
            }
            if (hasReaderModeTypeB) {
                reg.setReaderModeProtocolDataB(g_buffer, readerModeBOffset, readerModeBParamLen);
                reg.setReaderModeTypeBSupportedFlag(true);
            } else {
                reg.setReaderModeTypeBSupportedFlag(false);
            } 
            boolean disableCurrLimit = false;
            // A load file AID equal to MCM disables the current limitation check in createApplet.
            if (load_file_aid_len == MCM.length) {
                if (Util.arrayCompare(g_buffer, offset, MCM, (short) 0, load_file_aid_len) == 0) {
                    //It's MCM. Disable Current Limitation Checking
                    disableCurrLimit = true;
                }
            }
        
            // createApplet builds the instance from the command data; -1 means it failed.
            byte newAppIndex = AppletMgr.createApplet(false, g_buffer,
            m_paramOffset, m_paramLength, appSpecificParamOffset,
            (short)(appSpecificParamLen + 1), module_aid_offset, module_aid_len,
            privilege, pkgContext, disableCurrLimit, sdIndex, acceptExtraditLen, acceptExtradit, acceptDelete, 
            toolkit_param_offset, toolkit_param_len, install_tag); 
            if (newAppIndex == -1) {
                ISOException.throwIt((short) 0x6400);
            }

            // The new instance takes the final application role when byte 1 bit 0x02 is set, and
            // the default selection when byte 0 bit 0x04 is set.
            AppletMgr.getPrivilege(newAppIndex, AppletMgr.privilege);
            if ((AppletMgr.privilege[1] & 0x02) == 0x02) {
                AppletMgr.setFinalApplication(newAppIndex);
                isd.setFinalAppIndex(newAppIndex);
            }
            if ((AppletMgr.privilege[0] & 0x04) == 0x04) {
                AppletMgr.setDefaultSelected(newAppIndex);
            }

            // Registry entry for the created index; its root index is 1 under ISD context,
            // otherwise the current SD.
            GlobalMgr.registryEntryAdd((byte) newAppIndex, true);
            reg = GlobalMgr.getRegistryEntry(newAppIndex);
            if (reg == null) {
                ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
            }    
            
            if (getSDIndex() == 1) {
                reg.setRootIndex((byte) 1 , false);
            } else {
                reg.setRootIndex(getSDIndex(), false);
            }
            
            // Look for CRS applet
            if (AppletMgr.getAppletInstance(newAppIndex) instanceof CRSApplication) {
                if (AppletMgr.hasCRSApplication) {
                    ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                } else {
                    if ((((byte) (AppletMgr.privilege[2] & 0x20)) != 0x20)) {
                        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                    }
                    AppletMgr.hasCRSApplication = true;
                }
            }

            //////////////////////////Groups processing///////////////////////////////////
            if (has_Tag_Head_App == true) {

                // get local AID
                AID memberAID = AppletMgr.getAID(newAppIndex);
                ((GPCLRegistryEntry)GlobalMgr.getRegistryEntry(memberAID)).joinGroup( GlobalMgr.getRegistryEntry(headAppID).getAID());
                reg.setIsGroupMem(true);
                
            }

            // Applies the CREL indexes gathered during parsing, then clears the list.
            for (short i = 1; i <= (short) (crelAppList[0] & 0xFF); ++i) {
                reg.addToCRELApplicationList(crelAppList[i]);
            }

            //Clear crelAppList;
            Util.arrayFillNonAtomic(crelAppList,(short) 0 , (short) crelAppList.length,(byte)0);

            // Contactless data is applied with the install defaults, then implicit selection from
            // the EF parameters.
            clProtocolRegister(newAppIndex, false);
            if (hasCfTag) {
                findAndInsertImplicitSelectWithCfTag(g_buffer, ef_paramOffset, ef_paramLength, newAppIndex);
            }
            // State 7 when selectable, otherwise 3; processInstallForMakeSelectable later moves 3
            // to 7.
            AppletMgr.setAppState((byte)newAppIndex, 
                    makeSelectable? (byte) 7 : (byte) 3);
            PrivAccess.setProcessMethodFlag();
                PrivAccess.getSharedToolkitObject(AppletMgr.appletMgrVars, (short) 0, app_aid_len);
                
        short receiptLen = 1;
        // Receipt data at offset 5: the load file AID length and AID, then the application AID
        // length and AID.
        if (delegated) { // Build the confirmation for the requesting SD
            g_buffer[5] = load_file_aid_len;
            PackageMgr.getPackageAID(inputPkgID, g_buffer, (short) 6);
            g_buffer[(short) (6 + load_file_aid_len)] = app_aid_len;  
            AppletMgr.getAID(newAppIndex).getBytes(g_buffer, (short) (5 + load_file_aid_len + 2));
            receiptLen = ((SecurityDomain)AppletMgr.getAppletInstance(getReceiptGenIndex())).constructConfirmationStructure(g_buffer, (short)5, (short) (app_aid_len + load_file_aid_len+2));
            } else {
            g_buffer[5]=0;
            if (apdu == null) {
                g_buffer[3] = 0;
            }
            }

            // Memory allocated while the instance was created, measured since
            // setCalculatingInitialMemoryUsage.
            int calculatedInitialMemoryUsage = NativeMethods.getCalculatedInitialMemoryUsage();
            reg.setAllocatedE2PSize(calculatedInitialMemoryUsage & 0xFFFFFFFF);
            
            // An SD with its own quota: its remaining quota is its initial quota minus what the
            // creation used, and an ancestor owner is charged the full initial quota. For example
            // a quota of 10000 with 1200 used leaves 8800.
            if (reg.hasCumulativeGrantedNVMemory()) {

                AppletMgr.setValidRemainedCGMSize(newAppIndex);
                if (reg.getIndexOfMemoryOwner() == -1) {
                    reg.setIndexOfMemoryOwner(newAppIndex,false);
                } else { // Update CGM owner's CGM memory value
                    
                    reg.setIndexOfMemoryOwner(reg.getIndexOfMemoryOwner(),false);
                    GlobalPlatformRegistryEntry regOwner = GlobalMgr.getRegistryEntry(reg.getIndexOfMemoryOwner());
                    regOwner.setRemainedCGM(regOwner.getRemainedCGM() - reg.getInitialCumulativeGrantedNVMemory());
                }
                AppletMgr.setRemainedCGMSize(newAppIndex, reg.getInitialCumulativeGrantedNVMemory() - reg.getAllocatedE2PSize());
                return receiptLen;
            } else {
                // Otherwise an ancestor owner pays for the creation, plus the reservation when
                // there is one.
                if ((getSDIndex() != 1)  && 
                    (reg.getIndexOfMemoryOwner() != -1))    {                                        
                    reg.setIndexOfMemoryOwner(reg.getIndexOfMemoryOwner(),false);
                    GlobalPlatformRegistryEntry regOwner = GlobalMgr.getRegistryEntry(reg.getIndexOfMemoryOwner());
                    if (reg.hasNonVolatileReservedMemory()) {               
                        regOwner.setRemainedCGM(regOwner.getRemainedCGM() 
                                                   - reg.getNonVolatileReservedMemory() 
                                                   - calculatedInitialMemoryUsage); 
                    } else {
                        regOwner.setRemainedCGM(regOwner.getRemainedCGM() - calculatedInitialMemoryUsage); 
                    }
                }
            }
                // The reservation size is recorded for the new instance.
                if (reg.hasNonVolatileReservedMemory()) {
                    // Record the reserved memory size of the new instance
                    AppletMgr.setValidReservedMemorySize(newAppIndex); 
                    AppletMgr.setOriReservedMemorySize(newAppIndex, (short) (reg.getNonVolatileReservedMemory() & 0xffff));
                }

            return receiptLen;
            
        }
        
        catch(Exception e) {
        	// On any failure the transaction is aborted, the partly created instance is deleted or
        	// its registered services are removed, garbage is collected, and the reason is
        	// rethrown; non-ISO exceptions become SW_UNKNOWN.
        	if (JCSystem.getTransactionDepth() != 0) {
                JCSystem.abortTransaction();
            }
            if (!AppletMgr.isNullEntry(appletIdToRegister)) {
                handleAppletDeletion(g_buffer, appletIdToRegister, true);
            } else {
                // Remove the registered services
                GlobalMgr.removeRegisterService(appletIdToRegister);
            }
            GarbageCollector.markObjects(false);
            GarbageCollector.doGC(); 
               
            if (e instanceof ISOException) {
                ISOException.throwIt(((ISOException)e).getReason());
            } else {
                ISOException.throwIt(ISO7816.SW_UNKNOWN);
            }
        }
        return 1;
    }
   
   /**
    * Finds the applet named in an install for personalization command and returns its instance.
    * The current SD has to have byte 1 bit 0x80 and be the applet's SD, the SD that issued the
    * command has to be that same SD, and the instance has to implement Application or
    * Personalization.
    */
   public Object processInstallForPersonalization(APDU apdu) {

        resetSegmentProcessor(apdu);

        readLVData(null, (short) 0, (short) 0);
        readLVData(null, (short) 0, (short) 0);
        // Only the application AID is present; its length is read here, and the AID is found at
        // offset 8 after the two empty fields.
        byte appletID = readLVData(null, (short) 5, (short) 16);
        readLVData(null, (short) 0, (short) 0);
        readLVData(null, (short) 0, (short) 0);
        readLVData(null, (short) 0, (short) 0);

         appletID = AppletMgr.findApplet(g_buffer, (short) 8, appletID);
         if (appletID == (byte)-1) {
            ISOException.throwIt((short) 0x6A88);
         }
         
/* The current application must have the 0x80 privilege bit and be the
 * security domain associated with the applet.
 */ 
         AppletMgr.getPrivilege(getSDIndex(), AppletMgr.privilege);
         if (((AppletMgr.privilege[1] & (byte) 0x80) != (byte) 0x80) ||
            (AppletMgr.getSecurityDomain(appletID) != getSDIndex())) {
            ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
         } 

/* The security domain that issued the command must be the one
 * associated with the applet.
 */
         byte firingSD = ((apdu == null)? currentSDContext[0] : PrivAccess.getPreviousAppID());
         if (firingSD != AppletMgr.getSecurityDomain(appletID)) {
                ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
         }
       Object instance = AppletMgr.getAppletInstance(appletID);
       if (!((instance instanceof  Application) || (instance instanceof Personalization))) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
         }
       return instance;
   }

   /**
   * Handles an install for load command: checks the load file AID, the
   * associated security domain, the hash and the load parameters, then
   * prepares the component loader.
   */ 
    public short processInstallForLoad(APDU apdu) {
        boolean delegated = false;
        boolean INQCompliance = false;

	final byte loadFileAIDLen;

        if (apdu != null) {
            apdu.getBuffer();
        }
        if (AppletMgr.checkSystemConfig((short) 4, (short) 4)) {
            INQCompliance = true;
        }
        AppletMgr.getPrivilege(getSDIndex(), AppletMgr.privilege);
        // A load through an SD other than index 1 and without the 0x40 privilege
        // bit is delegated when it was not issued by SD index 1
        if (getSDIndex() != (byte) 1 && (byte) (AppletMgr.privilege[1] & (byte) 0x40) != (byte) 0x40) {
                delegated = ((apdu == null) ? currentSDContext[0] : PrivAccess.getPreviousAppID()) != (byte) 1;
        }
       	// Cleared for each new load; set below when the associated SD has byte 0 bits 0x80 and
       	// 0x40 both set.
       	g_bool_vars[2] = false;

        if (!(checkInstallFuncAvailable((byte) 2))) {
                ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
        }
        // Initialize segment processor
        resetSegmentProcessor(apdu);

        /* Load file AID */
        g_byte_vars[5] = loadFileAIDLen = readLVData(loadFileAID, (short) 5, (short) 16);

        // The load file AID must not already name a package, a module or an applet.
        if (PackageMgr.findPkgID(loadFileAID, (short) 0, loadFileAIDLen) != (byte) -1) {
                ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
         }

        if (PackageMgr.getAppletInfo(loadFileAID, (short) 0, loadFileAIDLen, (byte) 2) != (short) -1) {
                ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        }
        if (AppletMgr.findApplet(loadFileAID, (short) 0, loadFileAIDLen) != (byte) -1) {
                ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        }
        byte SDIndexInDangerOfDeath, methodLen;

        /* Security domain AID: empty means the current security domain */
        if (g_buffer[rtrVars[0]] == (byte) 0) {
            // An empty SD AID associates the load file with the current SD context, which is index
            // 1 under the ISD.
            if (getSDIndex() == (byte) 1) {
		byte defaultSDToBeSet = (byte) 1;
                g_byte_vars[4] = defaultSDToBeSet;
		SDIndexInDangerOfDeath = defaultSDToBeSet;
		rtrVars[0]++; //Skip zero
            } else {
                SDIndexInDangerOfDeath = g_byte_vars[4] = getSDIndex();
                rtrVars[0]++; //Skip zero
            }
        } else {
                // An explicit SD AID has to name an installed applet; g_byte_vars[4] keeps the
                // index for processLoad.
                methodLen = readLVData(null, (short) 5, (short) 16, (short) 0);
                SDIndexInDangerOfDeath = g_byte_vars[4] = AppletMgr.findApplet(g_buffer, (short) (rtrVars[0] - methodLen), methodLen);
                if (SDIndexInDangerOfDeath == (byte) -1) {
                        ISOException.throwIt((short) 0x6A88);
                }
        }
        AppletMgr.getPrivilege(SDIndexInDangerOfDeath, AppletMgr.privilege);
        // A target other than index 1 has to have SD privilege and be in life cycle state 0x0F.
        if (SDIndexInDangerOfDeath != (byte) 1) {
              if ((byte) (AppletMgr.privilege[0] & (byte) 0x80) != (byte) 0x80) {
                ISOException.throwIt((short) 0x6A88);
              }

              if ((byte) (AppletMgr.privilege[0] & (byte) 0xC0) == (byte) 0xC0) {
                g_bool_vars[2] = true;			
              }
              if (AppletMgr.getAppState(SDIndexInDangerOfDeath) !=  (byte) 0XF) {
                ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
              }
        }

        final byte requestingSD, acceptingBuffLen; 
        byte allowedPriv = 0;
        requestingSD = getSDIndex();
        // The target's accept-extradition value: the LMB value when its length is 1, the RMB value
        // when it is 2, otherwise 0.
        acceptingBuffLen = AppletMgr.getAcceptExtraditLen(SDIndexInDangerOfDeath);
        if (acceptingBuffLen ==  (byte) 1) 
                 allowedPriv = AppletMgr.getAcceptExtraditLMB(SDIndexInDangerOfDeath);
        else if (acceptingBuffLen ==  (byte) 2)
                 allowedPriv = AppletMgr.getAcceptExtraditRMB(SDIndexInDangerOfDeath);

        //  if the target SD is not the requesting SD,
        //   the target SD must accept the operation from it
        if (SDIndexInDangerOfDeath != requestingSD) {
            if (!checkOperationAvailable(allowedPriv, SDIndexInDangerOfDeath, requestingSD)) {
              ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
            }
        }

        // The hash field has to be empty or exactly SHA_HASH_LENGTH bytes; readLVData copies it
        // into hash.
        short next = readLVData(hash, (short) 0, SHA_HASH_LENGTH);
        if (next != 0) {
                if (next != SHA_HASH_LENGTH) {
                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                } else receivedHash = (byte) 0xAA;
        } else {
                receivedHash = (byte) 0x55;
        }

        // Without a hash, a delegated load, or a target with byte 0 bits 0xC0 or byte 2 bit 0x40,
        // is refused.
        if (receivedHash != (byte) (0xAA)) {
                AppletMgr.getPrivilege(SDIndexInDangerOfDeath, AppletMgr.privilege);
                if ( (delegated
                     || ((byte) (AppletMgr.privilege[0] & (byte) 0xC0) == (byte) 0xC0)  
                     || ((byte) (AppletMgr.privilege[2] & (byte) 0x40) == (byte) 0x40)) ) { 
                        ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
                 }

        } 

        /* Note the first security domain with privilege bit 0x01 in life cycle state 0x0F */
        Util.arrayFillNonAtomic(mandatedSDs, (short) 0, (short)mandatedSDs.length, (byte) 0);
        mandatedSDIndex = (byte)-1;
        // Only the first index below 60 with byte 0 bit 0x01 in state 0x0F is marked, as bit 0x80
        // >> (i % 8) of byte i / 8; index 10, for example, sets bit 0x20 of byte 1.
        for (byte i = 0; i < 60; i++) {
                AppletMgr.getPrivilege(i, AppletMgr.privilege);
                if ((AppletMgr.privilege[0] & 1) == 1 && (AppletMgr.getAppState(i) & 0xF) == 0xF) {
                        mandatedSDs[(short) (i / 8)] |= (byte) (0x80 >> (i % 8));
                        mandatedSDIndex = i;
                        break;
                }
        }

        short temp_install_param_len, install_param_len;
        byte temp_tag, crtTokenParamLen, crtParamTag;
        short iin_offset, cin_offset;
        short paramEnd;
        short paramOffset = rtrVars[0];
        // Parameter length of one byte or the 81 form; the 82 form is refused. paramEnd bounds
        // every nested length.
        install_param_len = temp_install_param_len = (short) (g_buffer[paramOffset++] & 0xFF);
       if (install_param_len == (short)0x81) {
            rtrVars[0]++; // Skip the 0x81 length prefix
            install_param_len = (short) (g_buffer[paramOffset++] & 0xFF);
            temp_install_param_len = install_param_len;
       } 
       else {
                if (install_param_len == (short)0x82) {
                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                }
       }
	iin_offset = cin_offset = 0;
        paramEnd = (short) (paramOffset + install_param_len);
        // Moves the cursor past the parameters, at most 255 bytes.
        readLVData(null, (short) 0, (short) 255);
	while(temp_install_param_len > 0) {
                temp_tag = g_buffer[paramOffset++];

                switch(temp_tag) {

                        // B6 token fields, handled as in the other install commands, with lengths
                        // checked against paramEnd.
                        case (byte) 0xB6: {
                                crtTokenParamLen = g_buffer[paramOffset++];
                                checkParamLength(paramOffset, crtTokenParamLen, paramEnd);
                                temp_install_param_len -= (short)(crtTokenParamLen + 2);
                                while (crtTokenParamLen > 0) {
                                        crtParamTag = g_buffer[paramOffset++];
                                        switch (crtParamTag) {
                                          case (byte) 0x93: {
                                               byte installParamLen = g_buffer[paramOffset++];
                                               checkParamLength(paramOffset, installParamLen, paramEnd);
                                               paramOffset += installParamLen;
                                               crtTokenParamLen -= installParamLen + 2;
                                               break;
                                          }
                                          case (byte) 0x42: {
                                               iin_offset = paramOffset;
                                               byte installParamLen = g_buffer[paramOffset++];
                                               checkParamLength(paramOffset, installParamLen, paramEnd);
                                               paramOffset += installParamLen;
                                               crtTokenParamLen -= installParamLen + 2;
                                               break;
                                          }
                                          case (byte) 0x45: {
                                               cin_offset = paramOffset;
                                               byte installParamLen = g_buffer[paramOffset++];
                                               checkParamLength(paramOffset, installParamLen, paramEnd);
                                               paramOffset += installParamLen;
                                               crtTokenParamLen -= installParamLen + 2;
                                               break;
                                          }
                                          default:
                                               if (Util.getShort(g_buffer, (short) (paramOffset - 1)) == (short) 0x5F02) {
                                                       paramOffset++;
                                                       byte installParamLen = g_buffer[paramOffset++];
                                                       checkParamLength(paramOffset, installParamLen, paramEnd);
                                                       paramOffset += installParamLen;
                                                       crtTokenParamLen -= installParamLen + 3;
                                               } else {
                                                       ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                               }
                                               break;
                                        }
                                }
                                break;
                        }

                        // EF: C6 memory requirement checked against free memory, with 0xFFFF
                        // meaning no requirement; C7 and C8 are length-checked; other tags are
                        // skipped.
                        case (byte) 0xEF: {
			        byte systemSpecificCodedLen = g_buffer[paramOffset++];
                                checkParamLength(paramOffset, systemSpecificCodedLen, paramEnd);
				temp_install_param_len -= (short)(systemSpecificCodedLen + 2);
                                while(systemSpecificCodedLen > 0) {
	                                byte installParamTag = g_buffer[paramOffset++];
                                        switch(installParamTag) {
					  case (byte) 0xC6: {
                                        byte mem_requ_len = g_buffer[paramOffset++];
                                        if (INQCompliance) {
	                                if (mem_requ_len != (byte) 0x02) {
                           			ISOException.throwIt(ISO7816.SW_WRONG_DATA);                 
                                        }                           
	                             }  else {
		                  	if (mem_requ_len != (byte) 0x02 && mem_requ_len != (byte)0x04) {
                        			ISOException.throwIt(ISO7816.SW_WRONG_DATA);                 
		                     	}
	                        }
                                checkParamLength(paramOffset, mem_requ_len, paramEnd);
                                // 0xFFFF means no requirement given
    				short memory_requirements = Util.getShort(g_buffer, paramOffset);
	                          if (memory_requirements != (short) -1
                                        && memory_requirements > NativeMethods.E2P_Available()) {
		                        ISOException.throwIt(ISO7816.SW_FILE_FULL);
            	                  }
                                paramOffset += mem_requ_len;
                        	systemSpecificCodedLen -= mem_requ_len + 2;
		                break;
                                          }

	                        case (byte) 0xC7: {
                                       byte vop_req_len = g_buffer[paramOffset++];
                                       checkParamLength(paramOffset, vop_req_len, paramEnd);
                                       paramOffset += vop_req_len;
                                       systemSpecificCodedLen -= vop_req_len + 2;
	                               if (INQCompliance) {
                           	         if (vop_req_len != (byte) 0x02) {
                           			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                         }
	                               }  else {
		                  	    if (vop_req_len != (byte) 0x02 && vop_req_len != (byte)0x04) {
                        			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                            }
	                               }
                                       break;
                                }

	                        case (byte) 0xC8: {
        	                       byte vor_req_len = g_buffer[paramOffset++];
                                       checkParamLength(paramOffset, vor_req_len, paramEnd);
                                       paramOffset += vor_req_len;
                                       systemSpecificCodedLen -= vor_req_len + 2;
	                               if (INQCompliance) {
	                                   if (vor_req_len != (byte) 0x02) {
	                                       ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                        }
                                    } else {
		                  	    if (vor_req_len != (byte) 0x02 && vor_req_len != (byte)0x04) {
                        			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                            }
                               }
                               break;
                                }

                                default: {
                                       byte other_len = g_buffer[paramOffset++];
                                       checkParamLength(paramOffset, other_len, paramEnd);
                                       paramOffset += other_len;
                                       systemSpecificCodedLen -= other_len + 2;
                                       break;
                                }
                       }
    		    }
                                break;
                        }

                        default:
                                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                break;
         }
    }//end while(temp_install_param_len > 0)


	// Without delegation the token field has to be empty.
	if (!delegated) {
        	readLVData(null, (short) 0, (short) 0);
        } else {
        	requestTokenVerification(iin_offset, cin_offset);
        }

        // A load abandoned without an error leaves its block count, DAP state and hash behind.
        resetVariables();
        dapBlockProcessor.resetDAPBlock();
        hashVerifier.reset();
        // Free memory at the start of the load, kept in g_short_vars[2].
        g_short_vars[2] = NativeMethods.E2P_Available();
        // Marks the load open on this channel; processLoad tests the flag and resetInstaller tests
        // the channel.
        installerVars[3] =  (byte) 1;
        installerVars[2] =  JCSystem.getAssignedChannel();

        g_buffer[5] =  (byte)0;
        if (apdu == null)
                g_buffer[3] =  (byte) 0;

        NativeMethods.comp_init();
        return (byte) 1;
    }//end processInstallForLoad()

    /**
     * Refuses a length that is negative or that ends past end; for example offset 20 and end 30
     * accept lengths up to 10.
     */
    private static void checkParamLength(short offset, byte len, short end) {
        if (len < 0 || (short) (offset + len) > end) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
    }
    
    /***************************************************************
	 * @return len, if it lies between 0 and remaining
	 */
    private static short checkTLVLength(short len, short remaining)
    {
        if (len < 0 || len > remaining)
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        return len;
    }
    
    /***************************************************************
	 * @return 1 on success, or the result of constructConfirmationStructure
	 *         when a receipt is generated
	 */
	
    public short processInstallForExtradition(APDU apdu)
	{
	    boolean delegated = false;
	    short iin_offset = 0;
	    short cin_offset = 0;
	    byte sdAIDLen;
	    short appOffset;
	    byte appLen;
	    byte crtParamTag;
	    byte crtTokenParamLen;
	    short paramOffset;
	    byte install_param_len;
	    byte sdIndex;
        byte oldSDIndex;
        byte tempIndex;
        byte appIndex;
	    byte flag;//0 applet, 1 package, 2 security domain
	    byte requestingSDIndex = 2;
	    
	    byte acceptExtradit = 0;
	    byte getAcceptExtraditLen = 0;
		byte currentSDIndex = 1;

		// Delegated unless the SD has byte 1 bit 0x40 or the request comes from index 1.
		if (getSDIndex() != 1)
		{
			currentSDIndex = getSDIndex();
			AppletMgr.getPrivilege(currentSDIndex,AppletMgr.privilege);
			if ((AppletMgr.privilege[1] & 0x40) != 0x40)
			    delegated = !(apdu==null ? (currentSDContext[0]==1):(currentSDIndex==1));
		}
		else
		{
		    delegated = !(apdu==null ? (currentSDContext[0]==1):(getSDIndex()==1));
		}
		resetSegmentProcessor (apdu);
	
	    // Field order: SD AID, an empty field, the application or load file AID, an empty field,
	    // parameters, token.
	    sdAIDLen = readLVData (null, (short) 5, (short) (16));
		readLVData (null, (short) 0, (short) 0);
	    // appOffset is taken one past the AID's length byte, so it points at the AID value.
	    appOffset = (short)(rtrVars[0] + 1);
		appLen = readLVData (null, (short) 5, (short) (16));
		readLVData (null, (short) 0, (short) 0);
		crtParamTag=0;
		crtTokenParamLen= 0;
		paramOffset = rtrVars[0];
		install_param_len = g_buffer[paramOffset++];
		readLVData (null, (short) 0, (short)(127));
		while (install_param_len > 0) 
		{ 
			byte temp_tag = g_buffer[paramOffset++];
			
			switch (temp_tag)
			{  	
				case (byte)0xB6:
				{
					 // Every length is checked against what remains of its enclosing field.
					 crtTokenParamLen= (byte)checkTLVLength(g_buffer[paramOffset++], (short)(install_param_len - 2));
					 install_param_len -= crtTokenParamLen+ 2;
					 while (crtTokenParamLen > 0) 
					 {
					 	 crtParamTag = g_buffer[paramOffset++];
					     switch (crtParamTag)
					     {
					         case 0X42:
					         {
						         iin_offset = paramOffset;
					             short installParamLen = checkTLVLength((short)(g_buffer[paramOffset++]&0xFF), (short)(crtTokenParamLen - 2));
					             paramOffset += installParamLen;	
					             crtTokenParamLen = (byte)(crtTokenParamLen-(2 + installParamLen));
					         }
					         break;
					         case 0X45:
					         {
						         cin_offset = paramOffset;		       			 
					             short installParamLen = checkTLVLength((short)(g_buffer[paramOffset++]&0xFF), (short)(crtTokenParamLen - 2));
					             paramOffset += installParamLen;
					             crtTokenParamLen = (byte)(crtTokenParamLen-(2 + installParamLen));
					         }
					         break;
					         case (byte)0x93:
					         {
					             short installParamLen = checkTLVLength(g_buffer[paramOffset++], (short)(crtTokenParamLen - 2));
					             paramOffset += installParamLen;
					             crtTokenParamLen = (byte)(crtTokenParamLen-(2 + installParamLen));
					         }
					         break;
				                      			 
					         default:
					         {
					             // two-byte tag 5F02: skip its value
					             if(Util.getShort(g_buffer,(short)(paramOffset - 1)) == (short)0x5F02)
					             {
							         paramOffset++;
							         short installParamLen = checkTLVLength(g_buffer[paramOffset++], (short)(crtTokenParamLen - 3));
							         paramOffset += installParamLen;
							         crtTokenParamLen = (byte)(crtTokenParamLen-(3 + installParamLen));
					             }
							     else
							         ISOException.throwIt(ISO7816.SW_WRONG_DATA);
						     }
					     }
					 }
				}
				break;
				default:
				{
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				}					
			}
		}
		if (!delegated)
		{
		    readLVData (null, (short) 0, (short) 0);
		}
		else
		{
		    requestTokenVerification(iin_offset,cin_offset);
		}
		// The SD AID is the first field, so it starts at offset 6.
		sdIndex = AppletMgr.findApplet(g_buffer, (short)6, sdAIDLen);
		if (sdIndex == -1)
			ISOException.throwIt((short)0x6A88);						
		
		// The destination has to be an SD.
		AppletMgr.getPrivilege(sdIndex,AppletMgr.privilege);
		if (!( ((AppletMgr.privilege[0] & (byte)0x80) == (byte)0x80) ) )
		    ISOException.throwIt((short)0x6A88);
        	
		appIndex = AppletMgr.findApplet(g_buffer, appOffset, appLen);
		// The destination has to be index 1, be in state 0x0F, have byte 1 bit 0x40, or be the
		// object itself.
		if (!(sdIndex == 1 || (AppletMgr.getAppState(sdIndex) == 0x0F) || ((AppletMgr.privilege[1]&0x40) == 0x40) || appIndex == sdIndex))
	        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		
		flag = 0;
		boolean checkAM = false;
		tempIndex = 0;

		if (appIndex == -1) // not an applet: look it up as a package
		{
			appIndex = PackageMgr.findPkgID(g_buffer,appOffset,appLen);
			if (appIndex < 0)
				ISOException.throwIt((short)0x6A88);						
			oldSDIndex = PackageMgr.getSecurityDomain(appIndex);
			flag = 1;
		}
		else
		{
			AppletMgr.getPrivilege(appIndex,AppletMgr.privilege);
			// Moving an SD that has byte 1 bit 0x40: unless it moves to itself, no SD on the
			// destination's chain, up to a root or to index 1, may have that bit. Such a move
			// skips the destination's acceptance check through checkAM.
			if ((AppletMgr.privilege[0] & (byte)0x80) == (byte)0x80) //check Hierarchical-associate domain
			{
			    flag = 2;
			    tempIndex = sdIndex;
			    if ((AppletMgr.privilege[1]&0x40) == 0x40)
			    {
			        if (sdIndex != appIndex) {
				        for(;;) {
				            AppletMgr.getPrivilege(tempIndex,AppletMgr.privilege);
				            if((AppletMgr.privilege[1] & 0x40) == 0x40)
					            ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
					        byte tempNumber = AppletMgr.getSecurityDomain(tempIndex);
					        if((tempNumber == tempIndex) || (tempNumber == 1))
					            break;
					        tempIndex = tempNumber;
				        }
				        AppletMgr.getPrivilege(appIndex,AppletMgr.privilege);
				    }
				    checkAM = true;
			    }
			}
			oldSDIndex = AppletMgr.getSecurityDomain(appIndex);
		}
		
		requestingSDIndex = getSDIndex();
        acceptExtradit = 0;
        boolean acceptable = false;
        
        // A requester other than the current owner needs the owner's policy from the registry:
        // with one byte the high byte applies; with two, a package uses the low byte and other
        // objects the high byte. No policy refuses the move.
        if (requestingSDIndex != oldSDIndex) // requester is not the current owner: check the owner's policy
        {
 	        getAcceptExtraditLen = GlobalMgr.getRegistryEntry(oldSDIndex).getLenOfOwnerPolicy();
 	        if (getAcceptExtraditLen == 1)
 	        {
 	            acceptExtradit = (byte)(GlobalMgr.getRegistryEntry(oldSDIndex).getOwnerPolicyOnExtradition()>> 8);
 	        }
 	        else if (getAcceptExtraditLen == 2)
 	        {
 	            if (flag == 1)
 	                acceptExtradit = (byte)(GlobalMgr.getRegistryEntry(oldSDIndex).getOwnerPolicyOnExtradition());
 	            else
 	                acceptExtradit = (byte)(GlobalMgr.getRegistryEntry(oldSDIndex).getOwnerPolicyOnExtradition() >> 8);
 	        }
 	        if (getAcceptExtraditLen != 0)
 	        {
		        if (!checkOperationAvailable(acceptExtradit,oldSDIndex,requestingSDIndex))
                    ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
 	        }
 	        else
	            ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        }
        // The destination's accept-extradition value, chosen the same way by flag, has to allow
        // the requester unless checkAM already approved the move.
        getAcceptExtraditLen = AppletMgr.getAcceptExtraditLen(sdIndex);
        if (getAcceptExtraditLen == 1)
        {
 	        acceptExtradit = AppletMgr.getAcceptExtraditLMB(sdIndex);
        }
        else if (getAcceptExtraditLen == 2)
        {
 	        if (flag == 1)//check the RMB
 	            acceptExtradit = AppletMgr.getAcceptExtraditRMB(sdIndex);
 	        else
 	            acceptExtradit = AppletMgr.getAcceptExtraditLMB(sdIndex);
        }
        
        if (checkAM)
	        acceptable = true;
	    else
		    acceptable = checkOperationAvailable(acceptExtradit,sdIndex,requestingSDIndex);
        
        if (!acceptable)
	        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        // Moving a package transfers its ELF size from the quota owner above the old SD to the one
        // above the new SD.
        if (flag == 1)
        {
	        int elfSize = PackageMgr.getPackage(appIndex).getELFSize();
	        int remainedCGM = 0;
			byte cgmOwnerIndex = findAncestorCGMIndex(sdIndex);
			if(cgmOwnerIndex!=0) 
			{
				remainedCGM = GlobalMgr.getRegistryEntry(cgmOwnerIndex).getRemainedCGM();
				if (remainedCGM<elfSize)
				{
					ISOException.throwIt(ISO7816.SW_FILE_FULL);
				}
				else
				{
					GlobalMgr.getRegistryEntry(cgmOwnerIndex).setRemainedCGM(remainedCGM-elfSize);
				}
			}
		   			
			cgmOwnerIndex = findAncestorCGMIndex(oldSDIndex);
			remainedCGM = GlobalMgr.getRegistryEntry(cgmOwnerIndex).getRemainedCGM();

			if (cgmOwnerIndex!=0)
			{
				GlobalMgr.getRegistryEntry(cgmOwnerIndex).setRemainedCGM(remainedCGM + elfSize);
			}
        }
        else if (sdIndex != appIndex && sdIndex != 1)
        {
            // For an application the new chain's quota is charged first; a result of 2 means the
            // same owner already pays, so nothing is refunded to the old owner.
            byte indicator = checkAndReCalculateAvailableMemory(sdIndex,appIndex,false);
            if (indicator == 0)
	            ISOException.throwIt(ISO7816.SW_FILE_FULL);
	        if (oldSDIndex != 1 && indicator != 2)
	        {
	            if (checkAndReCalculateAvailableMemory(oldSDIndex,appIndex,true) == 0)
	                ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
	        }
        }
        
        if (flag == 1)
        {
        	// A package cannot be moved to the SD it already has.
        	if (sdIndex == oldSDIndex)
        		ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
            PackageMgr.setSecurityDomain(appIndex,sdIndex);
        }
        else
        {
            AppletMgr.setSecurityDomain(appIndex,sdIndex);
            // An SD moved to itself becomes its own root; anything else takes the destination's
            // root.
            if (appIndex == sdIndex)
            	GlobalMgr.getRegistryEntry(appIndex).setRootIndex(appIndex,true);
            else
            	GlobalMgr.getRegistryEntry(appIndex).setRootIndex(GlobalMgr.getRegistryEntry(sdIndex).getRootIndex(),true);
        }
        
	    // setSDState is called on the moved SD when checkAM applied and the requester is index 1.
	    if (checkAM && requestingSDIndex == 1)
	    {
    	    ((SecurityDomain)AppletMgr.getAppletInstance(appIndex)).setSDState();
	    }

	    if(Profile.SUPPORT_RECEIPT){
		    if (delegated) // authorized by DM token
		    {
			    // Receipt data from offset 0: the old SD AID length and AID, the object AID length
			    // and AID, then the new SD AID length and AID.
			    byte oldSDAIDLen = AppletMgr.getAID(oldSDIndex).getBytes(g_buffer, (short)1);
			    g_buffer[0] = oldSDAIDLen;
			    if (flag == 1)
				    PackageMgr.getPackageAID(appIndex, g_buffer, (short)(oldSDAIDLen+2));
    			else
				    AppletMgr.getAID(appIndex).getBytes(g_buffer, (short)(oldSDAIDLen+2));
			    g_buffer[(short)(oldSDAIDLen+1)] = appLen;
			    AppletMgr.getAID(sdIndex).getBytes(g_buffer, (short)(oldSDAIDLen+appLen+3));
			    g_buffer[(short)(oldSDAIDLen+appLen+2)] = sdAIDLen;
    			
			    return ((SecurityDomain)AppletMgr.getAppletInstance(getReceiptGenIndex())).constructConfirmationStructure(g_buffer, (short)0, (short)((short)(oldSDAIDLen+appLen+sdAIDLen)+3));
		    }
	    }

		g_buffer[5] = (byte)0;
		if(apdu == null)
		{
			g_buffer[3] = 0;
		}
		return 1;	
	}
	/***************************************************************
	 * @return 1 on success
	 */
	public short processInstallForRegistryUpdate(APDU apdu)
			throws ISOException 
	{
		boolean delegated = false;
	    byte sdAIDLen;
	    short appOffset;
	    byte appAIDLen;
	    byte crtParamTag;
	    byte crtTokenParamLen;
	    short paramOffset;
	    byte install_param_len;
        byte appIndex;
	    //initialize 
	    byte sdOwnerIndex = 1;
	
	    if (getSDIndex() != 1)
	    {
	    	sdOwnerIndex = getSDIndex();
	    	AppletMgr.getPrivilege(sdOwnerIndex,AppletMgr.privilege);
	    	if ((AppletMgr.privilege[1] & 0x40) != 0x40)
	    	{
				// Here the previously active application decides delegation, for internal calls as
				// well.
				delegated = !(PrivAccess.getPreviousAppID()==1);
			}
	    }
	    else
	    {
		    delegated = !(PrivAccess.getPreviousAppID()==1);
		}	
		resetSegmentProcessor (apdu);
	    appIndex = -1;
	    boolean hasAppAID = false;
	    // Both the SD AID and the application AID may be empty.
	    sdAIDLen = readLVData (null, (short) 5, (short) (16), (short)0);
	    readLVData (null, (short) 0, (short) 0);
	    appOffset = (short)(rtrVars[0] + 1);
	    appAIDLen = readLVData (null, (short) 5, (short) (16), (short)0);
	    
	    // With an application AID the parameters apply to that applet; without one, contactless
	    // parameters go to the card-wide settings through updateOPENsystem.
	    if (appAIDLen != 0)
		{
			hasAppAID = true;
			appIndex = AppletMgr.findApplet(g_buffer, appOffset, appAIDLen);
			if (appIndex == -1)
				ISOException.throwIt((short)0x6A88);
		}
	    
	    // The privilege field is only skipped; privileges are not changed here.
	    privilegeLen = readLVData (null, (short) 1, (short) (3), (short)0);
	
	    // -1 when no application AID was given; reset to 0 on both exits.
	    targetAppIndex = appIndex;
	    clpBitMask = 0;
	    crelAppList[0] = 0;
	    hasProtocolParm = false;
	    boolean hasRestrictParam = false;
	    byte restrictParam = 0;
		paramOffset = rtrVars[0];
		install_param_len = g_buffer[paramOffset++];
		readLVData (null, (short) 0, (short)(127));
		byte installParamTag = 0;
		crtParamTag = 0;
		crtTokenParamLen= 0;
		short ef_paramOffset = 0;
		short ef_paramLength = 0;
		
		boolean hasCfTag = false;
		byte cfTag_value = (byte)-1;
		
		short iin_offset = 0;
	    short cin_offset = 0;
	    
	    // Everything below runs in one transaction, aborted on ISOException and committed at the
	    // end.
	    if ( JCSystem.getTransactionDepth() == 0)
        {
            JCSystem.beginTransaction();
        }
	    try
	    { 
			while (install_param_len > 0) 
			{
				 byte temp_tag = g_buffer[paramOffset++];
			
				switch (temp_tag)
				{  	 		
					case (byte)0xEF:
					{
						// The EF value: A0 and A1 are parsed and applied, CB is skipped, CF is
						// checked, and D9 sets an install-function restriction.
						byte systemParamLen = (byte)checkTLVLength(g_buffer[paramOffset++], (short)(install_param_len - 2));
						install_param_len -= (2 + systemParamLen);
						ef_paramOffset = paramOffset;
						ef_paramLength = systemParamLen;						
						while (systemParamLen > 0) {
							installParamTag = g_buffer[paramOffset++];
							switch (installParamTag)
							{
								case (byte)0xA0: 
								{
									short installParamLen = g_buffer[paramOffset++];									
									checkTLVLength(installParamLen, (short)(systemParamLen - 2));
									paramOffset = parseCLProtocolParameter(g_buffer,paramOffset,installParamLen,true);
									systemParamLen = (byte)(systemParamLen-(2 + installParamLen));
                                }
								break;
								case (byte)0xA1:
								{
									short installParamLen = g_buffer[paramOffset++];
									checkTLVLength(installParamLen, (short)(systemParamLen - 2));
									paramOffset = parseUserInteractionParam(g_buffer,paramOffset,installParamLen,true);
									systemParamLen = (byte)(systemParamLen-(2 + installParamLen));
                                }
								break;
								case (byte)0xCB: 
								{
									short installParamLen = checkTLVLength(g_buffer[paramOffset++], (short)(systemParamLen - 2));
									paramOffset += installParamLen;
									systemParamLen = (byte)(systemParamLen-(2 + installParamLen));
								}
								break;
								case (byte)0xCF: 
								{
									short installParamLen = checkTLVLength((short)(g_buffer[paramOffset++]&0xFF), (short)(systemParamLen - 2));
									for (short i = 0; i < installParamLen; i++)
									{
										cfTag_value = g_buffer[paramOffset++];
										verifyImplicitSelectWithCfTag(cfTag_value);										
									}
									systemParamLen = (byte)(systemParamLen-(2 + installParamLen));
									hasCfTag = true;
								}
								break;
                                // Only the first value byte of D9 is used.
                                case (byte)0xD9: 
								{
									short installParamLen = g_buffer[paramOffset++];									
									checkTLVLength(installParamLen, (short)(systemParamLen - 2));
									restrictParam = g_buffer[paramOffset];
									hasRestrictParam = true;
									paramOffset += installParamLen;
									systemParamLen = (byte)(systemParamLen-(2 + installParamLen));
								}
                                break;
								default:
									ISOException.throwIt(ISO7816.SW_WRONG_DATA);
							}
						}
					}
					break;
					case (byte)0xB6:
					{
					 crtTokenParamLen= g_buffer[paramOffset++];
					 crtTokenParamLen = (byte)checkTLVLength(crtTokenParamLen, (short)(install_param_len - 2));
					 install_param_len -= crtTokenParamLen+ 2;
						while (crtTokenParamLen > 0) 
						{
							crtParamTag = g_buffer[paramOffset++];
							switch (crtParamTag) 
							{
								case (byte)0x42:
								{
									iin_offset = paramOffset;
									short installParamLen = checkTLVLength((short)(g_buffer[paramOffset++]&0xFF), (short)(crtTokenParamLen - 2));
									paramOffset += installParamLen;	
									crtTokenParamLen = (byte)(crtTokenParamLen-(2+installParamLen));
								}
								break;
								case (byte)0x45:
								{
									cin_offset = paramOffset;		       			 
									short installParamLen = checkTLVLength((short)(g_buffer[paramOffset++]&0xFF), (short)(crtTokenParamLen - 2));
									paramOffset += installParamLen;
									crtTokenParamLen = (byte)(crtTokenParamLen-(2 + installParamLen));
								}
								break;
								case (byte)0x93:
								{
									short installParamLen = checkTLVLength(g_buffer[paramOffset++], (short)(crtTokenParamLen - 2));
									paramOffset += installParamLen;
									crtTokenParamLen = (byte)(crtTokenParamLen-(2 + installParamLen));
								}
								break;
				                      			 
								default:
								{
									// two-byte tag 5F02: skip its value
									if(Util.getShort(g_buffer,(short)(paramOffset - 1)) == (short)0x5F02)
									{
										paramOffset++;
										short installParamLen = checkTLVLength(g_buffer[paramOffset++], (short)(crtTokenParamLen - 3));
										paramOffset += installParamLen;
										crtTokenParamLen = (byte)(crtTokenParamLen-(3 + installParamLen));
									}
									else
										ISOException.throwIt(ISO7816.SW_WRONG_DATA);
								}
							}
						}
					}
					break;
					default:
					{
						ISOException.throwIt(ISO7816.SW_WRONG_DATA);
					}	
				}	
			}
			if (!delegated)
			{
				 readLVData (null, (short) 0, (short) 0);
			}
			else
			{
		    	requestTokenVerification(iin_offset,cin_offset);
			}
		   
			// D9 values 1 (DELETE), 2 (LOAD) or 3 (both) are bits added to installerStates; values
			// above 3, or a bit already set, are refused, so this command can only add
			// restrictions.
			if (hasRestrictParam)
			{
                if (restrictParam > 3)
                    ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);                
                if((installerStates[0]&restrictParam)!=0)
                    ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                if (restrictParam != 0)
                    installerStates[0] |=restrictParam; 
			}
			// A non-empty SD AID is only tested for presence: the application moves to the current
			// SD once its old SD's accept-extradition setting allows it.
			if (sdAIDLen != 0)
			{
			    byte associatedSDIndex = AppletMgr.getSecurityDomain(appIndex);
			    byte acceptExtradit = AppletMgr.getAcceptExtraditLMB(associatedSDIndex);
                if (!checkOperationAvailable(acceptExtradit,associatedSDIndex,sdOwnerIndex))
			        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                AppletMgr.setSecurityDomain(appIndex,sdOwnerIndex);
            }
			if ((hasProtocolParm) && (hasAppAID) )
            {
                clProtocolRegister(appIndex, true);
            }
            else if ((hasProtocolParm) && (!hasAppAID))
            {
                updateOPENsystem();
            }  
        }
        catch (ISOException exception)
        {
            if (JCSystem.getTransactionDepth() != 0)
            {
                JCSystem.abortTransaction();
            }
            // targetAppIndex is cleared on both exits so that later parsing does not reuse it.
            targetAppIndex = 0;
       		g_buffer[5] = (byte)0;
       		throw exception;
        }
        // Implicit selection is applied inside the transaction, before the commit.
        if (hasCfTag)
            findAndInsertImplicitSelectWithCfTag(g_buffer,ef_paramOffset,ef_paramLength, appIndex);
        
        JCSystem.commitTransaction();
        targetAppIndex = 0;
		g_buffer[5] = (byte)0;
		return 1; //Success
    }


    /**
     * Deletes everything under the root SD rootID, and then the root itself. First come packages
     * whose SD has rootID as root index and for which checkDependencies does not return 3, each
     * with its applets when it has any and with a logically deleted referenced load file; then
     * non-SD applets with that root, then SDs with that root. Garbage collection runs after each
     * deletion, and quota refunds are skipped throughout.
     */
    public void processCumulativeDelete(byte[] buffer, byte rootID) {
    byte sdIndex = 0;
    byte count = AppletMgr.getLastIndexOfInstalledApplets();
    PackageEntry[] f_pkgTable = PackageMgr.getPackageEntry();        
    PackageEntry packageEntry;
    boolean deleteReferencedELF = false;
    byte referecedELF = 0;
    
            // delete packages
            for (short i=0; i< (short)(127 & 0xFF); i++) {
                 if(f_pkgTable[(short)(i & 0xFF)] != null) {
                     packageEntry = f_pkgTable[(short)(i & 0xFF)];
                     sdIndex = packageEntry.getSDIndex();

                     // Packages of index 1, or with no SD (-1), are left alone.
                     if (sdIndex != (byte)1 && sdIndex != (byte)-1) {
                        if(GlobalMgr.getRegistryEntry(sdIndex).getRootIndex() == rootID){
                            if(PackageMgr.checkDependencies((byte)(i & 0xFF), (short)127, true) != 3) {
                                referecedELF = f_pkgTable[i].getReferenceELFIndex();
                                deleteReferencedELF = false;
                                if(referecedELF != (byte)-1) {
                                    if((f_pkgTable[(short)(referecedELF & 0xFF)] != null) && f_pkgTable[(short)(referecedELF & 0xFF)].isLogicallyDeleted()) {
                                        deleteReferencedELF = true;
                                    }
                                }
                                // A package without applets is deleted alone; otherwise related
                                // deletion removes its applets with it.
                                if (AppletMgr.getAppletsForPackage(buffer, (byte)0, (byte)i) == (byte)0) {
                                    handlePackageDeletion(buffer, (byte)i, false, false);
                                    GarbageCollector.doGC();
                                } else {
                                    handlePackageDeletion(buffer, (byte)i, true, true);
                                    GarbageCollector.doGC();
                                }
                                if(deleteReferencedELF) {
                                    handlePackageDeletion(buffer, referecedELF, false, false);
                                    GarbageCollector.doGC();                

                                }                                
                            }
                        }
                     }
                 }
             }

             for (byte i=0; i<=count; i++) {
                    if (AppletMgr.isNullEntry(i) || (i == rootID))
                        continue;
                    AppletMgr.getPrivilege(i, AppletMgr.privilege);
                    // Applets without byte 0 bit 0x80 go in this pass; SDs with the same root
                    // follow in the next one.
                    if ((byte)(AppletMgr.privilege[0] & (byte)(~0x7F)) !=
                            (byte)(0x80)) {

                        if(GlobalMgr.getRegistryEntry(i).getRootIndex() == rootID) {
                            handleAppletDeletion(buffer, (byte)i, true);
                            GarbageCollector.doGC();                

                        }
                    }
               }
             for (byte i=0; i<=count; i++) {
                        if (AppletMgr.isNullEntry(i) || (i == rootID))
                            continue;
                        AppletMgr.getPrivilege(i, AppletMgr.privilege);
                        if ((byte)(AppletMgr.privilege[0] & (byte)(~0x7F)) ==
                                (byte)(0x80)) {
                            if(GlobalMgr.getRegistryEntry(i).getRootIndex() == rootID) {
                                handleAppletDeletion(buffer, (byte)i, true);
                                GarbageCollector.doGC();                

                            }
                        }

               }
              // The root goes last.
              handleAppletDeletion(buffer, rootID, true);
              GarbageCollector.doGC();                
    }

    /**
     * Moves the memory cost of indexBeingExtradited into or out of the quota of the first SD with
     * a quota on the chain from OwnerIndex upward. Charging (isRecoveryMemory false) returns 2
     * when that owner already pays for it, 0 when it lacks room, and otherwise 1 after deducting
     * the cost and recording the new owner. Refunding returns 0 when the refund would exceed the
     * owner's initial quota, otherwise 1. Without a quota owner on the chain the result is 1.
     */
    public byte checkAndReCalculateAvailableMemory(byte OwnerIndex, byte indexBeingExtradited, boolean isRecoveryMemory) {
        byte count = AppletMgr.getLastIndexOfInstalledApplets();
        byte i = 0;
        byte temp;
        int remainedMemory = 0;
        int sum = 0;
        int borrowedsize = 0;
        GlobalPlatformRegistryEntry regSD;

        GlobalPlatformRegistryEntry regBeingExtradited = GlobalMgr.getRegistryEntry(indexBeingExtradited);
        int necessaryNVMemory = 0;
        int reservedSize = 0;
        
        // The cost is the instance's own initial quota when it has one.
        if (regBeingExtradited.hasCumulativeGrantedNVMemory()) {
                necessaryNVMemory += regBeingExtradited.getInitialCumulativeGrantedNVMemory();
        } else {
                necessaryNVMemory = regBeingExtradited.getAllocatedE2PSize();
                // Otherwise it is the allocated size plus the larger of the reservation and the
                // borrowed size; for example 2000 allocated, 1000 reserved and 1500 borrowed give
                // 3500. Without a reservation it is allocated plus borrowed.
                if (regBeingExtradited.hasNonVolatileReservedMemory()) {
                    borrowedsize = AppletMgr.getBorrowedSize(indexBeingExtradited);
                    reservedSize = regBeingExtradited.getNonVolatileReservedMemory();
                    necessaryNVMemory += reservedSize;
                    if (borrowedsize > reservedSize) {
                        necessaryNVMemory += (borrowedsize - reservedSize);
                    }
                } else {
                    necessaryNVMemory += AppletMgr.getBorrowedSize(indexBeingExtradited);
                }
        }

        while (i <= count) {          
                regSD = GlobalMgr.getRegistryEntry(OwnerIndex);
                if (regSD.hasCumulativeGrantedNVMemory()) { 

                    if (isRecoveryMemory == false) {
                        if (OwnerIndex ==  regBeingExtradited.getIndexOfMemoryOwner())
                            return (byte)2;
                        remainedMemory = regSD.getRemainedCGM();
                        if (remainedMemory < necessaryNVMemory)
                            return (byte)0;

                        // An SD with its own quota also has to fit within the owner's initial and
                        // remaining quota.
                        if ( regBeingExtradited.hasCumulativeGrantedNVMemory() && 
                            ((regSD.getInitialCumulativeGrantedNVMemory() < regBeingExtradited.getInitialCumulativeGrantedNVMemory())
                             || regSD.getRemainedCGM() < regBeingExtradited.getInitialCumulativeGrantedNVMemory()))
                            return (byte)0;

                        regSD.setRemainedCGM(remainedMemory - necessaryNVMemory );
                        regBeingExtradited.setIndexOfMemoryOwner(OwnerIndex, false);

                        return (byte)1;
                    } else {
                         sum = 0;
                         remainedMemory = regSD.getRemainedCGM();

                         sum  = remainedMemory + necessaryNVMemory;
                         
                        if (regSD.getInitialCumulativeGrantedNVMemory() < sum)
                            return (byte)0;

                        regSD.setRemainedCGM(sum);

                        return (byte)1;
                    }
                }
                // Moves up one level; stops at a root or at index 1.
                temp = AppletMgr.getSecurityDomain(OwnerIndex);
                if (OwnerIndex == temp || temp == (byte)1)
                    break;

                OwnerIndex = temp;
                i++;
                }
               return (byte)1;

    }

    /**
     * Checks whether the operation given by the install parameter is 
     * allowed for the current security domain on the associated security domain.
     *
     * @return true if the operation can be performed otherwise returns false
     * @param installParam operation flags
     * @param associatedSDIndex Index of the associated security domain
     * @param currentSDIndex Index of the current security domain
     */
    public boolean checkOperationAvailable(byte installParam, byte associatedSDIndex, byte currentSDIndex) {
        // Loads the current SD's privileges into the shared array, overwriting what the caller had
        // loaded there.
        AppletMgr.getPrivilege(currentSDIndex, AppletMgr.privilege);
        byte installParameter = (byte)(installParam & 0xFF);
        byte chkHierarchy = (byte)(AppletMgr.isInHierarchy(associatedSDIndex, currentSDIndex) & 0xFF);

        // With byte 1 bit 0x40 the installParam value decides: upper nibble F allows any SD; bits
        // 0x80 and 0x40 both set need hierarchy bit 0x02; bit 0x80 alone needs hierarchy bit 0x01;
        // bit 0x20 allows index 1. For example 0xC0 with hierarchy result 0x02 gives true.
        if ((AppletMgr.privilege[1] & 0x40) == 0x40) {
            if ((byte)(installParameter & (byte)(~0x0F)) == (byte)0xF0) { 
                return true;
            } else if ((installParameter & (byte)(~0x3F)) == (byte)0xC0 && (chkHierarchy & 0x02) == 0x02) {
                return true;
            } else if ((installParameter & (byte)(~0x7F)) == (byte)0x80 && (chkHierarchy & 0x01) == 0x01) {
                return true;
            } else if ((installParameter & 0x20) == 0x20 && currentSDIndex == (byte)1 ) {
                return true;
            } else {
                return false;
            }
        } else if ((byte)(AppletMgr.privilege[0] & (byte)(~0x5F)) == (byte)0xA0) {
            if ((installParameter & 0x08) == 0x08 && ((chkHierarchy & 0x02) == 0x02 || (chkHierarchy & 0x01) == 0x01)) {
                byte am1 = AppletMgr.indexHasThePriv((byte)1, (byte)0x40, currentSDIndex, true);
                byte am2 = AppletMgr.indexHasThePriv((byte)1, (byte)0x40, associatedSDIndex, true);
                if (am1 == am2) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }      
    }

    /**
     * Checks whether the install function given by systemParam is not
     * fully set in the installer state.
     *
     * @return true if not all bits of systemParam are set, otherwise false
     * @param systemParam bits of the install function
     */
    public boolean checkInstallFuncAvailable(byte systemParam) {
        // For example installerStates 0x01 leaves LOAD (2) available and makes DELETE (1)
        // unavailable.
        return ((byte)(installerStates[0] & systemParam) != systemParam);
    }

    /**
     * Reads an APDU command data of the form LV. 
     *
     * @return the length of the value. An ISOException is thrown 
     * on invalid data.
     */
    private byte readLVData(byte[] data, short minLen, short maxLen) {
        if (!hasMoreData())
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        // Any byte other than 81 or 82 is taken as the length; 81 reads the next byte and 82 the
        // next two, so 81 90 gives 144.
        short len = (short)(getByte() & 0xFF);

        if (len == 0x81) {
            len = (short)(getByte() & 0xFF);
        } else if (len == 0x82) {
            len = getShort();
        }

        // Range check; a length of 0 passes only when minLen is 0, which callers use to require an
        // empty field.
        if (len < minLen || len > maxLen) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
        if (len == 0) {
            return 0;
        }
        // The value has to end within the command end set by resetSegmentProcessor.
        if ((rtrVars[0] + len) > rtrVars[1]) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }

        if (data != null) {
            // The destination is zeroed up to maxLen, so data has to be at least maxLen bytes
            // long.
            Util.arrayFillNonAtomic(data, (short)0, (short)maxLen, (byte)0);
            Util.arrayCopyNonAtomic(g_buffer, (short)rtrVars[0], data, (short)0, (short)len);
        }
        rtrVars[0] += len;

        // The length is returned as a byte, so lengths above 127 come back negative; callers that
        // allow such lengths ignore the result or mask it.
        return (byte)len;
    }

    /**
     * Reads an APDU command data of the form LV. 
     *
     * @return the length of the value. An ISOException is thrown 
     * on invalid data.
     */
    private byte readLVData(byte[] data, short minLen, short maxLen, short acceptLen) {
        if (!hasMoreData())
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        short len = (short)(getByte() & 0xFF);

        if (len == 0x81) {
            len = (short)(getByte() & 0xFF);
        } else if (len == 0x82) {
            len = getShort();
        }

        // acceptLen passes outside the range; with 0 it lets an empty field through, while a
        // non-empty one still has to be minLen to maxLen.
        if (len != acceptLen) {
            if (len < minLen || len > maxLen) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
        }
        if (len == 0) {
            return 0;
        }
        if ((rtrVars[0] + len) > rtrVars[1]) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }

        if (data != null) {
            Util.arrayFillNonAtomic(data, (short)0, (short)maxLen, (byte)0);
            Util.arrayCopyNonAtomic(g_buffer, (short)rtrVars[0], data, (short)0, (short)len);
        }
        rtrVars[0] += len;

        return (byte)len;
    }


    /**
     * Reads the length byte at the given offset in the buffer.
     *
     * @return the length. An ISOException is thrown 
     * if it is out of range.
     */
    public static final short readLVWithCLProtocolVar(byte[] buffer, short valueOffset, short minLen, short maxLen) throws ISOException {
        // Only the length byte is checked; the caller moves its own offset.
        short len = (short)(buffer[valueOffset] & 0xFF);


        if (len < minLen || len > maxLen) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }        
        if (len == 0) {
            return 0;
        }        
        return len;
    }
    
    /**
     * Needed memory/temporary memory size for Byte Arrays, variables, etc
     */
    public short getNeededByteArraySize ()
    {
        return Installer.MAX_G_BYTE_VARS;
    }

    /**
     * Needed memory for Short Arrays, variables, etc
     */
    public short getNeededShortArraySize ()
    {
        return (short)12;
    }

    public byte[] getBuffer () {
        return g_buffer;
    }

    /**
     * Installs the arrays as the shared g_byte_vars and g_short_vars; the constructor calls it
     * once with the transient buffers.
     */
    public void setDTRMemory (byte[] loadByteBuf, short[] loadShortBuf) {
        g_byte_vars  = loadByteBuf;
        g_short_vars = loadShortBuf;
    }

    /**
     *  Handles Applet Deletion
     */
    public static void handleAppletDeletion(byte[] buffer, byte appID,
                                            boolean isCumulative) {

        try {            
            // The applet list for AppletMgr and GarbageCollector is passed in buffer: one index at
            // buffer[0], with a count of 1.
            buffer[0] = appID;
            // Uninstall methods run before the transaction opens.
            AppletMgr.callUninstallMethods(buffer,(byte)1);
            GlobalPlatformRegistryEntry reg = GlobalMgr.getRegistryEntry(appID);
            JCSystem.beginTransaction();
            if (reg != null) {
                // Group and CREL links are removed before the registry entry goes away.
                if (reg.isGroupHead()) {
                    reg.deleteGroupMemberList();
                }
            }
            if (reg != null && reg.crelList != null) {
                reg.removeFromCRELMemberList();
            }
            // Quotas are refunded only for a single delete; processCumulativeDelete passes true.
            if (!isCumulative && reg != null) {
                recalculateQuotaInDelete(reg, appID, false);
            }
            GlobalMgr.removeRegisterService(appID);
            GarbageCollector.deleteApplets(buffer,(byte)1);
            // A failed marking throws inside the try, so the catch aborts the whole deletion.
            if (!GarbageCollector.markObjects(isCumulative)) {
                ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
            }
            JCSystem.commitTransaction();            
        } catch (Exception e) {
            // The catch clears the delete flag that processDelete set, and rethrows the reason, or
            // SW_UNKNOWN for other exceptions.
            if (JCSystem.getTransactionDepth() != 0) {
                JCSystem.abortTransaction();                
            }
            AppletMgr.setDeleteFlag(false);
            if (e instanceof ISOException) {
                ISOException.throwIt(((ISOException)e).getReason());
            } else {
                ISOException.throwIt(ISO7816.SW_UNKNOWN);
            }
        }
    }
    
    /**
     *  Handles Package Deletion
     */
    public static void handlePackageDeletion(byte[] apduBuffer, byte pkgId,
                                             boolean isRelatedObject,
                                             boolean isCumulative) {
        byte appCount;

        try {
            // Fills apduBuffer from offset 0 with the indexes of the package's applets and returns
            // their count, overwriting the buffer's previous content.
            appCount = AppletMgr.getAppletsForPackage(apduBuffer, (byte)0, pkgId);
            // Related delete uninstalls the applets; a plain delete fails if the package has any.
            if (isRelatedObject) {
                AppletMgr.callUninstallMethods(apduBuffer, appCount);
            } else if (appCount != 0) {
                ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
            }

            // checkDependencies has to return 2 for deletion to go ahead; the transaction starts
            // only then.
            byte result = PackageMgr.checkDependencies(pkgId);
            if (result != 2) {    
                ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
            } else {
                JCSystem.beginTransaction();
            }

            GlobalPlatformRegistryEntry reg;

            // Quotas are refunded and services removed for applets that are not group heads; group
            // heads follow in the next loop, after their member lists are deleted.
            for (byte i = 0; i < appCount; i++) {
                reg = GlobalMgr.getRegistryEntry(apduBuffer[i]);
                if (!isCumulative) {
                    recalculateQuotaInDelete(reg, apduBuffer[i], false);
                }
                if ( reg == null || ! reg.isGroupHead()) {
                    GlobalMgr.removeRegisterService(apduBuffer[i]);
                }
            }

            for (byte i = 0; i < appCount; i++) {
                reg = GlobalMgr.getRegistryEntry(apduBuffer[i]);
                if (reg != null && reg.isGroupHead()) {
                    reg.deleteGroupMemberList();
                    GlobalMgr.removeRegisterService(apduBuffer[i]);
                }
            }

            // The package's ELF size is refunded to the quota owner above its SD.
            if (!isCumulative) {
                recalculateQuotaInDelete(null, pkgId, true);
            }
            
            if (isRelatedObject) {
                GarbageCollector.deletePackageAndApplets(pkgId, apduBuffer, appCount);
            } else {
                GarbageCollector.deletePackage(pkgId);
            }

            if (!GarbageCollector.markObjects(isCumulative)) {
                ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
            }
            JCSystem.commitTransaction();
            
        } catch (Exception e) {
            if (JCSystem.getTransactionDepth() != 0) {
                JCSystem.abortTransaction();
            }
            AppletMgr.setDeleteFlag(false);
            if (e instanceof ISOException) {
                ISOException.throwIt(((ISOException)e).getReason());
            } else {
                ISOException.throwIt(ISO7816.SW_UNKNOWN);
            }
        }
    }

    /**
     *  Recalculates Remaining Memory in Quota of Security Domains
     */
    private static void recalculateQuotaInDelete(GlobalPlatformRegistryEntry reg, byte appID, boolean isPkg) {

        byte cgmOwnerIndex, memoryOwner;
        int elfSize;
        int remainedMemory = 0;
        int initReserveSize = 0; 
        int borrowedSize = 0;
        int necessaryNVMemory = 0;

        // For an applet with a memory owner: an SD with its own quota gives that quota back to its
        // owner when the owner is not itself; any other applet gives back its allocated size plus
        // the larger of its reservation and its borrowed size. A refund that would push the owner
        // past its initial quota is refused.
        if (!isPkg) {

            memoryOwner = reg.getIndexOfMemoryOwner();
            if (memoryOwner != (byte) -1) {
                // A memory owner index that no longer exists fails the deletion.
                if (AppletMgr.isNullEntry(memoryOwner)) {
                    ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                }

                if (reg.hasCumulativeGrantedNVMemory()) {
                    if (memoryOwner != appID) { 
                        necessaryNVMemory += reg.getInitialCumulativeGrantedNVMemory();

                    // recalculating CGM
                    GlobalPlatformRegistryEntry regSD = GlobalMgr.getRegistryEntry(memoryOwner);
                    remainedMemory = AppletMgr.getRemainedCGMSize(memoryOwner);
                    if (regSD.getInitialCumulativeGrantedNVMemory() < (remainedMemory + necessaryNVMemory)) {
                        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED); 
                    }
                    AppletMgr.setRemainedCGMSize(memoryOwner, (remainedMemory + necessaryNVMemory));
                  }
                } else {
                
                    necessaryNVMemory = reg.getAllocatedE2PSize();
                    if (reg.hasNonVolatileReservedMemory()) {
                            initReserveSize = reg.getNonVolatileReservedMemory();
                            borrowedSize = AppletMgr.getBorrowedSize(appID);
                          
                            if (borrowedSize > initReserveSize) {
                                necessaryNVMemory += borrowedSize;                            
                            } else {
                                necessaryNVMemory += initReserveSize; 
                            }            
                    } else {
                            necessaryNVMemory += AppletMgr.getBorrowedSize(appID);
                    }

                    // recalculating CGM
                    remainedMemory = AppletMgr.getRemainedCGMSize(memoryOwner);
                    GlobalPlatformRegistryEntry regSD = GlobalMgr.getRegistryEntry(memoryOwner);
                    if (regSD.getInitialCumulativeGrantedNVMemory() < (necessaryNVMemory + remainedMemory)) {
                        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED); 
                    }
                    AppletMgr.setRemainedCGMSize(memoryOwner, (necessaryNVMemory + remainedMemory));
                }
            }            
        } else {
            // Packages refund their ELF size to the nearest quota owner above their SD.
            elfSize = PackageMgr.getPackage(appID).getELFSize(); 
            cgmOwnerIndex = findAncestorCGMIndex(PackageMgr.getPackage(appID).getSDIndex());
            if (cgmOwnerIndex != (byte)0) {
               int remainedCGM = GlobalMgr.getRegistryEntry(cgmOwnerIndex).getRemainedCGM();             
               GlobalMgr.getRegistryEntry(cgmOwnerIndex).setRemainedCGM(remainedCGM + elfSize);
           }
        }
    }

    private byte getReceiptGenIndex() {
        byte currentSDIndex = getSDIndex();
        byte count = AppletMgr.getLastIndexOfInstalledApplets();
        // Returns the first other installed index, in index order, that has byte 2 bit 0x80 and is
        // an ancestor of the current SD; otherwise 1.
        for (byte i=0; i<=count; i++) {
            if (AppletMgr.isNullEntry(i) || (currentSDIndex == i))
                continue;

            // Look for an ancestor with bit 0x80 set in privilege byte 2
            AppletMgr.getPrivilege(i, AppletMgr.privilege);
            if ((byte)(AppletMgr.privilege[2] & (byte)(~0x7F)) ==
                (byte)(0x80)) {
                if (AppletMgr.isAncestor(i, currentSDIndex, count)) {
                    return i;
                }
            }
        }
        return (byte)1;
    }

    public static void copyBuffer(byte []src, 
                                  short srcOff, 
                                  short destOff, 
                                  short length) {
        // Copies into g_buffer, whichever buffer it currently is.
        Util.arrayCopyNonAtomic(src, srcOff, g_buffer, destOff, length);
    }


    // Registers implicit selection for the channels listed in the CF tag; a value naming
    // no interface stops the scan and clears the application's implicit selections.
    public static void findAndInsertImplicitSelectWithCfTag(byte[]param_buffer, short param_offset, short param_length, byte appIndex) {
                    
        byte installParamTag;
        short installParamLen;
        boolean isOnlyAllowedExplictSelected = false;
        short cfTag_value;
        short temp_systemParamLen = param_length;
        short paramOffset = param_offset;

        // Rescans the EF value kept from parsing; only CF entries are applied, and other entries
        // are skipped by their length.
        while (temp_systemParamLen > 0) {
            installParamTag = (byte)(Installer.g_buffer[paramOffset++] & 0xFF);
            installParamLen = (short)(Installer.g_buffer[paramOffset++] & 0xFF);

            switch(installParamTag) {
                case (byte)0xCF:
                    for (byte i=0; i<installParamLen; i++) {

                    cfTag_value = Installer.g_buffer[paramOffset + i];
                    // A value with neither bit 0x40 nor bit 0x80 sets the count to 0; after the
                    // break the subtraction below makes it negative, which ends the scan.
                    if ((cfTag_value & 0xC0) == 0) {
                        isOnlyAllowedExplictSelected = true;
                        temp_systemParamLen = 0;
                    break;
                    }

                    // Bit 0x40 or 0x80 picks the contact or contactless interface and the low five
                    // bits the channel; 0x81, for example, is contactless channel 1.
                    NativeMethods.setImplicitSelectWithCfTag(appIndex, (short)(cfTag_value & 0xFF));
                }
            break;
            }
            paramOffset += installParamLen;
            temp_systemParamLen = (short)(temp_systemParamLen - (installParamLen + 2));
        }

        if (isOnlyAllowedExplictSelected) {
            clearImplicitSelectWithCfTag(appIndex);
        }

        return;
    }


    public static void verifyImplicitSelectWithCfTag(short cfTag_value) throws ISOException {

        short alreadyAssignedCh;

        // Bit 0x40 selects a contact channel: the channel in the low five bits has to exist and
        // must not yet have an implicitly selected application, which reads back as 0xFF.
        if ((byte)(cfTag_value & 0x40) == 0x40) {
            // Check the  already assigned channel
            if((byte)(cfTag_value & 0x1F) >= NativeMethods.getTotalContactChannels()) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            } else {
                alreadyAssignedCh = (short)(NativeMethods.getImplicitSelectedAppIndex((byte)(cfTag_value & 0x40) ,
                    (byte)(cfTag_value & 0x1F)) & 0xFF);

                    if (alreadyAssignedCh != (short)0xFF) { 
                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                    }
            }
        }

    // Bit 0x80 applies the same test to contactless channels; a value with both bits is checked on
    // both interfaces.
    if ((byte)(cfTag_value & (byte)(~0x7F)) == (byte)0x80) {
            // Check the  already assigned channel
            if((byte)(cfTag_value & 0x1F) >= NativeMethods.getTotalContactlessChannels()) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            } else {
                alreadyAssignedCh = (short)(NativeMethods.getImplicitSelectedAppIndex((byte)(cfTag_value & (byte)(~0x7F)) ,
                    (byte)(cfTag_value & 0x1F)) & 0xFF);
                if (alreadyAssignedCh != (short)0xFF) { 
                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                }
            }
    }

    if((byte)(cfTag_value & 0x40) != 0x40 &&
                        (byte)(cfTag_value & (byte)(~0x7F)) != (byte)0x80 &&
                        (byte)(cfTag_value & (byte)(~0x3F)) != (byte)0) 
        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
    }

    // Clears the implicit selection of every channel assigned to the given application.
    public static void clearImplicitSelectWithCfTag(byte appIndex) {

        short alreadyAssignedCh_CT = (short)0xFF;
        short alreadyAssignedCh_CL = (short)0xFF;

        // Channels are addressed as 0x40 + channel for contact and 0x80 + channel for contactless,
        // the same encoding as CF values; -1 clears the entry.
        for (byte i = 0; i < NativeMethods.getTotalContactChannels(); i++) {
            alreadyAssignedCh_CT = (short)(NativeMethods.getImplicitSelectedAppIndex((byte)(0x40),(byte)(i)) & 0xFF);

            if (appIndex == alreadyAssignedCh_CT) {
                NativeMethods.setImplicitSelectWithCfTag((byte)-1, (short) (0x40 + i));
            }
        }

        for (byte j = 0; j < NativeMethods.getTotalContactlessChannels(); j++) {
            alreadyAssignedCh_CL = (short)(NativeMethods.getImplicitSelectedAppIndex((byte)(0x80),(byte)(j)) & 0xFF);
            
            if (appIndex == alreadyAssignedCh_CL) {
                NativeMethods.setImplicitSelectWithCfTag((byte)-1, (short) (0x80 + j));
            }
        }
        return;
    }


    /** Checks whether any SD(s) is Mandated DAP Flagged.
     */
    public static boolean isMandatedSD() {

        for(byte i = 0; i<mandatedSDs.length; i++) {
           if (mandatedSDs[i] != (byte)0) {
               return true;
           }
       }
      return false;
    }

    /**
     * Chooses the buffer the command is parsed from. A command with P1 bit 0x80 clear and nothing
     * gathered uses the APDU buffer directly. Otherwise the data field is appended to
     * installerBuffer at OFFSET_CDATA + prev_length, the header is also copied when P1 bit 0x80 is
     * clear, and prev_length grows. For example APDUs with Lc 200 and then 100 leave 300 bytes
     * gathered, well within the 395 bytes of room.
     */
    public void storeApdu() {

                    if (
                            ((byte)(apdubuffer[2] & (byte)(~0x7F)) == (byte)0x00) &&
                            (prev_length == 0x00) ) {
                            g_buffer = apdubuffer;
                }
                else {
                    
                        g_buffer = installerBuffer;

            // When CLA bit 0x40 is set, 8 fewer data bytes are taken.
            short length = (short)(0xFF & apdubuffer[ISO7816.OFFSET_LC]);
            length = ((apdubuffer[0] & 0x40) == 0x40) ? (short)(length - 8) : length;

            // The room left is 395 - prev_length; more than that fails with wrong length before
            // anything is copied.
            if (length < 0 || prev_length < 0 ||
                    length > (short)(installerBuffer.length - ISO7816.OFFSET_CDATA - prev_length)) {
                ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
            }
                        
            if ((byte)(apdubuffer[2] & (byte)(~0x7F)) == (byte)0x80)
                Util.arrayCopy( apdubuffer, ISO7816.OFFSET_CDATA, installerBuffer, (short)(ISO7816.OFFSET_CDATA + prev_length), (short)(length));
            else {
                Util.arrayCopy( apdubuffer, ISO7816.OFFSET_CDATA, installerBuffer, (short)(ISO7816.OFFSET_CDATA + prev_length), (short)(length));
                Util.arrayCopy( apdubuffer, (short)0, installerBuffer, (short)0, ISO7816.OFFSET_CDATA);
            }

            prev_length += length;
        }
    }

    /**
     * Drops the gathered data so that the next command starts from the APDU buffer again.
     */
    public void resetApdu() {
        prev_length = 0;
    }
}
