package sim.toolkit;

import com.caltevio.uicc.UICCNativeMethods;
import com.sun.javacard.impl.NativeMethods;

import javacard.framework.TransactionException;

/**
 * One registry object serves every toolkit applet. Per the contracts, each call applies to the
 * toolkit application of the current context.
 */
public final class ToolkitRegistry {
    private static ToolkitRegistry simRegistry;

    private  ToolkitRegistry() {
         // The instance registers itself with the flag false, whereas each handler passes true.
         NativeMethods.setJCREentry(this, false );
    }

    /**
     * Return the shared ToolkitRegistry, or null if the current context
     * is not a toolkit applet.
     * @return toolkit registry.
     */
    public static ToolkitRegistry getEntry() throws ToolkitException {
        // The context check comes before lazy creation. A caller outside a toolkit applet
        // therefore gets null and never causes the instance to be created.
        if( ! UICCNativeMethods.isToolkitApplet( NativeMethods.getCurrentContext() ) ) {
            return null;
        }
        // The instance is created on the first call from a toolkit applet, and every later call
        // returns that same object.
        if(simRegistry == null) {
            simRegistry = new ToolkitRegistry();
            return simRegistry;
        } else {
            return simRegistry;
        }
    }

    /**
     * Add the specified event to the list of events that will trigger
     * the toolkit application by an ENVELOPE command.
     *
     * @param  event event identifier
     *
     * @throws ToolkitException if event is invalid
     * @throws TransactionException if the method is called within a transaction and no transactions are allowed.
     */
    public void setEvent( byte event ) throws ToolkitException, TransactionException {
        // Adds a single event to the list; setEventList is the bulk form.
        UICCNativeMethods.setEvent( event );
    }

    /**
     * Sets the list of events to which the Toolkit application
     * shall react.
     *
     * @param  eventList buffer containing the list of events
     * @param  eventListOffset  offset of the list of events
     * @param  eventListLength  length of the list of events
     *
     * @throws ToolkitException if one of the event identifiers is invalid
     * @throws ArrayIndexOutOfBoundsException  if offset or length exceeds the array bounds
     * @throws NullPointerException if eventList is null
     * @throws TransactionException if the method is called within a transaction and no transactions are allowed.
     */
    public void setEventList(byte[] eventList, short eventListOffset, short eventListLength )
    throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException, TransactionException {
        // false is always passed as the last argument from this method.
        UICCNativeMethods.setEventList( eventList, eventListOffset, eventListLength, false );
    }

    /**
    * Removes a specified event from the list of events to which the Toolkit application shall react.
    *
    * @param event event identifier to remove
    *
    * @throws ToolkitException if event is invalid
    * @throws TransactionException if the method is called within a transaction and no transactions are allowed.
    */
    public void clearEvent( byte event ) throws ToolkitException, TransactionException {
        UICCNativeMethods.clearEvent( event );
    }

    /**
    * Determines whether a specified event is currently set as a Toolkit
    * event.
    *
    * @param event event identifier to check
    * @return true if event is set
    */
    public boolean isEventSet( byte event ) {
        // No ToolkitException is declared here, so checking an event has no declared failure path.
        return UICCNativeMethods.isEventSet( event );
    }


    /**
    * Disables the menu entry associated to a specified identifier.
    *
    * @param  itemId item identifier
    *
    * @throws ToolkitException if itemId is invalid
    * @throws TransactionException if the method is called within a transaction and no transactions are allowed.
    */
    public void disableMenuEntry( byte itemId ) throws ToolkitException, TransactionException {
        // itemId is the value initMenuEntry returned for the entry.
        UICCNativeMethods.disableMenuEntry( itemId );
    }

    /**
    * Enables the menu entry associated to a specified identifier.
    *
    * @param  itemId item identifier
    *
    * @throws ToolkitException if itemId is invalid
    * @throws TransactionException if the method is called within a transaction and no transactions are allowed.
    */
    public void enableMenuEntry( byte itemId ) throws ToolkitException, TransactionException {
        UICCNativeMethods.enableMenuEntry( itemId );
    }

