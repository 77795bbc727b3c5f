package com.f1j.util;

/**
 * A Mutable that holds other objects; the untyped counterpart of CopyableContainer. A deep copy
 * copies the elements too; a shallow copy shares them, or their destination copies; a direct copy
 * takes the elements as they are.
 */
public interface AbstractContainer extends Mutable {

    Mutable deepNewInstance(CopyInfo info);

    void preallocateForCopy(Const src, CopyInfo info);

    void shallowCopy(Const src, CopyInfo info);

    Const shallowClone(CopyInfo info);

    void directCopy(Const src, CopyInfo info);

    Const directClone(CopyInfo info);

    void deepClear();
}
