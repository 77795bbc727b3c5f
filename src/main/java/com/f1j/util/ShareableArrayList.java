package com.f1j.util;

import java.util.ArrayList;

/**
 * A list of shareable elements, backed by an ArrayList, that copies them along with itself.
 */
public class ShareableArrayList<E extends Shareable<E, E, E>> extends ShareableListImpl<ShareableArrayList<E>, E>
{
    public ShareableArrayList()
    {
        super(new ArrayList<E>());
    }

    protected ShareableArrayList(ShareableArrayList<E> that, CopyInfo ci)
    {
        super(that, ci);
    }

    @Override
    protected ShareableArrayList<E> sharedNewInstance(CopyInfo ci)
    {
        return new ShareableArrayList<E>(this, ci);
    }
}
