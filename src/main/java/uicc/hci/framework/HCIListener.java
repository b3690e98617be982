package uicc.hci.framework;

import javacard.framework.Shareable;

/**
 * A HCIListener implementations will be used as the callback object for
 * asynchronous method.
 *
 */
public interface HCIListener extends Shareable {

    /**
     * Notify the HCIListener that an asynchronous transmission method has not succeeded
     * with the message specified in parameter
     */
    public static final byte EVENT_HCI_TRANSMISSION_FAILED = (byte) 0x81;

    /**
     * Notify the HCIListener that an exception has occured in the reader during an asynchronous reception
     * Message parameter is null
     */
    public static final byte EVENT_HCI_RECEPTION_FAILED = (byte) 0x82;

    /**
     * Callback method called by the system to give the HCIListener the end of the asynchronous transaction
     *
     * @param eventType the type of the event which occurred
     * 
     * @param message the HCI message received from the terminal
     */
    void onCallback(byte eventType, HCIMessage message);

}
