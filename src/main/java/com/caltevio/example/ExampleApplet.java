package com.caltevio.example;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Shareable;
import javacard.framework.Util;
import sim.access.SIMSystem;
import sim.access.SIMView;
import uicc.access.fileadministration.AdminFileView;
import uicc.access.fileadministration.AdminFileViewBuilder;
import uicc.system.HandlerBuilder;

/**
 * The README's example applet: it calls the runtime services an applet has (JCSystem, Util).
 * INS 10: counter in a transient array, P1 = 1 CLEAR_ON_RESET, 2 CLEAR_ON_DESELECT.
 * INS 20: persistent counter + 1 in a transaction, committed (P1 = 0) or aborted (P1 = 1).
 * INS 30: own AID. INS 40: the next value of the Counter of the applet whose AID is the data.
 * INS 50: object deletion request. INS 60: available memory of the type in P1.
 * The file views (the UICC admin view under the MF and SIMView): INS D0 creates the file whose
 * FCP (TS 102 222) is the data, INS D1 resizes the file the FCP names to its size, INS D2
 * deletes the file whose FID is the data, in the MF; INS D3 reads, through SIMView, the MF's EF
 * whose FID is the data's first two bytes: as many bytes as the third says, at offset P1P2.
 */
public class ExampleApplet extends Applet implements Counter {

	private final byte[] onReset;
	private final byte[] onDeselect;
	private final byte[] persistent = new byte[2];
	private short served;
	private AdminFileView adminView;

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
		case (byte)0xD0:
		case (byte)0xD1:
		case (byte)0xD2:
			apdu.setIncomingAndReceive();
			if (adminView == null) {
				adminView = AdminFileViewBuilder.getTheUICCAdminFileView(JCSystem.CLEAR_ON_RESET);
			}
			adminView.select((short)0x3F00);
			if (buf[ISO7816.OFFSET_INS] == (byte)0xD2) {
				adminView.deleteFile(Util.getShort(buf, ISO7816.OFFSET_CDATA));
				break;
			}
			short lc = (short)(buf[ISO7816.OFFSET_LC] & 0xFF);
			if (buf[ISO7816.OFFSET_INS] == (byte)0xD0) {
				adminView.createFile(HandlerBuilder.buildTLVHandler(HandlerBuilder.EDIT_HANDLER, lc, buf, ISO7816.OFFSET_CDATA, lc));
			} else {
				adminView.resizeFile(HandlerBuilder.buildTLVHandler(HandlerBuilder.EDIT_HANDLER, lc, buf, ISO7816.OFFSET_CDATA, lc));
			}
			break;
		case (byte)0xD3:
			apdu.setIncomingAndReceive();
			SIMView sim = SIMSystem.getTheSIMView();
			sim.select((short)0x3F00);
			sim.select(Util.getShort(buf, ISO7816.OFFSET_CDATA));
			len = (short)(buf[(short)(ISO7816.OFFSET_CDATA + 2)] & 0xFF);
			sim.readBinary(Util.getShort(buf, ISO7816.OFFSET_P1), buf, (short)0, len);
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