    /**
    * Sets a menu entry associated to the toolkit application.
    *
    * @param  text menu entry label
    * @param  textOffset text offset
    * @param  textLength menu entry label length in bytes
    * @param nextMenuIdentifier next action indicator
    * @param  helpAvailable whether help is available for the menu entry
    * @param  modifier tag icon modifier
    * @param  recordNumber icon record number
    * @return  the item identifier of the associated menu entry.
    *
    * @throws NullPointerException if text is null
    * @throws ArrayIndexOutOfBoundsException  if text length exceeds the
    * array bounds
    * @throws ToolkitException if the menu entry cannot be created
    * @throws TransactionException if the method is called within a transaction and no transactions are allowed.
    */
    public byte initMenuEntry( byte[] text, short textOffset, short textLength,
                               byte nextMenuIdentifier, boolean helpAvailable,
                               byte modifier, short recordNumber )
    throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException, TransactionException {
        // The returned identifier is the one that changeMenuEntry, enableMenuEntry and
        // disableMenuEntry take later.
        return UICCNativeMethods.initMenuEntry(text, textOffset, textLength,
                nextMenuIdentifier, helpAvailable,
                modifier, recordNumber );
    }
    /**
    * Modifies the menu entry associated to a specified identifier.
    *
    * @param itemId menu entry item identifier
    * @param text menu entry label
    * @param textOffset text offset
    * @param textLength menu entry label length in bytes
    * @param nextMenuIdentifier next action indicator
    * @param helpAvailable whether help is available for the menu entry
    * @param modifier tag icon modifier
    * @param recordNumber icon record number
    *
    * @throws NullPointerException if text is null
    * @throws ArrayIndexOutOfBoundsException  if text length exceeds the array bounds
    * @throws ToolkitException  if itemId is invalid
    * @throws TransactionException if the method is called within a transaction and no transactions are allowed.
    */
    public void changeMenuEntry(  byte itemId, byte[] text, short textOffset, short textLength,
                                  byte nextMenuIdentifier, boolean helpAvailable,
                                  byte modifier, short recordNumber )
    throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException, TransactionException {
        UICCNativeMethods.changeMenuEntry( itemId, text, textOffset, textLength,
                nextMenuIdentifier, helpAvailable,
                modifier, recordNumber );
    }

    /**
     * Reserves a timer from the framework.
     * @return the identifier of the reserved timer
     * @throws ToolkitException if no timer is currently available
     * @throws TransactionException if the method is called within a transaction and no transactions are allowed.
     */
    public byte allocateTimer() throws ToolkitException, TransactionException {
        // Per the contract, this fails with ToolkitException once no timer is free. Release each
        // identifier with releaseTimer to return it.
        return UICCNativeMethods.allocateTimer();
    }

    /**
     * Releases a timer previously reserved by a call to
     * {@link ToolkitRegistry#allocateTimer}.
     * @param  timerIdentifier  identifier of timer to release
     * @throws ToolkitException if specified timer identifier is invalid.
     * @throws TransactionException if the method is called within a transaction and no transactions are allowed.
     */
    public void releaseTimer( byte timerIdentifier) throws ToolkitException, TransactionException {
        UICCNativeMethods.releaseTimer( timerIdentifier);
    }

    /**
    * Requests a polling interval value (in seconds) for the current Toolkit application.
    * @param  duration  requested value in seconds
    * @throws ToolkitException if duration value is out of range
    * @throws TransactionException if the method is called within a transaction and no transactions are allowed.
    */
    public void requestPollInterval( short duration ) throws ToolkitException, TransactionException {
        // duration is a signed short in seconds, so at most 32767 can be requested. The range
        // check itself happens in the native call.
        UICCNativeMethods.requestPollInterval( duration );
    }
    
    
    /**
     * Return the current polling interval value (in seconds) requested by the current Toolkit application
     * @return current poll interval
     */
     public short getPollInterval() {
         return UICCNativeMethods.getPollInterval( );
    }
}
