package com.f1j.util;

/**
 * The read-only view of an object: it can be cloned, compared and disposed of, but not changed.
 * ObjConst holds the common implementation.
 */
public interface Const extends CopyableConst<Const> {

    int compare(Const c);

    int compare(Const c, CollateInfo ci);

    int compare(Const c, CopyInfo ci);

    boolean equals(Const c);

    boolean isEmpty();
}
