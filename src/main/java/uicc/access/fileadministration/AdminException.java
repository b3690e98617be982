package uicc.access.fileadministration;

import com.sun.javacard.impl.PrivAccess;

import javacard.framework.CardRuntimeException;

/**
 * The exception thrown by the file administration API of ETSI TS 102 241.
 * <p>As with CardRuntimeException, the first instance constructed in the runtime's context (app
 * ID 1) becomes the system instance that {@link #throwIt} reuses; it must exist before the first
 * throwIt.
 */
public class AdminException extends CardRuntimeException {

  private static AdminException systemInstance;

  /**
   * Constructs a AdminException with the specified reason.
   *
   * @param reason the reason for the exception
   */
  public AdminException(short reason) {
    super(reason);
    if (PrivAccess.getCurrentAppID() == (byte) 1 && systemInstance == null) {
      systemInstance = this;
    }
  }

  /**
   * Throws the system instance of AdminException with the specified reason.
   *
   * @param reason the reason for the exception
   * @exception AdminException always
   */
  public static void throwIt(short reason) throws AdminException {
    systemInstance.setReason(reason);
    throw systemInstance;
  }
}
