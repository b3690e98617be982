package javacard.framework;

import com.sun.javacard.impl.NativeMethods;

/**
 * The APDU class  represents the Application Protocol Data Unit as defined in
 * ISO 7816-4. It is the primary communication element in a card application.
 * <P>
 * APDU objects use transient memory for buffer - their
 * internal state does not persist across CAD sessions and are not
 * affected by transactions.
 *
 * @see APDUException
 * @see CardRuntimeException
 */
public final class APDU {
  /**
   * Holds the most recently constructed APDU and is null until the constructor runs;
   * getCurrentAPDU returns it.
   */
  private static APDU theAPDU;

  // ******************************************************
  // Private static constants for internal use
  // ******************************************************

  static final byte LOGICAL_CHN_MASK_TYPE4 = 0x03;

  /**
   * Channel bits of a CLA with the 0x40 bit set; for example 0x4A & 0x0F leaves 0x0A.
   */
  static final byte LOGICAL_CHN_MASK_TYPE16 = 0x0F;
  /**
   * Separates interindustry CLA bytes from proprietary ones, as laid out in ISO 7816-4.
   */
  static final byte APDU_ISOCLASS_MASK = (byte)0x80;
  /**
   * Set for type-16 CLA bytes; isType16CLA tests only this bit.
   */
  static final byte APDU_TYPE_MASK     = (byte)0x40;
  static final byte APDU_SM_MASK_TYPE4       = (byte)0x0C;
  static final byte APDU_SM_MASK_TYPE16       = (byte)0x20;
  /**
   * Command chaining bit, the same in both CLA layouts.
   */
  static final byte APDU_CHAINING_MASK = (byte)0x10;

  static final byte APDU_INVALID_TYPE4_MASK = (byte)0x20;
  static final byte PROTOCOL_TCL = (byte)0x91;

  /**
   * Runs at field initialization, so every construction fetches the buffer from the native layer
   * before the constructor body runs.
   */
  private byte[] buffer = NativeMethods.t0InitAPDUBuffer();

  // ******************************************************
  // Public constants
  // ******************************************************

  /**
   * APDU state constant indicating start of processing for a
   * new command APDU.
   */
  public static final byte STATE_INITIAL = (byte)0;

  /**
   * APDU state constant indicating that part of the command
   * data has been received.
   */
  public static final byte STATE_PARTIAL_INCOMING = (byte)1;

  /**
   * APDU state constant indicating that all of the command
   * data has been received.
   */
  public static final byte STATE_FULL_INCOMING = (byte)2;

  /**
   * APDU state constant indicating that the outgoing mode
   * has been set.
   */
  public static final byte STATE_OUTGOING = (byte)3;

  /**
   * APDU state constant indicating that the length of the
   * outgoing data is known.
   */
  public static final byte STATE_OUTGOING_LENGTH_KNOWN = (byte)4;

  /**
   * APDU state constant indicating that part of the outgoing
   * data has been sent.
   */
  public static final byte STATE_PARTIAL_OUTGOING = (byte)5;

  /**
   * APDU state constant indicating that all of the outgoing
   * data has been sent.
   */
  public static final byte STATE_FULL_OUTGOING = (byte)6;

  /**
   * APDU error state indicating that, under T=0, the terminal
   * did not issue the expected GET RESPONSE command.
   */
  public static final byte STATE_ERROR_NO_T0_GETRESPONSE = (byte) -1;

  /**
   * APDU error state indicating that, under T=1, the terminal
   * aborted the data transfer.
   */
  public static final byte STATE_ERROR_T1_IFD_ABORT = (byte) -2;

  /**
   * APDU error state indicating an I/O error during data transfer.
   */
  public static final byte STATE_ERROR_IO = (byte) -3;

  /**
   * APDU error state indicating that, under T=0, the terminal
   * did not reissue the command with the expected length.
   */
  public static final byte STATE_ERROR_NO_T0_REISSUE = (byte) -4;
  
