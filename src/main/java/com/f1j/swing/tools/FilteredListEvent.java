package com.f1j.swing.tools;

import java.util.EventObject;

/**
 * An Event used by the FilteredPickerDlg class to indicate when important changes
 * are made to a FilteredList control. 
 */
public class FilteredListEvent extends EventObject
{
	/**
	 * Index in the filtered view at the moment of the event, or -1 when nothing was selected.
	 */
	private final int m_selectionIndex;
	
	/**
	 * Constructor for passing around a FilteredList's state.
	 * 
	 * @param source - the FilteredList object.
	 * @param selectionIndex - the selected item's index.
	 */
	public FilteredListEvent(FilteredList source, int selectionIndex)
	{
		// EventObject rejects a null source with IllegalArgumentException.
		super(source);
		m_selectionIndex = selectionIndex;
	}
	
	/**
	 * Returns the FilteredList object.
	 * 
	 * @return a FilteredList object.
	 */
	public FilteredList getFilteredList()
	{
		return ((FilteredList)source);
	}
	
	/**
	 * Returns the selection index of this list.
	 * 
	 * @return the selection index.
	 */
	public int getSelectionIndex()
	{
		return m_selectionIndex;
	}
}
