/*
 * Declares file access on the GSM file system. Select sets the view's current file, and each read,
 * update, seek, increase, invalidate and rehabilitate call then acts on that file. Failures are
 * thrown as SIMViewException, and the buffer methods also declare null and out-of-range array
 * errors.
 */
package sim.access;

/**
 * The view on the GSM file system (GSM 03.19), got with {@link SIMSystem#getTheSIMView()}.
 */
public interface SIMView {

  short select(short fid, byte[] fci, short fciOffset, short fciLength)
      throws NullPointerException, ArrayIndexOutOfBoundsException, SIMViewException;

  void select(short fid) throws SIMViewException;

  short status(byte[] fci, short fciOffset, short fciLength)
      throws NullPointerException, ArrayIndexOutOfBoundsException, SIMViewException;

  short readBinary(short fileOffset, byte[] resp, short respOffset, short respLength)
      throws NullPointerException, ArrayIndexOutOfBoundsException, SIMViewException;

  void updateBinary(short fileOffset, byte[] data, short dataOffset, short dataLength)
      throws NullPointerException, ArrayIndexOutOfBoundsException, SIMViewException;

  /**
   * The mode byte decides how recNumber picks the record that is read.
   */
  short readRecord(short recNumber, byte mode, short recOffset, byte[] resp, short respOffset,
      short respLength)
      throws NullPointerException, ArrayIndexOutOfBoundsException, SIMViewException;

  void updateRecord(short recNumber, byte mode, short recOffset, byte[] data, short dataOffset,
      short dataLength)
      throws NullPointerException, ArrayIndexOutOfBoundsException, SIMViewException;

  short seek(byte mode, byte[] pattern, short patternOffset, short patternLength)
      throws NullPointerException, ArrayIndexOutOfBoundsException, SIMViewException;

  /**
   * No length is passed here, unlike FileView.increase, so the file decides how many bytes are
   * read at incrOffset and written to resp.
   */
  short increase(byte[] incr, short incrOffset, byte[] resp, short respOffset)
      throws NullPointerException, ArrayIndexOutOfBoundsException, SIMViewException;

  void invalidate() throws SIMViewException;

  void rehabilitate() throws SIMViewException;
}
