package com.obvivio.data.oda;

/**
 * Resolves a data source type name to a connection, so callers never pick the driver class
 * themselves.
 */
public interface OdaConnectionFactory
{
	/**
	 * Get a connection corresponding to the value specified for "Next Generation Data Source"
	 * report design property "Type"
	 *
	 * @param p_type value for DataSource type property
	 * @return an instance of OdaConnection corresponding to the type specified
	 * @throws OdaException unknown data source type
	 */
	OdaConnection getConnection(String p_type) throws OdaException;
}
