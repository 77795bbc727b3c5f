package com.f1j.util;

/**
 * A shareable object that can be changed: copied, and told which object is its copy.
 */
public interface Shareable<TShareableConst extends ShareableConst<TShareableConst, TConst>, TCopyable extends Copyable<TCopyable, TConst>, TConst extends CopyableConst<TConst>>
    extends ShareableConst<TShareableConst, TConst>, Copyable<TCopyable, TConst>
{
    /**
     * Copies an array of shareable objects deeply: an element that already has a copy is
     * pointed at it, any other is cloned.
     */
    public static class ArrayStrategy extends ShareableConst.ArrayStrategy
    {
        public void deepNewInstance(Object[] srcObjs, Object[] dstObjs, int nSrcSize, ObjectArray srcArray, int nDstSize, CopyInfo copyInfo)
        {
            for (int i = 0; i < nSrcSize; ++i)
            {
                Shareable src = (Shareable) srcObjs[i];
                dstObjs[i] = src == null ? null : src.hasDstCopy(copyInfo) ? src.getDstCopy(copyInfo) : src.newInstance(copyInfo);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void deepCopy(Object[] srcObjs, Object[] dstObjs, int nMinSize, ObjectArray srcArray, int nCurSize, CopyInfo copyInfo)
        {
            for (int i = 0; i < nMinSize; ++i)
            {
                Shareable src = (Shareable) srcObjs[i];
                if (src == null)
                {
                    dstObjs[i] = null;
                }
                else if (src.hasDstCopy(copyInfo))
                {
                    Object dst = src.getDstCopy(copyInfo);
                    // A copy that deepNewInstance put here is still empty.
                    if (dstObjs[i] == dst && dst != src)
                        ((Copyable) dst).copy(src, copyInfo);
                    dstObjs[i] = dst;
                }
                else
                {
                    dstObjs[i] = src.clone(copyInfo);
                }
            }
        }

        public boolean isDisposable(Object obj, int nIndex)
        {
            return true;
        }
    }
}
