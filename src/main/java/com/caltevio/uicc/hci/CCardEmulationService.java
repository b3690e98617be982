/*
 * Registers card emulation listeners and controls their events by passing service id 3 to each
 * HCINativeMethods call; the object keeps no state of its own.
 */
package com.caltevio.uicc.hci;

import uicc.hci.framework.HCIException;
import uicc.hci.framework.HCIListener;
import uicc.hci.services.cardemulation.CardEmulationListener;
import uicc.hci.services.cardemulation.CardEmulationService;

/**
 * The primary purpose of the CardEmulationService is to register application's listener for specified events and to 
 * initiate a card behavior by activating or deactivating events and requesting callback notification.
 * 
 */
public class CCardEmulationService implements CardEmulationService {

	@Override
	public void activateEvent(byte id) throws HCIException {
		// Card emulation always passes event type 0 here, while the reader service passes an RF
		// type in this position.
		byte type = 0;
		HCINativeMethods.activateEvent((short)3, type, id);		
	}

	@Override
	public void deactivateEvent(byte id) throws HCIException {
		HCINativeMethods.deactivateEvent((short)3, id);
	}

	@Override
	public void deregister(HCIListener l) {
		// A listener of any other type is ignored without error here, whereas register throws for
		// it.
		if(l instanceof CardEmulationListener){
			byte type = 0;
			HCINativeMethods.deregister((short)3, l, type);
		}
	}

	@Override
	public boolean getEventNotificationStatus(byte id) throws HCIException {
		return HCINativeMethods.getEventNotificationStatus((short)3, id);
	}

	@Override
	public void register(HCIListener l) throws HCIException {
		if(l instanceof CardEmulationListener){
			byte type = 0;
			HCINativeMethods.register((short)3, l, type);
		}else{
			 // throwIt raises the HCIException with reason 4 and does not return.
			 HCIException.throwIt((short)4);
		}
	}

	@Override
	public void requestCallbackNotification(byte id) throws HCIException {
		byte type = 0;
		HCINativeMethods.requestCallbackNotification((short)3, type, id);
	}
	
	@Override
	public byte getCardRFType() {
	   return (byte)(HCINativeMethods.getCardEmulationModeRfType()&0xff);	   
	}
}
