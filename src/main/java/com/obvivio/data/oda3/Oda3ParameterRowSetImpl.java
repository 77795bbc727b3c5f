/*
 * Adapts an Eclipse DTP ODA IParameterRowSet to this program's OdaParameterRowSet interface by
 * forwarding each call to the wrapped row set with the same arguments and returning its result
 * unchanged. Every method except close catches the DTP checked OdaException and rethrows it as an
 * Oda3ExceptionWrapper around the original. That way callers deal only with this program's
 * exception type, and the DTP cause still travels inside the wrapper. getMetaData adds the one
 * piece of extra work: it wraps the delegate's metadata together with the two type strings kept
 * from construction. close never throws and only logs failures.
 */
package com.obvivio.data.oda3;

import com.obvivio.data.oda.OdaException;
import com.obvivio.data.oda.OdaParameterRowSet;
import com.obvivio.data.oda.OdaResultSetMetaData;
import com.obvivio.util.Debug;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.eclipse.datatools.connectivity.oda.IParameterRowSet;

public class Oda3ParameterRowSetImpl implements OdaParameterRowSet
{

	/**
	 * The single delegate for all row navigation, value setting and value reading. This class
	 * holds no row position or values of its own, so the cursor state lives entirely in this
	 * object.
	 */
	private final IParameterRowSet m_rowSet;
	/**
	 * This and m_dataSetType are not used by any forwarding method. They are kept only so
	 * getMetaData can hand them to each Oda3MetaDataImpl it builds.
	 */
	private final String m_dataSourceType;
	private final String m_dataSetType;

	/**
	 * Package-private, so instances are created only within com.obvivio.data.oda3. rowSet is not
	 * checked here, so a null shows up as a NullPointerException on the first call rather than as
	 * an OdaException.
	 */
	Oda3ParameterRowSetImpl( String dataSourceType, String dataSetType, IParameterRowSet rowSet )
	{
		m_rowSet = rowSet;
		m_dataSourceType = dataSourceType;
		m_dataSetType = dataSetType;
	}
	

