// Stands in for the chip's array and short natives of javacard.framework.Util. arrayCopy and
// setShort are atomic: inside a transaction their writes to persistent arrays are journaled by
// JCSystemHost and undone on abort; the NonAtomic methods do not use the transaction facility.
package javacard.framework;

public final class UtilHost {

    private UtilHost() {
    }

    public static short arrayCopy(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
        check(src, srcOff, length);
        check(dest, destOff, length);
        JCSystemHost.journal(dest, destOff, length);
        System.arraycopy(src, srcOff, dest, destOff, length);
        return (short) (destOff + length);
    }

    public static short arrayCopyNonAtomic(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
        check(src, srcOff, length);
        check(dest, destOff, length);
        System.arraycopy(src, srcOff, dest, destOff, length);
        return (short) (destOff + length);
    }

    public static short arrayFillNonAtomic(byte[] bArray, short bOff, short bLen, byte bValue) {
        check(bArray, bOff, bLen);
        for (int i = bOff; i < bOff + bLen; i++) {
            bArray[i] = bValue;
        }
        return (short) (bOff + bLen);
    }

    /** @return 0 if equal, -1 or 1 as the first differing (signed) byte of src is less or greater */
    public static byte arrayCompare(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
        check(src, srcOff, length);
        check(dest, destOff, length);
        for (int i = 0; i < length; i++) {
            if (src[srcOff + i] != dest[destOff + i]) {
                return (byte) (src[srcOff + i] < dest[destOff + i] ? -1 : 1);
            }
        }
        return 0;
    }

    public static short makeShort(byte b1, byte b2) {
        return (short) (((b1 & 0xFF) << 8) | (b2 & 0xFF));
    }

    public static short getShort(byte[] bArray, short bOff) {
        return makeShort(bArray[bOff], bArray[bOff + 1]);
    }

    public static short setShort(byte[] bArray, short bOff, short sValue) {
        check(bArray, bOff, (short) 2);
        JCSystemHost.journal(bArray, bOff, (short) 2);
        bArray[bOff] = (byte) (sValue >> 8);
        bArray[bOff + 1] = (byte) sValue;
        return (short) (bOff + 2);
    }

    private static void check(byte[] a, short off, short len) {
        if (off < 0 || len < 0 || off + len > a.length) {
            throw new ArrayIndexOutOfBoundsException(off + len);
        }
    }
}
