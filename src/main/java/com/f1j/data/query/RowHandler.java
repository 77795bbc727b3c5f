package com.f1j.data.query;

import com.f1j.util.F1Exception;

import java.sql.SQLException;

//  A row source that hands each row it moves to, and the end of the rows, to its listeners.

public interface RowHandler extends RowSource
{
	public void addListener(RowListener listener);

	public void removeListener(RowListener listener);

	// Move through all the rows, handing each to the listeners.
	public void iterate() throws F1Exception, SQLException;
}
