/*
 * Declares what a toolkit applet calls to change and read its own registration. Every method that
 * changes a registration declares TransactionException beside ToolkitException. The two queries,
 * isEventSet and getPollInterval, declare no exception. Menu entries, timers and service
 * identifiers are each named by a byte, and the poll interval by a short.
 */
package uicc.toolkit;

import javacard.framework.SystemException;
import javacard.framework.TransactionException;

import uicc.access.FileView;

/**
 * The registry of a toolkit applet of ETSI TS 102 241: events, menu entries, timers, poll
 * interval, service identifiers and file events. It is got with
 * {@link ToolkitRegistrySystem#getEntry()}.
 */
public interface ToolkitRegistry {

  void setEvent(short event) throws ToolkitException, TransactionException;

  /**
   * Reads the events from the slice eventList[offset] to eventList[offset + length - 1]. It also
   * declares the array exceptions that a null array or an out-of-range slice would raise.
   */
  void setEventList(short[] eventList, short offset, short length)
      throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException,
      TransactionException;

  void clearEvent(short event) throws ToolkitException, TransactionException;

  boolean isEventSet(short event);

  void disableMenuEntry(byte id) throws ToolkitException, TransactionException;

  void enableMenuEntry(byte id) throws ToolkitException, TransactionException;

  /**
   * The entry text is the slice menuEntry[offset .. offset + length - 1]. The byte it returns is
   * the kind of id that the enable, disable, change and text-attribute methods take.
   */
  byte initMenuEntry(byte[] menuEntry, short offset, short length, byte nextAction,
      boolean helpSupported, byte iconQualifier, short iconIdentifier)
      throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException,
      TransactionException;

  /**
   * Takes the same text slice and attributes as initMenuEntry, plus the byte id of the entry to
   * change.
   */
  void changeMenuEntry(byte id, byte[] menuEntry, short offset, short length, byte nextAction,
      boolean helpSupported, byte iconQualifier, short iconIdentifier)
      throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException,
      TransactionException;

  /**
   * The byte result is the kind of identifier that releaseTimer takes back.
   */
  byte allocateTimer() throws ToolkitException, TransactionException;

  void releaseTimer(byte timerIdentifier) throws ToolkitException, TransactionException;

  void requestPollInterval(short duration) throws ToolkitException, TransactionException;

  short getPollInterval();

  byte allocateServiceIdentifier() throws ToolkitException, TransactionException;

  void releaseServiceIdentifier(byte serviceIdentifier)
      throws ToolkitException, TransactionException;

  /**
   * The file list is sLength1 bytes from baFileList[sOffset1]. The ADF AID is bLength2 bytes from
   * baADFAid[sOffset2]; its length is a byte, not a short. This pair and its deregister twin are
   * the only methods here that declare SystemException.
   */
  void registerFileEvent(short event, byte[] baFileList, short sOffset1, short sLength1,
      byte[] baADFAid, short sOffset2, byte bLength2)
      throws ToolkitException, NullPointerException, ArrayIndexOutOfBoundsException,
      TransactionException, SystemException;

  void deregisterFileEvent(short event, byte[] baFileList, short sOffset1, short sLength1,
      byte[] baADFAid, short sOffset2, byte bLength2)
      throws ToolkitException, NullPointerException, ArrayIndexOutOfBoundsException,
      TransactionException, SystemException;

  /**
   * Names the files through a FileView instead of byte slices, so it declares no
   * ArrayIndexOutOfBoundsException and no SystemException.
   */
  void registerFileEvent(short event, FileView aFileView)
      throws ToolkitException, NullPointerException, TransactionException;

  void deregisterFileEvent(short event, FileView aFileView)
      throws ToolkitException, NullPointerException, TransactionException;

  void setMenuEntryTextAttribute(byte id, byte[] textAttribute, short offset, short length)
      throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException,
      TransactionException;
}
