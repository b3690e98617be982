package com.caltevio.example;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

import com.caltevio.uicc.ext.Browser;

/**
 * The example applet's calls of the browser services (com.caltevio.uicc.ext.Browser), one
 * command each; the response starts at offset 0 of the APDU buffer.
 * INS F0: PIN command (ETSI TS 102 221) P1 (its INS) on the key reference P2, data the PIN data;
 * answers its status word. INS F1: the KID of the key version P1. INS F2: the command packet of
 * the data (ETSI TS 102 225) secured; INS F3: the status of its verification, then the packet
 * deciphered. INS F4: the 3DES MAC of the data after the TAR (3 bytes) with the KID P1. INS F5:
 * 3DES of the data after the TAR with the KIc P1, P2 2 encrypt, 1 decrypt. INS F6: the proactive
 * command of the data sent as DISPLAY TEXT. INS F7: the WFRS status, first set to P2 if P1 is 1.
 */
final class BrowserCalls {

	private static final byte[] tar = new byte[3];

	private BrowserCalls() {
	}

	static short process(APDU apdu) {
		byte[] buf = apdu.getBuffer();
		byte ins = buf[ISO7816.OFFSET_INS];
		byte p1 = buf[ISO7816.OFFSET_P1];
		byte p2 = buf[ISO7816.OFFSET_P2];
		if (ins == (byte)0xF1) {
			return Browser.getKID(p1, buf);
		}
		if (ins == (byte)0xF7) {
			if (p1 == 1) {
				Browser.setWFRSStatus(p2);
			}
			buf[0] = Browser.getWFRSStatus();
			return 1;
		}
		short lc = apdu.setIncomingAndReceive();
		short data = (short)(ISO7816.OFFSET_CDATA + 3);
		Util.arrayCopyNonAtomic(buf, ISO7816.OFFSET_CDATA, tar, (short)0, (short)3);
		switch (ins) {
		case (byte)0xF4:
			return Browser.getTDESMAC8(p1, tar, buf, data, (short)(lc - 3), buf, (short)0, (short)8);
		case (byte)0xF5:
			if (p2 == 2) {
				return Browser.TDESEncryption(p1, tar, buf, data, (short)(lc - 3), buf, (short)0, (short)(lc - 3));
			}
			return Browser.TDESDecryption(p1, tar, buf, data, (short)(lc - 3), buf, (short)0, (short)(lc - 3));
		}
		Util.arrayCopyNonAtomic(buf, ISO7816.OFFSET_CDATA, buf, (short)0, lc);
		switch (ins) {
		case (byte)0xF0:
			short sw = Browser.PIN_process(p1, p2, buf, (byte)lc);
			if (sw != ISO7816.SW_NO_ERROR) {
				ISOException.throwIt(sw);
			}
			return 0;
		case (byte)0xF2:
			return Browser.makeSecureCmdPacket(buf, lc);
		case (byte)0xF3:
			byte status = (byte)Browser.verifySecureCmdPacket(buf, lc);
			Util.arrayCopyNonAtomic(buf, (short)0, buf, (short)1, lc);
			buf[0] = status;
			return (short)(lc + 1);
		default:
			Browser.sendDisplayText(buf, lc);
			return 0;
		}
	}
}
