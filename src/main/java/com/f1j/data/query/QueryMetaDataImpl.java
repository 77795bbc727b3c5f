package com.f1j.data.query;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;

/** Query Meta Data.
 * This class contains fields and groups.
 *
 * @see QueryField
 * @see QueryGroup
 *
 */
public class QueryMetaDataImpl extends QueryMetaDataBaseImpl
{
// ---------------- CopyableImpl ----------------

	protected QueryMetaDataImpl(QueryMetaDataImpl source, CopyInfo copyInfo)
	{
		// The arrays are filled in by sharedCopy, not here.
		super(source, copyInfo);
	}

	public QueryMetaDataImpl(QueryField[] fieldArray, QueryGroup[] groupArray)
	{
		m_fields = fieldArray;
		m_groups = groupArray;
	}

	protected QueryMetaDataImpl()
	{
		// No arrays: both counts report 0.
		this((QueryField[])null, (QueryGroup[])null);
	}

	public Mutable sharedNewInstance(CopyInfo copyInfo)
	{
		return new QueryMetaDataImpl(this, copyInfo);
	}

	public void sharedCopy(Const source, CopyInfo copyInfo)
	{
		QueryMetaDataImpl src = (QueryMetaDataImpl)source;

		// The arrays are cloned through copyInfo before the base class copy runs.
		m_fields = Helpers.clone(src.m_fields, copyInfo);
		m_groups = Helpers.clone(src.m_groups, copyInfo);

		super.sharedCopy(source, copyInfo);
	}

// ---------------- QueryMetaData Interface ----------------

	// Get the array of QueryFields.
	public QueryField[] getFields()
	{
		// Returns the held array itself, so changes to it show in this meta data.
		return m_fields;
	}

	// Get the array of QueryGroups.
	public QueryGroup[] getGroups()
	{
		return m_groups;
	}

	// -------------------- Fields --------------------

	// Get the number of fields.
	public int getFieldCount()
	{
		if (null == m_fields)
			return 0;
		else
			return m_fields.length;
	}

	// Get the name of the field at index \a index.
	public String getFieldName(int index)
	{
		// The index accessors do no range check; with a null array any index throws
		// NullPointerException.
		return m_fields[index].getName();
	}

	// Get the qualified name of the field at index \a index.
	public String getQualifiedFieldName(int index)
	{
		return m_fields[index].getQualifiedName();
	}

	// Get the ODA data type of the field at index \a index.
	public int getFieldType(int index)
	{
		return m_fields[index].getType();
	}

	// Get the SQL data type of the field at index \a index.
	public int getSQLFieldType(int index)
	{
		return m_fields[index].getSQLType();
	}

	// Get the SQL data size of the field at index \a index.
	public long getSQLFieldSize(int index)
	{
		return m_fields[index].getSQLSize();
	}

	// Get the SQL data precision of the field at index \a index.
	public int getSQLFieldPrecision(int index)
	{
		return m_fields[index].getSQLPrecision();
	}

	// Get the SQL data scale of the field at index \a index.
	public int getSQLFieldScale(int index)
	{
		return m_fields[index].getSQLScale();
	}

	// Get the group of the field at index \a index.
	public int getFieldGroup(int index)
	{
		return m_fields[index].getGroup();
	}

	// -------------------- Groups --------------------

	// Get the number of groups.
	public int getGroupCount()
	{
		if (m_groups == null)
			return 0;
		else
			return m_groups.length;
	}

	// Get the name of the group at index \a index.
	public String getGroupName(int index)
	{
		return m_groups[index].getName();
	}

	// Get the index of the group at index \a index.
	public int getGroupIndex(int index)
	{
		return m_groups[index].getFieldIndex();
	}

	/**
	 * Returns the first group whose field index matches, or null when there is none or there are
	 * no groups.
	 */
	public QueryGroup findGroupByFieldIndex(int fieldIndex)
	{
		if (m_groups != null && m_groups.length > 0)
		{
			for (int i = 0; i < m_groups.length; ++i)
			{
				if (fieldIndex == m_groups[i].getFieldIndex())
				{
					return m_groups[i];
				}
			}
		}
		return null;
	}

// ---------------- Attributes ----------------

	QueryField[] m_fields;
	/**
	 * Package-private, so other classes in this package can set the arrays directly.
	 */
	QueryGroup[] m_groups;
}
