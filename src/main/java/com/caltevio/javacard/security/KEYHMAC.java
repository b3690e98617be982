package com.caltevio.javacard.security;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.HMACKey;
import javacard.security.KeyBuilder;

/**
 * HMAC key stored masked. The layout is the key bytes, then two more bytes, then the init flag at
 * index length+2.
 */
public class KEYHMAC implements HMACKey {
  
  private byte[]   key;       
  private byte[]   RndMask;  
  private byte     type;      //Key algorithm type 
  private byte     minlength; //Minimum length of key  
  
  
	static final byte INITIALIZED = 0x1; 
	static final byte UNINITIALIZED = 0x0;

	private static final short INIT_FLAG_LEN=1;

	private short   length;
  
  public KEYHMAC(byte keyType, short keyLength) {
    
 		// Key bytes plus 2 plus the flag byte, e.g. 512 bits gives 64+2+1 = 67.
 		short allocateLen = (short) (((short) (keyLength >>3)) + 2+ INIT_FLAG_LEN);
	    byte event= JCSystem.CLEAR_ON_RESET;
	    switch (keyType) {
	      // Deselect falls through to the reset branch so both share the allocation and differ
	      // only in clear event.
	      case KeyBuilder.TYPE_HMAC_TRANSIENT_DESELECT:
	        event = JCSystem.CLEAR_ON_DESELECT;
	      case KeyBuilder.TYPE_HMAC_TRANSIENT_RESET:
	        key = JCSystem.makeTransientByteArray(allocateLen, event);
	        break;
	      case KeyBuilder.TYPE_HMAC:
	        key = new byte[allocateLen];
	        break;
	      // Any other key type is rejected.
	      default:
	         CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
	    }
	    type = keyType;
	    // The minimum is half the key bytes, e.g. 512 bits gives 32.
	    minlength = (byte) (keyLength >>4);
	    RndMask =new byte[10];
	    length = (short) (keyLength >> 3);
  }
  
   
  
    /**
     * Sets the current key component from source array.
      @param keyData the key array containing new key data
      @param kOff the starting offset in <code>keyData</code> of the key data.
      @param kLen The length of the key data.
      @exception CryptoException with the following reason codes:
       <code>CryptoException.ILLEGAL_USE</code> if the <code>kLen</code>
       is longer than 256 bytes or shorter than the minimum key length.
    */
  	 
  	public void setKey(byte[] keyData, short kOff, short kLen) throws CryptoException, NullPointerException, ArrayIndexOutOfBoundsException {
	  		    boolean bAlloc= true;
	  		    
	  		  	if(kLen>256)
	  		  		CryptoException.throwIt(CryptoException.ILLEGAL_USE);
	  		  		
	  			if(kLen<minlength)
	  				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
	  			 
	  			// Keeps the current buffer when the stored length matches kLen. Otherwise a kLen+3
	  			// array replaces it below and length is updated.
	  			if(key !=null) if(length==kLen) bAlloc = false;//No need to allocate now on new buffer 
	  				
	  			boolean in_transaction=false;
	  			
	  			short allocateLen = (short) ((short) (kLen+INIT_FLAG_LEN+2));
	  			
	  			// Joins a caller's transaction if one is open, so a reallocation, the masked key
	  			// and the flag persist together.
	  			if(JCSystem.getTransactionDepth()==0){
	  					in_transaction=true;
	  				  JCSystem.beginTransaction();
	  			}
	  			//Reallocate the key buffer for the new length
	  			if(bAlloc){
		  			byte event = JCSystem.CLEAR_ON_RESET;
		  		 
		  			switch(type){
			  		    case KeyBuilder.TYPE_HMAC_TRANSIENT_DESELECT:
			  		       event = JCSystem.CLEAR_ON_DESELECT;
			  		    case KeyBuilder.TYPE_HMAC_TRANSIENT_RESET:
			  		      key= JCSystem.makeTransientByteArray(allocateLen,event);break;
			  		    case KeyBuilder.TYPE_HMAC:
			  		      key= new byte[allocateLen];break;
		  			}	
		  				
		  			length = kLen;
	  			}
	  			
	  			// A fresh mask on every call is possible because the key is the only value masked
	  			// with it.
	  			SecurityNM.generateMask(RndMask, (short)0);
	  			SecurityNM.encryptKeyPinEX(RndMask,keyData,kOff,key,(short) 0,kLen);
	  			
	  			// The flag is written last inside the transaction, so an interrupted setKey never
	  			// shows the flag over a partial key.
	  			key[(short) (length + 2)] = INITIALIZED;//JavaCard flag  initialization
	  			
	  			if(in_transaction)
	  					JCSystem.commitTransaction();
  			
  	}
  	
  	/**
     * Gets the current key component.
      @param keyData is the output buffer used to contain the current key value. 
      @param kOff is the starting offset of the output buffer
      @return the key size in bytes 
      @exception CryptoException with the following reason code:
       <code>CryptoException.UNINITIALIZED_KEY</code> if this key has not
       been initialized.
    */	
  	public byte getKey(byte[] keyData, short kOff){
	  		if (!isInitialized()) 
	  			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
	  		
	  		SecurityNM.decryptKeyPinEX(RndMask,key,(short) 0,keyData,kOff,length);
	  		
	  		return (byte) length;
  	} 
  	
  	 /**
     * Returns true if this key has been initialized.
      @return true if this key has been initialized.
     */
  	public boolean isInitialized(){
  		
  		if(key[(short)(length+2)]==INITIALIZED)
  			return true;
  		return false;
  	}
  	
  	 /**
      * Clears the key component. The key size is not cleared.
      */
  	public void clearKey(){
  		// The flag is cleared before the non-atomic fill, so an interrupted fill still reads as
  		// uninitialized. length is kept, so getSize is unchanged.
  		key[(short)(length+2)]=UNINITIALIZED;
  		Util.arrayFillNonAtomic(key,(short) 0,(short)(length+2),(byte) 0);
  	}
  	
  	 /**
      * Returns the Key type. The allowed values are
      * <code>KeyBuilder.TYPE_HMAC,
      * KeyBuilder.TYPE_HMAC_TRANSIENT_DESELECT,
      * KeyBuilder.TYPE_HMAC_TRANSIENT_RESET.</code>
      *
      * @return	the key type
      */
  	public byte getType(){
  		return type;
  	}
  	
  	 /**
     * Returns the size of the secret information in the key in bits.
      @return the size of the secret information.
    */
  	public short getSize(){
  		// Bytes to bits, e.g. 64 gives 512.
  		return (short) (length<<3);
  	}

}
