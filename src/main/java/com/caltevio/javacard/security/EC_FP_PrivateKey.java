package com.caltevio.javacard.security;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.ECPrivateKey;

/**
 * Private EC key over a prime field. Every value is kept in masked form under RndMask and read
 * back through SecurityNM. The flag word gates each getter, and a 2-byte checksum guards each
 * stored buffer.
 */
public class EC_FP_PrivateKey implements ECPrivateKey {

	// Flags of key state
	static final short INIT_A 			= 0x0001;
	static final short INIT_B 			= 0x0002;
	static final short INIT_R 			= 0x0004;
	static final short INIT_P 			= 0x0008;
	static final short INIT_G 			= 0x0010;
	/**
	 * A, B, R, P and G together (0x1F). K is not part of this set, so setting K alone never
	 * triggers the domain checksum.
	 */
	static final short INIT_DOMAIN_PARAMS 	= 0x001F;
	static final short INIT_K 			= 0x0020;
	static final short INIT_S 			= 0x0040;
	/**
	 * Curve parameters plus S (0x1F | 0x40 = 0x5F). K (0x20) is left out, so isInitialized() can
	 * be true while getK() still throws.
	 */
	static final short INIT_ALL 		= 0x005F;


	private static final short A_OFFSET = 0;
	private static final short B_OFFSET = 1;
	private static final short R_OFFSET = 2;
	private static final short P_OFFSET = 3;
	private static final short G_OFFSET = 4;
	private static final short K_OFFSET = 5;
	private static final short S_OFFSET = 6;

	/**
	 * offBuff[6] holds the initialization flags rather than an offset. lenBuff keeps the stored
	 * lengths in order A=0, B=1, R=2, P=3, G=4, K=5, S=6.
	 */
	private static final short FLAG_OFFSET = 6;

	byte type;
	byte[] key;
	byte[] domainParams;
	byte[] RndMask;
	short[] lenBuff;
	short[] offBuff;
	short paramLengthInBytes;
	short paramLengthInBits;

	public EC_FP_PrivateKey( byte keyType, short keyLength) {
		paramLengthInBits = keyLength;
		// Rounds the bit length up to whole bytes. For example, 256 bits gives 32 bytes and 521
		// bits gives 65 + 1 = 66.
		paramLengthInBytes = (short) ((keyLength >> 3) + 
				(keyLength % 8 == 0 ? 0 : 1));

		type = keyType;
		RndMask = new byte[ 10 ];

		// size of the private key buffer: area for S + 2-byte checksum
		// at offset paramLengthInBytes * 2
		short keySize = (short) (paramLengthInBytes * 2 + 2);

		// size of the EC domain parameters buffer: A, B, R, P, G, K
		// + 2-byte checksum at offset paramLengthInBytes * 6 + 4
		short domainSize = (short) (paramLengthInBytes * 6 + 4 + 2);

		// Any other type code throws NO_SUCH_ALGORITHM, so no key object exists with unallocated
		// buffers.
		switch (type) {
		case 12: // persistent key
			key = new byte[keySize];
			domainParams = new byte[domainSize];
			lenBuff = new short[ 8 ];
			offBuff = new short[ 7 ];
			break;
		case 30: // transient, cleared on reset
			key = JCSystem.makeTransientByteArray(keySize, JCSystem.CLEAR_ON_RESET);
			domainParams = JCSystem.makeTransientByteArray(domainSize, JCSystem.CLEAR_ON_RESET); 
			lenBuff = JCSystem.makeTransientShortArray( (short) 8, JCSystem.CLEAR_ON_RESET);
			offBuff = JCSystem.makeTransientShortArray( (short) 7, JCSystem.CLEAR_ON_RESET);
			break;
		case 31: // transient, cleared on deselect
			key = JCSystem.makeTransientByteArray(keySize, JCSystem.CLEAR_ON_DESELECT);
			domainParams = JCSystem.makeTransientByteArray(domainSize, JCSystem.CLEAR_ON_DESELECT); 
			lenBuff = JCSystem.makeTransientShortArray( (short) 8, JCSystem.CLEAR_ON_DESELECT);
			offBuff = JCSystem.makeTransientShortArray( (short) 7, JCSystem.CLEAR_ON_DESELECT);
			break;
		default:
			CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
			break;
		}

		// The flags must start at zero so that the first setter generates the mask.
		offBuff[ FLAG_OFFSET ] = 0;
		// Layout of domainParams for n = paramLengthInBytes: A at 0, B at n, R at 2n, P at 3n+1, G
		// at 4n+1 (up to 2n+1 bytes), K at 6n+2 (2 bytes), checksum at 6n+4. For n = 32 that is A
		// 0, B 32, R 64, P 97, G 129..193, K 194, checksum 196, and domainSize is 198.
		setOffsets();
	   // offset in G= paramLengthInBytes * 4 + 1
	   // offset of checksum in key= paramLengthInBytes * 2
	   // offset in K= paramLengthInBytes * 6 + 2
	   // offset in checksum= paramLengthInBytes * 6 + 4
	}

