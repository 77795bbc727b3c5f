package com.f1j.data.query.cache;

import com.obvivio.data.sql.SqlName;
import com.f1j.data.query.SortingModelInfo;
import com.f1j.data.sql.QueryMetaData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <code>IndexBuilder</code> encapsulates creation of new sorting models on a
 * query table.
 */
public class IndexBuilder {

    /**
     * IndexBuilder constructor.
     * @param index The query's <code>Index</code> to which this builder
     *              applies.
     * @param tableBuilder The <code>TableBuilder</code> for the query's table.
     * @param queryMetatData The <code>QueryMetaData</code> for the query.
     */
    IndexBuilder(CacheDatabase.Table.Index index, CacheDatabase.Table.TableBuilder tableBuilder,
                 QueryMetaData queryMetatData) {
        m_index = index;
        m_tableBuilder = tableBuilder;
    }


    /**
     * Validate that all the index sorts are correctly represented in the cache
     * table, creating additional sorting models as needed.
     * @throws SQLException
     */
    void validate() throws SQLException {

        // Create any needed indexes.
        if(m_tableBuilder.indexableTableExists()) {
            // -1 means the count of existing indexes has not been fetched yet. It is fetched once,
            // and only if there is at least one sort.
            int indexNum = -1;

            for (Iterator i = m_index.getSorts().iterator(); i.hasNext();) {
                //Avoid querying the database unless creating an index is likely.
                if (indexNum == -1 ) indexNum = getExistingIndexCount();
                SortingModelInfo sortInfo = (SortingModelInfo) i.next();
                Iterator indexColumns = getIndexColumnDescriptors(sortInfo);
                // Names continue from the existing count. With two indexes already present on a
                // table named T, the next two are $AC_index_2_T and $AC_index_3_T.
                SqlName indexName =
                    new SqlName(AC_INDEX_PREFIX
                                + indexNum
                                + '_'
                                + m_tableBuilder.getTableName().getName());
                m_tableBuilder.createIndex(indexName, indexColumns);
                indexNum++;
            }
        }
    }

    /**
     * Add a sorting model for building.
     * @param sort The model to add.
     */
    void add(SortingModelInfo sort) {
        // Only queued here; the cache table gets the index when validate() runs.
        m_index.getSorts().add(sort);
    }

    /**
     * Drop the current set of indices for building.
     * @throws SQLException
     */
    void drop() throws SQLException {
        m_tableBuilder.dropIndexes();
    }

    /**
     * PRIVATE METHODS
     */

    private Iterator getIndexColumnDescriptors(SortingModelInfo sortInfo) {
        List columns = new ArrayList();
        SortingModelInfo.Iterator i = new SortingModelInfo.Iterator(sortInfo);

        while (i.hasNext()) {
            SortingModelInfo.SortInfo details =
                (SortingModelInfo.SortInfo) i.next();
            String columnName =
                SqlName.getSqlName(details.getKey()).getIdentifier();

            // A descending key becomes its identifier followed by " DESC"; ascending keys keep the
            // bare identifier.
            if (details.getSortType().isDescending())
                columnName += " DESC";
            columns.add(columnName);
        }
        return columns.iterator();
    }

    /**
     * Counts only names matching AC_INDEX_PATTERN. The count sets the starting number for the
     * names validate() builds.
     */
    private int getExistingIndexCount() throws SQLException {
        Iterator existingIndexNames;
        existingIndexNames =
            m_tableBuilder.m_table.getDatabase().getIndexNames(
                m_tableBuilder.getSchemaName(),
                m_tableBuilder.getTableName(),
                AC_INDEX_PATTERN);
        int indexCount = 0;

        while (existingIndexNames.hasNext()) {
            existingIndexNames.next();
            indexCount++;
        }

        return indexCount;
    }

    /*
     * PRIVATE VARIABLES
     */
    private final CacheDatabase.Table.Index m_index;
    private final CacheDatabase.Table.TableBuilder m_tableBuilder;
    static final String AC_INDEX_PREFIX = "$AC_index_";
    /**
     * The backslash escapes '$', which is otherwise a regex end anchor, so this matches names that
     * start with the literal $AC_index_.
     */
    static final String AC_INDEX_PATTERN = "^\\" + AC_INDEX_PREFIX + ".*";
}
