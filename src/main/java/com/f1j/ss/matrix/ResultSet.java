package com.f1j.ss.matrix;

import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.FieldValue;
import com.f1j.data.query.QueryContext;
import com.f1j.data.query.QueryListener;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.Row;
import com.f1j.data.query.RowViewer;
import com.f1j.data.query.RowsetListener;
import com.f1j.data.query.UnsupportedListenerException;
import com.f1j.ss.BookImpl;
import com.f1j.ss.DocumentHelper;
import com.f1j.ss.SheetImpl;
import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.ListenerMediator;
import com.f1j.util.Mutable;
import com.f1j.util.Name;
import com.f1j.util.NameSpace;
import com.f1j.util.Obj;
import com.f1j.util.SharedObj;

import java.sql.SQLException;
import java.util.Iterator;

/**
 * Native equivalent of a Database ResultSetImpl.
 * <ul>
 * <li> May be filled or empty.
 * <li> Has a name, taken from its query.
 * <li> Has a DataQueryImpl.
 * <li> May store the RecordSet.
 * </ul>
 */
public class ResultSet extends SharedObj implements QueryListener
{
	/**
	 * A new Logger is made on each call. It is used only inside assert statements, so it is never
	 * created when assertions are off.
	 */
	public static Logger getLogger()
	{
		return new Logger();
	}

	private final ListenerMediator m_queryMediator = new ListenerMediator(this);
	private final Array<Field> m_fields = new Array<>(Field.class);
	private final NameSpace m_nameFactory;
	private final RecordSet m_recordSet = new RecordSet();
	private boolean m_resultSetReferenced = false;
	private final MatrixGroupImpl m_matrixGroup;
	private final DataQueryImpl m_dataQuery;

	/**
	 * Create a new ResultSetImpl with a group and a query.
	 *
	 * @param group owning us
	 * @param query defining us
	 */
	ResultSet(MatrixGroupImpl group, DataQueryImpl query) throws Exception
	{
		m_matrixGroup = group;
		m_dataQuery = query;

		m_nameFactory = new NameSpace(m_matrixGroup.getBook().getGroup());

		m_queryMediator.setSource(m_dataQuery.getEventSource());

		// Field metadata is read at construction without running the query.
		readFieldData();
	}

	/**
	 * Construct a shallow DST copy.
	 *
	 */
	private ResultSet(final ResultSet source, final CopyInfo info)
	{
		super(source, info);
		m_matrixGroup = Helpers.getDstCopy(source.m_matrixGroup, info);
		m_dataQuery = Helpers.getDstCopy(source.m_dataQuery, info);
		// The copy shares the source's name space. Fields and the query mediator are filled in
		// later by sharedCopy.
		m_nameFactory = source.m_nameFactory;
		m_resultSetReferenced = source.m_resultSetReferenced;
	}

	/**
	 * Construct a shallow DST copy within a copy context.
	 */
	protected Mutable sharedNewInstance(final CopyInfo info)
	{
		return new ResultSet(this, info);
	}

	protected void sharedCopy(final Const cmp, final CopyInfo info)
	{
		final ResultSet source = (ResultSet) cmp;
		m_queryMediator.copy(source.m_queryMediator, info);
		m_fields.copy(source.m_fields, info);
		super.sharedCopy(cmp, info);
	}

	/**
	 * Return the name of the QueryImpl associated with this ResultSetImpl.
	 */
	String getQueryName()
	{
		return getQuery().getName();
	}

	/**
	 * Check if the specified Name is the same as this ResultSetImpl's
	 * name.
	 *
	 * @param name Name to compare to this ResultSetImpl's name
	 * @return true if they match otherwise false
	 */
	boolean isNamed(Name name)
	{
		// An alias is resolved to its original name before comparing.
		if (name instanceof NameSpace.Alias)
		{
			name = ((NameSpace.Alias) name).getOriginal();
		}
		return isNamed(name.getName());
	}

	/**
	 * Check if the specified name is the same as this ResultSetImpl's name.
	 *
	 * @param name Name to compare
	 * @return true if they match otherwise false
	 */
	boolean isNamed(String name)
	{
		// The comparison ignores case. A query with a null name never matches.
		String myName = getQueryName();
		if (myName != null && myName.equalsIgnoreCase(name))
		{
			return true;
		}
		return false;
	}

// --- ACCESSORS ---

