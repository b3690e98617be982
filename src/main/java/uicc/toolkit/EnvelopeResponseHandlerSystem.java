package uicc.toolkit;

import com.caltevio.uicc.EnvelopeResponseAgency;
import com.caltevio.uicc.UICCNativeMethods;
import com.sun.javacard.impl.NativeMethods;

/**
 * EnvelopeResponseHandlerSystem provides a system service to obtain
 * an <code>EnvelopeResponseHandler</code>. 
 */
public final class EnvelopeResponseHandlerSystem {

	 /**
	  * Hides constructor of static class.
	  */
	 private EnvelopeResponseHandlerSystem() {}
	 
	 
	 /**
	  * Envelope Response Agency Singleton.
	  */
	 private static EnvelopeResponseAgency envelopeResponseAgency;

	 
	 /**
	  * Returns an <code>EnvelopeResponseHandler</code> object.
	  * 
	  * @return <code>EnvelopeResponseHandler</code> object
	  * 
	  * @throws ToolkitException if the specified buffer capacity is lower
	  * than the length of the required command
	  * 
	  * @see EnvelopeResponseHandler
	  */
	 public static EnvelopeResponseHandler getTheHandler()
	   throws ToolkitException {
		 	
		 	// The first call creates the singleton.
		 	if(envelopeResponseAgency == null){
		 		// On the first call the agency is created and returned; no buffer is initialised.
		 		envelopeResponseAgency = new EnvelopeResponseAgency();
		 		NativeMethods.setJCREentry(envelopeResponseAgency, true);
		 		return envelopeResponseAgency;
		 	}
		 	
			// Reinitializes the envelope response handler buffer.
		 	UICCNativeMethods.initHandlerBuffer((byte)17);

			// From the second call on, handler buffer 17 is reinitialised each time before the
			// same single instance is returned.
			return envelopeResponseAgency;	
	 }	 	 
}
