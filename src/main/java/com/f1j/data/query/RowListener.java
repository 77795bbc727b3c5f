package com.f1j.data.query;

import com.f1j.util.F1Exception;

// Listener that is handed each row of a result and told when the rows end.

public interface RowListener extends ResultListener
{
	// Called for each row.
	public void onRow(Row row) throws F1Exception;

	// Called after the last row.
	public void onEnd() throws F1Exception;
}
