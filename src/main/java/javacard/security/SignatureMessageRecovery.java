/*
 * Declares signing with message recovery: sign also writes a recovered-message length into
 * recMsgLen, and verification takes two calls, beginVerify and then verify.
 */
package javacard.security;

/**
 * Signature algorithms with message recovery (ISO 9796-2), Java Card 3.0.x.
 */
public interface SignatureMessageRecovery {

  short sign(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset,
      short[] recMsgLen, short recMsgLenOffset) throws CryptoException;

  short beginVerify(byte[] sigAndRecDataBuff, short buffOffset, short sigLength)
      throws CryptoException;

  boolean verify(byte[] inBuff, short inOffset, short inLength) throws CryptoException;
}
