package lorvozo.crypto;

import com.caltevio.javacard.security.CipherAES;
import com.caltevio.javacard.security.CipherDES;
import com.caltevio.javacard.security.CipherRSA;
import com.caltevio.javacard.security.CipherSEED;

import javacard.framework.JCSystem;
import javacard.security.CryptoException;
import javacard.security.Key;

/**
 * Base class for the cipher engines (javacardx.crypto.Cipher of Java Card 3.0.5). Algorithm
 * codes are the specification's values.
 */
public abstract class Cipher {

  public static final byte ALG_DES_CBC_NOPAD = 1;
  public static final byte ALG_DES_CBC_ISO9797_M2 = 3;
  public static final byte ALG_DES_ECB_NOPAD = 5;
  public static final byte ALG_DES_ECB_ISO9797_M2 = 7;
  public static final byte ALG_RSA_PKCS1 = 10;
  public static final byte ALG_RSA_NOPAD = 12;
  public static final byte ALG_AES_BLOCK_128_CBC_NOPAD = 13;
  public static final byte ALG_AES_BLOCK_128_ECB_NOPAD = 14;
  public static final byte ALG_KOREAN_SEED_ECB_NOPAD = 16;
  public static final byte ALG_KOREAN_SEED_CBC_NOPAD = 17;
  public static final byte ALG_AES_CBC_ISO9797_M2 = 23;

  public static final byte MODE_DECRYPT = 1;
  public static final byte MODE_ENCRYPT = 2;

  protected Cipher() {
  }

  /**
   * Creates a Cipher object for the algorithm. The engines receive the clear event of their
   * transient state: CLEAR_ON_RESET when externalAccess is true, CLEAR_ON_DESELECT otherwise.
   *
   * @exception CryptoException NO_SUCH_ALGORITHM if no engine serves the algorithm
   */
  public static final Cipher getInstance(byte algorithm, boolean externalAccess)
      throws CryptoException {
    byte event = externalAccess ? JCSystem.CLEAR_ON_RESET : JCSystem.CLEAR_ON_DESELECT;

    switch (algorithm) {
      // DES CBC and ECB with NOPAD, ISO9797 M1, M2, PKCS5
      case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8:
        return new CipherDES(algorithm, event);
      // AES_BLOCK_128 CBC/ECB NOPAD; AES CBC/ECB with ISO9797 M1, M2, PKCS5; -16 (AES counter mode)
      case 13: case 14: case 22: case 23: case 24: case 25: case 26: case 27: case -16:
        return new CipherAES(algorithm, event);
      // KOREAN_SEED ECB/CBC NOPAD
      case 16: case 17:
        return new CipherSEED(algorithm, event);
      // RSA_PKCS1, RSA_NOPAD
      case 10: case 12:
        return new CipherRSA(algorithm, event, false);
      default:
        CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
        return null;
    }
  }

  public abstract byte getAlgorithm();

  public abstract void init(Key theKey, byte theMode) throws CryptoException;

  public abstract void init(Key theKey, byte theMode, byte[] bArray, short bOff, short bLen)
      throws CryptoException;

  public abstract short update(byte[] inBuff, short inOffset, short inLength, byte[] outBuff,
      short outOffset) throws CryptoException;

  public abstract short doFinal(byte[] inBuff, short inOffset, short inLength, byte[] outBuff,
      short outOffset) throws CryptoException;
}
