package com.sun.javacard.impl;

import com.caltevio.remote.tls.BipException;
import com.caltevio.remote.tls.TLSException;
import com.caltevio.javacard.globalmgr.GlobalMgr;
import com.sun.javacard.installer.Installer;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.APDUException;
import javacard.framework.Applet;
import javacard.framework.CardException;
import javacard.framework.CardRuntimeException;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.MultiSelectable;
import javacard.framework.PINException;
import javacard.framework.SystemException;
import javacard.framework.TransactionException;
import javacard.framework.Util;
import javacard.security.CryptoException;
import lorvozo.biometry.BioException;
import sim.access.SIMViewException;
import uicc.access.UICCException;
import uicc.access.fileadministration.AdminException;
import uicc.hci.framework.HCIException;

/**
 * The Java Card runtime's entry: the VM calls powerUp() at each power-up and process() for each
 * command APDU. The first power-up of the card's life initializes the runtime and creates the
 * applets of the card profile; each power-up then clears the CLEAR_ON_RESET transients and selects
 * on the basic channel the applet implicitly selectable there, else the default applet. process()
 * handles SELECT by AID and MANAGE CHANNEL and hands every other command to the applet selected on
 * the command's logical channel.
 */
public class Dispatcher {

	/** Context number of a channel with no applet selected. */
	static final byte NO_CONTEXT = (byte)127;
	/** Context number that closes a channel. */
	static final byte CLOSED = AppletMgr.APP_NULL;
	static final byte MAX_CHANNELS = 4;
	/** Implicit selection: the contact interface bit of install parameter CF. */
	private static final byte CONTACT = (byte)0x40;

	private static final short PROFILE_PACKAGE = (short)0x0100;
	private static final short PROFILE_APPLET = (short)0x0200;

	/** Set at the end of the first power-up: the card is initialized once for its life. */
	private static boolean cardInitialized;
	private static APDU theAPDU;

	/**
	 * Power-up: card initialization at the first one; at each one, CLEAR_ON_RESET transients
	 * cleared and the applet implicitly selectable on channel 0, else the default applet, selected
	 * there.
	 */
	public static void powerUp() {
		if (!cardInitialized) {
			initCard();
			cardInitialized = true;
		}
		NativeMethods.clearTransientObjs((byte)0, (byte)1);
		byte appID = implicitApplet((byte)0);
		if (appID == AppletMgr.APP_NULL) {
			appID = defaultApplet();
		}
		if (appID != AppletMgr.APP_NULL && selectOn((byte)0, appID, false)) {
			NativeMethods.setChannelContext((byte)0, appID, false);
		}
		NativeMethods.setCurrentSpace((byte)1);
	}

	private static void initCard() {
		NativeMethods.setCurrentSpace((byte)1);
		AppletMgr.init();
		// the system instance of each exception class, the base classes' first
		new CardRuntimeException((short)0);
		new CardException((short)0);
		new ISOException((short)0);
		new SystemException((short)0);
		new TransactionException((short)0);
		new APDUException((short)0);
		new PINException((short)0);
		new CryptoException((short)0);
		new BioException((short)0);
		new uicc.toolkit.ToolkitException((short)0);
		new sim.toolkit.ToolkitException((short)0);
		new UICCException((short)0);
		new SIMViewException((short)0);
		new AdminException((short)0);
		new HCIException((short)0);
		new BipException((short)0);
		new TLSException((short)0);
		theAPDU = JCSystem.initRuntime(new PrivAccess());
		Installer.getInstance();
		// the toolkit handlers' first call makes each one
		uicc.toolkit.EnvelopeHandlerSystem.getTheHandler();
		uicc.toolkit.EnvelopeResponseHandlerSystem.getTheHandler();
		uicc.toolkit.ProactiveHandlerSystem.getTheHandler();
		uicc.toolkit.ProactiveResponseHandlerSystem.getTheHandler();
		sim.toolkit.EnvelopeHandler.getTheHandler();
		sim.toolkit.EnvelopeResponseHandler.getTheHandler();
		sim.toolkit.ProactiveHandler.getTheHandler();
		sim.toolkit.ProactiveResponseHandler.getTheHandler();
		byte[] rec = new byte[(short)256];
		for (short n = 1; NativeMethods.getCardProfile(rec, (short)(PROFILE_PACKAGE | n)) != 0; n++) {
			registerROMPackage(rec);
		}
		for (short n = 1; NativeMethods.getCardProfile(rec, (short)(PROFILE_APPLET | n)) != 0; n++) {
			createROMApplet(rec);
		}
		NativeMethods.setCardInitialized();
	}

