/*
 * Controls the USIM's IMSI file based on the terminal's identity. On toolkit event 127 it
 * deactivates that file unless the card answers as a GSM card. On event 1 it asks the terminal for
 * up to three identities through PROVIDE LOCAL INFORMATION and reactivates the file when the
 * terminal check passes. Both events first read the lock file under the MF and do nothing when its
 * first byte is 0x55 or it can't be read. A stored identity of all 0xFF is overwritten with the
 * terminal's value. On a mismatch, the error text held in the lock file is displayed.
 */
package com.caltevio.sktlockapplet;

import javacard.framework.APDU;
import javacard.framework.Applet;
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

public class sktlockapplet extends Applet implements ToolkitInterface {
	private FileView file_view;
	private FileView file_view_usim;
	private FileView file_view_wibro;
	private ToolkitRegistry registry;
	
	/**
	 * Layout: bytes 0..49 hold the lock file (flag at 0, text length at 1, text from 2), 50..57
	 * the stored identity or select response, and 58..65 the terminal's identity. Later steps
	 * write only from offset 50, so the lock file data survives until display_error_text.
	 */
	private byte[] tempbuf = new byte[LENGTH_OF_TEMPBUF];

	private static byte displaytext_qualifier = 0x01;
	private static byte displaytext_dcs = 0x04;

	private static final short FID_MF    = (short) 0x3F00;
	private static final short FID_ADF   = (short) 0x7FFF;
	private static final short FID_EF_LOCK_SKT = (short) 0x2F8F;
	private static final short FID_EF_IMSI = (short) 0x6F07;
	private static final short FID_EF_IMEI = (short) 0x2F22;
	private static final short FID_EF_ESN = (short) 0x2F23;
	private static final short FID_EF_MAC = (short) 0x2F31;
	private static final byte LENGTH_OF_TEMPBUF = 76;
	private static final byte LENGTH_OF_EFLOCK = 50;
	private static final byte LEN_REC_BUFF = 8;
	private static final byte OFFSET_REC_BUFF = 50;
	private static final byte LEN_PLI_BUFF = 8;
	private static final byte OFFSET_PLI_BUFF = 58;
	/**
	 * Indexed in step with TAGLIST_PLI_PRO_RES and with the files in send_and_check_pli: entry 0
	 * pairs with the ESN file, 1 with IMEI, 2 with the WiBro MAC file. Each constructor call
	 * replaces the array, and install fills it.
	 */
	private static byte[] QUALIFIER_PLI_PRO_CMD;
	private static byte[] TAGLIST_PLI_PRO_RES;
	private static final byte[] uiccAID = { (byte) 0xA0, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x87 };
	private static final byte[] wibroAID = { (byte) 0xA0, (byte) 0x00, (byte) 0x00, (byte) 0x03, (byte) 0x42 };


	public sktlockapplet() {
		QUALIFIER_PLI_PRO_CMD = new byte[3];
		TAGLIST_PLI_PRO_RES = new byte[3];
		register();
	}

	private void initToolkitEntry() {
	      	registry = ToolkitRegistrySystem.getEntry();
		registry.setEvent((short) 127);
		registry.setEvent((short) 1);

		
		file_view =  UICCSystem.getTheUICCView((byte) 1);
		// Both views are rooted at the applications whose AIDs start with the five bytes above
		// (offset 0, length 5).
		file_view_usim =  UICCSystem.getTheFileView(uiccAID, (short) 0, (byte) 5, (byte) 1);
		file_view_wibro =  UICCSystem.getTheFileView(wibroAID, (short) 0, (byte) 5, (byte) 1);
	}