	// Sets the parameter offsets, which a transient offBuff loses on reset or deselect.
	private void setOffsets() {
		offBuff[ A_OFFSET ] = 0;
		offBuff[ B_OFFSET ] = paramLengthInBytes;
		offBuff[ R_OFFSET ] = (short) (paramLengthInBytes * 2);
		offBuff[ P_OFFSET ] = (short) (paramLengthInBytes * 3 + 1);
		offBuff[ G_OFFSET ] = (short) (paramLengthInBytes * 4 + 1);
		offBuff[ K_OFFSET ] = (short) (paramLengthInBytes * 6 + 2);
	}

	/**
	 * Sets the EC curve parameter A to the specified value. This value
	 * is represented as a byte array of the specified length. The
	 * offset is used the starting location in the given array. The
	 * parameter A represents the coefficient A in the equation of the
	 * elliptic curve Y^2 = X^3 + A*X + B (mod P)
	 *  
	 * @param buffer the input buffer from which the parameter A is
	 *                        copied.
	 * @param offset the starting offset in the <code>buffer</code>.
	 * @param length the length of the data in <code>buffer</code> copied
	 *               into parameter A.
	 * @throws CryptoException with the following reason codes: 
	 *            ILLEGAL_VALUE - if <code>length</code> is > byte array containing the
	 *              parameter A.
	 */
	public void setA(byte[] buffer, short offset, short length)
			throws CryptoException {
		// Shorter values are accepted. The stored length, not n, is what getA later returns.
		if (length > paramLengthInBytes) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}

		// A transaction is opened only if the caller has none. Inside a caller's transaction, the
		// value, its length, the flag and the checksum all commit or roll back with the caller's
		// work.
		boolean in_transaction = false;
		if ( JCSystem.getTransactionDepth() == 0 )
		{
			JCSystem.beginTransaction();
			in_transaction = true;
		}

		// The flags are zero only after construction, clearKey or the reset (deselect) that clears
		// a transient key. So a new mask is made just once per fill, and every value set since
		// then shares the same mask.
		if( offBuff[ FLAG_OFFSET ] == 0 ) {
			SecurityNM.generateMask( RndMask, (short)0 );
			setOffsets();
		}

		lenBuff[0] = length;
		// A byte count other than length is treated as a fault rather than returned as an error.
		if(SecurityNM.encryptDomainParameterEX(RndMask, buffer, offset, domainParams, offBuff[ A_OFFSET ], length) != length) {
			SecurityNM.faultAlert();
		}
		
		// The flag is set before the completeness test below, so the setter that supplies the last
		// curve parameter also writes the checksum.
		offBuff[ FLAG_OFFSET ] |= INIT_A;

		// The checksum covers bytes 0..6n+3, which include K, and is stored at 6n+4. Until all
		// five curve parameters are set, no checksum is written and the getters skip the check.
		// After that, every setter recomputes it.
		if( (offBuff[ FLAG_OFFSET ] & INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS ) {
			short totalLen = (short) (paramLengthInBytes * 6 + 4);
			Util.setShort(domainParams, totalLen, SecurityNM.calcChecksum( domainParams, (short)0, totalLen, (short)0 ) );
		}
		
		if( in_transaction ) {
			JCSystem.commitTransaction();
		}
	}

