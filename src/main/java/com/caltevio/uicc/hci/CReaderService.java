package com.caltevio.uicc.hci;

import com.caltevio.javacard.globalmgr.GlobalMgr;
import com.caltevio.javacard.globalmgr.GlobalPlatformRegistryEntry;
import com.sun.javacard.impl.PrivAccess;

import uicc.hci.framework.HCIException;
import uicc.hci.framework.HCIListener;
import uicc.hci.services.readermode.ReaderListener;
import uicc.hci.services.readermode.ReaderService;

/**
 * 
 * Reader mode service used to register and deregister reader listeners for 
 * the reader RF types assigned to the calling application, to activate or 
 * deactivate events and to request callback notification.
 * The calling application is the current context: a call of this object's methods makes no
 * context switch (HCIDevice, which hands the object out, reads its caller the same way).
 * 
 */
public class CReaderService implements ReaderService {
	
	/**
	 * These are bit positions in the map built by getAssignedReaderRfTypeBitMap. Bit A maps to RF
	 * type 19 and bit B to RF type 17 in native calls.
	 */
	private static final byte READER_RF_TYPE_A_MASK = 0x01;	
	private static final byte READER_RF_TYPE_B_MASK = 0x02;

	/**
	 * Reader RF types as assigned in the application registry entry
	 * 
	 * @param appID application id
	 * @return bit map of Reader mode RF types
	 */
	private byte getAssignedReaderRfTypeBitMap(byte appID){
	  // If both flags are set the map is 0x03, with only B it is 0x02, and with neither it is 0.
	  // With 0, register, deregister and activateEvent make no native call at all.
	  byte rfTypeBitMap =(byte) 0;	  
		GlobalPlatformRegistryEntry entry = GlobalMgr.getRegistryEntry(appID);
		boolean supportA = entry.getReaderModeTypeASupportedFlag();
		if(supportA)
			rfTypeBitMap |= READER_RF_TYPE_A_MASK;
		boolean supportB = entry.getReaderModeTypeBSupportedFlag();
		if(supportB)
			rfTypeBitMap |= READER_RF_TYPE_B_MASK;
	  return rfTypeBitMap;	  
	}

	/**
	 * Register reader service.
	 * The listener is registered for each reader RF type (A and B) 
	 * assigned to the calling application.
	 * 
	 * @param l listener to register
	 * @exception HCIException if the listener is not a ReaderListener
	 */
	@Override
	public void register(HCIListener l) throws HCIException {
		if(l instanceof ReaderListener){
			// The caller's registry flags decide the RF types. A caller with no type assigned
			// returns without error and without being registered.
			byte appID = PrivAccess.getCurrentAppID();
			byte rfTypeBitMap = getAssignedReaderRfTypeBitMap(appID);
			if((rfTypeBitMap&READER_RF_TYPE_A_MASK)==READER_RF_TYPE_A_MASK){
				HCINativeMethods.register((short)2, l, (byte)19);			
			}
			if((rfTypeBitMap&READER_RF_TYPE_B_MASK)==READER_RF_TYPE_B_MASK){
				HCINativeMethods.register((short)2, l, (byte)17);			
			}
		}else{
			 HCIException.throwIt((short)4);
		}
	}

	@Override
	public void deregister(HCIListener l){
		if(l instanceof ReaderListener){
			byte appID = PrivAccess.getCurrentAppID();
			byte rfTypeBitMap = getAssignedReaderRfTypeBitMap(appID);
			if((rfTypeBitMap&READER_RF_TYPE_A_MASK)==READER_RF_TYPE_A_MASK){
				HCINativeMethods.deregister((short)2, l, (byte)19);			
			}
			if((rfTypeBitMap&READER_RF_TYPE_B_MASK)==READER_RF_TYPE_B_MASK){
				HCINativeMethods.deregister((short)2, l, (byte)17);			
			}		
		}
	}

	@Override
	public void requestCallbackNotification(byte id) throws HCIException {
		// Unlike the other methods, this uses the RF type currently active rather than the
		// assigned bit map.
		byte rfType = getReaderRFType();
		HCINativeMethods.requestCallbackNotification((short)2, rfType, id);
	}

	@Override
	public void activateEvent(byte id) throws HCIException{
		// Check whether the applet state is selectable.
		byte appID = PrivAccess.getCurrentAppID();
		GlobalPlatformRegistryEntry entry = GlobalMgr.getCLRegistryEntry(appID);
		byte clState = entry.getCLState();
	  // When the CL state is not 1, only event 0x50 is refused. Any other id continues to
	  // activation.
	  if (1 != clState){
	  	if(0x50 == id){// event 0x50 requires the selectable state
	     	HCIException.throwIt((short)10);
	    }
		}
		byte rfTypeBitMap = getAssignedReaderRfTypeBitMap(appID);
		boolean supportA=false, supportB=false;
		if((rfTypeBitMap&READER_RF_TYPE_A_MASK)==READER_RF_TYPE_A_MASK){
    	supportA = true;			
		}
		if((rfTypeBitMap&READER_RF_TYPE_B_MASK)==READER_RF_TYPE_B_MASK){
    	supportB = true;			
		}	
		if(supportA){
			if(supportB){// all of them is assigned
				// When both types are assigned, one call with type 0 is made instead of separate
				// calls for 19 and 17.
				HCINativeMethods.activateEvent((short)2, (byte)0, id);
			} else{
				HCINativeMethods.activateEvent((short)2, (byte)19, id);
			}			
		}else if(supportB){
				HCINativeMethods.activateEvent((short)2, (byte)17, id);
		}
	}

	@Override
	public void deactivateEvent(byte id) throws HCIException{
		byte appID = PrivAccess.getCurrentAppID();
		byte rfTypeBitMap = getAssignedReaderRfTypeBitMap(appID);
		// Deactivation takes no RF type, so one call covers the whole reader service if either
		// type is assigned.
		if((rfTypeBitMap&READER_RF_TYPE_A_MASK)==READER_RF_TYPE_A_MASK 
				|| (rfTypeBitMap&READER_RF_TYPE_B_MASK)==READER_RF_TYPE_B_MASK){	
			HCINativeMethods.deactivateEvent((short)2, id);
		}// else Nothing is assigned, deactivate nothing!
	}

	@Override
	public boolean getEventNotificationStatus(byte id) throws HCIException {
		// The status query is not filtered by the caller's assigned RF types.
		return HCINativeMethods.getEventNotificationStatus((short)2, id);
	}
	
	@Override
	public byte getReaderRFType() {	  
		return (byte)(HCINativeMethods.getCurrentReaderModeRfType()&0xff);	  
	}
}
