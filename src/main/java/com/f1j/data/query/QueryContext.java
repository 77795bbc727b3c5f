package com.f1j.data.query;

import java.util.Iterator;

//  Handed to query listeners before a query is opened, so they can ask for its result: as rows,
//  a rowset, text or a DOM, each in the order of a sorting model.

public interface QueryContext
{
	// Add a listener to the result in the query's own order.
	public void addResultListener(ResultListener listener) throws UnsupportedListenerException;

	// Add a listener to the result in the order of \a sortingInfo; null is the query's own order.
	public void addResultListener(ResultListener listener, SortingModelInfo sortingInfo) throws UnsupportedListenerException;

	// As above; a listener to the main rowset is told before the others.
	public void addResultListener(ResultListener listener, SortingModelInfo sortingInfo, boolean mainRowset) throws UnsupportedListenerException;

	// Can the result of the query be handed to the listener?
	public boolean isResultListenerSupported(ResultListener listener);

	// Ask for the result in the order of each of the sorting models as well.
	public void addSortingModelInfos(Iterator<SortingModelInfo> sortingInfos) throws UnsupportedListenerException;

	// Are the result listeners told of the result as it is broadcast?
	public boolean isNotifyResultListeners();
}
