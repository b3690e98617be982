package uicc.hci.services.readermode;

import javacard.framework.SystemException;

import uicc.hci.framework.HCIException;
import uicc.hci.framework.HCIMessage;

/**
 * This interface defines the parameter identifiers, the commands that can be sent to the
 * Controller and the response events that can be handled by the <code>ReaderMessage</code>
 * interface of the current registered Reader. 
 */
public interface ReaderMessage extends HCIMessage{

	/** 
	 * Status Response Code : The Reader Service has finished its previous processing (i.e. scanning, sending data). 	 
	 */
	public static final byte RESP_ANY_E_TIMEOUT = 0x09;
	
	/** 
	 * Status Response Code : An error occurred during the RF communication (i.e. transmission, receiving). 	 
	 */
	public static final byte RESP_WR_RF_ERROR = 0x10;
	
	/** 
	 * When the Controller is configured in Single Target Scanning Mode it will return the Single Target Discovered Event.
	 * Single Target Scanning Mode means that whenever the reader mode is requested, only the first detected target is indicated.
	 */
	public static final byte SINGLE_TARGET_STATUS = 0x00;
	
	/** 
	 * When the Controller is configured in Multiple Target Scanning Mode it will return the MultipleTarget Discovered Event.
	 * In Multiple Target Scanning Mode the controller continues to indicate a succession of targets.
	 */
	public static final byte MULTIPLE_TARGET_STATUS = 0x03;

	/** 
	 * Type A PCD as defined in ISO 14443-3 [11]. Request to receive the UID. 	 
	 */
	public static final byte
	 PARAM_ID_TYPE_A_READER_UID = 0x02;
	
	/** 
	 * Type A PCD as defined in ISO 14443-3 [11]. Request to receive the ATQA. 	 
	 */
	public static final byte
	 PARAM_ID_TYPE_A_READER_ATQA = 0x04;

	/** 
	 * Type A PCD as defined in ISO 14443-3 [11]. Request to receive the Application Data. 	 
	 */
	public static final byte
	 PARAM_ID_TYPE_A_READER_APPLICATION_DATA = 0x05;

	/** 
	 * Type A PCD as defined in ISO 14443-3 [11]. Request to receive the SAK. 	 
	 */
	public static final byte
	 PARAM_ID_TYPE_A_READER_SAK = 0x03;
	
	/** 
	 * Type A PCD as defined in ISO 14443-4 [12]. Request to receive the FWI. 	 
	 */
	public static final byte
	 PARAM_ID_TYPE_A_READER_FWI = 0x06;

	/** 
	 * Type A PCD as defined in ISO 14443-4 [12]. Request to receive the maximum data rate supported 
	 * by the connected PICC. 	 
	 */
	public static final byte
	 PARAM_ID_TYPE_A_READER_DATARATE_MAX = 0x01;

	/** 
	 * Type B PCD as defined in ISO 14443-3 [11]. Request to receive the PUPI. 	 
	 */
	public static final byte
	 PARAM_ID_TYPE_B_READER_PUPI = 0x03;
	
	/** 
	 * Type B PCD as defined in ISO 14443-3 [11]. Request to receive the Application Data. 	 
	 */
	public static final byte
	 PARAM_ID_TYPE_B_READER_APPLICATION_DATA = 0x04;

	/** 
	 * Type B PCD as defined in ISO 14443-3 [11]. Request to receive the AFI. 	 
	 */
	public static final byte
	 PARAM_ID_TYPE_B_READER_AFI = 0x02;

	/** 
	 * Type B PCD as defined in ISO 14443-3 [11]. Request to receive the first response byte to the 
	 * LWT Scan Command. 	 
	 */
	public static final byte
	 PARAM_ID_TYPE_B_READER_HIGHER_LAYER_RESPONSE = 0x01;
	/** 
	 * Type B PCD as defined in ISO 14443-3 [11]. Request to receive the following response bytes to 
	 * the LWT Scan Command. 	 
	 */
	public static final byte
	 PARAM_ID_TYPE_B_READER_HIGHER_LAYER_DATA = 0x05;

