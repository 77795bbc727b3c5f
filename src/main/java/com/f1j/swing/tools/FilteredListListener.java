package com.f1j.swing.tools;

/**
 * A listener which can hear events from the FilteredList control within
 * the FilteredPickerDlg class.
 */
public interface FilteredListListener
{
	/**
	 * Also fires when re-filtering clears or resets the selection, not only on user clicks.
	 */
	void selectionChanged(FilteredListEvent e);
	void choiceMade(FilteredListEvent e);
	void canceled(FilteredListEvent e);
}
