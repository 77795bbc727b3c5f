/*
 * Models one table in a JDBC query definition: its catalog, schema, name, optional alias, type,
 * column list, validity flag and a count of references to it. Two inner views read the same
 * fields, a read-only TableReference and a writable RWTableReference. Changes made through the
 * package-level setters are reported to the owning query definition through tableUpdated, but only
 * when a value actually changes and the table has not been killed. Copies follow the ShareableImpl
 * protocol: the copy constructor takes the names, and sharedCopy then fills in the rest and remaps
 * the owner through the CopyInfo.
 */
package com.f1j.impl.data.jdbc.querydef;

import com.f1j.data.jdbc.info.ColumnInfo;
import com.f1j.data.jdbc.querydef.BadAliasException;
import com.f1j.data.jdbc.querydef.ColumnReference;
import com.f1j.data.jdbc.querydef.ETableType;
import com.f1j.data.jdbc.querydef.TableReference;
import com.f1j.util.CopyInfo;
import com.f1j.util.Helpers;
import com.f1j.util.ShareableArrayList;
import com.f1j.util.ShareableImpl;
import com.f1j.util.StringHelpers;

import java.util.AbstractList;
import java.util.List;

final class TableReferenceImpl extends ShareableImpl<TableReferenceImpl>
{
	/**
	 * Only views created by this class can be unwrapped; any other implementation fails the cast
	 * with ClassCastException, and null passes through as null.
	 */
	static TableReferenceImpl fromAPI(TableReference arg) throws ClassCastException
	{
		return (arg == null) ? null : ((API)arg).getImpl();
	}

	static TableReferenceImpl fromRW(RWTableReference arg) throws ClassCastException
	{
		return (arg == null) ? null : ((RW)arg).getImpl();
	}

	/**
	 * Create a new TableReference belonging to the specified QueryDef.
	 */
	TableReferenceImpl(JDBCQueryDefImpl queryDef, String catalog, String schema, String table,
			String alias, ETableType t)
	{
	    // Only the owner, catalog and schema are asserted non-null; the table name and the type
	    // are not checked.
	    assert queryDef != null && catalog != null && schema != null;

		m_queryDef = queryDef;
		m_catalogName = catalog;
		m_schemaName = schema;
		m_tableName = table;
		// This goes through setAliasHelper, so an empty alias is stored as null, and it sends none
		// of the tableUpdated notices that setAlias would.
		setAliasHelper(alias);
		m_type = t;
	}

	protected TableReferenceImpl(TableReferenceImpl original, CopyInfo info)
	{
		// Only the names are copied here; sharedCopy supplies the type, columns, alias, flags and
		// owner afterwards. m_dead and the two views come from field initializers, so a copy
		// starts alive and has its own views.
		super(original, info);
	    m_catalogName = original.m_catalogName;
	    m_schemaName = original.m_schemaName;
		m_tableName = original.m_tableName;
	}

	@Override
	protected TableReferenceImpl sharedNewInstance(CopyInfo info)
	{
		return new TableReferenceImpl(this, info);
	}

	@Override
	protected void sharedCopy(TableReferenceImpl original, CopyInfo info)
	{
		m_type = original.m_type;
		m_columns = Helpers.clone(original.m_columns, info);
		m_tableAlias = original.m_tableAlias;
		m_valid = original.m_valid;
		m_referenceCount = original.m_referenceCount;

		// base class
		super.sharedCopy(original, info);

		// do last, now that we have the new values
		m_queryDef = Helpers.getDstCopy(original.m_queryDef, info);
	}

	@Override
	public boolean equals(TableReferenceImpl other, CopyInfo info)
	{
		// Without CopyInfo this is plain identity. With it, other is checked as the copy of this
		// table: names, type, columns, alias, validity and count must match, and other's owner
		// must be the object this owner maps to. m_dead is not compared.
		return info == null ? this == other :
			other != null
    	    && (m_catalogName == null ? other.m_catalogName == null : m_catalogName.equals(other.m_catalogName))
    	    && (m_schemaName == null ? other.m_schemaName == null : m_schemaName.equals(other.m_schemaName))
    	    && (m_tableName == null ? other.m_tableName == null : m_tableName.equals(other.m_tableName))
			&& m_type == other.m_type
			&& (m_columns == null ? other.m_columns == null : m_columns.equals(other.m_columns, info))
			&& (m_tableAlias == null ? other.m_tableAlias == null : m_tableAlias.equals(other.m_tableAlias))
			&& m_valid == other.m_valid
			&& m_referenceCount == other.m_referenceCount
			&& Helpers.getDstCopy(m_queryDef, info) == other.m_queryDef;
	}

	@Override
	public String toString()
	{
		// Gives the same value as getID: the alias when one is set, else the table name.
		return (m_tableAlias != null) ? m_tableAlias : m_tableName;
	}

