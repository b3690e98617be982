package com.caltevio.uicc.hci;

import javacard.framework.SystemException;

import uicc.hci.framework.HCIException;
import uicc.hci.framework.HCIListener;

/**
 * The HCINativeMethods class is a wrapper for native methods.
 * 
 * This class is the link between the Java HCI service classes and the native HCI implementation.
 *
  */
public class HCINativeMethods {
	
	/**
	 * Prepares and sends a connectivity event.
	 * 
	 * @throws HCIException if the event could not be sent
	 */
	native public static void prepareAndSendConnectivityEvent()
      throws HCIException;
	
	/**
	 * Sends a transaction event with the indicated AID and parameters.
	 *  
	 * @throws HCIException the data could not be sent because a HCI communication error has occurred.
	 * @throws ArrayIndexOutOfBoundsException if an offset and length exceed the array
	 * @throws NullPointerException if an array is null
	 */
	native public static void prepareAndSendTransactionEvent(byte[] aidBuffer, short aidOffset, short aidLength, byte[] paramBuffer, short paramOffset, short paramLength)
		throws HCIException, ArrayIndexOutOfBoundsException, NullPointerException; 
	
	/**
	 * Sends a transaction event with the indicated parameters.
	 * 
	 * @throws HCIException the data could not be sent because a HCI communication error has occurred.
	 * @throws ArrayIndexOutOfBoundsException if paramOffset + paramLength > paramBuffer.length
	 * @throws NullPointerException if paramBuffer is null
	 */
	native public static void prepareAndSendTransactionEvent(byte[] paramBuffer, short paramOffset, short paramLength)
		throws HCIException, ArrayIndexOutOfBoundsException, NullPointerException;

	/**
	 * Returns the current power mode of the device host.
	 * 
	 * @throws HCIException if the power mode cannot be read
	 */
	native public static byte getPowerMode()
		throws HCIException;
	
	native public static boolean isServiceAccessPermitted();
	
	/**
	 * Finds out whether a particular HCI service is available. 
	 * @param service_id service id
	 * @return byte value for service availability
	 */
	native public static byte isHCIServiceAvailable(short service_id);
	
	/**
	 * Is Proxy interface on.
	 * @return Is Proxy interface on.
	 */
	native public static boolean isProxyInterfaceOn();
	
	/**
	 * Registers a listener.
	 * @param service_id service id
	 * @param l listener
	 * @param event_type RF type
	 * @throws HCIException if the listener cannot be registered
	 */
	native public static void register(short service_id, HCIListener l, byte event_type)
		throws HCIException;
	
	/**
	 * Removes a listener.
	 * @param service_id service id
	 * @param l listener to deregister
	 * @param event_type RF type
	 * 
	 */
	native public static void deregister(short service_id, HCIListener l, byte event_type);
	
	/**
	 * The wrappers pass service id 2 for reader, 3 for card emulation and 4 for connectivity. The
	 * event type is 19 or 17 for reader and 0 otherwise.
	 */
	native public static void requestCallbackNotification(short service_id, byte event_type, byte byte_id)
		throws HCIException;
	
	/**
	 * The reader service passes 0 when both A and B are assigned, and 19 or 17 when only one is.
	 * The other services always pass 0.
	 */
	native public static void activateEvent(short service_id, byte event_type, byte byte_id)
		throws HCIException;
	
	/**
	 * There is no event type parameter, so deactivation applies to the whole service id.
	 */
	native public static void deactivateEvent(short service_id, byte byte_id)
		throws HCIException;
	
	/**
	 * There is no event type parameter either, so the status is queried per service id and event
	 * id only.
	 */
	native public static boolean getEventNotificationStatus(short service_id, byte byte_id)
		throws HCIException;
	
	/**
	 * This is called once, from the HCIMessageManager field initializer. The returned array is the
	 * receive buffer shared by all message wrappers.
	 */
	native public static byte[] initHciMessage();
	/**
	 * Checks whether the received HCI message is the heading part of the message.
	 * @return true if the message is the heading part
	 */
	native public static boolean isHeading();
	/**
	 * Checks whether the received HCI message is complete.
	 * @return true if the message is complete
	 */
	native public static boolean isComplete();
	/**
	 * Returns the type of this HCI message.
	 * @return the type of this HCI message
	 */
	native public static byte getType();
	/**
	 * Returns the instruction of the HCI message.
	 * @return the instruction of the HCI message
	 */
	native public static byte getInstruction();
	/**
	 * Returns offset of received byte chunk.
	 * @return offset of received byte chunk.
	 */
	native public static short getReceiveOffset();
	/**
	 * Returns length of received byte chunk.
	 * @return length of received byte chunk.
	 */
	native public static short getReceiveLength();
	
	/**
	 * The card emulation wrapper passes the id through without any range check.
	 */
	native public static void prepareAndSendGetCardEmulationParameterCommand(byte id)
		throws HCIException;
	
	native public static void prepareAndSendSendDataEvent(byte []data, short offset, short len)
		throws HCIException, NullPointerException, ArrayIndexOutOfBoundsException;

	/**
	 * CCardEmulationMessage.selectingMessage returns this value unchanged.
	 */
	native public static boolean isSelectingMessage();
	
	/**
	 * Returns the RF type for the card emulation mode
	 * 
	 * @return the RF type for the card emulation mode
	 */
	native public static byte getCardEmulationModeRfType();
	
	/**
	 * CReaderMessage calls this only after checking paramid against the current RF type: 1 to 6
	 * for type 19, 1 to 5 for type 17.
	 */
	native public static void prepareAndSendGetReaderParameterCommand(byte paramid)
		throws HCIException, SystemException;
	
	/**
	 * The arguments arrive unchecked from CReaderMessage, so the declared null and bounds
	 * exceptions are raised here.
	 */
	native public static void prepareAndSendWriteXchgDataCommand(byte timeout, 
	                                 byte[] txData, short offset, short len) 
		throws HCIException, NullPointerException, ArrayIndexOutOfBoundsException, SystemException;
	
	/**
	 * CReaderMessage calls this only when the caller's CL state is 1.
	 */
	native public static void restartReaderModeProcedure()
		throws HCIException;
	
	/**
	 * CReaderMessage compares the result against 19 and 17, and CReaderService passes it as the
	 * event type for callback requests.
	 */
	native public static byte getCurrentReaderModeRfType();
	
	/**
	 * Returns the valid reader mode RF type bit map.
	 * @return bit map of the valid reader mode RF types
	 */
  native public static byte getValidReaderModeRfTypeBitMap();
 
}
