package com.f1j.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

/**
 * Static helpers used throughout: cloning, copying and disposing of members during a copy that a
 * CopyInfo describes, null-safe equality and hashing, and a few small conversions.
 */
public class Helpers
{
    // -- COPYING --

    /**
     * Returns the copy of obj in the copy that info describes. Objects that are not shareable,
     * and shareable ones that are not part of the copy, stand for themselves.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getDstCopy(T obj, CopyInfo info)
    {
        if (obj instanceof ShareableConst)
            return (T) ((ShareableConst) obj).getDstCopy(info);
        return obj;
    }

    /**
     * Returns the copy of obj in the copy that info describes, or obj itself where there is no
     * copy info.
     */
    public static <T> T getDstCopyIfCopyInfo(T obj, CopyInfo info)
    {
        return info == null ? obj : getDstCopy(obj, info);
    }

    /**
     * Sets the copy hint of obj, if there is one, and returns the hint it had, or 0.
     */
    public static int setCopyHint(Hinted obj, int nCopyHint)
    {
        return obj == null ? 0 : obj.setCopyHint(nCopyHint);
    }

    /**
     * Records full as the copy of the shareable peculiar, unless peculiar is null.
     */
    @SuppressWarnings("unchecked")
    public static <T> void setDstCopy(T peculiar, T full, CopyInfo info)
    {
        if (peculiar instanceof ShareableConst)
            ((ShareableConst) peculiar).setDstCopy((ShareableConst) full, info);
    }

    /**
     * Returns a new, empty instance of obj for the copy that info describes, or null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(T obj, CopyInfo info)
    {
        return obj == null ? null : (T) ((Copyable) obj).newInstance(info);
    }

    /**
     * Returns a clone of obj for the copy that info describes, or null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CopyableConst> T clone(T obj, CopyInfo info)
    {
        return obj == null ? null : (T) obj.clone(info);
    }

    /**
     * Returns a clone of the list and its elements for the copy that info describes, or null.
     */
    public static <E extends Shareable<E, E, E>> ShareableArrayList<E> clone(ShareableArrayList<E> list, CopyInfo info)
    {
        return list == null ? null : list.clone(info);
    }

    public static <E> CopyableArrayList<E> clone(CopyableArrayList<E> list, CopyInfo info)
    {
        return list == null ? null : list.clone(info);
    }

    /**
     * Returns a clone of obj: arrays element by element, with the elements that can be cloned for
     * a copy cloned for info; anything else by its own clone method.
     */
    @SuppressWarnings("unchecked")
    public static <T> T clone(T obj, CopyInfo info)
    {
        if (obj == null)
            return null;
        if (obj instanceof CopyableConst)
            return (T) ((CopyableConst) obj).clone(info);
        if (obj instanceof Object[])
        {
            Object[] src = (Object[]) obj;
            Object[] dst = (Object[]) Array.newInstance(src.getClass().getComponentType(), src.length);
            for (int i = 0; i < src.length; i++)
                dst[i] = clone(src[i], info);
            return (T) dst;
        }
        return clone(obj);
    }

