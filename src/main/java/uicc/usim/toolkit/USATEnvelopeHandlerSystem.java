package uicc.usim.toolkit;

import uicc.toolkit.EnvelopeHandlerSystem;
import uicc.toolkit.ToolkitException;

/**
 * Gives the {@link USATEnvelopeHandler} (3GPP TS 31.130): the same envelope handler that
 * {@link EnvelopeHandlerSystem} holds.
 */
public final class USATEnvelopeHandlerSystem {

  private USATEnvelopeHandlerSystem() {}

  /**
   * Returns the USAT envelope handler.
   *
   * @return the <code>USATEnvelopeHandler</code> object
   * @exception ToolkitException if the handler is not available
   */
  public static USATEnvelopeHandler getTheHandler() throws ToolkitException {
    return (USATEnvelopeHandler) EnvelopeHandlerSystem.getTheHandler();
  }
}
