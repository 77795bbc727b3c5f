/*
 * Describes one query column by its name, qualified name, SQL type (java.sql.Types), size,
 * precision, scale and group index, and derives its field type from the SQL type. The field type
 * is not stored: getType() maps m_sqlType through the static getType(int) on each call. The copy
 * constructor sets none of these fields itself; sharedNewInstance builds that instance and
 * sharedCopy fills in every field from a source.
 */
package com.f1j.data.query;

import com.f1j.ss.BookImpl;
import com.f1j.ss.DefinedName;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

import java.sql.Types;

/**
 * A query field described by its SQL type (java.sql.Types), from which its field type follows.
 */
public class QueryFieldImpl
	extends SharedObj
	implements QueryField
{
// ---------------------------- Public ----------------------------

	public QueryFieldImpl(String name, String qualifiedName, int sqlType, long sqlSize,
						  int sqlPrecision, int sqlScale, int group)
	{
		m_name = name;
		m_strQualifiedName = qualifiedName;
		m_sqlType = sqlType;
		m_sqlSize = sqlSize;
		m_sqlPrecision = sqlPrecision;
		m_sqlScale = sqlScale;
		m_group = group;
	}

	protected QueryFieldImpl(QueryFieldImpl src, CopyInfo copyInfo)
	{
		super(src, copyInfo);
	}

	/**
	 * Makes a field name usable as a name in the book: each character that a defined name
	 * cannot hold becomes '_'.
	 */
	public static String makeValidField(BookImpl book, String proposedField)
	{
		// A null proposal gives null without reading the book; otherwise the name is checked
		// against the book's group.
		return proposedField == null ? null : DefinedName.makeValidName(book.getGroup(), proposedField);
	}

	/**
	 * The field type (one of QueryMetaData's kType values) of an SQL type. An SQL type that has
	 * none is read as text.
	 */
	public static int getType(int sqlType)
	{
		// For example, Types.SMALLINT gives kTypeShort and Types.NUMERIC gives kTypeDouble, while
		// any type not listed here, such as Types.VARCHAR or Types.CHAR, falls to default and
		// gives kTypeText.
		switch (sqlType)
		{
			case Types.TINYINT:
			case Types.SMALLINT:
				return QueryMetaData.kTypeShort;
			case Types.INTEGER:
				return QueryMetaData.kTypeInt;
			case Types.BIGINT:
				return QueryMetaData.kTypeLong;
			case Types.REAL:
				return QueryMetaData.kTypeFloat;
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.DECIMAL:
			case Types.NUMERIC:
				return QueryMetaData.kTypeDouble;
			case Types.BIT:
			case Types.BOOLEAN:
				return QueryMetaData.kTypeBoolean;
			case Types.LONGVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.CLOB:
			case Types.NCLOB:
				return QueryMetaData.kTypeLongText;
			case Types.DATE:
				return QueryMetaData.kTypeDate;
			case Types.TIME:
				return QueryMetaData.kTypeTime;
			case Types.TIMESTAMP:
				return QueryMetaData.kTypeTimeStamp;
			case Types.NULL:
				return QueryMetaData.kTypeNull;
			default:
				return QueryMetaData.kTypeText;
		}
	}

// ---------------------------- QueryField ----------------------------

	public String getName()
	{
		return m_name;
	}

	public String getQualifiedName()
	{
		return m_strQualifiedName;
	}

	public int getGroup()
	{
		return m_group;
	}

	/**
	 * The group is the only value that can be changed after construction without a full
	 * sharedCopy.
	 */
	public void setGroup(int group)
	{
		m_group = group;
	}

	public int getType()
	{
		// Derived on every call, so it always agrees with the current SQL type.
		return getType(m_sqlType);
	}

	public int getSQLType()
	{
		return m_sqlType;
	}

	public long getSQLSize()
	{
		return m_sqlSize;
	}

	public int getSQLPrecision()
	{
		return m_sqlPrecision;
	}

	public int getSQLScale()
	{
		return m_sqlScale;
	}

// ---------------------------- SharedObj ----------------------------

	public Mutable sharedNewInstance(CopyInfo copyInfo)
	{
		return new QueryFieldImpl(this, copyInfo);
	}

	public void sharedCopy(Const src, CopyInfo copyInfo)
	{
		// The source must be a QueryFieldImpl, or the cast throws ClassCastException.
		final QueryFieldImpl other = (QueryFieldImpl)src;
		m_name = other.m_name;
		m_strQualifiedName = other.m_strQualifiedName;
		m_sqlType = other.m_sqlType;
		m_sqlSize = other.m_sqlSize;
		m_sqlPrecision = other.m_sqlPrecision;
		m_sqlScale = other.m_sqlScale;
		m_group = other.m_group;
		// The superclass copy runs only after every field of this class has been copied.
		super.sharedCopy(src, copyInfo);
	}

// ---------------------------- Attributes ----------------------------

	private String m_name;
	private String m_strQualifiedName;
	private int m_sqlType;
	private long m_sqlSize;
	private int m_sqlPrecision;
	private int m_sqlScale;
	/**
	 * The group index, or QueryMetaData.kNoGroup when the field belongs to no group.
	 */
	private int m_group;
}
