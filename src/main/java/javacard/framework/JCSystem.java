package javacard.framework;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PrivAccess;

/**
 * JCSystem class contains system methods for controlling applet execution, 
 * resource management and object sharing. JCSystem class provides the following services:
 * <ul>
 *   <li>Transaction Management
 *   <li>Transient Object and Array Allocation
 *   <li>Applet Object Sharing
 *   <li>Resource Management
 *</ul>
 * A transaction is a unit of execution that either succeeds completely or has no effect at all. 
 */

public final class JCSystem {

	// return code for getVersion: major version in the high byte, minor version in the low byte
	private static final short API_VERSION = (short)0x0300;

	// Memory Management Constants

	public static final byte MEMORY_TYPE_PERSISTENT = 0;

	public static final byte MEMORY_TYPE_TRANSIENT_RESET = 1;

	public static final byte MEMORY_TYPE_TRANSIENT_DESELECT = 2;

	// Array Types for makeGlobalArray method

	public static final byte ARRAY_TYPE_BOOLEAN = 1;

	public static final byte ARRAY_TYPE_BYTE = 2;

	public static final byte ARRAY_TYPE_SHORT = 3;

	public static final byte ARRAY_TYPE_INT = 4;

	public static final byte ARRAY_TYPE_OBJECT = 5;

	/**
	 * getAppletShareableInterfaceObject calls through this reference, so it must be set before
	 * that method is used.
	 */
	static PrivAccess thePrivAccess;

	/**
	 * Called once by the runtime at the card's first power-up: sets the access bridge and makes
	 * the one APDU object.
	 */
	public static APDU initRuntime(PrivAccess access) {
		thePrivAccess = access;
		return new APDU();
	}
	
	/**
	 * A constant, so isObjectDeletionSupported never asks the native layer.
	 */
	private static final boolean GC_SUPPORTED = true;

	// Constants defined for isTransient() method

	public static final byte NOT_A_TRANSIENT_OBJECT = 0;

	public static final byte CLEAR_ON_RESET = 1;

	public static final byte CLEAR_ON_DESELECT = 2;

	/**
	 * A package-private constructor, therefore JCSystem cannot be instantiated by applets
	 */
	JCSystem() {}
	
	/**
	 * Returns the transient type of the object, or NOT_A_TRANSIENT_OBJECT if it is not transient
	 *
	 * 
	 */
	public static native byte isTransient( Object byteArray );

	/**
	 * Creates and returns a boolean array that is transient
	 *
@param length the length of the boolean array
@param theType the type of the boolean array: CLEAR_ON_RESET or CLEAR_ON_DESELECT
@return a boolean array that is transient
	 * 
	 * @exception NegativeArraySizeException - if the length parameter is negative
	 * @exception SystemException - with the following reason codes:
	 *            SystemException.ILLEGAL_VALUE if the length parameter is invalid
	 *            SystemException.NO_TRANSIENT_SPACE if there is no room on a card to allocate the temporary object
	 */
	public static native boolean[] makeTransientBooleanArray(short length, byte theType)
		throws NegativeArraySizeException, SystemException;

/**
 * Creates a transient byte array. 
 *
@param length - the length of the array
@param theType - the type of the transient array: CLEAR_ON_RESET or CLEAR_ON_DESELECT
@return byte[]
 *
 *  @exception NegativeArraySizeException - if the length is negative
 *  @exception SystemException - with the following reason codes:
 *             SystemException.ILLEGAL_VALUE if the length parameter is invalid
 *             SystemException.NO_TRANSIENT_SPACE if there is no room on a card to allocate the temporary array
 */
	public static native byte[] makeTransientByteArray(short length, byte theType)
		throws NegativeArraySizeException, SystemException;

/**
 * Creates a transient short array. 
 *
@param length - the length of the array
@param theType - the type of the transient array: CLEAR_ON_RESET or CLEAR_ON_DESELECT
@return short[]
 *
 *  @exception NegativeArraySizeException 
 *  @exception SystemException - with the following reason codes:
 *             SystemException.ILLEGAL_VALUE if the length parameter is invalid
 *             SystemException.NO_TRANSIENT_SPACE if there is no room on a card to allocate the temporary array
 */
	public static native short[] makeTransientShortArray(short length, byte theType)
		throws NegativeArraySizeException, SystemException;

/**
 * Creates a transient array of Objects. 
 *
@param length - the length of the array
@param theType - the type of the transient array: CLEAR_ON_RESET or CLEAR_ON_DESELECT
@return Object[]
 *
 *  @exception NegativeArraySizeException 
 *  @exception SystemException - with the following reason codes:
 *               SystemException.ILLEGAL_VALUE if the length parameter is invalid
 *               SystemException.NO_TRANSIENT_SPACE if there is no room on a card to allocate the temporary array
 */
	public static native Object[] makeTransientObjectArray(short length,
		byte theType) throws NegativeArraySizeException, SystemException;

