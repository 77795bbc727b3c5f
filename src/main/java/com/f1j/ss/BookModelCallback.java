package com.f1j.ss;

import com.f1j.util.F1Exception;

/**
 * A call-back class that a book names by class name. It is loaded when the book runs its
 * call-backs and is handed the book's BookModel.
 */
public interface BookModelCallback
{
    public void callback(BookModel model) throws F1Exception;
}
