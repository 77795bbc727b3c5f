/*
 * CacheDatabase wraps a Builder and gives access to its connection, session and commit, plus
 * factories for the inner Table, View, ViewTable and ParameterTable objects. These objects create,
 * drop, index, fill and read cache tables through short-lived TableBuilder instances, each built
 * from the Builder's open connection and a fresh SQLBuilder. Table hands out an InsertionRow for
 * prepared inserts and an Index whose select returns a lazy iterator over a SelectionRow cursor.
 * ViewTable splits one logical table into a "_data" table, a "_view" view and an unsuffixed
 * secondary-schema view by decorating the Builder's names. Creation and existence checks call
 * open() first, while drops assert an already open connection.
 */
package com.f1j.data.query.cache;

import com.obvivio.data.jdbc.Database;
import com.obvivio.data.sql.SqlName;
import com.obvivio.util.Association;
import com.obvivio.util.Collections;
import com.obvivio.util.PropertiesHelper;
import com.f1j.data.query.FieldValue;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.Row;
import com.f1j.data.query.SortingModelInfo;
import com.f1j.data.sql.SQLBuilder;
import com.f1j.util.F1Exception;
import com.f1j.util.SharedObj;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;

public class CacheDatabase extends JdbcDebug {

    /**
     * Shared by every inner class; it supplies the connection, schema and table names, SQL
     * builders, query metadata and the data cache.
     */
    final Builder m_builder;

    public CacheDatabase(Builder builder) {
        m_builder = builder;
    }

    public SQLBuilder createSQLBuilder() throws SQLException {
        return m_builder.createSQLBuilder();
    }


    public SQLBuilder createSQLBuilder(SortingModelInfo sort) throws SQLException {
        return m_builder.createSQLBuilder(sort);
    }


    /**
     * Returns the raw JDBC connection behind the Builder's connection wrapper; unlike getSession
     * and getSessionId, it lets SQLException propagate to the caller.
     */
    public Connection getConnection() throws SQLException {
        JdbcDatabase.Connection connection = m_builder.getConnection();
        return connection.getSource();
    }


    /**
     * An SQLException while getting the connection is swallowed and null is returned, so callers
     * must handle a null session.
     */
    public Session getSession() {
        try {
            JdbcDatabase.Connection connection = m_builder.getConnection();
            return connection.getSession();

        } catch (SQLException e) {
            return null;
        }
    }


    public SessionId getSessionId() {
        try {
            JdbcDatabase.Connection connection = m_builder.getConnection();
            return connection.getSessionId();

        } catch (SQLException e) {
            return null;
        }
    }


    /**
     * Opening hands the Builder's current connection to its data cache; Table.exists,
     * Table.create, View.create and ViewTable create/drop call this before touching the schema.
     */
    public void open() throws SQLException {
        JdbcDatabase.Connection connection = m_builder.getConnection();
        m_builder.getDataCache().open(connection);
    }


    public void close() throws SQLException {
        m_builder.closeConnection();
    }


    /**
     * Uses flushCommit, whereas InsertionRow.insert calls the connection's plain commit after each
     * row; InsertionRow.close calls this method before closing its statement.
     */
    public void commit() throws SQLException {
        m_builder.getConnection().flushCommit();
    }


    /**
     * These package-private factories return inner-class instances bound to this database's
     * Builder; createViewTableInstance uses the default ViewTable, which also builds the secondary
     * view.
     */
    Table createTableInstance() {
        return new Table();
    }


    Table createViewInstance(String asSelect) {
        return new View(asSelect);
    }


    Table createViewTableInstance() {
        return new ViewTable();
    }


    Table createParameterTableInstance() {
        return new ParameterTable();
    }


