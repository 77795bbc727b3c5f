package com.f1j.data.query;

import com.f1j.util.F1Exception;

import java.sql.SQLException;

//  Listener that is handed all the rows of a result at once, through a viewer over them.

public interface RowsetListener extends ResultListener
{
	// Called with a viewer over the rows.
	public void onRowset(RowViewer rowViewer) throws F1Exception, SQLException;
}
