package javacard.security;

import com.sun.javacard.impl.PrivAccess;

import javacard.framework.CardRuntimeException;

/**
 * CryptoException represents a cryptography-related exception.
 * <p>As with CardRuntimeException, the first instance constructed in the runtime's context (app
 * ID 1) becomes the system instance that {@link #throwIt} reuses; it must exist before the first
 * throwIt.
 */
public class CryptoException extends CardRuntimeException {

  /** One or more input parameters is out of allowed bounds. */
  public static final short ILLEGAL_VALUE = 1;

  /** The key is uninitialized. */
  public static final short UNINITIALIZED_KEY = 2;

  /** The requested algorithm or key type is not supported. */
  public static final short NO_SUCH_ALGORITHM = 3;

  /** The signature or cipher object has not been correctly initialized. */
  public static final short INVALID_INIT = 4;

  /** The signature or cipher algorithm does not pad and the data is not block aligned, or the
   *  operation is otherwise not allowed in the object's state. */
  public static final short ILLEGAL_USE = 5;

  private static CryptoException systemInstance;

  /**
   * Constructs a CryptoException with the specified reason.
   *
   * @param reason the reason for the exception
   */
  public CryptoException(short reason) {
    super(reason);
    if (PrivAccess.getCurrentAppID() == (byte) 1 && systemInstance == null) {
      systemInstance = this;
    }
  }

  /**
   * Throws the system instance of CryptoException with the specified reason.
   *
   * @param reason the reason for the exception
   * @exception CryptoException always
   */
  public static void throwIt(short reason) throws CryptoException {
    systemInstance.setReason(reason);
    throw systemInstance;
  }
}
