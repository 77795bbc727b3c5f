package com.f1j.util;

/**
 * An ObjectArray that can also be copied deeply: its elements' strategy makes the new instances
 * that a deep copy then fills. The strategy comes from the ArrayStrategy annotation of the
 * component class, or is given.
 */
public class Array<T> extends ObjectArray<T>
{
    /**
     * The copy strategy of arrays that copy deeply.
     */
    public static interface Strategy extends ObjectArray.Strategy
    {
        /**
         * Puts a new instance for each of the first nSrcSize elements of srcObjs into dstObjs,
         * ready for a deep copy. nDstSize is the destination size already set.
         */
        void deepNewInstance(Object[] srcObjs, Object[] dstObjs, int nSrcSize, ObjectArray srcArray, int nDstSize, CopyInfo copyInfo);

        /**
         * Returns true if obj, held at nIndex, may be disposed of along with the array.
         */
        boolean isDisposable(Object obj, int nIndex);
    }

    public Array(Class<? extends T> componentClass)
    {
        super(componentClass);
    }

    public Array(Class componentClass, int nMinPrealloc)
    {
        super(componentClass, nMinPrealloc);
    }

    public Array(Class componentClass, int nMinPrealloc, boolean grow)
    {
        super(componentClass, nMinPrealloc, grow);
    }

    /**
     * Makes room for nMinPrealloc elements and adds those that iterator gives.
     */
    public Array(Class componentClass, int nMinPrealloc, java.util.Iterator iterator)
    {
        super(componentClass, nMinPrealloc);
        while (iterator.hasNext())
            add(iterator.next());
    }

    public Array(Class componentClass, Strategy strategy)
    {
        super(componentClass, strategy);
    }

    public Array(Class componentClass, int nMinPrealloc, Strategy strategy)
    {
        super(componentClass, nMinPrealloc, strategy);
    }

    /**
     * Makes an empty array with src's component type and strategy; the elements are not copied.
     */
    protected Array(Array<? extends T> src, CopyInfo copyInfo)
    {
        super(src, copyInfo);
    }

    /**
     * Adds the elements of src that are of this array's component type, and returns how many.
     */
    public int addAll(ObjectArray src)
    {
        return addAll(src.toArray());
    }

    /**
     * Shrinks the element at nIndex: it gives back its spare room, and is dropped from its slot
     * if it is then empty.
     */
    public void shrink(int nIndex)
    {
        if (nIndex < 0 || nIndex >= getSize())
            return;
        Object obj = m_objects[nIndex];
        if (obj instanceof Mutable)
            ((Mutable) obj).shrink();
        if (obj instanceof Const && ((Const) obj).isEmpty())
            clear(nIndex);
    }

    /**
     * Orders two elements for sort. The elements are Const, and by default they compare
     * themselves.
     */
    protected int compare(Const left, Const right, CollateInfo ci)
    {
        return left.compare(right, ci);
    }

    /**
     * Sorts the elements in ascending order of compare. Elements that compare equal keep their
     * order.
     */
    public void sort()
    {
        sort(null, false);
    }

    /**
     * Sorts as sort() does, with the collation that ci describes.
     */
    public void sort(CollateInfo ci)
    {
        sort(ci, false);
    }

    /**
     * Sorts as sort() does, in descending order if bDescending.
     */
    public void sort(boolean bDescending)
    {
        sort(null, bDescending);
    }

    private void sort(final CollateInfo ci, final boolean bDescending)
    {
        java.util.Arrays.sort(m_objects, 0, getSize(), new java.util.Comparator<Object>()
            {
                public int compare(Object a, Object b)
                {
                    int r = Array.this.compare((Const) a, (Const) b, ci);
                    return bDescending ? -r : r;
                }
            });
    }

    public Mutable newInstance(CopyInfo copyInfo)
    {
        return new Array<T>(this, copyInfo);
    }

    public Mutable deepNewInstance(CopyInfo copyInfo)
    {
        final Array<T> copy = (Array<T>) newInstance(copyInfo);
        copy.preallocateForCopy(this, copyInfo);
        return copy;
    }

    /**
     * Sizes this array for a deep copy of src and lets the strategy put new instances of src's
     * elements in it. Only an array whose strategy is an Array.Strategy knows how.
     */
    public void preallocateForCopy(Const src, CopyInfo copyInfo)
    {
        final ObjectArray.Strategy strategy = getStrategy();
        if (!(strategy instanceof Strategy))
            throw new UnsupportedOperationException();
        final Array srcArray = (Array) src;
        final int nSrcSize = srcArray.getSize();
        setSize(strategy.pickSize(nSrcSize, getSize(), copyInfo), false);
        ((Strategy) strategy).deepNewInstance(srcArray.m_objects, m_objects,
                Math.min(nSrcSize, getSize()), srcArray, getSize(), copyInfo);
    }
}
