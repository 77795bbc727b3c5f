package com.f1j.ss;

/**
 * Receives the notifications of a View. Register with View.addViewListener.
 */
public interface ViewListener
{
	/**
	 * The view has painted, or is about to, and its state is current.
	 */
	void viewUpdate();

	/**
	 * The selection of the view changed.
	 */
	void selectionChanged();

	/**
	 * The layout of the view changed: scrolling, panes, sizes or the active sheet.
	 */
	void viewChanged();

	/**
	 * The book shown in the view was modified.
	 */
	void modified();
}
