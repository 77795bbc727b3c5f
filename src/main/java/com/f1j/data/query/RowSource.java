package com.f1j.data.query;

import com.f1j.util.F1Exception;
import com.f1j.util.Shared;

import java.sql.SQLException;

// Source of rows, read one at a time: next() moves to the following row.

public interface RowSource extends Shared
{
	// Move to the next row. Returns false when there are no more rows.
	public boolean next() throws F1Exception, SQLException;

	// Release the source.
	public void close() throws F1Exception, SQLException;

	// Get the metadata of the rows.
	public QueryMetaData getMetaData();

	// Get the current row.
	public Row getRow();

	// Get the value of the field at index \a col of the current row.
	public FieldValue getFieldValue(int col) throws F1Exception;
}
