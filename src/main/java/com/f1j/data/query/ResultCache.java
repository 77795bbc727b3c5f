package com.f1j.data.query;

import com.f1j.util.F1Exception;
import com.obvivio.util.Reader;

import java.io.IOException;
import java.sql.SQLException;

//  A cache of a query's result, kept in the order of its sorting model.
//
//  @see QueryCache

public interface ResultCache
{
	// Get the kind of result the cache holds.
	public ResultTypeInfo getResultTypeInfo();

	// Get the order of the cache.
	public SortingModel getSortingModel();

	// Fill the cache from its source.
	public void fill() throws F1Exception, SQLException;

	// Is the cache filled?
	public boolean isCacheFilled() throws SQLException;

	// Set whether the cache keeps what it is handed.
	public void setIsCaching(boolean isCaching);

	// Release what the cache holds; removeCache also drops what it keeps on disk.
	public void releaseContents(boolean removeCache) throws SQLException;

	// Read the cache inline from a stream.
	public void read(Reader reader, boolean sharedHandleSet) throws Exception;

	// Read the cache from its files; fileCreated tells whether they were just created.
	public void read(boolean fileCreated) throws IOException;

	// Make the cache's files permanent.
	public void commit() throws IOException, F1Exception;
}
