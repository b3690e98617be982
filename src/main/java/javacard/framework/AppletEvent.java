package javacard.framework;

/**
 * AppletEvent lets an applet learn of events the Java Card runtime raises for it.
 */
public interface AppletEvent {

  /**
   * Called by the runtime to tell the applet that it is about to be deleted.
   */
  public void uninstall();
}
