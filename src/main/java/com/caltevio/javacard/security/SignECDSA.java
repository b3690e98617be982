/*
 * Implements ECDSA signing and verification over prime-field (Fp) curves, using a hash chosen per
 * algorithm in the constructor. Callers must call init with a key and a mode before getLength,
 * update, sign, verify or the hash-based variants. init validates the key, records the key, the
 * mode and the key's byte length in keySize, then resets. Message bytes flow through update into
 * msgDigest. sign and verify finish the hash into SecurityBuffer.tempBuff at offset 0, load the
 * key into the native layer and run the native ECDSA operation. reset clears that shared buffer
 * and the digest after init and after each sign or verify, even when they throw.
 */
package com.caltevio.javacard.security;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.InitializedMessageDigest;
import javacard.security.Key;
import javacard.security.KeyBuilder;
import javacard.security.MessageDigest;
import javacard.security.Signature;

public class SignECDSA extends Signature
{
    /**
     * Algorithm constant passed to the constructor and returned unchanged by getAlgorithm.
     */
    private byte alg;
    /**
     * MODE_SIGN or MODE_VERIFY as accepted by init; sign and verify each reject the other mode
     * with INVALID_INIT.
     */
    private byte mode;
    /**
     * Key size in whole bytes, rounded up from bits in init; it sizes the native key load and the
     * signature bound keySize*2+8.
     */
    private short keySize;
    private Key key;
    /**
     * Hash over the message; its InitializedMessageDigest type lets setInitialDigest seed it with
     * an intermediate digest.
     */
    InitializedMessageDigest msgDigest;
   
