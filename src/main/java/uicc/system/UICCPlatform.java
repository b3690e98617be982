package uicc.system;

import com.caltevio.uicc.UICCNativeMethods;
import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;

/**
 * The platform class holds the VOLATILE byte array used by the toolkit applets.
 */
public final class UICCPlatform{
	
	/**
	 * This <i>Volatile</i> byte buffer is shared by the toolkit applets. It is a transient
	 * byte array created on the first request.
	 */
 	private static byte[] TheVolatileByteArray;
	
	/**
	 * The private constructor against meaningless instances of this class.
	 */
 	private UICCPlatform(){}
 	
	/**
	 * The <code>getTheVolatileByteArray()</code> method shall return a reference to the transient 
	 * byte array dedicated to the toolkit applets.
	 *
	 * @return The shared volatile byte array specific to toolkit use.
	 */
 	public static byte[] getTheVolatileByteArray(){
 		// The context check runs on every call, before the array is created or returned.
 		UICCNativeMethods.checkCurrentlySelectedOrTriggeredContext();
 		if(TheVolatileByteArray == null){
 			// The array is created once, at 263 bytes; later calls return this same array.
 			// CLEAR_ON_RESET empties it on card reset.
 			TheVolatileByteArray = JCSystem.makeTransientByteArray((short)263, JCSystem.CLEAR_ON_RESET);
 			NativeMethods.setJCREentry(TheVolatileByteArray, true);
 			NativeMethods.setObjectContext(TheVolatileByteArray, (byte)1);
 		}
 		return TheVolatileByteArray;
 	}
 	
}
