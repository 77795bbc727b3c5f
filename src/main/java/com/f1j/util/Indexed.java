package com.f1j.util;

/**
 * An element of an IndexArray. Besides its place in the array it keeps one index or flag: used,
 * unused or uninitialized, or the index of its copy while the array is copied, an application
 * index, or the index it had in a file of an older format.
 */
@ArrayStrategy( Indexed.ArrayStrategy.class )
public interface Indexed extends Mutable
{
    boolean isUsedIndexFlag();

    void setUsedIndexFlag();

    boolean isUnusedIndexFlag();

    void setUnusedIndexFlag();

    boolean isUninitializedIndexFlag();

    void setUninitializedIndexFlag();

    boolean isCopyIndex();

    int getCopyIndex();

    void setCopyIndex(int nIndex, CopyInfo info);

    void setCopyIndex(int nIndex, Const src, CopyInfo info);

    void prepareForCopy(IndexArray dstArray, CopyInfo info);

    void prepareForCopy(IndexArray dstArray, int nIndex, CopyInfo info);

    boolean isApplicationIndex();

    int getApplicationIndex();

    void setApplicationIndex(int nIndex);

    int getAnyIndex();

    boolean isLegacyNewIndexCompatible();

    boolean isLegacyNewIndexDefined();

    int getLegacyNewIndex();

    void setLegacyNewIndex(int nIndex);

    /**
     * Copies an IndexArray. Each element is copied into the slot of its copy index; the copies
     * of elements that hold no copy index are then dropped by clearOldObjects.
     */
    public static class ArrayStrategy extends ObjectArray.StrategyImpl implements IndexArray.Strategy
    {
        public boolean isUndoCopy()
        {
            return false;
        }

        public void deepNewInstance(Object[] srcObjs, Object[] dstObjs, int nSrcSize, ObjectArray srcArray, int nDstSize, CopyInfo copyInfo)
        {
            for (int i = 0; i < nSrcSize; ++i)
            {
                Indexed src = (Indexed) srcObjs[i];
                dstObjs[i] = src == null ? null : src.newInstance(copyInfo);
            }
        }

        @Override
        public void deepCopy(Object[] srcObjs, Object[] dstObjs, int nMinSize, ObjectArray srcArray, int nCurSize, CopyInfo copyInfo)
        {
            // The element type of the source array is kept, as clearOldObjects may cast to it.
            Indexed[] copies = (Indexed[]) java.lang.reflect.Array.newInstance(srcObjs.getClass().getComponentType(), nMinSize);
            Indexed[] srcs = (Indexed[]) java.util.Arrays.copyOf(srcObjs, nMinSize);
            // Each slot holds its copy before any copy is filled, as an element may look at the
            // others while it is copied. The copy index of its slot makes the copy there the
            // element's copy, which clearOldObjects keeps.
            for (int i = 0; i < nMinSize; ++i)
            {
                Indexed src = srcs[i];
                if (src == null)
                    continue;
                if (!copyInfo.isUndo() && srcArray instanceof IndexArray)
                    src.prepareForCopy((IndexArray) srcArray, i, copyInfo);
                Mutable dst = (Mutable) dstObjs[i];
                copies[i] = (Indexed) (dst == null || dst == src ? src.newInstance(copyInfo) : dst);
                dstObjs[i] = copies[i];
            }
            for (int i = 0; i < nMinSize; ++i)
            {
                if (srcs[i] != null)
                    copies[i].copy(srcs[i], copyInfo);
            }
            // An undo copy prepares no copy indexes, so it keeps every copy.
            if (!copyInfo.isUndo())
                clearOldObjects(srcs, copies, nMinSize, copyInfo);
            System.arraycopy(copies, 0, dstObjs, 0, nMinSize);
        }

        /**
         * An element can be disposed of once the array no longer holds it.
         */
        public boolean isDisposable(Object obj, int nIndex)
        {
            return nIndex < 0;
        }

        /**
         * Drops from copies the copies that must not be kept. All are kept here.
         */
        protected void clearOldObjects(Indexed[] objects, Indexed[] copies, int count, CopyInfo copyInfo)
        {
        }
    }
}
