package sim.toolkit;

import com.caltevio.uicc.UICCNativeMethods;
import com.sun.javacard.impl.NativeMethods;

import javacard.framework.APDUException;

/**
 * Builds proactive commands in its buffer and sends them to the mobile equipment. A single
 * instance is shared through getTheHandler.
 */
public final class ProactiveHandler extends EditHandler {
    static private ProactiveHandler proactiveHandler;

    private ProactiveHandler() {
        super();
        super.setTLVBufferIdentifier( TLV_BUFFER_FOR_PROACTIVE );
    }
    
    /**
     * Every call after the first re-initializes the proactive buffer. Any command still being
     * built through an earlier reference to the same instance is discarded.
     */
    public static ProactiveHandler getTheHandler() throws ToolkitException {
        if( proactiveHandler == null ) {
            proactiveHandler = new ProactiveHandler ();
            NativeMethods.setJCREentry( proactiveHandler, true );
            return proactiveHandler;
        } 
        // existing handler: reset its buffer before handing it out
        UICCNativeMethods.initHandlerBuffer( TLV_BUFFER_FOR_PROACTIVE );
        return proactiveHandler;
    }
    /**
     * Initialize a proactive command and prepare handler for subsequent appends.
     * @param  type proactive command type (see ETSI TS 102.223)
     * @param  qualifier command qualifier  (see ETSI TS 102.223)
     * @param  device destination device     (see ETSI TS 102.223)
     */
    public void init( byte type,  byte qualifier,  byte device) {
        // No buffer identifier is passed here; the native call gets only type, qualifier and
        // device. Per the contract, call this before the appends and send.
        UICCNativeMethods.init(type,  qualifier,  device);
    }

    /**
     * Send the proactive command to the mobile equipment for execution.
     * @return the result byte sent by the mobile equipment
     * @throws APDUException on an APDU error
     * @throws ToolkitException on a toolkit error
     */
    public byte send()
            throws APDUException, ToolkitException {
        // The result byte is returned exactly as the native call gives it, with no interpretation
        // here.
        return UICCNativeMethods.send();
    }

    /**
     * Initialize a proactive DISPLAY TEXT command and prepare handler for subsequent appends.
     * @param  qualifier  command qualifier (see ETSI TS 102.223)
     *                         Bit 1 = 0 for normal priority, = 1 for high priority
     *                         Bit 8 = 0 for clearing after a delay,
     *                                     a user confirmation upon displaying the text
     *                                     shall not be required.
     *                               = 1 for waiting for a user to clear the message.
     * @param  dataCodingScheme  SMS data coding scheme (see  ETSI TS 23.040)
     * @param  textBuffer  text to display
     * @param  textOffset  from which  text to display  is located
     * @param  textLength  length of text to display
     * @throws ToolkitException on invalid parameters or missing resources
     * @throws NullPointerException if textBuffer is null
     * @throws ArrayIndexOutOfBoundsException if textOffset or textLength are invalid
     *
     */
    public void initDisplayText( byte qualifier,
                                 byte dataCodingScheme,
                                 byte[] textBuffer,
                                 short textOffset,
                                 short textLength)
    throws  NullPointerException, ArrayIndexOutOfBoundsException,  ToolkitException {
        // All arguments go to native code unchanged, and this method checks nothing. The declared
        // NullPointerException and ArrayIndexOutOfBoundsException can only arise inside the native
        // call.
        UICCNativeMethods.initDisplayText(qualifier, dataCodingScheme, textBuffer, textOffset, textLength);
    }

