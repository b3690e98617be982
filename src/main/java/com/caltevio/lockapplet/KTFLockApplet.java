/*
 * On toolkit event 1, with admin privilege raised, the applet re-activates EF IMSI in the file
 * view of the uiccAID application and reads one byte of EF 2F32; unless that byte is 0xF0 it stops
 * there. Otherwise it asks the terminal for the IMEI, converts it and compares it with the 8 bytes
 * held in EF 2F37, storing it there when that file is all 0xFF. A missing or differing IMEI
 * deactivates EF IMSI, shows the unregistered text and sends command type 0x01. The shared 16-byte
 * tempbuf carries data between these steps, and uiccfile holds whichever view was opened last.
 */
package com.caltevio.lockapplet;

import com.caltevio.uicc.UICCNativeMethods;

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
import uicc.toolkit.ToolkitConstants;
import uicc.toolkit.ToolkitInterface;
import uicc.toolkit.ToolkitRegistry;
import uicc.toolkit.ToolkitRegistrySystem;

public class KTFLockApplet extends Applet implements ToolkitInterface {
	private ToolkitRegistry registry;

	/**
	 * Bytes 0..7 hold the stored or fetched IMEI and bytes 8..15 the converted IMEI, so conversion
	 * and comparison need all 16.
	 */
	private static byte [] tempbuf;
	private final static byte LENGTH_OF_TEMPBUF = (byte) 16;
	private final static short FID_EF_IMSI = (short) 0x6f07;
	private final static short FID_EF_KTF_LOCK_ON_OFF = (short) 0x2f32;
	private final static short FID_EF_KTF_LOCK_IMEI = (short) 0x2f37;
	private final static short FID_DF_GSM = (short) 0x7f20;
	private final static byte [] uiccAID = { (byte) 0xA0, 0x00, 0x00, 0x00, (byte) 0x87, 0x10, 0x02, (byte) 0xFF, (byte) 0x82, (byte) 0xFF, 0x30, (byte) 0x89, 0x01, 0x00, 0x00, (byte) 0xFF };
	private static final byte[] MsgUnregisteredME = { 'T','h','i','s',' ','h','a','n','d','s','e','t',' ','i','s',' '
															, 'n','o','t',' ','r','e','g','i','s','t','e','r','e','d','.' };

	public KTFLockApplet() {
		tempbuf = JCSystem.makeTransientByteArray(LENGTH_OF_TEMPBUF, JCSystem.CLEAR_ON_RESET);

        register();
	}

	/**
     * The install method is to create an applet instance and perform any necessary initialization
     *
     */

	public static void install(byte bArray[], short bOffset, byte bLength) {

		KTFLockApplet applet = new KTFLockApplet();

		applet.initToolkitEntry();
	}

	/**
     * initToolkitEntry
     *
     * Register toolkit events that the applet is interested to process
     */

	private void initToolkitEntry() {

		registry = ToolkitRegistrySystem.getEntry();

		// processToolkit acts only on this event value; any other event just resets the admin
		// privilege.
		registry.setEvent((short) 1);

	}

