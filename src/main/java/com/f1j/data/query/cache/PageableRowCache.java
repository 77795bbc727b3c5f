/*
 * Caches query rows column by column in a Table of Field objects, which is connected through the
 * data cache's pageable database under the cache's file name so that several caches can share one
 * table. Incoming rows pass through Storage.onRow and onEnd, first to the primary cache storage
 * and then to the table, where each field appends its value. Commit writes a properties file that
 * lists the field count and the field file names, and read rebuilds the fields from that file. Row
 * viewers read values back from the table by row index, and the comparators move two reused
 * viewers to compare cached rows. Reset, commit and close act on the table only when this cache
 * owns it.
 */
package com.f1j.data.query.cache;

import com.obvivio.util.Index;
import com.f1j.data.GrantExpressionImpl;
import com.f1j.data.query.FieldValue;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.Row;
import com.f1j.data.query.RowListener;
import com.f1j.data.query.RowSource;
import com.f1j.data.query.RowsetListener;
import com.f1j.data.query.SortingModel;
import com.f1j.util.CollateInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.InvalidFileException;
import com.f1j.util.ListenerList;
import com.f1j.util.QualifiedName;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.EventListener;
import java.util.EventObject;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * Implements a row cache that can be backed by persistent storage.
 */
public class PageableRowCache extends PrimaryRowCache
{
	/**
	 * Key in the table's properties file that holds the number of fields.
	 */
	private static final String kPropertyNumFields = "NUMFIELDS";
	/**
	 * Prefix for per-field keys: field n's file name is stored under this prefix plus n, for
	 * example FIELD0 and FIELD1 for a two-field table.
	 */
	private static final String kPropertyField = "FIELD";

	///////////////////////////////////////////////////////////////////////////
	// static members
	///////////////////////////////////////////////////////////////////////////

	/**
	 * This member specifes the runtime logger for this class
	 */
	public static Logger s_logger;

	/**
	 * Return logger
	 * 
	 * @return logger
	 */
	public static Logger getLogger()
	{
		// Creates the logger on the first call and returns the same instance afterwards.
		return s_logger == null ? (s_logger = new Logger()) : s_logger;
	}

	///////////////////////////////////////////////////////////////////////////
	// members
	///////////////////////////////////////////////////////////////////////////

	private Storage m_storage;

	///////////////////////////////////////////////////////////////////////////
	// implementation
	///////////////////////////////////////////////////////////////////////////

	
	/**
	 * Constructs a new cache.
	 * 
	 * @param dataCache the data cache
	 * @param fileName the file name
	 * @param metaData the meta data
	 * @param sortModel the sort order
	 * @param source the source of the rows
	 * @param recacheOnError passed on to the primary row cache
	 * @param isLegacyRead indicates wether this object is used to read a query
	 *        chache file of the old format
	 */
	private PageableRowCache(
		DataCache dataCache,
		QualifiedName fileName,
		QueryMetaData metaData,
		SortingModel sortModel,
		RowSource source,
		boolean recacheOnError,
		boolean isLegacyRead)
		throws F1Exception,
			SQLException
	{
		super(dataCache, fileName, metaData, sortModel, source, recacheOnError, isLegacyRead);
	}

	protected PageableRowCache(
		DataCache dataCache, QualifiedName fileName, QueryMetaData metaData,
		SortingModel sortModel, RowSource source, boolean recacheOnError)
		throws F1Exception, SQLException
	{
		this(dataCache, fileName, metaData, sortModel, source, true, recacheOnError);
	}

	/**
	 * Constructs a cache without meta data.
	 * 
	 * @param dataCache the data cache
	 * @param fileName the file name
	 * @param source the source of the rows
	 * @param sortModel the sort order
	 */
	protected PageableRowCache(
		DataCache dataCache, QualifiedName fileName, RowSource source, SortingModel sortModel)
		throws F1Exception, SQLException
	{
		// With no meta data, recacheOnError and isLegacyRead are both false.
		this(dataCache, fileName, null, sortModel, source, false, false);
	}