	/**
	 * Return the BookImpl for this ResultSetImpl.
	 */
	protected BookImpl getBook()
	{
		return m_matrixGroup.getBook();
	}

	/**
	 * Return the DataQueryImpl for this dataset.
	 */
	DataQueryImpl getQuery()
	{
		return m_dataQuery;
	}

	public void clear()
	{
		m_recordSet.clear();
	}

	/**
	 * Get the Row corresponding with the specified row index.
	 *
	 * @param row row to retrieve
	 * @return the Row
	 * @throws MatrixException if the row data cannot be returned
	 */
	Row getRow(final int row) throws MatrixException
	{
		// Rows are served only while referenced. The row argument is 1-based and the record set is
		// 0-based, so row 1 reads index 0.
		if (isReferenced())
		{
			try
			{
				return m_recordSet.getRow(row - 1);
			}
			catch (F1Exception df)
			{
				throw new MatrixException(df);
			}
		}
		else
		{
			throw new MatrixException(1073741949, getQueryName());
		}
	}

	Field findField(final String fieldName) throws MatrixException
	{
		readFieldData();
		return locateField(fieldName, false);
	}

	private Field locateField(final String fieldName, final boolean exactCaseMatch) throws MatrixException
	{
		// An exact match wins over a case-insensitive one. Within each pass, the first field in
		// order wins.
		for (final Field field : m_fields)
		{
			if (field.getName().getName().equals(fieldName))
			{
				return field;
			}
		}
		
		if (!exactCaseMatch)
		{
			for (final Field field : m_fields)
			{
				if (field.getName().getName().equalsIgnoreCase(fieldName))
				{
					return field;
				}
			}
		}
		throw new MatrixException(1073741944, fieldName, getQueryName());
	}

	/**
	 * Return the record set.
	 *
	 * @return the Set or null if there is none
	 */
	OrderedRecordSet getSet()
	{
		return m_recordSet.getSet();
	}

	//--- internal helpers ----------------------------------------------------

	/**
	 * Quietly unregisters all listeners.
	 */
	private void unregister()
	{
		m_queryMediator.unregister();
	}

	/**
	 * Mark this ResultSet as referenced while it has no record set.
	 */
	void setReferenced()
	{
		// The flag is only ever set here, never cleared, and only while no record set exists.
		if( m_recordSet.getSet() == null )
		{
			m_resultSetReferenced = true;
		}
	}

	/**
	 * Is this ResultSet the default data set of any data range?
	 *
	 * @return true if it is referenced otherwise false
	 */
	boolean isReferenced()
	{
		// A positive scan result is cached in the flag, so later calls skip the scan over all
		// sheets and data ranges.
		if (m_resultSetReferenced)
		{
			return true;
		}
		
		final BookImpl book = m_matrixGroup.getBook();

		for (int sheetIndex = 0, sheetCount = book.getSheetCount(); sheetIndex < sheetCount; sheetIndex++)
		{
			final SheetImpl sheet = book.getSheetImpl(sheetIndex);
			for (int dataRangeIndex = 0, dataRangeCount = sheet.getDataRangeCount(); dataRangeIndex < dataRangeCount; dataRangeIndex++)
			{
				final MatrixRangeImpl range = sheet.getMatrixRangeImpl(dataRangeIndex);
				final String dataSetName = range.getDefaultDataSet(true).getName();

				if (isNamed(dataSetName))
				{
					m_resultSetReferenced = true;
					return true;
				}
			}
		}
		return false;
	}

	void prepareForRemoval()
	{
		unregister();

		// Each name is invalidated before its field is dropped, so the name space does not keep
		// live names for removed fields.
		for (final Iterator it = m_fields.iterator(); it.hasNext();)
		{
			final Field field = (Field) it.next();
			field.invalidateName();
			it.remove();
		}
	}

