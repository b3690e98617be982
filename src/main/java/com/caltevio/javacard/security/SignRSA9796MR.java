/*
 * Produces and checks RSA signatures with message recovery in the ISO 9796 style, hashing with
 * SHA-1 or RIPEMD-160 and using a raw RSA cipher for the modular step. On the signing side, update
 * stages the leading message bytes in SecurityBuffer.tempBuff from offset 21 while feeding every
 * byte to the digest. sign then lays out a header, the recoverable bytes, the hash and a 0xBC
 * trailer, and encrypts the block. On the verifying side, beginVerify decrypts the signature,
 * hands back the embedded bytes and parks the embedded hash in SecurityBuffer.HMACBuff; update and
 * verify then hash the rest and compare. Both flows depend on those shared static buffers and on
 * the digest's running count, so the calls must come in order, and each final call resets the
 * state.
 */
package com.caltevio.javacard.security;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.InitializedMessageDigest;
import javacard.security.Key;
import javacard.security.MessageDigest;
import javacard.security.Signature;
import javacard.security.SignatureMessageRecovery;

import lorvozo.crypto.Cipher;

public class SignRSA9796MR extends Signature implements SignatureMessageRecovery {
      
   private byte alg;
   private byte mode;
   private Key key;
   /**
    * Modulus length in bytes, set by init from the key's bit size; every block layout below is
    * measured against it.
    */
   private short keySize;
   /**
    * Number of message bytes beginVerify recovered; cleared by reset and init.
    */
   private short recoveredLength;
   /**
    * Set only by a successful beginVerify; in verify mode, update and verify refuse to run until
    * it is true.
    */
   private boolean isBeginVerifyCalled;

   /**
    * Raw RSA with no padding: sign builds the full keySize-byte block itself, and this cipher only
    * applies the key.
    */
   private CipherRSA cipherRSA;

   /**
    * The constructor creates only the digest that matches alg and leaves the other null; every use
    * below is guarded by the same alg test.
    */
   private InitializedMessageDigest digestSHA;
   private InitializedMessageDigest digestRIPEMD160;
   
   public SignRSA9796MR(byte algorithm, byte event) {
      alg = algorithm;
      isBeginVerifyCalled = false;

      // Digests get external access only when the transient state is clear-on-reset; any other
      // event value passes false.
      boolean externalAccess = (event == JCSystem.CLEAR_ON_RESET);
      
      cipherRSA = new CipherRSA(Cipher.ALG_RSA_NOPAD, event, false);

      if (alg == Signature.ALG_RSA_SHA_ISO9796_MR) {
         digestSHA = (InitializedMessageDigest)MessageDigest.getInitializedMessageDigestInstance(
                              MessageDigest.ALG_SHA, externalAccess);

      } else if (alg == Signature.ALG_RSA_RIPEMD160_ISO9796_MR) {
         digestRIPEMD160 = (InitializedMessageDigest)MessageDigest.getInitializedMessageDigestInstance(
                              MessageDigest.ALG_RIPEMD160, externalAccess);

      }

   }

   /**
    * Returns to the state just after init: the cipher and its buffer are cleared, the verification
    * gate is closed, the recovered length is zero and the digest restarts, while key and mode are
    * kept.
    */
   public void reset() {

      cipherRSA.reset();
	  cipherRSA.clearBuffer();

      isBeginVerifyCalled = false;
      recoveredLength = 0;

      if (alg == Signature.ALG_RSA_SHA_ISO9796_MR) {
         digestSHA.reset();

      } else if(alg == Signature.ALG_RSA_RIPEMD160_ISO9796_MR) {
         digestRIPEMD160.reset();

      }
   }
   
