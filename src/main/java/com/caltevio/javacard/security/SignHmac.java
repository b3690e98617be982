/*
 * Computes HMAC tags with a hash chosen by the constructor, which sets the block size Bsize and
 * the tag length MAC_LEN from the same table. init checks for an HMAC key and a valid mode and
 * records the key length in bytes. The padded key blocks are not built in init; updateIkey builds
 * them lazily on the first update or doFinal after each reset. Key material, pad blocks and the
 * inner hash all pass through SecurityBuffer.tempBuff from offset 8, using up to 8+2*Bsize bytes,
 * which is 264 for 128-byte blocks. sign and verify run doFinal and then reset, which re-arms
 * updateIkey.
 */
package com.caltevio.javacard.security;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.Key;
import javacard.security.KeyBuilder;
import javacard.security.MessageDigest;
import javacard.security.Signature;

/**
 * HMAC signature provider. 
 * 
 */
public class SignHmac extends Signature { 
    private byte alg;
    private byte hashalg;
    /**
     * True while the pad blocks still have to be built and fed to inner; reset sets it and
     * updateIkey clears it.
     */
    private boolean updateIKeyPad=true;
    /**
     * Key length in bytes, taken from the key's bit size in init.
     */
    private short tempkey_len;
    private KEYHMAC key;
    private byte mode;
    /**
     * inner hashes the block at offset 8 and then the message; outer hashes the block at offset
     * 8+Bsize and then the inner result.
     */
    private MessageDigest inner,outer; // message digest for hash
    private short Bsize;
    private byte MAC_LEN;
    /**
     * Length of the key that actually gets padded: the raw length, or the digest length when the
     * key exceeded Bsize.
     */
    private byte keyLen;
    
    public SignHmac(byte algor, boolean externalAccess) throws CryptoException {
        alg = algor;
        // Block size is 64 bytes for SHA-1, SHA-256, MD5 and RIPEMD-160 and 128 bytes for SHA-384
        // and SHA-512; MAC_LEN is each hash's output length.
        switch (alg) {
            case Signature.ALG_HMAC_SHA1:
                hashalg = MessageDigest.ALG_SHA;
                MAC_LEN = 20;
                Bsize=64;
                break;
            case Signature.ALG_HMAC_SHA_256:
                hashalg = MessageDigest.ALG_SHA_256;
                MAC_LEN = 32;
                Bsize=64;
                break;
            case Signature.ALG_HMAC_SHA_384:
                hashalg = MessageDigest.ALG_SHA_384;
                MAC_LEN = 48;
                Bsize=128;
                break;
            case Signature.ALG_HMAC_SHA_512:
                hashalg = MessageDigest.ALG_SHA_512;
                MAC_LEN = 64;
                Bsize=128;
                break;
            case Signature.ALG_HMAC_MD5:
                hashalg = MessageDigest.ALG_MD5;
                MAC_LEN = 16;
                Bsize=64;
                break;
            case Signature.ALG_HMAC_RIPEMD160:
                hashalg = MessageDigest.ALG_RIPEMD160;
                MAC_LEN = 20;
                Bsize=64;
                break;
            default:
                CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
                return;
        }
        // Two separate digest objects let the outer hash run without disturbing the inner running
        // hash.
        inner= MessageDigest.getInstance(hashalg, externalAccess);
        outer= MessageDigest.getInstance(hashalg, externalAccess);
        
    }
    
