/*
 * Turns a data source type into an OdaConnection by asking the wrapped Oda 1.x factory for a
 * connection and wrapping it in Oda1ConnectionImpl.
 */
package com.obvivio.data.oda1;

import com.obvivio.data.factory.AcOdaConnectionFactory;
import com.obvivio.data.oda.OdaConnection;
import com.obvivio.data.oda.OdaConnectionFactory;
import com.obvivio.data.oda.OdaException;

public class Oda1ConnectionFactoryImpl implements OdaConnectionFactory
{
	private final AcOdaConnectionFactory m_factory;

	public Oda1ConnectionFactoryImpl(AcOdaConnectionFactory p_factory)
	{
		assert p_factory != null;
		m_factory = p_factory;
	}

	@Override
	public OdaConnection getConnection(String p_type) throws OdaException
	{
		try
		{
			return new Oda1ConnectionImpl(m_factory.getConnection(p_type));
		}
		catch(com.obvivio.oda.OdaException ex)
		{
			// Oda 1.x failures are rethrown wrapped, so callers only see the shared OdaException
			// type.
			throw new Oda1ExceptionWrapper(ex);
		}
	}
}
