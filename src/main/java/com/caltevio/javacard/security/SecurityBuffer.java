package com.caltevio.javacard.security;

import javacard.framework.JCSystem;

/**
 * Scratch buffers shared by the crypto engines (CLEAR_ON_RESET transients). Any engine may
 * overwrite them, so nothing left there survives another engine's call.
 */
public class SecurityBuffer {

  /** RSA block (largest key, 4096 bits), HMAC pad blocks (8 + 2 x 128), ECDSA/ECDH hash and
   *  secret, SHA-3 state, BCD scratch. */
  public static final byte[] tempBuff =
      JCSystem.makeTransientByteArray(Constant.MAX_RSA_KEY_LENGTH, JCSystem.CLEAR_ON_RESET);

  /** Default block buffer of the digests (one SHA-512 block); key masking scratch. */
  public static final byte[] tempBuff2 =
      JCSystem.makeTransientByteArray(Constant.SHA_BLOCKSIZE_512, JCSystem.CLEAR_ON_RESET);

  /** Default chaining buffer of the digests: SHA-512 state plus its flag byte. */
  public static final byte[] chainingVars2 = JCSystem.makeTransientByteArray(
      (short) (Constant.SHA_INITFLAG_OFFSET_512 + 1), JCSystem.CLEAR_ON_RESET);

  /** A digest output (up to 64 bytes) plus the 4-byte MGF1 counter of PSS. */
  public static final byte[] HMACBuff = JCSystem.makeTransientByteArray(
      (short) (Constant.SHA_LENGTH_512 + 4), JCSystem.CLEAR_ON_RESET);

  /** SHA-3 counters: remainder byte and 4-byte total. */
  public static final byte[] PSSBuff = JCSystem.makeTransientByteArray((short) 5, JCSystem.CLEAR_ON_RESET);

  /** SHA-3 pending block (up to the 200-byte state); SignETH key and point scratch. */
  public static final byte[] hashBuff =
      JCSystem.makeTransientByteArray(Constant.SHA3_BLOCKSIZE, JCSystem.CLEAR_ON_RESET);
}
