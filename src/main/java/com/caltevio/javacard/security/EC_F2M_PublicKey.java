package com.caltevio.javacard.security;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.ECPublicKey;

public class EC_F2M_PublicKey implements ECPublicKey {
	
	// offsetBuffer positions
	private static final short A_OFFSET = 0;
	private static final short B_OFFSET = 1;
	private static final short R_OFFSET = 2;
	private static final short F_OFFSET = 3;
	private static final short G_OFFSET = 4;
	private static final short K_OFFSET = 5;
	private static final short W_OFFSET = 6;
	/**
	 * Index 6 serves two roles: in offBuff it holds the init flags, in lenBuff it holds W's
	 * length. offBuff needs no W slot because W always sits at offset 0 of key.
	 */
	private static final short FLAG_OFFSET = 6;
	
	// Initialization flags
	static final short INIT_A = (short) 0x0001;
	static final short INIT_B = (short) 0x0002;
	static final short INIT_R = (short) 0x0004;
	static final short INIT_F = (short) 0x0008;
	static final short INIT_G = (short) 0x0010;
	static final short INIT_DOMAIN_PARAMS = (short) (INIT_A|INIT_B|INIT_R|INIT_F|INIT_G);
	static final short INIT_K = (short) 0x0020;
	static final short INIT_W = (short) 0x0040;
	static final short INIT_ALL = (short) (INIT_DOMAIN_PARAMS|INIT_W);
	byte type;
	byte[] key;
	byte[] parameters;
	byte[] RndMask;
	short[] lenBuff;
	short[] offBuff;
	short lengthInBytes;
	short length;// in bits

	public EC_F2M_PublicKey(byte theType, short theLength) {
		this.length = theLength;
		// Bits rounded up to whole bytes. For example, 163 bits gives 20 + 1 = 21 bytes.
		this.lengthInBytes = (short) ((theLength >> 3) + ((theLength % 8 == 0)?0:1));
		this.type = theType;
		//create Random Mask
		this.RndMask = new byte[10];
		// The key array holds W in 2L+1 bytes followed by a 2-byte checksum at 2L+1.
		short keySize = (short) (2*this.lengthInBytes+3);
		// The parameters layout with L = lengthInBytes is A at 0, B at L, R at 2L, F at 3L, G at
		// 4L, K at 6L+1, and a 2-byte checksum at 7L. For L = 21 that is 149 bytes, with the
		// checksum at 147.
		short paramSize = (short) (7*this.lengthInBytes+2);
		// These arrays are persistent, so the flags and lengths survive a card reset together
		// with the bytes of key and parameters.
		this.lenBuff = new short[7];
		this.offBuff = new short[7];
		this.key = new byte[keySize];
		this.parameters = new byte[paramSize];
		this.offBuff[FLAG_OFFSET] = 0;//No values are initialized yet
		this.offBuff[A_OFFSET] = 0;
		this.offBuff[B_OFFSET] = lengthInBytes;
		this.offBuff[R_OFFSET] = (short)(2*lengthInBytes);
		this.offBuff[F_OFFSET] = (short)(3*lengthInBytes);
		this.offBuff[G_OFFSET] = (short)(4*lengthInBytes);
		this.offBuff[K_OFFSET] = (short)(6*lengthInBytes+1);
	}
	
