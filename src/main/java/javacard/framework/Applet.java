package javacard.framework;

import com.sun.javacard.impl.PrivAccess;

/**
 * Applet is the base of every applet. A subclass writes its own static
 * install(byte[], short, byte), which creates the instance and calls register().
 */
public abstract class Applet {

  /**
   * Only subclasses create applets.
   */
  protected Applet() {
  }

  /**
   * Processes a command APDU sent to the applet.
   *
   * @param apdu the incoming APDU object
   * @exception ISOException with the response status word
   */
  public abstract void process(APDU apdu) throws ISOException;

  /**
   * Called by the runtime when the applet is selected.
   *
   * @return true to accept the selection, false to refuse it
   */
  public boolean select() {
    return true;
  }

  /**
   * Called by the runtime when the applet is deselected.
   */
  public void deselect() {
  }

  /**
   * Called by the runtime to obtain a shareable interface object for a client applet.
   *
   * @param clientAID the AID of the client applet
   * @param parameter an optional parameter byte
   * @return the shareable interface object, or null
   */
  public Shareable getShareableInterfaceObject(AID clientAID, byte parameter) {
    return null;
  }

  /**
   * Registers this applet instance with the runtime under the instance AID that INSTALL gave
   * it. The call goes through the runtime's own PrivAccess object, so the applet manager finds
   * the calling applet as the previous context.
   *
   * @exception SystemException with reason ILLEGAL_AID if the instance is already registered
   */
  protected final void register() throws SystemException {
    JCSystem.thePrivAccess.register(this, null);
  }

  /**
   * @return true if the command being processed is the SELECT command that selected this
   *         applet
   */
  protected final boolean selectingApplet() {
    return PrivAccess.isSelectingApplet();
  }
}