   public void init(Key theKey, byte theMode) throws CryptoException {

      if((theKey == null) || (theMode != MODE_SIGN && theMode != MODE_VERIFY)) {
         CryptoException.throwIt(CryptoException.ILLEGAL_VALUE); 
      }
      
      short keyType = theKey.getType();
      
      // signing needs an RSA private or CRT private key (persistent or transient), verifying an RSA public key
      if((theMode == MODE_SIGN && keyType != 5 && keyType != 23 && keyType != 22 &&
                                          keyType != 6 && keyType != 25 && 
                                          keyType != 24) || 
         (theMode == MODE_VERIFY && (keyType != 4))) {
         CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
      }
      
      // Signing maps to RSA encryption and verifying to decryption, because the signature block is
      // both produced and recovered through the same raw cipher.
      byte rsaMode = (theMode == MODE_SIGN) ? Cipher.MODE_ENCRYPT : Cipher.MODE_DECRYPT;

      // A transaction is opened only when none is active, so the cipher init and the mode, key and
      // keySize fields commit together; inside a caller's transaction they join that one instead.
      boolean in_transaction = false;      
      if(JCSystem.getTransactionDepth() == 0) {
         in_transaction = true;
         JCSystem.beginTransaction();
      }
      
      try {
         cipherRSA.init(theKey, rsaMode);
      } catch (RuntimeException e) {
         // On failure this method's own transaction is rolled back before the exception is
         // rethrown, so mode, key and keySize keep their earlier values.
         if(in_transaction)
            JCSystem.abortTransaction();
         throw e;
      }
      
      mode = theMode;
      key = theKey;
      // Bits to bytes: a 1024-bit key gives 128, a 2048-bit key 256.
      keySize = (short)(theKey.getSize() >> 3);
   
      if(in_transaction) {
         JCSystem.commitTransaction();
      }

      // Re-init discards any pending signature or verification.
      isBeginVerifyCalled = false;
      recoveredLength = 0;
      
      if (alg == Signature.ALG_RSA_SHA_ISO9796_MR) {
         digestSHA.reset();

      } else if(alg == Signature.ALG_RSA_RIPEMD160_ISO9796_MR) {
         digestRIPEMD160.reset();

      }
   }
   
   public byte getAlgorithm()	{
     return alg;
   }
   
   public short getLength() throws CryptoException {
      // checkKey fails when no usable key is set; otherwise the signature is exactly one modulus
      // long.
      SecurityNM.checkKey(key);
      return keySize;
   }

   public void init(Key theKey, byte theMode, byte[] bArray, short bOff, short bLen) throws CryptoException {
      // Only the message-recovery flows are supported; the plain Signature entry points and the
      // precomputed-hash variants all throw ILLEGAL_USE.
      CryptoException.throwIt(CryptoException.ILLEGAL_USE);
   }

   public short sign(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset) throws CryptoException {
      CryptoException.throwIt(CryptoException.ILLEGAL_USE);
      return 0;
   }

   public boolean verify(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset, short sigLength) throws CryptoException {
      CryptoException.throwIt(CryptoException.ILLEGAL_USE);
      return false;
   }

   public void setInitialDigest(byte[] initialDigestBuf, short initialDigestOffset, short initialDigestLength, byte[] digestedMsgLenBuf, short digestedMsgLenOffset, short digestedMsgLenLength) throws CryptoException {
      CryptoException.throwIt(CryptoException.ILLEGAL_USE);
   }

   public short signPreComputedHash(byte[] hashBuff, short hashOff, short hashLength, byte[] sigBuff, short sigOffset) throws CryptoException {
      CryptoException.throwIt(CryptoException.ILLEGAL_USE);
      return 0;
   }

   /**
    * Allowed at any time after init while signing, but while verifying only after beginVerify; any
    * exception resets the whole object before it propagates.
    */
   public void update(byte[] inBuff, short inOffset, short inLength) throws CryptoException {
      try {
         SecurityNM.checkKey(key);
         NativeMethods.checkArrayArgs(inBuff, inOffset, inLength);

         if (mode != MODE_SIGN && !isBeginVerifyCalled) {
            CryptoException.throwIt(CryptoException.ILLEGAL_USE);
         }

         short total = 0;
         short copyLen;

         if (alg == Signature.ALG_RSA_SHA_ISO9796_MR) {
            total = ((InitMsgdigest)digestSHA).getTotalLen();
         } else if (alg == Signature.ALG_RSA_RIPEMD160_ISO9796_MR) {
            total = ((InitMsgdigest)digestRIPEMD160).getTotalLen();
         }
   
         // Room for recoverable bytes is keySize - 22 (header byte, 20-byte hash, trailer), and
         // total is taken as the count already staged; e.g. keySize 128 with 100 staged and 30 new
         // gives a copyLen of 6.
         copyLen = (short)(keySize - 22 - total);
         // In verify mode the embedded hash already sits in HMACBuff, so staging into tempBuff
         // here does not disturb it.
         if(copyLen > 0) {
            if (inLength < copyLen) copyLen = inLength;
            if (alg == Signature.ALG_RSA_SHA_ISO9796_MR) {
               // Staging starts at offset 21 rather than 1; sign slides the bytes into their final
               // place once it knows which layout applies.
               Util.arrayCopyNonAtomic(inBuff, inOffset, SecurityBuffer.tempBuff, (short)(21 + total), copyLen);
            } else if (alg == Signature.ALG_RSA_RIPEMD160_ISO9796_MR) {
               Util.arrayCopyNonAtomic(inBuff, inOffset, SecurityBuffer.tempBuff, (short)(21 + total), copyLen);
            }
         }

         // The digest sees every byte, including those past the staging room that will not be
         // recoverable.
         if (alg == Signature.ALG_RSA_SHA_ISO9796_MR) {
            digestSHA.update(inBuff, inOffset, inLength);
         } else if(alg == Signature.ALG_RSA_RIPEMD160_ISO9796_MR) {
            digestRIPEMD160.update(inBuff, inOffset, inLength);
         }

      } catch (CryptoException ce) {
         reset();
         throw ce;
      } catch (Exception ex) {
         reset();
         throw (RuntimeException)ex;
      }
   }

