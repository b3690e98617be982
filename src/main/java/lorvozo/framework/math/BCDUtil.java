/*
 * Static helpers that convert between BCD and hex byte arrays and check BCD format, each
 * forwarding to a native routine. The two conversions first point the native math buffer at a
 * shared scratch buffer; the format check does not.
 */
package lorvozo.framework.math;

import com.caltevio.javacard.security.SecurityBuffer;
import com.sun.javacard.impl.NativeMethods;

public final class BCDUtil
{

  void BCDUtil()
  {
  }

  public static short getMaxBytesSupported()
  {
    // A fixed limit of 8 bytes, not derived from any argument.
    return 8;
  }

  public static short convertToHex(byte bcdArray[], short bOff, short bLen, byte hexArray[], short outOff)
  {
    // The buffer is set on every call, right before the native conversion that follows it.
    NativeMethods.setMathBuffer(SecurityBuffer.tempBuff);
    return NativeMethods.convertToHex(bcdArray, bOff, bLen, hexArray, outOff);
  }

  public static short convertToBCD(byte hexArray[], short bOff, short bLen, byte bcdArray[], short outOff)
  {
    NativeMethods.setMathBuffer(SecurityBuffer.tempBuff);
    return NativeMethods.convertToBCD(hexArray, bOff, bLen, bcdArray, outOff);
  }

  public static boolean isBCDFormat(byte bcdArray[], short bOff, short bLen)
  {
    return NativeMethods.isBCDFormat(bcdArray, bOff, bLen);
  }
}