    /**
     * Initialize a proactive GET INKEY command and prepare handler for subsequent appends.
     * @param  qualifier  command qualifier (see ETSI TS 102.223)
     *                         Bit 1 = 0 for digits (0 to 9, * and #) only,
     *                               = 1 for alphabet set
     *                         Bit 8 = 0 for SMS default alphabet,
     *                               = 1 for UCS2 alphabet
     *                         Bit 2 = 0 if no help information is available,
     *                               = 1 if help information is available
     *                         Bit 3 = 0 if character sets defined by bit 1 and bit 8 are enabled,
     *                               = 1 if the "Yes/No" response is requested
     *                         Bit 4 = 0 if the ME can use an immediate digit response
     *                               = 1 if only digits provided in the proactive SIM
     *                                            command shall be used
     * @param  dataCodingScheme  SMS data coding scheme (see  ETSI TS 23.040)
     * @param  textBuffer  text to display
     * @param  textOffset  from which  text to display  is located
     * @param  textLength  length of text to display
     * @throws ToolkitException on invalid parameters or missing resources
     * @throws NullPointerException if textBuffer is null
     * @throws ArrayIndexOutOfBoundsException if textOffset or textLength are invalid
     *
     */
    public void initGetInkey( byte qualifier,
                              byte dataCodingScheme,
                              byte[] textBuffer,
                              short textOffset,
                              short textLength)
    throws  NullPointerException, ArrayIndexOutOfBoundsException,  ToolkitException {
        // Forwarded unchanged like initDisplayText; only the meaning of the qualifier bits
        // differs.
        UICCNativeMethods.initGetInkey(qualifier, dataCodingScheme, textBuffer, textOffset, textLength);
    }

    /**
     * Initialize a proactive GET INPUT command and prepare the handler for subsequent appends.
     * @param  qualifier  command qualifier (see ETSI TS 102.223)
     *                         Bit 1 = 0 for digits (0 to 9, * and #) only,
     *                               = 1 for alphabet set
     *                         Bit 8 = 0 for SMS default alphabet,
     *                               = 1 for UCS2 alphabet
     *                         Bit 2 = 0 if no help information is available,
     *                               = 1 if help information is available
     *                         Bit 3 = 0 if the terminal may echo input on the display,
     *                               = 1 if the terminal shall not echo input on the display.
     *                         Bit 4 = 0 if the ME can use an immediate digit response
     *                               = 1 if only digits provided in the proactive SIM
     *                                            command shall be used
     * @param  dataCodingScheme  SMS data coding scheme (see  ETSI TS 23.040)
     * @param  textBuffer  text to display
     * @param  textOffset  from which  text to display  is located
     * @param  textLength  length of text to display
     * @param  minRespLength  minimum input character length
     * @param  maxRespLength  maximum input character length
     * @throws ToolkitException on invalid parameters or missing resources
     * @throws NullPointerException if textBuffer is null
     * @throws ArrayIndexOutOfBoundsException if textOffset or textLength are invalid
     *
     */
    public void initGetInput( byte qualifier,
                              byte dataCodingScheme,
                              byte[] textBuffer,
                              short textOffset,
                              short textLength,
                              short minRespLength,
                              short maxRespLength)
            throws  NullPointerException, ArrayIndexOutOfBoundsException,  ToolkitException {
        // minRespLength and maxRespLength are forwarded as given. Nothing here checks that the
        // minimum does not exceed the maximum, or that either is non-negative.
        UICCNativeMethods.initGetInput(qualifier, dataCodingScheme, textBuffer, textOffset, textLength,
                minRespLength, maxRespLength);
    }

    /**
     * Initialize a proactive CLOSE CHANNEL command and prepare handler for subsequent appends.
     * @param  channelIdentifier identifier of the channel to close
     *
     */
    public void initCloseChannel( byte channelIdentifier) {
        // Only a channel identifier is taken and no array, so unlike the other init methods this
        // one declares no array exceptions.
        UICCNativeMethods.initCloseChannel(channelIdentifier);
    }

    /**
     * Return the capacity of the internal buffer in number of bytes
     * @return  the number of bytes available in the internal buffer.
     * @throws  ToolkitException if the handler has not been properly initialized
     */
    public short getCapacity()
            throws ToolkitException {
        // Reports the capacity of the proactive buffer only, selected by this handler's
        // identifier.
        return UICCNativeMethods.getCapacity( TLVBufferIdentifier  );
    }
}