	/**
	 * The row argument goes to the delegate as given, with no range check here. Whether
	 * out-of-range or negative rows return false or throw is decided by the wrapped row set.
	 */
	public boolean absolute( int row ) throws OdaException
	{
		try 
		{
			return m_rowSet.absolute( row );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}

	/**
	 * Moves the delegate's cursor back one row. The boolean comes straight from the delegate, and
	 * any DTP failure is rewrapped like the other calls.
	 */
	public boolean previous() throws OdaException
	{
		try 
		{
			return m_rowSet.previous( );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}

	/**
	 * The int returned is whatever the delegate's add reports, passed back without interpretation.
	 */
	public int add() throws OdaException
	{
		try 
		{
			return m_rowSet.add( );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}

	/**
	 * Empties the delegate's rows. Because no state is cached here, isEmpty and size afterwards
	 * reflect only what the delegate reports.
	 */
	public void clear() throws OdaException
	{
		try 
		{
			m_rowSet.clear( );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}

	public boolean isEmpty() throws OdaException
	{
		try 
		{
			return m_rowSet.isEmpty( );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}

	public int size() throws OdaException
	{
		try 
		{
			return m_rowSet.size( );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}

	/**
	 * Index-based setters such as this one and name-based setters such as the next reach different
	 * delegate overloads. How a name resolves to a parameter, and what an unknown name does, is
	 * left to the delegate.
	 */
	public void setInt( int index, int value ) throws OdaException
	{
		try 
		{
			m_rowSet.setInt( index, value );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}

	public void setInt( String name, int value ) throws OdaException
	{
		try 
		{
			m_rowSet.setInt( name, value );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}

	public void setDouble( int index, double value ) throws OdaException
	{
		try 
		{
			m_rowSet.setDouble( index, value );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}

	public void setDouble( String name, double value ) throws OdaException
	{
		try 
		{
			m_rowSet.setDouble( name, value );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}

	/**
	 * A null BigDecimal is passed through as is. No null-to-SQL-null conversion happens in this
	 * layer.
	 */
	public void setBigDecimal( int index, BigDecimal value )
			throws OdaException
	{
		try 
		{
			m_rowSet.setBigDecimal( index, value );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}

	public void setBigDecimal( String name, BigDecimal value )
			throws OdaException
	{
		try 
		{
			m_rowSet.setBigDecimal( name, value );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}

	public void setString( int index, String value ) throws OdaException
	{
		try 
		{
			m_rowSet.setString( index, value );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}

	public void setString( String name, String value ) throws OdaException
	{
		try 
		{
			m_rowSet.setString( name, value );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}

	/**
	 * Date, Time and Timestamp here are the java.sql types, matching the delegate's signatures, so
	 * no conversion is needed.
	 */
	public void setDate( int index, Date value ) throws OdaException
	{
		try 
		{
			m_rowSet.setDate( index, value );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}

	public void setDate( String name, Date value ) throws OdaException
	{
		try 
		{
			m_rowSet.setDate( name, value );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}

	public void setTime( int index, Time value ) throws OdaException
	{
		try 
		{
			m_rowSet.setTime( index, value );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}

	public void setTime( String name, Time value ) throws OdaException
	{
		try 
		{
			m_rowSet.setTime( name, value );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}

	public void setTimestamp( int index, Timestamp value )
			throws OdaException
	{
		try 
		{
			m_rowSet.setTimestamp( index, value );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}

	public void setTimestamp( String name, Timestamp value )
			throws OdaException
	{
		try 
		{
			m_rowSet.setTimestamp( name, value );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}

	/**
	 * A new Oda3MetaDataImpl is built on every call rather than cached, so two calls return
	 * distinct wrapper objects over whatever the delegate returns. If the delegate's getMetaData
	 * throws, no wrapper is created and the failure is rethrown as an Oda3ExceptionWrapper.
	 */
	public OdaResultSetMetaData getMetaData( ) throws OdaException
	{
		try 
		{
			return new Oda3MetaDataImpl(
						m_dataSourceType, 
						m_dataSetType, 
						m_rowSet.getMetaData( ) 
						);
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}


	/**
	 * Unlike every other method, failures here are only logged through Debug.logException and then
	 * swallowed. A caller therefore cannot tell that close failed, and cleanup code that calls it
	 * never needs a catch.
	 */
	public void close( )
	{
		try 
		{
			m_rowSet.close( );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			Debug.logException( e );
		}
	}


	/**
	 * Advances the delegate's cursor. Getter calls after this read from whichever row the delegate
	 * is now on.
	 */
	public boolean next( ) throws OdaException
	{
		try 
		{
			return m_rowSet.next( );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}


	/**
	 * Getters exist only in index form, and each reads from the delegate's current row.
	 */
	public String getString( int index ) throws OdaException
	{
		try 
		{
			return m_rowSet.getString( index );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}


	public int getInt( int index ) throws OdaException
	{
		try 
		{
			return m_rowSet.getInt( index );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}


	public double getDouble( int index ) throws OdaException
	{
		try 
		{
			return m_rowSet.getDouble( index );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}


	public BigDecimal getBigDecimal( int index ) throws OdaException
	{
		try 
		{
			return m_rowSet.getBigDecimal( index );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}


	public Date getDate( int index ) throws OdaException
	{
		try 
		{
			return m_rowSet.getDate( index );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}


	public Time getTime( int index ) throws OdaException
	{
		try 
		{
			return m_rowSet.getTime( index );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}


	public Timestamp getTimestamp( int index ) throws OdaException
	{
		try 
		{
			return m_rowSet.getTimestamp( index );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}


	/**
	 * Answers for the most recent getter call on the delegate. It must therefore be called right
	 * after the getter in question, before any other read changes what it reports.
	 */
	public boolean wasNull() throws OdaException
	{
		try 
		{
			return m_rowSet.wasNull( );
		} 
		catch (org.eclipse.datatools.connectivity.oda.OdaException e) 
		{
			throw new Oda3ExceptionWrapper( e );
		}
	}

}
