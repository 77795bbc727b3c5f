package com.f1j.ss;

/**
 * Something that shows a book view, such as a book model; a save callback takes its view from it.
 */
public interface ViewContainer
{
	public BookView getBookView();
}