  /**
   * Protocol mask used with getProtocol() method.
   * Masks out the transport media information.
   */
  public static final byte PROTOCOL_MEDIA_MASK = (byte)0xF0;

  /**
   * Protocol mask used with getProtocol() method.
   * Masks out the protocol type information.
   */
  public static final byte PROTOCOL_TYPE_MASK =  (byte)0x0F;

  /**
   * Protocol type masked value used with getProtocol() method.
   * Indicates that T=0 protocol communication type is selected.
   */
  public static final byte PROTOCOL_T0 =  (byte)0x0;

  /**
   * Protocol type masked value used with getProtocol() method.
   * Indicates that T=1 protocol communication type is selected.
   */
  public static final byte PROTOCOL_T1 = (byte)0x1;


  /**
   * Protocol media type value used with getProtocol() method.
   * Indicates that the transport media is default.
   */
  public static final byte PROTOCOL_MEDIA_DEFAULT = (byte)0x0;


  /**
   * Protocol media type value used with getProtocol() method.
   * Indicates that the transport media is contactless type A.
   */
  public static final byte PROTOCOL_MEDIA_CONTACTLESS_TYPE_A = (byte)0x80;
  /**
   * Protocol media type value used with getProtocol() method.
   * Indicates that the transport media is contactless type B.
   */
  public static final byte PROTOCOL_MEDIA_CONTACTLESS_TYPE_B = (byte)0x90;

  /**
   * Protocol media type value used with getProtocol() method.
   * Indicates that the transport media is USB.
   */
  public static final byte PROTOCOL_MEDIA_USB = (byte)0xA0;


  // ******************************************************
  // Public methods
  // ******************************************************

  /**
   * Constructor is not public
   */
  APDU() {
    // Each construction overwrites the static reference, so only the last APDU object is reachable
    // through getCurrentAPDU.
    theAPDU = this;
  }

  /**
   * This method provides the APDU byte array buffer.
   *
   * @return the APDU transient byte array buffer.
   *
   * @see APDU#getCurrentAPDUBuffer
   * @see JCSystem#makeTransientByteArray
   */
  public byte[] getBuffer() {
      // Returns the field itself, so writes through the result change the APDU buffer.
      return buffer;
  }

  /**
   * This method returns the size of the incoming I/O block, based on the
   * protocol and transport media in use. An applet should not address memory
   * beyond the block size limit when calling incoming I/O methods.
   *
   * @return the size of the incoming I/O block.
   *
   * @see APDU#getBuffer
   * @see APDU#receiveBytes(short bOff)
   * @see APDU#getProtocol
   */
  public static native short getInBlockSize();

  /**
   * This method returns the size of the outgoing I/O block.
   *
   * @return the size of the outgoing I/O block.
   *
   * @see APDU#getBuffer
   * @see APDU#sendBytesLong(byte[],short,short)
   * @see APDU#sendBytes(short,short)
   * @see APDU#setOutgoingAndSend(short,short)
   * @see APDU#getProtocol
   */
    public static native short getOutBlockSize();

/**
 * This method returns the byte identifier of the device communication protocol,
 * the masks {@link #PROTOCOL_MEDIA_MASK} and {@link #PROTOCOL_TYPE_MASK} represent
 * the information on the transport media and the T=0 or T=1 protocol (see ISO 7816) being used.
 *
 * @return the byte identifier of the device communication protocol.
 *
 * @see #getInBlockSize()
 * @see #getOutBlockSize()
 * @see #PROTOCOL_MEDIA_MASK
 * @see #PROTOCOL_TYPE_MASK
 */
  public static native byte getProtocol();

  /**
   * Returns the Node Address (NAD) field of
   * the T=1 protocol header. This implementation always returns 0.
   *
   * @return the Node Address (NAD) field of
   * the T=1 protocol header.
   */
  public byte getNAD() {
      // A fixed value; no header byte is read.
      return 0;
  }

