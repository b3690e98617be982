/*
 * When toolkit event 1 arrives, checks a lock flag file and a stored IMEI file on the card, and if
 * both are set, asks the handset for its IMEI with a proactive command and compares it with the
 * stored one. On a mismatch it shows a message read from the lock file and then stays in an
 * endless loop inside processToolkit. The shared transient tempbuf holds both values: the stored
 * IMEI in bytes 0–7 and the handset's IMEI in bytes 8–15. install must call initToolkitEntry after
 * construction so that the file view and the event registration exist before any event is handled.
 */
package com.caltevio.lgu_lockapplet;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.JCSystem;
import javacard.framework.Util;

import uicc.access.FileView;
import uicc.access.UICCSystem;
import uicc.toolkit.ProactiveHandler;
import uicc.toolkit.ProactiveHandlerSystem;
import uicc.toolkit.ProactiveResponseHandler;
import uicc.toolkit.ProactiveResponseHandlerSystem;
import uicc.toolkit.ToolkitInterface;
import uicc.toolkit.ToolkitRegistry;
import uicc.toolkit.ToolkitRegistrySystem;

public class LGU_LockApplet extends Applet implements ToolkitInterface {
   private FileView uiccfile;
   private ToolkitRegistry registry;
   /**
    * Static and cleared on reset; the 16 bytes form two 8-byte halves that processToolkit
    * compares.
    */
   private static byte[] tempbuf;
   private static final byte LENGTH_OF_TEMPBUF = 16;
   private static final short FID_EF_LOCK = (short) 0x2F32;
   private static final short FID_EF_IMEI = (short) 0x2F44;
   private static final byte[] uiccAID = {((byte) 0xA0), 0x00, 0x00, 0x00, ((byte) 0x87), 0x10, 0x02, (byte) 0xFF, (byte) 0x82, (byte) 0xFF, 0x06, (byte) 0x89, 0x04, 0x03, 0x00, (byte) 0xFF};
   byte[] MsgUnregisteredME;

   public LGU_LockApplet() {
      tempbuf = JCSystem.makeTransientByteArray(LENGTH_OF_TEMPBUF, JCSystem.CLEAR_ON_RESET);
      MsgUnregisteredME = new byte[50];
      register();
   }

   private void initToolkitEntry() {
      uiccfile = UICCSystem.getTheUICCView(JCSystem.CLEAR_ON_RESET);
      registry = ToolkitRegistrySystem.getEntry();
      registry.setEvent((short) 1);
      registry.requestPollInterval((short) 30);
   }

   public static void install(byte[] bArray, short bOffset, byte bLength) {
      LGU_LockApplet instance = new LGU_LockApplet();
      instance.initToolkitEntry();
   }

   /**
    * The lock counts as on unless the first byte of EF 2F32 is 0x55; if the file can't be selected
    * or read, it counts as off, so a missing file never locks.
    */
   private boolean check_ef_lock_is_on() {
      try {
         uiccfile.select(FID_EF_LOCK);
         uiccfile.readBinary((short) 0, tempbuf, (short) 0, (short) 1);
      } catch (Exception e) {
         return false;
      }

      if (tempbuf[0] == 0x55)
         return false;

      return true;
   }

   /**
    * Leaves the stored IMEI in tempbuf[0..7] for the later comparison; all-0xFF content or a read
    * failure means no IMEI is stored and returns false.
    */
   private boolean check_ef_imei() {
      byte i;
      boolean isAllFF = true;

      try {
         uiccfile.select(FID_EF_IMEI);

         uiccfile.readBinary((short) 0, tempbuf, (short) 0, (short) 8);
      } catch (Exception e) {
         return false;
      }

      for (i = 0; i < 8; i++) {
         if (tempbuf[i] != (byte) 0xFF)
            isAllFF = false;
      }

      if (isAllFF) {
         return false;
      }

      return true;
   }
   
   /**
    * The lock file holds the flag at byte 0, a text length at byte 1 and the text after it.
    * Reading 49 bytes from offset 1 puts the length at MsgUnregisteredME[0] and the text from
    * index 1, so capping at 48 keeps 1+48 within the bytes read; for example, a length byte of 60
    * shows 48 characters.
    */
   private void send_pro_displaytext()
   {
       short len;
       ProactiveHandler proHdr;
        
       try{
           uiccfile.select(FID_EF_LOCK);
           uiccfile.readBinary((short) 1, MsgUnregisteredME, (short) 0, (short) 49);
       }
       catch(Exception e){
           return;
       }
       
       // Masking with 0xFF keeps a length byte above 127 from turning negative before the cap.
       len = (short)(MsgUnregisteredME[0] & 0xFF);
       
       if(len > 48){
           len = 48;
       }
       
       proHdr = ProactiveHandlerSystem.getTheHandler();
       proHdr.initDisplayText((byte) 0x01, (byte) 4, MsgUnregisteredME, (short) 1, len);
       proHdr.send();
   }

   public void processToolkit(short event) {
      byte i;
      ProactiveHandler proHdr = ProactiveHandlerSystem.getTheHandler();

      switch (event) {
         case 1:
            // check EF LOCK
            if (check_ef_lock_is_on() == false)
               break;

            // check EF IMEI
            if (check_ef_imei() == false)
               break;

            // PROVIDE LOCAL INFORMATION: request the IMEI from the ME
            proHdr.init((byte) 0x26, (byte) 0x01, (byte) 0x82);

            // send the command (up to 3 times while the result is a temporary problem)
            for (i = 0; i < 3; i++) {
               // A result of 0x00 ends the retries; results 0x20–0x2F are retried, and any other
               // result returns without locking.
               byte Resp = proHdr.send();

               if (Resp == (byte) 0x00)
                  break;

               if ((Resp & 0xF0) != (byte) 0x20)
                  return;
            }

            // i only reaches 3 when all three attempts returned a temporary-problem result.
            if (i == 3) {
               // give up without locking after three temporary failures
               break;
            }

            // compare with IMEI
            ProactiveResponseHandler rspHdr = ProactiveResponseHandlerSystem.getTheHandler();

            try {
               // Copies the value of the IMEI tag from the terminal response into tempbuf[8..15];
               // an exception here is ignored, and the comparison below uses whatever those bytes
               // hold.
               rspHdr.findAndCopyValue((byte) 0x14, tempbuf, (short) 0x08);
            } catch (Exception e) {
               ;
            }

            // Compares the stored IMEI (bytes 0–7) with the handset IMEI (bytes 8–15); any
            // difference shows the message and enters the loop.
            if (Util.arrayCompare(tempbuf, (short) 0x00, tempbuf, (short) 0x08, (short) 0x08) != 0) {
               send_pro_displaytext();
               
               for (;;) ; // phone lock
            }
            break;
         default:
            break;
      }
   }

   /**
    * Sets imei[8] to 7, then for i from 7 down to 1 writes imei[16-i] from the high nibble of
    * imei[i-1] and the low nibble of imei[i]. For example, i=7 fills imei[9] from imei[6] and
    * imei[7]. The array needs at least 16 bytes.
    */
   private void convert3GPP2Format(byte[] imei) {
      byte i;

      for (i = 7, imei[8] = 0x07; i > 0; i--) {
         imei[8 * 2 - i] = (byte) ((imei[i - 1] & 0xF0) + (imei[i] & 0x0F));
      }
   }

   public void process(APDU apdu) {
      // A SELECT returns normally; every other APDU is also accepted with no action.
      if (selectingApplet()) {
         return;
      }
   }
}