	public static void install(byte[] bArray, short bOffset, byte bLength) {
		sktlockapplet instance = new sktlockapplet();
		instance.initToolkitEntry();	
		// Skips the AID length byte, the AID and two more bytes, then reads a length byte.
		// Example: bOffset 0 and a 9-byte AID give 0+1+9+2 = 12. Any length other than 6 or 8
		// leaves the qualifiers and tags zero and the display defaults unchanged.
		short offset = (short)(bOffset + 0x01 + (bArray[bOffset] & 0xFF) + 0x02); 		
		if (bArray[offset] == 0x06) {
			offset++;
			Util.arrayCopy(bArray,offset, QUALIFIER_PLI_PRO_CMD, (short)0,  (short)3);
			Util.arrayCopy(bArray,(short)(offset+3), TAGLIST_PLI_PRO_RES, (short)0,  (short)3);
		}
		else if (bArray[offset] == 0x08) {
			offset++;
			Util.arrayCopy(bArray,offset, QUALIFIER_PLI_PRO_CMD, (short)0,  (short)3);
			Util.arrayCopy(bArray,(short)(offset+3), TAGLIST_PLI_PRO_RES, (short)0,  (short)3);
			// offset already points past the length byte, so bytes 6 and 7 follow the two 3-byte
			// arrays.
			displaytext_qualifier = bArray[offset+6]; 
			displaytext_dcs = bArray[offset+7]; 
		}
	}


	/*
 	*	if GSM mode, skip applet
 	*/
	private boolean is_gsm_mode() 
	{
		try {
			// The 6-byte select response goes to 50..55, leaving the lock file data in 0..49
			// intact.
			file_view.select(FID_MF, tempbuf, OFFSET_REC_BUFF, (short)6);
			/*
			 * Compare the returned value with the GSM mode value 0x3F00.
			 */
			if (tempbuf[OFFSET_REC_BUFF + 4] != 0x3F)
				return false;
			else if (tempbuf[OFFSET_REC_BUFF + 5] != 0x00)
				return false;
			else
				return true;
		}
		catch(Exception e) {
			// A failed select counts as not GSM, so the terminal check still runs.
			return false;
		}
	}

	private boolean read_ef_lock()  {
		// read LOCK_SKT File    
		try {
			file_view.select(FID_MF);

			file_view.select(FID_EF_LOCK_SKT);
			file_view.readBinary((short) 0, tempbuf, (short)0, (short) LENGTH_OF_EFLOCK);
			// false makes processToolkit return without touching the IMSI file; an exception, such
			// as a missing lock file, also gives false.
			if (tempbuf[0] == 0x55)
				return false;
			else
				return true;
		}
		catch(Exception e) {
			return false;	
		}
	}

	private void activate_ef_imsi(boolean value)
	{
		try {
			// Exceptions are swallowed, so a failed select leaves the file state unchanged and the
			// caller carries on.
			file_view_usim.select((short)FID_ADF); 
			file_view_usim.select((short)FID_EF_IMSI);
			if (value)
				file_view_usim.activateFile();
			else
				file_view_usim.deactivateFile();
		}
		catch(Exception e1) {
		}
	}