	TableReference getAPI()
	{
		return m_api;
	}

	RWTableReference getRW()
	{
		return m_rw;
	}

	/**
	 * Implement the public TableReference interface.
	 */
	private class API implements TableReference
	{
		@Override
		public String toString()
		{
			return getImpl().toString();
		}

		private TableReferenceImpl getImpl()
		{
			return TableReferenceImpl.this;
		}

		// TableReference methods

		public String getCatalog()
		{
			return getImpl().getCatalog();
		}

		public String getSchema()
		{
		    return getImpl().getSchema();
		}

		public String getName()
		{
			return getImpl().getTableName();
		}

		public String getID()
		{
			return getImpl().getID();
		}

		public String getAlias()
		{
			return getImpl().getTableAlias();
		}

		public void setAlias(String alias) throws BadAliasException
		{
			// This is the only API method that rejects a killed table; the getters still return
			// its last values.
			checkState();
			// An unchanged alias skips the owner's check. Otherwise checkAlias runs first, so if
			// it throws, the alias is left as it was.
			if (!StringHelpers.equals(alias, m_tableAlias))
			{
				m_queryDef.checkAlias(getImpl(), alias);
				getImpl().setAlias(alias);
			}
		}

		public boolean isValid()
		{
			return getImpl().isValid();
		}

		public ETableType getType()
		{
			return getImpl().getType();
		}

		public int getReferenceCount()
		{
			return getImpl().getReferenceCount();
		}

		public List<ColumnReference> getColumns()
		{
			return new ColumnList();
		}

		private void checkState() throws IllegalStateException
		{
			if (m_dead)
			{
				throw new IllegalStateException(m_queryDef.getResourceString(1073741836));
			}
		}

		/**
		 * Live, read-only list over m_columns: size and get read the current list and wrap each
		 * column in its API view. add and set are left to AbstractList, which throws
		 * UnsupportedOperationException.
		 */
		private class ColumnList extends AbstractList<ColumnReference>
		{
			public int size()
			{
				return m_columns.size();
			}
			public ColumnReference get(int index)
			{
				return m_columns.get(index).getAPI();
			}
		}

	}

	/**
	 * Implement the public RWTableReference interface.
	 */
	private class RW implements RWTableReference
	{
		private TableReferenceImpl getImpl()
		{
			return TableReferenceImpl.this;
		}

		// RWTableReference methods

		public String getCatalog()
		{
			return m_catalogName;
		}

		public String getSchema()
		{
			return m_schemaName;
		}

		public String getName()
		{
			return m_tableName;
		}

		public String getAlias()
		{
			return m_tableAlias;
		}

		public ETableType getType()
		{
			return m_type;
		}

		public List<RWColumnReference> getColumns()
		{
			return new ColumnList();
		}

		public RWColumnReference addColumn(String name, int sqlType, String sqlTypeName, int sqlPrecision, int sqlScale, String remarks, boolean primaryKey, int ordinalPosition, boolean alwaysValid)
		{
			// Create column.
			ColumnReferenceImpl column = new ColumnReferenceImpl(getImpl(), name,
					sqlType, sqlTypeName, sqlPrecision, sqlScale, remarks, primaryKey);
			// The column is appended at the end without calling updated, so the owner gets no
			// tableUpdated for it.
			m_columns.add(column);
			column.getRW().setValid(alwaysValid);

			return column.getRW();
		}

		public boolean isValid()
		{
			return getImpl().isValid();
		}

		public void setValid(boolean b)
		{
			// This writes the field directly, so unlike the package-level setValid it sends no
			// tableUpdated, even when the value changes.
			m_valid = b;
		}

		public RWColumnReference findColumn(String name) throws IllegalArgumentException
		{
			// A null name makes getColumn throw IllegalArgumentException; an unknown name gives
			// null.
			ColumnReferenceImpl column = getImpl().getColumn(name);
			return (column != null) ? column.getRW() : null;
		}

		private class ColumnList extends AbstractList<RWColumnReference>
		{
			public RWColumnReference get(int index)
			{
				return m_columns.get(index).getRW();
			}
			public int size()
			{
				return m_columns.size();
			}
		}
	}

	// convenience accessors

	String getCatalog()
	{
	    return m_catalogName;
	}

	void setCatalog(String catalog)
	{
		// The owner is notified only when the value actually changes; setSchema, setTableName and
		// setAlias follow the same rule.
		if (!StringHelpers.equals(m_catalogName, catalog))
		{
			m_catalogName = catalog;
			updated(true);
		}
	}

	String getSchema()
	{
	    return m_schemaName;
	}

	void setSchema(String schema)
	{
		if (!StringHelpers.equals(m_schemaName, schema))
		{
			m_schemaName = schema;
			updated(true);
		}
	}

