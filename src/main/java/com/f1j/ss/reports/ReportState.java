package com.f1j.ss.reports;

import com.f1j.ss.BookModel;

/**
 * One report step run against a book model; it may throw anything.
 */
public interface ReportState
{
	/**
	 * @param book the book to run on.
	 */
	void run(BookModel book) throws Throwable;
}
