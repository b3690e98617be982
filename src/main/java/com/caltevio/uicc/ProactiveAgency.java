/*
 * Builds and sends proactive commands by passing each call straight to UICCNativeMethods. The
 * constructor points the inherited TLV methods at TLV_BUFFER_FOR_PROACTIVE, so appends made
 * through TLVManager use that identifier.
 */
package com.caltevio.uicc;

import uicc.toolkit.ProactiveHandler;
import uicc.toolkit.ToolkitException;

public class ProactiveAgency extends TLVManager implements ProactiveHandler {

	public ProactiveAgency() {
		// Sets the inherited identifier to 0x12; without this the TLVManager methods would pass 0.
		super.setTLVBufferIdentifier(TLV_BUFFER_FOR_PROACTIVE);
	}
	
	/**
	 * init and the initXxx helpers pass their arguments to native code without the buffer
	 * identifier; send returns the native result byte unchanged.
	 */
	public void init(byte commandType, byte commandQualifier,
			byte deviceDestination) {
		UICCNativeMethods.init(commandType, commandQualifier, deviceDestination);
	}

	
	public byte send() throws ToolkitException {
		return UICCNativeMethods.send();
	}

	
	public void initDisplayText(byte textQualifier, byte dcs,
			byte[] text, short offset, short length)
			throws NullPointerException, ArrayIndexOutOfBoundsException,
			ToolkitException {
		UICCNativeMethods.initDisplayText(textQualifier, dcs, text, offset, length);
	}

	
	public void initGetInkey(byte textQualifier, byte dcs, byte[] text,
			short offset, short length) throws NullPointerException,
			ArrayIndexOutOfBoundsException, ToolkitException {
		UICCNativeMethods.initGetInkey(textQualifier, dcs, text, offset, length);
	}

	
	public void initGetInput(byte qualifier, byte dcs, byte[] text,
			short offset, short length, short minRspLength, short maxRspLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException,
			ToolkitException {
		UICCNativeMethods.initGetInput(qualifier, dcs, text, offset, length, minRspLength, maxRspLength);
	}

	public void initCloseChannel(byte channel) {
		UICCNativeMethods.initCloseChannel(channel);
	}

	public void initMoreTime() {
		UICCNativeMethods.initMoreTime();
	}
}
