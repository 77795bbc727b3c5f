package com.obvivio.data.oda3;

import com.obvivio.data.oda.OdaConnection;
import com.obvivio.data.oda.OdaException;
import com.obvivio.util.Debug;

import java.util.Properties;

import org.eclipse.datatools.connectivity.oda.IConnection;

/**
 * Wraps an ODA 3.x IConnection as an ODA Connection.
 */
public class Oda3ConnectionImpl implements OdaConnection
{
	private final String m_dataSourceId;
	private final IConnection m_conn;

	Oda3ConnectionImpl(String p_dataSourceId, IConnection p_conn)
	{
		m_dataSourceId = p_dataSourceId;
		m_conn = p_conn;
	}

	@Override
	public void open(Properties p_connectionProperties) throws OdaException
	{
		try
		{
			m_conn.open(p_connectionProperties);
		}
		catch(org.eclipse.datatools.connectivity.oda.OdaException ex)
		{
			throw new Oda3ExceptionWrapper(ex);
		}
	}

	/**
	 * @param p_dataSetType the data set type of the query
	 */
	@Override
	public Oda3QueryImpl createStatement(String p_dataSetType) throws OdaException
	{
		try
		{
			return new Oda3QueryImpl(m_dataSourceId, p_dataSetType, m_conn.newQuery(p_dataSetType));
		}
		catch(org.eclipse.datatools.connectivity.oda.OdaException ex)
		{
			throw new Oda3ExceptionWrapper(ex);
		}
	}

	@Override
	public void close()
	{
		try
		{
			m_conn.close();
		}
		catch(org.eclipse.datatools.connectivity.oda.OdaException ex)
		{
			// Close never throws. A driver failure is only logged.
			Debug.logException(ex, "Exception while trying to close Oda 3.x connection");
		}
	}
}