    // Resolves the query names a SELECT refers to, using synonyms created in a scratch schema.
    Iterator getReferencedQueryNames(String selectSql) {

        // A set is used so a table referenced by several columns yields its query name once; any
        // SQLException clears the set, so the result is an empty iterator rather than null.
        Collection datanames = new HashSet();
        try {
            open();

            // The Database wraps the Builder and the cache's own JDBC connection, so the schema
            // DDL and statement preparation below run on that connection.
            Database database = new Database(m_builder, m_builder.getConnection().getSource());

            // The schema name is saved before the scratch schema is made current so the finally
            // block can restore it on both the Builder and the Database.
            SqlName saveName = m_builder.getSchemaName();

            // hackBegin creates the scratch schema, adds synonyms for every table, and then makes
            // the scratch schema current, so unqualified names in the SELECT resolve through those
            // synonyms.
            hackBegin(database);

            PreparedStatement statement = null;
            try {

            // The select list is replaced by "*" so the metadata covers every column of every FROM
            // table; e.g. "SELECT a.x FROM a" becomes "SELECT  * FROM a". selectSql must begin
            // with the seven characters "SELECT " and contain an upper-case "FROM ".
            int from = selectSql.indexOf("FROM ");

            statement = database.prepareStatement(
                selectSql.substring(0, "SELECT ".length()) + " * " +
                selectSql.substring(from, selectSql.length())
            );
                // Only the prepared statement's metadata is read; the query itself is never
                // executed, so no rows are fetched.
                ResultSetMetaData metaData = statement.getMetaData();

                for (int i = 1; i <= metaData.getColumnCount(); ++i) {
                    String tableName = metaData.getTableName(i);

                    // Each column's table name is cut at its first "_data"; e.g. "orders_data"
                    // gives "orders", while "orders" without the marker is kept whole.
                    int dataIndex = tableName.indexOf("_data");

                    String queryName = (dataIndex < 0)
                        ? tableName
                        : tableName.substring(0, dataIndex);

                    datanames.add(queryName);
                }

            } finally {
                // Cleanup runs even when preparing or reading the metadata fails; an SQLException
                // thrown by the cleanup is caught by the outer handler, which then empties the
                // result.
                if (statement != null) {
                    statement.close();
                }

                hackEnd(database);
                m_builder.setSchemaName(saveName);
                database.setCurrentSchema(saveName);
            }

        } catch (SQLException e) {
            datanames.clear();
        }
        return datanames.iterator();
    }


    /**
     * The scratch schema is created before the synonyms that live in it, and it becomes current
     * only afterwards, so the table list is still read from the real schema.
     */
    private void hackBegin(Database database) throws SQLException {
        SqlName saveName = m_builder.getSchemaName();
        SqlName dummyName = new SqlName("$AC_scratch");
        database.createSchema(dummyName);
        createTableSynonymsHack(database, saveName, dummyName);
        database.setCurrentSchema(dummyName);
    }


    /**
     * Makes two passes over the tables of tableSchema and runs the SQL each collector returns. The
     * first pass adds a same-named synonym for every table. The second adds one named by the text
     * before "_data" when that marker occurs after position zero. E.g. "sales_data" gets synonyms
     * "sales_data" and "sales". The collector returns null for tables that get no second synonym.
     */
    private void createTableSynonymsHack(final Database db, final SqlName tableSchema, final SqlName synonymSchema) throws SQLException {
        {
            db.executeAll(db.getTableNames(tableSchema), new Collections.Collector() {

                public Object collect(Object object) {
                    SqlName tableName = (SqlName)object;

                    return db.getCreateSynonym(tableSchema, tableName, synonymSchema, tableName);
                }
            });
        }
        {
            db.executeAll(db.getTableNames(tableSchema), new Collections.Collector() {

                public Object collect(Object object) {
                    SqlName tableName = (SqlName)object;

                    int dataIndex = tableName.getName().indexOf("_data");
                    if (dataIndex > 0) {
                        SqlName queryName = new SqlName(tableName.getName().substring(0, dataIndex));
                        return db.getCreateSynonym(tableSchema, tableName, synonymSchema, queryName);
                    }
                    return null;
                }
            });
        }
    }


