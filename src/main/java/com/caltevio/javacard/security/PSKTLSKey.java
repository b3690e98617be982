/*
 * Extends SecretKey with type code -123 and methods that write and read raw key bytes at an
 * offset.
 */
package com.caltevio.javacard.security;

import javacard.security.CryptoException;
import javacard.security.SecretKey;

public interface PSKTLSKey extends SecretKey{
	byte TYPE_TLS_PSK_KEY = -123;
	
	void setKey(byte[] keyData, short offset) throws CryptoException,NullPointerException, ArrayIndexOutOfBoundsException;
	
	byte getKey(byte[] keyData, short offset);
}
