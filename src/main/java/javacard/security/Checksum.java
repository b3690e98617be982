/*
 * Factory and abstract contract for CRC checksums. getInstance accepts the two CRC codes and
 * returns a ChksumGenerator that carries the chosen algorithm and access flag; any other code
 * raises NO_SUCH_ALGORITHM. Callers then use init, update and doFinal on the returned object.
 */
package javacard.security;

import com.caltevio.javacard.security.ChksumGenerator;

public abstract class Checksum
{
        public static final byte ALG_ISO3309_CRC16 = (byte)1;
        public static final byte ALG_ISO3309_CRC32 = (byte)2;
        
        public static final Checksum getInstance(byte bAlg, boolean bIsExternalAccess) throws CryptoException {  
        switch(bAlg )  
        {
        case ALG_ISO3309_CRC16:
        case ALG_ISO3309_CRC32:
            return new ChksumGenerator(bAlg, bIsExternalAccess);     		
        default:
            // throwIt always throws, so the null return below is never reached and only satisfies
            // the compiler.
            CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);      
            return null;
        }

    } 
        
        protected Checksum(){

            
        }
        
        public abstract void init(byte[] bArray, short bOff, short bLen) throws CryptoException;
        public abstract byte getAlgorithm();
        public abstract short doFinal(byte[] bArray, short bOff, short bLen, byte[] bOutArray, short bOutOffset);
        public abstract void update(byte[] bArray, short bOff, short bLen);
}
