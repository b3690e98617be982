package javacard.framework;

/**
 * AID encapsulates an ISO 7816-5 application identifier of 5 to 16 bytes.
 */
public final class AID {

  private byte[] theAID;

  /**
   * Builds an AID from length bytes of bArray starting at offset.
   *
   * @param bArray the byte array holding the AID bytes
   * @param offset the start of the AID bytes in bArray
   * @param length the length of the AID bytes
   * @exception SystemException with reason ILLEGAL_VALUE if length is below 5 or above 16
   */
  public AID(byte[] bArray, short offset, byte length) throws SystemException {
    if (length < (byte) 5 || length > (byte) 16) {
      SystemException.throwIt(SystemException.ILLEGAL_VALUE);
    }
    theAID = new byte[length];
    Util.arrayCopyNonAtomic(bArray, offset, theAID, (short) 0, (short) length);
  }

  /**
   * Copies all the AID bytes to dest.
   *
   * @param dest the byte array receiving the AID bytes
   * @param offset where the AID bytes start in dest
   * @return the number of AID bytes
   */
  public byte getBytes(byte[] dest, short offset) {
    Util.arrayCopyNonAtomic(theAID, (short) 0, dest, offset, (short) theAID.length);
    return (byte) theAID.length;
  }

  /**
   * @return true if anObject is an AID with the same bytes as this one
   */
  public boolean equals(Object anObject) {
    if (!(anObject instanceof AID)) {
      return false;
    }
    AID other = (AID) anObject;
    return other.equals(theAID, (short) 0, (byte) theAID.length);
  }

  /**
   * @return true if bArray is not null and its length bytes from offset are this AID's bytes
   */
  public boolean equals(byte[] bArray, short offset, byte length) {
    if (bArray == null || length != (byte) theAID.length) {
      return false;
    }
    return Util.arrayCompare(bArray, offset, theAID, (short) 0, (short) length) == (byte) 0;
  }
}
