/*
 * Provides an initialized message digest by wrapping a MsgDigest obtained from
 * MessageDigest.getInstance and passing algorithm, length, update, doFinal and reset straight to
 * it. setInitialDigest resets the wrapped engine and checks that the supplied chaining value
 * matches the algorithm's state size. It then loads that value through
 * SecurityNM.setupInitChaining into SecurityBuffer.chainingVars2 and records the count of bytes
 * already hashed with addLen.
 */
package com.caltevio.javacard.security;

import com.sun.javacard.impl.NativeMethods;

import javacard.security.CryptoException;
import javacard.security.InitializedMessageDigest;
import javacard.security.MessageDigest;

/**
* Implementation of javacard.security.InitializedMessageDigest.
* It performs initial chaining on top of MessageDigestCommon.
* Refer MessageDigestCommon and SHA library for details.
*/


public class InitMsgdigest extends InitializedMessageDigest{

  //wrapped digest engine
  MsgDigest innerMD;


  /**
   * The cast requires getInstance to return a MsgDigest; any other class raises ClassCastException
   * here.
   */
  public InitMsgdigest(byte algorithm, boolean externalAccess){
	      innerMD = (MsgDigest)MessageDigest.getInstance(algorithm, externalAccess);
  }

 public byte getAlgorithm() {
    return innerMD.getAlgorithm();
  }



  public byte getLength() {
    return innerMD.getLength();
  }



  public short doFinal(byte[] inBuff, short inOffset, short inLength,byte[] outBuff, short outOffset) throws CryptoException{
       return innerMD.doFinal(inBuff, inOffset, inLength, outBuff, outOffset);
  }



  public void update(byte[] inBuff, short inOffset, short inLength) throws CryptoException {
         innerMD.update(inBuff, inOffset, inLength);  
  }



  public void reset() {
         innerMD.reset();
  }

  //Facilitates intialized MessageDigest functionality to MessageDigestCommon class.
  public void setInitialDigest(byte[] initialDigestBuf, short initialDigestOffset, short initialDigestLength,byte[] digestedMsgLenBuf, short digestedMsgLenOffset, short digestedMsgLenLength) throws CryptoException {

	  //reset the object
	   innerMD.reset();

	   // Both ranges go to NativeMethods.checkArrayArgs before any of their bytes are read.
	   NativeMethods.checkArrayArgs(initialDigestBuf,initialDigestOffset,initialDigestLength);
	   NativeMethods.checkArrayArgs(digestedMsgLenBuf,digestedMsgLenOffset,digestedMsgLenLength);
       short middleLength=(short)innerMD.getLength();
	   // Every algorithm accepted below overwrites this placeholder, and any other algorithm
	   // throws.
	   short blocksize = (short)32767;

	  switch(innerMD.getAlgorithm()){

        case MessageDigest.ALG_MD5:
        case MessageDigest.ALG_RIPEMD160:
        case MessageDigest.ALG_SHA:
        case MessageDigest.ALG_SHA_256:
        case MessageDigest.ALG_SHA_224:
        // 64-byte blocks for MD5, RIPEMD-160, SHA-1, SHA-224 and SHA-256; 128-byte blocks for
        // SHA-384 and SHA-512.
        blocksize = 64;
        break;

		case MessageDigest.ALG_SHA_384:
        case MessageDigest.ALG_SHA_512:
        blocksize = 128;
        break;

        default:
          CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
          // The compiler does not know that throwIt never returns, so the return ends this path
          // explicitly.
          return;
        }

      // SHA-224 and SHA-384 carry a chaining state wider than their digest length.
	  if(innerMD.getAlgorithm() == MessageDigest.ALG_SHA_224) {
		   // SHA-224 outputs 28 bytes but keeps 32 bytes of state, and SHA-384 outputs 48 but
		   // keeps 64.
		   middleLength=(short)32;
	  }

     if(innerMD.getAlgorithm() == MessageDigest.ALG_SHA_384) {
	    	   middleLength=(short)64;
	 }

	  // The chaining value must match the state size exactly, for example 20 bytes for SHA-1 and
	  // 32 for SHA-256 or SHA-224.
	  if (initialDigestLength != middleLength) {
		     CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
	   }



	  SecurityNM.setupInitChaining(initialDigestBuf,initialDigestOffset,initialDigestLength,SecurityBuffer.chainingVars2,innerMD.getAlgorithm());

	   //set total length of data processed so far. value should be block size multiple of the algo. else throw exception.
      if (digestedMsgLenLength == 1) {
             // A one-byte count is read unsigned, 1 to 255, and must be a multiple of the block
             // size: 128 passes for both block sizes, while 64 passes only for 64-byte blocks.
             if (digestedMsgLenBuf[digestedMsgLenOffset]== 0)   {
               CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
             }
             if ((short)(digestedMsgLenBuf[digestedMsgLenOffset] & 0xFF) % blocksize != 0) {
               CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
             }
             innerMD.addLen((short)(digestedMsgLenBuf[digestedMsgLenOffset] & 0xFF));
	   } else if (digestedMsgLenLength == 2) {
             if (digestedMsgLenBuf[digestedMsgLenOffset]== 0 && digestedMsgLenBuf[(short)((digestedMsgLenOffset) + 1)] == 0)   {
               CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
             }

             // Rejecting a set top bit caps the count at 0x7FFF, so the short in the next test
             // stays nonnegative; bytes 0x01 0x00 give 256, a multiple of both block sizes.
             if ( (digestedMsgLenBuf[digestedMsgLenOffset] & 0x80) == 0x80)   { //truncates to 32767 from 65535 to avoid sign issues with short java datatype.
               CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
             }

				 if((short)((((digestedMsgLenBuf[digestedMsgLenOffset] & 0xFF) << 8) |	(digestedMsgLenBuf[(short)((digestedMsgLenOffset) + 1)] & 0xFF))) % blocksize != 0) {
					 CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
				 }

				 innerMD.addLen( (short)(((digestedMsgLenBuf[digestedMsgLenOffset] & 0xFF) << 8) |	(digestedMsgLenBuf[(short)((digestedMsgLenOffset) + 1)] & 0xFF)));
	    } else {
	       // Any other count width, including zero, is rejected.
	       CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		 }

  }
  /**
   * Casts the wrapped engine to MessageDigestCommon to read its running total length.
   */
  public short getTotalLen() {
          return ((MessageDigestCommon)innerMD).getTotalLen();
   }

}
