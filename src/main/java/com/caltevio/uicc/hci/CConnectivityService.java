/*
 * Handles connectivity listeners, event activation and callback requests for service id 4, and
 * sends connectivity and transaction events, each through a direct HCINativeMethods call with no
 * state kept in the object.
 */
package com.caltevio.uicc.hci;

import uicc.hci.framework.HCIException;
import uicc.hci.framework.HCIListener;
import uicc.hci.services.connectivity.ConnectivityListener;
import uicc.hci.services.connectivity.ConnectivityService;

/**
 * Connectivity service used to register and deregister connectivity listeners, 
 * to activate or deactivate events, to request callback notification and 
 * to send connectivity and transaction events.
 * 
 */
public class CConnectivityService implements ConnectivityService {

	@Override
	public void activateEvent(byte id) throws HCIException {
		// Activation, registration and callback requests pass event type 0, while deactivateEvent
		// and getEventNotificationStatus take no event type.
		byte type = 0;
		HCINativeMethods.activateEvent((short)4, type, id);
	}

	@Override
	public void deactivateEvent(byte id) throws HCIException {
		HCINativeMethods.deactivateEvent((short)4, id);
	}

	@Override
	public void deregister(HCIListener l) {
		// Listeners that are not a ConnectivityListener are ignored here without error.
		if(l instanceof ConnectivityListener){
			byte type = 0;
			HCINativeMethods.deregister((short)4, l, type);
		}
	}

	@Override
	public boolean getEventNotificationStatus(byte id) throws HCIException {
		return HCINativeMethods.getEventNotificationStatus((short)4, id);
	}

	@Override
	public void register(HCIListener l) throws HCIException {
		if(l instanceof ConnectivityListener){
			byte type = 0;
			HCINativeMethods.register((short)4, l, type);
		} else{
			 // Any other listener type makes register throw an HCIException with reason 4, the
			 // same reason the card emulation and reader services use.
			 HCIException.throwIt((short)4);
		}
	}

	@Override
	public void requestCallbackNotification(byte id) throws HCIException {
		byte type = 0;
		HCINativeMethods.requestCallbackNotification((short)4, type, id);
	}

	@Override
	public void prepareAndSendConnectivityEvent() throws HCIException {
		HCINativeMethods.prepareAndSendConnectivityEvent();
	}

	@Override
	public void prepareAndSendTransactionEvent(byte[] aid, short offset,
			short aidLength, byte[] params, short offset1, short paramsLength)
			throws HCIException, ArrayIndexOutOfBoundsException,
			NullPointerException {
		// offset1 is the parameter offset; bounds and null checks are left to the native call,
		// which declares both exceptions.
		HCINativeMethods.prepareAndSendTransactionEvent(aid, offset, aidLength, params, offset1, paramsLength);
	}

	@Override
	public void prepareAndSendTransactionEvent(byte[] params, short offset,
			short len) throws HCIException, ArrayIndexOutOfBoundsException,
			NullPointerException {
		// This overload sends parameters only, with no AID.
		HCINativeMethods.prepareAndSendTransactionEvent(params, offset, len);
	}

}
