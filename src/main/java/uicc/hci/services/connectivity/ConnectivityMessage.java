package uicc.hci.services.connectivity;

import uicc.hci.framework.HCIMessage;

/**
 * This interface defines the <code>ConnectivityMessage</code> interface of the currently registered 
 * version of the Connectivity service. It declares no members.
 */
public interface ConnectivityMessage extends HCIMessage{
	
}
