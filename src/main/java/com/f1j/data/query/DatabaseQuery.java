package com.f1j.data.query;

//  A query of a database: its SQL text and its parameters.
//
//  @see JdbcQuery

public interface DatabaseQuery extends DataQuery
{
	// Get the SQL text of the query.
	public String getQuery();

	// Set the SQL text of the query, and whether it calls a stored procedure.
	public void setQuery(String query, boolean storedProc);

	// Does the query call a stored procedure?
	public boolean isQueryStoredProcedure();

	// Get the parameters of the query.
	public DatabaseQueryParamCollection getParameterCollection();

	// Get and set the number of rows fetched from the database at once; 0 leaves the driver's.
	public short getFetchSize();
	public void setFetchSize(short value);
}
