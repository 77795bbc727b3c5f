package com.f1j.data.query;

import com.f1j.util.F1Exception;

import java.sql.SQLException;

//  A row that can be moved over the rows of a rowset.

public interface RowViewer extends Row
{
	// Get and set the index of the row viewed.
	public int getRowIndex();
	public void setRowIndex(int rowIndex);

	// Move to the next row.
	public void increment();

	// Get the number of rows.
	public int getRowCount() throws SQLException, F1Exception;
}
