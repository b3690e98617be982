package com.caltevio.example;

import sim.test.util.TestToolkitApplet;
import sim.toolkit.EnvelopeHandler;

/**
 * The example of the test toolkit applet base (sim.test.util.TestToolkitApplet): at the SMS-PP
 * download the base registers for (a formatted short message to its TAR), it checks what the
 * envelope handler gives it and reports the outcomes (case 1: the event, 2: the envelope's tag,
 * 3: the SMS TPDU TLV found), which SELECT answers after the applet's AID.
 */
public class ExampleTestApplet extends TestToolkitApplet {

	private static final byte EVENT_FORMATTED_SMS_PP_ENV = 2;
	private static final byte BTAG_SMS_PP_DOWNLOAD = (byte)0xD1;
	private static final byte TAG_SMS_TPDU = 0x0B;

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		ExampleTestApplet applet = new ExampleTestApplet();
		applet.register();
		applet.init();
	}

	public void processToolkit(byte event) {
		EnvelopeHandler env = EnvelopeHandler.getTheHandler();
		reportTestOutcome((byte)1, event == EVENT_FORMATTED_SMS_PP_ENV);
		reportTestOutcome((byte)2, env.getEnvelopeTag() == BTAG_SMS_PP_DOWNLOAD);
		reportTestOutcome((byte)3, env.findTLV(TAG_SMS_TPDU, (byte)1) != 0);
	}
}
