package zalteria.crypto;

import com.caltevio.javacard.security.KrCipherSEED;

import javacard.security.CryptoException;
import javacard.security.Key;

/**
 * The <code>KrCipher</code> class is the base class for Korean
 * SEED cipher functionality, such as encryption, decryption. 
 * 
 */
  public abstract class KrCipher {
	
   /**
    * Protected so that only subclasses, such as the objects that getInstance returns, can be
    * created.
    */
   protected KrCipher() {  }
  
  /**
   * Generates a new KrCipher instance implementing the specified 
   * algorithm.
   * 
   * <p>NOTE: An application should always invoke this method by accessing 
   * a temporary variable and should not cache the result on the card. The 
   * result may be used multiple times before being released. Caching the result 
   * violates the temporary JCRE Entry Point. See the Runtime Environment 
   * Specification for information on temporary JCRE Entry Points.
   *
   * @param algorithm the desired KrCipherSEED algorithm. Valid codes are 96 to 101.
   * @param externalAccess <code>true</code> indicating the object may be shared 
   *        with multiple owners. If this is not the case,  
   *        <code>false</code> should be specified. 
   * @return the new KrCipher object instance
   * @throws CryptoException with the following reason codes: 
   * <ul><li> <code>CryptoException.NO_SUCH_ALGORITHM</code> 
   * if the requested algorithm is not supported 
   </ul>  
   */
      public static final KrCipher getInstance(byte algorithm, boolean externalAccess) throws CryptoException {
	    // The externalAccess flag is passed on as byte 1 for true and 2 for false, not as a
	    // boolean. The constructor receives only these two values.
	    byte ea = externalAccess ? (byte) 1 : (byte) 2;
	    
 		// Every supported code from 96 through 101 builds the same KrCipherSEED class and passes
 		// the code on. The instance therefore depends on the code it is given, not only on its
 		// class. Codes 102 and up belong to KrSignature and are rejected here.
 		switch (algorithm){
	    
	    case 96:
	      return new KrCipherSEED(algorithm, ea);
	    
	    case 97:
	      return new KrCipherSEED(algorithm, ea);
	    
  	    case 98:
	      return new KrCipherSEED(algorithm, ea);
	   	    
	    case 99:
	      return new KrCipherSEED(algorithm, ea);
	    
	    case 100:
		      return new KrCipherSEED(algorithm, ea);
	    case 101:
		      return new KrCipherSEED(algorithm, ea);
	    
	    // Any other code, including negative byte values, ends in NO_SUCH_ALGORITHM. No instance
	    // is created in that case.
	    default: 
	    	CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM) ;
	    	// Never reached, because throwIt always throws. It is needed only because the compiler
	    	// cannot see that throwIt does not return.
	    	return null;
	    }
  }  
    /**
     * Returns the algorithm ID of the <code>KrCipher</code>.
     *
     * @return algorithm ID of the <code>KrCipher</code>
     */
      public abstract byte getAlgorithm();
    
    /**
     * Initializes the <code>KrCipher</code> with the key. 
     * 
     * @param theKey the key object to use for encryption or decryption
     *
     * @param theMode the cipher mode
     *
     * @throws CryptoException with the following reason codes: 
     * <ul><li> <code>CryptoException.ILLEGAL_VALUE</code> -  
     * if an invalid theMode value is passed. There is 
     * no guarantee that the invalid theMode will be detected for cases
     * when a KrCipher is created but never initialized or used.
     * <li> <code>CryptoException.UNINITIALIZED_KEY</code> -  
     * if theKey is uninitialized <br>
     * </ul>
     */
      public abstract void init(Key theKey, byte theMode) throws CryptoException;
       
     /**
     * Continues a multiple-part KrCipher operation. Processes another data part.
     * 
     * @param inBuff the input buffer consisting of the next input part  
     *  
     * @param inOffset the offset into the input buffer at which to begin
     *  processing 
     * 
     * @param inLength the length of the input to be processed
     *   
     * @param outBuff output buffer to hold the encrypted/decrypted data    
     * output. 
     * 
     * @param outOffset the offset into outBuff where the encrypted/
     *  decrypted data begins 
     *  
     * @return amount of data placed into <code>outBuff</code>.

     * @throws CryptoException with one of the following reason codes:
     * <ul> <li><code>CryptoException.INVALID_INIT</code> - if this KrCipher has not
     *  been initialized with a key.
     * <li><code>CryptoException.ILLEGAL_USE</code> - if this implementation 
     *  does not support the KrCipher operation.</ul> 
     *  Or (optional) if this implementation's capabilities have 
     *  been exceeded (e.g. Out of resources).
     *  
     * @see #doFinal
     */
       public abstract short update(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset) throws CryptoException;
      
       
   /**
     * Completes a <code>KrCipher</code> operation, processing data already provided by zero
     * or more invocations of the <code>update</code> method. Processes 
     * the data part and the data already accumulated and resets this KrCipher 
     * object. 
     * 
     *
     * @param inBuff the input buffer consisting of the next data part  
     *  
     * @param inOffset the offset into <code>inBuff</code> at which to begin
     *  processing 
     * 
     * @param inLength the length of the input to be processed
     *   
     * @param outBuff output buffer to hold the encrypted/decrypted data    
     * output. 
     * 
     * @param outOffset the offset into outBuff where the encrypted/
     *  decrypted data begins 
     * @return amount of data placed into <code>outBuff</code>.

     * @throws CryptoException with one of the following reason codes:
     * <ul> <li><code>CryptoException.INVALID_INIT</code>
     * - if this KrCipher has not been initialized with a key.
     * <li><code>CryptoException.ILLEGAL_USE</code>
     * - if this implementation does not support the KrCipher operation.
     * </ul>
     * Or (optional) if  
     * this implementation's capabilities have been exceeded 
     * (e.g. Out of resources).
     * 
     * @see #update
     */  
        
  public abstract short doFinal (byte[] inBuff, short inOffset, short inLength, 
                        byte[] outBuff, short outOffset) throws CryptoException;
 
}
