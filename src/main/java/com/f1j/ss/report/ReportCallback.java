package com.f1j.ss.report;

import com.f1j.ss.BookModel;

/**
 * A call-back class that a book names by class name, called when a report run starts and again
 * when it ends.
 */
public interface ReportCallback
{
    public void start(BookModel book, Object params);

    public void end(BookModel book, Object params);
}
