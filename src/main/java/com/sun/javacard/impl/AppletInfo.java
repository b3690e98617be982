/*
 * Pairs an applet class AID with a short install-method address; both are set by the constructor
 * and read back unchanged.
 */
package com.sun.javacard.impl;

import javacard.framework.AID;

public class AppletInfo {
	AID theClassAID;
	short installMethodAddr;

	public AppletInfo(AID aid, short installAddr) {
		theClassAID = aid;
		installMethodAddr = installAddr;
	}

	public AID getAppletAID() {
		return theClassAID;
	}

	/**
	 * Copies theClassAID's bytes into dataBuffer at buffOffset.
	 */
	public byte getAppletAIDByte(byte[] dataBuffer, short buffOffset) {
		return theClassAID.getBytes(dataBuffer, buffOffset);
	}
}
