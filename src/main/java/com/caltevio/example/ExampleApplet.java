package com.caltevio.example;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Shareable;
import javacard.framework.Util;

/**
 * The README's example applet: it calls the runtime services an applet has (JCSystem, Util).
 * INS 10: counter in a transient array, P1 = 1 CLEAR_ON_RESET, 2 CLEAR_ON_DESELECT.
 * INS 20: persistent counter + 1 in a transaction, committed (P1 = 0) or aborted (P1 = 1).
 * INS 30: own AID. INS 40: the next value of the Counter of the applet whose AID is the data.
 * INS 50: object deletion request. INS 60: available memory of the type in P1.
 * INS 71-9F: the crypto, PIN, biometry and BCD APIs, one command each (see CryptoCalls).
 */
public class ExampleApplet extends Applet implements Counter {

	private final byte[] onReset;
	private final byte[] onDeselect;
	private final byte[] persistent = new byte[2];
	private short served;
	private CryptoCalls crypto;

	private ExampleApplet() {
		onReset = JCSystem.makeTransientByteArray((short)1, JCSystem.CLEAR_ON_RESET);
		onDeselect = JCSystem.makeTransientByteArray((short)1, JCSystem.CLEAR_ON_DESELECT);
	}

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		new ExampleApplet().register();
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
		short ins = (short)(buf[ISO7816.OFFSET_INS] & 0xFF);
		if (ins >= 0x71 && ins <= 0x9F) {
			if (crypto == null) {
				crypto = new CryptoCalls();
			}
			apdu.setOutgoingAndSend((short)0, crypto.process(apdu));
			return;
		}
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
		default:
			ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
		}
		apdu.setOutgoingAndSend((short)0, len);
	}
}