	/* (non-Javadoc)
	 * @see javacard.security.ECKey#setA(byte[], short, short)
	 */
	public void setA(byte[] buffer, short bOff, short length)
			throws CryptoException {
		// Java Card transactions do not nest, so a transaction is opened only when none is in
		// progress. Inside a caller's transaction, the caller commits.
		boolean in_transaction = false;
		if (length > lengthInBytes)
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		// begin an atomic transaction if none is open
		if (JCSystem.getTransactionDepth() == 0) {
			JCSystem.beginTransaction();
			in_transaction = true;
		}
		if (this.offBuff[FLAG_OFFSET] == 0) {// Nothing set yet, so update random mask
			// Every stored value is encrypted and decrypted with this one mask, so it is drawn
			// only before the first value is stored.
			SecurityNM.generateMask(RndMask, (short)0);
		}
		this.lenBuff[A_OFFSET] = length;
		// The call must report exactly length bytes processed, and any other count raises a fault
		// alert. The length check above keeps A inside its L-byte slot.
		if (SecurityNM.encryptDomainParameterEX(RndMask, buffer, bOff, 
				parameters,offBuff[A_OFFSET],length) != length)
			SecurityNM.faultAlert();
		this.offBuff[FLAG_OFFSET] |= INIT_A;
		//Update checksum if all the domain parameters are initialized
		if ((this.offBuff[FLAG_OFFSET] & INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS) {
			// The checksum covers bytes 0 to 7L-1 and is written only when all five
			// domain-parameter bits are set.
			short checksumOffset = (short)(lengthInBytes*7);
			Util.setShort(parameters, checksumOffset, SecurityNM.calcChecksum(parameters, (short)0,
					checksumOffset, (short)0));
		}
		if (in_transaction)
			JCSystem.commitTransaction();
	}

	/* (non-Javadoc)
	 * @see javacard.security.ECKey#setB(byte[], short, short)
	 */
	public void setB(byte[] buffer, short bOff, short length)
			throws CryptoException {
		boolean in_transaction = false;
		if (length > lengthInBytes)
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		// begin an atomic transaction if none is open
		if (JCSystem.getTransactionDepth() == 0) {
			JCSystem.beginTransaction();
			in_transaction = true;
		}
		if (offBuff[FLAG_OFFSET] == 0) {// Nothing set yet, so update random mask
			SecurityNM.generateMask(RndMask, (short)0);
		}
		lenBuff[B_OFFSET] = length;
		if (SecurityNM.encryptDomainParameterEX(RndMask, buffer, bOff, 
				parameters,offBuff[B_OFFSET],length) != length)
			SecurityNM.faultAlert();
		offBuff[FLAG_OFFSET] |= INIT_B;
		//Update checksum if all the domain parameters are initialized
		if ((offBuff[FLAG_OFFSET] & INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS) {
			short checksumOffset = (short)(lengthInBytes*7);
			Util.setShort(parameters, checksumOffset, SecurityNM.calcChecksum(parameters, (short)0,
					checksumOffset, (short)0));
		}
		if (in_transaction)
			JCSystem.commitTransaction();
	}

	/* (non-Javadoc)
	 * @see javacard.security.ECKey#setR(byte[], short, short)
	 */
	public void setR(byte[] buffer, short bOff, short length)
			throws CryptoException {
		boolean in_transaction = false;
		if (length > lengthInBytes)
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		// begin an atomic transaction if none is open
		if (JCSystem.getTransactionDepth() == 0) {
			JCSystem.beginTransaction();
			in_transaction = true;
		}
		if (offBuff[FLAG_OFFSET] == 0) {// Nothing set yet, so update random mask
			SecurityNM.generateMask(RndMask, (short)0);
		}
		lenBuff[R_OFFSET] = length;
		if (SecurityNM.encryptDomainParameterEX(RndMask, buffer, bOff, 
				parameters,offBuff[R_OFFSET],length) != length)
			SecurityNM.faultAlert();
		offBuff[FLAG_OFFSET] |= INIT_R;
		//Update checksum if all the domain parameters are initialized
		if ((offBuff[FLAG_OFFSET] & INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS) {
			short checksumOffset = (short)(lengthInBytes*7);
			Util.setShort(parameters, checksumOffset, SecurityNM.calcChecksum(parameters, (short)0,
					checksumOffset, (short)0));
		}
		if (in_transaction)
			JCSystem.commitTransaction();
	}
	public void setFieldFP(byte[] buffer, short bOff, short length)
			throws CryptoException {
		// This is a binary-field key, so a prime field is always rejected.
		CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
	}

	/* (non-Javadoc)
	 * @see javacard.security.ECKey#setFieldF2M(short)
	 */
	public void setFieldF2M(short m) throws CryptoException {
		// m must lie in 1 to length-1.
		if ((m <=0) || (m >= length))
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		storeField(m, (short)0, (short)0);
		offBuff[FLAG_OFFSET] |= INIT_F;
		if ((offBuff[FLAG_OFFSET] & INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS) {
			short checksumOffset = (short)(lengthInBytes*7);
			Util.setShort(parameters, checksumOffset, SecurityNM.calcChecksum(parameters, (short)0,
					checksumOffset, (short)0));
		}
	}

	/* (non-Javadoc)
	 * @see javacard.security.ECKey#setFieldF2M(short, short, short)
	 */
	public void setFieldF2M(short k1, short k2, short k3) throws CryptoException {
		// Pentanomial exponents must satisfy 0 < k3 <= k2 <= k1 < length.
		if ((k3 <=0) || (k3 > k2) || (k2 > k1) || (k1 >= length) ) 
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		storeField(k1, k2, k3);
		offBuff[FLAG_OFFSET] |= INIT_F;
		if ((offBuff[FLAG_OFFSET] & INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS) {
			short checksumOffset = (short)(lengthInBytes*7);
			Util.setShort(parameters, checksumOffset, SecurityNM.calcChecksum(parameters, (short)0,
					checksumOffset, (short)0));
		}
	}
	/**
	 * Stores the field at F as the reduction polynomial x^length + x^k1 + x^k2 + x^k3 + 1 (k2 and
	 * k3 0 for a trinomial), one bit set for each term, in L bytes big-endian.
	 */
	private void storeField(short k1, short k2, short k3) {
		if (offBuff[FLAG_OFFSET] == 0) {// Nothing set yet, so update random mask
			SecurityNM.generateMask(RndMask, (short)0);
		}
		lenBuff[F_OFFSET] = lengthInBytes;
		Util.arrayFillNonAtomic(SecurityBuffer.tempBuff2, (short)0, lengthInBytes, (byte)0);
		setFieldBit(length);
		setFieldBit(k1);
		setFieldBit(k2);
		setFieldBit(k3);
		setFieldBit((short)0);
		if (SecurityNM.encryptDomainParameterEX(RndMask, SecurityBuffer.tempBuff2, (short)0, 
				parameters,offBuff[F_OFFSET], lengthInBytes) != lengthInBytes)
			SecurityNM.faultAlert();
	}
	/** Sets the bit of the term x^bit of the field polynomial staged in tempBuff2. */
	private void setFieldBit(short bit) {
		SecurityBuffer.tempBuff2[(short)(lengthInBytes - 1 - (bit >> 3))] |= (byte)(1 << (bit & 7));
	}

	/* (non-Javadoc)
	 * @see javacard.security.ECKey#setG(byte[], short, short)
	 */
	public void setG(byte[] buffer, short bOff, short length)
			throws CryptoException {
		boolean in_transaction = false;
		// G must start with 0x04, the uncompressed point form, and may take up to 2L+1 bytes: the
		// tag plus two L-byte coordinates.
		if ((length > (short)(2*lengthInBytes+1)) || (buffer[bOff] != 0x04))
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		// begin an atomic transaction if none is open
		if (JCSystem.getTransactionDepth() == 0) {
			in_transaction = true;
			JCSystem.beginTransaction();
		}
		if (offBuff[FLAG_OFFSET] == 0) {// Nothing set yet, so update random mask
			SecurityNM.generateMask(RndMask, (short)0);
		}
		lenBuff[G_OFFSET] = length;
		if (SecurityNM.encryptDomainParameterEX(RndMask, buffer, bOff, 
				parameters,offBuff[G_OFFSET],length) != length)
			SecurityNM.faultAlert();
		offBuff[FLAG_OFFSET] |= INIT_G;
		//Update checksum if all the domain parameters are initialized
		if ((offBuff[FLAG_OFFSET] & INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS ) {
			short checksumOffset = (short)(lengthInBytes*7);
			Util.setShort(parameters, checksumOffset, SecurityNM.calcChecksum(parameters, (short)0,
					checksumOffset, (short)0));
		}
		if (in_transaction)
			JCSystem.commitTransaction();
	}

	/* (non-Javadoc)
	 * @see javacard.security.ECKey#setW(byte[], short, short)
	 */
	public void setW(byte[] buffer, short bOff, short length)
			throws CryptoException {
		boolean in_transaction = false;
		// W may take up to 2L+1 bytes, an uncompressed point, the size of the key area before its
		// checksum.
		if (length > (short)(2*lengthInBytes+1))
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		// begin an atomic transaction if none is open
		if (JCSystem.getTransactionDepth() == 0) {
			in_transaction = true;
			JCSystem.beginTransaction();
		}
		if (offBuff[FLAG_OFFSET] == 0) {// Nothing set yet, so update random mask
			SecurityNM.generateMask(RndMask, (short)0);
		}
		lenBuff[W_OFFSET] = length;
		// W is encrypted into key at offset 0. The key type and lenBuff are passed along with it.
		if (SecurityNM.encryptECCKeyEX(RndMask,buffer,bOff,key,(short)0,length,
				type,lenBuff) != length)
			SecurityNM.faultAlert();
		offBuff[FLAG_OFFSET] |= INIT_W;
		//Update the key checksum
		short checksumOffset = (short)(2*lengthInBytes+1);
		Util.setShort(key,checksumOffset,SecurityNM.calcChecksum(key,(short)0,checksumOffset,(short)0));
		if (in_transaction)
			JCSystem.commitTransaction();

	}

	/* (non-Javadoc)
	 * @see javacard.security.ECKey#setK(short)
	 */
	public void setK(short k) {
		boolean in_transaction = false;
		// begin an atomic transaction if none is open
		if (JCSystem.getTransactionDepth() == 0) {
			JCSystem.beginTransaction();
			in_transaction = true;
		}
		if (this.offBuff[FLAG_OFFSET] == 0) {// Nothing set yet, so update random mask
			SecurityNM.generateMask(RndMask, (short)0);
		}
		// k is stored as a 2-byte big-endian value, staged through the shared tempBuff2.
		this.lenBuff[K_OFFSET] = 2;
		Util.setShort(SecurityBuffer.tempBuff2,(short)0,k);
		if (SecurityNM.encryptDomainParameterEX(RndMask, SecurityBuffer.tempBuff2, (short)0, 
				parameters,offBuff[K_OFFSET], (short)2) != 2)
			SecurityNM.faultAlert();
		this.offBuff[FLAG_OFFSET] |= INIT_K;
		//Update checksum if all the domain parameters are initialized
		if ((this.offBuff[FLAG_OFFSET] & INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS ) {
			short checksumOffset = (short)(lengthInBytes*7);
			Util.setShort(parameters, checksumOffset, SecurityNM.calcChecksum(parameters, (short)0,
					checksumOffset, (short)0));
		}
		if (in_transaction)
			JCSystem.commitTransaction();
	}

	/* (non-Javadoc)
	 * @see javacard.security.ECKey#getA(byte[], short)
	 */
	public short getA(byte[] buffer, short bOff) throws CryptoException {
		if ((offBuff[FLAG_OFFSET] & INIT_A) != INIT_A)
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		short checksumOffset = (short)(lengthInBytes*7);
		// The checksum is verified before any decryption. Its value is only written once all
		// domain parameters are set, so a mismatch raises a fault alert.
		if (Util.getShort(parameters, checksumOffset) != SecurityNM.calcChecksum(parameters,
				(short)0, checksumOffset, (short)0))
			SecurityNM.faultAlert();
		if (SecurityNM.decryptDomainParameterEX(RndMask, parameters, offBuff[A_OFFSET], 
			buffer, bOff, lenBuff[A_OFFSET]) != lenBuff[A_OFFSET])
			SecurityNM.faultAlert();			
		return lenBuff[A_OFFSET];
	}

	/* (non-Javadoc)
	 * @see javacard.security.ECKey#getB(byte[], short)
	 */
	public short getB(byte[] buffer, short bOff) throws CryptoException {
		if ((offBuff[FLAG_OFFSET] & INIT_B) != INIT_B)
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		short checksumOffset = (short)(lengthInBytes*7);
		if (Util.getShort(parameters, checksumOffset) != SecurityNM.calcChecksum(parameters,
				(short)0, checksumOffset, (short)0))
			SecurityNM.faultAlert();
		if (SecurityNM.decryptDomainParameterEX(RndMask, parameters, offBuff[B_OFFSET], 
				buffer, bOff, lenBuff[B_OFFSET]) != lenBuff[B_OFFSET])
			SecurityNM.faultAlert();	
		return lenBuff[B_OFFSET];
	}

	/* (non-Javadoc)
	 * @see javacard.security.ECKey#getR(byte[], short)
	 */
	public short getR(byte[] buffer, short bOff) throws CryptoException {
		if ((offBuff[FLAG_OFFSET] & INIT_R) != INIT_R)
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		short checksumOffset = (short)(lengthInBytes*7);
		if (Util.getShort(parameters, checksumOffset) != SecurityNM.calcChecksum(parameters,
				(short)0, checksumOffset, (short)0))
			SecurityNM.faultAlert();
		if (SecurityNM.decryptDomainParameterEX(RndMask, parameters, offBuff[R_OFFSET], 
				buffer, bOff, lenBuff[R_OFFSET]) != lenBuff[R_OFFSET])
			SecurityNM.faultAlert();	
		return lenBuff[R_OFFSET];
	}

	/* (non-Javadoc)
	 * @see javacard.security.ECKey#getField(byte[], short)
	 */
	public short getField(byte[] buffer, short bOff) throws CryptoException {
		if ((offBuff[FLAG_OFFSET] & INIT_F) != INIT_F)
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		short checksumOffset = (short)(lengthInBytes*7);
		if (Util.getShort(parameters, checksumOffset) != SecurityNM.calcChecksum(parameters,
				(short)0, checksumOffset, (short)0))
			SecurityNM.faultAlert();
		if (SecurityNM.decryptDomainParameterEX(RndMask, parameters, offBuff[F_OFFSET], 
				buffer, bOff, lenBuff[F_OFFSET]) != lenBuff[F_OFFSET])
			SecurityNM.faultAlert();	
		return lenBuff[F_OFFSET];
	}

	/* (non-Javadoc)
	 * @see javacard.security.ECKey#getG(byte[], short)
	 */
	public short getG(byte[] buffer, short bOff) throws CryptoException {
		if ((offBuff[FLAG_OFFSET] & INIT_G) != INIT_G)
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		short checksumOffset = (short)(lengthInBytes*7);
		if (Util.getShort(parameters, checksumOffset) != SecurityNM.calcChecksum(parameters,
				(short)0, checksumOffset, (short)0))
			SecurityNM.faultAlert();
		if (SecurityNM.decryptDomainParameterEX(RndMask, parameters, offBuff[G_OFFSET], 
				buffer, bOff, lenBuff[G_OFFSET]) != lenBuff[G_OFFSET])
			SecurityNM.faultAlert();	
		return lenBuff[G_OFFSET];
	}

	/* (non-Javadoc)
	 * @see javacard.security.ECKey#getW(byte[], short)
	 */
	public short getW(byte[] buffer, short bOff) {
		if ((offBuff[FLAG_OFFSET] & INIT_W) != INIT_W)
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		// W's checksum lives in key at 2L+1, apart from the domain-parameter checksum.
		short checksumOffset = (short)(lengthInBytes*2+1);
		if (Util.getShort(key, checksumOffset) != SecurityNM.calcChecksum(key,
				(short)0, checksumOffset, (short)0))
			SecurityNM.faultAlert();
		if (SecurityNM.decryptECCKeyEX(RndMask,key,(short)0,buffer,		
				bOff,lenBuff[W_OFFSET], type, lenBuff) != lenBuff[W_OFFSET])
			SecurityNM.faultAlert();
		return lenBuff[W_OFFSET];
	}

	/* (non-Javadoc)
	 * @see javacard.security.ECKey#getK()
	 */
	public short getK() throws CryptoException {
		if ((offBuff[FLAG_OFFSET] & INIT_K) != INIT_K)
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		short checksumOffset = (short)(lengthInBytes*7);
		if (Util.getShort(parameters, checksumOffset) != SecurityNM.calcChecksum(parameters,
				(short)0, checksumOffset, (short)0))
			SecurityNM.faultAlert();	
		if (SecurityNM.decryptDomainParameterEX(RndMask, parameters, offBuff[K_OFFSET], 
				SecurityBuffer.tempBuff2, (short)0, lenBuff[K_OFFSET]) != lenBuff[K_OFFSET])
			SecurityNM.faultAlert();
		// The result is read back from tempBuff2, which overwrites whatever that shared buffer
		// held.
		return Util.getShort(SecurityBuffer.tempBuff2, (short)0);
	}

	/* (non-Javadoc)
	 * @see javacard.security.ECKey#isInitialized()
	 */
	public boolean isInitialized() {
		// True when the five domain parameters and W are all set.
		if ((offBuff[FLAG_OFFSET] & INIT_ALL) == INIT_ALL)
			return true;
		return false;
	}

	/* (non-Javadoc)
	 * @see javacard.security.Key#clearKey()
	 */
	public void clearKey() {
		// Only the flags are reset. Afterwards every getter throws UNINITIALIZED_KEY, and the next
		// setter draws a new mask.
		this.offBuff[FLAG_OFFSET] = 0;
	}

	/* (non-Javadoc)
	 * @see javacard.security.Key#getType()
	 */
	public byte getType() {
		return type;
	}

	/* (non-Javadoc)
	 * @see javacard.security.Key#getSize()
	 */
	public short getSize() {
		return length;
	}
	
	public boolean isInitParams() {
		// True only when exactly the five domain parameters are set, K aside, so it is false once
		// W is set.
		if ((short)(offBuff[FLAG_OFFSET] & ~INIT_K) == INIT_DOMAIN_PARAMS)
			return true;
		return false;
	}
	/**
	 * These accessors return the internal arrays themselves, so writes through them change the
	 * stored encrypted data, lengths or flags directly.
	 */
	public byte[] getKeyArray() {
		return key;
	}
	public byte[] getDomainParameters() {
		return parameters;
	}
	public byte[] getRandomMask() {
		return RndMask;
	}
	public short[] getLengthBuffer() {
		return lenBuff;
	}
	public short[] getOffsetBuffer() {
		return offBuff;
	}
}
