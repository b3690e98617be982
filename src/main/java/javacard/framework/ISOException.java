package javacard.framework;

import com.sun.javacard.impl.PrivAccess;

/**
 * ISOException carries an ISO 7816-4 response status word as its reason.
 * <p>As with CardRuntimeException, the first instance constructed in the runtime's context (app
 * ID 1) becomes the system instance that {@link #throwIt} reuses; it must exist before the first
 * throwIt.
 */
public class ISOException extends CardRuntimeException {

  private static ISOException systemInstance;

  /**
   * Constructs a ISOException with the specified reason.
   *
   * @param reason the reason for the exception
   */
  public ISOException(short reason) {
    super(reason);
    if (PrivAccess.getCurrentAppID() == (byte) 1 && systemInstance == null) {
      systemInstance = this;
    }
  }

  /**
   * Throws the system instance of ISOException with the specified reason.
   *
   * @param reason the reason for the exception
   * @exception ISOException always
   */
  public static void throwIt(short reason) throws ISOException {
    systemInstance.setReason(reason);
    throw systemInstance;
  }
}