   /**
    * Finishes the message, builds the block and encrypts it into sigBuff, which must hold keySize
    * bytes from sigOffset. recMsgLen receives the number of embedded message bytes, and the
    * finally block resets the object whether signing succeeds or fails.
    */
   public short sign(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset, short[] recMsgLen, short recMsgLenOffset) throws CryptoException {
      try {
        SecurityNM.checkKey(key);
        NativeMethods.checkArrayArgs(inBuff, inOffset, inLength);
        NativeMethods.checkArrayArgs(sigBuff, sigOffset, keySize);

        if (mode != MODE_SIGN) {
           CryptoException.throwIt(CryptoException.INVALID_INIT);
        }

        short total = 0;
        if (alg == Signature.ALG_RSA_SHA_ISO9796_MR) {
          total = ((InitMsgdigest)digestSHA).getTotalLen();
        } else if (alg == Signature.ALG_RSA_RIPEMD160_ISO9796_MR) {
          total = ((InitMsgdigest)digestRIPEMD160).getTotalLen();
        }

        // A message longer than the keySize - 22 room gets partial recovery: only its first
        // keySize - 22 bytes are embedded, and the header is 0x6A.
        if ((short)(total + inLength) > (short)(keySize - MessageDigest.LENGTH_SHA - 2)) {

            // Tops up the staging area with the first bytes of this last chunk, as update does;
            // copyLen is zero or below when the area is already full.
            short copyLen = (short)(keySize - MessageDigest.LENGTH_SHA - 2 - total);
            if (copyLen > 0) {
               if (inLength < copyLen) copyLen = inLength;

               Util.arrayCopyNonAtomic(inBuff, inOffset, SecurityBuffer.tempBuff, (short)(21 + total), copyLen);
            }

            if(alg == Signature.ALG_RSA_SHA_ISO9796_MR) {
               digestSHA.doFinal(inBuff, inOffset, inLength, SecurityBuffer.HMACBuff, (short)0);
            } else if(alg == Signature.ALG_RSA_RIPEMD160_ISO9796_MR) {
               digestRIPEMD160.doFinal(inBuff, inOffset, inLength, SecurityBuffer.HMACBuff, (short)0);
            }

            // Partial-recovery block: byte 0 holds the header, bytes 1 to keySize-22 the message
            // prefix, the 20-byte hash starts at keySize-21 and the 0xBC trailer closes it; with
            // keySize 128 the hash occupies 107 to 126.
            Util.arrayCopyNonAtomic(SecurityBuffer.tempBuff, (short)21, SecurityBuffer.tempBuff, (short)1, (short)(keySize - MessageDigest.LENGTH_SHA - 2));
            Util.arrayCopyNonAtomic(SecurityBuffer.HMACBuff, (short)0, SecurityBuffer.tempBuff, (short)(keySize - MessageDigest.LENGTH_SHA - 1), MessageDigest.LENGTH_SHA);

            SecurityBuffer.tempBuff[0] = 0x6A;
            SecurityBuffer.tempBuff[(short)(keySize - 1)] = (byte)0xBC;

            cipherRSA.doFinal(SecurityBuffer.tempBuff, (short)0, keySize, sigBuff, sigOffset);
            recMsgLen[recMsgLenOffset] = (short)(keySize - MessageDigest.LENGTH_SHA - 2);

         } else {

            // The whole message fits, so all of it is embedded and recMsgLen reports its full
            // length.
            short totalLen = (short)(total + inLength);

            Util.arrayCopyNonAtomic(inBuff, inOffset, SecurityBuffer.tempBuff, (short)(21 + total), inLength);

            if(alg == Signature.ALG_RSA_SHA_ISO9796_MR) {
               digestSHA.doFinal(inBuff, inOffset, inLength, SecurityBuffer.HMACBuff, (short)0);
            } else if(alg == Signature.ALG_RSA_RIPEMD160_ISO9796_MR) {
               digestRIPEMD160.doFinal(inBuff, inOffset, inLength, SecurityBuffer.HMACBuff, (short)0);
            }

            // Right-aligns the message so it ends just before the hash; e.g. keySize 128 and
            // totalLen 10 place it at 97 to 106.
            Util.arrayCopyNonAtomic(SecurityBuffer.tempBuff, (short)21, SecurityBuffer.tempBuff, (short)(keySize - MessageDigest.LENGTH_SHA - 1 - totalLen), totalLen);

            // A shorter message gets header 0x4B and is preceded by 0xBB filler that ends in one
            // 0xBA delimiter; with keySize 128 and totalLen 10 the filler covers 1 to 95 and the
            // delimiter sits at 96. When totalLen is keySize - 23 there is no filler and the
            // delimiter is at 1.
            if(totalLen != (short)(keySize - MessageDigest.LENGTH_SHA - 2)) {

               SecurityBuffer.tempBuff[0] = 0x4B;
               for(short i = 0; i < (short)(keySize - MessageDigest.LENGTH_SHA - 2 - totalLen - 1); i++) {
                  SecurityBuffer.tempBuff[(short)(1 + i)] = (byte)0xBB;
               }
               SecurityBuffer.tempBuff[(short)(keySize - MessageDigest.LENGTH_SHA - 2 - totalLen)] = (byte)0xBA;

            } else {
               // Exactly keySize - 22 bytes fill the room with no filler, marked by header 0x4A.
               SecurityBuffer.tempBuff[0] = 0x4A;
            }

            Util.arrayCopyNonAtomic(SecurityBuffer.HMACBuff, (short)0, SecurityBuffer.tempBuff, (short)(keySize - 1 - MessageDigest.LENGTH_SHA), MessageDigest.LENGTH_SHA);

            SecurityBuffer.tempBuff[(short)(keySize - 1)] = (byte)0xBC;

            cipherRSA.doFinal(SecurityBuffer.tempBuff, (short)0, keySize, sigBuff, sigOffset);
            recMsgLen[recMsgLenOffset] = totalLen;
           
         }
         return keySize;
         
     } finally {
       reset();
     }
   }
   
