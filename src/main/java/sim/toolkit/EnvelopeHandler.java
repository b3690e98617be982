/*
 * Gives read access to the ENVELOPE buffer through one shared instance. getTheHandler creates that
 * instance on first use and registers it as a JCRE entry point. Later calls reset the buffer
 * instead. Each getter asks the native layer for one field of that buffer.
 */
package sim.toolkit;

import com.caltevio.uicc.UICCNativeMethods;
import com.sun.javacard.impl.NativeMethods;

public final class EnvelopeHandler extends ViewHandler {
	
	/**
	 * Null until the first getTheHandler call, then reused by every later call.
	 */
	private static EnvelopeHandler envelopeHandler;

    private EnvelopeHandler() {
        super();
        // Binds every inherited ViewHandler call to the envelope buffer.
        super.setTLVBufferIdentifier( TLV_BUFFER_FOR_ENVELOPE );
    }
    
    public static EnvelopeHandler getTheHandler() throws ToolkitException {
        if( envelopeHandler == null ) {
            envelopeHandler = new EnvelopeHandler();
            NativeMethods.setJCREentry( envelopeHandler, true );
            // The first call returns without initHandlerBuffer, so the buffer is not reset when
            // the handler is created.
            return envelopeHandler;
        }
        // existing handler: reset its buffer before handing it out
        UICCNativeMethods.initHandlerBuffer( TLV_BUFFER_FOR_ENVELOPE );
        return envelopeHandler;
    }

	public byte getEnvelopeTag() {
		return UICCNativeMethods.getEnvelopeTag( TLVBufferIdentifier );
	}

	public short getTPUDLOffset() throws ToolkitException {
		return UICCNativeMethods.getTPUDLOffset( TLVBufferIdentifier );
	}

	public short getSecuredDataOffset() throws ToolkitException {
		return UICCNativeMethods.getSecuredDataOffset( TLVBufferIdentifier );
	}

	public short getSecuredDataLength() throws ToolkitException {
		return UICCNativeMethods.getSecuredDataLength( TLVBufferIdentifier );
	}
	
	 public byte getItemIdentifier() throws ToolkitException {
         return UICCNativeMethods.getItemIdentifier( TLVBufferIdentifier );
	 }
	 
	 public byte getChannelIdentifier() throws ToolkitException {
         return UICCNativeMethods.getChannelIdentifier( TLVBufferIdentifier );
	 }
	 
	 public short getCapacity() throws ToolkitException {
         return UICCNativeMethods.getCapacity( TLVBufferIdentifier );
	 }
	 
	 public short getUserDataLength() throws ToolkitException {
         return UICCNativeMethods.getUserDataLength( TLVBufferIdentifier );
	 }
}
