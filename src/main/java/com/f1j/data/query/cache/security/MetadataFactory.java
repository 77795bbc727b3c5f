/*
 * Derives query metadata for one GrantTable: the security client's fields that a field set names,
 * plus a string grant-id field. The field subset is built once and cached. createBuilder returns a
 * cache Builder that uses this table name and prefers the grant table's own metadata, falling back
 * to the derived metadata.
 */
package com.f1j.data.query.cache.security;

import com.obvivio.data.sql.SqlName;
import com.f1j.data.GrantExpressionImpl;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.QueryField;
import com.f1j.data.query.QueryGroup;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.QueryMetaDataImpl;
import com.f1j.data.query.StringMetadataField;
import com.f1j.data.query.cache.Builder;

class MetadataFactory
{
    MetadataFactory( GrantTable owner, SqlName tableName,
        GrantExpressionImpl.FieldSet fieldSet )
    {
        m_grantTable = owner;
        m_tableName = tableName;
        m_fieldSet = fieldSet;
    }

    SqlName getTableName()
    {
        return m_tableName;
    }

    /**
     * @return the fieldSet
     */
    GrantExpressionImpl.FieldSet getFieldSet()
    {
        return m_fieldSet;
    }

    DataQueryImpl.MetadataField createGrantIdMetadataField()
    {
        // Built from the grant table's security id column name, asked for once with true and once
        // with false.
        return new StringMetadataField( m_grantTable
        .getSecurityIdColumnName( true ), m_grantTable
        .getSecurityIdColumnName( false ) );
    }

    QueryMetaData createQueryMetaData()
    {
        return GrantIdRow.createQueryMetaData( getFieldsetQueryMetaData(),
        createGrantIdMetadataField() );
    }

    QueryMetaData getFieldsetQueryMetaData()
    {
        // Built on first use and then reused, so later changes to the field set or the client
        // metadata are not seen.
        if ( m_queryMetaDataSubset == null )
        {
            m_queryMetaDataSubset = createQueryMetaDataSubset();
        }
        return m_queryMetaDataSubset;
    }

    QueryMetaData createQueryMetaDataSubset()
    {
        int size = getFieldSet().getSize();
        QueryField queryFields[] = new QueryField[ size ];
        QueryField allQueryFields[] = m_grantTable.getSecurityClient()
        .getQueryMetaData().getFields();
        for ( int i = 0; i < queryFields.length; i++ )
        {
            // Each field-set name is looked up by position in the client's metadata; with field
            // set [b, d] and client fields [a, b, c, d] the lookups give 1 and 3, and the result
            // is [b, d] in field-set order.
            queryFields[ i ] = allQueryFields[ m_grantTable.getSecurityClient()
            .getQueryMetaData().findFieldName( getFieldSet().get( i ) ) ];
        }
        // The subset carries no groups.
        return new QueryMetaDataImpl( queryFields, new QueryGroup[ 0 ] );
    }

    com.f1j.data.query.cache.Builder createBuilder()
    {
        return new Builder( m_grantTable.getSecurityClient().getDataCache() )
        {
            public SqlName getTableName()
            {
                return MetadataFactory.this.m_tableName;
            }

            /**
             * @see com.f1j.data.query.cache.Builder
             *      #getQueryMetaData()
             */
            public QueryMetaData getQueryMetaData()
            {
                QueryMetaData queryMetaData =
                MetadataFactory.this.m_grantTable.getQueryMetaData();
                // When the grant table has no metadata, new metadata is built on every call,
                // though the field subset inside it is the cached one.
                return queryMetaData == null ?
                MetadataFactory.this.createQueryMetaData() :
                queryMetaData;
            }
        };
    }

    private final GrantTable m_grantTable;
    private final SqlName m_tableName;
    private final GrantExpressionImpl.FieldSet m_fieldSet;
    private QueryMetaData m_queryMetaDataSubset;
}