	protected RowComparator createRowComparator(Comparator comparator)
	{
		// The comparator reads rows through two viewers over this cache's storage.
		return new RowComparatorImpl(comparator);
	}

	protected RowComparator createIndirectRowComparator(
		Comparator comparator, Index fwrTable, Index tmpTable)
	{
		// Same as the plain comparator, but its two viewers are built with the given index maps
		// instead of none.
		return new IndirectRowComparatorImpl(comparator, fwrTable, tmpTable);
	}

	@Override
	protected PrimaryRowCache.Storage getStorage()
	{
		// Holds the storage made by createStorage and is null until that runs.
		return m_storage;
	}

	protected RowViewer createRowViewer()
	{
		// The cast holds because createStorage always builds this class's Storage.
		return ((Storage)getStorage()).createRowViewer();
	}

	protected RowViewer createRowViewer(Index map)
	{
		return ((Storage)getStorage()).createRowViewer(map);
	}

	@Override
	protected java.util.Iterator iterator() throws SQLException
	{
		return super.iterator();
	}

	/**
	 * Rowset event
	 */
	private static class Event extends EventObject
	{
		/**
		 * The same event is passed to every listener, so a later failing listener overwrites an
		 * earlier exception and only the last one is rethrown.
		 */
		private Exception m_exception;

		private Event(PageableRowCache source)
		{
			super(source);
		}

		private PageableRowCache getPageableRowCache()
		{
			return (PageableRowCache)getSource();
		}

		public Exception getException()
		{
			return m_exception;
		}

		/**
		 * Each listener gets its own new viewer starting at row 0, and its exception is kept
		 * instead of thrown so that the remaining listeners are still notified.
		 */
		void notify(RowsetListener listener)
		{
			try
			{
				listener.onRowset(getPageableRowCache().createRowViewer());
			}
			catch (Exception e)
			{
				m_exception = e;
			}
		}
	}

	/**
	 * RowsetHandler.
	 */
	private class RowsetHandler implements com.f1j.data.query.RowsetHandler
	{
		/**
		 * Routes each dispatch to Event.notify, which does the actual listener call.
		 */
		private final ListenerList m_listeners = new ListenerList()
		{
			@Override
			protected void notifyListener(EventListener listener, EventObject event)
			{
				((Event)event).notify((RowsetListener)listener);
			}
		};

		public void addListener(RowsetListener listener)
		{
			m_listeners.addListener(listener);
		}

		public void removeListener(RowsetListener listener)
		{
			m_listeners.removeListener(listener);
		}

		public void notifyListeners() throws Exception
		{
			Event event = new Event(PageableRowCache.this);
			m_listeners.notifyAll(event);

			// Exceptions are rethrown only after every listener has been notified.
			final Exception exception = event.getException();
			if (exception != null)
			{
				throw exception;
			}
		}
	}

	@Override
	public com.f1j.data.query.RowsetHandler getRowsetHandler()
	{
		// Initialize row handler
		getRowHandler();
		// A new handler with an empty listener list is returned on each call, so listeners added
		// to one handler are not seen through another.
		return new RowsetHandler();
	}

	@Override
	protected PrimaryRowCache.Storage createStorage()
	{
		// Keeps the storage so that getStorage and init can reach it.
		return (m_storage = new Storage());
	}

	@Override
	public void init(RowCache cache, boolean ownsSortModel) throws IOException, SQLException
	{
		super.init(cache, ownsSortModel);
		// When the cache owns its sort model, the storage is marked as owning the table; otherwise
		// the table is released, which disconnects it only if it was owned, and the next access
		// reconnects.
		if (ownsSortModel)
		{
			m_storage.setOwnsTable(ownsSortModel);
		}
		else
		{
			m_storage.releaseTable();
		}
	}

	/**
	 * Persistent data store for query results.
	 */
	private static class Table implements PageableDatabase.Table, RowListener
	{
		/**
		 * Table fields
		 */
		private final Field.Array m_fields = new Field.Array();

		/**
		 * File group 
		 */
		private final Group m_group;

