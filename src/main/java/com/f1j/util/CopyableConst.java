package com.f1j.util;

/**
 * The read side of an object taking part in copies: it can be cloned and compared within a copy
 * described by a CopyInfo. TConst is the type it clones to and compares with.
 */
public interface CopyableConst<TConst> extends Disposable {

    TConst clone(CopyInfo info);

    boolean equals(TConst other, CopyInfo info);
}
