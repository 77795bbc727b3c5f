package com.f1j.data.query;

//  Hands a rowset to its listeners.

public interface RowsetHandler
{
	public void addListener(RowsetListener listener);

	public void removeListener(RowsetListener listener);

	// Hand the rowset to every listener. A failure of a listener is thrown once all have been told.
	public void notifyListeners() throws Exception;
}
