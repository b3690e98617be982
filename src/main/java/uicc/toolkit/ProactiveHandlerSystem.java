package uicc.toolkit;

import com.caltevio.uicc.ProactiveAgency;
import com.caltevio.uicc.UICCNativeMethods;
import com.sun.javacard.impl.NativeMethods;

/**
 * ProactiveHandlerSystem provides a system service to obtain
 * an <code>ProactiveHandler</code>. 
 */
public final class ProactiveHandlerSystem {

	 /**
	  * Hides constructor of static class.
	  */
	 private ProactiveHandlerSystem() {}
	 
	 
	 /**
	  * Proactive Agency Singleton.
	  */
	 private static ProactiveAgency proactiveAgency;

	 
	 /**
	  * Returns an <code>ProactiveHandler</code> object.
	  * 
	  * @return <code>ProactiveHandler</code> object
	  * 
	  * @throws ToolkitException if the specified buffer capacity is lower
	  * than the length of the required command
	  * 
	  * @see ProactiveHandler
	  */
	 public static ProactiveHandler getTheHandler()
	   throws ToolkitException {
		 	
		 	// The first call creates the singleton.
		 	if(proactiveAgency == null){
		 		// On the first call the agency is created and returned; no buffer is initialised.
		 		proactiveAgency = new ProactiveAgency();
		 		NativeMethods.setJCREentry(proactiveAgency, true);
		 		return proactiveAgency;
		 	}
		 	
			// Reinitializes the proactive handler buffer.
		 	UICCNativeMethods.initHandlerBuffer((byte)18);
		 	
			// Every later call reinitialises handler buffer 18 and then returns the same single
			// instance.
			return proactiveAgency;	
	 }	 	 
}
