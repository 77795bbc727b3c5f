package com.f1j.data.query;

import com.f1j.def.Definition;

//  The public view of the definition of a data query, such as a JDBC query's tables and fields.

public interface DataQueryDef extends Definition
{
	// Get and set the name of the query.
	public String getName();
	public void setName(String name);
}
