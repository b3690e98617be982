package com.caltevio.example;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Shareable;
import javacard.framework.Util;
import sim.toolkit.MEProfile;
import uicc.system.HandlerBuilder;
import uicc.system.UICCPlatform;
import uicc.toolkit.EditHandler;
import uicc.toolkit.EnvelopeHandler;
import uicc.toolkit.EnvelopeHandlerSystem;
import uicc.toolkit.EnvelopeResponseHandler;
import uicc.toolkit.EnvelopeResponseHandlerSystem;
import uicc.toolkit.ProactiveHandler;
import uicc.toolkit.ProactiveHandlerSystem;
import uicc.toolkit.ToolkitException;
import uicc.toolkit.ToolkitInterface;
import uicc.toolkit.ToolkitRegistry;
import uicc.toolkit.ToolkitRegistrySystem;
import uicc.toolkit.ViewHandler;
import uicc.usim.toolkit.USATEnvelopeHandler;

/**
 * The README's example applet: it calls the runtime services an applet has (JCSystem, Util).
 * INS 10: counter in a transient array, P1 = 1 CLEAR_ON_RESET, 2 CLEAR_ON_DESELECT.
 * INS 20: persistent counter + 1 in a transaction, committed (P1 = 0) or aborted (P1 = 1).
 * INS 30: own AID. INS 40: the next value of the Counter of the applet whose AID is the data.
 * INS 50: object deletion request. INS 60: available memory of the type in P1.
 * Toolkit (ETSI TS 102 241), for an instance installed with a menu entry in its toolkit
 * parameters: the menu entry "Example", whose selection sends DISPLAY TEXT "Example"; an
 * unformatted SMS-PP download, answered (post) with its short message, copied through the
 * UICCPlatform volatile array; an update of a file registered by INS C2, which sends DISPLAY TEXT
 * of the file list. INS C0: a HandlerBuilder edit handler with the TLV of tag P1 and the data as
 * value, answered as built. INS C1: 01 if the ME profile has the bit P1, else 00. INS C2: registers
 * EVENT_EXTERNAL_FILE_UPDATE for the file list (TS 102 223) in the data.
 */
public class ExampleApplet extends Applet implements Counter, ToolkitInterface {

	/** The menu entry text, also the text of its DISPLAY TEXT. */
	private static final byte[] MENU = { 'E', 'x', 'a', 'm', 'p', 'l', 'e' };
	private static final short EVENT_UNFORMATTED_SMS_PP_ENV = 3;
	private static final short EVENT_MENU_SELECTION = 7;
	private static final short EVENT_EXTERNAL_FILE_UPDATE = 124;
	private static final byte TAG_FILE_LIST = 0x12;

	private final byte[] onReset;
	private final byte[] onDeselect;
	private final byte[] persistent = new byte[2];
	private short served;