	/**
	 * Maps the metadata column type codes to a typed NULL value. Any code not listed throws.
	 */
	static Token.Value convertFieldType(final int columnType) throws MatrixException
	{
		switch (columnType)
		{
			// --- numeric ---
			case 1:
			case 2:
			case 3:
			case 16:
			case 32:
			case 255:
				return Token.Number.NULL;
				
			// --- numeric ---
			case 16384:
			case 32768:
			case 49152:
				return Token.Number.NULL;
				
			// --- text ---
			case 1024:
			case 2048:
			case 16777216:
				return Token.Text.NULL;
				
			// --- boolean ---
			case 256:
				return Token.Boolean.NULL;
				
			default:
				throw new MatrixException(1073741945, Integer.toString(columnType));
		}
	}

	/**
	 * A null or null-valued source gives the typed NULL. Dates become numbers through the group.
	 * If meta is not text, number or boolean, this throws.
	 */
	static Token.Value getFieldValue(final FieldValue source, final Token.Value meta, final Group group)throws MatrixException
	{
		Token.Value value = null;
		if (source == null || source.isNull())
		{
			if (meta.isText())
			{
				value = Token.Text.NULL;
			}
			else if (meta.isNumber())
			{
				value = Token.Number.NULL;
			}
			else if (meta.isBoolean())
			{
				value = Token.Boolean.NULL;
			}
		}
		else
		{
			if (meta.isText())
			{
				value = Token.Text.create(source.getCharBuffer());
			}
			else if (meta.isBoolean())
			{
				value = source.getBoolean() ? Token.Boolean.TRUE : Token.Boolean.FALSE;
			}
			else if (meta.isNumber())
			{
				if (source.isDate())
				{
					value = Token.Number.create(source.getExcelDate(group));
				}
				else
				{
					value = Token.Number.create(source.getDouble());
				}
			}
		}
		if (value == null)
		{
			throw new MatrixException(1073741952, meta.getTypeAsString());
		}
		return value;
	}

	static class Field extends Obj
	{
		/** Name of this field */
		private final NameSpace.Name m_name;

		/** Index to metadata associated with this field */
		private int m_index;

		private Token.Value m_metaData;

		protected Field(final NameSpace.Name name)
		{
			m_name = name;
		}

		/**
		 * @param name Field name
		 * @param index Field index
		 */
		Field(final NameSpace.Name name, final int index)
		{
			m_name = name;
			m_index = index;
		}

		/**
		 * Construct a simple SRC copy with no dependents.
		 */
		private Field(final Field source, final CopyInfo info)
		{
			super(source, info);

			// The copy gets a new free name in the same name space, based on the source's last
			// known name.
			final String name = source.m_name.getLastKnownName();
			m_name = source.m_name.getNameSpace().createFreeName(name);

			m_index = source.m_index;
			m_metaData = source.m_metaData;
		}

		/**
		 * Construct a simple copy.
		 */
		public Mutable newInstance(final CopyInfo info)
		{
			return new Field(this, info);
		}

		public void copy(final Const cmp, final CopyInfo info)
		{
			super.copy(cmp, info);
			// On undo rollback, a name that was invalidated (null) is reverted.
			if (info.isUndoRollback())
			{
				if (m_name.getName() == null)
				{
					m_name.revert();
				}
			}
		}

		/**
		 * Return my name.
		 */
		NameSpace.Name getName()
		{
			return m_name;
		}

		/**
		 * Return my metadata index.
		 */
		int getIndex()
		{
			return m_index;
		}

		protected void setIndex(final int index)
		{
			m_index = index;
		}

		Token.Value getMetaData()
		{
			return m_metaData;
		}

		void setMetaData(final Token.Value data)
		{
			m_metaData = data;
		}

		/**
		 * Invalidates this field's name in its namespace.
		 */
		protected void invalidateName()
		{
			m_name.invalidate();
		}

		public String toString()
		{
			return m_name.getName();
		}
	}

	// --- queryListener implementation -------------------------------------------------

	public void onBeforeOpen(final QueryContext context) throws UnsupportedListenerException
	{
		assert getLogger().entering();

		try
		{
			// The record set is reset on every open. If registering is unsupported, the exception
			// is swallowed and the set stays empty with no row viewer.
			m_recordSet.init();
			if (isReferenced())
			{
				m_recordSet.register(context);
			}
		}
		catch (UnsupportedListenerException uie)
		{
		}
		assert getLogger().exiting();
	}

	public void onAfterOpen()
	{
	}