		/**
		 * File name
		 */
		private final QualifiedName m_fileName;

		/**
		 * Property file name
		 */
		private final QualifiedName m_propertiesFileName;

		/**
		 * Indicates if the table has been read from its files
		 */
		private boolean m_isRead;

		/**
		 * Indicates if the table is always shared
		 */
		private boolean m_isAlwaysShared;

		private Table(
			Group group, QualifiedName fileName, QualifiedName propertiesFileName)
		{
			m_group = group;
			m_fileName = fileName;
			m_propertiesFileName = propertiesFileName;
		}

		private Group getGroup()
		{
			return m_group;
		}

		private QualifiedName getFileName()
		{
			return m_fileName;
		}

		private QualifiedName getPropertiesFileName()
		{
			return m_propertiesFileName;
		}
		
		private int getRowCount()
		{
			// Row count comes from the first field, so all fields are expected to hold the same
			// number of rows; a table without fields has zero rows.
			return m_fields.getSize() == 0 ? 0 : m_fields.get(0).getNumRows();
		}

		/**
		 * Synchronized so that reads of a field's value are serialized on this table.
		 */
		private synchronized FieldValue get(int rowIndex, int fieldIndex)
		{
			return m_fields.get(fieldIndex).getValue(rowIndex);
		}

		private java.util.Iterator iterator()
		{
			return m_fields.iterator();
		}

		private void init(QueryMetaData metaData)
		{
			// Fields are created only for a table that has not been read from its files, has meta
			// data, and has no fields yet, so calling it again on a populated table does nothing.
			if (!m_isRead && metaData != null && isEmpty())
			{
				for (int i = 0; i < metaData.getFieldCount(); ++i)
				{
					// Each field gets its own file name, derived from the table file name and the
					// field position.
					Field field = new Field(m_group, Field.makeUniqueFileName(m_fileName, i));
					m_fields.add(field);
				}
			}
		}

		private void setIsAlwaysShared()
		{
			m_isAlwaysShared = true;
		}

		void reset(QueryMetaData metaData)
		{
			// Once the table has been read from its files, reset keeps the loaded fields;
			// otherwise it drops them and rebuilds them from the meta data.
			if (!m_isRead)
			{
				m_fields.clear();
				init(metaData);
			}
		}

		private void close(boolean isInvalid) throws InvalidFileException
		{
			// Fields written by this table are always closed, while fields read from files are
			// closed only when the table is invalid; an IOException is wrapped as an
			// InvalidFileException.
			if (!m_isRead || isInvalid)
			{
				try
				{
					for (java.util.Iterator it = iterator(); it.hasNext();)
						((Field)it.next()).close();
				}
				catch (IOException e)
				{
					throw new InvalidFileException(e);
				}
			}
		}

		void commit() throws IOException
		{
			// Each field is committed before its name is recorded; for two fields the file gets
			// NUMFIELDS=2, FIELD0 and FIELD1 holding the fields' simple file names.
			Properties properties = new Properties();
			properties.setProperty(kPropertyNumFields, String.valueOf(m_fields.getSize()));
			int fieldNum = 0;
			for (Field field: (Iterable<Field>)m_fields)
			{
				field.commit();
				properties.setProperty(
					kPropertyField + fieldNum++,
					field.getFileName().getName());
			}
			// The stream is closed in the finally block even if store fails.
			OutputStream out = new FileOutputStream(getPropertiesFileName().getFile());
			try
			{
				properties.store(out, null);
			}
			finally
			{
				out.close();
			}
		}

		void read() throws IOException
		{
			// A table may be read only once, since reading sets m_isRead and later writes are then
			// ignored.
			assert !m_isRead;
			InputStream in = new FileInputStream(getPropertiesFileName().getFile());
			try
			{
				Properties properties = new Properties();
				properties.load(in);
				m_fields.clear();
				// Parsing fails with a NumberFormatException if the field count key is missing.
				int numFields = Integer.parseInt(properties.getProperty(kPropertyNumFields));
				for (int fieldNum = 0; fieldNum < numFields; ++fieldNum)
				{
					String fileName = properties.getProperty(kPropertyField + fieldNum);
					// Stored simple names are resolved relative to the table's file name.
					Field field = new Field(getGroup(), QualifiedName.create(fileName, getFileName()));
					field.read();
					m_fields.add(field);
				}
				// The read flag is set only after every field has loaded, so a failure partway
				// leaves it false.
				m_isRead = true;
			}
			finally
			{
				in.close();
			}
		}

