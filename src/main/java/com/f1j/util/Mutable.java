package com.f1j.util;

/**
 * An object that can be changed: emptied, made anew and filled by copying another, and shrunk
 * to what its contents need. Arrays of such objects copy them deeply.
 */
@ArrayStrategy( Mutable.ArrayStrategy.class )
public interface Mutable extends Const, Copyable<Mutable, Const>
{
    /**
     * Gives back the storage that the contents do not use.
     */
    void shrink();

    /**
     * Copies an array of mutable objects deeply: each element is copied into the element of the
     * same class at its place in the destination, or else cloned.
     */
    public static class ArrayStrategy extends ObjectArray.StrategyImpl implements Array.Strategy
    {
        public void deepNewInstance(Object[] srcObjs, Object[] dstObjs, int nSrcSize, ObjectArray srcArray, int nDstSize, CopyInfo copyInfo)
        {
            for (int i = 0; i < nSrcSize; ++i)
            {
                Mutable src = (Mutable) srcObjs[i];
                dstObjs[i] = src == null ? null : src.newInstance(copyInfo);
            }
        }

        @Override
        public void deepCopy(Object[] srcObjs, Object[] dstObjs, int nMinSize, ObjectArray srcArray, int nCurSize, CopyInfo copyInfo)
        {
            for (int i = 0; i < nMinSize; ++i)
            {
                Mutable src = (Mutable) srcObjs[i];
                Object dst = dstObjs[i];
                if (src == null)
                    dstObjs[i] = null;
                else if (dst != null && dst != src && dst.getClass() == src.getClass())
                    ((Mutable) dst).copy(src, copyInfo);
                else
                    dstObjs[i] = src.clone(copyInfo);
            }
        }

        public boolean isDisposable(Object obj, int nIndex)
        {
            return true;
        }
    }
}
