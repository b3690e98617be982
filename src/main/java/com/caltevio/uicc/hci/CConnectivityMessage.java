/*
 * Gives a connectivity listener read access to the received HCI message. The buffer is the one
 * shared through the HCIMessageManager singleton, and the instruction, type, offset, length and
 * flags are read from HCINativeMethods on each call, so they describe whichever message is
 * current.
 */
package com.caltevio.uicc.hci;

import uicc.hci.services.connectivity.ConnectivityMessage;

/**
 * 
 * Connectivity message giving access to the data of the received HCI message.
 * 
 */
public class CConnectivityMessage implements ConnectivityMessage{
	
	/**
	 * HCI message instance
	 */
	private HCIMessageManager message;
	
	/**
	 * Construct function 
	 */
	public CConnectivityMessage() {
	   message = HCIMessageManager.getInstance();
	}

	@Override
	public byte getInstruction() {
		return HCINativeMethods.getInstruction();
	}

	@Override
	public byte[] getReceiveBuffer() {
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
	public byte getType() {
		return HCINativeMethods.getType();
	}

	@Override
	public boolean isComplete() {
		return HCINativeMethods.isComplete();
	}

	@Override
	public boolean isHeading() {
		return HCINativeMethods.isHeading();
	}

}
