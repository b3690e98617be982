package uicc.hci.services.cardemulation;

import uicc.hci.framework.HCIException;
import uicc.hci.framework.HCIMessage;

/**
 * This interface defines the parameter identifiers, the commands that can be sent to the
 * Controller and the response events that can be handled by the <code>CardEmulationMessage</code>
 * interface of the current registered Card Emulation. 
 */
public interface CardEmulationMessage extends HCIMessage{
	
	/** 
	 * Type A PICC as defined in ISO/IEC 14443-3[11]. Request to receive the Type A card mode. 	 
	 */
	public static final byte
	 PARAM_ID_TYPE_A_CARD_MODE = 0x01;
	
	/** 
	 * Type A PICC as defined in ISO/IEC 14443-3[11]. Request to receive the Type A UID Register value.	 
	 */
	public static final byte
	 PARAM_ID_TYPE_A_CARD_UID_REG = 0x02;
	
	/** 
	 * Type A PICC as defined in ISO/IEC 14443-3[11]. Request to receive the Type A SAK value.
	 */
	public static final byte
	 PARAM_ID_TYPE_A_CARD_SAK = 0x03;
	
	/** 
	 * Type A PICC as defined in ISO/IEC 14443-3[11]. Request to receive the Type A ATQA value.
	 */
	public static final byte
	 PARAM_ID_TYPE_A_CARD_ATQA = 0x04;
	
	/** 
	 * Type A PICC as defined in ISO/IEC 14443-3[11]. Request to receive the Type A Application Data value.
	 */
	public static final byte
	 PARAM_ID_TYPE_A_CARD_APPLICATION_DATA = 0x05;
	
	/** 
	 * Type A PICC as defined in ISO/IEC 14443-3[11]. Request to receive the Type A FWI/SFGI value.
	 */
	public static final byte
	 PARAM_ID_TYPE_A_CARD_FWI_SFGI = 0x06;
	
	/** 
	 * Type A PICC as defined in ISO/IEC 14443-3[11]. Request to receive the Type A CID Support parameter value.
	 */
	public static final byte
	 PARAM_ID_TYPE_A_CARD_CID_SUPPORT = 0x07;
	
	/** 
	 * Type A PICC as defined in ISO/IEC 14443-3[11]. Request to receive the duration of the minimum time between 
	 * the beginning of the Digital Frame sent by the Card Emulation Host and the reception of the Digital Frame 
	 * sent by the terminal.
	 */
	public static final byte
	 PARAM_ID_TYPE_A_CARD_CLT_SUPPORT = 0x08;
	
	/** 
	 * Type A PICC as defined in ISO/IEC 14443-3[11]. Request to receive the maximum data rate supported on the 
	 * RF Interface in numerical form (e.g 212, 424 or 848 Kbits/s)
	 */
	public static final byte
	 PARAM_ID_TYPE_A_CARD_DATARATE_MAX = 0x09;
	
	
	
	/** 
	 * Type B PICC as defined in ISO/IEC 14443-3[11]. Request to receive the Type B card mode. 	 
	 */
	public static final byte
	 PARAM_ID_TYPE_B_CARD_MODE = 0x01;
	
	/** 
	 * Type B PICC as defined in ISO/IEC 14443-3[11]. Request to receive the PUPI register value.
	 */
	public static final byte
	 PARAM_ID_TYPE_B_CARD_PUPI_REG = 0x02;
	
	/** 
	 * Type B PICC as defined in ISO/IEC 14443-3[11]. Request to receive the Type B AFI register value.
	 */
	public static final byte
	 PARAM_ID_TYPE_B_CARD_AFI = 0x03;
	
	/** 
	 * Type B PICC as defined in ISO/IEC 14443-3[11]. Request to receive the Type B ATQB register value.
	 */
	public static final byte
	 PARAM_ID_TYPE_B_CARD_ATQB = 0x04;
	
	/** 
	 * Type B PICC as defined in ISO/IEC 14443-3[11]. Request to receive the content of this parameter that is 
	 * related to higher layer processes.
	 */
	public static final byte
	 PARAM_ID_TYPE_B_CARD_HIGHER_LAYER_RESPONSE = 0x05;
	
	/** 
	 * Type B PICC as defined in ISO/IEC 14443-3[11]. Request to receive the maximum data rate supported on the 
	 * RF Interface in numerical form (e.g 212, 424 or 848 Kbits/s)
	 */
	public static final byte
	 PARAM_ID_TYPE_B_CARD_DATARATE_MAX = 0x06;
	
	
	/** 
	 * Type B Prime PICC as defined in ISO/IEC 14443[11]. Request to receive the Type B Prime card mode. 	 
	 */
	public static final byte
	 PARAM_ID_TYPE_B_PRIME_CARD_MODE = 0x01;
	