    /**
     * Mirrors createTableSynonymsHack with drop statements, deriving both sets of synonym names
     * again from the current table list of tableSchema.
     */
    private void dropTableSynonymsHack(final Database db, final SqlName tableSchema, final SqlName synonymSchema) throws SQLException {
        {
            db.executeAll(db.getTableNames(tableSchema), new Collections.Collector() {

                public Object collect(Object object) {
                    SqlName tableName = (SqlName)object;

                    return db.getDropSynonym(synonymSchema, tableName);
                }
            });
        }
        {
            db.executeAll(db.getTableNames(tableSchema), new Collections.Collector() {

                public Object collect(Object object) {
                    SqlName tableName = (SqlName)object;

                    int dataIndex = tableName.getName().indexOf("_data");
                    if (dataIndex > 0) {
                        SqlName queryName = new SqlName(tableName.getName().substring(0, dataIndex));
                        return db.getDropSynonym(synonymSchema, queryName);
                    }
                    return null;
                }
            });
        }
    }


    /**
     * The synonyms are dropped before the scratch schema that holds them. The Builder still
     * reports the saved schema here, because hackBegin only changed the Database's current schema.
     */
    private void hackEnd(Database database) throws SQLException {
        SqlName saveName = m_builder.getSchemaName();
        SqlName dummyName = new SqlName("$AC_scratch");
        dropTableSynonymsHack(database, saveName, dummyName);
        database.dropSchema(dummyName);
    }


    /**
     * A cache table in the Builder's schema. Every operation creates a new TableBuilder, and
     * subclasses retarget individual steps by overriding createTableBuilder or the
     * createTableBuilderFor hooks.
     */
    public class Table {

        /**
         * Passes itself to the library Table, and its getCreateTable, getInsert and getSelect
         * return the SQLBuilder's SQL; schema and table names also come from that SQLBuilder.
         */
        class TableBuilder implements com.obvivio.data.jdbc.TableBuilder {

            final com.obvivio.data.jdbc.Table m_table;
            final SQLBuilder m_sqlBuilder;

            /**
             * Needs the Builder's open connection; because the SQLBuilder is created from the
             * given Builder, a suffix-decorating Builder from ViewTable changes every name this
             * object uses.
             */
            private TableBuilder(Builder builder) throws SQLException {
                JdbcDatabase.Connection connection = builder.getOpenConnection();
                m_table = new com.obvivio.data.jdbc.Table(connection.getSchemaNaming(), connection.getSource(), this);
                m_sqlBuilder = builder.createSQLBuilder();
            }

            SqlName getSchemaName() throws SQLException {
                return m_sqlBuilder.getSchemaName();
            }

            SqlName getTableName() {
                return m_sqlBuilder.getTableName();
            }

            public String getCreateTable() {
                return m_sqlBuilder.getCreateTable();
            }


            public String getInsert() {
                return m_sqlBuilder.getInsert();
            }


            public String getSelect() {
                return m_sqlBuilder.getSelect();
            }


            public String getSelect(boolean orderByClause) {
                return m_sqlBuilder.getSelect(orderByClause);
            }


            /**
             * The existence check makes creation idempotent: calling it again on an existing table
             * does nothing.
             */
            void createTable() throws SQLException {
                if (!this.exists()) {
                    m_table.createTable();
                }
            }


            /**
             * Skipped when a view of this name already exists; otherwise the CREATE VIEW statement
             * is executed immediately and committed at once.
             */
            void createView(String asSelect) throws SQLException {
                if (!viewExists()) {
                    m_table.executeImmediate(
                        m_sqlBuilder.getCreateView(asSelect)
                        );
                    commit();
                }
            }


            /**
             * An index is created only when the table itself exists and the named index is
             * missing; ViewTable's index builder redirects the table check to its "_data" table.
             */
            void createIndex(SqlName indexName, Iterator columnNames) throws SQLException {
                if (indexableTableExists()) {
                    if (!indexExists(indexName)) {
                        m_table.createIndex(getSchemaName(), getTableName(), indexName, columnNames);
                    }
                }
            }


            void dropTable() throws SQLException {
                dropTable(false);
            }


            void dropView() throws SQLException {
                dropTable(true);
            }


