/*
 * Holds an elliptic-curve public key over a prime field in masked form. Each setter masks its
 * input with the random mask in RndMask, through SecurityNM, and writes it into a fixed slot; each
 * getter unmasks it back into the caller's buffer. Domain parameters A, B, R, P, G and K share one
 * array, and the point W has its own; both arrays end in a two-byte checksum from
 * SecurityNM.calcChecksum that getters compare before unmasking. One short word of init flags,
 * kept in offBuff, records which values are set, and the mask is drawn only while that word is
 * zero. Setters run inside a transaction of their own unless the caller already holds one.
 */
package com.caltevio.javacard.security;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.ECPublicKey;

public class EC_FP_PublicKey implements ECPublicKey {
	
	 static final  short INIT_A=0x0001;
	 static final  short INIT_B=0x0002;
	 static final  short INIT_R=0x0004;
	 static final  short INIT_P=0x0008;
	 static final  short INIT_G=0x0010;
	 /**
	  * INIT_DOMAIN_PARAMS is 0x1F and covers A, B, R, P and G but not K; the domain checksum is
	  * written and checked only once all five bits are set.
	  */
	 static final  short INIT_DOMAIN_PARAMS 		=(INIT_A|INIT_B|INIT_R|INIT_P|INIT_G); //31
	 static final  short INIT_K									=0x0020;
	 static final  short INIT_W									=0x0040;
	 /**
	  * INIT_ALL is 0x5F, the five domain bits plus W; K is not required for isInitialized to
	  * report true.
	  */
	 static final  short INIT_ALL								=(INIT_A|INIT_B|INIT_R|INIT_P|INIT_G| INIT_W ); //95
	
	 /**
	  * Indexes into lenBuff and offBuff, one per stored value.
	  */
	 private static final short A_OFFSET=0;
	 private static final short B_OFFSET=1;
	 private static final short R_OFFSET=2;
	 private static final short P_OFFSET=3;
	 private static final short G_OFFSET=4;
	 private static final short K_OFFSET=5;
	 private static final short W_OFFSET=6;
	 
	 /**
	  * Index 6 is shared: offBuff[6] holds the init flags rather than an offset, while lenBuff[6]
	  * holds the length of W, which starts at offset 0 of key.
	  */
	 private static final short FLAG_OFFSET=6;
	 
	 byte 							type; //ECC key algorithm type
	 byte[]   					key; //W+Checksum(short)
	 byte[]   					domainParams;//A,B,R,P,G,K+Checksum(short)
	 byte[]   					RndMask;//10 byte
	 short[] 						lenBuff;//Length of domain parameter
	 short[] 						offBuff;//Offset in domainparameter buffer, last entry holds the init flags
	 	 