	String getTableName()
	{
		return m_tableName;
	}

	void setTableName(String table)
	{
		if (!StringHelpers.equals(m_tableName, table))
		{
			m_tableName = table;
			updated(true);
		}
	}

	String getTableAlias()
	{
		return m_tableAlias;
	}

	final void setAlias(String alias)
	{
		if (!StringHelpers.equals(m_tableAlias, alias))
		{
			setAliasHelper(alias);
			updated(true);
		}
	}

	private void setAliasHelper(String alias)
	{
		m_tableAlias = (alias != null && alias.length() != 0) ? alias : null;
	}

	/**
	 * Because setAliasHelper stores an empty alias as null, an alias of "" falls back to the table
	 * name here.
	 */
	final String getID()
	{
		String alias = getTableAlias();
		return (alias != null) ? alias : getTableName();
	}

	ETableType getType()
	{
		return m_type;
	}

	int getReferenceCount()
	{
		return m_referenceCount;
	}

	/**
	 * The updateQueryDef flag lets a caller change the count without the owner being told.
	 */
	void incrementReferenceCount(boolean updateQueryDef)
	{
		++m_referenceCount;
		updated(updateQueryDef);
	}

	void decrementReferenceCount(boolean updateQueryDef)
	{
		// The count never drops below zero; a decrement at zero does nothing and sends no
		// notification.
		if (m_referenceCount > 0)
		{
			--m_referenceCount;
			updated(updateQueryDef);
		}
	}

	boolean isValid()
	{
		return m_valid;
	}

	void setValid(boolean b)
	{
		if (m_valid != b)
		{
			m_valid = b;
			updated(true);
		}
	}

	/**
	 * Builds a column owned by this table from the ColumnInfo but does not add it to m_columns;
	 * the caller has to add it, for instance through setColumns.
	 */
	ColumnReferenceImpl createColumn(ColumnInfo columnInfo)
	{
		return new ColumnReferenceImpl(this, columnInfo.getName(),
				columnInfo.getSQLType(), columnInfo.getSQLTypeName(),
				columnInfo.getSQLPrecision(), columnInfo.getSQLScale(),
				columnInfo.getRemarks(), columnInfo.isPrimaryKey());
	}

	/**
	 * Returns the internal list itself, so changes made through it bypass updated().
	 */
	List<ColumnReferenceImpl> getColumns()
	{
		return m_columns;
	}

	void setColumns(List<ColumnReferenceImpl> columns)
	{
		// The contents are replaced in place rather than swapping the list object, so callers
		// holding the list from getColumns keep seeing the current columns.
		if (!m_columns.equals(columns))
		{
			m_columns.clear();
			m_columns.addAll(columns);
			updated(true);
		}
	}

	boolean containsColumn(ColumnReferenceImpl column)
	{
		assert column != null;
		return m_columns.contains(column);
	}

	ColumnReferenceImpl getColumn(String columnName) throws IllegalArgumentException
	{
		if (columnName == null)
		{
			throw new IllegalArgumentException();
		}
		else
		{
			// Linear scan using exact, case-sensitive String.equals; if names repeat, the first
			// matching column wins.
			for (ColumnReferenceImpl column : m_columns)
			{
				if (columnName.equals(column.getName()))
				{
					return column;
				}
			}
			return null;
		}
	}

	void kill()
	{
		// Once dead, updated and columnUpdated stop reporting, inQueryDef returns false and the
		// API's setAlias throws. Nothing in this class clears the flag again.
		m_dead = true;
	}

	void columnUpdated(ColumnReferenceImpl column)
	{
		// Forwards only for columns still in this table's list, so a column removed from it no
		// longer reaches the owner.
		if (!m_dead && m_columns.contains(column))
		{
			m_queryDef.columnUpdated(column);
		}
	}

	boolean inQueryDef(JDBCQueryDef queryDef)
	{
		// Identity comparison: true only for the exact owning object, and only while the table is
		// alive.
		return !m_dead && queryDef == m_queryDef;
	}

	/** If we are not currently dead report to the parent QueryDef that we have been updated. */
	private void updated(boolean updateQueryDef)
	{
		if (updateQueryDef && !m_dead)
		{
			m_queryDef.tableUpdated(this);
		}
	}

	private boolean m_dead = false;
	private final API m_api = new API();
	private final RW m_rw = new RW();
	private String m_catalogName;
	private String m_schemaName;
	private String m_tableName;
	private ETableType m_type;
	private ShareableArrayList<ColumnReferenceImpl> m_columns = new ShareableArrayList<ColumnReferenceImpl>();

	private String m_tableAlias;
	private boolean m_valid = true;
	/**
	 * Starts at zero; decrementReferenceCount never takes it below zero.
	 */
	private int m_referenceCount;
	private JDBCQueryDefImpl m_queryDef;

}
