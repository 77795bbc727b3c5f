package com.f1j.data.query;

import com.f1j.util.Shared;

// One row of a result: its field values and the metadata that describes them.

public interface Row extends Shared
{
	// Get the value of the field at index \a index.
	public FieldValue getFieldValue(int index) throws com.f1j.util.F1Exception;

	// Get the metadata of the row.
	public QueryMetaData getMetaData();

	// Get the row itself, or the row that a wrapper stands for.
	public Row getRow();
}
