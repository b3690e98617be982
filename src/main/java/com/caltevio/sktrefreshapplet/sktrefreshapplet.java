/*
 * On toolkit event 19 it reads a one-byte flag file under the MF. When the flag is 0xAA, it
 * overwrites the flag with 0xBB and sends a proactive REFRESH; any other value or a file error
 * ends the event with nothing sent.
 */
package com.caltevio.sktrefreshapplet;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.JCSystem;

import uicc.access.FileView;
import uicc.access.UICCSystem;
import uicc.toolkit.ProactiveHandler;
import uicc.toolkit.ProactiveHandlerSystem;
import uicc.toolkit.ToolkitInterface;
import uicc.toolkit.ToolkitRegistry;
import uicc.toolkit.ToolkitRegistrySystem;

public class sktrefreshapplet extends Applet implements ToolkitInterface {
	private FileView file_view;
	private ToolkitRegistry registry;
	
	/**
	 * Holds only the one-byte flag; it is transient and cleared on reset, so nothing is kept
	 * between events.
	 */
	byte[] tempbuf = JCSystem.makeTransientByteArray(LENGTH_OF_TEMPBUF, JCSystem.CLEAR_ON_RESET);

	private static final short FID_MF    = (short) 0x3F00;
	private static final short FID_EF_REFRESH_SKT = (short) 0x2F2F;
	private static final byte LENGTH_OF_TEMPBUF = 1;


	public sktrefreshapplet() {
		register();
	}

	private void initToolkitEntry() {
	      	registry = ToolkitRegistrySystem.getEntry();
	      	registry.requestPollInterval((short)-1);
	      	
		file_view =  UICCSystem.getTheUICCView((byte) 1);

	}


	public static void install(byte[] bArray, short bOffset, byte bLength) {
		sktrefreshapplet instance = new sktrefreshapplet();
		instance.initToolkitEntry();
	}

	public void processToolkit (short event) {
		switch (event) {

			case 19 : 
			{
				try {
					// if the refresh flag is 0xAA, mark it as 0xBB and issue a REFRESH
					file_view.select(FID_MF);
					file_view.select(FID_EF_REFRESH_SKT);
					file_view.readBinary((short) 0, tempbuf, (short)0, (short) LENGTH_OF_TEMPBUF);
					if (tempbuf[0] != (byte)0xAA)
						break;
					// The flag is written before the REFRESH is sent, so a repeated event 19 finds
					// 0xBB and does not refresh again until something sets 0xAA.
					tempbuf[0] = (byte)0xBB;
					file_view.updateBinary((short) 0, tempbuf, (short)0, (short) LENGTH_OF_TEMPBUF);
				} catch (Exception e) {
					// A failed select, read or write skips the REFRESH entirely.
					break;
				}
				ProactiveHandler pro_hdr = ProactiveHandlerSystem.getTheHandler();
				pro_hdr.init((byte)0x01, (byte)0x04, (byte)0x82);
				pro_hdr.send();
                                
				break;
			}
                }
	}		
	
	public void process (APDU apdu)  {
		if(selectingApplet())  {
			return;
		}
	}
}
