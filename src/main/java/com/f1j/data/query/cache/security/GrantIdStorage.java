/*
 * Collects the distinct combinations of grant-expression field values seen while a query's rows
 * stream past, then creates and inserts GrantId entries for each combination once the stream ends.
 * getRowListener wraps the caller's listener in a CachingRowListener, which forwards every event
 * to it first, builds one FieldSetInfo per field set on the first row and caches value tuples in
 * them. At onEnd the combinations come from those in-memory caches or, once the entry limit was
 * passed, from a SELECT DISTINCT over the stored data table. The tables model's onBegin and onEnd
 * bracket the whole pass.
 */
package com.f1j.data.query.cache.security;

import com.obvivio.data.sql.SqlName;
import com.obvivio.util.Collections;
import com.f1j.data.GrantExpressionImpl;
import com.f1j.data.query.QueryField;
import com.f1j.data.query.QueryGroup;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.QueryMetaDataImpl;
import com.f1j.data.query.Row;
import com.f1j.data.query.RowListener;
import com.f1j.data.query.SharedRow;
import com.f1j.data.query.cache.JdbcRowCache;
import com.f1j.data.query.cache.ResultSetAdapter;
import com.f1j.util.F1Exception;
import com.f1j.util.StringHelpers;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class GrantIdStorage
{
    /**
     * Hands out a fresh Logger per call; it is used only to record failures while closing JDBC
     * resources.
     */
    private static Logger getLogger()
    {
        return new Logger();
    }

    public GrantIdStorage(GrantTablesModel tablesModel)
    {
        m_tablesModel = tablesModel;
    }

    /**
     * The returned listener keeps per-pass state, so one instance serves one stream of onRow calls
     * ended by onEnd; a null default listener is allowed because every forward to it is
     * null-checked.
     */
    RowListener getRowListener(RowListener defaultRowListener)
    {
        return new CachingRowListener(defaultRowListener);
    }

    private SecurityModel getSecurityModel()
    {
        return m_tablesModel.getSecurityModel();
    }

    private JdbcRowCache.Storage.UserClient getUserClient()
    {
        return getSecurityModel().getSecurityClient().getUserClient();
    }

    private Connection getConnection() throws SQLException
    {
        return getUserClient().getBuilder().getConnection().getOpenConnection();
    }

    private GrantExpressionImpl getGrantExpression()
    {
        return getSecurityModel().getGrantExpression();
    }

    private Iterator getGrantIdIterator(Collections.Selector each)
    {
        return m_tablesModel.getGrantIdIterator(each);
    }

    /**
     * Builds SELECT DISTINCT over the field set's columns, converted to SQL identifiers and joined
     * as a comma-separated list, from the user client's stored table qualified with the data
     * schema name.
     */
    private String getSelectDistinctSqlForFieldSet(GrantExpressionImpl.FieldSet fieldSet) throws SQLException
    {
        String fieldNamesAsCsv = StringHelpers.asCsvString(SqlName
            .convertStringNamesToIdentifiers(fieldSet.getFields()));

        SqlName storedTableName = getSecurityModel().getSqlNamespace().getDataSchemaName().qualify(
            getUserClient().getStoredTableName());

        String sql = "SELECT DISTINCT " + fieldNamesAsCsv + " FROM " + storedTableName;

        return sql;
    }

    /**
     * Points the selected GrantIds at sharedRow: with a field set only those its
     * FieldSetGrantIdSelector accepts, with null every GrantId, which is how onEnd detaches all of
     * them by passing null for both arguments.
     */
    private void setSharedRow(SharedRow sharedRow, GrantExpressionImpl.FieldSet fieldSet)
    {
        Collections.Selector each = fieldSet != null ? (Collections.Selector) new FieldSetGrantIdSelector(fieldSet) : Collections.Selector.SELECT_ALL;
        Iterator grantIds = getGrantIdIterator(each);

        while (grantIds.hasNext())
        {
            GrantId grantId = (GrantId) grantIds.next();
            grantId.setRow(sharedRow);
        }
    }

    /**
     * Inserts each GrantId the selector accepts; an SQLException from the iterator or an insert is
     * passed to the tables model's throwF1Exception, and the catch sits outside the loop, so later
     * GrantIds in this call are not inserted.
     */
    private void insertGrantIdValues(Collections.Selector each) throws F1Exception
    {
        try
        {
            Iterator grantIds = getGrantIdIterator(each);

            while (grantIds.hasNext())
            {
                ((GrantId) grantIds.next()).insert();
            }
        }
        catch (SQLException sqle)
        {
            m_tablesModel.throwF1Exception(sqle);
        }
    }

    private final GrantTablesModel m_tablesModel;

    /**
     * Wraps a RowListener to track distinct field-set values while rows arrive; m_fieldSetInfos
     * doubles as the first-row marker and is reset at onEnd so the next stream starts over.
     */
    private class CachingRowListener implements RowListener
    {
        public CachingRowListener(RowListener defaultRowListener)
        {
            m_defaultRowListener = defaultRowListener;
        }

        /**
         * Calls onBegin at most once per pass; the flag is set only after onBegin returns, so a
         * failed onBegin leaves it false and endTablesModel will then not call onEnd.
         */
        private void beginTablesModel() throws F1Exception
        {
            if (!m_tablesModelOnBeginCalled)
            {
                try
                {
                    m_tablesModel.onBegin();
                    m_tablesModelOnBeginCalled = true;
                }
                catch (SQLException sqle)
                {
                    m_tablesModel.throwF1Exception(sqle);
                }
            }
        }

        /**
         * Clears the flag before calling onEnd, so even if onEnd fails a later pass calls onBegin
         * again.
         */
        private void endTablesModel() throws F1Exception
        {
            if (m_tablesModelOnBeginCalled)
            {
                m_tablesModelOnBeginCalled = false;
                try
                {
                    m_tablesModel.onEnd();
                }
                catch (SQLException sqle)
                {
                    m_tablesModel.throwF1Exception(sqle);
                }
            }
        }

        /**
         * Creates one FieldSetInfo per field set of the grant expression, resolving field
         * positions against the first row's metadata; later rows are read with those same
         * positions.
         */
        private void createFieldSetInfos(QueryMetaData metadata)
        {
            m_fieldSetInfos = new ArrayList();

            Iterator fieldSets = getGrantExpression().getFieldSets();
            while (fieldSets.hasNext())
            {
                GrantExpressionImpl.FieldSet fieldSet = (GrantExpressionImpl.FieldSet) fieldSets.next();
                FieldSetInfo fieldSetInfo = new FieldSetInfo(fieldSet, metadata);
                m_fieldSetInfos.add(fieldSetInfo);
            }
        }

        /**
         * Drops every cache by nulling its value set; cacheValues must not run afterwards, which
         * exceededLimit ensures because the count only grows.
         */
        private void clearCachedFieldValues()
        {
            Iterator fieldSetInfos = m_fieldSetInfos.iterator();
            while (fieldSetInfos.hasNext())
            {
                FieldSetInfo fieldSetInfo = (FieldSetInfo) fieldSetInfos.next();
                fieldSetInfo.clearCachedValues();
            }
        }

        /**
         * A limit of 0 counts as exceeded from the start, a negative limit such as the default -1
         * disables the check, and otherwise it trips once the count passes the limit: with a limit
         * of 3, the fourth distinct tuple makes 4 > 3 true.
         */
        private boolean exceededLimit()
        {
            return m_maxNumberOfEntriesStored == 0
                || (m_maxNumberOfEntriesStored >= 0 && m_numberOfEntriesStored > m_maxNumberOfEntriesStored);
        }

        public void onRow(Row row) throws F1Exception
        {
            // The default listener sees the row first, so caching never hides a row from it.
            if (m_defaultRowListener != null)
                m_defaultRowListener.onRow(row);

            // First row of the pass: begin the tables model and size the caches from this row's
            // metadata.
            if (null == m_fieldSetInfos)
            {
                beginTablesModel();
                createFieldSetInfos(row.getMetaData());
            }

            // Once over the limit the caches are null, so return before touching them.
            if (exceededLimit())
                return;

            for (int i = 0; i < m_fieldSetInfos.size(); i++)
            {
                FieldSetInfo fieldSetInfo = (FieldSetInfo) m_fieldSetInfos.get(i);

                // Only values not seen before count towards the limit.
                if (fieldSetInfo.cacheValues(row))
                {
                    ++m_numberOfEntriesStored;

                    // Crossing the limit abandons in-memory caching for all field sets, since
                    // onEnd will then read the distinct values from the database instead.
                    if (exceededLimit())
                    {
                        clearCachedFieldValues();
                        return;
                    }
                }
            }
        }

        /**
         * The finally block always runs, so GrantIds lose their shared row, every field set gets
         * onEnd and the tables model is ended even when generation throws.
         */
        public void onEnd() throws F1Exception
        {
            try
            {
                if (m_defaultRowListener != null)
                    m_defaultRowListener.onEnd();

                if (null == m_fieldSetInfos)
                {
                    // This means that we've never had any column results. That means we shouldn't
                    // bother trying to generate the GrantId indexes from the unique values. Just
                    // make sure that the callbacks are made, because the table model might be expecting
                    // them.
                    beginTablesModel();
                }
                else
                {
                    // The limit decides the source: past it the caches were cleared and only the
                    // database can supply the distinct values.
                    if (exceededLimit())
                        generateAndInsertGrantIdsFromDataTables();
                    else
                        generateAndInsertGrantIdsFromUniqueValueCaches();
                }
            }
            finally
            {
                // Resetting to null makes the next onRow start a fresh pass with new caches.
                m_fieldSetInfos = null;
                setSharedRow(null, null);

                Iterator fieldSets = getGrantExpression().getFieldSets();
                while (fieldSets.hasNext())
                {
                    GrantExpressionImpl.FieldSet fieldSet = (GrantExpressionImpl.FieldSet) fieldSets.next();
                    fieldSet.onEnd();
                }

                endTablesModel();
            }
        }

        private void generateAndInsertGrantIdsFromDataTables() throws F1Exception
        {
            // We've exceeded the storage capacity. We need to do a SELECT DISTINCT on the table
            // to get the distinct entries.
            Iterator fieldSetInfos = m_fieldSetInfos.iterator();
            while (fieldSetInfos.hasNext())
            {
                FieldSetInfo fieldSetInfo = (FieldSetInfo) fieldSetInfos.next();
                GrantExpressionImpl.FieldSet fieldSet = fieldSetInfo.getFieldSet();
                FieldSetGrantIdSelector each = new FieldSetGrantIdSelector(fieldSet);
                // An empty field set is the global one: it has no columns to select, so it gets
                // one empty shared row, a single onRow(null) and one insertion.
                if (fieldSet.getSize() == 0)
                {
                    setSharedRow(new SharedRow(), fieldSet);

                    // This is the global field set. Just call onRow() for this field set.
                    fieldSet.onRow(null);
                    insertGrantIdValues(each);
                }
                else
                {
                    Statement statement = null;
                    ResultSet resultSet = null;

                    try
                    {
                        String sql = getSelectDistinctSqlForFieldSet(fieldSet);

                        Connection connection = getConnection();

                        // One SharedRow is reused for all result rows; it is bound to the GrantIds
                        // on the first row only, and each later sharedRow.onRow updates the object
                        // they already reference.
                        SharedRow sharedRow = new SharedRow();
                        boolean isFirst = true;

                        statement = connection.createStatement();
                        boolean doesReturnResultSet = statement.execute(sql);
                        // A SELECT should report a result set; this is checked only when
                        // assertions are enabled.
                        assert doesReturnResultSet;
                        resultSet = statement.getResultSet();

                        // Reads the result set through the field set's reduced metadata, whose
                        // columns follow the same order as the SELECT DISTINCT list.
                        ResultSetAdapter resultSetAdapter = new ResultSetAdapter(fieldSetInfo.getMetadata(), resultSet);

                        while (resultSet.next())
                        {
                            Row row = resultSetAdapter.getRow();
                            sharedRow.onRow(row);

                            if (isFirst)
                            {
                                setSharedRow(sharedRow, fieldSet);
                                isFirst = false;
                            }

                            // Order matters: the shared row and field set must hold the current
                            // values before insertGrantIdValues runs.
                            fieldSet.onRow(row);
                            insertGrantIdValues(each);
                        }
                    }
                    catch (SQLException sqle)
                    {
                        // Here the SQLException is wrapped directly in an F1Exception rather than
                        // passed to the tables model.
                        throw new F1Exception(sqle);
                    }
                    finally
                    {
                        // Close failures are only logged, so they cannot replace an exception
                        // already thrown from the try block.
                        if (resultSet != null)
                            try
                            {
                                resultSet.close();
                            }
                            catch (SQLException sqle)
                            {
                                getLogger().logException(sqle);
                            }

                        if (statement != null)
                            try
                            {
                                statement.close();
                            }
                            catch (SQLException sqle)
                            {
                                getLogger().logException(sqle);
                            }
                    }
                }
            }
        }

        private void generateAndInsertGrantIdsFromUniqueValueCaches() throws F1Exception
        {
            // We have not exceeded the storage capacity. All we need to do is generate
            // GrantId's for each of the column values we've encountered.
            Iterator fieldSetInfos = m_fieldSetInfos.iterator();
            while (fieldSetInfos.hasNext())
            {
                FieldSetInfo fieldSetInfo = (FieldSetInfo) fieldSetInfos.next();
                fieldSetInfo.generateAndInsertGrantIds();
            }
        }

        private RowListener m_defaultRowListener;
        private List m_fieldSetInfos = null;
        private long m_numberOfEntriesStored = 0;
        private long m_maxNumberOfEntriesStored = -1;
        private boolean m_tablesModelOnBeginCalled = false;
    }

    /**
     * Per-field-set cache: the positions of the set's fields in the query row, the distinct value
     * tuples seen so far, and metadata describing just those fields in field-set order.
     */
    private class FieldSetInfo
    {
        public FieldSetInfo(GrantExpressionImpl.FieldSet fieldSet, QueryMetaData metadata)
        {
            m_fieldSet = fieldSet;
            m_fieldValueSet = new HashSet();
            m_fieldIndexes = getFieldIndexes(fieldSet, metadata);
            m_metadata = createMetadata(metadata);
        }

        public GrantExpressionImpl.FieldSet getFieldSet()
        {
            return m_fieldSet;
        }

        public QueryMetaData getMetadata()
        {
            return m_metadata;
        }

        public void clearCachedValues()
        {
            m_fieldValueSet = null;
        }

        /**
         * Copies the field-set values into a list and adds it to the HashSet; lists compare
         * element by element, so a repeated combination returns false and is not counted. For
         * fields at indexes 3 and 1, two rows holding east and sales there both yield [east,
         * sales], and only the first returns true. A field set with no fields yields an empty
         * list, stored once.
         */
        public boolean cacheValues(Row row) throws F1Exception
        {
            List fieldValues = new ArrayList(m_fieldIndexes.length);
            for (int i = 0; i < m_fieldIndexes.length; ++i)
                fieldValues.add(row.getFieldValue(m_fieldIndexes[i]));

            return m_fieldValueSet.add(fieldValues);
        }

        /**
         * Replays each cached tuple through one reused ListRow and SharedRow, binding the shared
         * row to the matching GrantIds on the first tuple and inserting once per tuple, in no
         * particular HashSet order; a global field set whose cache holds only the empty list
         * therefore inserts once.
         */
        public void generateAndInsertGrantIds() throws F1Exception
        {
            Collections.Selector each = new FieldSetGrantIdSelector(m_fieldSet);

            ListRow callbackRow = new ListRow(m_metadata);
            SharedRow sharedRow = new SharedRow();
            boolean isFirst = true;

            Iterator fieldValues = m_fieldValueSet.iterator();
            while (fieldValues.hasNext())
            {
                callbackRow.m_fields = (List) fieldValues.next();

                sharedRow.onRow(callbackRow);

                if (isFirst)
                {
                    setSharedRow(sharedRow, m_fieldSet);
                    isFirst = false;
                }

                m_fieldSet.onRow(callbackRow);
                insertGrantIdValues(each);
            }
        }

        /**
         * The result array is sized by getSize, so the iterator is expected to yield exactly that
         * many names.
         */
        private int[] getFieldIndexes(GrantExpressionImpl.FieldSet fieldSet, QueryMetaData metadata)
        {
            int[] fieldIndexes = new int[fieldSet.getSize()];

            int j = 0;
            Iterator fieldNames = fieldSet.getFields();
            while (fieldNames.hasNext())
            {
                String fieldName = (String) fieldNames.next();
                int fieldIndex = metadata.findFieldName(fieldName);

                // assert since we already validated the fields prior to this.
                assert fieldIndex >= 0;
                fieldIndexes[j++] = fieldIndex;
            }

            return fieldIndexes;
        }

        /**
         * Picks the query fields at m_fieldIndexes, so column i of the new metadata is field i of
         * the field set, with no groups; it must run after m_fieldIndexes is set, as the
         * constructor does.
         */
        private QueryMetaData createMetadata(QueryMetaData metadata)
        {
            QueryField[] queryFields = metadata.getFields();
            QueryField[] fields = new QueryField[m_fieldIndexes.length];
            for (int i = 0; i < m_fieldIndexes.length; ++i)
                fields[i] = queryFields[m_fieldIndexes[i]];

            QueryGroup[] groups = {};

            QueryMetaData result = new QueryMetaDataImpl(fields, groups);

            return result;
        }

        private GrantExpressionImpl.FieldSet m_fieldSet;
        private int[] m_fieldIndexes;
        private Set m_fieldValueSet;
        private QueryMetaData m_metadata;
    }
}
