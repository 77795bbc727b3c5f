package com.f1j.drawing;

import com.f1j.util.Mutable;

/**
 * Where a shape stands, in the terms of the drawing's client, for example cells and offsets on a
 * sheet. The client converts it to and from pixels and EMUs.
 */
public interface ClientAnchor extends Mutable
{
    /**
     * Grows this anchor so that it also covers the given one.
     */
    public void union(ClientAnchor anchor);
}
