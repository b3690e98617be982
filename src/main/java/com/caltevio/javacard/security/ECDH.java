/*
 * Performs elliptic-curve Diffie-Hellman key agreement on prime-field curves as a Java Card
 * KeyAgreement. init validates a private key and stores it with its byte length. generateSecret
 * then checks an uncompressed peer point against that length and has SecurityNM compute the shared
 * secret from the private key's masked fields. It returns either the raw coordinate-length secret
 * or its SHA digest. init must run before generateSecret, since privatekey and size are set only
 * there, and the shared SecurityBuffer.tempBuff is zeroed on a normal return.
 */
package com.caltevio.javacard.security;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.ECPrivateKey;
import javacard.security.ECPublicKey;
import javacard.security.KeyAgreement;
import javacard.security.KeyBuilder;
import javacard.security.MessageDigest;
import javacard.security.PrivateKey;

/**
 * This DH class only supports ECDH on FP curves (F2M 
 * curves are not supported)
 */
public class ECDH extends KeyAgreement
{ 
    byte alg;
    ECPrivateKey privatekey;
    ECPublicKey publickey;

    /**
     * Byte length of the private key's field, rounded up from its bit size; generateSecret uses it
     * to bound the peer coordinate length.
     */
    private short size;
    
    private MessageDigest digestSHA;

    
    /**
     *  Creates the key agreement for the given algorithm
     */
    public ECDH(byte algorithm, boolean externalAccess) 
    {
            alg=algorithm;
            digestSHA=MessageDigest.getInstance(MessageDigest.ALG_SHA, externalAccess); 
    }
    
    public short generateSecret(byte[] publicData, short publicOffset, 
                                short publicLength, byte[] secret, short secretOffset)
                                    throws CryptoException, NullPointerException, 
                                            ArrayIndexOutOfBoundsException
    {
        SecurityNM.checkKey(privatekey);
        
        // For an uncompressed point 0x04||X||Y of 65 bytes this gives 64/2 = 32, the length of one
        // coordinate and of the plain secret.
        short returnlen = (short)((short)(publicLength-1)/2);
        // Check if public information is not null
        NativeMethods.checkArrayArgs(publicData, publicOffset, publicLength);
        
        // checkArrayArgs runs first so that reading publicData[publicOffset] stays inside the
        // array; a first byte other than 4 rejects points that are not uncompressed.
        if((publicLength <= 0)|| (((((short)(publicLength-1)/2) > size)) || 
                                                (publicData[publicOffset]!= 4))){
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
       
       if((alg == ALG_EC_SVDP_DH)||(alg == ALG_EC_SVDP_DH_PLAIN))
       {
           SecurityNM.ecdh_KA(secret, secretOffset, publicData, publicOffset, 
                ((EC_FP_PrivateKey)privatekey).RndMask, 
                ((EC_FP_PrivateKey)privatekey).domainParams, 
                ((EC_FP_PrivateKey)privatekey).key, 
                ((EC_FP_PrivateKey)privatekey).lenBuff, 
                ((EC_FP_PrivateKey)privatekey).offBuff, 
                ((EC_FP_PrivateKey)privatekey).getSize());
           // The plain variant returns the raw secret, the other one hashes it
           if(alg==ALG_EC_SVDP_DH)
           {
               // Hashes the coordinate-length secret through tempBuff and copies back 20 bytes,
               // the SHA-1 output size, so this variant returns digestSHA.getLength() instead of
               // returnlen.
               digestSHA.doFinal(secret, secretOffset, 
                    (short)((short)(publicLength-1)/2), SecurityBuffer.tempBuff, (short)0);
               Util.arrayCopyNonAtomic(SecurityBuffer.tempBuff, (short)0, secret, 
                                        secretOffset, (short)20); 
               returnlen =digestSHA.getLength();
           }
       }
       
       else
           CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
       
       Util.arrayFillNonAtomic(SecurityBuffer.tempBuff,(short)0, 
               (short)SecurityBuffer.tempBuff.length, (byte)0);
       return returnlen;
    }


    @Override
    public byte getAlgorithm(){
        return alg;
    }

    @Override
    public void init(PrivateKey privKey) throws CryptoException{   
        // Both F2M and FP private types pass here, persistent or transient. Any other type is
        // rejected before the key is touched; an F2M key is refused once found initialized.
        byte theKeyType = privKey.getType();
        switch (theKeyType) {
            case KeyBuilder.TYPE_EC_F2M_PRIVATE:
            case KeyBuilder.TYPE_EC_FP_PRIVATE:
            case KeyBuilder.TYPE_EC_F2M_PRIVATE_TRANSIENT_RESET:
            case KeyBuilder.TYPE_EC_F2M_PRIVATE_TRANSIENT_DESELECT:
            case KeyBuilder.TYPE_EC_FP_PRIVATE_TRANSIENT_RESET:
            case KeyBuilder.TYPE_EC_FP_PRIVATE_TRANSIENT_DESELECT:
                break;
            default:
                CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }

        if (!privKey.isInitialized()) {
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        }
        
        // Only the FP implementation passes, and the casts below and in generateSecret depend on
        // that.
        if (!(privKey instanceof EC_FP_PrivateKey)) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
        
        SecurityNM.checkECCKey(
                ((EC_FP_PrivateKey)privKey).RndMask, 
                ((EC_FP_PrivateKey)privKey).domainParams, 
                ((EC_FP_PrivateKey)privKey).key, 
                ((EC_FP_PrivateKey)privKey).lenBuff, 
                ((EC_FP_PrivateKey)privKey).offBuff, 
                ((EC_FP_PrivateKey)privKey).paramLengthInBits, (byte)1);
        
        // A transaction is opened only when none is active, so init also works inside a caller's
        // transaction; privatekey and size are then updated together.
        boolean in_transaction = false;
        if (JCSystem.getTransactionDepth() == (short) 0x0) {
            in_transaction = true;
            JCSystem.beginTransaction();
        }
        
        privatekey = (ECPrivateKey) privKey;
        // Ceiling of bits over 8: 256 bits gives 32, and 521 bits gives 65+1 = 66.
        size = (short)((short)(privKey.getSize()>>3)+((short)(privKey.getSize()%8==0?0:1)));
        
        if (in_transaction) JCSystem.commitTransaction();
        
        // Clears any partial digest state so the next hashed secret starts from an empty digest.
        digestSHA.reset();
    }
}