		///////////////////////////////////////////////////////////////////////////
		// PageableDatabase.Table interface
		///////////////////////////////////////////////////////////////////////////

		public boolean isEmpty()
		{
			return m_fields.isEmpty();
		}

		public boolean isAlwaysShared()
		{
			return m_isAlwaysShared;
		}

		///////////////////////////////////////////////////////////////////////////
		// RowListener interface
		///////////////////////////////////////////////////////////////////////////

		/**
		 * Fills the rows.
		 */
		public void onRow(Row row) throws F1Exception
		{
			// Field n receives the row's field value at position n; rows are ignored once the
			// table was read from files.
			if (!m_isRead)
			{
				int fieldNum = 0;
				for (java.util.Iterator it = iterator(); it.hasNext(); ++fieldNum)
					((Field)it.next()).put(row.getFieldValue(fieldNum));
			}
		}

		/**
		 * Closes the file for writing if write mode is set.
		 */
		public void onEnd() throws F1Exception
		{
			// Ends writing on every field; IOException is wrapped as F1Exception.
			if (!m_isRead)
			{
				try
				{
					for (java.util.Iterator it = iterator(); it.hasNext();)
						((Field)it.next()).onEnd();
				}
				catch (IOException e)
				{
					throw new F1Exception(e);
				}
			}
		}
	}

	private class Storage extends PrimaryRowCache.Storage
	{
		/**
		 * Created on first use and cleared at the end of each rowset, so the next rowset gets a
		 * new listener.
		 */
		private RowListener m_rowListener;

		/// the table where the rowCache stores the data
		private Table m_table;
		/// indicates whether this instance owns the SQL table
		private boolean m_ownsTable;

		private boolean ownsTable()
		{
			// make sure we have a table connected
			getTable();
			// getTable has just connected, so this flag reflects the current connection.
			return m_ownsTable;
		}

		private Table connectToTable(Table table)
		{
			table = ensureTable(table);
			// The database may hand back a table other than the one offered; ownership is set only
			// when it returns the offered table itself.
			Table connectedTable = (Table)PageableRowCache.this.getDataCache().getPageableDatabase().connect(
				table, PageableRowCache.this.getFileName().getName(), PageableRowCache.this.getDataCache());
			// check if we're using the table we created ourselves
			// if so, we're the only one using the table
			m_ownsTable = connectedTable == table;
			// if the return table is not the same as our current table, clean up
			// in order to be able to reconnect
			if (connectedTable != m_table)
			{
				// Switching tables first releases the current one, so an owned connection is
				// dropped before the new one is stored.
				releaseTable();
				m_table = connectedTable;
			}
			return m_table;
		}

		private boolean hasTable()
		{
			return m_table != null;
		}

		private Table ensureTable(Table table)
		{
			// Builds a new table from the cache's group, file name and properties file name when
			// none is given.
			return table != null ? table : new Table(PageableRowCache.this.getGroup(),
				PageableRowCache.this.getFileName(), PageableRowCache.this.getPropertiesFileName());
		}

		public Table getTable()
		{
			if (!hasTable())
			{
				// Connects lazily with a new table the first time a table is needed.
				connectToTable(null);
			}
			return m_table;
		}

		public Table getSharedTable()
		{
			// create a shared table (if necessary)
			m_table = ensureTable(m_table);
			// The current table, or a new one, is marked as always shared before it is connected.
			m_table.setIsAlwaysShared();
			return connectToTable(m_table);
		}

