package com.f1j.data.query;

import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * The fields of a metadata followed by those of a decoration, such as the calculated fields of a
 * query. The groups are those of the decorated metadata. A query whose metadata is not known yet,
 * as before it has run, decorates null: its metadata holds the decoration's fields alone.
 */
public class DecoratedQueryMetaData extends QueryMetaDataImpl
{
	public DecoratedQueryMetaData(QueryMetaData decorated, QueryMetaData decoration)
	{
		super(concat(decorated == null ? null : decorated.getFields(), decoration.getFields()),
			  decorated == null ? new QueryGroup[0] : decorated.getGroups());
	}

	protected DecoratedQueryMetaData(DecoratedQueryMetaData source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}

	public Mutable sharedNewInstance(CopyInfo copyInfo)
	{
		return new DecoratedQueryMetaData(this, copyInfo);
	}

	// Metadata of the one given field and no groups.
	public static QueryMetaData createQueryMetaData(QueryField field)
	{
		return new QueryMetaDataImpl(new QueryField[] { field }, new QueryGroup[0]);
	}

	private static QueryField[] concat(QueryField[] fields, QueryField[] more)
	{
		if (fields == null)
			return more;
		if (more == null)
			return fields;
		final QueryField[] result = new QueryField[fields.length + more.length];
		System.arraycopy(fields, 0, result, 0, fields.length);
		System.arraycopy(more, 0, result, fields.length, more.length);
		return result;
	}
}