  /**
   * This method sets the data transfer direction to outbound and
   * returns the expected length of the response (Le).
   *
   * @return the expected length of the response.
   */
  public short setOutgoing()
      throws APDUException {
      // The state lives behind a static native call, not in this object's fields, so every APDU
      // instance reaches the same state.
      return setOutgoingNative();
  }

  /**
   * Static, so it cannot see this instance's buffer field.
   */
  private static native short setOutgoingNative();

  /**
   * This method sets the data transfer direction to outbound without
   * using response chaining, and returns the expected length of the
   * response (Le).
   *
   * @return the expected length of the response.
   */
  public short setOutgoingNoChaining()
      throws APDUException {
      return setOutgoingNoChainingNative();
  }

  private static native short setOutgoingNoChainingNative();

  /**
   * This method sets the length of data in the response APDU.
   *
   * @param len the length of data in the response APDU.
   */
  public void setOutgoingLength(short len)
      throws APDUException {
      setOutgoingLengthNative(len);
  }

  private static native void setOutgoingLengthNative(short len);

  /**
   * This method receives incoming APDU bytes into the APDU buffer starting
   * at the specified offset.
   * @param bOff the starting buffer offset of available incoming data.
   *
   * @return the number of bytes read.
   * @see #getInBlockSize()
   */
  public short receiveBytes(short bOff)
      throws APDUException {
      return receiveBytesNative(bOff);
  }

  private static native short receiveBytesNative(short bOff);

  /**
   * This method receives incoming APDU data for processing.
   * @return the length of incoming data available for reading (short).
   */
  public short setIncomingAndReceive()
      throws APDUException {
      return setIncomingAndReceiveNative();
  }

  private static native short setIncomingAndReceiveNative();

  /**
   * This method sends outgoing APDU data starting
   * at the specified offset.
   * @param buffOffset the starting buffer offset of outgoing data.
   * @param len the length of outgoing data.
   * @see #getOutBlockSize()
   */
  public void sendBytes(short buffOffset, short len)
      throws APDUException {
    // Sends from the APDU buffer only; sendBytesLong takes a separate array.
    sendBytesNative(buffOffset, len);
  }

  private static native void sendBytesNative(short buffOffset, short len);

  /**
   * Sends outgoing APDU data starting
   * at the specified offset of the specified byte array.
   *
   * @param outBuffer the byte array containing the outgoing data.
   * @param bOff the starting buffer offset of outgoing data.
   * @param len the length of outgoing data.
   *
   * @see #getOutBlockSize()
   */

  public void sendBytesLong(byte[] outBuffer, short bOff, short len)
      throws APDUException, SecurityException {
      sendBytesLongNative(outBuffer, bOff, len);
  }

  private static native void sendBytesLongNative(byte[] outBuffer, short bOff, short len);

  /**
   * This method sets the ouptut data length and sends the data to the CAD
   * at the specified buffer offset.
   *
   * @param buffOffset the starting buffer offset of outgoing data.
   * @param len the length of outgoing data.
   */
  public void setOutgoingAndSend(short buffOffset, short len)
      throws APDUException {
      setOutgoingAndSendNative(buffOffset, len);
  }

  private static native void setOutgoingAndSendNative(short buffOffset, short len);

  /**
   * This method gets the current  state of the APDU object.
   *
   * @return current APDU state:
   * {@link APDU#STATE_INITIAL},{@link APDU#STATE_PARTIAL_INCOMING},{@link APDU#STATE_FULL_INCOMING},
   * {@link APDU#STATE_OUTGOING},{@link APDU#STATE_OUTGOING_LENGTH_KNOWN},{@link APDU#STATE_PARTIAL_OUTGOING},
   * {@link APDU#STATE_FULL_OUTGOING},{@link APDU#STATE_ERROR_NO_T0_GETRESPONSE},{@link APDU#STATE_ERROR_T1_IFD_ABORT},
   * {@link APDU#STATE_ERROR_IO},{@link APDU#STATE_ERROR_NO_T0_REISSUE}
   * @see #getCurrentAPDU()
   * @see #getCurrentAPDUBuffer()
   *
   */
  public byte getCurrentState() {
      return getCurrentStateNative();
  }