		private void releaseTable()
		{
			// Disconnects only an owned table, but always clears the reference so the next
			// getTable reconnects.
			if (hasTable() && ownsTable())
			{
				PageableRowCache.this.getDataCache().getPageableDatabase().disconnect(
					PageableRowCache.this.getFileName().getName());
			}
			m_table = null;
		}

		private RowListener getRowListener() throws F1Exception
		{
			if (m_rowListener == null)
			{
				// Each row goes to the primary storage first and then to the table; a failure is
				// logged and rethrown.
				m_rowListener = new RowListener()
				{
					public void onRow(Row row) throws F1Exception
					{
						try
						{
							Storage.super.onRow(row);
							Storage.this.getTable().onRow(row);
						}
						catch (F1Exception e)
						{
							getLogger().logException(e);
							throw e;
						}
					}

					// The listener is cleared in the finally block even when ending fails.
					public void onEnd() throws F1Exception
					{
						try
						{
							Storage.super.onEnd();
							Storage.this.getTable().onEnd();
						}
						catch (F1Exception e)
						{
							getLogger().logException(e);
							throw e;
						}
						finally {m_rowListener = null;}
					}
				};
			}
			return m_rowListener;
		}

		@Override
		protected void init(QueryMetaData metaData, boolean isLegacyRead)
			throws F1Exception, SQLException
		{
			// ensure table
			getTable();
			// The table is connected before the primary storage initializes, and its fields are
			// created only when this storage owns it and the read is not a legacy read.
			super.init(metaData, isLegacyRead);
			if (ownsTable() && !isLegacyRead)
			{
				getTable().init(getMetaData());
			}
		}

		@Override
		protected RowCacheIndex createIndexRowCache(SortingModel sortModel, QualifiedName fileName)
		{
			return new PageableIndex(
				sortModel,
				fileName, PageableRowCache.this);
		}

		@Override
		protected void setMetaDataDirect(QueryMetaData metaData)
		{
			super.setMetaDataDirect(metaData);
		}

		@Override
		protected void setMetaData(QueryMetaData metaData) throws F1Exception
		{
			// Resetting after new meta data rebuilds the owned table's fields to match it.
			super.setMetaData(metaData);
			reset();
		}

		private void setOwnsTable(boolean ownsTable)
		{
			m_ownsTable = ownsTable;
		}

		@Override
		void reset() throws F1Exception
		{
			if (ownsTable())
			{
				getTable().reset(getMetaData());
			}
		}

		@Override
		void finishLegacyRead()
		{
			// ensure shared table
			getSharedTable();
		}

		@Override
		protected void commit() throws IOException
		{
			if (ownsTable())
			{
				getTable().commit();
			}
		}

		@Override
		protected void read(boolean isLegacyRead) throws IOException
		{
			// The table's fields load from the properties file before the primary storage reads.
			getSharedTable().read();
			super.read(isLegacyRead);
		}

		@Override
		protected void setIsCacheFilled(boolean isCacheFilled)
		{
			assert hasTable();
			// The cache counts as filled only when the table has fields; for example, true with a
			// table of no fields becomes false.
			super.setIsCacheFilled(!getTable().isEmpty() && isCacheFilled);
		}

		@Override
		void setGrantExpression(GrantExpressionImpl grantExpr)
		{
			// nop
		}

		///////////////////////////////////////////////////////////////////////////
		// RowListener interface
		///////////////////////////////////////////////////////////////////////////

		public void onRow(Row row) throws F1Exception
		{
			// The row is unwrapped with getRow before it is handed on.
			getRowListener().onRow(row.getRow());
		}

		public void onEnd() throws F1Exception
		{
			getRowListener().onEnd();
		}

		public java.util.Iterator iterator()
		{
			return new RowIterator();
		}

		@Override
		public void close(boolean isInvalid) throws F1Exception
		{
			// An owned table is closed and then released even if closing fails; the primary
			// storage is closed only when the cache is valid.
			if (ownsTable())
			{
				try
				{
					getTable().close(isInvalid);
				}
				finally
				{
					releaseTable();
				}
			}
			if (!isInvalid)
			{
				super.close(isInvalid);
			}
		}

