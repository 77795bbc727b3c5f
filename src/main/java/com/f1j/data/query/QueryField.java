package com.f1j.data.query;

import com.f1j.util.Shared;

import java.util.ArrayList;
import java.util.Iterator;

//  A field (column) of a query's metadata.
//
//  @see QueryMetaData

public interface QueryField extends Shared
{
	// Collects the names of fields.
	public static class FieldNameCollector
	{
		// Get an iterator over the names of the given fields, in their order.
		public static Iterator collectFieldNames(QueryField[] fields)
		{
			final ArrayList names = new ArrayList(fields.length);
			for (int i = 0; i < fields.length; i++)
				names.add(fields[i].getName());
			return names.iterator();
		}
	}

	// Get the name of the field.
	public String getName();

	// Get the qualified name of the field, such as table.column.
	public String getQualifiedName();

	// Get the index of the field's group, or QueryMetaData.kNoGroup.
	public int getGroup();

	// Get the type of the field, one of QueryMetaData's kType values.
	public int getType();

	// Get the SQL type (java.sql.Types), size, precision and scale of the field.
	public int getSQLType();
	public long getSQLSize();
	public int getSQLPrecision();
	public int getSQLScale();
}
