package visa.openplatform;

import javacard.framework.APDU;
import javacard.framework.Shareable;

/**
 * Open Platform 2.0.1 secure channel services of a security domain for its applications.
 */
public interface ProviderSecurityDomain extends Shareable {

  /** Closes the secure channel with the given number. */
  public void closeSecureChannel(byte channel);

  /**
   * Decrypts the key data in the APDU buffer at offset and verifies its key check value.
   *
   * @return true if the check value matches
   */
  public boolean decryptVerifyKey(byte channel, APDU apdu, short offset);

  /**
   * Processes an INITIALIZE UPDATE command to open a secure channel.
   *
   * @return the number of the secure channel
   */
  public byte openSecureChannel(APDU apdu);

  /** Verifies and removes the secure messaging of the command in the APDU buffer. */
  public void unwrap(byte channel, APDU apdu);

  /** Processes an EXTERNAL AUTHENTICATE command on the given secure channel. */
  public void verifyExternalAuthenticate(byte channel, APDU apdu);
}
