/*
 * Declares read access to a buffer of TLVs, in two groups. Some methods act on the buffer as a
 * whole: its length, its capacity and a copy of it. The others reach the value of one TLV that a
 * tag search selects. Every method declares ToolkitException. The methods that take a caller's
 * array also declare NullPointerException and ArrayIndexOutOfBoundsException.
 */
package uicc.toolkit;

/**
 * Read access to a buffer of Simple-TLV structures (ETSI TS 102 241). Search and value methods
 * act on the TLV that the last successful search found.
 */
public interface ViewHandler {

  short getLength() throws ToolkitException;

  short copy(byte[] buffer, short offset, short length)
      throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

  short getValueLength() throws ToolkitException;

  /**
   * Takes both the tag and which occurrence of it to look for, so a tag that repeats in the buffer
   * can still be told apart.
   */
  byte findTLV(byte tag, byte occurrence) throws ToolkitException;

  byte getValueByte(short offset) throws ToolkitException;

  short getValueShort(short offset) throws ToolkitException;

  /**
   * The source offset counts within the selected TLV's value, and dstOffset counts within the
   * caller's buffer.
   */
  short copyValue(short offset, byte[] buffer, short dstOffset, short dataLen)
      throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

  byte compareValue(short srcOffset, byte[] compareBuffer, short compOffset, short compLen)
      throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

  short findAndCopyValue(byte tag, byte[] buffer, short offset)
      throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

  /**
   * Unlike the three-argument form, this overload adds an occurrence, a source offset within the
   * value and a length.
   */
  short findAndCopyValue(byte tag, byte occurrence, short srcOffset, byte[] buffer,
      short dstOffset, short dataLen)
      throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

  byte findAndCompareValue(byte tag, byte[] compareBuffer, short compValueOffset)
      throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

  byte findAndCompareValue(byte tag, byte occurrence, short srcOffset, byte[] compareBuffer,
      short compValueOffset, short compDataLen)
      throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

  short getCapacity() throws ToolkitException;
}