   /**
    * Decrypts the signature, checks the block's frame, copies the recovered bytes over the start
    * of sigAndRecDataBuff and returns their count; sigLength must equal keySize. The embedded hash
    * is kept in HMACBuff for verify, and the digest is primed with the recovered bytes, so update
    * only needs the rest of the message.
    */
   public short beginVerify(byte[] sigAndRecDataBuff, short buffOffset, short sigLength) throws CryptoException {
      byte temp;
      try {
        SecurityNM.checkKey(key);
        NativeMethods.checkArrayArgs(sigAndRecDataBuff, buffOffset, sigLength);

        if (mode != MODE_VERIFY || sigLength != keySize) {
           CryptoException.throwIt(CryptoException.ILLEGAL_USE);
        }

        cipherRSA.doFinal(sigAndRecDataBuff, buffOffset, sigLength, SecurityBuffer.tempBuff, (short)0);
        // Only headers 0x6A, 0x4A and 0x4B with a final 0xBC are accepted; anything else ends in
        // ILLEGAL_USE with the object reset.
        if (!(SecurityBuffer.tempBuff[0] == 0x6A || SecurityBuffer.tempBuff[0] == 0x4A || SecurityBuffer.tempBuff[0] == 0x4B) || 
            SecurityBuffer.tempBuff[(short)(keySize - 1)] != (byte)0xBC) {
           CryptoException.throwIt(CryptoException.ILLEGAL_USE);
        }
        
        // Both full-room layouts carry keySize - 22 recovered bytes starting at offset 1.
        if (SecurityBuffer.tempBuff[0] == 0x4A || SecurityBuffer.tempBuff[0] == 0x6A) {
           Util.arrayCopyNonAtomic(SecurityBuffer.tempBuff, (short)1, sigAndRecDataBuff, buffOffset, (short)(keySize - MessageDigest.LENGTH_SHA - 2));
           recoveredLength = (short)(keySize - MessageDigest.LENGTH_SHA - 2);
           // The bytes are shifted to offset 0 before hashing; the embedded hash at keySize-21
           // lies beyond the shifted range, so it survives until it is copied out below.
           Util.arrayCopyNonAtomic(SecurityBuffer.tempBuff, (short)1, SecurityBuffer.tempBuff, (short)0, recoveredLength);

           if(alg == Signature.ALG_RSA_SHA_ISO9796_MR) {
              digestSHA.update(SecurityBuffer.tempBuff, (short)0, recoveredLength);
           } else if(alg == Signature.ALG_RSA_RIPEMD160_ISO9796_MR) {
              digestRIPEMD160.update(SecurityBuffer.tempBuff, (short)0, recoveredLength);
           }

        } else if (SecurityBuffer.tempBuff[0] == 0x4B) {

           // skip the 0xBB padding up to the 0xBA delimiter
           short i;
           // The scan stops at the first 0xBA, and a byte that is neither filler nor delimiter
           // throws; a block with no delimiter leaves i at keySize - 3, which the next check
           // rejects.
           for(i = 1; i < (short)(keySize - 3); i++) {
              temp = SecurityBuffer.tempBuff[i];
              if(temp == (byte)0xBB) continue;
              if(temp != (byte)0xBA) {
                 CryptoException.throwIt(CryptoException.ILLEGAL_USE);
              }
              break;
           }
          
           // A delimiter past keySize - 22 would give a negative message length; a delimiter at
           // exactly keySize - 22 gives an empty recovered part.
           if(i > (short)(keySize - MessageDigest.LENGTH_SHA - 2)) {
              CryptoException.throwIt(CryptoException.ILLEGAL_USE);
           }
          
           Util.arrayCopyNonAtomic(SecurityBuffer.tempBuff, (short)(i+1), sigAndRecDataBuff, buffOffset, (short)(keySize - MessageDigest.LENGTH_SHA - 2 - 1- (i-1)));
           // The recovered length works out to keySize - 22 - i; e.g. keySize 128 with the
           // delimiter at 96 gives 10 bytes from offset 97.
           recoveredLength = (short)(keySize - MessageDigest.LENGTH_SHA - 2 - 1- (i-1));
           Util.arrayCopyNonAtomic(SecurityBuffer.tempBuff, (short)(i+1), SecurityBuffer.tempBuff, (short)0, recoveredLength);
           if(alg == Signature.ALG_RSA_SHA_ISO9796_MR) {
               digestSHA.update(SecurityBuffer.tempBuff, (short)0, recoveredLength);
           } else if(alg== Signature.ALG_RSA_RIPEMD160_ISO9796_MR) {
               digestRIPEMD160.update(SecurityBuffer.tempBuff, (short)0, recoveredLength);
           }
        }

        // The embedded 20-byte hash is parked at HMACBuff offset 0, where verify compares it with
        // the freshly computed one.
        Util.arrayCopyNonAtomic(SecurityBuffer.tempBuff, (short)(keySize - MessageDigest.LENGTH_SHA - 1), SecurityBuffer.HMACBuff, (short)0, MessageDigest.LENGTH_SHA);
        isBeginVerifyCalled = true;
        return recoveredLength;

     } catch (CryptoException ce) {
        reset();
        throw ce;
     } catch (Exception ex) {
        reset();
        throw (RuntimeException)ex;
     }
   }
   