	/**
	 * Enters a ROM package in the package table from a card profile record: [package AID LV]
	 * [number of classes] then, per applet class, [class AID LV][install method address]; then
	 * [minor version][major version].
	 */
	private static void registerROMPackage(byte[] rec) {
		PackageMgr.reset();
		short off = (short)(1 + rec[0]);
		byte classes = rec[off++];
		for (byte i = 0; i < classes; i++) {
			AID classAID = new AID(rec, (short)(off + 1), rec[off]);
			off = (short)(off + 1 + rec[off]);
			PackageMgr.g_newPackage.addAppletInfo(new AppletInfo(classAID, Util.getShort(rec, off)));
			off += 2;
		}
		PackageMgr.g_newPackage.setPackageInfo(rec, (short)1, rec[0], rec[off], rec[(short)(off + 1)]);
		PackageMgr.commit();
	}

	/**
	 * Creates an applet from a card profile record: [class AID LV][package AID LV][instance AID
	 * LV][privileges x3][install parameters LV], through AppletMgr.createApplet as INSTALL does.
	 * Install parameters that start with tag C9 are in the GlobalPlatform form: C9 (the applet's
	 * parameters) and then EA (its toolkit parameters).
	 */
	private static void createROMApplet(byte[] rec) {
		short classOff = 0;
		short pkgOff = (short)(classOff + 1 + rec[classOff]);
		short instOff = (short)(pkgOff + 1 + rec[pkgOff]);
		short privOff = (short)(instOff + 1 + rec[instOff]);
		short paramOff = (short)(privOff + 3);
		short toolkitOff = 0;
		short toolkitLen = 0;
		// the C9 parameters, kept apart: the applet's creation reuses the record's buffer
		byte[] c9 = null;
		if (rec[paramOff] > 2 && rec[(short)(paramOff + 1)] == (byte)0xC9) {
			c9 = new byte[(short)(rec[(short)(paramOff + 2)] & 0xFF)];
			Util.arrayCopyNonAtomic(rec, (short)(paramOff + 3), c9, (short)0, (short)c9.length);
		}
		if (rec[paramOff] > 2 && rec[(short)(paramOff + 1)] == (byte)0xC9) {
			short eaOff = (short)(paramOff + 3 + rec[(short)(paramOff + 2)]);
			if (eaOff < (short)(paramOff + rec[paramOff]) && rec[eaOff] == (byte)0xEA) {
				toolkitOff = (short)(eaOff + 2);
				toolkitLen = rec[(short)(eaOff + 1)];
				AppletMgr.appletMgrVars[AppletMgr.OFFSET_TOOLKIT_PARAMS_RECEIVED] = AppletMgr.TOOLKIT_PARAMS_RECEIVED;
			}
			paramOff = (short)(paramOff + 2);
		}
		byte[] privilege = new byte[(short)3];
		Util.arrayCopyNonAtomic(rec, privOff, privilege, (short)0, (short)3);
		byte pkgID = PackageMgr.findPkgID(rec, (short)(pkgOff + 1), rec[pkgOff]);
		Util.arrayCopyNonAtomic(rec, (short)(instOff + 1), AppletMgr.appletMgrVars, (short)0, rec[instOff]);
		AppletMgr.appletMgrVars[AppletMgr.OFFSET_APP_BEING_INSTALLED_AID_LEN] = rec[instOff];
		byte appID = AppletMgr.createApplet(false, rec, instOff, (short)(1 + rec[instOff]),
				paramOff, (short)(1 + rec[paramOff]), (short)(classOff + 1), rec[classOff],
				privilege, PackageMgr.getPkgContext(pkgID), false, PackageMgr.getSecurityDomain(pkgID),
				(byte)0, (short)0, (byte)1,
				toolkitOff, toolkitLen, (byte)0xEA);
		AppletMgr.appletMgrVars[AppletMgr.OFFSET_TOOLKIT_PARAMS_RECEIVED] = AppletMgr.NO_TOOLKIT_PARAMS_RECEIVED;
		GlobalMgr.registryEntryAdd(appID, true);
		if ((privilege[0] & (byte)0x80) != 0 && c9 != null) {
			securityDomainParameters(appID, c9, (short)0, (short)c9.length);
		}
		// made selectable, as INSTALL [for install and make selectable] does
		if (AppletMgr.getAppState(appID) == (byte)0x03) {
			AppletMgr.setAppState(appID, (byte)0x07);
		}
		if ((privilege[0] & (byte)0x04) == (byte)0x04) {
			AppletMgr.setDefaultSelected(appID);
		}
	}