            /**
             * Drops happen only when the data cache's allowDropTable returns true; otherwise
             * nothing happens and no error is raised. isView chooses between the view and the
             * general existence check, and the drop is committed immediately.
             */
            void dropTable(boolean isView) throws SQLException {
                if (m_builder.getDataCache().allowDropTable()) {
                    if (isView ? viewExists() : exists()) {
                        m_table.getDatabase().executeImmediate(getDrop());
                        commit();
                    }
                }
            }


            /**
             * Builds a drop command for this schema and table through the library's SqlCommand
             * factory, then renders it to SQL with the same names.
             */
            private String getDrop() throws SQLException {
                com.obvivio.data.jdbc.Connection.SqlCommand.Factory drop =
                    new com.obvivio.data.jdbc.Connection.SqlCommand.Factory(m_table.getDatabase());

                return drop.drop(getSchemaName(), getTableName()).getSql(getSchemaName(), getTableName());
            }

            void dropIndex(SqlName indexName) throws SQLException {
                if (m_builder.getDataCache().allowDropTable()) {
                    if (indexExists(indexName)) {
                        if (indexableTableExists()) {
                            m_table.getDatabase().dropIndex(getSchemaName(), indexName);
                        }
                    }
                }
            }


            /**
             * Removes every index on the table whose name matches "^\$AC_index_.*", i.e. begins
             * with "$AC_index_", and leaves other indexes in place.
             */
            void dropIndexes() throws SQLException {
                if (m_builder.getDataCache().allowDropTable()) {
                    if (indexableTableExists()) {
                        m_table.getDatabase().dropIndexes(
                            getSchemaName(), getTableName(), "^\\$AC_index_.*"
                            );
                    }
                }
            }


            /**
             * exists backs creation and table drops, tableExists backs index work, and viewExists
             * backs view creation and drops; all three check the SQLBuilder's schema and table
             * names.
             */
            boolean exists() throws SQLException {
                return m_table.exists(getSchemaName(), getTableName());
            }


            public boolean tableExists() throws SQLException {
				return m_table.tableExists(getSchemaName(), getTableName());
			}

			boolean viewExists() throws SQLException {
                return m_table.viewExists(getSchemaName(), getTableName());
            }


            boolean indexableTableExists() throws SQLException {
                return tableExists();
            }


            boolean indexExists(SqlName name) throws SQLException {
                return m_table.indexExists(getSchemaName(), getTableName(), name);
            }

            /**
             * Runs the SQLBuilder's count query and returns its integer result.
             */
            int getLastRowCount() throws SQLException {
                return m_table.getInt(m_sqlBuilder.getSelectCount());
            }

            /**
             * The caller owns the returned statement and must close it, as InsertionRow.close
             * does.
             */
            PreparedStatement getPreparedInsertStatement() throws SQLException {
                return m_table.getDatabase().prepareStatement(getInsert());
            }


        }


        /**
         * Each call builds a new TableBuilder and SQLBuilder, so no state carries over between
         * operations.
         */
        TableBuilder createTableBuilder() throws SQLException {
            return new TableBuilder(m_builder);
        }


        /**
         * open() runs first so the data cache is opened on the connection that TableBuilder
         * requires.
         */
        boolean exists() throws SQLException {
            open();
            return createTableBuilder().exists();
        }


        void create() throws SQLException {
            open();
            createTableBuilder().createTable();
        }


        /**
         * Unlike exists and create, drop does not call open(); it only asserts an open connection,
         * and that check runs only with assertions enabled.
         */
        void drop() throws SQLException {
            assert m_builder.getConnection().isOpen() : "trying to drop a table with an unopened connection.";

            createTableBuilder().dropTable();
        }


        void dropView() throws SQLException {
            assert m_builder.getConnection().isOpen() : "trying to drop a table with an unopened connection.";

            createTableBuilder().dropView();
        }


        InsertionRow createInsertionRowInstance() throws SQLException {
            return new InsertionRow();
        }


        Index createIndexInstance() {
            return new Index();
        }


        int getLastRowCount() throws SQLException {
            return createTableBuilder().getLastRowCount();
        }


        /**
         * In Table these four hooks all return createTableBuilder(); ViewTable overrides them so
         * inserts and indexes target the "_data" table and selections target the secondary view.
         */
        TableBuilder createTableBuilderForTable() throws SQLException {
            return createTableBuilder();
        }