	/**
	 * Create a JC Java array in global memory.
	 *
	@param arrayType - the JC Java type of the elements in the array allocated (one of the ARRAY_TYPE constants.)
	@param length - number of elements in the array
	@return an object reference to the new array.
	
	 * 
	 *
	 * @exception NegativeArraySizeException if length < 0
	 * @exception SystemException.ILLEGAL_VALUE if the length parameter is invalid, or if arrayType is not one of the ARRAY_TYPE constants
	 * @exception SystemException.NO_RESOURCE if sufficient memory is unavailable
	 *
	 */
	public static native Object makeGlobalArray(byte arrayType, short length)
		throws NegativeArraySizeException, SystemException;

	/**
	 * Returns the version of the API.
	 * @return short, the major number in the top byte and the minor number in the bottom byte
	 */
	public static short getVersion() {
		// 0x0300 reads as major 3, minor 0.
		return API_VERSION;
	}

	/**
	 * Returns the Applet ID of the currently executing applet
	 *
	@return AppletID
	 */
	public static AID getAID() {
		return AppletMgr.getAID(PrivAccess.getCurrentAppID());
	}

	/**
	 * Returns the AID instance with the given byte parameters
	 * 
	 * @param buffer buffer byte containing the AID bytes. 
	 * @param offset index within buffer where AID bytes start.
	 * @param length length of the AID bytes.
	 * 
	@return AID instance 
	 */
	public static AID lookupAID (byte[] buffer, short offset, byte length) {
		return AppletMgr.getAID(buffer, offset, length);
	}

	/**
	 * Marks the beginning of a transaction. Does nothing if transactions
	 * are currently disabled by the applet manager.
	 *
	 * @exception TransactionException with the following reason codes:
	 *            TransactionException.IN_PROGRESS if a transaction is already in progress
	 *            TransactionException.INTERNAL_FAILURE if a failure occurs within the transaction mechanism
	 */
	public static void beginTransaction() throws TransactionException
	{
		// When slot 17 of appletMgrVars is nonzero, this returns silently: no IN_PROGRESS check
		// and no exception.
		if (AppletMgr.appletMgrVars[17] == 0)
			NativeMethods.beginTransactionNative();
	}

	/**
	 * Aborts the transaction. Does nothing if transactions
	 * are currently disabled by the applet manager.
	 *
	 * @exception TransactionException with the following reason codes:
	 *            TransactionException.NOT_IN_PROGRESS if a transaction is not in progress
	 *            TransactionException.INTERNAL_FAILURE if a failure occurs within the transaction mechanism
	 */
	public static void abortTransaction() throws TransactionException
	{
		// Gated on the same slot as begin and commit; if the slot changes between begin and end,
		// the calls no longer pair up.
		if (AppletMgr.appletMgrVars[17] == 0)
			NativeMethods.abortTransactionNative();
	}

	/**
	 * Marks the end of a transaction and commits updates that occurred during the transaction.
	 * Does nothing if transactions are currently disabled by the applet manager.
	 *
	 * @exception TransactionException with the following reason codes:
	 *            TransactionException.NOT_IN_PROGRESS if a transaction is not in progress
	 *            TransactionException.BUFFER_FULL if the transaction commit buffer is full
	 *            TransactionException.INTERNAL_FAILURE if a failure occurs within the transaction mechanism
	 */
	public static void commitTransaction() throws TransactionException
	{
		// While the slot is nonzero, nothing is committed and no exception is raised.
		if (AppletMgr.appletMgrVars[17] == 0)
			NativeMethods.commitTransactionNative();
	}

	/**
	 * Returns the current transaction nesting depth.
	@return 1 if a transaction is in progress, 0 if not
	 */
	public static native byte getTransactionDepth();

	/**
	 * Returns the number of bytes remaining in the transaction commit buffer.
	 *
	@return the number of bytes remaining in the transaction buffer
	 */
	public static native short getUnusedCommitCapacity();

	/**
	 * Returns the maximum number of bytes available in the transaction commit buffer.
	@return the number of bytes available in the transaction commit buffer
	 */
	public static native short getMaxCommitCapacity();

	/**
	 * Returns the AID of the previously active the Applet.  This method
	 * returns null if there is no previously active Applet context.  
	 *
	@return null or Applet AID from the previously active context 
	 */
	public static AID getPreviousContextAID() {
		byte prevCtx = NativeMethods.getPreviousContext();
		// context 1 is the system context
		if ( prevCtx == (byte)1 )
			return null;
		// Any context other than 1 is looked up by number in AppletMgr.
		return AppletMgr.getAID(prevCtx);
	}

