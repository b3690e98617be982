package zalteria.crypto;

import com.caltevio.javacard.security.KrSignSEED;

import javacard.security.CryptoException;
import javacard.security.Key;

/**
 * The Signature class is the base class for Korean sign and verify functionality of all supported signature algorithms.
 */
public abstract class KrSignature {

	/**
	 * Protected so that only subclasses, such as the KrSignSEED objects that getInstance returns,
	 * can be created.
	 */
	protected KrSignature() {
	}

	/**
	 * Generates a KrSignature object that implements the specified algorithm.
	 * 
	 * <p>
	 * NOTE: An application should always invoke this method by accessing a temporary variable and should not cache the
	 * result on the card. The result may be used multiple times before being released. Caching the result violates the
	 * temporary JCRE Entry Point. See the Runtime Environment Specification for information on temporary JCRE Entry
	 * Points.
	 * 
	 * @param algorithm
	 *            the desired algorithm. Valid codes are 102, 103 and 104.
	 * 
	 * @param externalAccess
	 *            <code>true</code> indicating the object may be shared with multiple owners. If this is not the case,
	 *            <code>false</code> should be specified.
	 * @return the new KrSignature instance of the requested algorithm
	 * @throws CryptoException
	 *             with the following reason code:
	 *             <ul>
	 *             <li>CryptoException.NO_SUCH_ALGORITHM if the requested algorithm is not supported
	 *             </ul>
	 */
	public static final KrSignature getInstance(byte algorithm, boolean externalAccess) throws CryptoException {
		// The externalAccess flag is passed on as byte 1 for true and 2 for false, the same
		// encoding KrCipher.getInstance uses.
		byte ea = externalAccess ? (byte) 1 : (byte) 2;
		// All three supported codes build the same KrSignSEED class and pass the code on. The
		// instance therefore depends on the code it is given. Cipher codes 96 to 101 are not
		// accepted here and throw.
		switch (algorithm) {

		case 102:
			return new KrSignSEED(algorithm, ea);

		case 103:
			return new KrSignSEED(algorithm, ea);

		// Key type 104 in KrKeyBuilder is a separate argument with its own codes. It is not this
		// algorithm code.
		case 104:
			return new KrSignSEED(algorithm, ea);

		// Any other code, including negative byte values, ends in NO_SUCH_ALGORITHM, and no
		// instance is created.
		default:
			CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
			// Never reached, because throwIt always throws. It is needed only because the compiler
			// cannot see that throwIt does not return.
			return null;
		}
	}

	/**
	 * Returns the algorithm ID of the KrSignature object.
	 * 
	 * @return the algorithm ID of the KrSignature object
	 */
	public abstract byte getAlgorithm();

	/**
	 * Returns the number of bytes output by the sign() or the input byte array received by verify()
	 * 
	 * @return the number of bytes output by the sign() or the input byte array received by verify()
	 * 
	 * @throws CryptoException
	 *             with the following reason codes:
	 *             <ul>
	 *             <li>CryptoException.INVALID_INIT if this KrSignature instance has not been initialized.
	 *             <li>CryptoException.NO_SUCH_ALGORITHM - if getLength is not supported.
	 *             </ul>
	 *             Or (optional) if this implementation's capabilities have been exceeded (e.g. Out of resources).
	 * 
	 * @see #sign
	 * @see #verify
	 */
	public abstract short getLength() throws CryptoException;

	/**
	 * Initializes the KrSignature object with the key.
	 * 
	 * @param theKey
	 *            the key object to use for signing or verifying
	 * 
	 * @param theMode
	 *            Valid values:
	 *            <ul>
	 *            <li><code>MODE_SIGN</code>
	 *            <li><code>MODE_VERIFY</code>
	 *            </ul>
	 * 
	 * @throws CryptoException
	 *             with the following reason codes:
	 *             <ul>
	 *             <li>CryptoException.ILLEGAL_VALUE if an invalid theMode value is passed. There is no guarantee that
	 *             the invalid theMode will be detected for cases when a KrSignature is created but never initialized or
	 *             used.
	 *             <li>CryptoException.UNINITIALIZED_KEY if theKey is uninitialized
	 *             </ul>
	 */
	public abstract void init(Key theKey, byte theMode) throws CryptoException;

