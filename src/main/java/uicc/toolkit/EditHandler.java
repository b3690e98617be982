/*
 * Declares appends to a buffer of Simple-TLVs: clear empties it, appendArray copies raw bytes, and
 * each appendTLV writes the tag, a length and then the value built from its arguments.
 */
package uicc.toolkit;

/**
 * Write access to a buffer of Simple-TLV structures (ETSI TS 102 241).
 */
public interface EditHandler extends ViewHandler {

  void clear() throws ToolkitException;

  void appendArray(byte[] srcBuffer, short srcOffset, short srcLength)
      throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

  void appendTLV(byte tag, byte[] srcBuffer, short srcOffset, short srcLength)
      throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

  void appendTLV(byte tag, byte value) throws ToolkitException;

  void appendTLV(byte tag, short value) throws ToolkitException;

  void appendTLV(byte tag, byte value1, byte value2) throws ToolkitException;

  /**
   * The value bytes follow argument order: value1, then value2 as two bytes, which makes a value
   * three bytes long.
   */
  void appendTLV(byte tag, byte value1, short value2) throws ToolkitException;

  void appendTLV(byte tag, short value1, short value2) throws ToolkitException;

  void appendTLV(byte tag, byte value1, byte[] srcBuffer, short srcOffset, short srcLength)
      throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

  /**
   * The value is the first range followed by the second, under one tag and one length covering
   * both.
   */
  void appendTLV(byte tag, byte[] srcBuffer1, short srcOffset1, short srcLength1,
      byte[] srcBuffer2, short srcOffset2, short srcLength2)
      throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;
}
