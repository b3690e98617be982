package lorvozo.framework.util.intx;

/**
 * Utility methods for int values (javacardx.framework.util.intx.JCint of Java Card 3.0.x).
 */
public final class JCint {

  /**
   * Reads a big-endian 4-byte int from the array.
   *
   * @param bArray the byte array
   * @param bOff offset of the most significant byte
   * @return the int value
   */
  public static int getInt(byte[] bArray, short bOff) {
    return ((bArray[bOff] & 0xFF) << 24) | ((bArray[(short) (bOff + 1)] & 0xFF) << 16)
        | ((bArray[(short) (bOff + 2)] & 0xFF) << 8) | (bArray[(short) (bOff + 3)] & 0xFF);
  }
}
