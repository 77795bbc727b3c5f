package com.obvivio.data.factory;

import com.obvivio.oda.OdaException;

/**
 * The entry point an Oda 1.x driver hands in: it makes the driver's connections.
 */
public interface AcOdaConnectionFactory
{
	/**
	 * @param type the data source type the driver names in its configuration
	 * @return a new connection, not yet opened
	 */
	public AcOdaConnection getConnection(String type) throws OdaException;
}
