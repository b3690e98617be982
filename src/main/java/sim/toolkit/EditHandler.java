/*
 * Adds write operations to the read-only TLV buffer view: clearing the buffer and appending raw
 * bytes or TLV elements. Every method forwards to the native layer with the inherited
 * TLVBufferIdentifier, so edits land in whichever buffer the concrete subclass selected when it
 * was constructed.
 */
package sim.toolkit;

import com.caltevio.uicc.UICCNativeMethods;

public abstract class EditHandler extends ViewHandler {

    /**
     * TLVBufferIdentifier stays 0 here until a subclass constructor calls setTLVBufferIdentifier.
     */
    EditHandler() {
    }

    EditHandler(byte[] buffer, short offset, short length)
            throws NullPointerException, ArrayIndexOutOfBoundsException {
    }

    public void clear() throws ToolkitException {
        UICCNativeMethods.clear( TLVBufferIdentifier );
    }

    public void appendArray(byte value[], short valueOffset, short valueLength)
            throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        UICCNativeMethods.appendArray(TLVBufferIdentifier, value, valueOffset, valueLength,
                false);
    }

    public void appendTLV(byte tag, byte value[], short valueOffset, short valueLength)
            throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        UICCNativeMethods.appendTLV(TLVBufferIdentifier, tag, value, valueOffset, valueLength);
    }

    /**
     * The one- and two-byte overloads let callers append short values without first placing them
     * in an array.
     */
    public void appendTLV(byte tag, byte value)
            throws ToolkitException {
        UICCNativeMethods.appendTLV( TLVBufferIdentifier, tag, value );
    }

    public void appendTLV(byte tag, byte value1,
            byte value2)
            throws ToolkitException {
        UICCNativeMethods.appendTLV( TLVBufferIdentifier, tag, value1, value2 );
    }

    public void appendTLV(byte tag, byte elementaryLength,
            byte[] value, short offset, short length)
            throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        UICCNativeMethods.appendTLV( TLVBufferIdentifier, tag, elementaryLength, value, offset,  length );
    }
}
