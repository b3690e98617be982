package uicc.access;

import com.sun.javacard.impl.PrivAccess;

import javacard.framework.CardRuntimeException;

/**
 * The exception thrown by the file access API of ETSI TS 102 241 (<code>uicc.access</code>).
 * <p>As with CardRuntimeException, the first instance constructed in the runtime's context (app
 * ID 1) becomes the system instance that {@link #throwIt} reuses; it must exist before the first
 * throwIt.
 */
public class UICCException extends CardRuntimeException {

  private static UICCException systemInstance;

  /**
   * Constructs a UICCException with the specified reason.
   *
   * @param reason the reason for the exception
   */
  public UICCException(short reason) {
    super(reason);
    if (PrivAccess.getCurrentAppID() == (byte) 1 && systemInstance == null) {
      systemInstance = this;
    }
  }

  /**
   * Throws the system instance of UICCException with the specified reason.
   *
   * @param reason the reason for the exception
   * @exception UICCException always
   */
  public static void throwIt(short reason) throws UICCException {
    systemInstance.setReason(reason);
    throw systemInstance;
  }
}
