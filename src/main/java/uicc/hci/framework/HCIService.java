package uicc.hci.framework;

/**
 * This interface allow an applet to register its listener callback to the HCI Services.
 * It also allow the applet to manage the different events sent to the applet.
 * 
 *
 */
public interface HCIService {

	
	/* *********************************************************** */
	/* MANAGEMENT */
	/* *********************************************************** */

	/**
	 *Register a listener callback which will be used to send back serveral events to the applet.
	 */
	void register(HCIListener hciListener) throws HCIException;

	/**
	 * Deregister the listener.
	 */
	void deregister(HCIListener hciListener);


	/* *********************************************************** */
	/* EVENT HANDLING */
	/* *********************************************************** */

	/**
	 * Ask to register a subscription of the specified event for the service.
	 */
	void requestCallbackNotification(byte eventType) throws HCIException;

	/**
	 * Activate reception of events for the specified event.
	 */
	void activateEvent(byte eventType) throws HCIException;
	
	/**
	 * Deactivate reception of events for the specified event.
	 */
	void deactivateEvent(byte eventType) throws HCIException;


	/**
	 * tell the status of the specified event
	 */
	boolean getEventNotificationStatus(byte eventType) throws HCIException;

}
