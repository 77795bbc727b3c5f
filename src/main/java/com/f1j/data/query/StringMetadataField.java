package com.f1j.data.query;

import com.obvivio.data.sql.SqlName;

import java.sql.Types;

/**
 * Metadata of a text field of an SQL table that no group uses, with the default size, precision
 * and scale of stored fields. Its names are the SQL identifiers of the column.
 */
public class StringMetadataField extends DataQueryImpl.MetadataField
{
    public StringMetadataField(SqlName qualifiedName, SqlName name)
    {
        super(qualifiedName.getIdentifier(), name.getIdentifier(), QueryMetaData.kTypeText, QueryMetaData.kNoGroup,
              Types.VARCHAR, 32672, 31, 10);
    }
}