	 short paramLengthInBytes;
	 short paramLengthInBits;
	 
	
	public EC_FP_PublicKey(byte keyType,short keyLength)
	{
			
		paramLengthInBits=keyLength;
	  // Rounds bits up to whole bytes: 256 bits gives 32, and 521 bits gives 65 + 1 = 66.
	  paramLengthInBytes = (short) ((keyLength>>3)+((keyLength%8)==0?0:1));	
	  
	  
				  type=keyType;
			  	// One ten-byte mask serves every masked value in both arrays.
			  	RndMask =new byte[10];
			  	//Add 2 byte checksum
			  	short ksize=(short) ((paramLengthInBytes*2)+1+2);
			  	// Slot sizes for n bytes per parameter are A n, B n, R n+1, P n, G 2n+1 and K 2,
			  	// then 2 checksum bytes, so 6n+6 in all; for n = 32 that is 198 bytes with the
			  	// checksum at 196.
			  	short dsize=(short) ((paramLengthInBytes*6)+4+2);
			  
			  	// key holds W in up to 2n+1 bytes followed by its checksum: 67 bytes for n = 32,
			  	// with the checksum at offset 65.
			  	key=new byte[ksize];
			  	domainParams=new byte[dsize];			  	
			  	
			  	// Both arrays have seven entries, indexes 0 to 6.
			  	lenBuff= new short[FLAG_OFFSET+1];
		  		offBuff = new short[FLAG_OFFSET+1];
		  		
		  		// Zero flags mean nothing is set, and they also tell the first setter to draw a
		  		// fresh mask.
		  		offBuff[FLAG_OFFSET] = 0;//Normal INIT_NONE;
		  		
		  		offBuff[A_OFFSET] = 0;
		  		offBuff[B_OFFSET] = (short) (paramLengthInBytes);
		  		offBuff[R_OFFSET] = (short) (paramLengthInBytes*2);
		  		
		  		// R takes n+1 bytes, so P starts one byte after 3n; for n = 32 the starts are A 0,
		  		// B 32, R 64, P 97, G 129 and K 194.
		  		offBuff[P_OFFSET] = (short) ((paramLengthInBytes*3)+1);
		  		offBuff[G_OFFSET] = (short) ((paramLengthInBytes*4)+1);
		  	
		  		// G reserves 2n+1 bytes from 4n+1, so K begins at 6n+2.
		  		offBuff[K_OFFSET] =  (short) ((paramLengthInBytes*6)+2);
			 		
		
				
	}
	
	/**
	 * Masks up to n bytes of A into its slot and records the given length, which getA later
	 * returns and uses as the unmask length.
	 */
	public void setA(byte[] buffer, short offset, short length)
		throws CryptoException {
		
		  // Lengths above n are rejected before any state changes; zero and shorter lengths pass.
		  if (length > paramLengthInBytes)
           CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		  
		  boolean in_transaction=false;
		  // Java Card transactions do not nest, so one is opened only when none is active; the
		  // masked write, the flag update and the checksum then commit together, and otherwise the
		  // caller's transaction covers them.
		  if(JCSystem.getTransactionDepth()==0){
				JCSystem.beginTransaction();
				in_transaction=true;
		  }
	
		// Draws a new mask only when no value is set yet; once any flag is up, the existing mask
		// must stay or earlier values could no longer be unmasked.
		if(offBuff[FLAG_OFFSET]==0) 
			SecurityNM.generateMask(RndMask,(short)0);
			  
		lenBuff[A_OFFSET]=length;
		// SecurityNM returns the count of bytes it processed; any count other than length is
		// reported through faultAlert.
		if(SecurityNM.encryptDomainParameterEX(RndMask,buffer,offset,domainParams,offBuff[A_OFFSET],length)!=length)
					SecurityNM.faultAlert();
		
		offBuff[FLAG_OFFSET]|=INIT_A;
		
		// The checksum covers the first 6n+4 bytes, K's slot included, and every domain setter
		// refreshes it once all five domain bits are set; before that it is not written.
		if((offBuff[FLAG_OFFSET] & INIT_DOMAIN_PARAMS)== INIT_DOMAIN_PARAMS){ 
			short totalLen = (short) ((paramLengthInBytes*6)+4);
			Util.setShort(domainParams, totalLen, SecurityNM.calcChecksum(domainParams,(short) 0,totalLen,(short)0));
		}
		
		// Commits only a transaction this method opened itself.
		if(in_transaction)
			JCSystem.commitTransaction();
	}

	public void setB(byte[] buffer, short offset, short length)
		throws CryptoException {
		
		if(length > paramLengthInBytes)
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		
		 boolean in_transaction=false;
		 if(JCSystem.getTransactionDepth()==0){
				JCSystem.beginTransaction();
				in_transaction=true;
		  }
	
		if(offBuff[FLAG_OFFSET]==0) 
			SecurityNM.generateMask(RndMask,(short)0);
			  
		lenBuff[B_OFFSET]=length;
		if(SecurityNM.encryptDomainParameterEX(RndMask,buffer,offset,domainParams,offBuff[B_OFFSET],length)!=length)
					SecurityNM.faultAlert();
		
		offBuff[FLAG_OFFSET]|=INIT_B;
		if((offBuff[FLAG_OFFSET] & INIT_DOMAIN_PARAMS)== INIT_DOMAIN_PARAMS){ 
			short totalLen = (short) ((paramLengthInBytes*6)+4);
			Util.setShort(domainParams,totalLen , SecurityNM.calcChecksum(domainParams,(short) 0,totalLen,(short)0));
		}
		
		if(in_transaction)
			JCSystem.commitTransaction();
		
		
	}