	/**
	 * Sets the EC curve parameter B to the specified value. This value
	 * is represented as a byte array of the specified length. The
	 * offset is used the starting location in the given array. The
	 * parameter B represents the coefficient B in the equation of the
	 * elliptic curve Y^2 = X^3 + A*X + B (mod P)
	 *  
	 * @param buffer the input buffer from which the parameter B is
	 *                 copied.
	 * @param offset the starting offset in the <code>buffer</code>.
	 * @param length the length of the data in <code>buffer</code> copied
	 *               into parameter B.
	 * @throws CryptoException with the following reason codes: 
	 *            ILLEGAL_VALUE - if <code>length</code> is > byte array containing the
	 *              parameter B.
	 */
	public void setB(byte[] buffer, short offset, short length)
			throws CryptoException {
		if (length > paramLengthInBytes) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}

		boolean in_transaction = false;
		if ( JCSystem.getTransactionDepth() == 0 )
		{
			JCSystem.beginTransaction();
			in_transaction = true;
		}

		if( offBuff[ FLAG_OFFSET ] == 0 ) {
			SecurityNM.generateMask( RndMask, (short)0 );
			setOffsets();
		}

		lenBuff[1] = length;
		if(SecurityNM.encryptDomainParameterEX(RndMask, buffer, offset, domainParams, offBuff[ B_OFFSET ], length) != length) {
			SecurityNM.faultAlert();
		}
		
		offBuff[ FLAG_OFFSET ] |= INIT_B;

		if( (offBuff[ FLAG_OFFSET ] & INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS ) {
			short totalLen = (short) (paramLengthInBytes * 6 + 4);
			Util.setShort(domainParams, totalLen, SecurityNM.calcChecksum( domainParams, (short)0, totalLen, (short)0 ) );
		}
		
		if( in_transaction ) {
			JCSystem.commitTransaction();
		}
	}

	/**
	 * Sets the EC curve parameter R to the specified value. This value
	 * is represented as a byte array of the specified length. The
	 * offset is used the starting location in the given array. The
	 * parameter R represents the order of the EC domain parameter G.
	 *  
	 * @param buffer the input buffer from which the parameter R is
	 *                 copied.
	 * @param offset the starting offset in the <code>buffer</code>.
	 * @param length the length of the data in <code>buffer</code> copied
	 *               into parameter R.
	 * @throws CryptoException with the following reason codes: 
	 *            ILLEGAL_VALUE - if <code>length</code> is > byte array containing the
	 *              parameter R.
	 */
	public void setR(byte[] buffer, short offset, short length)
			throws CryptoException {
		if (length > (short)(paramLengthInBytes + 1)) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}

		boolean in_transaction = false;
		if ( JCSystem.getTransactionDepth() == 0 )
		{
			JCSystem.beginTransaction();
			in_transaction = true;
		}

		if( offBuff[ FLAG_OFFSET ] == 0 ) {
			SecurityNM.generateMask( RndMask, (short)0 );
			setOffsets();
		}

		lenBuff[2] = length;
		if(SecurityNM.encryptDomainParameterEX(RndMask, buffer, offset, domainParams, offBuff[ R_OFFSET ], length) != length) {
			SecurityNM.faultAlert();
		}
		
		offBuff[ FLAG_OFFSET ] |= INIT_R;

		if( (offBuff[ FLAG_OFFSET ] & INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS ) {
			short totalLen = (short) (paramLengthInBytes * 6 + 4);
			Util.setShort(domainParams, totalLen, SecurityNM.calcChecksum( domainParams, (short)0, totalLen, (short)0 ) );
		}
		
		if( in_transaction ) {
			JCSystem.commitTransaction();
		}
	}
	
	/**
	 * Sets the EC curve parameter P to the specified value. This value
	 * is represented as a byte array of the specified length. The
	 * offset is used the starting location in the given array. The
	 * parameter P is a generating element of the finite field, i.e. the
	 * size of the finite field.
	 * 
	 * @param buffer Input buffer from which the parameter P is copied.
	 * @param offset The starting offset in the buffer.
	 * @param length The length of the data in <code>buffer</code> copied
	 *               into parameter P.
	 * @throws CryptoException with the following reason codes:
	 *            ILLEGAL_VALUE - if <code>length</code> is not equal to the
	 *              parameter length in bytes.
	 */
	public void setFieldFP(byte[] buffer, short offset, short length)
			throws CryptoException {
		// P must be exactly n bytes, while A, B, R and S may be shorter.
		if (length != paramLengthInBytes) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}

