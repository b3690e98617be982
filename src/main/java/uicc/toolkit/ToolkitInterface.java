package uicc.toolkit;

import javacard.framework.Shareable;

/**
 * The interface a toolkit applet of ETSI TS 102 241 implements to be triggered by the toolkit
 * runtime.
 */
public interface ToolkitInterface extends Shareable {

  /**
   * Called by the toolkit runtime to process the current event.
   *
   * @param event the event code
   * @exception ToolkitException if an error occurs
   */
  void processToolkit(short event) throws ToolkitException;
}
