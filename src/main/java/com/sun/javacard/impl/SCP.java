package com.sun.javacard.impl;

import com.caltevio.javacard.security.SecurityNM;
import com.caltevio.uicc.SecureChannelByOTA;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.AESKey;
import javacard.security.CryptoException;
import javacard.security.DESKey;
import javacard.security.Key;
import javacard.security.KeyBuilder;
import javacard.security.Signature;

import lorvozo.crypto.Cipher;

import org.globalplatform.SecureChannel;
import org.globalplatform.SecureChannelx;
import org.globalplatform.SecureChannelx2;

/**
 * Base class of the secure channel protocol implementations.
 */
public abstract class SCP
        implements SecureChannel, SecureChannelByOTA, SecureChannelx, SecureChannelx2 {

    //Session Key IDs
    public static final byte KEYID_SENC = 1; //Session Encryption Key
    public static final byte KEYID_SMAC = 2; //Session Command MAC Key
    public static final byte KEYID_DEK = 3; //Session Data Encryption Key

    /**
     * The number of bytes of the expected MAC on the command APDU.
     */
    protected static final short C_MAC_LEN = 8;
    /**
     * The number of bytes of the generated MAC returned to the terminal in
     * the response data.
     */
    protected static final short R_MAC_LEN = 8;

    //Index of parameters in ramVars
    protected static final short OFFSET_CHECKSUM = 0; //Checksum

    public static final short OFFSET_SECURITY_LEVEL = 1; //security level
    protected static final short OFFSET_INIT_UPDATE_PROCESSED = 2; //1 byte -- Whether InitUp processed
    protected static final short OFFSET_CHANNEL_NO = 3;  //1 byte -- Secure Channel no
    protected static final short OFFSET_APPLET_ID = 4; //1 byte -- App ID
    protected static final short OFFSET_SECURE_SESSION_STATUS = 5; //1 byte -- status of secure session
    public static final short OFFSET_CURRENT_STATE = 6; //1 byte -- current state of security to check internal flow

    //Number of entries in ramVars
    private static final short NUM_TRANSIENT_VAR = 7;

    protected static final byte INITIALIZED = (byte) 0xAA;
    protected static final byte INIT_UPDATE_PROCESSED = (byte) 0x55;
    //state change above values are to ensure that these states are not reachable via fault attack
    protected static final byte CS_SKey_GENERATED = (byte) 0x66;
    protected static final byte CS_MAC_VERIFIED = (byte) 0x99;
    public static final byte CS_UNWRAPPED = (byte) 0x33;
    public static final byte CS_SECURITY_PROCESSED = (byte) 0xCC;

    private byte[] ramVars;

    protected static final byte SECURE_SESSION_CORRUPTED = (byte) 0x80;
    protected static final byte SECURE_SESSION_RESET = (byte) 0x00;

    protected static byte[] icv;
    protected static byte[] icvCount;
    protected static byte[] hostChallenge;
    protected static byte[] cardChallenge;
    protected static byte[] lastBlock;
    protected static byte[] subKey;
    protected static byte[] cMACBuff;
    protected static byte[] macChainValue;
    protected static byte[] tempData;

    protected KeySet keySet;

    public static byte[] rb;

    protected KeyManager theKeyManager;

    protected DESKey sessionSENCKey;
    protected DESKey sessionSMACKey;

    //for SCP03 session keys
    protected AESKey s_ENCKey;
    protected AESKey s_MACKey;
    protected AESKey s_RMACKey;

    protected static Signature sig;
    protected static Cipher cipherECBWithNoPad;
    protected static Cipher cipherECBWithPad;
    protected static Cipher cipherCBCWithNoPad;

    protected byte sdIndex;

    protected byte[] fromRAM;

    public SCP(KeyManager keyManager) {
        theKeyManager = keyManager;

        //set JCREntry for fromRAM to let only SCP class access it
        fromRAM = JCSystem.makeTransientByteArray((short) 1,
                JCSystem.CLEAR_ON_RESET);
        NativeMethods.setJCREentry(fromRAM, false);
        fromRAM[0] = (byte) 0xFF;

        sessionSENCKey = (DESKey) KeyBuilder.buildKey(
                KeyBuilder.TYPE_DES_TRANSIENT_RESET,
                KeyBuilder.LENGTH_DES3_2KEY, false);
        sessionSMACKey = (DESKey) KeyBuilder.buildKey(
                KeyBuilder.TYPE_DES_TRANSIENT_RESET,
                KeyBuilder.LENGTH_DES3_2KEY, false);

        if (sig == null) {
            hostChallenge = JCSystem.makeTransientByteArray((short) 8,
                    JCSystem.CLEAR_ON_RESET);
            NativeMethods.setJCREentry(hostChallenge, false);

            icv = JCSystem.makeTransientByteArray((short) 8,
                    JCSystem.CLEAR_ON_RESET);
            NativeMethods.setJCREentry(icv, false);

            cardChallenge = JCSystem.makeTransientByteArray((short) 8,
                    JCSystem.CLEAR_ON_RESET);
            NativeMethods.setJCREentry(cardChallenge, false);


            sig = Signature.getInstance(Signature.ALG_DES_MAC8_ISO9797_M2, true);
            NativeMethods.setJCREentry(sig, false);

            cipherECBWithNoPad = Cipher.getInstance(Cipher.ALG_DES_ECB_NOPAD, true);
            NativeMethods.setJCREentry(cipherECBWithNoPad, false);

            cipherECBWithPad = Cipher.getInstance(Cipher.ALG_DES_ECB_ISO9797_M2, true);
            NativeMethods.setJCREentry(cipherECBWithPad, false);

            cipherCBCWithNoPad = Cipher.getInstance(Cipher.ALG_DES_CBC_NOPAD, true);
            NativeMethods.setJCREentry(cipherCBCWithNoPad, false);
        }
        ramVars = JCSystem.makeTransientByteArray(NUM_TRANSIENT_VAR, JCSystem.CLEAR_ON_RESET);
        NativeMethods.setJCREentry(ramVars, false);
    }

    public boolean hasSCP80KeySet() {
        return theKeyManager.hasSCP80();
    }

    public boolean hasSCP20KeySet() {
        return theKeyManager.hasSCP20();
    }


    public void setSdIndex(byte index) {
        //Identifies the Security Domain as whose behalf this SCP instance
        //will act.
        //perform activity for the current channel
        byte channelIndex = JCSystem.getAssignedChannel();
        if (update_ramVars(OFFSET_CHANNEL_NO, channelIndex, channelIndex)
                == (short) 0xAAAA
                && update_ramVars(OFFSET_APPLET_ID, index, index)
                == (short) 0xAAAA) {
            this.sdIndex = index;
            return;
        }
        SecurityNM.faultAlert();
    }

    public void setRam(byte ramPermit) {
        fromRAM[0] = ramPermit;
    }

    public byte getRam() {
        return fromRAM[0];
    }

    /**
     * Processes an INITIALIZE UPDATE or EXTERNAL AUTHENTICATE command held
     * in the given buffer.
     *
     * @return the value returned by the command processing
     */
    public short processSecurity(byte[] buf, short off, short len, short outOffset)
            throws ISOException {
        byte ins;
        byte cla;

        cla = ((byte) (buf[(short) (off + ISO7816.OFFSET_CLA)] & ~0x03));
        ins = buf[(short) (off + ISO7816.OFFSET_INS)];

        if (ins != (byte) 0x50 && ins != (byte) 0x82) {
            ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
        }

        if (check_ramVars(OFFSET_SECURITY_LEVEL, NO_SECURITY_LEVEL)
                == (short) 0xAAAA
                || check_ramVars(OFFSET_CHANNEL_NO, JCSystem.getAssignedChannel())
                == (short) 0xAAAA) {

            try {
                if (cla == (byte) 0x80 && ins == (byte) 0x50) {
                    short sOffset = processInitializeUpdate(buf, off, len, outOffset, false);
                    if (check_ramVars(OFFSET_CURRENT_STATE, CS_SKey_GENERATED)
                            == (short) 0xAAAA
                            && check_ramVars(OFFSET_INIT_UPDATE_PROCESSED, INIT_UPDATE_PROCESSED)
                            == (short) 0xAAAA
                            && update_ramVars(OFFSET_CURRENT_STATE, CS_SECURITY_PROCESSED,
                                CS_SECURITY_PROCESSED) == (short) 0xAAAA) {
                        return sOffset;
                    }
                    SecurityNM.faultAlert();
                } else if (cla == (byte) 0x84 && ins == (byte) 0x82) {
                    short sOffset = processExternalAuthenticate(buf, off, len, outOffset, false);
                    if (check_ramVars(OFFSET_CURRENT_STATE, CS_MAC_VERIFIED)
                            == (short) 0xAAAA
                            && check_ramVars(OFFSET_INIT_UPDATE_PROCESSED, INITIALIZED)
                            == (short) 0xAAAA
                            && update_ramVars(OFFSET_CURRENT_STATE, CS_SECURITY_PROCESSED,
                                CS_SECURITY_PROCESSED) == (short) 0xAAAA) {
                        return sOffset;
                    }
                    SecurityNM.faultAlert();
                }
                ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);

            } catch (ISOException e) {
                resetSecurity();
                ISOException.throwIt(e.getReason());
            }
        }
        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        return 0;
    }

    public short processSecurity(APDU apdu)
            throws ISOException {
        byte ins;
        byte cla;
        short sOffset;
        byte[] g_buffer = apdu.getBuffer();

        cla = ((byte) (g_buffer[ISO7816.OFFSET_CLA] & ~0x03));
        ins = g_buffer[ISO7816.OFFSET_INS];

        if (ins != (byte) 0x50 && ins != (byte) 0x82) {
            ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
        }
        if (check_ramVars(OFFSET_SECURITY_LEVEL, NO_SECURITY_LEVEL)
                == (short) 0xAAAA
                || check_ramVars(OFFSET_CHANNEL_NO, JCSystem.getAssignedChannel())
                == (short) 0xAAAA) {
            try {
                if (cla == (byte) 0x80 && ins == (byte) 0x50) {
                    sOffset = processInitializeUpdate(apdu, true);

                    if (check_ramVars(OFFSET_CURRENT_STATE, CS_SKey_GENERATED)
                            == (short) 0xAAAA
                            && check_ramVars(OFFSET_INIT_UPDATE_PROCESSED, INIT_UPDATE_PROCESSED)
                            == (short) 0xAAAA
                            && update_ramVars(OFFSET_CURRENT_STATE, CS_SECURITY_PROCESSED,
                                CS_SECURITY_PROCESSED) == (short) 0xAAAA) {
                        return sOffset;
                    }
                    SecurityNM.faultAlert();
                } else if (cla == (byte) 0x84 && ins == (byte) 0x82) {
                    sOffset = processExternalAuthenticate(apdu, false);

                    if (check_ramVars(OFFSET_CURRENT_STATE, CS_MAC_VERIFIED)
                            == (short) 0xAAAA
                            && check_ramVars(OFFSET_INIT_UPDATE_PROCESSED, INITIALIZED)
                            == (short) 0xAAAA
                            && update_ramVars(OFFSET_CURRENT_STATE, CS_SECURITY_PROCESSED,
                                CS_SECURITY_PROCESSED) == (short) 0xAAAA) {
                        return sOffset;
                    }
                    SecurityNM.faultAlert();
                }
                ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
            } catch (ISOException e) {
                resetSecurity();
                ISOException.throwIt(e.getReason());
            }
        }
        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        return 0;
    }

	    /*
	     * processes open secure command 
	     */

    short processOpenSecureChannel(APDU apdu) {
        byte ins;
        byte cla;
        short sOffset;
        byte[] g_buffer = apdu.getBuffer();

        cla = ((byte) (g_buffer[ISO7816.OFFSET_CLA] & ~0x03));
        if (cla != (byte) 0x80)
            ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
        ins = g_buffer[ISO7816.OFFSET_INS];

        if (ins != (byte) 0x50)
            ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);

        if (check_ramVars(OFFSET_SECURITY_LEVEL, NO_SECURITY_LEVEL)
                == (short) 0xAAAA
                || check_ramVars(OFFSET_CHANNEL_NO, JCSystem.getAssignedChannel())
                == (short) 0xAAAA) {
            sOffset = processInitializeUpdate(apdu, true);

            if (check_ramVars(OFFSET_CURRENT_STATE, CS_SKey_GENERATED)
                    == (short) 0xAAAA
                    && check_ramVars(OFFSET_INIT_UPDATE_PROCESSED, INIT_UPDATE_PROCESSED)
                    == (short) 0xAAAA) {

                return sOffset;
            }
            SecurityNM.faultAlert();
        }
        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        return 0;

    }

	    /*
	     * processes verify/external authenticated command and throws expections
	     * happenes in verfication is fails
	     */

    void processVerifyExternalAuthenticate(APDU apdu) {
        byte ins;
        byte cla;
        byte[] g_buffer = apdu.getBuffer();

        cla = ((byte) (g_buffer[ISO7816.OFFSET_CLA] & ~0x03));
        if (cla != (byte) 0x84)
            ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);

        ins = g_buffer[ISO7816.OFFSET_INS];

        if (ins != (byte) 0x82)
            ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);

        if (check_ramVars(OFFSET_SECURITY_LEVEL, NO_SECURITY_LEVEL)
                == (short) 0xAAAA
                || check_ramVars(OFFSET_CHANNEL_NO, JCSystem.getAssignedChannel())
                == (short) 0xAAAA) {
            processExternalAuthenticate(apdu, true);

            if (check_ramVars(OFFSET_CURRENT_STATE, CS_MAC_VERIFIED)
                    == (short) 0xAAAA
                    && check_ramVars(OFFSET_INIT_UPDATE_PROCESSED, INITIALIZED)
                    == (short) 0xAAAA) {
                return;
            }
            SecurityNM.faultAlert();
        }
        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
    }

    protected abstract void generateSessionKeys(byte[] map, KeySet keyset);

    protected abstract short processInitializeUpdate(APDU apdu, boolean exEOFAllowed);

    protected abstract short processInitializeUpdate(byte[] buf,
                                                     short off, short len, short srcOffset, boolean exEOFAllowed);

    protected abstract short processExternalAuthenticate(APDU apdu, boolean incrementICV);

    protected abstract short processExternalAuthenticate(byte[] buf, short off, short len, short srcOffset, boolean incrementICV);

    protected abstract void verifyCMAC(byte[] buf, short off, short len);

    /**
     * Wrapping is not performed; the data is left unchanged.
     *
     * @param buf the data buffer
     * @param off the offset into the data
     * @param len the length of the data
     * @return the given length
     */

    //for SCP we do not need wrap
    public short wrap(byte[] buf, short off, short len)
            throws ArrayIndexOutOfBoundsException, ISOException {
        return len;
    }

    public abstract short unwrap(byte[] buf, short off, short len)
            throws ISOException;

    /**
     * Decrypts the given data in place with the current session key.
     *
     * @param buf the data buffer
     * @param off the offset of the data
     * @param len the length of the data
     * @return the length of the result
     */
    public short decryptData(byte[] buf, short off, short len)
            throws ISOException {
        if (check_ramVars(OFFSET_SECURITY_LEVEL, NO_SECURITY_LEVEL)
                == (short) 0xAAAA
                || check_ramVars(OFFSET_CHANNEL_NO,
                JCSystem.getAssignedChannel()) == (short) 0xAAAA) {

            checkAppletContextChange();

            //only when a security level other than none is set
            if (check_ramVars(OFFSET_SECURITY_LEVEL, NO_SECURITY_LEVEL)
                    == (short) 0x5555) {
                if ((len % 8) != 0)
                    ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);

                try {
                    cipher_decryptData();
                    return cipherECBWithNoPad.doFinal(buf, off, len, buf,
                            off);
                } catch (CryptoException ce) {
                    ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
                }
            }

        }
        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        return 0;
    }

    /**
     * Decrypts the given data in place with the given key.
     *
     * @param buf the data buffer
     * @param off the offset of the data
     * @param len the length of the data
     * @param theKey the key
     * @return the length of the result
     */
    public short decryptData(byte[] buf, short off, short len, Key theKey)
            throws ISOException {
        if ((len % 8) != 0)
            ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);

        try {
            cipher_decryptData(theKey);
            return cipherECBWithNoPad.doFinal(buf, off, len, buf, off);
        } catch (CryptoException ce) {
            ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
        }
        // needed to make the compiler happy.
        return 0;
    }

    /**
     * Resets the security state of the secure channel to the default state.
     */
    public void resetSecurity() {
        if (check_ramVars(OFFSET_SECURITY_LEVEL,
                NO_SECURITY_LEVEL) == (short) 0xAAAA
                || check_ramVars(OFFSET_CHANNEL_NO,
                JCSystem.getAssignedChannel()) == (short) 0xAAAA) {
            sessionSENCKey.clearKey();
            sessionSMACKey.clearKey();
            clearKey_sessionDEKey();
            //need to clear following variable else they may left hanging
            //between applet calls (or active sessions)
            Util.arrayFillNonAtomic(cardChallenge, (short) 0, (short) 8,
                    (byte) 0x00);
            Util.arrayFillNonAtomic(icv, (short) 0, (short) 8, (byte) 0x00);

            if (update_ramVars(OFFSET_SECURITY_LEVEL,
                            NO_SECURITY_LEVEL,
                            NO_SECURITY_LEVEL)
                            == (short) 0xAAAA
                    && update_ramVars(OFFSET_CURRENT_STATE,
                            INITIALIZED, INITIALIZED)
                            == (short) 0xAAAA
                    && update_ramVars(OFFSET_INIT_UPDATE_PROCESSED,
                            INITIALIZED, INITIALIZED)
                            == (short) 0xAAAA
                    && update_ramVars(OFFSET_SECURE_SESSION_STATUS,
                            SECURE_SESSION_RESET, SECURE_SESSION_RESET)
                            == (short) 0xAAAA) {
                return;
            }
        }
    }

    /**
     * Returns the current security level of the secure channel.
     */
    public byte getSecurityLevel() {
        if (check_ramVars(OFFSET_SECURITY_LEVEL,
                NO_SECURITY_LEVEL) == (short) 0xAAAA
                || check_ramVars(OFFSET_CHANNEL_NO,
                JCSystem.getAssignedChannel()) == (short) 0xAAAA) {
            checkAppletContextChange();
            return get_ramVars(OFFSET_SECURITY_LEVEL);
        }
        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);

        return (byte) -1;
    }

    /**
     * Sets the security level of the secure channel to the specified value.
     * The value must be a supported level and higher than the level of the
     * security domain's own secure channel.
     */


    public void setSecurityLevel(byte wrapperLevel) {
        //Check if the value installed is correct and it is higher than
        //the currently installed value
        if (check_ramVars(OFFSET_CHANNEL_NO, JCSystem.getAssignedChannel())
                == (short) 0xAAAA) {

            checkAppletContextChange(); //to check if the SD just changed

            if (wrapperLevel != NO_SECURITY_LEVEL
                    && wrapperLevel != (byte) 0x01
                    && wrapperLevel != (byte) 0x03) {
                ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
            } else { //if level given is right then check it is not lower than the already
                // set one by card issuers
                byte selectedSecDomainID = AppletMgr.getSecurityDomain(PrivAccess.getCurrentAppID());
                Applet temp_sdApplet = AppletMgr.getAppletInstance(selectedSecDomainID);

                if (((SecurityDomain) temp_sdApplet).getSecureChannel().
                        getSecurityLevel() >= wrapperLevel) {
                    temp_sdApplet = null;

                    ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
                }
            }
            // Written only once the level has passed both checks.
            if (update_ramVars(OFFSET_SECURITY_LEVEL,
                    wrapperLevel, wrapperLevel) == (short) 0xAAAA) {
                return;
            }
            SecurityNM.faultAlert();
        }
        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
    }

    /**
     * Returns the security level stored in RAM without any checks.
     */
    public byte getSecurityLevelRam() {
        return get_ramVars(OFFSET_SECURITY_LEVEL);
    }

    /**
     * Stores the given security level in RAM without any checks.
     */
    public void setSecurityLevelRam(byte wrapperLevel) {
        if (update_ramVars(OFFSET_SECURITY_LEVEL,
                wrapperLevel, wrapperLevel) == (short) 0xAAAA)
            return;
        SecurityNM.faultAlert();
    }


    /**
     * check if the applet (SD) just changed. 
     */
    protected void checkAppletContextChange() {
        if (fromRAM[0] != (byte) 0x02 && fromRAM[0] != (byte) 0x01) {
            if (check_ramVars(OFFSET_APPLET_ID,
                    PrivAccess.getSelectedAppID(JCSystem.getAssignedChannel()))
                    != (short) 0xAAAA) {
                resetSecurity();
            }

        }
    }

    protected abstract void cipher_decryptData();

    protected abstract void cipher_decryptData(Key theKey);

    protected abstract void clearKey_sessionDEKey();

    public void icvCount_init() {
        icvCount[15] = (byte) 0x01;
        icvCount[14] = (byte) 0x00;
        icvCount[13] = (byte) 0x00;

    }

    public short calcMasterKey(byte[] xorOfKeyvs, short ksv) {
        return 0;
    }

    protected short update_ramVars(short offset, byte val_toadd, byte val_tocheck)
            throws ArrayIndexOutOfBoundsException, NullPointerException {
        return SecurityNM.update_protected_array(ramVars, offset, val_toadd, val_tocheck);
    }

    public short check_ramVars(short offset, byte val)
            throws ArrayIndexOutOfBoundsException, NullPointerException {
        return SecurityNM.check_protected_array(ramVars, offset, val);
    }

    protected byte get_ramVars(short offset)
            throws ArrayIndexOutOfBoundsException, NullPointerException {
        return SecurityNM.get_protected_array(ramVars, offset);
    }

}
