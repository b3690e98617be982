package javacard.security;

/**
 * A MessageDigest that can resume from a chaining value computed elsewhere.
 */
public abstract class InitializedMessageDigest extends MessageDigest {

  protected InitializedMessageDigest() {
  }

  /**
   * Sets the intermediate digest value and the length of the message digested so far.
   */
  public abstract void setInitialDigest(byte[] initialDigestBuf, short initialDigestOffset,
      short initialDigestLength, byte[] digestedMsgLenBuf, short digestedMsgLenOffset,
      short digestedMsgLenLength) throws CryptoException;
}
