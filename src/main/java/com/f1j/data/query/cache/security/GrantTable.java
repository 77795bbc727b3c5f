/*
 * Represents one database table of grant ids for a single grant-expression field set, and serves
 * as the builder factory for that table. The public constructor asks the SQL namespace for a
 * unique table name, flagged global when the field set is null or empty, and gets its table client
 * from the security client. InsertionRow writes a data row with an assigned grant id,
 * GrantIdSelector picks GrantIds bound to this instance, InsertTransaction supplies names and a
 * connection to its base class, and the read-only sorting models describe the indexes createTable
 * builds.
 */
package com.f1j.data.query.cache.security;

import com.obvivio.data.jdbc.JdbcDatabase;
import com.obvivio.data.sql.SqlName;
import com.obvivio.util.Collections;
import com.f1j.data.GrantExpressionImpl;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.DecoratedQueryMetaData;
import com.f1j.data.query.ESortType;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.Row;
import com.f1j.data.query.cache.Builder;
import com.f1j.data.query.cache.JdbcRowCache;
import com.f1j.util.F1Exception;
import com.f1j.util.SharedObj;

import java.sql.SQLException;

public class GrantTable implements JdbcRowCache.BuilderFactory
{

    /**
     * Builds metadata for grant-id rows by delegating to the enclosing table's MetadataFactory;
     * the no-argument createQueryMetaData decorates the field-subset metadata with the grant id
     * field, while createGrantIdQueryMetaData describes the grant id field alone.
     */
    class GrantIdQueryMetaDataFactory
    {
        QueryMetaData createQueryMetaData()
        {

            return createQueryMetaData(m_metadataFactory.createQueryMetaDataSubset(), m_metadataFactory.createGrantIdMetadataField());
        }

        QueryMetaData createQueryMetaDataSubset()
        {
            return m_metadataFactory.createQueryMetaDataSubset();
        }

        QueryMetaData getFieldsetQueryMetaData()
        {
            return m_metadataFactory.getFieldsetQueryMetaData();
        }

        QueryMetaData createGrantIdQueryMetaData()
        {
            return createQueryMetaData(m_metadataFactory.createGrantIdMetadataField());
        }

        QueryMetaData createQueryMetaData(QueryMetaData parent, DataQueryImpl.MetadataField associatedSecurityIdMetaDataField)
        {
            return new DecoratedQueryMetaData(parent, createQueryMetaData(associatedSecurityIdMetaDataField));
        }

        QueryMetaData createQueryMetaData(DataQueryImpl.MetadataField associatedSecurityIdMetaDataField)
        {
            return DecoratedQueryMetaData.createQueryMetaData(associatedSecurityIdMetaDataField);
        }
    }

    /**
     * Pairs a data row with a grant id for insertion; insert sets the id before handing the
     * GrantIdRow to the table client, and close closes the whole table client rather than just
     * this row.
     */
    class InsertionRow
    {
        public InsertionRow(Row row)
        {
            m_row = new GrantIdRow(row, new GrantIdQueryMetaDataFactory());
        }

        QueryMetaData getQueryMetaData()
        {
            return m_row.getMetaData();
        }

        GrantIdRow getGrantIdRow()
        {
            return m_row;
        }

        void insert(String assignedGrantId) throws SQLException, F1Exception
        {
            m_row.setGrantId(assignedGrantId);
            getTableClient().insert(m_row);
        }

        void close() throws F1Exception
        {
            GrantTable.this.close();
        }

        private final GrantIdRow m_row;
    }

    class GrantIdSelector implements Collections.Selector
    {
        public boolean select(Object o)
        {
            GrantId grantId = (GrantId) o;
            // Matches by identity, so a GrantId belongs here only if it refers to this exact
            // GrantTable instance.
            return (grantId.getTable() == GrantTable.this);
        }
    }

    class InsertTransaction extends com.f1j.data.query.cache.security.InsertTransaction
    {

        public InsertTransaction() throws SQLException
        {
                // create() runs in the constructor body, after this class's FUNCTION_NAME field
                // has been initialized.
                create();
        }

        public SqlName getAssignee()
        {
            return getSqlNamespace().getSecurityIdColumnName();
        }

        public SqlName getSchemaName() throws SQLException
        {
            return getDataSchemaName();
        }

        public SqlName getStoredTableName() throws SQLException
        {
            return getSecurityClient().getUserClient().getStoredTableName();
        }

        public SqlName getTableName()
        {
            return GrantTable.this.getTableName();
        }

