package javacard.framework;

import com.sun.javacard.impl.PrivAccess;

/**
 * SystemException represents a JCSystem-related exception.
 * <p>As with CardRuntimeException, the first instance constructed in the runtime's context (app
 * ID 1) becomes the system instance that {@link #throwIt} reuses; it must exist before the first
 * throwIt.
 */
public class SystemException extends CardRuntimeException {

  /** A parameter value is not allowed. */
  public static final short ILLEGAL_VALUE = 1;

  /** There is no room to allocate the transient object or array. */
  public static final short NO_TRANSIENT_SPACE = 2;

  /** The AID is invalid or already in use. */
  public static final short ILLEGAL_AID = 4;

  /** There are not enough resources on the card to honour the request. */
  public static final short NO_RESOURCE = 5;

  private static SystemException systemInstance;

  /**
   * Constructs a SystemException with the specified reason.
   *
   * @param reason the reason for the exception
   */
  public SystemException(short reason) {
    super(reason);
    if (PrivAccess.getCurrentAppID() == (byte) 1 && systemInstance == null) {
      systemInstance = this;
    }
  }

  /**
   * Throws the system instance of SystemException with the specified reason.
   *
   * @param reason the reason for the exception
   * @exception SystemException always
   */
  public static void throwIt(short reason) throws SystemException {
    systemInstance.setReason(reason);
    throw systemInstance;
  }
}
