package javacard.security;

import com.caltevio.javacard.security.SignAES;
import com.caltevio.javacard.security.SignDES;
import com.caltevio.javacard.security.SignECDSA;
import com.caltevio.javacard.security.SignHmac;
import com.caltevio.javacard.security.SignRSA9796;
import com.caltevio.javacard.security.SignRSA9796MR;
import com.caltevio.javacard.security.SignRSAPKCS1;
import com.caltevio.javacard.security.SignSEED;

import javacard.framework.JCSystem;

/**
 * Base class for the signature and MAC engines (Java Card 3.0.5). Algorithm codes are the
 * specification's values.
 */
public abstract class Signature {

  public static final byte ALG_DES_MAC4_NOPAD = 1;
  public static final byte ALG_DES_MAC8_NOPAD = 2;
  public static final byte ALG_DES_MAC4_ISO9797_M1 = 3;
  public static final byte ALG_DES_MAC8_ISO9797_M1 = 4;
  public static final byte ALG_DES_MAC4_ISO9797_M2 = 5;
  public static final byte ALG_DES_MAC8_ISO9797_M2 = 6;
  public static final byte ALG_DES_MAC4_PKCS5 = 7;
  public static final byte ALG_DES_MAC8_PKCS5 = 8;
  public static final byte ALG_RSA_SHA_ISO9796 = 9;
  public static final byte ALG_RSA_SHA_PKCS1 = 10;
  public static final byte ALG_RSA_RIPEMD160_ISO9796 = 12;
  public static final byte ALG_ECDSA_SHA = 17;
  public static final byte ALG_AES_MAC_128_NOPAD = 18;
  public static final byte ALG_DES_MAC8_ISO9797_1_M2_ALG3 = 20;
  public static final byte ALG_HMAC_SHA1 = 24;
  public static final byte ALG_HMAC_SHA_256 = 25;
  public static final byte ALG_HMAC_SHA_384 = 26;
  public static final byte ALG_HMAC_SHA_512 = 27;
  public static final byte ALG_HMAC_MD5 = 28;
  public static final byte ALG_HMAC_RIPEMD160 = 29;
  public static final byte ALG_RSA_SHA_ISO9796_MR = 30;
  public static final byte ALG_RSA_RIPEMD160_ISO9796_MR = 31;
  public static final byte ALG_ECDSA_SHA_256 = 33;
  public static final byte ALG_ECDSA_SHA_384 = 34;
  public static final byte ALG_ECDSA_SHA_224 = 37;
  public static final byte ALG_ECDSA_SHA_512 = 38;
  public static final byte ALG_AES_CMAC_128 = 49;

  public static final byte MODE_SIGN = 1;
  public static final byte MODE_VERIFY = 2;

  protected Signature() {
  }

  /**
   * Creates a Signature object for the algorithm. The engines receive the clear event of their
   * transient state: CLEAR_ON_RESET when externalAccess is true, CLEAR_ON_DESELECT otherwise
   * (SignHmac takes the flag itself).
   *
   * @exception CryptoException NO_SUCH_ALGORITHM if no engine serves the algorithm
   */
  public static final Signature getInstance(byte algorithm, boolean externalAccess)
      throws CryptoException {
    byte event = externalAccess ? JCSystem.CLEAR_ON_RESET : JCSystem.CLEAR_ON_DESELECT;

    switch (algorithm) {
      // DES MAC4/MAC8 with NOPAD, ISO9797 M1, M2, PKCS5; ISO 9797-1 M2 and M1 algorithm 3
      case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8:
      case 19: case 20: case 47: case 48:
        return new SignDES(algorithm, event);
      // AES_MAC_128_NOPAD, AES_CMAC_128
      case 18: case 49:
        return new SignAES(algorithm, event);
      // KOREAN_SEED_MAC_NOPAD
      case 32:
        return new SignSEED(algorithm, event);
      // HMAC SHA1, SHA_256, SHA_384, SHA_512, MD5, RIPEMD160
      case 24: case 25: case 26: case 27: case 28: case 29:
        return new SignHmac(algorithm, externalAccess);
      // ECDSA SHA, SHA_256, SHA_384, SHA_224, SHA_512
      case 17: case 33: case 34: case 37: case 38:
        return new SignECDSA(algorithm, event);
      // RSA PKCS1 (SHA, MD5, RIPEMD160, SHA_224..512), RFC2409 (SHA, MD5), PKCS1_PSS (all hashes)
      case 10: case 11: case 13: case 15: case 16: case 21: case 22: case 23:
      case 39: case 40: case 41: case 42: case 43: case 44: case 45: case 46:
        return new SignRSAPKCS1(algorithm, event);
      // RSA SHA_ISO9796, RIPEMD160_ISO9796
      case 9: case 12:
        return new SignRSA9796(algorithm, event);
      // RSA SHA_ISO9796_MR, RIPEMD160_ISO9796_MR
      case 30: case 31:
        return new SignRSA9796MR(algorithm, event);
      default:
        CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
        return null;
    }
  }

  public abstract byte getAlgorithm();

  public abstract short getLength() throws CryptoException;

  public abstract void init(Key theKey, byte theMode) throws CryptoException;

  public abstract void init(Key theKey, byte theMode, byte[] bArray, short bOff, short bLen)
      throws CryptoException;

  public abstract void update(byte[] inBuff, short inOffset, short inLength)
      throws CryptoException;

  public abstract short sign(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff,
      short sigOffset) throws CryptoException;

  public abstract boolean verify(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff,
      short sigOffset, short sigLength) throws CryptoException;

  public abstract void setInitialDigest(byte[] initialDigestBuf, short initialDigestOffset,
      short initialDigestLength, byte[] digestedMsgLenBuf, short digestedMsgLenOffset,
      short digestedMsgLenLength) throws CryptoException;

  public abstract short signPreComputedHash(byte[] hashBuff, short hashOff, short hashLength,
      byte[] sigBuff, short sigOffset) throws CryptoException;
}