	/**
	 * Takes a security domain's C9 parameters of the card profile into its registry entry, as
	 * INSTALL does: 81 (a secure channel protocol and its option) and 85 (the administration
	 * session parameters, GlobalPlatform Amendment B: 84, 85, 86, 89).
	 */
	private static void securityDomainParameters(byte appID, byte[] rec, short off, short len) {
		short end = (short)(off + len);
		while (off < end) {
			byte tag = rec[off];
			short l = (short)(rec[(short)(off + 1)] & 0xFF);
			if (tag == (byte)0x81 && l == 2) {
				GlobalMgr.getRegistryEntry(appID).setSCP(rec[(short)(off + 2)], rec[(short)(off + 3)]);
			} else if (tag == (byte)0x85) {
				GlobalMgr.getRegistryEntry(appID).setAdminSessionParam(rec, (short)(off + 2), l);
			}
			off = (short)(off + 2 + l);
		}
	}

	/**
	 * The applet implicitly selectable on the contact channel (install parameter CF), if it is in a
	 * selectable life cycle state; else APP_NULL.
	 */
	private static byte implicitApplet(byte channel) {
		byte appID = NativeMethods.getImplicitSelectedAppIndex(CONTACT, channel);
		return appID != AppletMgr.APP_NULL && (AppletMgr.getAppState(appID) & (byte)0x87) == (byte)0x07
				? appID : AppletMgr.APP_NULL;
	}

	/** The applet with the Card Reset (default selected) privilege, or APP_NULL. */
	private static byte defaultApplet() {
		return AppletMgr.indexHasThePriv((byte)0, (byte)0x04, (byte)0, false);
	}

	/**
	 * Processes the command APDU in the APDU buffer and returns its status word; response data
	 * is sent through the APDU.
	 */
	public static short process() {
		byte[] buf = theAPDU.getBuffer();
		short sw = ISO7816.SW_NO_ERROR;
		try {
			byte channel = APDU.getCLAChannel();
			if (channel >= MAX_CHANNELS || NativeMethods.getChannelContext(channel) == CLOSED) {
				ISOException.throwIt((short)0x6881);
			}
			boolean interindustry = (buf[ISO7816.OFFSET_CLA] & (byte)0x80) == 0;
			if (interindustry && buf[ISO7816.OFFSET_INS] == (byte)0xA4 && buf[ISO7816.OFFSET_P1] == (byte)0x04) {
				select(channel, buf);
			} else if (interindustry && buf[ISO7816.OFFSET_INS] == (byte)0x70) {
				manageChannel(channel, buf);
			} else {
				byte appID = NativeMethods.getChannelContext(channel);
				if (appID == NO_CONTEXT) {
					ISOException.throwIt(ISO7816.SW_COMMAND_NOT_ALLOWED);
				}
				callProcess(appID, false);
			}
		} catch (ISOException e) {
			sw = e.getReason();
		} catch (Throwable t) {
			sw = ISO7816.SW_UNKNOWN;
		} finally {
			if (JCSystem.getTransactionDepth() != 0) {
				JCSystem.abortTransaction();
			}
			NativeMethods.setCurrentSpace((byte)1);
		}
		if (PrivAccess.gcRequestedFlag == (byte)1) {
			// object deletion requested by an applet: done once its command is over
			if (GarbageCollector.markObjects(false)) {
				GarbageCollector.doGC();
			}
			PrivAccess.setGCRequestedFlag((byte)0);
		}
		return sw;
	}

	/** SELECT by AID: deselects the applet on the channel, selects the one found, calls its process. */
	private static void select(byte channel, byte[] buf) {
		byte appID = AppletMgr.findApplet(buf, ISO7816.OFFSET_CDATA, buf[ISO7816.OFFSET_LC]);
		// only an applet in a selectable life cycle state (SELECTABLE bits set, not locked)
		if (appID == AppletMgr.APP_NULL || AppletMgr.getAppletInstance(appID) == null
				|| (AppletMgr.getAppState(appID) & (byte)0x87) != (byte)0x07) {
			ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
		}
		deselect(channel);
		boolean activeElsewhere = isActive(appID);
		if (activeElsewhere && !(AppletMgr.getAppletInstance(appID) instanceof MultiSelectable)) {
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		}
		if (!selectOn(channel, appID, activeElsewhere)) {
			ISOException.throwIt(ISO7816.SW_APPLET_SELECT_FAILED);
		}
		NativeMethods.setChannelContext(channel, appID, activeElsewhere);
		callProcess(appID, true);
	}

