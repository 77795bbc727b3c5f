package com.f1j.data.query;

import com.f1j.data.DataSet;

//  Something dragged that stands for a field of a data set.

public interface QueryFieldDragSource
{
	// Get the data set of the field.
	public DataSet getDataSet();

	// Get the name of the field.
	public String getFieldName();
}