	/** 
	 * Type B Prime PICC as defined in ISO/IEC 14443[11]. Request to receive the PAT_IN register value. 	 
	 */
	public static final byte
	 PARAM_ID_TYPE_B_PRIME_CARD_PAT_IN = 0x02;
	
	/** 
	 * Type B Prime PICC as defined in ISO/IEC 14443[11]. Request to receive the DAT_OUT register value. 	 
	 */
	public static final byte
	 PARAM_ID_TYPE_B_PRIME_CARD_DAT_OUT = 0x03;
	
	
	/** 
	 * Type F PICC as defined in JIS X6318 [15] (FeliCa). Request to receive the Type F card mode. 	 
	 */
	public static final byte
	 PARAM_ID_TYPE_F_CARD_MODE = 0x01;
	
	/** 
	 * Type F PICC as defined in JIS X6318 [15] (FeliCa). Request to receive the NFC-F speed capability of the card. 	 
	 */
	public static final byte
	 PARAM_ID_TYPE_F_CARD_SPEED_CAP = 0x02;
	
	/** 
	 * Type F PICC as defined in JIS X6318 [15] (FeliCa). Request to receive the FeliCa CLT support of the 
	 * Card Emulation Host.
	 */
	public static final byte
	 PARAM_ID_TYPE_F_CARD_CLT_SUPPORT = 0x03;
	
	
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
	 * @see #PARAM_ID_TYPE_A_CARD_MODE
	 * @see #PARAM_ID_TYPE_A_CARD_UID_REG
	 * @see #PARAM_ID_TYPE_A_CARD_SAK
	 * @see #PARAM_ID_TYPE_A_CARD_ATQA
	 * @see #PARAM_ID_TYPE_A_CARD_APPLICATION_DATA
	 * @see #PARAM_ID_TYPE_A_CARD_FWI_SFGI
	 * @see #PARAM_ID_TYPE_A_CARD_CID_SUPPORT
	 * @see #PARAM_ID_TYPE_A_CARD_CLT_SUPPORT
	 * @see #PARAM_ID_TYPE_A_CARD_DATARATE_MAX
	 * @see #PARAM_ID_TYPE_B_CARD_MODE
	 * @see #PARAM_ID_TYPE_B_CARD_PUPI_REG
	 * @see #PARAM_ID_TYPE_B_CARD_AFI
	 * @see #PARAM_ID_TYPE_B_CARD_ATQB
	 * @see #PARAM_ID_TYPE_B_CARD_HIGHER_LAYER_RESPONSE
	 * @see #PARAM_ID_TYPE_B_CARD_DATARATE_MAX
	 * @see #PARAM_ID_TYPE_B_PRIME_CARD_MODE
	 * @see #PARAM_ID_TYPE_B_PRIME_CARD_PAT_IN
	 * @see #PARAM_ID_TYPE_B_PRIME_CARD_DAT_OUT
	 * @see #PARAM_ID_TYPE_F_CARD_MODE
	 * @see #PARAM_ID_TYPE_F_CARD_SPEED_CAP
	 * @see #PARAM_ID_TYPE_F_CARD_CLT_SUPPORT
	 * @see CardEmulationListener#EVENT_GET_PARAMETER_RESPONSE
	 */
	public void prepareAndSendGetParameterCommand(byte parameter) throws HCIException;

	/** 
	 * This method prepares and sends a <i>Send Data</i> Event with given data. 
	 * The service encapsulated has to create a <i>Send Data</i> event message according to the protocol
	 * specification ([Hci]).
	 * If there is no listener for the <i>Send Data</i> event it is discarded.
	 * 
	 * @param buffer The buffer containing the bytes of data to be enclosed in the HCI package.
	 * @param offset The start offset of the data to be sent.
	 * @param length The length of the data to be sent.
	 * 
	 * @throws ArrayIndexOutOfBoundsException if <code>offset</code> or <code>length</code> is negative, 
	 *	or if <code>offset+length</code> is greater than the length of the array given in parameter.
	 * @throws NullPointerException if the reference array is <code>null</code>.
	 * @throws HCIException if an exception occurs at the HCI level during the processing.
	 * The reason code is set as following: <br>
	 * <code>TRANSMISSION_IN_PROGRESS</code> : the HCI is busy with the preparation of the previous HCI package. <br>
	 * <code>INVALID_SERVICE</code> : the service is not currently selected. <br>
	 * 
	 * @see CardEmulationListener#EVENT_ON_SEND_DATA
	 */
	public void prepareAndSendSendDataEvent(byte[] buffer, short offset, short length) throws HCIException, NullPointerException, ArrayIndexOutOfBoundsException;
	
	/**
	 * This readonly attribute specifies weather the message is under selecting.
	 * 
	 * @return <code>true</code> if currently under selecting, <code>false</code> otherwise.
	 */
	public boolean selectingMessage();
}
