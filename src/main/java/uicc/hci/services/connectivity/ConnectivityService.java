package uicc.hci.services.connectivity;

import uicc.hci.framework.HCIException;
import uicc.hci.framework.HCIService;

/**
 * The Connectivity service according to the <i>Common HCI Description</i> document [Hci].
 */
public interface ConnectivityService extends HCIService {
	
	/** 
	 * This method prepares and sends a <i>Connectivity</i> Event.
	 * If there is no listener for the <i>Connectivity</i> event it is discarded.
	 * 
	 * @throws HCIException if an exception occurs at the HCI level during the processing.
	 * <p>
	 * The reason code is set as following: <br>
	 * <code>TRANSMISSION_IN_PROGRESS</code> : the HCI Host is busy with the preparation of the previous HCI package. <br>
	 * <code>INVALID_SERVICE</code> : the service is not currently selected. <br>
	 * 
	 * @see ConnectivityListener#EVENT_STAND_BY
	 */
	public void prepareAndSendConnectivityEvent() throws HCIException;

	/** 
	 * This method prepares and sends a <i>Transaction</i> Event.
	 * The Transaction Event creates a record in the Controller for payment and services.
	 * If there is no listener for the <i>Transaction</i> event it is discarded.
	 * 
	 * @param buffer The buffer containing the bytes of data to be enclosed in the HCI package.
	 * @param offset The start offset of the data detailing the Transaction.
	 * @param length The length of the data detailing the Transaction.
	 * @param mirror The buffer containing the bytes of data that must be send to the Terminal as Mirror data.
	 * @param moffset The start offset of the data that must be send to the Terminal as Mirror data.
	 * @param mlength The length of the data that must be send to the Terminal as Mirror data.
	 * 
	 * @throws ArrayIndexOutOfBoundsException if <code>offset</code> or <code>length</code> or 
	 * <code>moffset</code> or <code>mlength</code> is negative, or if <code>offset+length</code> is greater than 
	 * the length of the array given in parameter or <code>moffset+mlength</code> is greater than 
	 * the length of the mirror array given in parameter.
	 * @throws NullPointerException if the one of the reference array is <code>null</code>.
	 * @throws HCIException if an exception occurs at the HCI level during the processing.
	 * <p>
	 * The reason code is set as following: <br>
	 * <code>TRANSMISSION_IN_PROGRESS</code> : the HCI Host is busy with the preparation of the previous HCI package. <br>
	 * <code>OPERATION_FAILED</code> : bad message length <br>
	 * <code>INVALID_SERVICE</code> : the service is not currently selected. <br>
	 * 
	 * @see ConnectivityListener#EVENT_STAND_BY
	 */
	public void prepareAndSendTransactionEvent(byte[] buffer, short offset, short length, byte[] mirror, short moffset, short mlength) throws HCIException, ArrayIndexOutOfBoundsException, NullPointerException;
	
	/** 
	 * This method prepares and sends a <i>Transaction</i> Event.
	 * The Transaction Event creates a record in the Controller for payment and services.
	 * If there is no listener for the <i>Transaction</i> event it is discarded.
	 * 
	 * @param buffer The buffer containing the bytes of data to be enclosed in the HCI package.
	 * @param offset The start offset of the data detailing the Transaction.
	 * @param length The length of the data detailing the Transaction.

	 * @throws ArrayIndexOutOfBoundsException if <code>offset</code> or <code>length</code> is negative, 
	 * or if <code>offset+length</code> is greater than the length of the array given in parameter.
	 * @throws NullPointerException if the the reference array is <code>null</code>.
	 * @throws HCIException if an exception occurs at the HCI level during the processing.
	 * <p>
	 * The reason code is set as following: <br>
	 * <code>TRANSMISSION_IN_PROGRESS</code> : the HCI Host is busy with the preparation of the previous HCI package. <br>
	 * <code>OPERATION_FAILED</code> : bad message length <br>
	 * <code>INVALID_SERVICE</code> : the service is not currently selected. <br>
	 * 
	 * @see ConnectivityListener#EVENT_STAND_BY
	 */
	public void prepareAndSendTransactionEvent(byte[] buffer, short offset, short length) throws HCIException, ArrayIndexOutOfBoundsException, NullPointerException;
}
