/*
 * Computes and checks 16-byte SEED MACs by handing block processing to native routines that work
 * on a small transient chaining state. Init stores the key and mode and sets the chaining buffer
 * from the IV, and update feeds data through seed_sign_update. sign or verify finishes the MAC and
 * then resets, so every message starts again from the same IV.
 */
package com.caltevio.javacard.security;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.Key;
import javacard.security.Signature;

public class SignSEED extends Signature {
   private static final byte MAC_LEN = 16;

   private byte alg;
   private byte mode;

   private SymmetricKey key;

   /**
    * Two counters handed to the native routines; slot TOTAL_OFFSET counts the input bytes since
    * the last reset.
    */
   private short[] varBuff;
   /**
    * 32-byte chaining state for the native routines; its first 16 bytes start as the IV.
    */
   private byte[] internalBuff;
   /**
    * The IV is kept apart so every reset can restore it.
    */
   private byte[] ivBuff;

   private static final short REMAIN_OFFSET = 0;
   private static final short TOTAL_OFFSET = 1;

   public SignSEED(byte algorithm, byte event) {
      alg = algorithm;

      varBuff = JCSystem.makeTransientShortArray((short)2, event);
      internalBuff = JCSystem.makeTransientByteArray((short)32, event);
      ivBuff = JCSystem.makeTransientByteArray((short)MAC_LEN, event);
   }

   /**
    * Zeroes the counters and the whole chaining buffer, then copies the IV into its first 16
    * bytes; key and mode stay set.
    */
   public void reset() {
      varBuff[REMAIN_OFFSET] = 0;
      varBuff[TOTAL_OFFSET] = 0;
      Util.arrayFillNonAtomic(internalBuff, (short)0, (short)32, (byte)0);
      Util.arrayCopyNonAtomic(ivBuff, (short)0, internalBuff, (short)0, (short)MAC_LEN);
   }

   public void init(Key theKey, byte theMode) throws CryptoException {
      byte type = theKey.getType();

      if ((theMode != MODE_SIGN) & (theMode != MODE_VERIFY)) {
         CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
      }

      // SEED key types: persistent, clear-on-deselect, clear-on-reset
      if ((type != 18) && (type != 17) && (type != 16)) {
         CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
      }

      if (!theKey.isInitialized()) {
         CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
      }
      
      // A transaction is opened only when none is active, so key and mode change together.
      boolean in_transaction = false;      
      if(JCSystem.getTransactionDepth() == 0) {
         in_transaction = true;
         JCSystem.beginTransaction();
      }
      
      this.key = (SymmetricKey)theKey;
      this.mode = theMode;

      if(in_transaction) {
         JCSystem.commitTransaction();
      }

      // A plain init clears any IV left by an earlier init with an IV, so chaining restarts from
      // zeros.
      Util.arrayFillNonAtomic(ivBuff, (short)0, (short)MAC_LEN, (byte)0);
      reset();
   }

   public void init(Key theKey, byte theMode, byte[] bArray, short bOff, short bLen) throws CryptoException {
      init(theKey, theMode);

      // The IV must be exactly one 16-byte block; init has already reset the chaining state before
      // the IV is copied in.
      if (bLen != MAC_LEN) CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);

      Util.arrayCopyNonAtomic(bArray, bOff, ivBuff, (short)0, bLen);
      Util.arrayCopyNonAtomic(bArray, bOff, internalBuff, (short)0, bLen);
   }

   public byte getAlgorithm() { return alg; }

   public short getLength() throws CryptoException {
      SecurityNM.checkKey(key);
      return MAC_LEN;
   }

   public void update(byte[] inBuff, short inOffset, short inLength) throws CryptoException {
      try {
         // The total is counted before any check, so the length rule in sign and verify covers
         // every update.
         varBuff[TOTAL_OFFSET] += inLength;

         SecurityNM.checkKey(key);     
         // The key and its mask are loaded before each native call, so nothing relies on key state
         // left from init.
         SecurityNM.loadSEEDKey(key.key, key.RndMask);
         SecurityNM.seed_sign_update(inBuff, inOffset, inLength, internalBuff, varBuff, alg);

      } catch (RuntimeException ex) {
         reset();
         throw ex;
      } 
   }

   /**
    * Valid only in sign mode: the final chunk is added to the total and checked, then the native
    * routine writes the MAC to sigBuff and returns its length; the finally block resets whatever
    * happens.
    */
   public short sign(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset) throws CryptoException {
      try {
         if(mode != MODE_SIGN) CryptoException.throwIt(CryptoException.INVALID_INIT);

         varBuff[TOTAL_OFFSET] += inLength;

         if (inLength < 0) CryptoException.throwIt(CryptoException.ILLEGAL_USE);

         // the unpadded MAC needs a non-empty, block-aligned input
         if(alg == 32) {
            // This checks the whole message, not just this chunk: totals of 16, 32 or 48 pass,
            // while 0 or 50 throw ILLEGAL_USE.
            if(((varBuff[TOTAL_OFFSET] & 0xF) != 0) || (varBuff[TOTAL_OFFSET] == 0)) {
               CryptoException.throwIt(CryptoException.ILLEGAL_USE);
            }
         }

         SecurityNM.checkKey(key);
         SecurityNM.loadSEEDKey(key.key, key.RndMask);
         return SecurityNM.seed_sign(inBuff, inOffset, inLength, sigBuff, sigOffset, internalBuff, varBuff, alg);

      } finally {
         reset();
      }
   }

   public boolean verify(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset, short sigLength) throws CryptoException {
      try {
        if (mode != MODE_VERIFY) {
           CryptoException.throwIt(CryptoException.INVALID_INIT);
        }
         
        varBuff[TOTAL_OFFSET] += inLength;

        if (inLength < 0) CryptoException.throwIt(CryptoException.ILLEGAL_USE);

        if(alg == 32) {
           if(((varBuff[TOTAL_OFFSET] & 0xF) != 0) || (varBuff[TOTAL_OFFSET] == 0)) {
              CryptoException.throwIt(CryptoException.ILLEGAL_USE);
           }
        }

        // A tag of the wrong length is simply no match, and the finally block still resets the
        // state.
        if(sigLength != MAC_LEN) return false;

        SecurityNM.checkKey(key);
        SecurityNM.loadSEEDKey(key.key, key.RndMask);
        // The native check reports 0xAAAA for a match; any other value gives false.
        return SecurityNM.seed_verify(inBuff, inOffset, inLength, sigBuff, sigOffset, internalBuff, varBuff, alg) == (short)0xAAAA;

      } finally {
         reset();
      }
   }

   /**
    * Only whole-message MACs are supported, so both hash-oriented entry points throw ILLEGAL_USE.
    */
   public void setInitialDigest(byte[] initialDigestBuf, short initialDigestOffset, short initialDigestLength, byte[] digestedMsgLenBuf, short digestedMsgLenOffset, short digestedMsgLenLength) throws CryptoException {
      CryptoException.throwIt(CryptoException.ILLEGAL_USE);
   }
   
   public short signPreComputedHash(byte[] hashBuff, short hashOff, short hashLength, byte[] sigBuff, short sigOffset) throws CryptoException {
     CryptoException.throwIt(CryptoException.ILLEGAL_USE);
     return 0;
   }

}