	/** Calls the applet's select method in its context; true when it accepts. */
	private static boolean selectOn(byte channel, byte appID, boolean activeElsewhere) {
		Applet applet = AppletMgr.getAppletInstance(appID);
		NativeMethods.setCurrentSpace(appID);
		try {
			if (applet instanceof MultiSelectable) {
				return ((MultiSelectable)applet).select(activeElsewhere);
			}
			return applet.select();
		} catch (Throwable t) {
			// an exception thrown by the applet's select counts as a refusal
			return false;
		} finally {
			NativeMethods.setCurrentSpace((byte)1);
		}
	}

	/** Deselects the applet selected on the channel, if any, and clears its transients. */
	private static void deselect(byte channel) {
		byte appID = NativeMethods.getChannelContext(channel);
		if (appID == NO_CONTEXT || appID == CLOSED) {
			return;
		}
		NativeMethods.setChannelContext(channel, NO_CONTEXT, false);
		boolean stillActive = isActive(appID);
		Applet applet = AppletMgr.getAppletInstance(appID);
		NativeMethods.setCurrentSpace(appID);
		try {
			if (applet instanceof MultiSelectable) {
				((MultiSelectable)applet).deselect(stillActive);
			} else {
				applet.deselect();
			}
		} catch (Throwable t) {
			// the deselection goes on whatever the applet throws
		} finally {
			NativeMethods.setCurrentSpace((byte)1);
		}
		if (!stillActive) {
			NativeMethods.clearTransientObjs(channel, (byte)2);
		}
	}

	private static boolean isActive(byte appID) {
		for (byte ch = 0; ch < MAX_CHANNELS; ch++) {
			if (NativeMethods.getChannelContext(ch) == appID) {
				return true;
			}
		}
		return false;
	}

	private static void callProcess(byte appID, boolean selecting) {
		PrivAccess.setSelectingApplet(selecting);
		NativeMethods.setCurrentSpace(appID);
		try {
			AppletMgr.getAppletInstance(appID).process(theAPDU);
		} finally {
			PrivAccess.setSelectingApplet(false);
		}
	}

	/**
	 * MANAGE CHANNEL: P1 00 opens the channel in P2 (00: the first free one, returned in the
	 * response) and selects there the applet implicitly selectable on it, else the default applet
	 * (from channel 0) or the applet of the channel the command came on; P1 80 closes the channel
	 * in P2.
	 */
	private static void manageChannel(byte channel, byte[] buf) {
		byte p1 = buf[ISO7816.OFFSET_P1];
		byte p2 = buf[ISO7816.OFFSET_P2];
		if (p1 == (byte)0x80) {
			if (p2 == 0 || p2 >= MAX_CHANNELS || NativeMethods.getChannelContext(p2) == CLOSED) {
				ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
			}
			deselect(p2);
			NativeMethods.setChannelContext(p2, CLOSED, false);
			return;
		}
		if (p1 != 0) {
			ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
		}
		byte newChannel = p2;
		if (p2 == 0) {
			for (newChannel = 1; newChannel < MAX_CHANNELS
					&& NativeMethods.getChannelContext(newChannel) != CLOSED; newChannel++);
		}
		if (newChannel >= MAX_CHANNELS || NativeMethods.getChannelContext(newChannel) != CLOSED) {
			ISOException.throwIt((short)0x6A81);
		}
		NativeMethods.setChannelContext(newChannel, NO_CONTEXT, false);
		byte appID = implicitApplet(newChannel);
		if (appID == AppletMgr.APP_NULL) {
			appID = (channel == 0) ? defaultApplet() : NativeMethods.getChannelContext(channel);
		}
		if (appID != AppletMgr.APP_NULL && appID != NO_CONTEXT) {
			boolean activeElsewhere = isActive(appID);
			if ((!activeElsewhere || AppletMgr.getAppletInstance(appID) instanceof MultiSelectable)
					&& selectOn(newChannel, appID, activeElsewhere)) {
				NativeMethods.setChannelContext(newChannel, appID, activeElsewhere);
			}
		}
		if (p2 == 0) {
			buf[0] = newChannel;
			theAPDU.setOutgoingAndSend((short)0, (short)1);
		}
	}
}
