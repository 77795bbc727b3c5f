package com.f1j.util;

/**
 * A ShareableConst that can also be cloned and compared as a CopyableConst, so it can stand as a
 * value on its own as well as a shared one.
 */
public interface CloneableShareableConst<T extends CloneableShareableConst<T, TConst>, TConst extends CopyableConst<TConst>>
    extends ShareableConst<T, TConst>, CopyableConst<TConst> {
}
