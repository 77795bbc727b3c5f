package com.f1j.calc;

import com.f1j.ss.BookImpl;

/**
 * Maps external books to the numbers a file refers to them by, while a book is read or written.
 */
interface BookLocator {
    /**
     * The external book with that number in the file, or null.
     */
    SupBook findSupBook(int bookNumber);

    /**
     * The number the file gives the external book of that name, -1 for none.
     */
    int getBookIndex(String sName, BookImpl bookBeingRead);
}