   /**
    * Completes the digest with the non-recovered remainder of the message and writes it at
    * HMACBuff offset 24, so it does not overlap the embedded hash at 0, then compares the two
    * 20-byte values; the try block's finally resets the object however it ends.
    */
   public boolean verify(byte[] inBuff, short inOffset, short inLength) throws CryptoException {
      SecurityNM.checkKey(key);
      NativeMethods.checkArrayArgs(inBuff, inOffset, inLength);
	try {	  
        if (mode != MODE_VERIFY) {
           CryptoException.throwIt(CryptoException.INVALID_INIT);
        }
        if (!isBeginVerifyCalled) {
           CryptoException.throwIt(CryptoException.ILLEGAL_USE);
        }
        if(alg == Signature.ALG_RSA_SHA_ISO9796_MR) {
           digestSHA.doFinal(inBuff, inOffset, inLength, SecurityBuffer.HMACBuff, (short)24);
        } else if(alg == Signature.ALG_RSA_RIPEMD160_ISO9796_MR) {
           digestRIPEMD160.doFinal(inBuff, inOffset, inLength, SecurityBuffer.HMACBuff, (short)24);
        }
      
        // The comparison reports 0xAAAA for equal and 0x5555 for different; any other value is
        // passed to faultAlert, and every result other than 0xAAAA returns false if control comes
        // back.
        short result = SecurityNM.arrayCompare_Securely(SecurityBuffer.HMACBuff, (short)0, SecurityBuffer.HMACBuff, (short)24, MessageDigest.LENGTH_SHA);
        
        if(result == (short)0xAAAA) {
           return true;
        } else if (result != (short)0x5555) {

           SecurityNM.faultAlert();
        }     
	} finally {
		reset();
	}
    return false;
   }
   
}
