package uicc.usim.suci;

import javacard.framework.Shareable;

/**
 * An applet that calculates the SUCI implements this interface and registers itself with
 * {@link SUCIRegistry}.
 */
public interface SUCICalculator extends Shareable {

  /**
   * Calculates the SUCI.
   *
   * @param buffer the buffer holding the input and receiving the result
   * @param bOffset the offset in buffer
   * @param bLength the length of the input
   * @return the length of the result
   */
  short getSUCI(byte[] buffer, short bOffset, short bLength);
}