        TableBuilder createTableBuilderForIndex() throws SQLException {
            return createTableBuilder();
        }


        TableBuilder createTableBuilderForInsertionRow() throws SQLException {
            return createTableBuilder();
        }


        TableBuilder createTableBuilderForSelectionRow() throws SQLException {
            return createTableBuilder();
        }


        /**
         * One prepared insert statement is reused for every row; RowAdapter fills its parameters
         * from each Row using the Builder's group.
         */
        class InsertionRow {

            private final PreparedStatement m_stmt;
            private final RowAdapter m_rowAdapter;

            InsertionRow() throws SQLException {
                m_stmt = createTableBuilderForInsertionRow().getPreparedInsertStatement();
                m_rowAdapter = new RowAdapter(m_builder.getGroup(), m_stmt);
            }


            /**
             * Each row is committed right after executeUpdate, so a later failure leaves the
             * earlier rows committed.
             */
            void insert(Row row) throws F1Exception, SQLException {

                m_rowAdapter.populatePreparedStatement(row);
                m_stmt.executeUpdate();

                m_builder.getConnection().commit();
            }


            /**
             * The outer database's flushCommit runs before the statement is closed.
             */
            void close() throws SQLException {
                CacheDatabase.this.commit();
                m_stmt.close();
            }
        }


        /**
         * Every operation builds a new IndexBuilder from this Index, the index-target TableBuilder
         * and the Builder's query metadata.
         */
        class Index {

            /**
             * getSorts returns this set itself, not a copy.
             */
            private final Set m_sorts = new HashSet();


            public Set getSorts() {
                return m_sorts;
            }


            private IndexBuilder getIndexBuilder() throws SQLException {
                return new IndexBuilder(
                    this,
                    createTableBuilderForIndex(),
                    m_builder.getSqlQueryMetaData()
                    );
            }


            void open() throws SQLException {
                CacheDatabase.this.open();
            }


            void validate() throws SQLException {
                getIndexBuilder().validate();
            }


            void create(SortingModelInfo sort) throws SQLException {
                getIndexBuilder().add(sort);
            }


            void drop() throws SQLException {
                getIndexBuilder().drop();
            }


            /**
             * An SQLException from validation or from opening the cursor is only logged, and an
             * empty iterator is returned, so callers see an error the same way as an empty result.
             */
            Iterator select(SortingModelInfo sort) {
                Iterator out = null;
                try {
                    validate();
                    out = selectWithCursor(sort);
                } catch (SQLException e) {
                    getLogger().dumpDebugInfo(e, "trying to SELECT");
                }
                return out != null ? out : new Collections.EmptyIterator();
            }


            /**
             * The SelectionRow is created together with the iterator, so the query runs here and
             * its SQLException propagates from this method rather than from hasNext.
             */
            Iterator selectWithCursor(final SortingModelInfo sort) throws SQLException {
                return new Collections.BaseIterator() {

                    final SelectionRow m_cursor = new SelectionRow(sort);
                    Row m_row;


                    // Advances the cursor unless a fetched row is pending; next() returns the row
                    // fetched here.
                    public boolean hasNext() {
                        // A fetched row is held until next returns it, so repeated hasNext calls
                        // skip nothing. Once the cursor reports no more rows it is closed here,
                        // which releases the ResultSet when iteration ends.
                        if (m_row != null) {
                            return true;
                        }
                        try {
                            m_row = m_cursor.status() ? m_cursor.fetch() : null;
                        } catch (SQLException e) {
                            getLogger().dumpDebugInfo(e, "selectWithCursor hasNext failed unexpectedly");
                            m_row = null;
                        } finally {
                            if (!m_cursor.status()) {
                                try {
                                    m_cursor.close();
                                } catch (SQLException e) {
                                    getLogger().dumpDebugInfo(e, "trying to get cursor status");
                                }
                            }
                        }
                        return m_row != null;
                    }


                    // The pending row is cleared before it is returned, so the next hasNext
                    // fetches a new one.
                    public Object next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        Row row = m_row;
                        m_row = null;
                        return row;
                    }


                };
            }


