package javacard.framework;

import com.sun.javacard.impl.PrivAccess;

/**
 * TransactionException represents an exception in the transaction subsystem.
 * <p>As with CardRuntimeException, the first instance constructed in the runtime's context (app
 * ID 1) becomes the system instance that {@link #throwIt} reuses; it must exist before the first
 * throwIt.
 */
public class TransactionException extends CardRuntimeException {

  /** beginTransaction was called while a transaction was already in progress. */
  public static final short IN_PROGRESS = 1;

  /** commitTransaction or abortTransaction was called while no transaction was in progress. */
  public static final short NOT_IN_PROGRESS = 2;

  /** The commit buffer is full. */
  public static final short BUFFER_FULL = 3;

  /** An internal failure occurred in the transaction mechanism. */
  public static final short INTERNAL_FAILURE = 4;

  private static TransactionException systemInstance;

  /**
   * Constructs a TransactionException with the specified reason.
   *
   * @param reason the reason for the exception
   */
  public TransactionException(short reason) {
    super(reason);
    if (PrivAccess.getCurrentAppID() == (byte) 1 && systemInstance == null) {
      systemInstance = this;
    }
  }

  /**
   * Throws the system instance of TransactionException with the specified reason.
   *
   * @param reason the reason for the exception
   * @exception TransactionException always
   */
  public static void throwIt(short reason) throws TransactionException {
    systemInstance.setReason(reason);
    throw systemInstance;
  }
}
