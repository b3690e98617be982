/*
 * Gives toolkit applets a registry that forwards event, menu, timer, poll-interval and
 * service-identifier requests to UICCNativeMethods, returning native results unchanged. getEntry
 * creates one instance lazily and then reuses it. The file-event methods accept only event 124:
 * any other event raises a ToolkitException before the native side is called. The FileView
 * variants also refresh the view's framework file context before registering.
 */
package com.caltevio.uicc;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.SystemException;
import javacard.framework.TransactionException;

import uicc.access.FileView;
import uicc.toolkit.ToolkitException;
import uicc.toolkit.ToolkitRegistry;

/**
 * <code>CToolkitRegistry</code> implements ToolkitRegistry interface.
 * <p>This class is instanced by first timing of call to getEntry() method.
 * Later calls to getEntry() return the same instance.
 */
public class CToolkitRegistry implements ToolkitRegistry
{
  /**
   * Only one instance is allowed for uiccRegistry.
   * This instance is got by calling getEntry().
   */
  private static ToolkitRegistry uiccRegistry = null;

  /**
   * Set the instance of Event Handling API as toolkit interface.
   * @param toolkitAppletRef the instance of Event Handling API
   */
  public static void commit(Object toolkitAppletRef, byte toolkitAppletType, byte appId) {
    // Static, so it works without a registry instance; the applet reference, type and id go
    // straight to the native side.
    UICCNativeMethods.setToolkitInterface(toolkitAppletRef, toolkitAppletType, appId);
  }

  private CToolkitRegistry()
  {
    // Passes the new instance to NativeMethods.setJCREentry with false before getEntry returns it.
    NativeMethods.setJCREentry(this,false);
  }

  public static ToolkitRegistry getEntry()
    throws ToolkitException
  {
    // No locking is used because Java Card runs applets on a single thread, so the first caller
    // always creates the instance.
    if (uiccRegistry == null) {
      uiccRegistry = new CToolkitRegistry();
      return uiccRegistry;
    }
    return uiccRegistry;
  }

  public void setEvent(short event) throws ToolkitException, TransactionException
  {
    UICCNativeMethods.setEvent(event);
  }

  public void setEventList(short[] eventList, short offset,
                         short length)
    throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException,
            TransactionException
  {
    UICCNativeMethods.setEventList(eventList, offset, length, true);
  }

  public void clearEvent(short event) throws ToolkitException, TransactionException
  {
    UICCNativeMethods.clearEvent(event);
  }

  public boolean isEventSet(short event)
  {
    return UICCNativeMethods.isEventSet(event);
  }

  public void disableMenuEntry(byte id) throws ToolkitException, TransactionException
  {
    UICCNativeMethods.disableMenuEntry(id);
  }

  public void enableMenuEntry(byte id) throws ToolkitException, TransactionException
  {
    UICCNativeMethods.enableMenuEntry(id);
  }

  public byte initMenuEntry(byte[] menuEntry, short offset, short length, byte nextAction,
                            boolean helpSupported, byte iconQualifier, short iconIdentifier)
    throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException,
    TransactionException
  {
    return UICCNativeMethods.initMenuEntry(menuEntry, offset, length, nextAction,
                                          helpSupported, iconQualifier, iconIdentifier);
  }

  public void changeMenuEntry(byte id, byte[] menuEntry, short offset, short length,
                              byte nextAction, boolean helpSupported, byte iconQualifier, short iconIdentifier)
    throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException,
    TransactionException
  {
    UICCNativeMethods.changeMenuEntry(id, menuEntry, offset, length, nextAction,
                                      helpSupported, iconQualifier, iconIdentifier);
  }

  public byte allocateTimer()
    throws ToolkitException, TransactionException
  {
    return UICCNativeMethods.allocateTimer();
  }

  public void releaseTimer(byte timerIdentifier)
    throws ToolkitException, TransactionException
  {
    UICCNativeMethods.releaseTimer(timerIdentifier);
  }

  public void requestPollInterval(short duration)
          throws ToolkitException, TransactionException
  {
    UICCNativeMethods.requestPollInterval(duration);
  }

  public short getPollInterval()
  {
    return UICCNativeMethods.getPollInterval();
  }

  public byte allocateServiceIdentifier()
    throws ToolkitException, TransactionException
  {
    return UICCNativeMethods.allocateServiceIdentifier();
  }

  public void releaseServiceIdentifier(byte serviceIdentifier)
      throws ToolkitException, TransactionException
  {
    UICCNativeMethods.releaseServiceIdentifier(serviceIdentifier);
  }

  /**
   * Chooses the reason code for a rejected file event. Example: event 19 gives 13, event 1 gives
   * 6.
   */
  private static void throwExceptionOnFileEvent(short event) throws ToolkitException
  {
    switch (event) {
      case 7:
      case 8:
      case 11:
      case 19:
        ToolkitException.throwIt((short) 13);
        break;
      default:
        ToolkitException.throwIt((short) 6);
        break;
    }
  }

  public void registerFileEvent(short event, byte[] baFileList, short sOffset1, short sLength1,
                                byte[] baADFAid, short sOffset2, byte bLength2)
    throws ToolkitException, NullPointerException, ArrayIndexOutOfBoundsException,
    TransactionException, SystemException
  {
    // Only event 124 reaches the native call; every other event throws inside
    // throwExceptionOnFileEvent.
    if (event != 124) {
      throwExceptionOnFileEvent(event);
      return;
    }
    UICCNativeMethods.registerFileEvent(true, event, baFileList, sOffset1, sLength1, baADFAid, sOffset2, bLength2);
  }

  public void deregisterFileEvent(short event, byte[] baFileList, short sOffset1, short sLength1,
                                byte[] baADFAid, short sOffset2, byte bLength2)
    throws ToolkitException, NullPointerException, ArrayIndexOutOfBoundsException,
    TransactionException, SystemException
  {
    if (event != 124) {
      throwExceptionOnFileEvent(event);
      return;
    }
    // Deregistration uses the same native entry point as registration, told apart by the false
    // first argument.
    UICCNativeMethods.registerFileEvent(false, event, baFileList, sOffset1, sLength1, baADFAid, sOffset2, bLength2);
  }

  public void registerFileEvent(short event, FileView aFileView)
    throws ToolkitException, NullPointerException,
    TransactionException
  {
    boolean isNull = false;
    if (event != 124) {
      throwExceptionOnFileEvent(event);
      return;
    }
    if (aFileView == null) {
      isNull = true;
    }
    ((FileManager)aFileView).updateFileContextOfFramework();
    UICCNativeMethods.registerFileEvent(true, event, isNull);
  }

  public void deregisterFileEvent(short event, FileView aFileView)
    throws ToolkitException, NullPointerException,
    TransactionException
  {
    boolean isNull = false;
    if (event != 124) {
      throwExceptionOnFileEvent(event);
      return;
    }
    if (aFileView == null) {
      isNull = true;
    }
    ((FileManager)aFileView).updateFileContextOfFramework();
    UICCNativeMethods.registerFileEvent(false, event, isNull);
  }

  public void setMenuEntryTextAttribute(byte id, byte[] textAttribute, short offset,
                                        short length)
    throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException,
    TransactionException
  {
    UICCNativeMethods.setMenuEntryTextAttribute(id, textAttribute, offset, length);
  }

}
