package uicc.toolkit;

import com.caltevio.uicc.ProactiveResponseAgency;
import com.caltevio.uicc.UICCNativeMethods;
import com.sun.javacard.impl.NativeMethods;

/**
 * ProactiveResponseHandlerSystem provides a system service to obtain
 * an <code>ProactiveResponseHandler</code>. 
 */
public final class ProactiveResponseHandlerSystem {

	 /**
	  * Hides constructor of static class.
	  */
	 private ProactiveResponseHandlerSystem() {}
	 
	 
	 /**
	  * ProactiveResponse Agency Singleton instance.
	  */
	 private static ProactiveResponseAgency proactiveResponseAgency;

	 
	 /**
	  * Returns an <code>ProactiveResponseHandler</code> object.
	  * 
	  * @return <code>ProactiveResponseHandler</code> object
	  * 
	  * @throws ToolkitException if the specified buffer capacity is lower
	  * than the length of the required command
	  * 
	  * @see ProactiveResponseHandler
	  */
	 public static ProactiveResponseHandler getTheHandler()
	   throws ToolkitException {
		 	// The first call creates the singleton.
		 	if(proactiveResponseAgency == null){
		 		// On the first call the agency is created and returned; no buffer is initialised.
		 		proactiveResponseAgency = new ProactiveResponseAgency();
		 		NativeMethods.setJCREentry(proactiveResponseAgency, true);
		 		return proactiveResponseAgency;
		 	}
		 	
			// Reinitializes the proactive response handler buffer.
		 	UICCNativeMethods.initHandlerBuffer((byte)19);

			// From the second call on, handler buffer 19 is reinitialised each time before the
			// same single instance is returned.
			return proactiveResponseAgency;	
	 }	 
	
}
