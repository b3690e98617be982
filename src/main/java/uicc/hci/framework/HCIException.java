package uicc.hci.framework;

import javacard.framework.CardRuntimeException;

/**
 *<p>The <code>HCIException</code> is the general HCI exception.
 * Its <code>HCIException.reason</code> code provide additional information.</p>
 * 
 *
 */
public class HCIException extends CardRuntimeException {
    
    /**
     * This is the shared instance that throwIt reuses. It holds the first HCIException ever
     * constructed.
     */
    private static HCIException systemInstance;
    
    /**
     * Reason codes run without gaps from 0 to 11.
     */
    public static final short HCI_NOT_AVAILABLE = (short) 0;
    public static final short HCI_ACCESS_NOT_GRANTED = (short) 1 ;
    public static final short HCI_SERVICE_NOT_AVAILABLE = (short) 2 ;
    public static final short HCI_CURRENTLY_DISABLED = (short) 3 ;
    public static final short HCI_WRONG_LISTENER_TYPE = (short) 4 ;
    public static final short HCI_LISTENER_ALREADY_REGISTERED = (short) 5 ;
    public static final short HCI_WRONG_EVENT_TYPE = (short) 6 ;
    public static final short HCI_FRAGMENTED_MESSAGE_ONGOING = (short) 7 ;
    public static final short HCI_RESOURCES_NOT_AVAILABLE = (short) 8 ;
    public static final short HCI_INVALID_LENGTH = (short) 9 ;
    public static final short HCI_CONDITIONS_NOT_SATISFIED = (short) 10 ;
    public static final short HCI_WRONG_PARAMETER_VALUE = (short) 11 ;

    /**
     * Constructs an <code>HCIException</code> with the specified reason 
     * to indicate the exception situation. 
     * <p>Note: The first instance created is kept as the shared instance
     * used by {@link #throwIt}.
     * 
     * @param reason the reason for the exception 
     */
    public HCIException(short reason){
        super(reason);
        if(systemInstance == null){
        	systemInstance = this;    //lazy initiation of the class
        }
    }
    
    /**
     * Throws the shared instance of the <code>HCIException</code>
     * with the given reason.
     * 
     * @param reason the reason for the exception. This should be one of the 
     * defined reasons or an application specific reason. 
     * @throws HCIException enclosing the reason for the exception.
     * @see javacard.framework.CardRuntimeException#throwIt
     */ 
    public static void throwIt(short reason) throws HCIException {
    	// At least one HCIException must have been constructed before this call. Because one
    	// object is reused, each throw overwrites the reason seen by any earlier catcher that
    	// still holds the object.
    	systemInstance.setReason(reason);
        throw systemInstance;
    }
}
