package sim.toolkit;

import com.caltevio.uicc.UICCNativeMethods;
import com.sun.javacard.impl.NativeMethods;

import javacard.framework.APDUException;

/**
 * Writable buffer for the reply to an ENVELOPE command. One instance is shared through
 * getTheHandler, and later calls reset its buffer.
 */
public final class EnvelopeResponseHandler extends EditHandler {
    static private EnvelopeResponseHandler envelopeResponseHandler ;
    /**
     * Caller code passed as the first argument of both native post calls in this class.
     */
    final private static byte CALL_BY_SIM_APPLICATION = 2;

    private EnvelopeResponseHandler() {
        super();
        super.setTLVBufferIdentifier( TLV_BUFFER_FOR_ENVELOPE_RESPONSE );
    }
    
    public static EnvelopeResponseHandler getTheHandler() throws ToolkitException {
        if( envelopeResponseHandler == null ) {
            envelopeResponseHandler = new EnvelopeResponseHandler ();
            NativeMethods.setJCREentry( envelopeResponseHandler, true );
            return envelopeResponseHandler;
        } else {
            // existing handler: reset its buffer before handing it out
            UICCNativeMethods.initHandlerBuffer( TLV_BUFFER_FOR_ENVELOPE_RESPONSE );
            return envelopeResponseHandler;
        }
    }

   /**
     * Sends the content of the buffer back to the requesting toolkit
     * application in response to the ENVELOPE command, using the SW2 status word.
     *
     * @param  sw2 the SW2 status word
     * @exception  APDUException on any anomaly causing a bad status word SW1
     * @exception  ToolkitException on a toolkit error
     */
    public void post( byte sw2)
    throws APDUException, ToolkitException {
        // Only whether sw2 equals 0x9F reaches the native call; sw2 itself is dropped. For
        // example, 0x9F sends true, while 0x00 or any other value sends false.
        UICCNativeMethods.post( CALL_BY_SIM_APPLICATION, sw2 == (byte) 0x9F  );
    }
    
    /**
     * Sends the content of the buffer as one TLV to the requesting Toolkit
     * application in response to the ENVELOPE command. The TLV structure is
     * encapsulated in another TLV structure.
     *
     * @param sw2 the SW2 status word
     * @param tag the tag value of the TLV structure that encapsulates the content of the buffer
     * @exception  APDUException on any anomaly causing a bad status word SW1
     * @exception  ToolkitException on a toolkit error
     */
    public void postAsBERTLV(byte sw2, byte tag)
    throws APDUException, ToolkitException
    {
        // Same sw2 rule as post. The encapsulating tag is forwarded unchanged.
        UICCNativeMethods.postAsBERTLV( CALL_BY_SIM_APPLICATION, sw2 == (byte) 0x9F, tag  );
    }

    public short getCapacity() throws ToolkitException {
        return UICCNativeMethods.getCapacity( TLVBufferIdentifier );
   }
}