	public void onMetadata() throws F1Exception
	{
		assert getLogger().entering();

		try
		{
			// Fields are rebuilt before commands are revalidated, so the commands see the new
			// field list.
			initFieldData();
			m_matrixGroup.revalidateCommands();
		}
		catch (MatrixException me)
		{
			throw new F1Exception(me);
		}

		assert getLogger().exiting();
	}

	public void onBeforeClose()
	{
	}

	public void onAfterClose()
	{
	}

	public void onOpenFailed()
	{
		m_matrixGroup.onResultSetFailure(new MatrixException(1073741946));
	}

	public void onCloseFailed()
	{
		m_matrixGroup.onResultSetFailure(new MatrixException(1073741947));
	}

	private class RecordSet implements RowsetListener
	{
		private OrderedRecordSet m_set;
		private RowViewer m_rowViewer;

		private void clear()
		{
			m_set = null;
			m_rowViewer = null;
		}
		private void init()
		{
			clear();
			m_set = new OrderedRecordSet();
		}

		private void register(final QueryContext source) throws UnsupportedListenerException
		{
			// The rowset listener is added only while a report is being viewed.
			if (getBook().getReportModel().getReason().isViewingReport())
			{
				source.addResultListener(this);
			}
		}

		private Row getRow(int row) throws MatrixException, F1Exception
		{
			// The same RowViewer is returned and repositioned on each call, so a Row from an
			// earlier call moves to the new index.
			assert m_rowViewer != null;
			m_rowViewer.setRowIndex(row);
			return m_rowViewer;
		}

		private OrderedRecordSet getSet()
		{
			return m_set;
		}

		private int getRowCount() throws SQLException, F1Exception
		{
			// This is 0 until a rowset has arrived.
			return m_rowViewer != null ? m_rowViewer.getRowCount() : 0;
		}

		private boolean isReportInstance()
		{
			return DocumentHelper.isInstance(getBook().getDocument());
		}

		public void onRowset(final RowViewer rowViewer) throws F1Exception, SQLException
		{
			try
			{
				// Field data is not rebuilt for a report instance. Failures are reported, but the
				// row viewer is still installed below.
				if (!isReportInstance())
				{
					initFieldData();
				}
			}
			catch (MatrixException e)
			{
				m_matrixGroup.onResultSetFailure(e);
			}
			catch (Error e)
			{
				m_matrixGroup.onResultSetFailure(new MatrixException("There was a problem reading the query metadata, error info is not available. Validate calculated fields."));
			}
			
			m_rowViewer = rowViewer;
			m_set = OrderedRecordSet.createUniversalSet(getRowCount());
		}
	}

	private void readFieldData() throws MatrixException
	{
		// Metadata is read only while no fields exist.
		if (!m_fields.isEmpty())
		{
			return; // Fields already exist
		}

		initFieldData();
	}

	/**
	 * Init fields as a result of metadata changes.
	 */
	private void initFieldData() throws MatrixException
	{
		QueryMetaData metaData;
		try
		{
			// Metadata is fetched without running the query.
			metaData = getQuery().getModelMetaData( true, DataQueryImpl.MetaDataMode.DO_NOT_RUN_QUERY );
		}
		catch (Exception ex)
		{
			throw new MatrixException(ex);
		}

		// Null metadata leaves the current fields unchanged.
		if( metaData == null )
		{
			return;
		}

		final Array<Field> fields = new Array(Field.class);
		for (int i = 0, count = metaData.getFieldCount(); i < count; i++)
		{
			NameSpace.Name name;
			Field field;

			final String fieldName = metaData.getFieldName(i);

			try // check if name already exist
			{
				// An exact-case match reuses the existing Field and its name. Removing it here
				// leaves in m_fields only fields gone from the metadata, and those are invalidated
				// below.
				field = locateField(fieldName, true);
				fields.add(field);
				m_fields.remove(field); // To keep "orphan" names

			}
			catch (MatrixException e) // Add name
			{
				name = m_nameFactory.createFreeName(fieldName);

				field = new Field(name);
				fields.add(field);
			}

			final int type = metaData.getFieldType(i);

			// The index is reset to the field's current metadata position.
			field.setIndex(i);
			field.setMetaData(convertFieldType(type));
		}

		for (final Field field : m_fields)
		{
			field.invalidateName();
		}
		m_fields.clear();
		m_fields.addAll(fields);
	}
}