    public SignECDSA(byte algorithm, byte event)
    {
        alg=algorithm;
    	// An event value of 1 requests a digest with externalAccess; any other value does not.
    	boolean externalAccess=(event==1);
		// Each supported ECDSA variant maps to the matching SHA hash; any other algorithm fails
		// construction with NO_SUCH_ALGORITHM, so every constructed instance has a msgDigest.
		switch(algorithm){
		case Signature.ALG_ECDSA_SHA:
		   msgDigest= MessageDigest.getInitializedMessageDigestInstance(MessageDigest.ALG_SHA,externalAccess);
		  
		   break;
		case Signature.ALG_ECDSA_SHA_224:
			msgDigest= MessageDigest.getInitializedMessageDigestInstance(MessageDigest.ALG_SHA_224,externalAccess);

            break;
        case Signature.ALG_ECDSA_SHA_256:
        	msgDigest= MessageDigest.getInitializedMessageDigestInstance(MessageDigest.ALG_SHA_256,externalAccess);

            break;
        case Signature.ALG_ECDSA_SHA_384:
        	msgDigest= MessageDigest.getInitializedMessageDigestInstance(MessageDigest.ALG_SHA_384,externalAccess);

            break;
        case Signature.ALG_ECDSA_SHA_512:
        	msgDigest= MessageDigest.getInitializedMessageDigestInstance(MessageDigest.ALG_SHA_512,externalAccess);

            break;
        default:
        	CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);

		}

    }
    
    public void init(Key theKey, byte theMode) throws CryptoException
    {
    	// The key type decides the allowed mode: private EC keys, persistent or transient, may
    	// only sign, public EC keys may only verify, and any other type is refused with
    	// ILLEGAL_VALUE.
    	byte theKeyType = theKey.getType();
        switch (theKeyType)
        {
            // throwIt always throws, so the default case never falls through into the private-key
            // checks below it.
            default:
                CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
            case KeyBuilder.TYPE_EC_FP_PRIVATE: 
            case KeyBuilder.TYPE_EC_F2M_PRIVATE:
            	case KeyBuilder.TYPE_EC_FP_PRIVATE_TRANSIENT_DESELECT:
            	case KeyBuilder.TYPE_EC_FP_PRIVATE_TRANSIENT_RESET:
            	case KeyBuilder.TYPE_EC_F2M_PRIVATE_TRANSIENT_DESELECT:
            	case KeyBuilder.TYPE_EC_F2M_PRIVATE_TRANSIENT_RESET:
                if (theMode != MODE_SIGN)
                    CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
                break;
            case KeyBuilder.TYPE_EC_FP_PUBLIC: 
            case KeyBuilder.TYPE_EC_F2M_PUBLIC:
                if (theMode != MODE_VERIFY)
                    CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
                break;
            
        }
        //checking if initialized security critical.
        if (!theKey.isInitialized()) CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        // Only keys over Fp are supported: an F2M key is refused.
        if (!(theKey instanceof EC_FP_PrivateKey) && !(theKey instanceof EC_FP_PublicKey))
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        //security critical start
        //length validity is checked in SecurityNM.checkKey.
        if(theMode==MODE_SIGN)
        {
        	// The cast in each branch matches the mode because the switch above paired private
        	// keys with MODE_SIGN and public keys with MODE_VERIFY; the native check receives the
        	// mask, domain parameters, key bytes, lengths, offsets and bit length.
        	SecurityNM.checkECCKey(((EC_FP_PrivateKey)theKey).RndMask,((EC_FP_PrivateKey)theKey).domainParams,((EC_FP_PrivateKey)theKey).key,((EC_FP_PrivateKey)theKey).lenBuff,((EC_FP_PrivateKey)theKey).offBuff, ((EC_FP_PrivateKey)theKey).paramLengthInBits,theMode);
        }else 
        {
        	 SecurityNM.checkECCKey(((EC_FP_PublicKey)theKey).RndMask,((EC_FP_PublicKey)theKey).domainParams,((EC_FP_PublicKey)theKey).key,((EC_FP_PublicKey)theKey).lenBuff,((EC_FP_PublicKey)theKey).offBuff, ((EC_FP_PublicKey)theKey).paramLengthInBits,theMode);
        }
        
        // True here means init opened its own transaction and must commit it; if a caller's
        // transaction is already open, the field writes below join that transaction instead.
        boolean in_transaction = false;  //to track is this function is called in transaction or not
        if (JCSystem.getTransactionDepth() == 0){
            in_transaction = true;
            JCSystem.beginTransaction();
        }
        
        key=theKey;
        mode=theMode;
        // Rounds the bit size up to whole bytes: 256 bits gives 32, and 521 bits gives 65 plus 1
        // for the remainder, so 66.
        keySize = (short) ((key.getSize() >> 3) + ((key.getSize() % 8) == 0 ? 0 : 1));
        
        if (in_transaction)
            JCSystem.commitTransaction();
        // Clears any digest state and tempBuff contents left over from a previous key or message.
        reset();
    }
    
    public void init(Key theKey, byte theMode, byte[] buffer, short offset, short length) throws CryptoException
    {
    	 // Initialising with extra algorithm parameters is not supported and always fails with
    	 // ILLEGAL_VALUE.
    	 CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
    }
    
    private void reset(){
        msgDigest.reset();
        // Zeroes the whole shared scratch buffer, which holds the message hash during sign and
        // verify.
        Util.arrayFillNonAtomic(SecurityBuffer.tempBuff,(short)0,(short)SecurityBuffer.tempBuff.length,(byte)0);
    }
    
    public byte getAlgorithm(){
        return alg;
    }
    
    /**
     * Returns the maximum signature length in bytes, the same bound that sign checks against sigBuff.
     */
    public short getLength() throws CryptoException{
    	SecurityNM.checkKey(key);
        // For a 256-bit key this gives 32+32+8 = 72 bytes.
        return (short)(keySize+keySize+8);
    }
    
    public void update(byte[] inBuff, short inOffset, short inLength) throws CryptoException{
    	// checkKey runs on the stored key before any bytes are hashed; the data only accumulates
    	// in msgDigest until sign or verify finishes it.
    	SecurityNM.checkKey(key);
        msgDigest.update(inBuff, inOffset, inLength);
    }

    public short sign(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset) throws CryptoException{
    	short sigMaxLen=(short)(keySize+keySize+8); // room for both signature halves plus encoding overhead
        try{
            //checks input parameter validity.
        	SecurityNM.checkKey(key);
        	NativeMethods.checkArrayArgs(inBuff, inOffset, inLength);
        	// The output area must hold the full bound sigMaxLen from sigOffset, even if the
        	// native result turns out shorter.
        	NativeMethods.checkArrayArgs(sigBuff, sigOffset, sigMaxLen);
            if (mode == MODE_VERIFY){
                CryptoException.throwIt(CryptoException.INVALID_INIT);
            }
            //sets hash in temp buff
            short hashLen=msgDigest.doFinal(inBuff, inOffset, inLength, SecurityBuffer.tempBuff,(short)0);
            // The digest, for example 32 bytes for SHA-256, stays in tempBuff at offset 0 while
            // the key loads; the private-key cast holds because only MODE_SIGN reaches here.
            SecurityNM.loadECCKey(((EC_FP_PrivateKey)key).RndMask,((EC_FP_PrivateKey)key).domainParams,((EC_FP_PrivateKey)key).key,((EC_FP_PrivateKey)key).lenBuff,((EC_FP_PrivateKey)key).offBuff,keySize,mode);
            // The native signer receives the hash, the output position, the bound sigMaxLen and
            // keySize, and its return value is passed back as the signature length.
            return SecurityNM.ecdsa_sign(SecurityBuffer.tempBuff, (short)0,hashLen, sigBuff, sigOffset, sigMaxLen, keySize);  
        }finally{
            // Runs on success and on every exception, so neither the hash in tempBuff nor partial
            // digest state outlives the call.
            reset();
        }
    }

    public boolean verify(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset, short sigLength) throws CryptoException{
    	try{
            SecurityNM.checkKey(key);
            if (mode == MODE_SIGN){
                CryptoException.throwIt(CryptoException.INVALID_INIT);
            }
          //sets hash in temp buff
            short hashLen=msgDigest.doFinal(inBuff, inOffset, inLength, SecurityBuffer.tempBuff,(short)0);
            // The public-key cast holds because only MODE_VERIFY reaches here, and init accepted
            // only public keys for that mode.
            SecurityNM.loadECCKey(((EC_FP_PublicKey)key).RndMask,((EC_FP_PublicKey)key).domainParams,((EC_FP_PublicKey)key).key,((EC_FP_PublicKey)key).lenBuff,((EC_FP_PublicKey)key).offBuff,keySize,mode);
            // the native check reports success as 0xAAAA
            return SecurityNM.ecdsa_verify(SecurityBuffer.tempBuff, (short)0, hashLen, sigBuff, sigOffset, sigLength)== -21846;
        }finally{
            reset();
        }

    }
    
    public void setInitialDigest(byte[] initialDigestBuf, short initialDigestOffset,short initialDigestLength, byte[] digestedMsgLenBuf, short digestedMsgLenOffset, short digestedMsgLenLength) throws CryptoException{
        SecurityNM.checkKey(key);
        NativeMethods.checkArrayArgs(initialDigestBuf, initialDigestOffset, initialDigestLength);
        NativeMethods.checkArrayArgs(digestedMsgLenBuf, digestedMsgLenOffset, digestedMsgLenLength);
        // After the key check and bounds checks on both arrays, the digest is seeded with an
        // intermediate hash and message length; later update and sign calls continue from that
        // state.
        msgDigest.setInitialDigest(initialDigestBuf, initialDigestOffset, initialDigestLength, digestedMsgLenBuf, digestedMsgLenOffset, digestedMsgLenLength);
    }
    
    public short signPreComputedHash(byte[] hashBuff, short hashOff, short hashLength,byte[] sigBuff, short sigOffset) throws CryptoException{
    	short sigMaxLen=(short)(keySize+keySize+8);
        try{
        	SecurityNM.checkKey(key);
            // A null hash buffer is reported as INVALID_INIT, the same code a verify-mode object
            // gets.
            if (hashBuff == null || mode == MODE_VERIFY){
                CryptoException.throwIt(CryptoException.INVALID_INIT);
            }
            // The supplied hash must be exactly the digest's length, for example 32 bytes under
            // ALG_ECDSA_SHA_256; any other length fails with ILLEGAL_USE.
            if(msgDigest.getLength()!= hashLength){
                CryptoException.throwIt(CryptoException.ILLEGAL_USE);
            }
            // Copying into tempBuff at offset 0 places the hash where sign would have left it, so
            // the same native signing path follows.
            Util.arrayCopyNonAtomic(hashBuff, hashOff, SecurityBuffer.tempBuff,(short)0, hashLength);
            SecurityNM.loadECCKey(((EC_FP_PrivateKey)key).RndMask,((EC_FP_PrivateKey)key).domainParams,((EC_FP_PrivateKey)key).key,((EC_FP_PrivateKey)key).lenBuff,((EC_FP_PrivateKey)key).offBuff,keySize,mode);
            return SecurityNM.ecdsa_sign(SecurityBuffer.tempBuff, (short)0,hashLength, sigBuff, sigOffset, sigMaxLen, keySize);  
        }finally{
            reset();
        }
    }
    
}
