package com.f1j.util;

/**
 * The read side of a shareable object: one that several owners may hold, so that a copy of them
 * all holds one copy of it, which the object records.
 */
public interface ShareableConst<TShareableConst extends ShareableConst<TShareableConst, TConst>, TConst extends CopyableConst<TConst>>
    extends CopyableConst<TConst>
{
    /**
     * Tells whether this object has a copy in the copy that ci describes.
     */
    boolean hasDstCopy(CopyInfo ci);

    /**
     * Returns the copy of this object in the copy that ci describes, or this object when it is
     * not part of that copy.
     */
    TShareableConst getDstCopy(CopyInfo ci);

    /**
     * Records dst as this object's copy in the copy that ci describes.
     */
    void setDstCopy(TShareableConst dst, CopyInfo ci);

    /**
     * Copies an array of shareable objects by pointing each slot at the copy of its element.
     */
    public static class ArrayStrategy extends ObjectArray.StrategyImpl implements ConstArray.Strategy
    {
        @Override
        public void deepCopy(Object[] srcObjs, Object[] dstObjs, int nMinSize, ObjectArray srcArray, int nCurSize, CopyInfo copyInfo)
        {
            shallowCopy(srcObjs, dstObjs, nMinSize, srcArray, nCurSize, copyInfo);
        }

        @Override
        public void shallowCopy(Object[] srcObjs, Object[] dstObjs, int nMinSize, ObjectArray srcArray, int nCurSize, CopyInfo copyInfo)
        {
            for (int i = 0; i < nMinSize; ++i)
            {
                ShareableConst src = (ShareableConst) srcObjs[i];
                dstObjs[i] = src == null ? null : src.getDstCopy(copyInfo);
            }
        }
    }
}