	private ExampleApplet() {
		onReset = JCSystem.makeTransientByteArray((short)1, JCSystem.CLEAR_ON_RESET);
		onDeselect = JCSystem.makeTransientByteArray((short)1, JCSystem.CLEAR_ON_DESELECT);
	}

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		new ExampleApplet().register();
		ToolkitRegistry reg = ToolkitRegistrySystem.getEntry();
		try {
			reg.initMenuEntry(MENU, (short)0, (short)MENU.length, (byte)0, false, (byte)0, (short)0);
		} catch (ToolkitException e) {
			// installed without a menu entry in its toolkit parameters: no toolkit events
			return;
		}
		reg.setEvent(EVENT_UNFORMATTED_SMS_PP_ENV);
	}

	public void processToolkit(short event) {
		if (event == EVENT_MENU_SELECTION) {
			display(MENU, (short)0, (short)MENU.length);
		} else if (event == EVENT_UNFORMATTED_SMS_PP_ENV) {
			USATEnvelopeHandler env = (USATEnvelopeHandler)EnvelopeHandlerSystem.getTheHandler();
			byte[] tmp = UICCPlatform.getTheVolatileByteArray();
			short len = env.getShortMessageLength();
			env.copyValue(env.getShortMessageOffset(), tmp, (short)0, len);
			EnvelopeResponseHandler rsp = EnvelopeResponseHandlerSystem.getTheHandler();
			rsp.appendArray(tmp, (short)0, len);
			rsp.post(true);
		} else if (event == EVENT_EXTERNAL_FILE_UPDATE) {
			EnvelopeHandler env = EnvelopeHandlerSystem.getTheHandler();
			byte[] tmp = UICCPlatform.getTheVolatileByteArray();
			display(tmp, (short)0, env.findAndCopyValue(TAG_FILE_LIST, tmp, (short)0));
		}
	}

	/** DISPLAY TEXT (8-bit data, waiting for the user to clear it). */
	private void display(byte[] text, short offset, short length) {
		ProactiveHandler ph = ProactiveHandlerSystem.getTheHandler();
		ph.initDisplayText((byte)0x80, (byte)0x04, text, offset, length);
		ph.send();
	}

	public Shareable getShareableInterfaceObject(AID clientAID, byte parameter) {
		return this;
	}

	public short next() {
		return ++served;
	}

	public void process(APDU apdu) {
		if (selectingApplet()) {
			return;
		}
		byte[] buf = apdu.getBuffer();
		short len = 0;
		switch (buf[ISO7816.OFFSET_INS]) {
		case 0x10:
			byte[] counter = (buf[ISO7816.OFFSET_P1] == JCSystem.CLEAR_ON_RESET) ? onReset : onDeselect;
			buf[0] = ++counter[0];
			len = 1;
			break;
		case 0x20:
			Util.setShort(buf, (short)0, (short)(Util.getShort(persistent, (short)0) + 1));
			JCSystem.beginTransaction();
			Util.arrayCopy(buf, (short)0, persistent, (short)0, (short)2);
			if (buf[ISO7816.OFFSET_P1] == 1) {
				JCSystem.abortTransaction();
			} else {
				JCSystem.commitTransaction();
			}
			len = Util.arrayCopyNonAtomic(persistent, (short)0, buf, (short)0, (short)2);
			break;
		case 0x30:
			len = JCSystem.getAID().getBytes(buf, (short)0);
			break;
		case 0x40:
			apdu.setIncomingAndReceive();
			Shareable sio = JCSystem.getAppletShareableInterfaceObject(
					new AID(buf, ISO7816.OFFSET_CDATA, buf[ISO7816.OFFSET_LC]), (byte)0);
			if (!(sio instanceof Counter)) {
				ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
			}
			len = Util.setShort(buf, (short)0, ((Counter)sio).next());
			break;
		case 0x50:
			JCSystem.requestObjectDeletion();
			break;
		case 0x60:
			len = Util.setShort(buf, (short)0, JCSystem.getAvailableMemory(buf[ISO7816.OFFSET_P1]));
			break;
		case (byte)0xC0:
			short lc = apdu.setIncomingAndReceive();
			ViewHandler h = HandlerBuilder.buildTLVHandler(HandlerBuilder.EDIT_HANDLER, (short)64);
			((EditHandler)h).appendTLV(buf[ISO7816.OFFSET_P1], buf, ISO7816.OFFSET_CDATA, lc);
			len = h.copy(buf, (short)0, h.getLength());
			break;
		case (byte)0xC1:
			buf[0] = MEProfile.check(buf[ISO7816.OFFSET_P1]) ? (byte)1 : (byte)0;
			len = 1;
			break;
		case (byte)0xC2:
			ToolkitRegistrySystem.getEntry().registerFileEvent(EVENT_EXTERNAL_FILE_UPDATE, buf, ISO7816.OFFSET_CDATA,
					apdu.setIncomingAndReceive(), null, (short)0, (byte)0);
			break;
		default:
			ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
		}
		apdu.setOutgoingAndSend((short)0, len);
	}
}
