package zalteria.crypto;

/**
 * The Korean MessageDigest class is the base class for all Korean MessageDigest algorithms. It defines abstract methods
 * to create, update, and obtain hash values.
 * 
 */
public abstract class KrMessageDigest {

	/**
	 * Protected constructor.
	 */
	protected KrMessageDigest() {
	}

	/**
	 * Intended to return one of the Korean MessageDigest algorithm instances; no algorithm is supported, so this
	 * always returns <code>null</code>.
	 * 
	 * @param algorithm
	 *            the desired algorithm
	 * 
	 * @param externalAccess
	 *            true indicates that the instance will be shared among multiple applet instances and that the
	 *            MessageDigest instance will be accessed (via a Shareable interface) when the owner of the MessageDigest
	 *            instance is not the currently selected applet. If this is not the case, false should be specified.
	 * 
	 * @return always <code>null</code>
	 */

	public static final KrMessageDigest getInstance(byte algorithm, boolean externalAccess) {
		// Not implemented
		return null;
	}

	/**
	 * Returns the algorithm ID of this <code>KrMessageDigest</code> object.
	 * 
	 * @return the algorithm ID of this <code>KrMessageDigest</code> object
	 */

	public abstract byte getAlgorithm();

	/**
	 * Returns the length in bytes of the hash value.
	 * 
	 * @return the length in bytes of the hash value.
	 * @see #doFinal
	 * @see #update
	 */
	public abstract byte getLength();

	/**
	 * Resets the hash algorithm. This method should be called to clear any previous data.
	 */

	public abstract void reset();

	/**
	 * Accumulates a hash of the input data.
	 * 
	 * @param inBuff
	 *            the input data buffer
	 * 
	 * @param inOffset
	 *            the offset into the input buffer at which to begin the hash value operation
	 * @param inLength
	 *            the byte length of the data to hash
	 */
	public abstract void update(byte[] inBuff, short inOffset, short inLength);

	/**
	 * Generates a hash of the input data.
	 * 
	 * @param inBuff
	 *            the input data buffer
	 * 
	 * @param inOffset
	 *            the offset into the input buffer at which to begin
	 * @param inLength
	 *            the byte length to hash
	 * @param outBuff
	 *            the output buffer, may be the same as the input buffer
	 * @param outOffset
	 *            the offset into the output buffer where the result is stored
	 * @return the number of bytes of hash output
	 */

	public abstract short doFinal(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset);

}