        public java.util.Iterator getFieldNames()
        {
            return getFieldSet().getFields();
        }

        public JdbcDatabase.Connection getConnection() throws SQLException
        {
            return getSecurityClient().getUserClient().getBuilder().getConnection();
        }

        /**
         * The bound function is named grant_id and takes as its parameter a GrantIdRow built with
         * a fresh metadata factory.
         */
        protected BoundFunction createBoundFunction() throws SQLException
        {
            final GrantIdQueryMetaDataFactory factory = new GrantIdQueryMetaDataFactory();
            final GrantIdRow parameter = new GrantIdRow(factory);
            return new BoundFunction(getConnection(), FUNCTION_NAME, parameter);
        }

        private final SqlName FUNCTION_NAME = new SqlName("grant_id");
    }

    /**
     * Read-only sorting description: every mutator throws UnsupportedOperationException, so
     * subclasses supply only counts, keys and lookups.
     */
    private abstract class SortingModelInfoAdapter extends SharedObj implements com.f1j.data.query.SortingModelInfo
    {
        public void get(com.f1j.data.query.SortingModelInfo info)
        {
            throw new UnsupportedOperationException();
        }


        public void set(com.f1j.data.query.SortingModelInfo info)
        {
            throw new UnsupportedOperationException();
        }


        public void add(com.f1j.data.query.SortingModelInfo info)
        {
            throw new UnsupportedOperationException();
        }


        public com.f1j.data.query.SortingModelInfo.SortInfo add(String key, ESortType sortType)
        {
            throw new UnsupportedOperationException();
        }


        public com.f1j.data.query.SortingModelInfo.SortInfo add(com.f1j.data.query.SortingModelInfo.SortInfo sortInfo)
        {
            throw new UnsupportedOperationException();
        }


        public void removeSortKey(String key)
        {
            throw new UnsupportedOperationException();
        }


        public void clear()
        {
            throw new UnsupportedOperationException();
        }



        /**
         * Sort entries that cannot be changed and always sort ascending.
         */
        protected abstract class SortInfoAdapter extends SharedObj implements com.f1j.data.query.SortingModelInfo.SortInfo
        {
            public void get(com.f1j.data.query.SortingModelInfo.SortInfo info)
            {
                throw new UnsupportedOperationException();
            }

            public void set(com.f1j.data.query.SortingModelInfo.SortInfo info)
            {
                throw new UnsupportedOperationException();
            }


            public void setKey(String key)
            {
                throw new UnsupportedOperationException();
            }


            public void setSortType(ESortType sortType)
            {
                throw new UnsupportedOperationException();
            }


            public ESortType getSortType()
            {
                return ESortType.Ascending;
            }
        }
    }

    /**
     * Sorts by each field of the field set in order, one sort key per field.
     */
    private final class SortingModelInfo extends SortingModelInfoAdapter
    {
        public int getSortCount()
        {
            return getFieldSet().getSize();
        }

        public com.f1j.data.query.SortingModelInfo.SortInfo getSortInfo(int i)
        {
            return new SortInfo(i);
        }

        /**
         * Searches from the last field down and returns -1 when nothing matches: for fields [a,
         * b], key a checks index 1 and then matches at 0, while key z runs i down to -1.
         */
        public int findSortKey(String key)
        {
            int i = getSortCount();
            while (--i >= 0 && !getFieldSet().get(i).equals(key))
                continue;
            return i;
        }

        private final class SortInfo extends SortingModelInfoAdapter.SortInfoAdapter
        {
            SortInfo(int index)
            {
                m_index = index;
            }

            public String getKey()
            {
                return getFieldSet().get(m_index);
            }

            private int m_index;
        }
    }

    /**
     * Single-key sort on the unqualified security id column, used for the grant id index.
     */
    private final class SortingModelInfoEx extends SortingModelInfoAdapter
    {
        public int getSortCount()
        {
            return 1;
        }

        public com.f1j.data.query.SortingModelInfo.SortInfo getSortInfo(int i)
        {
            assert i == 0;
            return m_grantIdSortInfo;
        }

        public int findSortKey(String sortKey)
        {
            // Only the grant id key exists, so every key is taken to be it and index 0 is
            // returned.
            assert sortKey.equals(m_grantIdSortInfo.getKey());
            return 0;
        }

        private final class GrantIdSortInfo extends SortingModelInfoAdapter.SortInfoAdapter
        {
           public  String getKey()
            {
                return getSecurityIdColumnName(false).getIdentifier();
            }
        }

