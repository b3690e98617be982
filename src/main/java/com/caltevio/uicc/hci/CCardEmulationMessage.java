/*
 * Lets a card emulation listener read the received HCI message and send card emulation commands
 * and events, each by a direct HCINativeMethods call. The receive buffer is the one array held by
 * the HCIMessageManager singleton, which the connectivity and reader message classes also use. The
 * offset and length read from native code locate the received chunk inside that array.
 */
package com.caltevio.uicc.hci;

import uicc.hci.framework.HCIException;
import uicc.hci.services.cardemulation.CardEmulationMessage;

/**
 * 
 * The CardEmulationMessage class provides an interface for retrieving received message data elements
 * and for preparing and sending card emulation commands and events.
 */
public class CCardEmulationMessage implements CardEmulationMessage{
	
	/**
	 * Message instance
	 */
	private HCIMessageManager message;
	
	/**
	 * Construct function
	 */
	public CCardEmulationMessage(){
		// getInstance builds the manager and its buffer from initHciMessage on the first call
		// only, so every later message object gets the same instance.
		message = HCIMessageManager.getInstance();
	}

	@Override
	public void prepareAndSendGetParameterCommand(byte id) throws HCIException {
		HCINativeMethods.prepareAndSendGetCardEmulationParameterCommand(id);
	}

	@Override
	public void prepareAndSendSendDataEvent(byte[] srcData, short offset,
			short length) throws HCIException, NullPointerException,
			ArrayIndexOutOfBoundsException {
		HCINativeMethods.prepareAndSendSendDataEvent(srcData, offset, length);
	}
	@Override
	public boolean selectingMessage() {
		return HCINativeMethods.isSelectingMessage();
	}

	@Override
	public byte getInstruction(){
		return HCINativeMethods.getInstruction();
	}
	
	@Override
	public byte[] getReceiveBuffer(){
		return message.getBuffer();
	}
	
	@Override
	public short getReceiveLength() {
		return HCINativeMethods.getReceiveLength();
	}
	
	@Override
	public short getReceiveOffset() {
		return HCINativeMethods.getReceiveOffset();
	}

	@Override
	public byte getType(){
		return HCINativeMethods.getType();
	}

	@Override
	public boolean isComplete(){
		return HCINativeMethods.isComplete();
	}

	@Override
	public boolean isHeading() {
		return HCINativeMethods.isHeading();
	}

}
