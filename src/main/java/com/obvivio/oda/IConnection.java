package com.obvivio.oda;

import java.util.Properties;

/**
 * A connection of an Oda 1.x driver to its data source.
 */
public interface IConnection
{
	/**
	 * Opens the connection with the data source's connection properties.
	 */
	public void open(Properties connectionProperties) throws OdaException;

	/**
	 * Creates a statement of the given query type on this connection.
	 */
	public IStatement createStatement(String queryType) throws OdaException;

	public void close() throws OdaException;
}