		boolean in_transaction = false;
		if ( JCSystem.getTransactionDepth() == 0 )
		{
			in_transaction = true;
			JCSystem.beginTransaction();
		}

		if( offBuff[ FLAG_OFFSET ] == 0 ) {
			SecurityNM.generateMask( RndMask, (short)0 );
			setOffsets();
		}

		lenBuff[3] = length;
		if(SecurityNM.encryptDomainParameterEX(RndMask, buffer, offset, domainParams, offBuff[ P_OFFSET ], length) != length) {
			SecurityNM.faultAlert();
		}
		
		offBuff[ FLAG_OFFSET ] |= INIT_P;

		if( (offBuff[ FLAG_OFFSET ] & INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS ) {
			short totalLen = (short) (paramLengthInBytes * 6 + 4);
			Util.setShort(domainParams, totalLen, SecurityNM.calcChecksum( domainParams, (short)0, totalLen, (short)0 ) );
		}
		
		if( in_transaction ) {
			JCSystem.commitTransaction();
		}
	}

	/**
	 * Sets the EC curve parameter G to the specified value. This value
	 * is represented as a byte array of the specified length. The
	 * offset is used the starting location in the given array. The
	 * parameter G represents the elliptic curve generator of the
	 * elliptic curve's domain parameter. It must be given as an
	 * uncompressed EC point, starting with the byte 0x04.
	 * 
	 * @param buffer The input buffer from which the parameter G is
	 *               copied
	 * @param offset The starting offset in buffer
	 * @param length The length of the data in buffer copied into
	 *               parameter G
	 * @throws CryptoException with the following reason codes:
	 *            ILLEGAL_VALUE - if <code>length</code> is > byte array containing the
	 *              parameter G, or the point does not start with 0x04.
	 */
	public void setG(byte[] buffer, short offset, short length)
			throws CryptoException {
		// G must be an uncompressed point: a 0x04 tag followed by X and Y. That is at most 2n+1
		// bytes, or 65 for n = 32.
		if (length > (short)(paramLengthInBytes * 2 + 1) || buffer[ offset ] != (byte)0x04 ) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}

		boolean in_transaction = false;
		if ( JCSystem.getTransactionDepth() == 0 )
		{
			in_transaction = true;
			JCSystem.beginTransaction();
		}

		if( offBuff[ FLAG_OFFSET ] == 0 ) {
			SecurityNM.generateMask( RndMask, (short)0 );
			setOffsets();
		}

		lenBuff[4] = length;
		if(SecurityNM.encryptDomainParameterEX(RndMask, buffer, offset, domainParams, offBuff[ G_OFFSET ], length) != length) {
			SecurityNM.faultAlert();
		}
		
		offBuff[ FLAG_OFFSET ] |= INIT_G;

		if( (offBuff[ FLAG_OFFSET ] & INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS ) {
			short totalLen = (short) (paramLengthInBytes * 6 + 4);
			Util.setShort(domainParams, totalLen, SecurityNM.calcChecksum( domainParams, (short)0, totalLen, (short)0 ) );
		}
		
		if( in_transaction ) {
			JCSystem.commitTransaction();
		}
	}

	/**
	 * Sets the private value S of the key to the specified value. This
	 * value is represented as a byte array of the specified length. The
	 * offset is used the starting location in the given array.
	 * 
	 * @param buffer the input buffer from which the S value is copied.
	 * @param offset the starting offset in the <code>buffer</code>.
	 * @param length the length of the data in <code>buffer</code> copied
	 *               into the 'S' value.
	 * @throws CryptoException with the following reason codes: 
	 *            ILLEGAL_VALUE - if <code>length</code> is > byte array containing
	 *             the S value of the private key.
	 *           
	 */
	public void setS(byte[] buffer, short offset, short length)
			throws CryptoException {
		if (length > paramLengthInBytes ) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}

		boolean in_transaction = false;
		if ( JCSystem.getTransactionDepth() == 0 )
		{
			in_transaction = true;
			JCSystem.beginTransaction();
		}