    /**
     * Returns a new array holding the copies, for info, of the elements of src.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] shallowClone(T[] src, CopyInfo info)
    {
        if (src == null)
            return null;
        T[] dst = (T[]) Array.newInstance(src.getClass().getComponentType(), src.length);
        for (int i = 0; i < src.length; i++)
            dst[i] = getDstCopy(src[i], info);
        return dst;
    }

    /**
     * Returns a new container holding the copies, for info, of the elements of c.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainer> T shallowClone(T c, CopyInfo info)
    {
        return c == null ? null : (T) c.shallowClone(info);
    }

    /**
     * Returns a shallow clone of obj made by its public clone method, or obj itself when it has
     * none. Arrays are cloned.
     */
    @SuppressWarnings("unchecked")
    public static <T> T clone(T obj)
    {
        if (obj == null)
            return null;
        if (obj.getClass().isArray())
        {
            int n = Array.getLength(obj);
            Object dst = Array.newInstance(obj.getClass().getComponentType(), n);
            System.arraycopy(obj, 0, dst, 0, n);
            return (T) dst;
        }
        if (!(obj instanceof Cloneable))
            return obj;
        try
        {
            Method method = obj.getClass().getMethod("clone");
            return (T) method.invoke(obj);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] clone(byte[] array)
    {
        return array == null ? null : array.clone();
    }

    public static short[] clone(short[] array)
    {
        return array == null ? null : array.clone();
    }

    public static char[] clone(char[] array)
    {
        return array == null ? null : array.clone();
    }

    public static int[] clone(int[] array)
    {
        return array == null ? null : array.clone();
    }

    public static long[] clone(long[] array)
    {
        return array == null ? null : array.clone();
    }

    public static float[] clone(float[] array)
    {
        return array == null ? null : array.clone();
    }

    public static double[] clone(double[] array)
    {
        return array == null ? null : array.clone();
    }

    public static boolean[] clone(boolean[] array)
    {
        return array == null ? null : array.clone();
    }

    /**
     * Copies each element of src onto the element of dst at the same place; an empty place gets
     * a clone.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Mutable> void copy(T[] src, T[] dst, CopyInfo info)
    {
        for (int i = 0; i < src.length; i++)
        {
            if (dst[i] == null)
                dst[i] = (T) src[i].clone(info);
            else
                dst[i].copy(src[i], info);
        }
    }

    /**
     * Disposes of full, the old value of a member that a copy replaces with a clone of peculiar,
     * and returns the clone. Where full is the copy recorded for peculiar already, as a new
     * instance made before the copy is, full is filled and kept, as others may borrow it.
     */
    @SuppressWarnings("unchecked")
    public static <T> T makeCloneAndDispose(T peculiar, T full, CopyInfo info)
    {
        if (full != null && peculiar instanceof ShareableConst && ((ShareableConst) peculiar).hasDstCopy(info)
            && ((ShareableConst) peculiar).getDstCopy(info) == full)
        {
            ((Mutable) full).copy((Const) peculiar, info);
            return full;
        }
        T clone = peculiar == null ? null : (T) ((CopyableConst) peculiar).clone(info);
        dispose(full, info);
        return clone;
    }

    /**
     * Disposes of obj, if it can be disposed of and is not null.
     */
    public static <T> void dispose(T obj, CopyInfo info)
    {
        if (obj instanceof Disposable)
            ((Disposable) obj).dispose();
    }

    /**
     * Marks the element as in use for the indexer of its container, if one is attached.
     */
    public static void hitIndexer(AbstractIndexable element)
    {
        if (element != null && element.getOwner() != null && element.getOwner().getIndexer() != null)
            element.getOwner().getIndexer().hit(element);
    }

    // -- COMPARING --

    /**
     * Sorts the array in the order of the comparator.
     */
    public static <T> void sort(T[] array, java.util.Comparator<? super T> comparator)
    {
        java.util.Arrays.sort(array, comparator);
    }

    /**
     * Returns the text of the buffer, or null for no buffer.
     */
    public static String toString(CharBuffer buffer)
    {
        return buffer == null ? null : buffer.toString();
    }

    /**
     * Tells whether two objects, either of which may be null, are equal.
     */
    public static boolean equals(Object o1, Object o2)
    {
        return o1 == o2 || (o1 != null && o1.equals(o2));
    }

    /**
     * Tells whether two objects, either of which may be null, are equal within the copy that info
     * describes.
     */
    public static <T extends CopyableConst<T>> boolean equals(T o1, T o2, CopyInfo info)
    {
        return o1 == o2 || (o1 != null && o2 != null && o1.equals(o2, info));
    }

    /**
     * Returns the hash code of obj, or 0 for null.
     */
    public static int hashCode(Object obj)
    {
        return obj == null ? 0 : obj.hashCode();
    }

    /**
     * Returns 1 for true and 0 for false.
     */
    public static int getInteger(boolean b)
    {
        return b ? 1 : 0;
    }

    /**
     * Returns the class name and identity hash of obj, or "null".
     */
    public static String identityString(Object obj)
    {
        return obj == null ? "null" : obj.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(obj));
    }

    // -- STREAMS AND DOCUMENTS --

    /**
     * Copies what is left of in to out. Neither stream is closed.
     */
    public static void inputStreamToOutputStream(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
    }

    /**
     * Releases the document, if there is one, and logs rather than passes on what that throws.
     */
    public static void releaseWithoutException(com.f1j.ss.Document document)
    {
        if (document == null)
            return;
        try
        {
            document.release();
        }
        catch (Throwable t)
        {
            assert Debug.logException(t);
        }
    }
}