		private class RowIterator implements java.util.Iterator
		{
			private final RowViewer m_row;
			private final int m_lastRowIndex;

			private RowIterator()
			{
				// The viewer starts at -1 so that the first next moves it to row 0.
				m_row = createRowViewer(null, -1);
				// The last index is fixed when the iterator is created; with 3 rows it is 2, and
				// next yields rows 0, 1 and 2, ignoring rows added later.
				m_lastRowIndex = getTable().getRowCount() - 1;
			}

			public void remove()
			{
				throw new UnsupportedOperationException();
			}

			public boolean hasNext()
			{
				return (m_row.getRowIndex() < m_lastRowIndex);
			}

			public Object next()
			{
				if (hasNext())
				{
					m_row.increment();
					// The same viewer object is returned on every call, so callers must read its
					// values before advancing.
					return m_row;
				}
				throw new NoSuchElementException();
			}
		}

		private RowViewer createRowViewer(final Index map, int row)
		{
			return new RowViewer(map, row)
			{
				/**
				 * Returns the number of rows in the row list.
				 */
				@Override
				public int getRowCount() throws SQLException, F1Exception
				{
					// Fills the cache before counting, so the count covers all source rows.
					PageableRowCache.this.fill();
					return Storage.this.getTable().getRowCount();
				}

				/**
				 * Returns a field value.
				 * 
				 * @param fldIdx the index to the field
				 */
				@Override
				public FieldValue getFieldValue(int fldIdx)
				{
					assert getRowIndex() >= 0;
					// Values are read directly from the table at the viewer's current row index.
					return Storage.this.getTable().get(getRowIndex(), fldIdx);
				}
			};
		}

		private RowViewer createRowViewer()
		{
			return createRowViewer(null);
		}

		private RowViewer createRowViewer(Index map)
		{
			// Viewers built here start at row 0.
			return createRowViewer(map, 0);
		}
	}

	/**
	 * Compares rows by index in the cache, or a cached row against a row that is not cached.
	 */
	protected interface RowComparator
	{
		/** Compare two rows. */
		int compare(int rowIndex1, int rowIndex2);

		/** Compare two rows. */
		int compare(int rowIndex1, Row row);
	}

	private class RowComparatorImpl extends CollateInfo implements RowComparator
	{
		/**
		 * The same two viewers are repositioned on every comparison, so one instance must not
		 * serve overlapping comparisons.
		 */
		private final Comparator m_comparator;
		private final RowViewer m_row1;
		private final RowViewer m_row2;

		private RowComparatorImpl(Comparator comparator)
		{
			this(comparator, createRowViewer(), createRowViewer());
		}

		private RowComparatorImpl(Comparator comparator, RowViewer row1, RowViewer row2)
		{
			m_comparator = comparator;
			m_row1 = row1;
			m_row2 = row2;
		}

		/**
		 * Compares two cached rows.
		 * 
		 * @param rowIndex1	the index of the first cached row
		 * @param rowIndex2	the index of the second cached row
		 * @return 		the result of the comparison
		 */
		public int compare(int rowIndex1, int rowIndex2)
		{
			m_row1.setRowIndex(rowIndex1);
			m_row2.setRowIndex(rowIndex2);
			return m_comparator.compare(m_row1, m_row2);
		}

		/**
		 * Compares a cached row with a row.
		 * 
		 * @param row1	the index of the cached row
		 * @param row2	the row to compare with
		 * @return 		the result of the comparison
		 */
		public int compare(int row1, Row row2)
		{
			// Only the first viewer is moved; the second row is passed to the comparator
			// unchanged.
			m_row1.setRowIndex(row1);
			return m_comparator.compare(m_row1, row2);
		}
	}

	private class IndirectRowComparatorImpl extends RowComparatorImpl
	{
		private IndirectRowComparatorImpl(Comparator comparator, Index fwrTable, Index tmpTable)
		{
			// Uses viewers built on the two index maps instead of plain viewers.
			super(comparator, createRowViewer(fwrTable), createRowViewer(tmpTable));
		}
	}
}
