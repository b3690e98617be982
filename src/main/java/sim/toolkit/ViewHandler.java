package sim.toolkit;

import com.caltevio.uicc.UICCNativeMethods;

/**
 * Base for all handlers. Every accessor routes through TLVBufferIdentifier to a buffer held on the
 * native side, so handler classes differ in which buffer they name.
 */
public abstract class ViewHandler {

    
    /**
     * Buffer identifiers passed to native code, one per handler class. They must stay distinct, or
     * two handlers would read and write the same buffer.
     */
    final static byte TLV_BUFFER_FOR_ENVELOPE = 16;
    final static byte TLV_BUFFER_FOR_ENVELOPE_RESPONSE = 17;
    final static byte TLV_BUFFER_FOR_PROACTIVE = 18;
    final static byte TLV_BUFFER_FOR_PROACTIVE_RESPONSE = 19;
    final static byte TLV_BUFFER_FOR_HANDLER_BUILDER = 20;
    
    /**
     * Package-private so subclasses in sim.toolkit can set it. If left unset it stays at the byte
     * default 0, which matches none of the constants above.
     */
    byte TLVBufferIdentifier;
    
    /**
     * Called from each subclass constructor. Calling it again would redirect every later read and
     * write of that instance.
     */
    void setTLVBufferIdentifier( byte bufferID) {
        this.TLVBufferIdentifier = bufferID;   
    }
    
    ViewHandler() {
        
    }
    
    ViewHandler(byte[] location, short offset, short length)
    throws NullPointerException, ArrayIndexOutOfBoundsException {
    }
    
    /**
     * Return the current length of the buffered TLV structures.
     * @return the total number bytes buffered in the current instance.
     * @throws  ToolkitException if the view handler has not been properly initialized
     */
    public short getLength()
    throws  ToolkitException {
        // Total bytes buffered, not the value length of the last found TLV, which getValueLength
        // returns.
        return UICCNativeMethods.getLength( this.TLVBufferIdentifier  );
    }
    
