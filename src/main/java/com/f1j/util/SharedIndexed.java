/*
 * Marks an indexed shared element and attaches, through the ArrayStrategy annotation, an array
 * strategy that copies arrays of such elements by mapping each one to its destination copy.
 */
package com.f1j.util;

@com.f1j.util.ArrayStrategy(SharedIndexed.ArrayStrategy.class)
public interface SharedIndexed
    extends Shared,  Indexed {

    public static class ArrayStrategy
        extends Indexed.ArrayStrategy
        implements IndexArray.Strategy {

        @Override
        public ObjectArray.Strategy getInstanceCopy() {
            return new ArrayStrategy();
        }

        @Override
        public void shallowCopy(final Object[] src,
                                final Object[] dst,
                                int nCount,
                                ObjectArray srcArray,
                                int nDstSize,
                                CopyInfo copyInfo) {
            // Source and destination must have the same length, as the loop writes nCount slots
            // into dst.
            assert nCount == nDstSize;

            final SharedIndexed[] srcSubType = (SharedIndexed[])src;
            for (int i = 0; i < nCount; ++i) {
                final SharedIndexed srcShared = srcSubType[i];
                // Null slots stay null; each other slot receives whatever getDstCopy reports for
                // that element.
                dst[i] = ((srcShared != null) ? srcShared.getDstCopy(copyInfo) : null);
            }
        }

        @Override
        protected void clearOldObjects(Indexed[] objects, Indexed[] copies, int count, CopyInfo copyInfo) {
            final SharedIndexed[] objs = (SharedIndexed[])objects;
            for (int i = 0; i < count; ++i) {
                assert !objs[i].isCopyIndex() || objs[i].getDstCopy(copyInfo) == copies[i];
                // Only entries placed by copy index keep their copy, which must equal the
                // element's destination; all other copy slots are cleared.
                if (!objs[i].isCopyIndex()) {
                    copies[i] = null;
                }
            }
        }

    };

}