        private final GrantIdSortInfo m_grantIdSortInfo = new GrantIdSortInfo();
    }

    /**
     * A null or empty field set means the grant applies without restriction.
     */
    private static boolean isGlobalGrantId(GrantExpressionImpl.FieldSet metdata)
    {
        return (metdata == null) || (0 == metdata.getSize());
    }

    public GrantTable(SecurityModel securityModel, GrantExpressionImpl.FieldSet metadata)
    {
        this(securityModel, metadata, securityModel.getSqlNamespace().createUniqueGrantTableName(isGlobalGrantId(metadata)), null);
    }

    /**
     * A supplied table client is used as is; with null one is created through the security model,
     * which is why m_securityModel is assigned first.
     */
    protected GrantTable(SecurityModel securityModel, GrantExpressionImpl.FieldSet metadata, SqlName tableName, JdbcRowCache.Storage.TableClient buildContext)
    {
        m_securityModel = securityModel;
        m_metadataFactory = new MetadataFactory(this, tableName, metadata);
        m_tableClient = buildContext != null ? buildContext : createTableClient();
    }

    SecurityModel getSecurityModel()
    {
        return m_securityModel;
    }

    public QueryMetaData getQueryMetaData()
    {
        return null;
    }

    QueryMetaData getFieldsetQueryMetaData()
    {
        return m_metadataFactory.getFieldsetQueryMetaData();
    }

    boolean isRestricted()
    {
        // Restricted tables carry field-set columns; an empty field set, the wild card case, makes
        // the table unrestricted.
        return getFieldSet().getSize() != 0;
    }

    SqlName getTableName()
    {
        return m_metadataFactory.getTableName();
    }

    SqlName getStoredTableName() throws SQLException
    {
        return getSecurityClient().getUserClient().getStoredTableName();
    }

    SqlName getQualifiedTableName() throws SQLException
    {
        return getDataSchemaName().qualify(getTableName());
    }

    SqlName getDataSchemaName() throws SQLException
    {
        return getSqlNamespace().getDataSchemaName();
    }

    GrantExpressionImpl.FieldSet getFieldSet()
    {
        return m_metadataFactory.getFieldSet();
    }

    protected SqlNamespace getSqlNamespace()
    {
        return getSecurityModel().getSqlNamespace();
    }

    JdbcRowCache.Storage.TableClient getTableClient()
    {
        return m_tableClient;
    }

    JdbcRowCache.Storage.SecurityClient getSecurityClient()
    {
        return getSecurityModel().getSecurityClient();
    }

    JdbcRowCache.Storage.TableClient createTableClient()
    {
        return getSecurityClient().createSubClient(this);
    }

    SqlName getSecurityIdColumnName(boolean isQualifiedName)
    {
        // With isQualifiedName the column is prefixed with this table's name.
        SqlName columnName = getSqlNamespace().getSecurityIdColumnName();
        if (isQualifiedName)
            columnName = getTableName().qualify(columnName);
        return columnName;
    }

    /**
     * Restricted tables get three indexes before validation: a persistent one on the user's stored
     * table and one on this table, both on the field-set columns, plus one on the grant id column.
     */
    void createTable() throws SQLException, F1Exception
    {
        getTableClient().createTable();

        // The wild card table does NOT require these indexes.
        if (isRestricted())
        {
            getSecurityClient().getUserClient().createPersistentIndex(new SortingModelInfo());
            getTableClient().createIndex(new SortingModelInfo());
            getTableClient().createIndex(new SortingModelInfoEx());
            getTableClient().validateIndex();
        }
    }

    void close() throws F1Exception
    {
        getTableClient().close();
    }

    /**
     * Reflects the table client into the schema context before dropping; the schema's existence is
     * checked only when assertions are enabled.
     */
    public void dropTable() throws SQLException, F1Exception
    {
        assert getTableClient().getSchemaContext().exists() : "The ac_data schema should already exist";
        getTableClient().getSchemaContext().reflectBuilder(getTableClient());
        getTableClient().dropTable();
    }

    InsertionRow createInsertionRow(Row dataRow)
    {
       return new InsertionRow(dataRow);
    }

    public Builder createBuilder()
    {
        return m_metadataFactory.createBuilder();
    }

    private final SecurityModel m_securityModel;
    private final JdbcRowCache.Storage.TableClient m_tableClient;
    private final MetadataFactory m_metadataFactory;
}
