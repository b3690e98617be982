package sim.access;

import com.sun.javacard.impl.PrivAccess;

import javacard.framework.CardRuntimeException;

/**
 * The exception thrown by the GSM file access API of GSM 03.19 (<code>sim.access</code>).
 * <p>As with CardRuntimeException, the first instance constructed in the runtime's context (app
 * ID 1) becomes the system instance that {@link #throwIt} reuses; it must exist before the first
 * throwIt.
 */
public class SIMViewException extends CardRuntimeException {

  private static SIMViewException systemInstance;

  /**
   * Constructs a SIMViewException with the specified reason.
   *
   * @param reason the reason for the exception
   */
  public SIMViewException(short reason) {
    super(reason);
    if (PrivAccess.getCurrentAppID() == (byte) 1 && systemInstance == null) {
      systemInstance = this;
    }
  }

  /**
   * Throws the system instance of SIMViewException with the specified reason.
   *
   * @param reason the reason for the exception
   * @exception SIMViewException always
   */
  public static void throwIt(short reason) throws SIMViewException {
    systemInstance.setReason(reason);
    throw systemInstance;
  }
}
