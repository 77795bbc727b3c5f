package com.f1j.swing.tools;

import java.util.List;

import javax.swing.ListModel;

/**
 * FilteredListFilter is an interface used to decouple the filtering algorithm
 * from the FilteredList class.
 *
 */
public interface FilteredListFilter
{	
	/**
	 * Implementations must clear out and then fill it with the matching items of in.
	 */
	void filter(String filt, List in, List out);
	void filter(String filt, ListModel in, List out);
}
