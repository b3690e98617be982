/*
 * Factory and abstract contract for message digests. getInstance turns the access flag into a mode
 * byte, 1 when true and 2 when false, and returns the digest object for the requested algorithm.
 * The initialized variant hands its arguments to a separate class. Callers feed data with update
 * and finish with doFinal.
 */
package javacard.security;

import com.caltevio.javacard.security.InitMsgdigest;
import com.caltevio.javacard.security.MsgDigestMD5;
import com.caltevio.javacard.security.MsgDigestRIPEMD160;
import com.caltevio.javacard.security.MsgDigestSHA;
import com.caltevio.javacard.security.MsgDigestSHA224;
import com.caltevio.javacard.security.MsgDigestSHA256;
import com.caltevio.javacard.security.MsgDigestSHA384;
import com.caltevio.javacard.security.MsgDigestSHA512;

public abstract class MessageDigest
{
	
	public static final byte ALG_NULL = 0;
	public static final byte ALG_SHA = 1;
	public static final byte ALG_MD5 = 2;
	public static final byte ALG_RIPEMD160 = 3;
	public static final byte ALG_SHA_256 = 4;
	public static final byte ALG_SHA_384 = 5;
	public static final byte ALG_SHA_512 = 6;
	public static final byte ALG_SHA_224 = 7;
	/**
	 * Digest output sizes in bytes; for example, SHA-256 yields 32 bytes, which is 256 bits.
	 */
	public static final byte LENGTH_MD5 = 16;
	public static final byte LENGTH_RIPEMD160 = 20;
	public static final byte LENGTH_SHA = 20;
	public static final byte LENGTH_SHA_224 = 28;
	public static final byte LENGTH_SHA_256 = 32;
	public static final byte LENGTH_SHA_384 = 48;
	public static final byte LENGTH_SHA_512 = 64;

	protected MessageDigest()
	{
	}

	public static final MessageDigest getInstance(byte bAlg, boolean bIsExternalAccess)
	throws CryptoException
	{
		byte DigestMode=0;
		
		if (bIsExternalAccess)
			DigestMode=1;
		else DigestMode=2;


		
		// MD5 receives only the mode; each other supported algorithm also receives true as a
		// second argument. ALG_NULL matches no branch and falls through to the error.
		if (bAlg==MessageDigest.ALG_MD5){
			return(new MsgDigestMD5(DigestMode));
		} else 	if (bAlg==MessageDigest.ALG_RIPEMD160){
			return(new MsgDigestRIPEMD160(DigestMode,true));
		} else 	if (bAlg==MessageDigest.ALG_SHA_224){
			return(new MsgDigestSHA224(DigestMode,true));
		} else 	if (bAlg==MessageDigest.ALG_SHA_256){
			return(new MsgDigestSHA256(DigestMode,true));
		} else 	if (bAlg==MessageDigest.ALG_SHA_384){
			return(new MsgDigestSHA384(DigestMode,true));
		} else 	if (bAlg==MessageDigest.ALG_SHA_512){
			return(new MsgDigestSHA512(DigestMode,true));
		} else 	if (bAlg==MessageDigest.ALG_SHA){
			return(new MsgDigestSHA(DigestMode,true));	
		} else {             
			// throwIt always throws, so the null return is unreachable and only satisfies the
			// compiler.
			CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
			return null;
		}
	}

	public static final InitializedMessageDigest getInitializedMessageDigestInstance(byte bAlg, boolean bIsExternalAccess)
	throws CryptoException
	{
		// No algorithm check happens here; both arguments go straight to the constructor.
		return new InitMsgdigest(bAlg, bIsExternalAccess);
	}

	public abstract byte getAlgorithm();

	public abstract byte getLength();

	public abstract short doFinal(byte[] bArray, short bOff, short bLen,
			byte[] bOutArray, short bOutOff)
	throws CryptoException;

	public abstract void update(byte[] bArray, short bOff, short bLen)
	throws CryptoException;

	public abstract void reset();
}