	/**
	 * Returns the remaining available memory of the specified type (in bytes)
	 *
@param memoryType - the desired memory type (one of the MEMORY_TYPE constants)
@return the remaining available memory of the specified type (in bytes)
	 *
	 * @exception SystemException with the following reason codes:
	 *            SystemException.ILLEGAL_VALUE if the memoryType parameter is not supported
	 */
	public static short getAvailableMemory(byte memoryType)
		throws SystemException
	{
		// Each memory type has its own native counter; the short result caps what is reported at
		// 32767.
		switch (memoryType) {
			case MEMORY_TYPE_PERSISTENT:
				return NativeMethods.E2P_Available();
			case MEMORY_TYPE_TRANSIENT_RESET:
				return NativeMethods.rtr_Available();
			case MEMORY_TYPE_TRANSIENT_DESELECT:
				return NativeMethods.dtr_Available();
			default:
				// The return after throwIt only gives the method a value on every path.
				SystemException.throwIt(SystemException.ILLEGAL_VALUE);
				return 0;
		}
	}
	/**
	 * Writes the remaining available memory of the specified type (in bytes)
	 * into two consecutive shorts of buffer, high part first.
	 *
	@param buffer - the array that will receive the result
	@param offset - the starting point in buffer for the result
	@param memoryType - the desired memory type (one of the MEMORY_TYPE constants)
	 *
	 * @exception SystemException with the following reason codes:
	 *            SystemException.ILLEGAL_VALUE if the memoryType parameter is not supported
	 */
	public static void getAvailableMemory(short[] buffer, short offset, byte memoryType) throws SystemException {
		// The caller's array needs two elements from offset: the high short at offset, the low
		// short at offset + 1.
		switch (memoryType) {
			case MEMORY_TYPE_PERSISTENT:
				// The native call fills both shorts for persistent memory.
				NativeMethods.availableEEPROM(buffer, offset);
				break;
			case MEMORY_TYPE_TRANSIENT_RESET:
                // the high short is always 0 for transient memory
				buffer[(short)offset]=(short) 0;
				// The (short) cast keeps the index in short range; offset 32767 wraps to -32768
				// and fails the bounds check.
				buffer[(short)(offset+1)] = NativeMethods.rtr_Available();
				break;
			case MEMORY_TYPE_TRANSIENT_DESELECT:
                // the high short is always 0 for transient memory
				buffer[(short)offset]=(short) 0;
				buffer[(short)(offset+1)] = NativeMethods.dtr_Available();
				break;
			default: 
				// Nothing is written to buffer for an unknown type.
				SystemException.throwIt(SystemException.ILLEGAL_VALUE);
				break;
		}
	}


	/**
	 * Allows an Applet Instance to request the Shareable Interface Object
	 * from one of the server Applets in which it can invoke remote methods.
	 *
	@param serverAID the AID of the Applet to rendezvous with
	@param parameter optional parameters to pass to the server applet.
	@return the Shareable Interface Object or null if the server that AID refers to has not been previously instantiated and registered
	 *
	 * 
	 */
	public static Shareable getAppletShareableInterfaceObject(AID serverAID, byte parameter) {
		return thePrivAccess.getSharedObject(serverAID, parameter);
	}

        // interface for object deletion
	/* object deletion is always supported; no native function is needed. */
	public static boolean isObjectDeletionSupported() {
		return GC_SUPPORTED;
	}

	public static void requestObjectDeletion()
		throws SystemException {
		// Only raises a flag; the deletion itself happens later, not during this call.
		PrivAccess.setGCRequestedFlag((byte) 1);
	}

	/**
	 * Returns the logical channel on which the current command is being processed.
	 *
	@return the assigned Channel
	 */
	public static byte getAssignedChannel(){
	   return (NativeMethods.getCurrentlySelectedChannel());
	}

	/**
	 * Returns whether or not the specified Applet object is currently active or not.
	 *
	@return true if the parameter: AID refers to an active Applet, else false
	 * 
	 */
	public static boolean isAppletActive(AID theApplet){
	  // Contact channels are scanned first, then contactless ones; the first match returns true.
	  byte maxChannels = NativeMethods.getTotalContactChannels();
	  byte loop;
	  byte appID;
	  // throws NullPointerException if theApplet is null
	  theApplet.equals(null);
	  for ( loop = 0; loop < maxChannels; loop++ ) {
	    appID = NativeMethods.getChannelContext( loop );
	    // 127 marks a channel with no applet associated, APP_NULL a closed channel
	    if (appID == (byte)127 || appID == AppletMgr.APP_NULL) continue;
	    // Compares with AID.equals against the AID registered for the channel's context, not by
	    // reference.
	    if ((AppletMgr.getAID(appID)).equals(theApplet)) return ( true );
	  }
	  // The count is reloaded for contactless channels, and the indexes start again at 0.
	  maxChannels = NativeMethods.getTotalContactlessChannels();
	  theApplet.equals(null);
	  for ( loop = 0; loop < maxChannels; loop++ ) {
	    appID = NativeMethods.getChannelContext( loop );
	    if (appID == (byte)127 || appID == AppletMgr.APP_NULL) continue;
	    if ((AppletMgr.getAID(appID)).equals(theApplet)) return ( true );
	  }
	  // No channel of either kind holds the applet.
	  return ( false );
	}
}
