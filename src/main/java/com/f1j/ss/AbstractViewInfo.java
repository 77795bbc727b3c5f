package com.f1j.ss;

import com.f1j.util.CopyInfo;
import com.f1j.util.SharedObj;

/**
 * The base of the view settings kept for a book (BookViewInfo) and for each of its sheets
 * (SheetViewInfo). View infos are shared objects, so a book and its undo copies copy them through
 * sharedNewInstance and sharedCopy.
 */
public abstract class AbstractViewInfo extends SharedObj
{
    protected AbstractViewInfo()
    {
        super();
    }

    /**
     * Makes an empty copy of src; the subclass fills it in sharedCopy.
     */
    protected AbstractViewInfo(AbstractViewInfo src, CopyInfo ci)
    {
        super(src, ci);
    }
}
