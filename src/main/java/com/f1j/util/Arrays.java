package com.f1j.util;

/**
 * Array helpers beside those of java.util.Arrays.
 */
public final class Arrays {

    private Arrays() {
    }

    public static void fill(final int[] a, final int value) {
        java.util.Arrays.fill(a, value);
    }

    public static void fill(final int[] a, final int fromIndex, final int toIndex, final int value) {
        java.util.Arrays.fill(a, fromIndex, toIndex, value);
    }

    public static void fill(final byte[] a, final byte value) {
        java.util.Arrays.fill(a, value);
    }

    /**
     * Returns an array of nSize elements of type componentType that begins with the elements of
     * a; a null a counts as empty.
     */
    public static Object[] expandArray(final Object[] a, final Class componentType, final int nSize) {
        final Object[] result = (Object[]) java.lang.reflect.Array.newInstance(componentType, nSize);
        if (a != null)
            System.arraycopy(a, 0, result, 0, Math.min(a.length, nSize));
        return result;
    }

    public static int[] expandArray(final int[] a, final int nSize) {
        final int[] result = new int[nSize];
        if (a != null)
            System.arraycopy(a, 0, result, 0, Math.min(a.length, nSize));
        return result;
    }
}
