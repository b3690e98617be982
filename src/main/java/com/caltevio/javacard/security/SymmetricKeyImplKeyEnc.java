/*
 * Extends the symmetric key so that setKey can take either plaintext or key bytes encrypted under
 * a cipher the caller supplies. With no cipher set, the bytes are masked and stored as in the
 * parent. With one set, they are first decrypted into storage and then masked in place. Both paths
 * draw a fresh mask on every load.
 */
package com.caltevio.javacard.security;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;

import lorvozo.crypto.Cipher;
import lorvozo.crypto.KeyEncryption;

public class SymmetricKeyImplKeyEnc extends SymmetricKey implements KeyEncryption {
   /**
    * Key-decryption cipher; null by default, which selects the plaintext path, and changing it
    * affects only later setKey calls.
    */
   Cipher cph;

   public SymmetricKeyImplKeyEnc(byte keyType, short keyLength) {
      super(keyType, keyLength);
   }
    
   public void setKey(byte[] keyData, short kOff) throws CryptoException, NullPointerException, ArrayIndexOutOfBoundsException {
      // The mask, the key bytes and the flag commit together, as in SymmetricKey.setKey.
      boolean in_transaction = false;
      if(JCSystem.getTransactionDepth() == 0) {
         in_transaction = true;
         JCSystem.beginTransaction();
      }
      if(cph == null) {
         // plaintext input
         SecurityNM.generateMask(RndMask, (short)0);
         // Unlike the parent, which keeps the mask from construction, each load here uses the
         // freshly generated mask.
         if(SecurityNM.encryptKeyPinEX(RndMask, keyData, kOff, key, (short)0, length) != (short)0xAAAA) SecurityNM.faultAlert();
         if(SecurityNM.encryptKeyPinEX(RndMask, keyData, kOff, SecurityBuffer.tempBuff2, (short)0, length) != (short)0xAAAA) SecurityNM.faultAlert();
         if(Util.arrayCompare(key, length, SecurityBuffer.tempBuff2, length, (short)2) != (byte)0) SecurityNM.faultAlert();
         Util.arrayFillNonAtomic(SecurityBuffer.tempBuff2, (short)0, (short)(length + 2), (byte)0);

      }else {
        // ciphertext input
        try{
            // Decrypts length bytes from kOff in keyData into the key array as plaintext.
            cph.doFinal(keyData, kOff, length, key, (short)0);
			
            SecurityNM.generateMask(RndMask, (short)0);
            // The scratch copy must be taken before the in-place transform, because that transform
            // overwrites the plaintext it reads from.
            if(SecurityNM.encryptKeyPinEX(RndMask, key, (short)0, SecurityBuffer.tempBuff2, (short)0, length) != (short)0xAAAA) SecurityNM.faultAlert();
            if(SecurityNM.encryptKeyPinEX(RndMask, key, (short)0, key, (short)0, length) != (short)0xAAAA) SecurityNM.faultAlert();
            // Same two-byte cross-check as the parent; any disagreement goes to faultAlert.
            if(Util.arrayCompare(key, length, SecurityBuffer.tempBuff2, length, (short)2) != (byte)0) SecurityNM.faultAlert();
            Util.arrayFillNonAtomic(SecurityBuffer.tempBuff2, (short)0, (short)(length + 2), (byte)0);
            
		}catch(CryptoException e){
            // A decryption failure rolls back this method's own transaction and is reported as
            // ILLEGAL_VALUE, so the flag is not set.
            if(in_transaction) JCSystem.abortTransaction();
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
      }

      // Reached only after a successful load on either path.
      key[(byte)(length + 2)] = INITIALIZED;

      if(in_transaction) {
         JCSystem.commitTransaction();
      }
   }

   public void setKeyCipher(Cipher keyCipher) {
      // Stored as given; the next setKey decrypts through it instead of taking plaintext.
      cph = keyCipher;
   }

   public Cipher getKeyCipher() {
      return cph;
   }
}
