/*
 * Shareable interface through which other applets reach a remote manager applet across the
 * firewall: toolkit setup and event handling, admin session start and parameters, APDU processing,
 * SMS TPDU input, key version lookup, removeSD and admin parameter access.
 */
package com.caltevio.uicc.ext;

import javacard.framework.APDU;
import javacard.framework.ISOException;
import javacard.framework.Shareable;

public interface RemoteManagerAppletInteface extends Shareable {
	public void initToolkitEntry();
														
	public boolean checkTimerInTP();
	
	public void get_configuration();

	public void processToolkit(short event);

	public void startAdminSession(byte gp_enabled);

	public void process(APDU apdu) throws ISOException;

	public void setAdminSessionParam(byte param_id, byte[] buffer, short offset,short length);

	public void setSmsTPDU(byte[] tpdu, short sw_offset, short rapdu_offset);

	public short getKeyVerKeyId();

	public void removeSD();
	
	public byte[] getAdminPamam();
	
}
