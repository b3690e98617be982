/*
 * Factory and abstract contract for random number generation: both algorithm codes yield the same
 * generator class, and any other code raises NO_SUCH_ALGORITHM.
 */
package javacard.security;

import com.caltevio.javacard.security.RandomGenerator;

public abstract class RandomData
{
    /** Identifies the Pseudo Random ALG. */
    public static final byte ALG_PSEUDO_RANDOM = 1;
    
    /** Identifies the Secure Random ALG.  */
    public static final byte ALG_SECURE_RANDOM = 2;
    
    protected RandomData()
    {
    }

    public static final RandomData getInstance(byte bAlgorithm)
        throws CryptoException
    {
    	  switch(bAlgorithm) {
          case ALG_PSEUDO_RANDOM:
          case ALG_SECURE_RANDOM:
              // The constructor takes no argument, so the returned object is not told whether
              // pseudo or secure random was asked for.
              return new RandomGenerator(); 
          default:
              CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
              return null;
          }
    }

    public abstract void generateData(byte[] bArray, short sOff, short sLen)
            throws CryptoException;
    
    public abstract void setSeed(byte[] bArray, short bOff, short bLen);
}