  private static native byte getCurrentStateNative();

  /**
   * The gate shared by getCurrentAPDU and getCurrentAPDUBuffer; it throws before any reference is
   * handed out.
   */
  private static native void checkAPDUObjectAccess();


  /**
   * This method gets the APDU object of the currently selected applet.
   *
   * @return APDU object of the currently selected applet.
   *
   * @see #getCurrentAPDUBuffer
   * @see #getCurrentState()
   */
  public static APDU getCurrentAPDU() throws SecurityException {
    // The check runs before the reference is read, so a SecurityException returns nothing.
    checkAPDUObjectAccess();
    return theAPDU;
  }

  /**
   * This method gets the buffer of the APDU object of the currently
   * selected applet.
   *
   * @return APDU buffer of the currently selected applet.
   * @see #getCurrentAPDU
   */
  public static byte[] getCurrentAPDUBuffer() throws SecurityException {
    checkAPDUObjectAccess();
    // Goes through the instance getter; if no APDU has been constructed, theAPDU is null and this
    // throws NullPointerException.
    return theAPDU.getBuffer();
  }

  /**
   * Returns the logical channel number encoded in the CLA byte of
   * the current command APDU.
   * 
   * @return the logical channel number.
   */
  public static native byte getCLAChannel();

  /**
   * Requests additional processing time from the CAD.
   */
  public static native void waitExtension();

  public boolean isCommandChainingCLA() {
    // An invalid CLA answers false without asking the native layer.
    if (!isValidCLA()) 
      return false;
    else return isCommandChainingCLANative();
  }

  private static native boolean isCommandChainingCLANative();

  public boolean isSecureMessagingCLA() {
    // The same guard as isCommandChainingCLA: an invalid CLA gives false.
    if (!isValidCLA()) 
      return false;
    else return isSecureMessagingCLANative();
  }

  private static native boolean isSecureMessagingCLANative();

  private boolean isType16CLA(byte[] aBuffer) {
    // Only the 0x40 bit decides: CLA 0x4C gives 0x40 and counts as type 16, while CLA 0x0C gives 0
    // and does not.
    byte theCLAType = (byte) ( aBuffer[ 0 ] & APDU_TYPE_MASK);
    if (theCLAType == (byte)0x40) return true;
    else return false;
  }

   public boolean isISOInterindustryCLA() { 	
     // Unlike the chaining and secure messaging checks, this skips isValidCLA and reports the
     // native result for any CLA.
     return isISOInterindustryCLANative();
  }
 
  public boolean isValidCLA() {
    // CLA values 0x20-0x3F and 0xFF are treated as invalid
    byte cla = buffer[0];
    // For example 0x2C & 0xE0 = 0x20, so it is rejected, while 0x80 and 0x00 pass. The (byte) cast
    // on 0xFF matters: cla is signed, so comparing it with the int 255 would always differ.
    return ((byte) (cla & (byte) 0xE0) != (byte) 0x20) && (cla != (byte) 0xFF);
  }


  private static native boolean isISOInterindustryCLANative();

  /**
   * Gets the offset to the command data in the APDU buffer. The data may
   * not have been fetched into the APDU byte array buffer yet if this method
   * is called so.
   *
   * @return the offset to the command data in the APDU buffer.
   */
  public short getOffsetCdata() {
      // Offset and length come from the native layer; the bytes there may not have been received
      // yet.
      return getOffsetCdataNative();
  }

  private static native short getOffsetCdataNative();


 /**
   * Gets the command data length. The data may
   * not have been fetched into the APDU byte array buffer yet if
   * this method is called so.
   *
   * @return the length of incoming data.
   */
  public short getIncomingLength() {
      return getIncomingLengthNative();
  }

  private static native short getIncomingLengthNative();
}
