package com.caltevio.javacard.security;

public interface Constant {
	byte SLC37_WORDSIZE = (byte)0x0004;
	
	/**
	 * x & 3 equals x mod 4 for non-negative x.
	 */
	byte MASK_LAST2BITS = (byte)0x0003;
	/****************************************************************
	 ***********************Cipher Variable***************************
	 ****************************************************************/
	byte DES_BLOCKSIZE = (byte)8;
	/**
	 * Each BLOCKMASK is its block size minus 1. x & mask is zero only when x is a multiple of the
	 * block size, for example 20 & 7 = 4. This holds only because the sizes are powers of two.
	 */
	byte DES_BLOCKMASK = (byte)7;
	
	byte AES_BLOCKSIZE = (byte)16;
	byte AES_BLOCKMASK = (byte)15;

	byte SEED_BLOCKSIZE = (byte)16;
	byte SEED_BLOCKMASK = (byte)15;	
	/* Start offset for intermediate data to be saved across update() of message size < 1 block */
	short MSG_CHAIN_OFFSET = (short)0;
	/****************************************************************
	 ***********************Message Digest Broker Variable************
	 ****************************************************************/
	/*
	 * Buffer size allocated on Broker varBuff for multipart digest.
	 */
	byte MSG_DIGEST_BLOCKSIZE = (byte)64;
	/****************************************************************
	 ***********************MD5 MessageDigest Variable****************
	 ****************************************************************/
	byte MD5_BLOCKSIZE = 64;
	byte MD5_BLOCKMASK = 0x3f;
	
	byte MD5_LENGTH = 16;
	/**
	 * The init flag sits right after the chaining value, so its offset equals the digest length.
	 * The same pattern holds for the other digests.
	 */
	byte MD5_INITFLAG_OFFSET = 16;
	
	byte MD5_CHAIN_OFFSET 	= 0;
	
	/****************************************************************
	 ***********************RIPEMD160 MessageDigest Variable**********
	 ****************************************************************/
	byte RIPEMD160_BLOCKSIZE = 64;
	byte RIPEMD160_BLOCKMASK = 0x3f;

	byte RIPEMD160_INITFLAG_OFFSET	= 20;
	byte RIPEMD160_LENGTH 	= 20;

	byte RIPEMD160_CHAIN_OFFSET = 0;
	
	
	/****************************************************************
	 ***********************SHA-1 MessageDigest Variable**************
	 ****************************************************************/
	byte SHA_BLOCKSIZE = 64;
	byte SHA_BLOCKMASK = 0x3f;

	byte SHA_LENGTH = 20;
	byte SHA_INITFLAG_OFFSET = 20;

	byte SHA_CHAIN_OFFSET = 0;

	/****************************************************************
	 ***********************SHA-256 MessageDigest Variable************
	 ****************************************************************/
	byte SHA_BLOCKSIZE_256 = 64;
	byte SHA_BLOCKMASK_256 = 0x3f;

	byte SHA_LENGTH_256 = 32;
	byte SHA_LENGTH_224 = 28;
	byte SHA_INITFLAG_OFFSET_256 = 32;

	byte SHA_CHAIN_OFFSET_256 = 0;
	/****************************************************************
	 ***********************SHA-512 MessageDigest Variable************
	 ****************************************************************/
	short SHA_BLOCKSIZE_512 = 128;
	/**
	 * 128 does not fit in a signed byte, so the SHA-512 size and mask are shorts.
	 */
	short SHA_BLOCKMASK_512 = 127;

	byte SHA_LENGTH_512 = 64;
	byte SHA_LENGTH_384 = 48;
	/**
	 * The SHA-512 buffer is sized for the 64-byte state; SHA-384 output is the first 48 bytes of
	 * the same layout.
	 */
	byte SHA_INITFLAG_OFFSET_512 = 64;

	byte SHA_CHAIN_OFFSET_512 = 0;
	/****************************************************************
	 ***********************SHA3 MessageDigest Variable************
	 ****************************************************************/
	short SHA3_BLOCKSIZE = 200;

	/****************************************************************
	 **********************HMAC_MD5 Variable**************************
	 ****************************************************************/

	short MAX_HMAC_MESSAGE_LENGTH = (2 * 32 );
	
	/****************************************************************
	 ***********************Boolean Constant**************************
	 ****************************************************************/
	short sTrue 	= (short)0xAAAA;
	/**
	 * These values are bitwise complements of each other, and neither is 0 nor all ones. Compare
	 * against the exact constant rather than testing for zero.
	 */
	short sFalse 	= (short)0x5555;

	short BSTRUE 	= (short)0xFFAA;
	short BSFALSE	= (short)0x0055;
	
	/****************************************************************
	 ***********************SECURITY Constant**************************
	 ****************************************************************/
	
    byte SIZE_CRC16				=( 2 );
	byte RANDOM_MASK_LEN 	= ( 8 );


	/****************************************************************
	 ***********************RSA Constant******************************
	 ****************************************************************/	
	short MAX_RSA_KEY_LENGTH = ( 512 );  // 4096 / 8
	/**
	 * Key component indices; MAX_RSA_KEY_LENGTH above is 4096 bits / 8 = 512 bytes, the size of
	 * tempBuff cleared by the RSA engine.
	 */
	byte RSA_EXPONENT_KEY    = ( 2 );
	byte RSA_CRT_P_KEY       = ( 3 );
	byte RSA_CRT_Q_KEY       = ( 4 );
	byte RSA_CRT_QINV_KEY    = ( 5 );
	byte RSA_CRT_DP1_KEY     = ( 6 );
	byte RSA_CRT_DQ1_KEY     = ( 7 );
}