	/**
	 * This method prepares and sends a <i>Get Parameter</i> HCIMessage according to the passed parameter. 
	 * 
	 * @param parameter The parameter to set
	 * 
	 * @throws HCIException if an exception occurs at the HCI level during the processing. 
	 * The reason code is set as following: <br>
	 * <code>TRANSMISSION_IN_PROGRESS</code> : the HCI is busy with the preparation of the previous HCI package. <br>
	 * <code>BAD_PARAMETER</code> : the parameter is not defined in the 
	 * <i>Card Emulation Message Description</i> document. <br>
	 * <code>INVALID_SERVICE</code> : the service is not currently selected. <br>
	 * 
	 * @see #PARAM_ID_TYPE_A_READER_APPLICATION_DATA
	 * @see #PARAM_ID_TYPE_A_READER_ATQA
	 * @see #PARAM_ID_TYPE_A_READER_SAK
	 * @see #PARAM_ID_TYPE_A_READER_DATARATE_MAX
	 * @see #PARAM_ID_TYPE_A_READER_FWI
	 * @see #PARAM_ID_TYPE_A_READER_UID
 	 * @see #PARAM_ID_TYPE_B_READER_APPLICATION_DATA
	 * @see #PARAM_ID_TYPE_B_READER_AFI
	 * @see #PARAM_ID_TYPE_B_READER_HIGHER_LAYER_RESPONSE
	 * @see #PARAM_ID_TYPE_B_READER_PUPI
	 * @see #PARAM_ID_TYPE_B_READER_HIGHER_LAYER_DATA
	 * @see ReaderListener#EVENT_GET_PARAMETER_RESPONSE
	 */		
	public void prepareAndSendGetParameterCommand(byte parameter) throws HCIException, SystemException;
	
	/**
	 * This method prepares and sends a <i>Write Exchange Data Command</i> message with the passed data.
	 *
	 * @param target TargetID to be contacted 
	 * @param buffer the buffer containing the Full Application Level Frame or List of APDUs
	 * @param off Starting offset of the bytes to sent within buffer
	 * @param qual Number of Bytes to send
	 *
	 * @throws NullPointerException if the reference array is null.
	 * @throws ArrayIndexOutOfBoundsException if the specified parameters access outside the given array.
	 * @throws HCIException if an exception occurs at the HCI level during the processing. 
	 * The reason code is set as following: <br>
	 * <code>INVALID_PARAMETER</code> : the parameter is a value outside of inclusive range 1..8. <br>
	 * <code>TRANSMISSION_IN_PROGRESS</code> : the HCI is busy with the preparation of the previous HCI package. <br>
	 * <code>INVALID_SERVICE</code> : the service is not currently selected. <br>
	 * 
	 * @see #PARAM_ID_TYPE_A_READER_APPLICATION_DATA
	 * @see #PARAM_ID_TYPE_A_READER_ATQA
	 * @see #PARAM_ID_TYPE_A_READER_SAK
	 * @see #PARAM_ID_TYPE_A_READER_DATARATE_MAX
	 * @see #PARAM_ID_TYPE_A_READER_FWI
	 * @see #PARAM_ID_TYPE_A_READER_UID
 	 * @see #PARAM_ID_TYPE_B_READER_APPLICATION_DATA
	 * @see #PARAM_ID_TYPE_B_READER_AFI
	 * @see #PARAM_ID_TYPE_B_READER_HIGHER_LAYER_RESPONSE
	 * @see #PARAM_ID_TYPE_B_READER_PUPI
	 * @see #PARAM_ID_TYPE_B_READER_HIGHER_LAYER_DATA
	 * @see ReaderListener#EVENT_WRITE_EXCHANGE_DATA_RESPONSE
	 */
	public void prepareAndSendWriteXchgDataCommand(byte target, byte[] buffer, short off, short qual) throws HCIException, NullPointerException, ArrayIndexOutOfBoundsException, SystemException;
	

	/**
	 * This method stops and reinitializes the current reader mode procedure if any.
	 * 
	 * @throws HCIException if an exception occurs at the HCI level during the processing. 
	 * The reason code is set as following: <br>
	 * <code>INVALID_SERVICE</code> : the service is not currently selected. <br>
	 * <code>TRANSMISSION_IN_PROGRESS</code> : the HCI is busy with the preparation of the previous HCI package. <br>
	 */
	public void restartReaderModeProcedure() throws HCIException;
															  
}
