package com.sun.javacard.impl;

import com.caltevio.javacard.security.SecurityNM;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.DESKey;
import javacard.security.Key;
import javacard.security.KeyBuilder;
import javacard.security.Signature;

import lorvozo.crypto.Cipher;

import org.globalplatform.GPSystem;

public class SCP02 extends SCP {

  /**
   * Session keys are transient and cleared on card reset.
   */
  private DESKey sessionDEKey = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES_TRANSIENT_RESET, (short) 128, false);
  private DESKey icvEncryptionKey = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES_TRANSIENT_RESET, (short) 64, false);
  private static Signature macSig;
  private static Cipher cipherCBCWithPad;
  private static byte[] tempBuffer;
  private static final short OFFSET_DERIVATION_DATA = 0;
  private static final short OFFSET_CONSTANT = 0;
  private static final short OFFSET_SEQUENCE_COUNTER = 2;
  private static final short OFFSET_ZERO_PADDING = 4;
  private static final short OFFSET_SESSION_KEY = 16;
  private static final short TEMPBUFFER_SIZE = 32;

  public SCP02(KeyManager keyManager) {
    super(keyManager);
    // The signature, cipher and buffer are static, so they are created by the first instance only
    // and shared by all instances.
    if (macSig == null) {
      // Shared signature and cipher instances, created once
      macSig = Signature.getInstance(Signature.ALG_DES_MAC8_ISO9797_1_M2_ALG3, true);
      NativeMethods.setJCREentry(macSig, false);
      cipherCBCWithPad = Cipher.getInstance(Cipher.ALG_DES_CBC_NOPAD, true);
      NativeMethods.setJCREentry(cipherCBCWithPad, false);
      // Create temporary buffer.
      tempBuffer = JCSystem.makeTransientByteArray(TEMPBUFFER_SIZE, JCSystem.CLEAR_ON_RESET);
      NativeMethods.setJCREentry(tempBuffer, false);
    }
  }

  protected void generateSessionKeys(byte[] buffer, KeySet keySet){
    try {
      Util.setShort(buffer, OFFSET_CONSTANT, (short) 0x0182);
      // put sequence counter into the derivation data
      Util.setShort(buffer, OFFSET_SEQUENCE_COUNTER, keySet.sequenceCounter);
      // clear the zero padding must be binary 0, and is not guaranteed.
      Util.arrayFillNonAtomic(buffer, (short) OFFSET_ZERO_PADDING, (short) 12, (byte) 0);
      // Generate the Session Encryption key
      DESKey staticSENCKey = (DESKey) keySet.getKey((byte) 1);
      if (staticSENCKey != null) {
        cipherCBCWithNoPad.init(staticSENCKey, Cipher.MODE_ENCRYPT);
        // Derivation data is 16 bytes: a 2-byte constant, the 2-byte sequence counter, then 12
        // zero bytes. For counter 0x0005 the input is 01 82 00 05 00 ... 00. Output lands at
        // 16..31, so the input at 0..15 survives for the next two derivations.
        cipherCBCWithNoPad.doFinal(buffer, OFFSET_DERIVATION_DATA, (short) 16, buffer, OFFSET_SESSION_KEY);
        // then install result in session key object
        sessionSENCKey.setKey(buffer, OFFSET_SESSION_KEY);

        // Generate the session mac key
        //
        // Same as creating session encryption key with the exception that
        // the second constant byte is 0x01 (instead of 0x82).
        DESKey staticSMACKey = (DESKey) keySet.getKey((byte) 2);
        if (staticSMACKey != null) {
          cipherCBCWithNoPad.init(staticSMACKey, Cipher.MODE_ENCRYPT);
          buffer[(short) (OFFSET_CONSTANT + 1)] = (byte) 0x01;
          // Only the second constant byte changes between derivations, so bytes 2..15 stay as set
          // above. The previous output at 16..31 is overwritten.
          cipherCBCWithNoPad.doFinal(buffer, OFFSET_DERIVATION_DATA, (short) 16, buffer, OFFSET_SESSION_KEY);
          sessionSMACKey.setKey(buffer, (short) OFFSET_SESSION_KEY);
          
          // A 64-bit DES key takes only the first 8 bytes, so the ICV key is the first half of the
          // session MAC key.
          icvEncryptionKey.setKey(buffer, (short) OFFSET_SESSION_KEY);
          
          // Generate the DEK key, Applet Specified Encryption key
          //
          // Same as creating session encryption key with the exception that
          // the second constant byte is 0x81 (instead of 0x82).
          DESKey dataEncryptionKey = (DESKey) keySet.getKey((byte) 3);
          if (dataEncryptionKey != null) {
            cipherCBCWithNoPad.init(dataEncryptionKey, Cipher.MODE_ENCRYPT);
            buffer[(short) (OFFSET_CONSTANT + 1)] = (byte) 0x81;
            cipherCBCWithNoPad.doFinal(buffer, OFFSET_DERIVATION_DATA, (short) 16, buffer, OFFSET_SESSION_KEY);
            sessionDEKey.setKey(buffer, (short) OFFSET_SESSION_KEY);
            cipherCBCWithPad.init(sessionSENCKey, Cipher.MODE_DECRYPT);
            // Returns only when the update reports 0xAAAA; otherwise, and whenever a static key is
            // missing, the call ends with 0x6A88.
            if (update_ramVars((short)6, (byte) 0x66, (byte) 0x66) == (short) 0xAAAA) {return;} SecurityNM.faultAlert();
          }
        }
      }
      // This is reached if any of static keys 1, 2 or 3 is absent.
      ISOException.throwIt((short) 0x6A88); // invalid key
    } finally {
      // clear the buffer before returning.
      Util.arrayFillNonAtomic(tempBuffer, (short) 0, TEMPBUFFER_SIZE, (byte) 0);
    }
  }

  /**
   * INITIALIZE UPDATE command. Derives the session keys, computes the
   * card challenge and card cryptogram and stores the response in the
   * apdu buffer for transmission.
   *
   */
  protected short processInitializeUpdate(APDU apdu, boolean deprecated) {
    byte[] g_buffer = apdu.getBuffer();
    // check Lc
    if (g_buffer[ISO7816.OFFSET_LC] != (byte) 0x08) {
      ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
    }
    // Reset SCP security state if INITIALIZE UPDATE command is received
    resetSecurity();
    // check reserved p2
    if (g_buffer[ISO7816.OFFSET_P2] != 0x00) {
      ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
    }
    // check the key version in p1
    byte keyVer = g_buffer[ISO7816.OFFSET_P1];
    // Comparing the unsigned value rejects key versions 112..255, including 0x80..0xFF, which
    // would be negative as a signed byte.
    if (((short) (keyVer & 0xFF)) > 111) {
      ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
    }
    // get the host challenge rndHost
    if (apdu.getCurrentState() == APDU.STATE_INITIAL) {
      apdu.setIncomingAndReceive();
    }
    // if default key set is being used
    if (keyVer == 0x00) {
      keySet = theKeyManager.getDefaultKeySet();
    }
    else { // process key version here
    // find the keyset
      keySet = theKeyManager.findKeySet(keyVer);
      // if the keyset is not found or not usable
      if ((keySet == null) || (!keySet.isUsable())) {
        ISOException.throwIt((short) 0x6A88);
      }
    }
    // if the sequence counter is already the max or has reached the max;
    // do not allow further updates
    if (keySet.sequenceCounter >= 0x7FFF) {
      ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
    }
    // store host challenge
    Util.arrayCopyNonAtomic(g_buffer, ISO7816.OFFSET_CDATA, hostChallenge, (short) 0, (short) 8);
    // derive the session keys
    generateSessionKeys(tempBuffer, keySet);
    if (check_ramVars((short)6,(byte)0x66) == (short) 0xAAAA) {if (check_ramVars((byte)2, (byte) 0xAA) == (short) 0xAAAA) {if (update_ramVars((short)3,JCSystem.getAssignedChannel(),JCSystem.getAssignedChannel()) == (short) 0xAAAA) {if (update_ramVars((short)4,PrivAccess.getSelectedAppID(get_ramVars((short)3)),PrivAccess.getSelectedAppID(get_ramVars((short)3))) == (short) 0xAAAA) {
      byte len = AppletMgr.getAID(get_ramVars((short)4)).getBytes(g_buffer, (short) 0);
      // calculate a CMAC on the following:
      // 1. Application AID (Security Domain)
      macSig.init(sessionSMACKey, Signature.MODE_SIGN, icv, (short) 0, (short) 8);
      // sign writes 8 bytes, but only the first 6 are used as the card challenge in the response
      // and in both cryptograms.
      macSig.sign(g_buffer, (short) 0 , len, cardChallenge, (short) 0);
      // append host challenge, sequence counter and card challenge
      Util.arrayCopyNonAtomic(hostChallenge, (short) 0, g_buffer, (short) 9, (short) 8);
      Util.setShort(g_buffer, (short) 17, keySet.sequenceCounter);
      Util.arrayCopyNonAtomic(cardChallenge, (short) 0, g_buffer, (short) 19, (short) 6);
      // compute the card cryptogram over these 16 bytes
      sig.init(sessionSENCKey, Signature.MODE_SIGN);
      // This uses the same layout as the byte-array overload, with the response starting at
      // OFFSET_CDATA (5). The cryptogram input is host challenge, counter and card challenge at
      // 9..24, and the cryptogram goes to 25..32. Derivation data then overwrites 5..14, so this
      // must come first.
      sig.sign(g_buffer, (short) 9, (short) 16, g_buffer, (short) 25);
      ((SecurityDomain)AppletMgr.getAppletInstance(PrivAccess.getCurrentAppID())).getKeyDerivationData(g_buffer, ISO7816.OFFSET_CDATA);
      g_buffer[ISO7816.OFFSET_CDATA + 10] = keySet.keyVersion;
      g_buffer[ISO7816.OFFSET_CDATA + 11] = (byte) 2;                                  // SCP 02
      // compare the response data with the host challenge
      short result = SecurityNM.arrayCompare_Securely(g_buffer, (short)(ISO7816.OFFSET_CDATA + 12), hostChallenge, (short)0, (short)8);
      if (result == (short) 0xAAAA) {
        ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
      }
      else if (result==0x5555) {if (update_ramVars((byte)2, (byte) 0x55, (byte) 0x55) == (short) 0xAAAA) {
        return (short) 28;              // return number of bytes in response
      }}}}}}
      SecurityNM.faultAlert();
      return 0;
  }

  protected short processExternalAuthenticate(APDU apdu, boolean deprecated) {
    byte[] g_buffer = apdu.getBuffer();
    // P1: Security level
    byte p1 = g_buffer[ISO7816.OFFSET_P1];
    // Only P1 values 0x00, 0x01 and 0x03 are accepted; the switch after verification repeats this
    // check.
    switch (p1) {
      case (byte) 0x00:
        break;
      case (byte) 0x01:
        break;
      case (byte) 0x03:
        break;
      default:
        ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
    }
    // check reserved p2
    if (g_buffer[ISO7816.OFFSET_P2] != 0x00) {
      ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
    }
    // Lc 0x10 is the 8-byte host cryptogram followed by the 8-byte MAC.
    if (g_buffer[ISO7816.OFFSET_LC] != (byte) 0x10) {
      ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
    }
    if ((check_ramVars((byte)2, (byte) 0x55) == (short) 0xAAAA) && (check_ramVars((short)3,JCSystem.getAssignedChannel()) == (short) 0xAAAA) && (check_ramVars((short)4,PrivAccess.getSelectedAppID(get_ramVars((short)3))) == (short) 0xAAAA)) {
      byte cardState = GPSystem.getCardState();
      // Once the card is SECURED or LOCKED, P1 0x00 is refused with 0x6985.
      if ((cardState == GPSystem.CARD_SECURED || cardState == GPSystem.CARD_LOCKED) && g_buffer[ISO7816.OFFSET_P1] == (byte) 0x00) {
        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
      }
      if (apdu.getCurrentState() == APDU.STATE_INITIAL) {
        apdu.setIncomingAndReceive();
      }
      // verify the 8 byte CMAC appended at the end of command data.
      verifyCMAC(g_buffer, (short) 0, (short) 21);
      // The counter is saved so that the increment below can be checked to have moved it by
      // exactly one.
      keySet.sequenceCntChek[0] = keySet.sequenceCounter;
      // The data for cryptogram is sequence counter (2 bytes) + CCC (6 bytes) + host challenge rbytes (8)
      // put the sequence counter into the apdu buffer.
      Util.setShort(g_buffer, (short) 30, keySet.sequenceCounter);
      // Copy Card Challenge `c'[1..6] into the apdu buffer
      Util.arrayCopyNonAtomic(cardChallenge, (short) 0, g_buffer, (short) 32, (short) 6);
      // Copy Host Challenge `h'[1....8] into the apdu buffer
      Util.arrayCopyNonAtomic(hostChallenge, (short) 0, g_buffer, (short) 38, (short) 8);
      sig.init(sessionSENCKey, Signature.MODE_VERIFY);
      // verify the host cryptogram
      if (sig.verify(g_buffer, (short) 30, (short) 16,
      g_buffer, (short) 5, (short) 8)) {             // expected host cryptogram, 8 bytes of command data
        // update the security level, before returning back all set.
        if ((check_ramVars((short)6, (byte) 0x99) == (short) 0xAAAA) && (update_ramVars((short)1,(byte)0,(byte)0) == (short) 0xAAAA)) {
          // Update secure channel protocol
          switch (p1) {
            case (byte) 0x00:
            case (byte) 0x01:
            case (byte) 0x03:
              if (update_ramVars((short)1,(byte)(0x80 | p1), (byte)(0x80 | g_buffer[ISO7816.OFFSET_P1])) == (short) 0xAAAA){ if (update_ramVars((byte)2, (byte) 0xAA, (byte) 0xAA) == (short) 0xAAAA) {
                // update the sequence counter
                keySet.sequenceCounter++;
                if (keySet.sequenceCounter != keySet.sequenceCntChek[0]+1) {
                  SecurityNM.faultAlert();
                }
                return 0;
              }}
              break;
            default:
              ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
          }
        }
        SecurityNM.faultAlert();
      }
      // wrong authentication data
      ISOException.throwIt((short) 0x6300);
    }
    // conditions of use not satisfied
    ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
    return 0;
  }

  protected void verifyCMAC(byte[] buffer, short inOffset, short length) {
    // verify the 8 byte CMAC appended to the command
    if (length < 0) length &= 0xFF;

    // store the channel number before masking the channel bits.
    byte channelNum = (byte) (buffer[(short)(inOffset + 0)] & 0x03);
    // now clear the channel bits
    buffer[(short)(inOffset + 0)] = (byte) (buffer[(short)(inOffset + 0)] & (byte) (~0x03));
    // Verify the CMAC on the command
    if (length < 13) {
      ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
    }
    short macOffset = (short) (length - 8);
    // Signature algorithm DES MAC8 ISO9797 alg 3 with CBC state of ICV
    macSig.init(sessionSMACKey, Signature.MODE_VERIFY, icv, (short) 0, (short) 8);
    // The MAC covers the header with the channel bits zeroed plus the data, excluding the MAC
    // itself. For EXTERNAL AUTHENTICATE, length 21 gives macOffset 13: bytes 0..12 are MACed, the
    // MAC is 13..20, and Lc drops from 0x10 to 0x08.
    if (macSig.verify(buffer, (short) (inOffset + 0), macOffset, buffer, (short) (inOffset + macOffset), (short) 8)) {
      // encrypt the verified MAC to get the ICV for the next command
      cipherECBWithNoPad.init(icvEncryptionKey, Cipher.MODE_ENCRYPT);
      // The next command's ICV is this command's verified MAC, encrypted under the ICV key. On a
      // failed verify the ICV is left unchanged.
      cipherECBWithNoPad.doFinal(buffer, (short)(inOffset + macOffset), (short) 8, icv, (short) 0);
      // remove the MAC length from Lc.
      buffer[(short)(inOffset + 4)] -= 8;
      // clear the secure messaging bit and restore the channel number.
      buffer[(short)(inOffset + 0)] = (byte) (buffer[(short)(inOffset + 0)] & (byte) (~0x04));
      buffer[(short)(inOffset + 0)] = (byte) (buffer[(short)(inOffset + 0)] | channelNum);
      if (update_ramVars((short)6, (byte) 0x99, (byte) 0x99) == (short) 0xAAAA) {return;} SecurityNM.faultAlert();
    }
    ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
  }

  public short unwrap(byte[] baBuffer, short sOffset, short sLength) throws ISOException {
    if ((check_ramVars((short)1, (byte)0) == (short) 0xAAAA) || (check_ramVars((short)3,JCSystem.getAssignedChannel()) == (short) 0xAAAA)) {
      // if the apdu buffer has changed since last time we called wrap or unwrap then reset sec.
      checkAppletContextChange();
      // proprietary class without the secure messaging bit is passed through unchanged
      if (((baBuffer[sOffset] & 0x80) == 0x80) && ((baBuffer[sOffset] & 0x04) != 0x04)) {
        // A proprietary class without the secure messaging bit is returned unchanged, with its
        // length as given.
        if (update_ramVars((short)6, (byte) 0x33, (byte) 0x33) == (short) 0xAAAA) {return sLength;} SecurityNM.faultAlert();
      }
      if (check_ramVars((short)1, (byte)0) != 0x5555) {
        if (check_ramVars((short)5, (byte)0x80) != 0x5555) {
          ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        }
        if (update_ramVars((short)6, (byte) 0x33, (byte) 0x33) == (short) 0xAAAA) {return sLength;} SecurityNM.faultAlert();
      }
      if (check_ramVars((short)1, (byte)0x80) == (short) 0xAAAA) {
        if (update_ramVars((short)6, (byte) 0x33, (byte) 0x33) == (short) 0xAAAA) {return sLength;} SecurityNM.faultAlert();
      }
      // if SCP is  "decypt then MAC" mode
      try {
        if ((get_ramVars((short)1) & 0x02) == 0x02) {
          // Only allow valid length with the current Cipher DES CBC.
          short encryptedDataLen = (short) ((0x00FF & Util.getShort(baBuffer, ((short)(sOffset + 4 - 1)))) - 8);
          // Decrypted data must be a whole number of 8-byte DES blocks.
          if ((encryptedDataLen < 0) || (encryptedDataLen % 8) != 0) {
            ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
          }
          if( encryptedDataLen!=0 )
          {
            short lenClearText;
            // decrypt data in the CDATA (offset 5)
            cipherCBCWithPad.init(sessionSENCKey, Cipher.MODE_DECRYPT);
            lenClearText = cipherCBCWithPad.doFinal(baBuffer, (short) (sOffset + 5), encryptedDataLen, baBuffer, (short) (sOffset + 5));
            // The clear-text length comes from this unpadding, not from doFinal.
            lenClearText = SecurityNM.unPaddingForPaddingOracle(baBuffer, (short) (sOffset + 5), encryptedDataLen,(byte) 0x03);
            // move the MAC to just after the clear text.
            Util.arrayCopyNonAtomic(baBuffer, (short) (sOffset + 5 + encryptedDataLen), baBuffer, (short) (sOffset + 5 + lenClearText), (short) 8);
            // update the length in the CDATA field to include mac data length
            baBuffer[(short) (sOffset + 4)] = (byte) (lenClearText + 8);
            // include the ISO header length.
            sLength = (short) (5 + lenClearText + 8);
          }
        }
        // if the secure messaging bit is not set, add the header length.
        else if ((baBuffer[(short) (sOffset + 0)] & 0x04) != 0x04) {
          // Here sLength is taken as the data length without the header, so the 5 header bytes are
          // added before MAC verification.
          sLength = (short) (5 + sLength); // 5 is the ISO header.
        }
        verifyCMAC(baBuffer, sOffset, sLength);
      }
      // catch the Exception, so as to reset if any exception occur here.
      catch (CryptoException cEx) {
        // Any failure during unwrap drops the session before the error is reported. The caller
        // sees 0x6982 for crypto errors and the original reason word otherwise.
        resetSecurity();
        // set the security level to support non-secure channel commands
        update_ramVars((short)5,(byte)0x80,(byte)0x80);
        ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
      }
      catch (ISOException isoEx) {
        resetSecurity();
        // set the security level to support non-secure channel commands
        update_ramVars((short)5,(byte)0x80,(byte)0x80);
        ISOException.throwIt(isoEx.getReason());
      }
      // The returned length excludes the 8-byte MAC.
      if ((check_ramVars((short)6,(byte)0x99) == (short) 0xAAAA) && (update_ramVars((short)6, (byte) 0x33, (byte) 0x33) == (short) 0xAAAA)) {return (short) (sLength-8);}
      SecurityNM.faultAlert();
    }
    ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
    return 0;
  }

  // set decrypt key for the session to decryptData()
  protected void cipher_decryptData() {cipherECBWithNoPad.init(sessionDEKey, Cipher.MODE_DECRYPT);
  }

  // set encrypt key for the session, no padding
  protected void cipherECBWithNoPad_encryptData() {cipherECBWithNoPad.init(sessionDEKey, Cipher.MODE_ENCRYPT);
  }

  // set encrypt key for the session, with padding
  protected void cipherECBWithPad_encryptData() {cipherECBWithPad.init(sessionDEKey, Cipher.MODE_ENCRYPT);
  }

  protected void cipher_decryptData(Key dek) {cipherECBWithNoPad.init(dek, Cipher.MODE_DECRYPT);
  }

  protected void clearKey_sessionDEKey() {sessionDEKey.clearKey();
  }

  /**
   * Encrypts data with the session DEK.
   */
  public short encryptData(byte[] baBuffer, short offset, short length) throws ArrayIndexOutOfBoundsException {
    // Any other array returns 0 and is left unencrypted.
    if (!AppletMgr.isGlobalBuffer(baBuffer)) {
	  
    // Only allow the encryption of the global APDU buffer.
      return 0;
    }
    if ((check_ramVars((short)1, (byte)0) == (short) 0xAAAA) || (check_ramVars((short)3,JCSystem.getAssignedChannel()) == (short) 0xAAAA)) {
      // if the apdu buffer has changed since last time we called wrap or unwrap then reset sec.
      checkAppletContextChange();
      if (check_ramVars((short)1, (byte)0) == 0x5555) {
        // use the cipher without padding when the length is a multiple of the block size
        if ((length % 8) == 0) {
          try {
            cipherECBWithNoPad_encryptData();
            return cipherECBWithNoPad.doFinal(baBuffer, offset, length, baBuffer, offset);
          }
          catch (ISOException isoEx) {
            ISOException.throwIt(isoEx.getReason());
          }
          catch (CryptoException cEx) {
            ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
          }
        }
        else {
          try {
            cipherECBWithPad_encryptData();
            return cipherECBWithPad.doFinal(baBuffer, offset, length, baBuffer, offset);
          }
          catch (ISOException isoEx) {
            ISOException.throwIt(isoEx.getReason());
          }
          catch (CryptoException cEx) {
            ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
          }
        }
      }}
     ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
      return 0;
  }

  /**
   * Byte-array form of INITIALIZE UPDATE. An unknown or unusable key set gives 0x6A86 here rather
   * than 0x6A88, and P1 above 111 gives 0x6A88 when deprecated.
   */
  protected short processInitializeUpdate(byte[] baBuffer, short inOffset, short inLength, short outOffset, boolean deprecated) {
    // check Lc
    if (baBuffer[(short)(inOffset + ISO7816.OFFSET_LC)] != 0x08)
      ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
    resetSecurity();
    if (baBuffer[(short)(inOffset + ISO7816.OFFSET_P2)] != (byte) 0x00) {
      ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
    }
    byte keyVer = baBuffer[(short)(inOffset + ISO7816.OFFSET_P1)];
    if (((short) (0xFF & keyVer)) > 111)
      ISOException.throwIt(deprecated ? (short) 0x6A88 : (short) 0x6A86);
    if (keyVer == 0) {
      keySet = theKeyManager.getDefaultKeySet();
    }
    else {
      keySet = theKeyManager.findKeySet(keyVer);
      if (keySet == null || !keySet.isUsable())
        ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
    }
    if (keySet.sequenceCounter >= (short) 0x7FFF)
      ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
    // Store host challenge
    Util.arrayCopyNonAtomic(baBuffer, (short)(inOffset + ISO7816.OFFSET_CDATA), hostChallenge, (short) 0, (short) 8);
    // derive the session keys
    generateSessionKeys(tempBuffer, keySet);
    if (check_ramVars((short)6,(byte)0x66) == (short) 0xAAAA) {if (check_ramVars((byte)2, (byte) 0xAA) == (short) 0xAAAA) {if (update_ramVars((short)3,JCSystem.getAssignedChannel(),JCSystem.getAssignedChannel()) == (short) 0xAAAA) {
      boolean fromOTA = false;
      // When fromRAM[0] is 1 or 2, sdIndex replaces the selected application in all later lookups.
      if ((fromRAM[(byte)0] == (byte)0x02) || (fromRAM[(byte)0] == (byte)0x01)) fromOTA = true;
      if (update_ramVars((short)4,fromOTA ? sdIndex : PrivAccess.getSelectedAppID(get_ramVars((short)3)),fromOTA ? sdIndex : PrivAccess.getSelectedAppID(get_ramVars((short)3))) == (short) 0xAAAA) {
        byte len = AppletMgr.getAID(get_ramVars((short)4)).getBytes(baBuffer, outOffset);
        // calculate a CMAC on the following:
        //   Application AID (Security Domain)
        macSig.init(sessionSMACKey, Signature.MODE_SIGN, icv, (short) 0, (short) 8);
        macSig.sign(baBuffer, outOffset, len, cardChallenge, (short) 0);
        // append host challenge, sequence counter and card challenge
        Util.arrayCopyNonAtomic(hostChallenge, (short) 0, baBuffer, (short)(outOffset + 4), (short) 8);
        Util.setShort(baBuffer, (short)(outOffset + 12), keySet.sequenceCounter);
        Util.arrayCopyNonAtomic(cardChallenge, (short) 0, baBuffer, (short)(outOffset + 14), (short) 6);
        // compute the card cryptogram over these 16 bytes
        sig.init(sessionSENCKey, Signature.MODE_SIGN);
        // The cryptogram is signed before the derivation data is written at outOffset, because
        // that data overwrites the host challenge copied to +4..+11. The final 28 bytes are:
        // derivation data +0..+9, key version +10, SCP identifier 2 at +11, counter +12..+13, card
        // challenge +14..+19, card cryptogram +20..+27.
        sig.sign(baBuffer, (short)(outOffset + 4), (short) 16, baBuffer, (short)(outOffset + 20));
        ((SecurityDomain)AppletMgr.getAppletInstance(fromOTA ? sdIndex : PrivAccess.getSelectedAppID(get_ramVars((short)3)))).getKeyDerivationData(baBuffer, outOffset);
        baBuffer[(short)(outOffset + 10)] = keySet.keyVersion;
        baBuffer[(short)(outOffset + 11)] = (byte) 2;                           // SCP 02
        short result = SecurityNM.arrayCompare_Securely(baBuffer, (short)(outOffset + 12), hostChallenge, (short)0, (short)8);
        if (result == (short) 0xAAAA)
          ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
        else if (result==0x5555) {if (update_ramVars((byte)2, (byte) 0x55, (byte) 0x55) == (short) 0xAAAA) {
          return (short) 28;              // return number of bytes in response
        }}}}}}
    SecurityNM.faultAlert();
    return 0;
  }

  /**
   * Byte-array form of EXTERNAL AUTHENTICATE. The cryptogram input is built in tempBuffer, and on
   * success 9000 is written at outOffset.
   */
  protected short processExternalAuthenticate(byte[] baBuffer, short inOffset, short inLength, short outOffset, boolean deprecated) {
    byte p1 = baBuffer[(short)(inOffset + ISO7816.OFFSET_P1)];
    boolean fromOTA = false;
    if ((fromRAM[(byte)0] == (byte)0x02) || (fromRAM[(byte)0] == (byte)0x01)) fromOTA = true;
    switch (p1) {
      case (byte) 0x00:
        break;
      case (byte) 0x01:
        break;
      case (byte) 0x03:
        break;
      default:
        ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
    }
    if (baBuffer[(short)(inOffset + ISO7816.OFFSET_P2)] != (byte) 0x00) {
      ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
    }
    // check Lc
    if (baBuffer[(short)(inOffset + ISO7816.OFFSET_LC)] != (byte) 0x10) {
      ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
    }
    if ((check_ramVars((byte)2, (byte) 0x55) == (short) 0xAAAA) && (check_ramVars((short)3,JCSystem.getAssignedChannel()) == (short) 0xAAAA) && (check_ramVars((short)4,fromOTA ? sdIndex : PrivAccess.getSelectedAppID(get_ramVars((short)3))) == (short) 0xAAAA)) {
      byte cardState = GPSystem.getCardState();
      if ((cardState == GPSystem.CARD_SECURED || cardState == GPSystem.CARD_LOCKED) && baBuffer[(short)(inOffset + ISO7816.OFFSET_P1)] == (byte) 0x00) {
        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
      }
      // verify the 8 byte CMAC appended at the end of command data.
      verifyCMAC(baBuffer, inOffset, (short) 21);
      keySet.sequenceCntChek[0] = keySet.sequenceCounter;
      // The data for cryptogram is sequence counter (2 bytes) + CCC (6 bytes) + host challenge rbytes (8)
      Util.setShort(tempBuffer, (short) 0, keySet.sequenceCounter);
      // Copy Card Challenge `c'[1..6] into tempBuffer
      Util.arrayCopyNonAtomic(cardChallenge, (short) 0, tempBuffer, (short) 2, (short) 6);
      // Copy Host Challenge `h'[1....8] into tempBuffer
      Util.arrayCopyNonAtomic(hostChallenge, (short) 0, tempBuffer, (short) 8, (short) 8);
      sig.init(sessionSENCKey, Signature.MODE_VERIFY);
      // verify the host cryptogram
      if (sig.verify(tempBuffer, (short) 0, (short) 16,
      baBuffer, (short)(inOffset + 5), (short) 8)) {             // expected host cryptogram, 8 bytes of command data
        // reset the secure messaging status before setting the corresponding messaging mode
        if ((check_ramVars((short)6,(byte)0x99) == (short) 0xAAAA) && (update_ramVars((short)1,(byte)0,(byte)0) == (short) 0xAAAA)) {
          // Update secure channel protocol
          switch (p1) {
            case (byte) 0x00:
            case (byte) 0x01:
            case (byte) 0x03:
              if (update_ramVars((short)1,(byte)(0x80 | p1), (byte)(0x80 | baBuffer[(short)(inOffset + ISO7816.OFFSET_P1)])) == (short) 0xAAAA){ if (update_ramVars((byte)2, (byte) 0xAA, (byte) 0xAA) == (short) 0xAAAA) {
                keySet.sequenceCounter++;
                if (keySet.sequenceCounter != keySet.sequenceCntChek[0]+1) {SecurityNM.faultAlert();
                }
                Util.setShort(baBuffer, outOffset, ISO7816.SW_NO_ERROR);
                return 0;
              }}
              break;
            default:
              ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
          }
        }
        SecurityNM.faultAlert();
      }
      // wrong authentication data
      ISOException.throwIt((short) 0x6300);
    }
    ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
    return 0;
  }

}
