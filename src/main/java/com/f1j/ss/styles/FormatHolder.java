/*
 * FormatHolder that also gives access to the owning book.
 */
package com.f1j.ss.styles;

import com.f1j.ss.BookImpl;

public interface FormatHolder<T extends FormatHolder<T>> extends com.f1j.impl.drawing.paint.FormatHolder<T> {
    BookImpl getBook();
}
