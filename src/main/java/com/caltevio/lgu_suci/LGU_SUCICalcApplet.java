/*
 * Registers itself as the SUCI calculator when constructed and deregisters on uninstall. getSUCI
 * returns 0 without writing to the buffer, and process accepts every APDU without doing anything.
 */
package com.caltevio.lgu_suci;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.AppletEvent;
import javacard.framework.ISOException;
import javacard.framework.Shareable;

import uicc.usim.suci.SUCICalculator;
import uicc.usim.suci.SUCIRegistry;

public class LGU_SUCICalcApplet extends Applet implements SUCICalculator,AppletEvent{

	public LGU_SUCICalcApplet(byte[] bArray, short bOffset, byte bLength) {
		SUCIRegistry.registerSUCICalculator(this);
	}
	
	public static void install(byte[] bArray, short bOffset, byte bLength) {
		new LGU_SUCICalcApplet(bArray, bOffset, bLength).register();
	}

	public short getSUCI(byte[] buffer, short bOffset, short bLength) {
		return 0;
	}

	public void process(APDU apdu) throws ISOException {
	}

	@Override
	public void uninstall() {
		SUCIRegistry.deregisterSUCICalculator(this);
	}

	/**
	 * Returns this same object for any client AID and parameter.
	 */
	public Shareable getShareableInterfaceObject(AID clientAID, byte parameter) {
		return this;
	}
}
