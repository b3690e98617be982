package javacard.framework;

import com.sun.javacard.impl.PrivAccess;

/**
 * PINException represents an OwnerPIN-related exception.
 * <p>As with CardRuntimeException, the first instance constructed in the runtime's context (app
 * ID 1) becomes the system instance that {@link #throwIt} reuses; it must exist before the first
 * throwIt.
 */
public class PINException extends CardRuntimeException {

  /** A parameter value is not allowed. */
  public static final short ILLEGAL_VALUE = 1;

  private static PINException systemInstance;

  /**
   * Constructs a PINException with the specified reason.
   *
   * @param reason the reason for the exception
   */
  public PINException(short reason) {
    super(reason);
    if (PrivAccess.getCurrentAppID() == (byte) 1 && systemInstance == null) {
      systemInstance = this;
    }
  }

  /**
   * Throws the system instance of PINException with the specified reason.
   *
   * @param reason the reason for the exception
   * @exception PINException always
   */
  public static void throwIt(short reason) throws PINException {
    systemInstance.setReason(reason);
    throw systemInstance;
  }
}
