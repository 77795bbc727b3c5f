package com.f1j.data.query;

//  Metadata of the result of an ODA data set.

public interface IOdaQueryMetaData extends QueryMetaData
{
	// Get the name of the result set the metadata is of, or null when there is none.
	public String getResultSetName();
}
