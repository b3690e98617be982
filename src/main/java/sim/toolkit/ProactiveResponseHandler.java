package sim.toolkit;

import com.caltevio.uicc.UICCNativeMethods;
import com.sun.javacard.impl.NativeMethods;

/**
 * Read-only view of the terminal's response to the last proactive command. One instance is shared
 * through getTheHandler, and later calls reset its buffer.
 */
public final class ProactiveResponseHandler extends ViewHandler {
    static private ProactiveResponseHandler proactiveResponseHandler;

    private ProactiveResponseHandler() {
        super();
        super.setTLVBufferIdentifier( TLV_BUFFER_FOR_PROACTIVE_RESPONSE );
    }
    
    public static ProactiveResponseHandler getTheHandler() throws ToolkitException {
        if( proactiveResponseHandler == null ) {
            proactiveResponseHandler = new ProactiveResponseHandler ();
            NativeMethods.setJCREentry( proactiveResponseHandler, true );
            return proactiveResponseHandler;
        }
            // existing handler: reset its buffer before handing it out
            UICCNativeMethods.initHandlerBuffer( TLV_BUFFER_FOR_PROACTIVE_RESPONSE );
        return proactiveResponseHandler;
    }

    /**
     * Return the general result value of the last proactive session in progress.
     * @return byte code of the last general result received from the mobile equipment
     * @throws ToolkitException if data is not available
     */
    public byte getGeneralResult()
            throws ToolkitException  {
        // Like the text and additional-information getters, this passes no buffer identifier. Only
        // getItemIdentifier, getChannelIdentifier and getCapacity pass the proactive response
        // buffer identifier.
        return UICCNativeMethods.getGeneralResult();
    }

    /**
     * Return the length of the additional information included in the proactive response.
     * @return length of the additional information
     * @throws ToolkitException if data is not available
     */
    public short getAdditionalInformationLength()
            throws ToolkitException  {
        return UICCNativeMethods.getAdditionalInformationLength();
    }
    /**
     * Copy the additional information included in last proactive response to a byte array
     * @param dstBuffer  destination array used for copy
     * @param dstOffset  dstBuffer offset
     * @param  maxResponseSize limits the size of response to be copied
     * @return the copied response length.
     * @throws NullPointerException if dstBuffer is null
     * @throws ArrayIndexOutOfBoundsException if dstOffset or maxResponseSize exceeds the array bounds
     * @throws ToolkitException if response data is not available
     */
    public short copyAdditionalInformation( byte dstBuffer[], short dstOffset, short maxResponseSize)
            throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        // maxResponseSize caps the copy, and the return value is the number of bytes actually
        // copied.
        return UICCNativeMethods.copyAdditionalInformation( dstBuffer, dstOffset, maxResponseSize);
    }

    /**
     * Return the item identifier value
     * @return item identifier value
     * @throws ToolkitException if data is not available
     */
    public byte getItemIdentifier()
            throws ToolkitException {
        return UICCNativeMethods.getItemIdentifier( TLVBufferIdentifier  );
    }

    /**
     * Return the length of the last text string received.
     * @return  text length
     * @throws ToolkitException if data is not available
     */
    public short getTextStringLength()
            throws ToolkitException {
        return UICCNativeMethods.getTextStringLength( );
    }

    /**
     * Return the text data coding scheme of the last text string received.
     * @return  DCS value
     * @throws ToolkitException if data is not available
     */
    public byte getTextStringCodingScheme()
            throws ToolkitException {
        return UICCNativeMethods.getTextStringCodingScheme( );
    }

    /**
     * Copy the last text string received from the mobile equipment
     * @param   textBuffer  destination buffer
     * @param   textOffset  offset in buffer
     * @return  the text length.
     * @throws  NullPointerException  if textBuffer is null
     * @throws  ArrayIndexOutOfBoundsException if textOffset is invalid
     * @throws  ToolkitException if data is not available
     *
     */
    public short copyTextString( byte[] textBuffer, short textOffset)
            throws NullPointerException, ArrayIndexOutOfBoundsException,
            ToolkitException {
        // No maximum length is passed, so size textBuffer using getTextStringLength first. For
        // example, a 12-byte string copied at offset 4 needs an array of at least 16 bytes.
        return UICCNativeMethods.copyTextString(   textBuffer, textOffset  );
    }

    /**
     * Return the Channel identifier
     * @return channel identifier
     * @throws ToolkitException if data is not available
     */
    public byte getChannelIdentifier()
            throws ToolkitException {
        return UICCNativeMethods.getChannelIdentifier( TLVBufferIdentifier  );
    }

   /**
     * Copy the channel  data  from the mobile equipment
     * @param   dataBuffer  destination buffer
     * @param   dataOffset  offset in buffer
     * @param   dataMaxLength  maximum number of bytes to copy
     * @return  the length of copied data.
     * @throws  NullPointerException  if dataBuffer is null
     * @throws  ArrayIndexOutOfBoundsException if dataOffset is invalid
     * @throws  ToolkitException if data is not available
     *
     */
    public short copyChannelData( byte[] dataBuffer, short dataOffset, short dataMaxLength)
            throws NullPointerException, ArrayIndexOutOfBoundsException,
            ToolkitException {
        // Unlike copyTextString, dataMaxLength bounds the copy, and the returned length may be
        // smaller.
        return UICCNativeMethods.copyChannelData(  dataBuffer, dataOffset, dataMaxLength );
    }

    /**
     * Return the capacity of the internal buffer in number of bytes
     * @return  the number of bytes available in the internal buffer.
     * @throws  ToolkitException if the handler has not been properly initialized
     */
    public short getCapacity()
            throws ToolkitException {
        return UICCNativeMethods.getCapacity( TLVBufferIdentifier  );
    }
}