	/**
     * processToolkit
     *
     * <p>
     * This method is invoked by the CAT framework on UICC application owning
     * a toolkit object. Based on the processing state and event, appropriate
     * processing will be invoked.
     * </p>
     *
     * @param event The event to be processed
     *
     */
	public void processToolkit(short event) {
		boolean IS_NULL_IMEI = true;
		byte data = 0;
		byte i;
		ProactiveHandler proHdr;
		ProactiveResponseHandler rspHdr;

		proHdr = ProactiveHandlerSystem.getTheHandler();

		switch (event) {
			case 1:
				UICCNativeMethods.setAdminPriviledge();

				//-------------------------------------------------------
				// 1. Activate EF IMSI and check the lock flag

				try{
					// Failures here are ignored, so a missing file view still lets the lock check
					// go on.
					uiccfile = UICCSystem.getTheFileView(uiccAID, (short) 0, (byte) 16, (byte) 0x01);
					if(uiccfile != null){
						uiccfile.select(FID_EF_IMSI);
						uiccfile.activateFile();
					}
				}catch(Exception e){
					//do nothing
				}

				try{
					uiccfile = UICCSystem.getTheUICCView((byte)0x01);
					if(uiccfile == null)
						break;
					uiccfile.select(FID_EF_KTF_LOCK_ON_OFF);
					uiccfile.readBinary((short) 0, tempbuf, (short) 0, (short) 1);
				}catch(Exception e){
					break;
				}

				// A break inside the switch still reaches resetAdminPriviledge below.
				if( tempbuf[0] != (byte) 0xF0 )
					break;


				//-------------------------------------------------------
				// 2. Get IMEI

				// provide local information: IMEI
				proHdr.init((byte) 0x26, (byte) 0x01, (byte) 0x82);

			    // A result whose high nibble is 0x20 is retried, up to three sends; any other
			    // nonzero result ends the loop early with i below 3.
			    for(i = 0; i < 3; i++)
				{
					data = proHdr.send();

					if( data == 0 )
					{
						break;
					}
					else if( (data & (byte) 0xF0) == 0x20 )
					{
						continue;
					}
					else
						break;

				}

				// When all three sends were retried (i == 3), or the IMEI is missing or differs,
				// control falls through to the unregistered state; an early non-retry failure
				// exits without locking.
				if( data == 0 )
				{
					rspHdr = ProactiveResponseHandlerSystem.getTheHandler();
					boolean imeiCopied = false;
				
					try{
						if( rspHdr.findTLV( (byte) 0x14, (byte) 1 ) != ToolkitConstants.TLV_NOT_FOUND
								&& rspHdr.getValueLength() == (short) 8 )
						{
							rspHdr.copyValue( (short) 0, tempbuf, (short) 0x0, (short) 8 );
							imeiCopied = true;
						}
					}
					catch(Exception e){
						//do nothing
					}

					if( imeiCopied )
					{
						// Overwrites bytes 8..15, so the read below may reuse bytes 0..7 for the
						// stored value.
						convert3GPP2Format(tempbuf);
						uiccfile = UICCSystem.getTheUICCView((byte)0x01);
						if(uiccfile == null)
							break;

						uiccfile.select(FID_EF_KTF_LOCK_IMEI);
						uiccfile.readBinary((short) 0, tempbuf, (short) 0, (short) 8);

						for( i = 0; i < 8; i++ )
						{
							if(tempbuf[i] != (byte) 0xFF)
								IS_NULL_IMEI = false;
						}
						
						// An all-0xFF stored value means first use: the converted IMEI is written
						// from offset 8 and accepted.
						if( IS_NULL_IMEI )
						{
							uiccfile.select(FID_EF_KTF_LOCK_IMEI);
							uiccfile.updateBinary((short) 0, tempbuf, (short) 8, (short) 8);
							break;
						}
						
						if( Util.arrayCompare(tempbuf, (short) 0, tempbuf, (short) 8, (short) 8) == 0 )
							break;
					}
				}
				else if( i != 3 )
					break;

				//Unregistered State
				try{
					uiccfile = UICCSystem.getTheFileView(uiccAID, (short) 0, (byte) 16, (byte) 0x01);
					// deactivate ef imsi
					if(uiccfile != null){
						uiccfile.select(FID_EF_IMSI);
						uiccfile.deactivateFile();
					}
				}catch(Exception e){
					// do nothing
				}

				proHdr.initDisplayText((byte) 0x01, (byte) 0x04, MsgUnregisteredME, (short) 0
										, (short) MsgUnregisteredME.length );
				proHdr.send();
				
				// Uses the same retry rule as above, but with up to 20 sends.
				for(byte p = 0; p < 20; p++)
				{
					proHdr.init((byte) 0x01, (byte) 0x03, (byte) 0x82);

					data = proHdr.send();

					if( data == 0 )
					{
						break;
					}
					else if( (data & (byte) 0xF0) == 0x20 )
					{
						continue;
					}
					else
					{
						break;
					}
				}
				
				// stay here unless the last command succeeded
				if( data != 0 )
				{
					// Never returns, so the admin privilege is not reset on this path.
					while(true){ }
				}
				
				break;
		}

		UICCNativeMethods.resetAdminPriviledge();	
		
	}

	/**
	 * IMEI must hold at least 16 bytes. Byte 8 becomes 7, and for i = 7 down to 1, byte 16-i
	 * combines the high nibble of byte i-1 with the low nibble of byte i; for example i = 7 fills
	 * byte 9 from bytes 6 and 7.
	 */
	private void convert3GPP2Format(byte[] IMEI){
		IMEI[8] = 7;
		for(byte i = 7; i > 0; i--){
			IMEI[16 - i] = (byte)((IMEI[i-1] & (byte)0xF0) + (IMEI[i] & (byte) 0x0F));
		}
	}
 
	/**
	 * Select returns at once; every other APDU also returns without a response body.
	 */
	public void process(APDU apdu) {

		if (selectingApplet()) {
			return;
		}
	}

	private FileView uiccfile;
       
}
