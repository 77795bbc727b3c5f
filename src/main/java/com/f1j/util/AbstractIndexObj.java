package com.f1j.util;

/**
 * Common base of the objects an IndexArray holds: IndexObj keeps its index in an int, and
 * SharedIndexObj in a handle that can also be a copy handle.
 */
public abstract class AbstractIndexObj extends Obj implements Indexed {

    public AbstractIndexObj() {
    }

    protected AbstractIndexObj(final AbstractIndexObj src, final CopyInfo info) {
        super(src, info);
    }
}
