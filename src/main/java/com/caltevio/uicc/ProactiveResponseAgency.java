/*
 * Reads a proactive response through native calls, with the inherited TLV methods pointed at
 * TLV_BUFFER_FOR_PROACTIVE_RESPONSE (0x13) by the constructor. Each getter and copy returns the
 * native result unchanged and keeps no state beyond the inherited identifier.
 */
package com.caltevio.uicc;

import uicc.toolkit.ProactiveResponseHandler;
import uicc.toolkit.ToolkitException;

public class ProactiveResponseAgency extends TLVManager implements
		ProactiveResponseHandler {

	public ProactiveResponseAgency() {
		super.setTLVBufferIdentifier(TLV_BUFFER_FOR_PROACTIVE_RESPONSE);
	}
	
	/**
	 * The general result and the additional-information getters pass no buffer identifier to
	 * native code.
	 */
	public byte getGeneralResult() throws ToolkitException {
		return UICCNativeMethods.getGeneralResult();
	}

	
	public short getAdditionalInformationLength() throws ToolkitException {
		return UICCNativeMethods.getAdditionalInformationLength();
	}

	
	public short copyAdditionalInformation(byte[] buffer, short offset,
			short length) throws NullPointerException,
			ArrayIndexOutOfBoundsException, ToolkitException {
		return UICCNativeMethods.copyAdditionalInformation(buffer, offset, length);
	}

	
	public byte getItemIdentifier() throws ToolkitException {
		// getItemIdentifier, getChannelIdentifier and getChannelStatus pass
		// this.TLVBufferIdentifier to native code; the other response methods here pass no
		// identifier.
		return UICCNativeMethods.getItemIdentifier(this.TLVBufferIdentifier);
	}

	
	public short getTextStringLength() throws ToolkitException {
		return UICCNativeMethods.getTextStringLength();
	}

	
	public byte getTextStringCodingScheme() throws ToolkitException {
		return UICCNativeMethods.getTextStringCodingScheme();
	}

	
	public short copyTextString(byte[] buffer, short offset)
			throws NullPointerException, ArrayIndexOutOfBoundsException,
			ToolkitException {
		return UICCNativeMethods.copyTextString(buffer, offset);
	}

	
	public byte getChannelIdentifier() throws ToolkitException {
		return UICCNativeMethods.getChannelIdentifier(this.TLVBufferIdentifier);
	}

	
	public short getChannelStatus(byte channelIdentifier) throws ToolkitException {
		return UICCNativeMethods.getChannelStatus(this.TLVBufferIdentifier, channelIdentifier);
	}

	
	public short copyChannelData(byte[] dstBuffer, short dstOffset, short dataLen)
			throws NullPointerException, ArrayIndexOutOfBoundsException,
			ToolkitException {
		return UICCNativeMethods.copyChannelData(dstBuffer, dstOffset, dataLen);
	}

	
}