    public void init(Key theKey, byte theMode) throws CryptoException {
    	byte type = theKey.getType();
    	// Clears the 264-byte working area, 8 bytes plus two 128-byte blocks, before the key is
    	// even checked.
    	Util.arrayFillNonAtomic(SecurityBuffer.tempBuff, (short)0, (short)264, (byte)0);
        // The empty branch accepts the three HMAC key types in either mode; every other
        // combination ends in ILLEGAL_VALUE.
        if ((type == KeyBuilder.TYPE_HMAC || type == KeyBuilder.TYPE_HMAC_TRANSIENT_DESELECT || type== KeyBuilder.TYPE_HMAC_TRANSIENT_RESET)&&
             (theMode == MODE_SIGN || theMode == MODE_VERIFY)){
        }else{
        	CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
   		if (!theKey.isInitialized()) CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);

   		
        // True means no caller transaction was open, so this method begins its own transaction and
        // commits it around the key, mode and length writes.
        boolean in_transaction = false;  //to track is this function is called in transaction or not
        if (JCSystem.getTransactionDepth() == 0){
            in_transaction = true;
            JCSystem.beginTransaction();
        }
        key = (KEYHMAC)theKey;
        mode = theMode;
        // A 160-bit key gives 20 bytes; the shift drops any bits beyond the last whole byte.
        this.tempkey_len=(short)((short)(key.getSize())>>3);
        if (in_transaction){
            JCSystem.commitTransaction();
        }
        // Sets updateIKeyPad, so the next update or doFinal builds the pads from the new key.
        reset();
    }
    
    public void init(Key theKey, byte theMode, byte[] buffer, short offset, short length) throws CryptoException {
    	CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
    }


    public byte getAlgorithm() { 
        return alg; 
    }
   

  
    private void updateIkey(){//works on key data ,key data len, buffptr and the Bsize of MD.
        // Writes the raw key at offset 8; reset then clears both digests before any key hashing.
        this.key.getKey(SecurityBuffer.tempBuff, (short)8);
        reset();
        short offset;
        // Keys longer than one block are hashed first: a 100-byte key under HMAC-SHA-256 (Bsize
        // 64) becomes a 32-byte digest stored at offset 72, and that digest serves as the key.
        if (tempkey_len > Bsize) {
            //key is too big, hash it;
            inner.doFinal(SecurityBuffer.tempBuff, (short)8, tempkey_len, SecurityBuffer.tempBuff, (short)(Bsize+8));
            inner.reset();
            keyLen=inner.getLength();
            //zero-fill the rest
            offset=(short)(Bsize+8);
            // Zeroes from the end of the hashed key up to byte 264, padding the key with zeros to
            // the block size.
            Util.arrayFillNonAtomic(SecurityBuffer.tempBuff, (short) (offset+keyLen), (short)(264-(offset+keyLen)), (byte) 0);
        }else{
            offset=(short)8;
            keyLen=(byte)tempkey_len;
            // A short key, such as 20 bytes at offset 8, is zero-padded from offset 28 up to 264.
            Util.arrayFillNonAtomic(SecurityBuffer.tempBuff, (short)(8+tempkey_len), (short)(264-(8+tempkey_len)), (byte) 0);
        }
        // The native routine builds the pad blocks from Bsize bytes at offset; the block at offset
        // 8 goes into inner here, and doFinal reads the block at 8+Bsize for outer.
        SecurityNM.updateHMACKey(SecurityBuffer.tempBuff, (short)8, SecurityBuffer.tempBuff, offset,Bsize);
        inner.update(SecurityBuffer.tempBuff, (short)8, Bsize);
        // Cleared only after inner holds the pad block, so later update calls append message data
        // after it.
        updateIKeyPad=false;
    }

    public void update(byte[] msg, short offset, short length) {
        // On the first call after reset, this prepends the inner pad block before the message.
        if(updateIKeyPad) updateIkey();
        inner.update(msg,offset,length);
    }
    
    
    
    public short doFinal(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset) {
        if(updateIKeyPad) updateIkey();
        short i;
        // The inner hash, i bytes long, overwrites the block at offset 8, which inner has already
        // consumed.
        i = inner.doFinal(inBuff, inOffset, inLength, SecurityBuffer.tempBuff, (short) 8);
        /// finishing inner hash
        outer.reset();
        outer.update(SecurityBuffer.tempBuff, (short) (Bsize + 8), Bsize); // hashing the opad key
        i = outer.doFinal(SecurityBuffer.tempBuff, (short) 8, i, outBuff, outOffset);
        // reset clears both digests and re-arms updateIkey, and the fill then zeroes both pad
        // blocks and the inner hash in tempBuff.
        reset();
        Util.arrayFillNonAtomic(SecurityBuffer.tempBuff,(short) 8,(short)(Bsize*2),(byte)0);
        return i;
    }
    