            /**
             * Wraps a ResultSet with a one-row lookahead: m_status is true while the cursor sits
             * on an unread row, and m_row produces the Row for that position.
             */
            class SelectionRow {

                private ResultSet m_cursor;
                private boolean m_status;
                private Row m_row;

                private final SortingModelInfo m_sort;


                public SelectionRow(SortingModelInfo sort) throws SQLException {
                    m_sort = sort;

                    select();
                }


                /**
                 * The factory's getFieldValue and getMetaData return null; only getRow is
                 * meaningful. Its first getRow replaces SelectionRow.m_row with a ResultSetAdapter
                 * over the cursor, so later fetches call that adapter directly.
                 */
                Row createFactoryRow() {

                    class OneShotFactoryRow
                        extends SharedObj implements Row {

                        public FieldValue getFieldValue(int index) throws F1Exception {
                            return null;
                        }


                        public QueryMetaData getMetaData() {
                            return null;
                        }


                        public Row getRow() {
                            try {
                                m_row = new ResultSetAdapter(
                                    m_builder.getSqlQueryMetaData().getQueryMetaData(),
                                    m_cursor
                                    );
                            } catch (SQLException e) {
                                getLogger().dumpDebugInfo(e, "trying to get a row");
                                return null;
                            }
                            return m_row.getRow();
                        }
                    }
                    return new OneShotFactoryRow();
                }


                /**
                 * If the selection target does not exist, status is false and no cursor is opened,
                 * so fetch returns null and close skips the ResultSet. Otherwise the cursor moves
                 * to its first row, so status shows whether any row exists.
                 */
                public void select() throws SQLException {
                    assert m_builder.getConnection().isOpen() : getLogger().trace("Trying to select without an open connection");

                    if (!Table.this.createTableBuilderForSelectionRow().exists()) {
                        SelectionRow.this.m_status = false;

                    } else {
                        String sqlString = getSelect();
                        // Existence was checked on the selection-row target, but the query runs
                        // through a createTableBuilder instance, using SQL from getSelect.
                        m_cursor = Table.this.createTableBuilder().m_table.executeQuery(sqlString).getResultSet();
                        SelectionRow.this.m_status = m_cursor.next();
                        SelectionRow.this.m_row = createFactoryRow();
                    }
                }


                /**
                 * A null sort, or one with no sort columns, counts as dontCare: the SQL builder
                 * receives that flag and no ORDER BY is requested. E.g. a null sort leads to
                 * getSelect(false).
                 */
                private String getSelect() throws SQLException {
                    final boolean dontCare = (m_sort == null || m_sort.getSortCount() <= 0);
                    return m_builder.createSQLBuilder(m_sort, dontCare).getSelect(!dontCare);
                }


                /**
                 * Returns the Row for the current position and then advances, so status reports
                 * whether another row follows. If advancing fails, the state is cleared before the
                 * exception is rethrown.
                 */
                public Row fetch() throws SQLException {
                    if (m_status) {
                        Row currentRow = SelectionRow.this.m_row.getRow();
                        try {
                            SelectionRow.this.m_status = m_cursor.next();
                            return currentRow;

                        } catch (SQLException e) {
                            clear();
                            throw e;
                        }
                    }
                    return null;
                }


                public boolean status() {
                    return m_status;
                }


                private void clear() {
                    SelectionRow.this.m_status = false;
                    SelectionRow.this.m_row = null;
                }


