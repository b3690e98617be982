package javacard.framework;

/**
 * PIN represents a personal identification number used for security (authentication) purposes.
 */
public interface PIN {

  /**
   * @return the number of times remaining that an incorrect PIN can be presented before the PIN
   *         is blocked
   */
  public byte getTriesRemaining();

  /**
   * Compares pin against the PIN value.
   *
   * @param pin the byte array containing the PIN value being checked
   * @param offset the starting offset in the pin array
   * @param length the length of pin
   * @return true if the PIN value matches, false otherwise
   */
  public boolean check(byte[] pin, short offset, byte length)
      throws ArrayIndexOutOfBoundsException, NullPointerException;

  /**
   * @return true if a valid PIN has been presented since the last card reset or the last call
   *         to reset()
   */
  public boolean isValidated();

  /**
   * If the validated flag is set, resets it and the try counter.
   */
  public void reset();
}
