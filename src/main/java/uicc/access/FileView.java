package uicc.access;

/**
 * A view on the UICC file system (ETSI TS 102 241), got from {@link UICCSystem}. Each view keeps
 * its own current DF, EF and record pointer.
 */
public interface FileView {

  short select(short fid, byte[] fci, short fciOffset, short fciLength)
      throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException;

  void select(short fid) throws UICCException;

  /**
   * Selects an EF by its short file identifier.
   *
   * @param sfi the short file identifier
   * @exception UICCException if the selection fails
   */
  void select(byte sfi) throws UICCException;

  short status(byte[] fci, short fciOffset, short fciLength)
      throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException;

  short readBinary(short fileOffset, byte[] resp, short respOffset, short respLength)
      throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException;

  void updateBinary(short fileOffset, byte[] data, short dataOffset, short dataLength)
      throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException;

  short readRecord(short recNumber, byte mode, short recOffset, byte[] resp, short respOffset,
      short respLength)
      throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException;

  void updateRecord(short recNumber, byte mode, short recOffset, byte[] data, short dataOffset,
      short dataLength)
      throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException;

  short searchRecord(byte mode, short recNumber, short recOffset, byte[] pattern,
      short patternOffset, short patternLength, short[] respBuffer, short respOffset,
      short respLength)
      throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException;

  short increase(byte[] incr, short incrOffset, short incrLength, byte[] resp, short respOffset)
      throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException;

  void deactivateFile() throws UICCException;

  void activateFile() throws UICCException;
}