    public void reset() {
        inner.reset();
        outer.reset(); 
        updateIKeyPad=true;
    }
    
    
    
    
    
    //////////////SIG specific;
    public short getLength() throws CryptoException
    {
    	SecurityNM.checkKey(key);
        // Returns the tag length for the chosen hash, for example 32 for HMAC-SHA-256, after
        // checkKey on the stored key.
        return MAC_LEN;
    }
    
    public short sign(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset) throws CryptoException
    {
    	try{
    	NativeMethods.checkArrayArgs(inBuff, inOffset, inLength);
    	// sigBuff must have room for a full MAC_LEN tag at sigOffset.
    	NativeMethods.checkArrayArgs(sigBuff, sigOffset, MAC_LEN);
    	if (mode != MODE_SIGN)
            CryptoException.throwIt(CryptoException.INVALID_INIT);
        short result=0;
    	result=doFinal(inBuff, inOffset, inLength, sigBuff, sigOffset);
    	// A count other than MAC_LEN triggers faultAlert, yet the method still returns MAC_LEN.
    	if(result!=MAC_LEN) {
    		SecurityNM.faultAlert();
    	}
        return MAC_LEN;
    	}catch(RuntimeException e) {
    		throw e;
    	}finally {
    		// Resets even after exceptions, which the catch block rethrows unchanged.
    		reset();
    	}
    }

    
    public boolean verify(byte[] inBuff, short  inOffset, short inLength, byte[] sigBuff, short sigOffset, short sigLength) throws CryptoException 
    {
    	boolean rc=false;
        short result=0;
        try{
        	NativeMethods.checkArrayArgs(inBuff, inOffset, inLength);
        	NativeMethods.checkArrayArgs(sigBuff, sigOffset, sigLength);
        	if (mode != MODE_VERIFY)
               CryptoException.throwIt(CryptoException.INVALID_INIT);
            result=0; 
            // The expected tag goes to HMACBuff rather than a caller buffer, so sigBuff is only
            // read.
            result=doFinal(inBuff, inOffset, inLength, SecurityBuffer.HMACBuff, (short)0);
            if(result!=MAC_LEN){
            	SecurityNM.faultAlert();
            }
            // the secure compare reports 0xAAAA on match and 0x5555 on mismatch
            result=SecurityNM.arrayCompare_Securely(SecurityBuffer.HMACBuff,(short)0, sigBuff, sigOffset, sigLength);
            // A tag whose length is not MAC_LEN is rejected even though it was compared; a
            // full-length tag passes only on -21846 and fails on 21845 (the signed-short forms),
            // and any other result also triggers faultAlert.
            if(sigLength!=MAC_LEN) rc=false;
            else if(result==-21846) rc=true;
            else if(result!=21845){
                 SecurityNM.faultAlert(); 
                 rc=false;
            }
        }finally{
        	reset();
        }
        // rc stays false on every path except a full-length tag that the secure compare accepted.
        return rc;
    }
  
    public void setInitialDigest(byte[] initialDigestBuf, short initialDigestOffset,short initialDigestLength, byte[] digestedMsgLenBuf, short digestedMsgLenOffset, short digestedMsgLenLength) throws CryptoException
    {
    	// Setting an initial digest is not offered for HMAC here and always fails with
    	// ILLEGAL_USE.
    	CryptoException.throwIt(CryptoException.ILLEGAL_USE);
    }
    
    
    public short signPreComputedHash(byte[] hashBuff, short hashOff, short hashLength,byte[] sigBuff, short sigOffset) throws CryptoException{
    	// Signing a precomputed hash is not offered; throwIt always throws, so the return below is
    	// never reached.
    	CryptoException.throwIt(CryptoException.ILLEGAL_USE);
    	return 0;
    }
    
    
}
