package lorvozo.biometry;

import com.sun.javacard.impl.PrivAccess;

import javacard.framework.CardRuntimeException;

/**
 * The exception of the biometry API (javacardx.biometry.BioException of Java Card 3.0.x).
 * <p>As with CardRuntimeException, the first instance constructed in the runtime's context (app
 * ID 1) becomes the system instance that {@link #throwIt} reuses; it must exist before the first
 * throwIt.
 */
public class BioException extends CardRuntimeException {

  /** The requested biometric template type is not supported. */
  public static final short NO_SUCH_BIO_TEMPLATE = 3;

  private static BioException systemInstance;

  /**
   * Constructs a BioException with the specified reason.
   *
   * @param reason the reason for the exception
   */
  public BioException(short reason) {
    super(reason);
    if (PrivAccess.getCurrentAppID() == (byte) 1 && systemInstance == null) {
      systemInstance = this;
    }
  }

  /**
   * Throws the system instance of BioException with the specified reason.
   *
   * @param reason the reason for the exception
   * @exception BioException always
   */
  public static void throwIt(short reason) throws BioException {
    systemInstance.setReason(reason);
    throw systemInstance;
  }
}
