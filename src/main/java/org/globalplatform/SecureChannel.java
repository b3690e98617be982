package org.globalplatform;

import javacard.framework.Shareable;

/**
 * GlobalPlatform 2.2 secure channel interface, with the members the runtime uses.
 */
public interface SecureChannel extends Shareable {

  /** Security level: no secure messaging expected. */
  public static final byte NO_SECURITY_LEVEL = (byte) 0x00;

  /**
   * Decrypts sensitive data with the session data encryption key, in place.
   *
   * @return the length of the decrypted data
   */
  public short decryptData(byte[] baBuffer, short sOffset, short sLength);

  /**
   * @return the current security level of the secure channel session
   */
  public byte getSecurityLevel();
}
