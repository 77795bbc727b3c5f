package com.obvivio.data.oda3;

import com.obvivio.data.oda.OdaConnectionFactory;
import com.obvivio.data.oda.OdaException;

/**
 * Makes connections of the ODA 3 driver of one data source ID, through the driver's entry point
 * class.
 */
public class Oda3ConnectionFactoryImpl implements OdaConnectionFactory
{
	private final String m_dataSourceId;

	public Oda3ConnectionFactoryImpl(String p_dataSourceId)
	{
		m_dataSourceId = p_dataSourceId;
	}

	/**
	 * @param p_type the data source type asked of the driver; null for the factory's data source
	 *            ID
	 */
	@Override
	public Oda3ConnectionImpl getConnection(String p_type) throws OdaException
	{
		try
		{
			return new Oda3ConnectionImpl(m_dataSourceId,
				Framework.getInstance().getOdaDriver(m_dataSourceId).getConnection(p_type != null ? p_type : m_dataSourceId));
		}
		catch(org.eclipse.datatools.connectivity.oda.OdaException ex)
		{
			throw new Oda3ExceptionWrapper(ex);
		}
	}
}
