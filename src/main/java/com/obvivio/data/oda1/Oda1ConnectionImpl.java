/*
 * Adapts an Oda 1.x IConnection to the OdaConnection interface. Each call is forwarded to the
 * wrapped connection, and an Oda 1.x exception from open or createStatement is rethrown as
 * Oda1ExceptionWrapper.
 */
package com.obvivio.data.oda1;

import com.obvivio.data.oda.OdaConnection;
import com.obvivio.data.oda.OdaStatement;
import com.obvivio.oda.IConnection;
import com.obvivio.oda.OdaException;
import com.obvivio.util.Debug;

import java.util.Properties;

public class Oda1ConnectionImpl implements OdaConnection
{
	private final IConnection m_conn;

	public Oda1ConnectionImpl(IConnection p_conn)
	{
		m_conn = p_conn;
	}

	@Override
	public void open(Properties p_connectionProperties) throws Oda1ExceptionWrapper
	{
		try
		{
			m_conn.open(p_connectionProperties);
		}
		catch(OdaException ex)
		{
			throw new Oda1ExceptionWrapper(ex);
		}
	}

	@Override
	public OdaStatement createStatement(String p_queryText) throws Oda1ExceptionWrapper
	{
		try
		{
			// Each statement created by the underlying connection is handed back inside its own
			// Oda1StatementImpl wrapper.
			return new Oda1StatementImpl(m_conn.createStatement(p_queryText));
		}
		catch(OdaException ex)
		{
			throw new Oda1ExceptionWrapper(ex);
		}
	}

	@Override
	public void close()
	{
		try
		{
			m_conn.close();
		}
		catch(OdaException ex)
		{
			// close() declares no checked exception, so a failure here is logged and swallowed
			// rather than rethrown.
			Debug.logException(ex, "Exception while trying to close Oda 1.x connection");
		}
	}
}
