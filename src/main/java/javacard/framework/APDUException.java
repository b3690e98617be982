package javacard.framework;

import com.sun.javacard.impl.PrivAccess;

/**
 * APDUException represents an APDU-related exception.
 * <p>As with CardRuntimeException, the first instance constructed in the runtime's context (app
 * ID 1) becomes the system instance that {@link #throwIt} reuses; it must exist before the first
 * throwIt.
 */
public class APDUException extends CardRuntimeException {

  private static APDUException systemInstance;

  /**
   * Constructs a APDUException with the specified reason.
   *
   * @param reason the reason for the exception
   */
  public APDUException(short reason) {
    super(reason);
    if (PrivAccess.getCurrentAppID() == (byte) 1 && systemInstance == null) {
      systemInstance = this;
    }
  }

  /**
   * Throws the system instance of APDUException with the specified reason.
   *
   * @param reason the reason for the exception
   * @exception APDUException always
   */
  public static void throwIt(short reason) throws APDUException {
    systemInstance.setReason(reason);
    throw systemInstance;
  }
}
