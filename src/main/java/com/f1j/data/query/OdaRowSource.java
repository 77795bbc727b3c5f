/*
 * Adapts an ODA result set to the RowSource interface, reading one row at a time and caching the
 * converted row until the cursor moves. next() advances the cursor, and closes the result set,
 * statement and connection together when the rows run out, when the set is already closed, or when
 * reading fails. getRow() builds the row lazily through a CachedRow factory made from the
 * metadata, and getFieldValue reads from that cached row.
 */
package com.f1j.data.query;

import com.obvivio.data.oda.OdaConnection;
import com.obvivio.data.oda.OdaException;
import com.obvivio.data.oda.OdaResultSet;
import com.obvivio.data.oda.OdaStatement;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

public class OdaRowSource extends SharedObj implements RowSource
{
	private final QueryMetaData m_md;
	/**
	 * Created once from the metadata and reused for every row: getRow sets each field on it, then
	 * collects the row.
	 */
	private final CachedRow.Factory m_rowFactory;
	private OdaResultSet m_rs;
	private OdaStatement m_stmt;
	private OdaConnection m_conn;
	/**
	 * Cache for getRow; next and close clear it, so the row is rebuilt only after the cursor
	 * moves.
	 */
	private Row m_currentRow;

	private static Logger getLogger()
	{
		return new Logger();
	}

	public OdaRowSource(OdaResultSet rs, QueryMetaData md, OdaStatement stmt, OdaConnection conn)
	{
		super();
		m_rs = rs;
		m_md = md;
		m_stmt = stmt;
		m_conn = conn;
		m_rowFactory = CachedRow.createFactory(m_md);
	}

	public Mutable sharedNewInstance(CopyInfo cinfo)
	{
		// SharedObj copying is not supported for this class.
		throw new UnsupportedOperationException();
	}

	public void sharedCopy(Const src, CopyInfo cinfo)
	{
		throw new UnsupportedOperationException();
	}

	public boolean next() throws F1Exception
	{
		boolean closeNeeded = false;
		try
		{
			// Cleared before moving so a row from the previous position is never returned, even
			// when next fails.
			m_currentRow = null;
			if (m_rs == null)
			{
				getLogger().warning("The result set has already been closed");
				// A call after the set is closed returns false, and close still runs to release a
				// statement or connection that is still held.
				closeNeeded = true;
				return false;
			}
			boolean hasNext = m_rs.next();
			if ( !hasNext )
				closeNeeded = true;
			return hasNext;
		}
		catch (OdaException ex)
		{
			assert getLogger().logException(ex);
			closeNeeded = true;
			// The finally block closes all resources before the wrapped exception reaches the
			// caller.
			throw new F1Exception((short) 76, ex);
		}
		finally
		{
			if (closeNeeded)
				close();
		}
	}

	public void close() {
		// Closes from result set to statement to connection; each reference is nulled, so a second
		// call does nothing.
		if (m_rs != null)
		{
			m_rs.close();
			m_rs = null;
		}

		if (m_stmt != null)
		{
			m_stmt.close();
			m_stmt = null;
		}

		if (m_conn != null)
		{
			m_conn.close();
			m_conn = null;
		}
		m_currentRow = null;
	}

	public QueryMetaData getMetaData()
	{
		return m_md;
	}

	public Row getRow()
	{
		if (m_currentRow == null) {
			int fieldCount = m_md.getFieldCount();

			for (int i = 0; i < fieldCount; i++) {
				try {
					// The field's type code picks the typed getter; any code not listed is read as
					// a string.
					switch (m_md.getFieldType(i)) {
						case 2:
							// ODA columns are 1-based, hence i + 1; wasNull is read right after
							// the getter so it refers to that value.
							m_rowFactory.setInt(i, m_rs.getInt(i + 1),
									m_rs.wasNull());
							break;
						case 32:
							m_rowFactory.setDouble(i, m_rs.getDouble(i + 1),
									m_rs.wasNull());
							break;
						case 255:
							m_rowFactory.setDecimal(i, m_rs.getBigDecimal(i + 1),
									m_rs.wasNull());
							break;
						case 16384:
							m_rowFactory.setDate(i, m_rs.getDate(i + 1),
									m_rs.wasNull());
							break;
						case 32768:
							m_rowFactory.setTime(i, m_rs.getTime(i + 1),
									m_rs.wasNull());
							break;
						case 49152:
							m_rowFactory.setTimestamp(i, m_rs.getTimestamp(i + 1),
									m_rs.wasNull());
							break;
						default:
							m_rowFactory.setString(i, m_rs.getString(i + 1),
									m_rs.wasNull());
							break;
					}
				}
				catch (OdaException ex) {
					// This will just keep this field null.
					assert getLogger().logException(ex);
				}
			}

			// Collects the values set above into a row that is kept until next or close.
			m_currentRow = m_rowFactory.getRow();
		}
		return m_currentRow;
	}

	/**
	 * The ODA API expects 1-based field indexes, but the Streamer API 
	 * uses 0-based indexes.
	 * 
	 * @throws F1Exception
	 */
	public FieldValue getFieldValue(int iField) throws F1Exception
	{
		// Reuses the cached row, so reading several fields at one position converts the row only
		// once.
		Row r = getRow();
		return (r != null) ? r.getFieldValue(iField) : null;
	}

}