    /**
     * Copies the content of the buffer and return the actual length of copied
     * data.
     * @param  dstBuffer  destination buffer to be used for copy
     * @param  dstOffset  destination buffer offset
     * @param  dstLength  maximum number of bytes to be copied.
     * @return number of bytes that have been copied
     * @throws  NullPointerException  if dstBuffer is null
     * @throws  ArrayIndexOutOfBoundsException if offset or length exceeds the array bounds
     * @throws  ToolkitException on invalid parameters, an uninitialized handler or a TLV error
     */
    public short copy( byte[] dstBuffer, short dstOffset, short dstLength)
    throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        // dstLength is an upper bound, and the returned count can be smaller. For example, with 20
        // bytes buffered and dstLength 50, the result is 20.
        return UICCNativeMethods.copy( this.TLVBufferIdentifier, dstBuffer, dstOffset, dstLength );
    }
    
    
    /**
     * Finds the TLV structure specified by the tag and occurrence.
     * @param  tag
     *         the tag value of the TLV structure which is searched.
     * @param  occurrence
     *         the occurrence of the tag  (1 is the first occurrence)
     * @return the search result
     * @throws  ToolkitException on invalid parameters, an uninitialized handler or a TLV error
     */
    public byte findTLV( byte tag, byte occurrence )
    throws ToolkitException {
        // Per the contracts, this sets the current TLV that getValueLength, getValueByte,
        // copyValue and compareValue read. Call it first; a later call replaces that TLV.
        return UICCNativeMethods.findTLV( this.TLVBufferIdentifier, tag, occurrence );
    }
    
    
    /**
     * Gets the length of the value that has been parsed by the last call to a findTLV
     * @return number of bytes of the value from the last parsed TLV
     * @throws  ToolkitException if the view handler has not been properly initialized
     */
    public short getValueLength()
    throws ToolkitException {
        return UICCNativeMethods.getValueLength( this.TLVBufferIdentifier );
    }
    
    
    /**
     * Return the byte value at the specified offset of the current value. (internally parsed TLV)
     * @param  valueOffset  byte offset in value
     * @return the byte value
     * @throws  ToolkitException on invalid parameters or an uninitialized handler
     */
    public byte getValueByte( short valueOffset )
    throws ToolkitException {
        // valueOffset counts from the start of the current TLV's value, not the buffer. For a
        // 5-byte value, offsets 0 to 4 address it.
        return UICCNativeMethods.getValueByte( this.TLVBufferIdentifier, valueOffset );
    }
    
    
    /**
     * Copies the content of current element A into a byte array, and returns the number bytes actually copied.
     * @param  valueOffset A offset within the element
     * @param  dstBuffer  destination array
     * @param  dstOffset  destination array offset
     * @param  dstLength  maximum number of bytes to be copied.
     * @return  number of bytes that have been copied
     * @throws  NullPointerException  if dstBuffer is null
     * @throws  ArrayIndexOutOfBoundsException if valueOffset or offset or length exceeds the array bounds
     * @throws  ToolkitException on invalid parameters, an uninitialized handler or a TLV error
     */
    public short copyValue( short valueOffset, byte[] dstBuffer, short dstOffset, short dstLength)
    throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        // Copies at most dstLength bytes, starting valueOffset bytes into the current TLV's value.
        return UICCNativeMethods.copyValue( this.TLVBufferIdentifier, valueOffset, dstBuffer, dstOffset, dstLength );
    }
    
    
    /**
     * Compares the content of current element A with another array of bytes.
     * @param  valueOffset A offset within the element
     * @param  compareBuffer  buffer used for comparison
     * @param  compareOffset  buffer offset
     * @param  compareLength  number of bytes to be compared.
     * @return
     *     <UL>
     *     <LI>0 if all bytes are equal
     *     <LI>-1 if element A is less than compareBuffer
     *     <LI>+1 if element A is greater than compareBuffer
     *     </UL>
     * @throws  NullPointerException  if compareBuffer is null
     * @throws  ArrayIndexOutOfBoundsException if offset or length exceeds the array bounds
     * @throws  ToolkitException on invalid parameters, an uninitialized handler or a TLV error
     */
    public byte compareValue( short valueOffset, byte[] compareBuffer, short compareOffset, short compareLength)
    throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        // Compares compareLength bytes starting valueOffset bytes into the current TLV's value.
        return UICCNativeMethods.compareValue( this.TLVBufferIdentifier, valueOffset, compareBuffer, compareOffset, compareLength );
    }
    
    
    /**
     * Finds and copies a TLV value for the first occurrence of a TLV.
     * @param  tag  of TLV to be located
     * @param  dstBuffer  destination buffer to be used for copy
     * @param  dstOffset  destination buffer offset
     * @return the copy result
     * @throws  NullPointerException  if dstBuffer is null
     * @throws  ArrayIndexOutOfBoundsException if offset or length exceeds the array bounds
     * @throws  ToolkitException on invalid parameters, an uninitialized handler or a TLV error
     */
    public short findAndCopyValue( byte tag,
            byte[] dstBuffer,
            short dstOffset)
             throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        // This form always uses the first occurrence and takes no length limit. dstBuffer
        // therefore needs room for the whole value from dstOffset.
        return UICCNativeMethods.findAndCopyValue( this.TLVBufferIdentifier, tag,
                dstBuffer, dstOffset);
    }
    
    
    /**
     * Finds and copies a TLV value for the specified occurrence of a TLV.
     * @param  tag  of TLV to be located
     * @param  occurence  occurrence number
     * @param  valueOffset  within a TLV value to start copy
     * @param  dstBuffer  destination buffer to be used for copy
     * @param  dstOffset  destination buffer offset
     * @param  dstLength the maximum number of bytes to copy
     * @return the number of bytes that have been copied
     * @throws  NullPointerException  if dstBuffer is null
     * @throws  ArrayIndexOutOfBoundsException if offset or length exceeds the array bounds
     * @throws  ToolkitException on invalid parameters, an uninitialized handler or a TLV error
     */
    public short findAndCopyValue( byte tag, byte occurence,
            short valueOffset,
            byte[] dstBuffer, short dstOffset,
            short dstLength)
            throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        // Unlike the three-argument form, this one chooses the occurrence, a start offset in the
        // value and a copy limit.
        return UICCNativeMethods.findAndCopyValue( this.TLVBufferIdentifier, tag, occurence,
                valueOffset,
                dstBuffer, dstOffset, dstLength);
    }
    
    /**
     * Finds the value for the first occurrence of a TLV and compares its content to binary data.
     * @param  tag  of TLV to be located
     * @param  compareBuffer  buffer used for comparison
     * @param  compareOffset  buffer offset
     * @return the result of the comparison:
     *     <UL>
     *     <LI>0 if all bytes are equal
     *     <LI>-1 if element A is less than compareBuffer
     *     <LI>+1 if element A is greater than compareBuffer
     *     </UL>
     * @throws  NullPointerException  if compareBuffer is null
     * @throws  ArrayIndexOutOfBoundsException if compareOffset or length exceeds the array bounds
     * @throws  ToolkitException on invalid parameters, an uninitialized handler or a TLV error
     */
    public byte findAndCompareValue( byte tag,
            byte[] compareBuffer,
            short compareOffset)
            throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        // No length is passed, so the extent of the comparison comes from the found TLV rather
        // than the caller. compareBuffer must hold that many bytes from compareOffset.
        return UICCNativeMethods.findAndCompareValue( this.TLVBufferIdentifier, tag,
                compareBuffer,
                compareOffset);
    }
    
    
    
    /**
     * Finds the value for the specified occurrence of a TLV and compares its content to binary data.
     * @param  tag  of TLV to be located
     * @param  occurence  occurrence number
     * @param  valueOffset  within a TLV value to start compare
     * @param  compareBuffer  buffer used for comparison
     * @param  compareOffset  buffer offset
     * @param  compareLength  the number of bytes to compare
     * @return the result of the comparison:
     *     <UL>
     *     <LI>0 if all bytes are equal
     *     <LI>-1 if element A is less than compareBuffer
     *     <LI>+1 if element A is greater than compareBuffer
     *     </UL>
     * @throws  NullPointerException  if compareBuffer is null
     * @throws  ArrayIndexOutOfBoundsException if compareOffset or length exceeds the array bounds
     * @throws  ToolkitException on invalid parameters, an uninitialized handler or a TLV error
     */
    public byte findAndCompareValue(byte tag, byte occurence,
            short valueOffset,
            byte[] compareBuffer, short compareOffset,
            short compareLength)
            throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        // Chooses the occurrence and compares compareLength bytes, starting valueOffset bytes into
        // that TLV's value.
        return UICCNativeMethods.findAndCompareValue( this.TLVBufferIdentifier, tag, occurence,
                valueOffset,
                compareBuffer, compareOffset, compareLength);
    }
    
    
    
}
