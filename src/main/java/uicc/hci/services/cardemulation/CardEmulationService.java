package uicc.hci.services.cardemulation;

import uicc.hci.framework.HCIService;

/**
 * The Card Emulation Service according to the <i>Common HCI Description</i> document [Hci].
 */
public interface CardEmulationService extends HCIService {

	/**
	 * Allowed value for the RF Type.
	 * 
	 * @see #getCardRFType()
	 */
	public static final byte TYPE_B_CARD_RF = (byte)0x21;
	
	/**
	 * Allowed value for the RF Type.
	 * 
	 * @see #getCardRFType()
	 */
	public static final byte TYPE_B_PRIM_CARD_RF = (byte)0x22;
	
	/**
	 * Allowed value for the RF Type.
	 * 
	 * @see #getCardRFType()
	 */
	public static final byte TYPE_A_CARD_RF = (byte)0x23;
	
	/**
	 * Allowed value for the RF Type.
	 * 
	 * @see #getCardRFType()
	 */
	public static final byte TYPE_F_CARD_RF = (byte)0x24;
	

	/** 
	 * The method getCardRFType returns the current tecnical protocol type of the Card Emulation Service.
	 * 
	 * @return The currently technical protocol type of the Card Emulation Service.
	 * 
	 * @see #getState()
	 */
	public byte getCardRFType();
}
