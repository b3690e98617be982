package uicc.system;

import com.caltevio.uicc.TLVManager;
import com.caltevio.uicc.UICCNativeMethods;
import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.SystemException;

import uicc.toolkit.ToolkitException;
import uicc.toolkit.ViewHandler;

/**
 * This class implements the TLVHandler builder of the UICC System.
 */
public final class HandlerBuilder {
	
	/**
	 * This byte buffer is used to instantiate the TLV buffers.
	 * 
	 * @see com.caltevio.uicc.UICCNativeMethods#saveReferenceOfInternalTLVBuffer(byte[],short)
	 */
	private static byte[] internalHandlerBuilderBuffer;
		
	/**
	 * This <code>byte</code> value represents an edit handler.
	 * 
	 * @see #buildTLVHandler(byte,short)
	 * @see #buildTLVHandler(byte,short,byte[],short,short)
	 */
	public static final byte EDIT_HANDLER = 0x01;
	
	/**
	 * This <code>byte</code> value represents a Ber edit handler.
	 * 
	 * @see #buildTLVHandler(byte,short)
	 * @see #buildTLVHandler(byte,short,byte[],short,short)
	 */
	public static final byte BER_EDIT_HANDLER = 0x02;
	
	/**
	 * Size of the internal TLV buffer and upper limit of the requested capacity.
	 */
	private static final short MAX_CAPACITY_OF_INTERNAL_BUFFER = 277;//0x0115
	
	/**
	 * The constructor is private because HandlerBuilder holds
	 * only static members.
	 */
	private HandlerBuilder(){}
	
	/**
	 * This method builds and returns an handler for the required buffer type.
	 * The buffer is an empty container ready for injection of data. The Java Runtime 
	 * Environment sets the buffer capacity based on the following parameters.
	 * <p>
	 * The <i>type</i> parameter informs the runtime whether format data into an 
	 * edit buffer or a BER-TLV buffer.
	 * <p>
	 * The <i>capacity</i> parameter specifies the minimum size of the buffer to be used
	 * to process data. 
	 * <p>
	 * The system might be optimized for a limited number of different buffer sizes
	 * and may choose to allocate a buffer with a size equal or superior to the required one
	 * (up to 277 bytes maximum).
	 * <br>
	 * In other words, requesting a handler for a <i>BerTLV</i> object with a 
	 * length of up to 127 bytes, for example, will be processed by the system as:
	 * <ul>
	 *  <li> A write operation : set the length to 127 bytes.
	 *  <li> A read operation <code>HandlerOverflowException</code> is returned at
	 *  the end of the buffer.
	 * </ul>
	 * <p>
	 * The released handler leaves the ViewHandler in an undefined state; it is preferable to clear 
	 * the buffer when a handler is requested. If the buffer does not have to be cleared, use the similar 
	 * buildTLVHandler method with extra parameters containing the following necessary data for filling in.
	 * 
	 * @param type The type of ViewHandler to build.
	 * @param capacity The size of required buffer.
	 * 
	 * @return The handler for the required buffer type <code>EDIT_HANDLER</code> or <code>BER_EDIT_HANDLER</code>.
	 * @throws SystemException with the following reasons:
	 * <ul>the type is not valid
	 * <li> The capacity value is out of limits.
	 * </ul>
	 * 
	 * @see #EDIT_HANDLER
	 * @see #BER_EDIT_HANDLER
	 * @see #buildTLVHandler(byte,short,byte[],short,short)
	 */
	public static ViewHandler buildTLVHandler(final byte type, final short capacity) throws SystemException{
		// Native identifiers of the edit buffer and the BER-TLV buffer
		byte hi;
		// The native buffer identifier is picked before the type is checked; any type other than
		// EDIT_HANDLER maps to 22 here, but the check below rejects such types before hi is used.
		if(type == EDIT_HANDLER){
			hi = (byte)21;
		}
		else{
			hi = (byte)22;
		}

		// The && pairs bind tighter than ||, so this reads (type is neither constant) or (capacity
		// is negative). A capacity of 0 is accepted; a type of 3, or a capacity of -1, throws
		// ILLEGAL_VALUE.
		if((type != EDIT_HANDLER) && (type != BER_EDIT_HANDLER) 
				|| capacity<0){
			SystemException.throwIt(SystemException.ILLEGAL_VALUE);
		}
		
		// An oversized capacity is reported as NO_RESOURCE rather than ILLEGAL_VALUE. 277 itself
		// passes; 278 throws.
		if(capacity > MAX_CAPACITY_OF_INTERNAL_BUFFER){
			SystemException.throwIt(SystemException.NO_RESOURCE);
		}
		
		// The backing array is created once, on the first valid call, and always at the full 277
		// bytes whatever capacity was asked for. Later calls reuse it.
		if(internalHandlerBuilderBuffer == null){
			// CLEAR_ON_RESET empties the contents on card reset, but the static reference keeps
			// pointing at the same transient array.
			byte context = JCSystem.CLEAR_ON_RESET;
			internalHandlerBuilderBuffer = JCSystem.makeTransientByteArray(MAX_CAPACITY_OF_INTERNAL_BUFFER, context);
			// This passes false, whereas UICCPlatform passes true for its shared array.
			NativeMethods.setJCREentry(internalHandlerBuilderBuffer, false);
			NativeMethods.setObjectContext(internalHandlerBuilderBuffer, (byte)1);
		}
		// Every call passes the same shared array, only with the newly requested capacity.
		UICCNativeMethods.saveReferenceOfInternalTLVBuffer(internalHandlerBuilderBuffer, capacity);

		TLVManager manager = new TLVManager();
		// This must yield the same identifier as hi above; if the two drift apart, the handler and
		// the clear act on different buffers.
		manager.setTLVBufferIdentifier(type == EDIT_HANDLER ? (byte)21 : (byte)22);
		// The clear runs after the buffer and identifier are set, so the returned handler starts
		// empty even though the array is shared between calls.
		UICCNativeMethods.clear(hi);
		return manager;
	}
	