	private boolean send_and_check_pli()
	{
		byte i = 0x00;
		byte rst = (byte)0x00;
		boolean ret = true;
		ProactiveHandler pro_hdr;
		ProactiveResponseHandler rsp_hdr;
		try {
			for (i=0x00;i<3;i++) {
				// PROVIDE LOCAL INFORMATION to the terminal
				pro_hdr = ProactiveHandlerSystem.getTheHandler();
				pro_hdr.init((byte)0x26, QUALIFIER_PLI_PRO_CMD[i], (byte)0x82);
				rst = pro_hdr.send();
				if (rst == 0x30) {
					// command beyond terminal capabilities: try the next one
					continue;
				}
				// Any result other than 0x30 clears ret. Only a terminal that answers all three
				// commands with 0x30 reaches the end with ret still true; 0x32 moves to the next
				// identity but the result is still false.
				ret = false;
				if (rst == 0x32) {
					continue;
				} else if (rst != 0x00) {
					break;
				}

				// Pre-filling with 0xFF pads a value shorter than 8 bytes, so the 8-byte compare
				// and the stored copy line up.
				Util.arrayFillNonAtomic(tempbuf, OFFSET_PLI_BUFF,  
						(short) LEN_PLI_BUFF , (byte) 0xFF);
				rsp_hdr = ProactiveResponseHandlerSystem.getTheHandler();
				rsp_hdr.findAndCopyValue( TAGLIST_PLI_PRO_RES[i],
						tempbuf, OFFSET_PLI_BUFF);
				if (i == 0) {	
					file_view_usim.select((short)FID_ADF); 
					file_view_usim.select((short)FID_EF_ESN);
					file_view_usim.readBinary((short) 0, tempbuf, (short)OFFSET_REC_BUFF,(short) LEN_REC_BUFF);
				} else if (i ==  1) {
					file_view_usim.select((short)FID_ADF); 
					file_view_usim.select((short)FID_EF_IMEI);
					file_view_usim.readBinary((short) 0, tempbuf, (short) OFFSET_REC_BUFF,(short) LEN_REC_BUFF);
				} else if (i == 2) {
					file_view_wibro.select((short)FID_ADF); 
					file_view_wibro.select((short)FID_EF_MAC);
					file_view_wibro.readBinary((short) 0, tempbuf, (short)OFFSET_REC_BUFF,(short) LEN_REC_BUFF);
				}

				byte j;
				// j reaches LEN_REC_BUFF only when all eight stored bytes are 0xFF.
				for (j=0x00;j<LEN_REC_BUFF;j++)
					if (tempbuf[OFFSET_REC_BUFF + j] != (byte)0xFF) break;
				if (j == LEN_REC_BUFF)  {  // if FF fill, store the terminal value
					// updateBinary writes to the EF just selected in that view, so it must follow
					// the select for the same index.
					if (i == 2) // wibro
						file_view_wibro.updateBinary((short)0x0000, tempbuf, (short)OFFSET_PLI_BUFF, (short)LEN_PLI_BUFF);
					else
						file_view_usim.updateBinary((short)0x0000, tempbuf, (short)OFFSET_PLI_BUFF, (short)LEN_PLI_BUFF);
					return true;
				}
				if (Util.arrayCompare(tempbuf,(short) OFFSET_PLI_BUFF, 
							tempbuf,(short) OFFSET_REC_BUFF,
							(short) LEN_REC_BUFF) == 0x00)  // stored value matches
				{
					return true;
				}
				// A stored value that differs ends the loop with ret false; the remaining
				// identities are not tried.
				break;
			}
		} catch (Exception e) {
			ret = false;
		}
		// Trace: three 0x30 results leave i == 3 and ret true, giving true; one 0x32 followed by
		// two 0x30 gives false.
		if (ret & (i == 3))
			ret = true;
		else ret = false;

		return ret;
	}  


	private  void display_error_text() {
		// Relies on read_ef_lock having filled bytes 0..49 earlier in the same event. A length of
		// 0 sends nothing, and send failures are ignored.
		byte len = tempbuf[1];
		try {
			if (len != 0) {  
				ProactiveHandler pro_hdr = ProactiveHandlerSystem.getTheHandler();
				pro_hdr.initDisplayText(displaytext_qualifier,
						displaytext_dcs,
						tempbuf, (short)2, len);
				pro_hdr.send();
			}
		} catch (Exception e) {
		
		}
	}

	public void processToolkit (short event) {
		switch (event) {
			case 1 : {
				// Case 127 deactivates the IMSI file outside GSM mode; here it is reactivated only
				// when the check passes, otherwise the file stays as it is and the error text is
				// shown.
				if (!read_ef_lock()) return;

				if (is_gsm_mode())  {
					activate_ef_imsi(true);
					return;
				} 

				if (send_and_check_pli())  {  // matched
					activate_ef_imsi(true);
					break;
				} else {  // unmatched
					display_error_text();
				}
				break;
			}

			case 127 : {    
				if (!read_ef_lock()) return;

				if (is_gsm_mode())  {
					activate_ef_imsi(true);
					return;
				} else  {
					activate_ef_imsi(false);
				}
				break;
			}

		}
	}		


	/*
 	*	Applet cannot receive any command
 	*/
	public void process (APDU apdu)  {
		if(selectingApplet())  {
			return;
		}
	}
}