	public void setR(byte[] buffer, short offset, short length)
		throws CryptoException {
		
		// R may be one byte longer than A and B, matching its n+1 byte slot.
		if(length > (short)(paramLengthInBytes + 1))
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);	
		
		 boolean in_transaction=false;
		 if(JCSystem.getTransactionDepth()==0){
				JCSystem.beginTransaction();
				in_transaction=true;
		  }
		
		if(offBuff[FLAG_OFFSET]==0) 
			SecurityNM.generateMask(RndMask,(short)0);
			  
		lenBuff[R_OFFSET]=length;
		if(SecurityNM.encryptDomainParameterEX(RndMask,buffer,offset,domainParams,(short)offBuff[R_OFFSET],length)!=length)
					SecurityNM.faultAlert();
		
		offBuff[FLAG_OFFSET]|= INIT_R;
		
		if((offBuff[FLAG_OFFSET] & INIT_DOMAIN_PARAMS)== INIT_DOMAIN_PARAMS){ 
			short totalLen = (short) ((paramLengthInBytes*6)+4);
			Util.setShort(domainParams, totalLen, SecurityNM.calcChecksum(domainParams,(short) 0,totalLen,(short)0));
		}
		
		if(in_transaction)
			JCSystem.commitTransaction();
		
	}

	/**
	 * Only prime-field curves are handled here; both binary-field setters reject every call with
	 * NO_SUCH_ALGORITHM.
	 */
	public void setFieldF2M(short e) throws CryptoException {
		CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
	}

	public void setFieldF2M(short e1, short e2, short e3)
		throws CryptoException {
				CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
	}

	public void setFieldFP(byte[] buffer, short offset, short length)
		throws CryptoException {
		
		 // The prime must be exactly n bytes long, while A, B and R also accept shorter values.
		 if((length != paramLengthInBytes))
		      CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);	

		 
		 boolean in_transaction=false;
		 if(JCSystem.getTransactionDepth()==0){
			 in_transaction=true;
			 JCSystem.beginTransaction();
		 }
		 
		if(offBuff[FLAG_OFFSET]==0) 
			SecurityNM.generateMask(RndMask,(short)0);
		
		lenBuff[P_OFFSET]=length;
		
		if(SecurityNM.encryptDomainParameterEX(RndMask,buffer,offset,domainParams,offBuff[P_OFFSET],length)!=length)
					SecurityNM.faultAlert();
		
		offBuff[FLAG_OFFSET]|= INIT_P;
		
		if((offBuff[FLAG_OFFSET] & INIT_DOMAIN_PARAMS)== INIT_DOMAIN_PARAMS){ 
			short totalLen = (short) ((paramLengthInBytes*6)+4);
			Util.setShort(domainParams, totalLen, SecurityNM.calcChecksum(domainParams,(short) 0,totalLen,(short)0));
		}
		
		if(in_transaction)
			JCSystem.commitTransaction();
		
	
	}

	
	public void setG(byte[] buffer, short offset, short length)
	throws CryptoException {
		
		// G must fit its 2n+1 byte slot and begin with 0x04, the uncompressed point tag; the
		// length test runs first, so an oversized G is rejected without reading buffer.
		if((length > (paramLengthInBytes*2 + 1)) || (buffer[offset] != 0x04))
          CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		  
		 boolean in_transaction=false;
		 
		 if( JCSystem.getTransactionDepth()==0){
			 in_transaction=true;
			 JCSystem.beginTransaction();
		 }
			
		 
		 if(offBuff[FLAG_OFFSET]==0) 
			 SecurityNM.generateMask(RndMask,(short)0);
		 
		 lenBuff[G_OFFSET]=length;
		 if(SecurityNM.encryptDomainParameterEX(RndMask,buffer,offset,domainParams,offBuff[G_OFFSET],length)!=length)
					SecurityNM.faultAlert();			
		
		
		 offBuff[FLAG_OFFSET]|= INIT_G;
		
		if((offBuff[FLAG_OFFSET] & INIT_DOMAIN_PARAMS)== INIT_DOMAIN_PARAMS){ 
			short totalLen = (short) ((paramLengthInBytes*6)+4);
			Util.setShort(domainParams, totalLen, SecurityNM.calcChecksum(domainParams,(short) 0,totalLen,(short)0));
		}
			
		 if(in_transaction)
			JCSystem.commitTransaction();
			 
	}

	
	/**
	 * W goes into key rather than domainParams, through encryptECCKeyEX, which also receives the
	 * key type and lenBuff.
	 */
	public void setW(byte[] buffer, short offset, short length)
		throws CryptoException {
		
		 // Same 2n+1 bound as G, but the leading byte is not checked.
		 if((length > (paramLengthInBytes*2 + 1)))
		      CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		 
		 boolean in_transaction=false;
		 
		 if( JCSystem.getTransactionDepth()==0){
			 in_transaction=true;
			 JCSystem.beginTransaction();
		 }
			
		 
		 if(offBuff[FLAG_OFFSET]==0) 
			 SecurityNM.generateMask(RndMask,(short)0);
		 
		 
		 lenBuff[W_OFFSET]=length;
		 if(SecurityNM.encryptECCKeyEX(RndMask,buffer,offset,key,(short)0,length,type,lenBuff)!=length)
					SecurityNM.faultAlert();
		 
		 offBuff[FLAG_OFFSET]|= INIT_W;
		 // This checksum is rewritten on every setW, independent of the other flags, and always
		 // spans 2n+1 bytes whatever length was given.
		 short totalLen = (short) ((paramLengthInBytes*2)+1);//checksum follows the encoded point
		 Util.setShort(key, totalLen, SecurityNM.calcChecksum(key,(short) 0,totalLen,(short)0));
		 
		 if(in_transaction)
			JCSystem.commitTransaction();
		 
	}

	
	/**
	 * Stores K as two big-endian bytes: it is written into SecurityBuffer.tempBuff2 first and
	 * masked from there into its slot at 6n+2.
	 */
	public void setK(short K){
		
		
		 boolean in_transaction=false;
		 if(JCSystem.getTransactionDepth()==0){
				JCSystem.beginTransaction();
				in_transaction=true;
		  }
		 
		 if(offBuff[FLAG_OFFSET]==0) 
			 SecurityNM.generateMask(RndMask,(short)0);
		 
		 
		 lenBuff[K_OFFSET]=2; 
		 
		 Util.setShort(SecurityBuffer.tempBuff2, (short) 0, K);
		 
		 if(SecurityNM.encryptDomainParameterEX(RndMask,SecurityBuffer.tempBuff2,(short)0,domainParams,offBuff[K_OFFSET],(short)2)!=2)
					SecurityNM.faultAlert();
		 		
		 
		offBuff[FLAG_OFFSET]|= INIT_K;
		
		if((offBuff[FLAG_OFFSET] & INIT_DOMAIN_PARAMS)== INIT_DOMAIN_PARAMS){ 
			short totalLen = (short) ((paramLengthInBytes*6)+4);
			Util.setShort(domainParams, totalLen, SecurityNM.calcChecksum(domainParams,(short) 0,totalLen,(short)0));
		}
			
		if(in_transaction)
			JCSystem.commitTransaction();
		 
		 
	}
	
		/**
		 * Throws UNINITIALIZED_KEY unless A was set, then writes the stored number of unmasked
		 * bytes at offset and returns that count, so buffer must have room for it.
		 */
		public short getA(byte[] buffer, short offset) throws CryptoException {
			if((offBuff[FLAG_OFFSET] & INIT_A) !=INIT_A)
				CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
			
			short totalLen = (short) ((paramLengthInBytes*6)+4);
			// The checksum is compared only when all five domain bits are set; with a partial set,
			// values are unmasked without a check. A mismatch is reported through faultAlert.
			if((offBuff[FLAG_OFFSET] &  INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS){ 
				if(Util.getShort(domainParams, totalLen) != SecurityNM.calcChecksum(domainParams,(short) 0,totalLen,(short)0)) {
					SecurityNM.faultAlert();
				}
			}
			
			if(SecurityNM.decryptDomainParameterEX(RndMask,domainParams,offBuff[A_OFFSET],buffer,offset,lenBuff[A_OFFSET])!=lenBuff[A_OFFSET])
							SecurityNM.faultAlert();
				
			return lenBuff[A_OFFSET];
			
		}

		public short getB(byte[] buffer, short offset) throws CryptoException {
			if((offBuff[FLAG_OFFSET] & INIT_B ) !=INIT_B )
				CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
			
			short totalLen = (short) ((paramLengthInBytes*6)+4);
			if((offBuff[FLAG_OFFSET] & INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS){ 
				if(Util.getShort(domainParams, totalLen) != SecurityNM.calcChecksum(domainParams,(short) 0,totalLen,(short)0)) {
					SecurityNM.faultAlert();
				}
			}
			
			if(SecurityNM.decryptDomainParameterEX(RndMask,domainParams,offBuff[B_OFFSET],buffer,offset,lenBuff[B_OFFSET])!=lenBuff[B_OFFSET])
							SecurityNM.faultAlert();
				
			return lenBuff[B_OFFSET];
			
			
		}

		public short getR(byte[] buffer, short offset) throws CryptoException {
			if((offBuff[FLAG_OFFSET] & INIT_R )!=INIT_R )
				CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
			
			short totalLen = (short) ((paramLengthInBytes*6)+4);
			if((offBuff[FLAG_OFFSET] & INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS){ 
				if(Util.getShort(domainParams, totalLen) != SecurityNM.calcChecksum(domainParams,(short) 0,totalLen,(short)0)) {
					SecurityNM.faultAlert();
				}
			}
			
			if(SecurityNM.decryptDomainParameterEX(RndMask,domainParams,offBuff[R_OFFSET],buffer,offset,lenBuff[R_OFFSET])!=lenBuff[R_OFFSET])
							SecurityNM.faultAlert();
				
			return lenBuff[R_OFFSET];
	
		}

		public short getField(byte[] buffer, short offset)
			throws CryptoException {
			if((offBuff[FLAG_OFFSET] & INIT_P)!=INIT_P )
				CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
			
			short totalLen = (short) ((paramLengthInBytes*6)+4);
			if((offBuff[FLAG_OFFSET] &  INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS){ 
				if(Util.getShort(domainParams, totalLen) != SecurityNM.calcChecksum(domainParams,(short) 0,totalLen,(short)0)) {
					SecurityNM.faultAlert();
				}
			}
			
			if(SecurityNM.decryptDomainParameterEX(RndMask,domainParams,offBuff[P_OFFSET],buffer,offset,lenBuff[P_OFFSET])!=lenBuff[P_OFFSET])
							SecurityNM.faultAlert();
				
			return lenBuff[P_OFFSET];
			
		}

		public short getG(byte[] buffer, short offset) throws CryptoException {
			if((offBuff[FLAG_OFFSET] & INIT_G)!=INIT_G )
				CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
			
			short totalLen = (short) ((paramLengthInBytes*6)+4);
			if((offBuff[FLAG_OFFSET] & INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS){ 
				if(Util.getShort(domainParams, totalLen) != SecurityNM.calcChecksum(domainParams,(short) 0,totalLen,(short)0)) {
					SecurityNM.faultAlert();
				}
			}
			
			if(SecurityNM.decryptDomainParameterEX(RndMask,domainParams,offBuff[G_OFFSET],buffer,offset,lenBuff[G_OFFSET])!=lenBuff[G_OFFSET])
							SecurityNM.faultAlert();
			
			return lenBuff[G_OFFSET];
			
			
		}

		/**
		 * W's checksum is compared on every call, since it does not depend on the domain flags.
		 */
		public short getW(byte[] buffer, short offset) {
			if((offBuff[FLAG_OFFSET] & INIT_W) !=INIT_W )
				CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
			
			short totalLen = (short) ((paramLengthInBytes*2)+1);
			if(Util.getShort(key, totalLen) != SecurityNM.calcChecksum(key,(short) 0,totalLen,(short)0)) {
				SecurityNM.faultAlert();
			}
			
			if(SecurityNM.decryptECCKeyEX(RndMask,key,(short) 0,buffer,offset,lenBuff[W_OFFSET],type,lenBuff)!=lenBuff[W_OFFSET])
							SecurityNM.faultAlert();
				
			return lenBuff[W_OFFSET];
			
			
		}
		
		/**
		 * ECC Fp K =  cofactor
		 * */
		public short getK( ) throws CryptoException {
			if((offBuff[FLAG_OFFSET] & INIT_K )!=INIT_K)
					CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
			
			short totalLen = (short) ((paramLengthInBytes*6)+4);
		  if((offBuff[FLAG_OFFSET] & INIT_DOMAIN_PARAMS)== INIT_DOMAIN_PARAMS){
				if(Util.getShort(domainParams, totalLen) != SecurityNM.calcChecksum(domainParams,(short) 0,totalLen,(short)0)) {
						SecurityNM.faultAlert();
				}
	    }
				
			
			// Unmasks the two bytes into SecurityBuffer.tempBuff2 and reads them back as a short,
			// the reverse of setK.
			if(SecurityNM.decryptDomainParameterEX(RndMask,domainParams,offBuff[K_OFFSET],SecurityBuffer.tempBuff2,(short)0,lenBuff[K_OFFSET])!=lenBuff[K_OFFSET])
				SecurityNM.faultAlert();
		
			return Util.getShort(SecurityBuffer.tempBuff2,(short) 0);
}

		
		/**
		 * True only when A, B, R, P, G and W are all set; K is not needed.
		 */
		public boolean isInitialized() {
			if((offBuff[FLAG_OFFSET] & INIT_ALL)==INIT_ALL){
				return true; }
				return false;	
		}

		/**
		 * Zeroes only the flag word: masked bytes, lengths and the mask stay in the arrays, every
		 * getter then throws UNINITIALIZED_KEY, and the next setter draws a new mask.
		 */
		public void clearKey() {
			offBuff[FLAG_OFFSET]=0;
		}

		public byte getType() {
			return type;
		}

		/**
		 * Returns the bit length given at construction, not rounded up to bytes.
		 */
		public short getSize() {
			return paramLengthInBits;
		}

		/**
		 * True once A, B, R, P and G are all set, whatever the state of K and W.
		 */
		public boolean isInitParams(){
			if((offBuff[FLAG_OFFSET] & INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS)
			    return true;
			 
			return false;
			
		}
		
	/**
	 * These accessors return the internal arrays themselves, so callers read and change the masked
	 * storage, the lengths and the flag word directly.
	 */
	public byte[] getKeyArray(){
			return 		key;
		}
	
	public byte[] getDomainParameters(){
		return domainParams ;
	}
	
	public byte[] getRandomMask(){
		return RndMask ;
	}
	
	public short[] getLengthBuffer(){
		return lenBuff ;
	}
	
	public short[] getOffsetBuffer(){
		return offBuff ;
	}

}