	/**
	 * Initializes the KrSignature object with the key and applications parameter. The key should only be
	 * used for the purposes of this Signature object instance. That is, you cannot create 2 separate Signature object
	 * instances, initialize them with the same key and use these object instances for different signature purposes.
	 * 
	 * @param theKey
	 *            the key object to use for signing or verifying
	 * 
	 * @param theMode
	 *            Valid values:
	 *            <ul>
	 *            <li><code>MODE_SIGN</code>
	 *            <li><code>MODE_VERIFY</code>
	 *            </ul>
	 * @param bArray
	 *            buffer holding the applications-specific parameter data
	 * @param bOff
	 *            the starting offset in the applications parameter array
	 * @param bLen
	 *            the length of the applications parameter data
	 * 
	 * @throws CryptoException
	 *             with the following reason codes:
	 *             <ul>
	 *             <li>CryptoException.ILLEGAL_VALUE if an invalid theMode value is passed. There is no guarantee that
	 *             the invalid theMode will be detected for cases when a KrSignature is created but never initialized or
	 *             used.
	 *             <li>CryptoException.ILLEGAL_USE - if this implementation does not support the init(...) operation
	 *             <li>CryptoException.UNINITIALIZED_KEY if theKey is uninitialized
	 *             </ul>
	 *             Or (optional) if this implementation's capabilities have been exceeded (e.g. Out of resources).
	 */
	public abstract void init(Key theKey, byte theMode, byte[] bArray, short bOff, short bLen) throws CryptoException;

	/**
	 * Continues a signature operation, accumulating input signature data.
	 * 
	 * @param inBuff
	 *            the input buffer
	 * 
	 * @param inOffset
	 *            the offset into the input buffer at which to begin processing
	 * 
	 * @param inLength
	 *            the length of the input to be processed
	 * 
	 * @throws CryptoException
	 *             with one of the following reason codes:
	 *             <ul>
	 *             <li>CryptoException.INVALID_INIT - if this KrSignature has not been initialized.
	 *             <li>CryptoException.ILLEGAL_USE - if this implementation does not support the KrSignature operation.
	 *             </ul>
	 *             Or (optional) if this implementation's capabilities have been exceeded (e.g. Out of resources).
	 * 
	 * @see #sign
	 * @see #verify
	 */
	public abstract void update(byte[] inBuff, short inOffset, short inLength) throws CryptoException;

	/**
	 * Generates the signature of all input data. A signature is generated for the byte array parameter plus any data
	 * previously provided by one or more calls to the update method. The resulting signature is stored in the outBuff
	 * output byte array parameter, beginning at offset outOffset. The format of the output signature depends on the
	 * algorithm.
	 * 
	 * @param inBuff
	 *            the input buffer
	 * 
	 * @param inOffset
	 *            the offset into the input buffer at which to begin processing
	 * 
	 * @param inLength
	 *            the length of the input to be processed
	 * 
	 * @param outBuff
	 *            the output buffer, may be the same as the input buffer
	 * 
	 * @param outOffset
	 *            the offset into the output buffer where the result is stored
	 * 
	 * @return the length of the signature in bytes
	 * 
	 * @throws CryptoException
	 *             with one of the following reason codes:
	 *             <ul>
	 *             <li>CryptoException.INVALID_INIT - if this KrSignature has not been initialized.
	 *             <li>CryptoException.ILLEGAL_USE - if this KrSignature operation has not been implemented.
	 *             </ul>
	 *             Or (optional) if this implementation's capabilities have been exceeded (e.g. Out of resources).
	 * 
	 * @see #verify
	 */
	public abstract short sign(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset)
			throws CryptoException;

	/**
	 * Verify signature operation, accumulating data buffer and checking the result with the byte array parameter.
	 * 
	 * @param inBuff
	 *            the input buffer
	 * 
	 * @param inOffset
	 *            the offset into the input buffer at which to begin processing
	 * 
	 * @param inLength
	 *            the length of the input to be processed
	 * 
	 * @param sigBuff
	 *            the signature buffer to compare the result with the signed data
	 * 
	 * @param sigOffset
	 *            the offset into the signature buffer
	 * 
	 * @param sigLength
	 *            the signature length of the data
	 * 
	 * @return true if the signature matches, false otherwise.
	 * 
	 * @throws CryptoException
	 *             with one of the following reason codes:
	 *             <ul>
	 *             <li>CryptoException.INVALID_INIT if this KrSignature has not been initialized.
	 *             <li>CryptoException.ILLEGAL_USE - if this implementation does not support the KrSignature operation.
	 *             </ul>
	 *             Or (optional) if this implementation's capabilities have been exceeded (e.g. Out of resources).
	 * 
	 * @see #sign
	 */
	public abstract boolean verify(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset,
			short sigLength) throws CryptoException;

}
