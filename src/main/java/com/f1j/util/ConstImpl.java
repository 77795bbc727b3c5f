package com.f1j.util;

/**
 * Base for Const values that are made once and never changed. Such a value has no empty instance
 * to copy into, so newInstance refuses.
 */
public abstract class ConstImpl extends ObjConst {

    public Mutable newInstance(CopyInfo info) {
        throw new UnsupportedOperationException();
    }
}