		if( offBuff[ FLAG_OFFSET ] == 0 ) {
			SecurityNM.generateMask( RndMask, (short)0 );
			setOffsets();
		}

		lenBuff[6] = length;
		// S goes into key at offset 0, not into domainParams. The key type and the length table
		// are passed along with it.
		if(SecurityNM.encryptECCKeyEX(RndMask, buffer, offset, key, (short)0, length, type, lenBuff) != length) {
			SecurityNM.faultAlert();
		}
		
		offBuff[ FLAG_OFFSET ] |= INIT_S;

		// The key checksum sits at 2n, just past S, and is rewritten on every setS whatever the
		// domain flags are. For n = 32, key is 66 bytes with the checksum at 64.
		short totalLen = (short) (paramLengthInBytes * 2);
		Util.setShort(key, totalLen, SecurityNM.calcChecksum( key, (short)0, totalLen, (short)0 ) );
		
		if( in_transaction ) {
			JCSystem.commitTransaction();
		}
	}

	/**
	 * Sets the EC domain parameter K to the specified value. The value
	 * is stored as a 2-byte big endian number.
	 * 
	 * @param K the K EC domain parameter value.
	 */
	public void setK(short K) {
		boolean in_transaction = false;
		if ( JCSystem.getTransactionDepth() == 0 )
		{
			JCSystem.beginTransaction();
			in_transaction = true;
		}

		if( offBuff[ FLAG_OFFSET ] == 0 ) {
			SecurityNM.generateMask( RndMask, (short)0 );
			setOffsets();
		}

		lenBuff[5] = (short) 2;
		// K is staged big-endian in the shared tempBuff2 and stored as 2 masked bytes at 6n+2.
		// Anything else using tempBuff2 in between would overwrite the staged value.
		Util.setShort( SecurityBuffer.tempBuff2, (short)0, K );
		if(SecurityNM.encryptDomainParameterEX(RndMask, SecurityBuffer.tempBuff2, (short)0, domainParams, offBuff[ K_OFFSET ], (short) 2) != 2) {
			SecurityNM.faultAlert();
		}
		
		offBuff[ FLAG_OFFSET ] |= INIT_K;

		// K lies inside the checksummed range, so once the curve parameters are complete, changing
		// K must refresh the checksum too.
		if( (offBuff[ FLAG_OFFSET ] & INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS ) {
			short totalLen = (short) (paramLengthInBytes * 6 + 4);
			Util.setShort(domainParams, totalLen, SecurityNM.calcChecksum( domainParams, (short)0, totalLen, (short)0 ) );
		}
		
		if( in_transaction ) {
			JCSystem.commitTransaction();
		}
	}

	/**
	 * Not supported by this key type; always throws.
	 * 
	 * @param e the exponent of the binary field polynomial.
	 * @throws CryptoException with the following reason codes: 
	 *              NO_SUCH_ALGORITHM - always.
	 */
	public void setFieldF2M(short e) throws CryptoException {
		CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
	}

	/**
	 * Not supported by this key type; always throws.
	 * 
	 * @param e1 the first exponent of the binary field polynomial.
	 * @param e2 the second exponent of the binary field polynomial.
	 * @param e3 the third exponent of the binary field polynomial.
	 * @throws CryptoException with the following reason codes: 
	 *              NO_SUCH_ALGORITHM - always.
	 */
	public void setFieldF2M(short e1, short e2, short e3) throws CryptoException {
		CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
	}

	/**
	 * Gets the EC curve parameter A. This value is returned as a byte
	 * array in the specified output array. The offset is used the
	 * starting location in the given byte array. The parameter A
	 * represents the coefficient A in the equation of the elliptic
	 * curve <code>Y^2 = X^3 + A*X + B (mod P)</code>
	 * 
	 * @param buffer the output byte array to which the parameter A has
	 *               to be written.
	 * @param offset the byte offset in <code>buffer</code> to write
	 *               the parameter A bytes to. If there is insufficient
	 *               space in <code>buffer</code> to store all the bytes
	 *               of parameter A starting from the <code>offset</code>
	 *               then ArrayIndexOutOfBoundsException is thrown.
	 * @return byte length of EC parameter A.
	 * @throws CryptoException with the following reason codes:
	 *                UNINITIALIZED_KEY - if this key is not initialised.
	 */
	public short getA(byte[] buffer, short offset) throws CryptoException {
		// Each getter needs only its own flag. Other parameters may still be unset.
		if((offBuff[ FLAG_OFFSET ] & INIT_A) != INIT_A ) {
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}

		short totalLen = (short) (paramLengthInBytes * 6 + 4);
		// The checksum is verified before unmasking only when the full curve set is present,
		// because only then has one been written.
		if( (offBuff[ FLAG_OFFSET ] & INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS ) {
			if( Util.getShort(domainParams, totalLen) !=
				SecurityNM.calcChecksum( domainParams, (short)0, totalLen, (short)0 ) ) {
				SecurityNM.faultAlert();
			}
		}
		
		// The output length is the length that was set, not n. The caller's buffer needs room for
		// lenBuff[0] bytes from offset.
		if(SecurityNM.decryptDomainParameterEX(RndMask, domainParams, offBuff[ A_OFFSET ], 
											   buffer, offset, lenBuff[0]) != lenBuff[0]) {
			SecurityNM.faultAlert();
		}
		return lenBuff[0];
	}

	/**
	 * Gets the EC curve parameter B. This value is returned as a byte
	 * array in the specified output array. The offset is used the
	 * starting location in the given byte array. The parameter B
	 * represents the coefficient B in the equation of the elliptic
	 * curve <code>Y^2 = X^3 + A*X + B (mod P)</code> 
	 * 
	 * @param buffer the output byte array to which the parameter B has
	 *               to be written.
	 * @param offset the byte offset in <code>buffer</code> to write
	 *               the parameter B bytes to. If there is insufficient
	 *               space in <code>buffer</code> to store all the bytes
	 *               of parameter B starting from the <code>offset</code>
	 *               then ArrayIndexOutOfBoundsException is thrown.
	 * @return byte length of EC parameter B.
	 * @throws CryptoException with the following reason codes:
	 *                UNINITIALIZED_KEY - if this key is not initialised.
	 */
	public short getB(byte[] buffer, short offset) throws CryptoException {
		if((offBuff[ FLAG_OFFSET ] & INIT_B) != INIT_B ) {
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}

		short totalLen = (short) (paramLengthInBytes * 6 + 4);
		if( (offBuff[ FLAG_OFFSET ] & INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS ) {
			if( Util.getShort(domainParams, totalLen) !=
					SecurityNM.calcChecksum( domainParams, (short)0, totalLen, (short)0 ) ) {
				SecurityNM.faultAlert();
			}
		}
		if(SecurityNM.decryptDomainParameterEX(RndMask, domainParams, offBuff[ B_OFFSET ], 
				buffer, offset, lenBuff[1]) != lenBuff[1]) {
			SecurityNM.faultAlert();
		}
		return lenBuff[1];
	}

	/**
	 * Gets the EC curve parameter R. This value is returned as a byte
	 * array in the specified output array. The offset is used the
	 * starting location in the given byte array. The parameter R
	 * represents the order of the EC domain parameter G.
	 * <p>
	 * 
	 * @param buffer the output byte array to which the parameter R has
	 *               to be written.
	 * @param offset the byte offset in <code>buffer</code> to write
	 *               the parameter R bytes to. If there is insufficient
	 *               space in <code>buffer</code> to store all the bytes
	 *               of parameter R starting from the <code>offset</code>
	 *               then ArrayIndexOutOfBoundsException is thrown.
	 * @return byte length of EC parameter R.
	 * @throws CryptoException with the following reason codes:
	 *                UNINITIALIZED_KEY - if this key is not initialised.
	 */
	public short getR(byte[] buffer, short offset) throws CryptoException {
		if((offBuff[ FLAG_OFFSET ] & INIT_R) != INIT_R ) {
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}

		short totalLen = (short) (paramLengthInBytes * 6 + 4);
		if( (offBuff[ FLAG_OFFSET ] & INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS ) {
			if( Util.getShort(domainParams, totalLen) !=
					SecurityNM.calcChecksum( domainParams, (short)0, totalLen, (short)0 ) ) {
				SecurityNM.faultAlert();
			}
		}
		if(SecurityNM.decryptDomainParameterEX(RndMask, domainParams, offBuff[ R_OFFSET ], 
				buffer, offset, lenBuff[2]) != lenBuff[2]) {
			SecurityNM.faultAlert();
		}
		return lenBuff[2];
	}

	/**
	 * Gets the Field parameter P, i.e. the finite field Fp.
	 * This value is returned as a byte array in the specified output
	 * array. The offset is used the starting location in the given byte
	 * array. The parameter P is a generating element of the finite
	 * field, i.e. the size of the finite field.
	 * 
	 * @param buffer The output byte array to which the Field parameter P
	 *               has to be written.
	 * @param offset The byte offset in <code>buffer</code> to write
	 *               the parameter P bytes to. If there is insufficient
	 *               space in <code>buffer</code> to store all the bytes
	 *               of parameter P starting from the <code>offset</code>
	 *               then ArrayIndexOutOfBoundsException is thrown.
	 * @return The byte length of Field parameter P.
	 * @throws CryptoException with the following reason codes:
	 *                UNINITIALIZED_KEY - if this key is not initialised.
	 */
	public short getField(byte[] buffer, short offset) throws CryptoException {
		if((offBuff[ FLAG_OFFSET ] & INIT_P) != INIT_P ) {
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}

		short totalLen = (short) (paramLengthInBytes * 6 + 4);
		if( (offBuff[ FLAG_OFFSET ] & INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS ) {
			if( Util.getShort(domainParams, totalLen) !=
					SecurityNM.calcChecksum( domainParams, (short)0, totalLen, (short)0 ) ) {
				SecurityNM.faultAlert();
			}
		}
		if(SecurityNM.decryptDomainParameterEX(RndMask, domainParams, offBuff[ P_OFFSET ], 
				buffer, offset, lenBuff[3] ) != lenBuff[3]) {
			SecurityNM.faultAlert();
		}
		return lenBuff[3];
	}

	/**
	 * Gets the EC curve parameter G. This value is returned as a byte
	 * array in the specified output array. The offset is used the
	 * starting location in the given byte array. The parameter G
	 * represents the elliptic curve generator of the elliptic curve's
	 * domain parameter, as the uncompressed EC point it was set with.
	 * 
	 * @param buffer The output byte array to which the parameter G has
	 *               to be written.
	 * @param offset The byte offset in <code>buffer</code> to write
	 *               the parameter G bytes to. If there is insufficient
	 *               space in <code>buffer</code> to store all the bytes
	 *               of parameter G starting from the <code>offset</code>
	 *               then ArrayIndexOutOfBoundsException is thrown.
	 * @return byte length of EC parameter G.
	 * @throws CryptoException with the following reason codes:
	 *                UNINITIALIZED_KEY - if this key is not initialised.
	 */
	public short getG(byte[] buffer, short offset) throws CryptoException {
		if((offBuff[ FLAG_OFFSET ] & INIT_G) != INIT_G ) {
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}

		short totalLen = (short) (paramLengthInBytes * 6 + 4);
		if( (offBuff[ FLAG_OFFSET ] & INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS ) {
			if( Util.getShort(domainParams, totalLen) !=
					SecurityNM.calcChecksum( domainParams, (short)0, totalLen, (short)0 ) ) {
				SecurityNM.faultAlert();
			}
		}
		if(SecurityNM.decryptDomainParameterEX(RndMask, domainParams, offBuff[ G_OFFSET ], 
				buffer, offset, lenBuff[4]) != lenBuff[4]) {
			SecurityNM.faultAlert();
		}
		return lenBuff[4];
	}

	/**
	 * Gets the private value S of the key. This value is returned as a
	 * byte array in the specified output array. The offset is used that
	 * the starting location in the given byte array.
	 * 
	 * @param buffer the output byte array to which the private value S
	 *               has to be written.
	 * @param offset the byte offset in <code>buffer</code> to write
	 *               the private value S to. If there is
	 *               insufficient space in <code>buffer</code> to store
	 *               all the bytes of S starting
	 *               from the <code>offset</code> then
	 *               ArrayIndexOutOfBoundsException is thrown.
	 * @return byte length of the private value S.
	 * @throws CryptoException with the following reason codes:
	 *                UNINITIALIZED_KEY - if this key is not initialised.
	 */
	public short getS(byte[] buffer, short offset) {
		if((offBuff[ FLAG_OFFSET ] & INIT_S) != INIT_S ) {
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}

		short totalLen = (short) (paramLengthInBytes * 2);
		if( (offBuff[ FLAG_OFFSET ] & INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS ) {
			if( Util.getShort(key, totalLen) !=
					SecurityNM.calcChecksum( key, (short)0, totalLen, (short)0 ) ) {
				SecurityNM.faultAlert();
			}
		}
		// S is unmasked with the same type and length table used by setS. It returns lenBuff[6]
		// bytes.
		if(SecurityNM.decryptECCKeyEX(RndMask, key, (short)0, buffer, offset, lenBuff[6], type, lenBuff) != lenBuff[6]) {
			SecurityNM.faultAlert();
		}
		return lenBuff[6];
	}

	/**
	 * Gets the EC domain parameter K.
	 * 
	 * @return the K EC domain parameter.
	 * @throws CryptoException with the following reason codes:
	 *                UNINITIALIZED_KEY - if this key is not initialised.
	 */
	public short getK() throws CryptoException {
		if((offBuff[ FLAG_OFFSET ] & INIT_K) != INIT_K ) {
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}

		short totalLen = (short) (paramLengthInBytes * 6 + 4);
		if( (offBuff[ FLAG_OFFSET ] & INIT_DOMAIN_PARAMS) == INIT_DOMAIN_PARAMS ) {
			if( Util.getShort(domainParams, totalLen) !=
					SecurityNM.calcChecksum( domainParams, (short)0, totalLen, (short)0 ) ) {
				SecurityNM.faultAlert();
			}
		}
		// K is unmasked into the shared tempBuff2 and read back big-endian. The returned short is
		// the value given to setK.
		if(SecurityNM.decryptDomainParameterEX(RndMask, domainParams, offBuff[ K_OFFSET ], 
				SecurityBuffer.tempBuff2, (short)0, lenBuff[5] ) != lenBuff[5]) {
			SecurityNM.faultAlert();
		}
		return Util.getShort( SecurityBuffer.tempBuff2, (short)0 );
	}

	/**
	 * Indicates if the key parameters A, B, R, P, G and S are
	 * initialized and ready for use.
	 * 
	 * @return <code>true</code> if the key is initialized, else
	 *         <code>false</code>.
	 */
	public boolean isInitialized() {
		// True only when A, B, R, P, G and S are all set. K does not count.
		if( ( offBuff[ FLAG_OFFSET ] & INIT_ALL ) == INIT_ALL ) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the key by resetting all initialization flags.
	 */
	public void clearKey() {
		// The flags and the masked private key are cleared; the domain bytes stay in the arrays.
		// Afterwards every getter throws UNINITIALIZED_KEY, and the next setter generates a new
		// mask because the flags are zero again.
		offBuff[ FLAG_OFFSET ] = 0;
		Util.arrayFillNonAtomic(key, (short)0, (short)key.length, (byte)0);
	}

	public byte getType() {
		return type;
	}

	/**
	 * Returns the bit length given to the constructor, not the byte count rounded up from it.
	 */
	public short getSize() {
		return paramLengthInBits;
	}
	
	/**
	 * Returns the internal array itself, holding masked bytes and the checksum. Writes through it
	 * change this key, and the checksum check in getS will then fail.
	 */
	public  byte[] getKeyArray() {
		return key;
	}
	
	public  byte[] getDomainParameters() {
		return domainParams;
	}
	
	/**
	 * Returns the live mask, so callers can unmask this key's values through SecurityNM. Changing
	 * it affects every value stored under it.
	 */
	public byte[] getRndMask() {
		if( RndMask != null ) {
			return RndMask;
		}
		CryptoException.throwIt( CryptoException.ILLEGAL_USE );
		return null;
	}
	
	public short[] getLenBuff() {
		if( lenBuff != null ) {
			return lenBuff;
		}
		CryptoException.throwIt( CryptoException.ILLEGAL_USE );
		return null;
	}
	
	public short[] getOffBuff() {
		if( offBuff != null ) {
			return offBuff;
		}
		CryptoException.throwIt( CryptoException.ILLEGAL_USE );
		return null;
	}	
}
