package javacard.framework;

/**
 * This utility class provides services to manipulate byte arrays and shorts.
 */
public class Util {

  /**
   * Package-private, so code outside javacard.framework cannot create a Util.
   */
  Util() {};

	/**
	* Copies an array from the source byte array
	* to the
	* destination byte array. This operation is an "atomic"
	* transaction.
	*
  @param src - the source byte array
  @param srcOff - the offset into source byte array.
  @param dest - the destination byte array.
  @param destOff - offset into the destination byte array.
  @param length - number of bytes to be copied.
  @return destOff + length
	*
	* @exception ArrayIndexOutOfBoundsException if any of the following conditions is satisfied:
	*            the srcOff is negative;
	*            the destOff is negative;
	*            the length is negative;
	*            srcOff + length > src array length;
	*            destOff + length > dest array length
	* @exception NullPointerException if the source or destination array reference is null
	*/
	public static final native short arrayCopy( byte[] src, short srcOff, byte[] dest, short destOff, short length )
		throws ArrayIndexOutOfBoundsException, NullPointerException, TransactionException;

	/**
	* Copies an array from the source byte array
	* to the
	* destination byte array. This operation is a non-transaction
	* operation.
	*
  @param src - the source byte array
  @param srcOff - the offset into source byte array.
  @param dest - the destination byte array.
  @param destOff - offset into the destination byte array.
  @param length - number of bytes to be copied.
  @return destOff + length
	*
	* @exception ArrayIndexOutOfBoundsException if any of the following conditions is satisfied:
	*            the srcOff is negative;
	*            the destOff is negative;
	*            the length is negative;
	*            srcOff + length > src array length;
	*            destOff + length > dest array length
	* @exception NullPointerException if the source or destination array reference is null
	*/
	public static final native short arrayCopyNonAtomic( byte[] src, short srcOff, byte[] dest, short destOff, short length )
		throws ArrayIndexOutOfBoundsException, NullPointerException;

/**
	* Fills an array (from offset to offset+ length)
	* pointed to by buf with the byte value given. This operation is not atomic.
  @param buf - the byte array to be filled.
  @param off - the offset into array then start filling
  @param len - the number of bytes to fill
  @param value - the byte value to fill the array with
  @return off + len
	*
	* @exception ArrayIndexOutOfBoundsException if off and length are out of bounds
	* @exception NullPointerException if buf is null
	*/
	public static final native short arrayFillNonAtomic( byte[] buf, short off, short len, byte value )
		throws ArrayIndexOutOfBoundsException, NullPointerException;

	/** Compare the bytes in one buffer with those in another buffer.
	  @param src - the source byte array to compare
      @param srcOff - the starting offset of the source byte array.
      @param dest - the destination byte array 
      @param destOff - starting offset of the destination byte array.
      @param length - number of bytes to compare.
	 * @return the result of the compare -
     * <table>
     * <tr><td>if (src < dest) </td><td> -1 </td></tr>
     * <tr><td>if (src == dest) </td><td> 0</td></tr>
     * <tr><td>if (src > dest) </td><td> 1</td></tr>
     * </table>
	 *
	 * @exception ArrayIndexOutOfBoundsException if bufferOffset and/or lengths are out
	 * of bounds.
	 * @exception NullPointerException if either buffer is null
	 */
	public static final native byte arrayCompare (byte[] src, short srcOff, byte[] dest, short destOff, short length)
	throws ArrayIndexOutOfBoundsException, NullPointerException;


	/**
	 * Combine two bytes into a short, b1 being the high byte.
	 * @param b1 the high byte.
	 * @param b2 the low byte.
	 * @return the short.
	 */
	public static final native short makeShort( byte b1, byte b2 );

	/**
	 * Extract a short from a byte array. Byte array is indexed in
	 * big-endian style.
	 * @param buf the byte buffer.
	 * @param off the index to the first byte.
	 * @return the original short.
	 *
	 * @exception ArrayIndexOutOfBoundsException - if the offset is out of bounds
	 * @exception NullPointerException - if the byte buffer is null
	 */
	public static final native short getShort( byte[] buf, short off )
		throws NullPointerException, ArrayIndexOutOfBoundsException;

	/**
	 * Store a short in a byte array in big-endian style.
	 * @param buf the byte array.
	 * @param off the array offset.
	 * @param s the short to put into the array.
	 * @return off + 2
	 *
	 * @exception ArrayIndexOutOfBoundsException - if the offset is out of bounds
	 * @exception NullPointerException - if the byte buffer is null
	 */
	public static final native short setShort( byte[] buf, short off, short s )
		throws  TransactionException, NullPointerException, ArrayIndexOutOfBoundsException;



}
