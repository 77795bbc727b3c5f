package com.obvivio.util;

/**
 * Basic numeric helpers for primitive types int, long and double.
 */
public class Math {
    /**
     * Rounds half away from zero: 2.5 gives 3, -2.5 gives -3, -2.4 gives -2. The cast truncates
     * toward zero, NaN gives 0, and out-of-range values clamp to the long limits.
     */
    public static final long roundLong ( double d) {
        return (long)( d + ( d < 0.0 ? -0.5 : 0.5 ) );
    }
    
    /**
     * Same rounding for int. Values beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
     */
    public static final int roundInt ( double d ) {
        return (int)( d + ( d < 0.0 ? -0.5 : 0.5 ) );
    }
    
    
    /**
     *  Writes the 8 bytes of a double into an array starting at iOffset index, least significant byte first.
     *  @param adDouble the value to serialize.
     *  @param abValue byte array into which the eight bytes will be written.
     *  @param iOffset index of the starting position of the bytes in storage.
     *  @see #bytesToDouble(byte[], int)
     *  @see java.lang.Double#doubleToLongBits(double)
     */
    static public final void doubleToBytes(double adDouble, byte [] abValue, int iOffset) {
        // Needs eight bytes from iOffset. doubleToLongBits writes every NaN as the same canonical
        // bit pattern.
        long duDouble = Double.doubleToLongBits(adDouble);
        abValue[iOffset++] = (byte)(duDouble);
        abValue[iOffset++] = (byte)(duDouble>>>8);
        abValue[iOffset++] = (byte)(duDouble>>>16);
        abValue[iOffset++] = (byte)(duDouble>>>24);
        abValue[iOffset++] = (byte)(duDouble>>>32);
        abValue[iOffset++] = (byte)(duDouble>>>40);
        abValue[iOffset++] = (byte)(duDouble>>>48);
        abValue[iOffset++] = (byte)(duDouble>>>56);
    }

    /**
     * Returns the double represented by 8 bytes starting at iOffset index in the array, least significant byte first.
     * @param abValue byte array from which the eight bytes will be read.
     * @param iOffset index of the starting position of the bytes in storage.
     * @return the double value represented by the bytes.
     * @see #doubleToBytes(double, byte[], int)
     */
    static public final double bytesToDouble(byte [] abValue, int iOffset) {
        // Low 32 bits. The top byte is shifted as an int, then masked with 0xFFFFFFFFL after
        // widening, which drops its sign extension.
        long duDouble = ((abValue[iOffset++] & 0xFF)) |
                (((abValue[iOffset++] & 0xFF)) << 8) |
                (((abValue[iOffset++] & 0xFF) << 16)) |
                ((abValue[iOffset++] << 24) & 0xFFFFFFFFL);
        // High 32 bits. Sign extension from the int cast is shifted out by << 32, so the top byte
        // needs no mask.
        duDouble |= (((long)((abValue[iOffset++] & 0xFF) |
                (((abValue[iOffset++] & 0xFF) << 8)) |
                ((abValue[iOffset++] & 0xFF) << 16) |
                (abValue[iOffset++] << 24))) << 32);
        return Double.longBitsToDouble(duDouble);
    }

    /**
     * Returns the maximun among two int values. Semantics is the same as java.lang.Math.max.
     * @param iValue1 int.
     * @param iValue2 int.
     * @return int maximum between both parameters.
     */
    static public final int max(int iValue1, int iValue2) {
        return (iValue1 > iValue2) ? iValue1 : iValue2;
    }

    /**
     * Returns the maximun among two long values. Semantics is the same as java.lang.Math.max.
     * @param lValue1 long.
     * @param lValue2 long.
     * @return long maximum between both parameters.
     */
    static public final long max(long lValue1, long lValue2) {
        return (lValue1 > lValue2) ? lValue1 : lValue2;
    }

    /**
     * Returns the minimun among two int values. Semantics is the same as java.lang.Math.min.
     * @param iValue1 int.
     * @param iValue2 int.
     * @return int minimum between both parameters.
     */
    static public final int min(int iValue1, int iValue2) {
        return (iValue1 < iValue2) ? iValue1 : iValue2;
    }

    /**
     * Returns the minimun among two long values. Semantics is the same as java.lang.Math.min.
     * @param lValue1 long.
     * @param lValue2 long.
     * @return long minimum between both parameters.
     */
    static public final long min(long lValue1, long lValue2) {
        return (lValue1 < lValue2) ? lValue1 : lValue2;
    }
}
