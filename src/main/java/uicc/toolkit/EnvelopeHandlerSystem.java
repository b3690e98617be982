package uicc.toolkit;

import com.caltevio.uicc.EnvelopeAgency;
import com.caltevio.uicc.UICCNativeMethods;
import com.sun.javacard.impl.NativeMethods;

/**
 * EnvelopeHandlerSystem provides a system service to obtain
 * an <code>EnvelopeHandler</code>. 
 */
public final class EnvelopeHandlerSystem {

	 /**
	  * Hides constructor of static class.
	  */
	 private EnvelopeHandlerSystem() {}
	 
	 
	 /**
	  * Envelope Agency Singleton instance.
	  */
	 private static EnvelopeAgency envelopeAgency;

	 
	 /**
	  * Returns an <code>EnvelopeHandler</code> object.
	  * 
	  * @return <code>EnvelopeHandler</code> object
	  * 
	  * @throws ToolkitException if the specified buffer capacity is lower
	  * than the length of the required envelope commands
	  * 
	  * @see EnvelopeHandler
	  */
	 public static EnvelopeHandler getTheHandler()
	   throws ToolkitException {
		 			
		 	// The first call creates the singleton.
		 	if(envelopeAgency == null){
		 		// On the first call the agency is created and returned; no buffer is initialised.
		 		envelopeAgency = new EnvelopeAgency();
		 		NativeMethods.setJCREentry(envelopeAgency, true);
		 		return envelopeAgency;
		 	}
		 	
			// Reinitializes the envelope handler buffer.
			UICCNativeMethods.initHandlerBuffer((byte)16);

			// Every later call reinitialises handler buffer 16 and then returns the same single
			// instance.
			return envelopeAgency;	
	 }	 
}
