package sim.toolkit;

import com.sun.javacard.impl.PrivAccess;

import javacard.framework.CardRuntimeException;

/**
 * The exception thrown by the toolkit API of GSM 03.19 (<code>sim.toolkit</code>).
 * <p>As with CardRuntimeException, the first instance constructed in the runtime's context (app
 * ID 1) becomes the system instance that {@link #throwIt} reuses; it must exist before the first
 * throwIt.
 */
public class ToolkitException extends CardRuntimeException {

  private static ToolkitException systemInstance;

  /**
   * Constructs a ToolkitException with the specified reason.
   *
   * @param reason the reason for the exception
   */
  public ToolkitException(short reason) {
    super(reason);
    if (PrivAccess.getCurrentAppID() == (byte) 1 && systemInstance == null) {
      systemInstance = this;
    }
  }

  /**
   * Throws the system instance of ToolkitException with the specified reason.
   *
   * @param reason the reason for the exception
   * @exception ToolkitException always
   */
  public static void throwIt(short reason) throws ToolkitException {
    systemInstance.setReason(reason);
    throw systemInstance;
  }
}
