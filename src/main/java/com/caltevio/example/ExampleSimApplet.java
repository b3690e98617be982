package com.caltevio.example;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import sim.toolkit.ProactiveHandler;
import sim.toolkit.ToolkitException;
import sim.toolkit.ToolkitInterface;
import sim.toolkit.ToolkitRegistry;

/**
 * The README's toolkit example of the SIM API (GSM 03.19): on the event download of a location
 * status it sends DISPLAY TEXT "SIM"; if the proactive handler is busy then, it waits for the
 * handler to be available (EVENT_PROACTIVE_HANDLER_AVAILABLE) and sends it then.
 */
public class ExampleSimApplet extends Applet implements ToolkitInterface {

	private static final byte[] TEXT = { 'S', 'I', 'M' };
	private static final byte EVENT_EVENT_DOWNLOAD_LOCATION_STATUS = 15;
	private static final byte EVENT_PROACTIVE_HANDLER_AVAILABLE = 123;

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		new ExampleSimApplet().register();
		ToolkitRegistry.getEntry().setEvent(EVENT_EVENT_DOWNLOAD_LOCATION_STATUS);
	}

	public void processToolkit(byte event) {
		ToolkitRegistry reg = ToolkitRegistry.getEntry();
		if (event == EVENT_PROACTIVE_HANDLER_AVAILABLE) {
			reg.clearEvent(EVENT_PROACTIVE_HANDLER_AVAILABLE);
		}
		try {
			ProactiveHandler ph = ProactiveHandler.getTheHandler();
			ph.initDisplayText((byte)0x80, (byte)0x04, TEXT, (short)0, (short)TEXT.length);
			ph.send();
		} catch (ToolkitException e) {
			if (e.getReason() != (short)2) { // HANDLER_NOT_AVAILABLE
				throw e;
			}
			reg.setEvent(EVENT_PROACTIVE_HANDLER_AVAILABLE);
		}
	}

	public void process(APDU apdu) {
		if (selectingApplet()) {
			return;
		}
		ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
	}
}
