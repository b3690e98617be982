package uicc.hci.services.readermode;

import uicc.hci.framework.HCIService;

/**
 * The Reader Service according to the <i>Common HCI Description</i> document [Hci].
 */
public interface ReaderService extends HCIService {

	/**
	 * Allowed value for the RF Type.
	 * 
	 * @see #getReaderRFType()
	 */
	public static final byte TYPE_B_READER_RF = (byte)0x11;
	
	/**
	 * Allowed value for the RF Type.
	 * 
	 * @see #getReaderRFType()
	 */
	public static final byte TYPE_A_READER_RF = (byte)0x13;

	/** 
	 * This method returns the current tecnical protocol type of the Reader Service.
	 * 
	 * @return The currently technical protocol type of the Reader Service.
	 * 
	 * @see uicc.hci.framework.HCIService#getState()
	 */
	public byte getReaderRFType();
}