                /**
                 * Also works when select opened no cursor, because m_cursor is then still null.
                 */
                void close() throws SQLException {
                    clear();
                    if (m_cursor != null) {
                        m_cursor.close();
                    }
                }
            }
        }
    }


    /**
     * Stores a Properties object as two-column key/value rows, swapping in a TableBuilder that
     * writes its own INSERT and SELECT * statements and turns each result row into a Property.
     */
    class ParameterTable extends Table {

        ParameterTable() {
        }

        class TableBuilder extends Table.TableBuilder
            implements com.obvivio.data.jdbc.Connection.RowCollector {

            private TableBuilder(Builder builder) throws SQLException {
                super(builder);
            }

            /**
             * This initializer runs after super(builder) returns, so the inherited SQLBuilder
             * already supplies the schema and table names.
             */
            final SqlName m_qualifiedTableName = getSchemaName().qualify(getTableName());
            /**
             * Hides the inherited m_sqlBuilder and stays null until insertAll assigns it;
             * getInsert uses this field, so it needs that assignment first.
             */
            SQLBuilder m_sqlBuilder;


            public String getSelect() {
                StringBuffer select = new StringBuffer();

                select.append("SELECT * FROM ");
                select.append(m_qualifiedTableName.getIdentifier());

                return select.toString();
            }


            /**
             * E.g. schema S and table P give "INSERT INTO " + the S.P identifier + " (" + field
             * list + ") VALUES (?, ?)"; the field list must therefore name exactly two columns.
             */
            public String getInsert() {
                StringBuffer insert = new StringBuffer();

                insert.append("INSERT INTO ");
                insert.append(m_qualifiedTableName.getIdentifier());
                insert.append(" (");
                m_sqlBuilder.appendFieldIdentifiersAsCsvString(false, false, insert);
                insert.append(") VALUES (?, ?)");

                return insert.toString();
            }


            void deleteRows() throws SQLException {
                if (exists()) {
                    m_table.deleteRows(getTableName());
                }
            }


            /**
             * Each property key is mapped to a parameter array by the PropertiesHelper collector,
             * and all arrays are inserted in one library insertAll call using getInsert.
             */
            void insertAll(Properties properties) throws SQLException {
                assert exists() : "trying to insert rows into a non-existent table.";

                Collections.Collector toProperties =
                    PropertiesHelper.getArraysCollector(properties);

                Iterator arrays = Collections.collect(properties.keySet().iterator(), toProperties);

                m_sqlBuilder = createSQLBuilder();

                m_table.insertAll(getInsert(), arrays, true);
            }


            com.obvivio.data.jdbc.Connection.RowCollector getRowCollector() {
                return this;
            }


            /**
             * Column 1 becomes the property key and column 2 becomes its value.
             */
            public Object collect(ResultSet resultSet) throws SQLException {
                return new Association.Property.Impl(
                    resultSet.getString(1),
                    resultSet.getString(2));
            }


            void read(Properties properties) throws SQLException {
                assert exists() : "trying to read from a non-existent table.";

                PropertiesHelper.addAll(
                    properties,
                    m_table.collect(getSelect(), getRowCollector())
                    );
            }

        }


        /**
         * Overriding createTableBuilder makes the inherited exists, create and drop act on the
         * parameter TableBuilder as well.
         */
        Table.TableBuilder createTableBuilder() throws SQLException {
            return createParameterTableBuilder();
        }


        TableBuilder createParameterTableBuilder() throws SQLException {
            return new TableBuilder(m_builder);
        }


        void deleteRows() throws SQLException {
            assert m_builder.getConnection().isOpen() : "trying to delete rows with an unopened connection.";

            createParameterTableBuilder().deleteRows();
        }


        /**
         * Always returns a new Properties object filled from the table; the entry and exit logging
         * runs only when assertions are enabled.
         */
        Properties read() throws SQLException {
            assert getLogger().entering();

            Properties result = new Properties();
            createParameterTableBuilder().read(result);

            assert getLogger().exiting(result);
            return result;
        }


        void write(Properties properties) throws SQLException {
            assert getLogger().entering(properties);

            createParameterTableBuilder().insertAll(properties);

            assert getLogger().exiting(properties);
        }
    }


    /**
     * A table defined by the stored SELECT: create issues CREATE VIEW with it, and drop removes it
     * as a view rather than a table.
     */
    public class View extends Table {

        final String m_asSelect;


        View(String asSelect ) {
            m_asSelect = asSelect;
        }


        public String getAsSelect() throws SQLException {
            return m_asSelect;
        }


        void drop() throws SQLException {
            dropView();
        }


        void create() throws SQLException {
            open();
            createTableBuilder().createView(getAsSelect());
        }


    }


    public class ViewTable extends View {

        private final boolean m_useSecondaryView;


        ViewTable() {
            this(true);
        }


        ViewTable(boolean useSecondaryView) {
            // asSelect is null because ViewTable overrides getAsSelect to derive the body from its
            // "_data" table.
            super(null);

            m_useSecondaryView = useSecondaryView;
        }


        public SqlName getStoredTableName() throws SQLException {
            return createTableBuilderForTable().getTableName();
        }


        public SqlName getStoredViewName() throws SQLException {
            return createTableBuilder().getTableName();
        }


        /**
         * The view body is the "_data" table's select without an ORDER BY clause.
         */
        public String getAsSelect() throws SQLException {
            return createTableBuilderForTable().getSelect(false);
        }


        Table.TableBuilder createTableBuilder() throws SQLException {
            return new Table.TableBuilder(createBuilder("_view"));
        }


        Table.TableBuilder createTableBuilderForTable() throws SQLException {
            return new Table.TableBuilder(createBuilder("_data"));
        }


        /**
         * Indexes go on the "_data" table, and the indexability check is delegated to a fresh
         * "_data" builder.
         */
        Table.TableBuilder createTableBuilderForIndex() throws SQLException {
            return new Table.TableBuilder(createBuilder("_data")) {

                boolean indexableTableExists() throws SQLException {
                    return ViewTable.this.createTableBuilderForTable().indexableTableExists();
                }
            };
        }


        Table.TableBuilder createTableBuilderForSecondaryView() throws SQLException {
            return new Table.TableBuilder(createBuilder(""));
        }


        /**
         * Inserts target the "_data" table; its createTable is redirected to ViewTable.create, so
         * a create through this builder also builds the views.
         */
        Table.TableBuilder createTableBuilderForInsertionRow() throws SQLException {
            return new Table.TableBuilder(createBuilder("_data")) {

                void createTable() throws SQLException {
                    create();
                }
            };
        }


        /**
         * Selections read the unsuffixed view in the secondary schema.
         */
        Table.TableBuilder createTableBuilderForSelectionRow() throws SQLException {
            return createTableBuilderForSecondaryView();
        }


        /**
         * Decorates the Builder by appending the suffix to the table name and choosing the schema
         * by suffix: e.g. for table "orders", "_data" gives orders_data and "_view" gives
         * orders_view, both in the main schema, while "" gives orders in the secondary schema.
         */
        Builder createBuilder(final String suffix) {
            return new BuilderDecorator(m_builder) {

                public SqlName getTableName() {
                    return super.getTableName().append(suffix);
                }


                public SqlName getSchemaName() throws SQLException {
                    return (suffix.length() == 0)
                        ? m_builder.getSecondarySchemaName()
                        : m_builder.getSchemaName();
                }
            };
        }


        /**
         * The "_data" table is created first, because both views select from it. super.create then
         * adds the "_view" view, but only alongside a newly created table. The secondary view is
         * checked separately and added whenever it is missing.
         */
        void create() throws SQLException {
            assert getLogger().entering();

            open();

            Table.TableBuilder dataTable = createTableBuilderForTable();

            if (!dataTable.exists()) {
                dataTable.createTable();
                super.create();
            }

            if (m_useSecondaryView) {
                Table.TableBuilder view = createTableBuilderForSecondaryView();

                if (!view.exists()) {
                    view.createView(getAsSelect());
                }
            }

            assert getLogger().exiting();
        }


        /**
         * Does nothing unless the "_data" table exists. The secondary view is dropped first, then
         * the "_view" view through super.drop, and the table last, after every view that selects
         * from it is gone.
         */
        void drop() throws SQLException {
            assert getLogger().entering();

            open();

            Table.TableBuilder dataTable = createTableBuilderForTable();

            if (dataTable.exists()) {
                if (m_useSecondaryView) {
                    Table.TableBuilder view = createTableBuilderForSecondaryView();
                    view.dropView();
                }

                super.drop();
                dataTable.dropTable();
            }

            assert getLogger().exiting();
        }
    }

}
