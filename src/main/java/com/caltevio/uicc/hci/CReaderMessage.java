package com.caltevio.uicc.hci;

import com.caltevio.javacard.globalmgr.GlobalMgr;
import com.caltevio.javacard.globalmgr.GlobalPlatformRegistryEntry;
import com.sun.javacard.impl.PrivAccess;

import javacard.framework.SystemException;

import uicc.hci.framework.HCIException;
import uicc.hci.services.readermode.ReaderMessage;

/**
 * Reader mode message giving access to the data of the received HCI message,
 * and used to send reader mode commands.
 *
 */
public class CReaderMessage implements ReaderMessage{
	
	/**
	 * HCI message instance
	 */
	private HCIMessageManager message;
	
	/**
	 * Construct function 
	 */
	public CReaderMessage() {
		message = HCIMessageManager.getInstance();
	}
	
	/**
	 * Checks the parameter id according to the current RF type (0x01..0x06 for 
	 * RF type 19, 0x01..0x05 for RF type 17); other RF types send nothing.
	 */
	@Override
	public void prepareAndSendGetParameterCommand(byte paramid) throws HCIException, SystemException {
		byte rfType = HCINativeMethods.getCurrentReaderModeRfType();
		// 19 and 17 are the RF type codes CReaderService registers for reader type A and type B.
		if (19 == rfType){
			if (0x01 > paramid || 0x06 < paramid)
				SystemException.throwIt(SystemException.ILLEGAL_VALUE);	    
		}else if (17 == rfType){
			if (0x01 > paramid || 0x05 < paramid)
				SystemException.throwIt(SystemException.ILLEGAL_VALUE);
		}else
			return;
		// This is reached only for RF type 19 or 17 with an id in range. Any other RF type returns
		// without sending and without an error.
		HCINativeMethods.prepareAndSendGetReaderParameterCommand(paramid);
	}
	

	@Override
	public void prepareAndSendWriteXchgDataCommand(byte timeout, byte[] txData, short offset, short len) 
			throws HCIException, NullPointerException, ArrayIndexOutOfBoundsException, SystemException{
		// There is no timeout or bounds check here; every declared exception comes from the native
		// call.
		HCINativeMethods.prepareAndSendWriteXchgDataCommand(timeout, txData, offset, len);
	}

	@Override
	public void restartReaderModeProcedure() throws HCIException{
		// The CL state checked is that of the calling application, not this class. Only state 1
		// allows the restart; any other state throws reason 10 before the native call.
		byte appId = PrivAccess.getPreviousAppID();
		GlobalPlatformRegistryEntry entry = GlobalMgr.getCLRegistryEntry(appId);
		byte clState = entry.getCLState();
	  if (1 != clState){
		  HCIException.throwIt((short)10);
	  }
		HCINativeMethods.restartReaderModeProcedure();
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
	public short getReceiveLength(){
  	return HCINativeMethods.getReceiveLength();
	}
	
	@Override
	public short getReceiveOffset(){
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
	public boolean isHeading(){
  	return HCINativeMethods.isHeading();
  }
}
