package zalteria.crypto;

import com.caltevio.javacard.security.SymmetricKey;
import com.caltevio.javacard.security.SymmetricKeyImplKeyEnc;

import javacard.security.CryptoException;
import javacard.security.Key;

/**
 * KrKeyBuilder is a factory class used to create Korean 128-bit SEED algorithm keys.
 * 
 */
public class KrKeyBuilder {

	/**
	 * Creates a new key object instance of the specified key type and length.
	 * 
	 * @param keyType
	 *            one of the key type codes 104, 105 or 106
	 * 
	 * @param keyLength
	 *            the length in bytes of key to create; only 16 is supported
	 * 
	 * @param keyEncryption
	 *            true indicates that the object instance may be used to encrypt
	 *            or decrypt other keys
	 * 
	 * @return the key object instance of the requested key type and length
	 * 
	 * @throws CryptoException
	 *             with the following reason codes:
	 *             <ul>
	 *             <li><code> CryptoException.NO_SUCH_ALGORITHM </code> -- if
	 *             the requested key type or key length is not supported </ul>
	 * 
	 * @see Key
	 */
	public static Key buildKey(byte keyType, short keyLength,
			boolean keyEncryption) {

		switch (keyType) {

		case 104:
		case 105:
		case 106:{ 
			// The length is counted in bytes, so 16 here is the 128-bit size passed to both key
			// constructors.
			if (keyLength == (short) 16) {
				// Only keys built with keyEncryption set get the class that may encrypt or decrypt
				// other keys.
				if (keyEncryption)
					return new SymmetricKeyImplKeyEnc(
							keyType, (short) 128);
				else
					return new SymmetricKey(keyType, (short) 128);
			}
		}
			// A supported type with any length other than 16 ends up here and throws below.
			break;

		}

		CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
		return null;

	}

	/**
	 * Hidden default constructor to prevent instantiation.
	 */
	KrKeyBuilder() {
	}
}