	/**
	 * This method builds and returns an handler for the required buffer type.
	 * The injection of the intial data allows the Java Runtime Environment
	 * to optimize the length of the buffer based on the size of the data.
	 * <p>
	 * The <i>type</i> parameter informs the runtime whether format data into an 
	 * edit buffer or a BER-TLV buffer.
	 * <p>
	 * The <i>capacity</i> parameter specifies the minimum size of the buffer to be used
	 * to process data. 
	 * <p>
	 * The system might be optimized for a limited number of different buffer sizes
	 * and may choose to allocate a buffer with a size equal or superior to the required one
	 * (up to 277 bytes).
	 * <br>
	 * In other words, requesting a handler for a <i>BerTLV</i> object with a 
	 * length of up to 127 bytes, for example, will be processed by the system as:
	 * <ul>
	 * 	<li> A write operation : set the length to 127 bytes.
	 *  <li> A read operation <code>HandlerOverflowException</code> is returned at
	 *  the end of the buffer.
	 * </ul>
	 * <p>
	 * The injected data is copied to new handler. The length of this handler will be set 
	 * after the following operations:
	 * <ul>
	 * 	<li> If the length of the given data is larger than the capacity of the buffer 
	 * allocated by the system an <code>HandlerOverflowException</code> exception is thrown.
	 * 	<li> If the capacity set on the buffer is larger than the given buffer but still lower
	 * than <code>MaxSize</code> the buffer can be expanded.
	 * 	<li> If the capacity set on the buffer is greater than or equal to the given data length 
	 * there is no need to expand the buffer.
	 * </ul>
	 * In all cases, the buffer handler will be aligned with the necessary data.
	 * <p>
	 * This method is exactly the same as using a <code>buildTLVHandler(type,length)</code> method 
	 * then injecting the data using <code>ViewHandler.appendArray()</code> method. 
	 * 
	 * @param type The type of ViewHandler to build.
	 * @param capacity The size of required buffer [0..277].
	 * @param src The buffer containing the data to be injected into the BER TLV buffer.
	 * @param soff The start offset of the data to be injected into the ViewHandler.
	 * @param slen The length of the data to be injected into the ViewHandler.
	 *
	 * @return The handler for the required buffer type <code>EDIT_HANDLER</code> or <code>BER_EDIT_HANDLER</code>.
	 * @throws SystemException with the following reasons:
	 * <ul>the type is not valid.
	 * <li> The capacity value is out of limits.
	 * </ul>
	 * @throws ArrayIndexOutOfBoundsException if soff or slen is negative, or if soff+slen is greater than src.length.
	 * @throws NullPointerException if the reference src array is null.
	 * @throws ToolkitException if the capacity of the buffer is lower than the necessary length.
	 *
	 * @see #EDIT_HANDLER
	 * @see #BER_EDIT_HANDLER
	 * @see #buildTLVHandler(byte,short)
	 */
	public static ViewHandler buildTLVHandler(final byte type, final short capacity, final byte src[], final short soff, final short slen) 
		throws ArrayIndexOutOfBoundsException, SystemException, NullPointerException, ToolkitException{
		// This is the same type-to-identifier mapping as in the two-argument overload; both must
		// stay in step.
		byte hi;
		if(type == EDIT_HANDLER){
			hi = (byte)21;
		}
		else{
			hi = (byte)22;
		}
		
		// This validates type and capacity, registers the buffer and clears it. It must run before
		// the append, or the clear would wipe the injected data.
		ViewHandler handler = buildTLVHandler(type, capacity);
		// The source is checked only here, after the buffer has been cleared. A null or
		// out-of-range src therefore throws with the shared buffer already emptied.
		UICCNativeMethods.appendArray(hi, src, soff, slen, true);

		return handler;
	}
}
