package com.caltevio.example;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Shareable;
import javacard.framework.SystemException;
import javacard.framework.Util;
import uicc.hci.framework.HCIDevice;
import uicc.hci.framework.HCIException;
import uicc.hci.framework.HCIMessage;
import uicc.hci.framework.HCIService;
import uicc.hci.services.cardemulation.CardEmulationListener;
import uicc.hci.services.cardemulation.CardEmulationMessage;
import uicc.hci.services.connectivity.ConnectivityListener;
import uicc.hci.services.connectivity.ConnectivityService;
import uicc.hci.services.readermode.ReaderListener;
import uicc.hci.services.readermode.ReaderMessage;
import sim.access.SIMSystem;
import sim.access.SIMView;
import uicc.access.fileadministration.AdminFileView;
import uicc.access.fileadministration.AdminFileViewBuilder;
import uicc.system.HandlerBuilder;

import org.globalplatform.Application;
import org.globalplatform.GlobalService;
import org.globalplatform.HTTPAdministration;
import com.caltevio.javacard.globalmgr.GlobalMgr;
import sim.toolkit.MEProfile;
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
 * INS 11-19: the APDU's protocol and block sizes, waitExtension, a global array, the commit
 * capacity, isAppletActive (see processServices; a SystemException answers SW 6Axx).
 * HCI (the applet is its own listener of the three services; an HCIException answers SW 69xx and a
 * SystemException SW 6Axx, xx the reason):
 * INS B0: get the HCI service P1 (2 reader, 3 card emulation, 4 connectivity), register as listener.
 * INS B1: activate the event P2 of the service P1. INS B2: notification status of the event P2 of
 * the service P1 (01 on). INS B3: power mode and availability of the service P1.
 * INS B4: transaction event; data: AID length, AID, parameters. INS B5: connectivity event.
 * INS B6: the command (data) sent to a remote card when reader mode discovers it.
 * INS B7: the last HCI event received and its data (the remote card's response for event 02).
 * INS B8: the parameter P2 of the RF gate to ask for (ANY_GET_PARAMETER, answered as event 01) at
 * the next event of the service P1 (2 reader mode: a remote card discovered; 3 card emulation: a
 * C-APDU, after its answer).
 * In card emulation it answers a C-APDU with its data and 9000 (a SELECT with 9000 alone).
 * The file views (the UICC admin view under the MF and SIMView): INS D0 creates the file whose
 * FCP (TS 102 222) is the data, INS D1 resizes the file the FCP names to its size, INS D2
 * deletes the file whose FID is the data, in the MF; INS D3 reads, through SIMView, the MF's EF
 * whose FID is the data's first two bytes: as many bytes as the third says, at offset P1P2.
 * GlobalPlatform Application: processData keeps what its security domain forwards (the STORE DATA
 * commands after INSTALL [for personalization], header and data); INS A0 answers it back.
 * Toolkit (ETSI TS 102 241), for an instance installed with a menu entry in its toolkit
 * parameters: the menu entry "Example", whose selection sends DISPLAY TEXT "Example"; an
 * unformatted SMS-PP download, answered (post) with its short message, copied through the
 * UICCPlatform volatile array; an update of a file registered by INS C2, which sends DISPLAY TEXT
 * of the file list. INS C0: a HandlerBuilder edit handler with the TLV of tag P1 and the data as
 * value, answered as built. INS C1: 01 if the ME profile has the bit P1, else 00. INS C2: registers
 * EVENT_EXTERNAL_FILE_UPDATE for the file list (TS 102 223) in the data. INS C3: bits of the ME
 * profile; INS C4: the text attribute of a menu entry (a ToolkitException answers SW 69xx).
 * INS 71-9F: the crypto, PIN, biometry and BCD APIs, one command each (see CryptoCalls).
 * GlobalPlatform HTTP administration (Amendment B): INS E0 requests an HTTP administration
 * session through the service (GlobalService, service name 8400) of the applet whose AID (LV)
 * starts the data; the rest of the data is the triggering parameters (81 L 83 L parameters).
 * INS F0-F7: the browser services, one command each (see BrowserCalls).
 */
public class ExampleApplet extends Applet implements Counter, Application, CardEmulationListener,
		ConnectivityListener, ReaderListener, ToolkitInterface {

	/** GlobalPlatform service name of the HTTP administration. */
	private static final short HTTP_ADMINISTRATION = (short)0x8400;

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
	/** The last HCI event: code, data length, data. */
	private final byte[] hciEvent = new byte[(short)66];
	/** The R-APDU of card emulation. */
	private final byte[] hciOut = new byte[(short)66];
	/** The command for a remote card: length, command. */
	private final byte[] remoteCommand = new byte[(short)66];
	/** The RF gate parameter to ask for at the next event of card emulation / reader mode; 0 none. */
	private byte ceParameter;
	private byte readerParameter;
	private AdminFileView adminView;
	private final byte[] personalization = new byte[260];
	private short personalizationLength;
	private CryptoCalls crypto;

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

	public void onCallback(byte event, HCIMessage msg) {
		short len = 0;
		if (msg != null) {
			len = msg.getReceiveLength();
			len = len > (short)64 ? (short)64 : len;
			Util.arrayCopyNonAtomic(msg.getReceiveBuffer(), msg.getReceiveOffset(), hciEvent, (short)2, len);
		}
		hciEvent[0] = event;
		hciEvent[1] = (byte)len;
		if (event == EVENT_ON_SEND_DATA && msg instanceof CardEmulationMessage) {
			short n = (((CardEmulationMessage)msg).selectingMessage() || len < (short)6) ? 0 : (short)(hciEvent[6] & 0xFF);
			n = (short)(n > (short)(len - 5) ? len - 5 : n);
			n = Util.arrayCopyNonAtomic(hciEvent, (short)7, hciOut, (short)0, n < 0 ? 0 : n);
			n = Util.setShort(hciOut, n, ISO7816.SW_NO_ERROR);
			((CardEmulationMessage)msg).prepareAndSendSendDataEvent(hciOut, (short)0, n);
			byte id = ceParameter;
			ceParameter = 0;
			if (id != 0) {
				((CardEmulationMessage)msg).prepareAndSendGetParameterCommand(id);
			}
		} else if (event == EVENT_TARGET_DISCOVERED && msg instanceof ReaderMessage) {
			((ReaderMessage)msg).prepareAndSendWriteXchgDataCommand((byte)1, remoteCommand, (short)1, remoteCommand[0]);
			byte id = readerParameter;
			readerParameter = 0;
			if (id != 0) {
				((ReaderMessage)msg).prepareAndSendGetParameterCommand(id);
			}
		}
	}

	private short processHCI(APDU apdu, byte[] buf) {
		if (buf[ISO7816.OFFSET_INS] == (byte)0xB3) {
			buf[1] = HCIDevice.isHCIServiceAvailable(buf[ISO7816.OFFSET_P1]);
			buf[0] = HCIDevice.getPowerMode();
			return 2;
		}
		HCIService svc = HCIDevice.getHCIService(buf[ISO7816.OFFSET_P1]);
		if (svc == null) {
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		}
		short off = ISO7816.OFFSET_CDATA;
		switch (buf[ISO7816.OFFSET_INS]) {
		case (byte)0xB0:
			svc.register(this);
			return 0;
		case (byte)0xB1:
			svc.activateEvent(buf[ISO7816.OFFSET_P2]);
			return 0;
		case (byte)0xB2:
			buf[0] = (byte)(svc.getEventNotificationStatus(buf[ISO7816.OFFSET_P2]) ? 1 : 0);
			return 1;
		case (byte)0xB4:
			short lc = apdu.setIncomingAndReceive();
			((ConnectivityService)svc).prepareAndSendTransactionEvent(buf, (short)(off + 1), buf[off],
					buf, (short)(off + 1 + buf[off]), (short)(lc - 1 - buf[off]));
			return 0;
		case (byte)0xB5:
			((ConnectivityService)svc).prepareAndSendConnectivityEvent();
			return 0;
		}
		return 0;
	}

	/**
	 * INS 11: the APDU's protocol; INS 13, 15: its incoming and outgoing block sizes; INS 16: P1
	 * requests for more time; INS 17: a global array of the type P1 and length P2, whether it is
	 * transient; INS 18: the maximum commit capacity and the unused one once the data is written
	 * to a persistent array in a transaction (then aborted); INS 19: 01 if the applet whose AID
	 * is the data is active on a channel, else 00. (80 12 and 80 14 are FETCH and TERMINAL RESPONSE.)
	 * INS C3: the bits P1 to P2 of the ME profile (MEProfile.getValue). INS C4: the text attribute
	 * (TS 102 223 text formatting) of the menu entry P1 is the data, for the next SET UP MENU.
	 */
	private short processServices(APDU apdu, byte[] buf) {
		switch (buf[ISO7816.OFFSET_INS]) {
		case (byte)0xC3:
			return Util.setShort(buf, (short)0, MEProfile.getValue((short)(buf[ISO7816.OFFSET_P1] & 0xFF),
					(short)(buf[ISO7816.OFFSET_P2] & 0xFF)));
		case (byte)0xC4:
			ToolkitRegistrySystem.getEntry().setMenuEntryTextAttribute(buf[ISO7816.OFFSET_P1], buf,
					ISO7816.OFFSET_CDATA, apdu.setIncomingAndReceive());
			return 0;
		case 0x11:
			buf[0] = APDU.getProtocol();
			return 1;
		case 0x13:
			return Util.setShort(buf, (short)0, APDU.getInBlockSize());
		case 0x15:
			return Util.setShort(buf, (short)0, APDU.getOutBlockSize());
		case 0x16:
			for (byte i = 0; i < buf[ISO7816.OFFSET_P1]; i++) {
				APDU.waitExtension();
			}
			return 0;
		case 0x17:
			buf[0] = JCSystem.isTransient(JCSystem.makeGlobalArray(buf[ISO7816.OFFSET_P1],
					(short)(buf[ISO7816.OFFSET_P2] & 0xFF)));
			return 1;
		case 0x18:
			short lc = apdu.setIncomingAndReceive();
			JCSystem.beginTransaction();
			Util.arrayCopy(buf, ISO7816.OFFSET_CDATA, personalization, (short)0, lc);
			short unused = JCSystem.getUnusedCommitCapacity();
			JCSystem.abortTransaction();
			Util.setShort(buf, (short)0, JCSystem.getMaxCommitCapacity());
			return Util.setShort(buf, (short)2, unused);
		case 0x19:
			apdu.setIncomingAndReceive();
			buf[0] = JCSystem.isAppletActive(JCSystem.lookupAID(buf, ISO7816.OFFSET_CDATA, buf[ISO7816.OFFSET_LC])) ? (byte)1 : (byte)0;
			return 1;
		}
		ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
		return 0;
	}

	public void processData(byte[] baBuffer, short sOffset, short sLength) {
		personalizationLength = Util.arrayCopy(baBuffer, sOffset, personalization, (short)0, sLength);
	}

	public void process(APDU apdu) {
		if (selectingApplet()) {
			return;
		}
		byte[] buf = apdu.getBuffer();
		short len = 0;
		byte ins = buf[ISO7816.OFFSET_INS];
		if ((ins & 0xFF) >= 0x71 && (ins & 0xFF) <= 0x9F) {
			if (crypto == null) {
				crypto = new CryptoCalls();
			}
			apdu.setOutgoingAndSend((short)0, crypto.process(apdu));
			return;
		}
		if ((ins & 0xF8) == 0xF0) {
			apdu.setOutgoingAndSend((short)0, BrowserCalls.process(apdu));
			return;
		}
		boolean hci = ins >= (byte)0xB0 && ins <= (byte)0xB5;
		if (hci || (ins >= 0x11 && ins <= 0x19) || ins == (byte)0xC3 || ins == (byte)0xC4) {
			try {
				len = hci ? processHCI(apdu, buf) : processServices(apdu, buf);
			} catch (HCIException e) {
				ISOException.throwIt((short)(0x6900 | e.getReason()));
			} catch (ToolkitException e) {
				ISOException.throwIt((short)(0x6900 | e.getReason()));
			} catch (SystemException e) {
				ISOException.throwIt((short)(0x6A00 | e.getReason()));
			}
			apdu.setOutgoingAndSend((short)0, len);
			return;
		}
		switch (ins) {
		case (byte)0xB6:
			short cmdLen = apdu.setIncomingAndReceive();
			if (cmdLen > (short)(remoteCommand.length - 1)) {
				ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
			}
			remoteCommand[0] = (byte)cmdLen;
			Util.arrayCopy(buf, ISO7816.OFFSET_CDATA, remoteCommand, (short)1, remoteCommand[0]);
			break;
		case (byte)0xB8:
			if (buf[ISO7816.OFFSET_P1] == 2) {
				readerParameter = buf[ISO7816.OFFSET_P2];
			} else {
				ceParameter = buf[ISO7816.OFFSET_P2];
			}
			break;
		case (byte)0xB7:
			len = Util.arrayCopyNonAtomic(hciEvent, (short)0, buf, (short)0, (short)(2 + hciEvent[1]));
			break;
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
		case (byte)0xA0:
			len = Util.arrayCopyNonAtomic(personalization, (short)0, buf, (short)0, personalizationLength);
			break;
		case (byte)0xC0:
			lc = apdu.setIncomingAndReceive();
			ViewHandler h = HandlerBuilder.buildTLVHandler(HandlerBuilder.EDIT_HANDLER, (short)64);
			((EditHandler)h).appendTLV(buf[ISO7816.OFFSET_P1], buf, ISO7816.OFFSET_CDATA, lc);
			len = h.copy(buf, (short)0, h.getLength());
			break;
		case (byte)0xC1:
			buf[0] = MEProfile.check(buf[ISO7816.OFFSET_P1]) ? (byte)1 : (byte)0;
			len = 1;
			break;
		case (byte)0xE0:
			// data: the AID (LV) of the applet giving the HTTP administration service, then its
			// triggering parameters (81 L 83 L parameters)
			lc = apdu.setIncomingAndReceive();
			AID provider = JCSystem.lookupAID(buf, (short)(ISO7816.OFFSET_CDATA + 1), buf[ISO7816.OFFSET_CDATA]);
			Shareable provided = provider == null ? null : JCSystem.getAppletShareableInterfaceObject(provider, (byte)0);
			if (!(provided instanceof GlobalService)) {
				ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
			}
			GlobalService service = (GlobalService)provided;
			short off = (short)(ISO7816.OFFSET_CDATA + 1 + buf[ISO7816.OFFSET_CDATA]);
			((HTTPAdministration)service.getServiceInterface(GlobalMgr.getRegistryEntry(JCSystem.getAID()),
					HTTP_ADMINISTRATION, null, (short)0, (short)0))
					.requestHTTPAdministrationSession(buf, off, (short)(ISO7816.OFFSET_CDATA + lc - off));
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
