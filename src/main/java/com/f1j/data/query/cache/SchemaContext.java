/*
 * Manages the database schemas behind a cache table client: it opens the client's cache database,
 * looks up app and data schema names through the builder connection's schema naming, and wraps
 * them in Schema objects. It can switch the builder to another schema, returning the previous name
 * so the caller can restore it. It also checks for and creates schemas and publishes a data table
 * to the app schema as a synonym, first dropping any view or synonym already holding that name.
 */
package com.f1j.data.query.cache;

import com.obvivio.data.jdbc.Schema;
import com.obvivio.data.sql.SqlName;

import java.sql.Connection;
import java.sql.SQLException;

public class SchemaContext {

    static public Logger getLogger() {
        // A new Logger is made on each call; trace calls run inside assert, so they happen only
        // when assertions are enabled.
        return new Logger();
    }

    
    final JdbcRowCache.Storage.TableClient m_tableClient;

    public SchemaContext(JdbcRowCache.Storage.TableClient tableClient)
    {
        m_tableClient = tableClient;
    }

    public JdbcRowCache.Storage.TableClient getTableClient()
    {
        return m_tableClient;
    }

    protected Connection getOpenConnection() throws SQLException {
        // Opening comes before fetching the connection, so getSchema gets an open connection.
        getTableClient().getCacheDatabase().open();
        return getClientConnection();
    }

    Connection getClientConnection() throws SQLException {
        return getTableClient().getCacheDatabase().getConnection();
    }

    public Schema getSchema(SqlName schemaName) throws SQLException {
        return new Schema(getSchemaNaming(), schemaName, getOpenConnection());
    }

    public SchemaNaming getSchemaNaming() throws SQLException {
        // The naming comes from the builder's connection, not from the cache database connection.
        return (SchemaNaming) getTableClient().getBuilder().getConnection().getSchemaNaming();
    }

    public SqlName getAppSchemaName() throws SQLException {
        return getSchemaNaming().getAppSchemaName();
    }

    public SqlName getDataSchemaName() throws SQLException {
        return getSchemaNaming().getDataSchemaName();
    }

    public SqlName reflect() throws SQLException {
        return reflectBuilder(getTableClient());
    }

    public SqlName reflect(SqlName schemaName) throws SQLException {
        return reflectBuilder(getTableClient(), schemaName);
    }

    public SqlName reflectBuilder(JdbcRowCache.Storage.TableClient client) throws SQLException {
        return reflectBuilder(client, getDataSchemaName());
    }

    private SqlName reflectBuilder(JdbcRowCache.Storage.TableClient client, SqlName schemaName) throws SQLException {
        Builder builder = client.getBuilder();
        // The old name is returned so that a caller can pass it back later and undo the switch.
        SqlName qNamePrevious = builder.getSchemaName();
        builder.setSchemaName(schemaName);
        return qNamePrevious;
    }

    public boolean exists() throws SQLException {
        return exists(getDataSchemaName());
    }

    public boolean exists(SqlName schemaName) throws SQLException {
        return getSchema(schemaName).exists();
    }

    public void createSchema(SqlName schemaName) throws SQLException {
        Schema schema = getSchema(schemaName);
        // Creates only when missing, so repeated calls are harmless.
        if (!schema.exists()) schema.createSchema();
    }

    public void createDataSchema() throws SQLException {
        createSchema(getDataSchemaName());
    }

    public void reflectRowSelect(SqlName clientTableName) throws SQLException {
        SqlName tableName = getTableClient().getTableName();
        assert getLogger().trace("called reflectRowSelect(" + clientTableName + ')');
        // The synonym is named after the client's table; the target is the given table or, if
        // null, that same name, e.g. table T with null makes app-schema T refer to data-schema T.
        createClientTableReference(tableName, clientTableName != null ? clientTableName : tableName);
    }

    public void createClientTableReference(SqlName synonym, SqlName table) throws SQLException {
        assert getLogger().trace("called createClientTableReference(synonym = " + synonym
                + ", table = " + table + ')');
        createClientTableReferenceBySynonym(synonym, table);
    }

    protected void createClientTableReferenceBySynonym(SqlName synonym, SqlName table) throws SQLException {
        Schema schema = getSchema(getAppSchemaName());
        // The old reference is dropped first so the new synonym can reuse its name, whether it was
        // a view or a synonym.
        dropClientTableReference(schema, synonym);
        // The synonym lives in the app schema and refers to the table in the data schema; the
        // commit that follows makes it visible to other connections.
        schema.createSynonym(getDataSchemaName(), table, synonym);
        schema.commit();
    }

    protected void dropClientTableReference(Schema schema, SqlName synonym) throws SQLException {
        // A view is checked first; only if there is none is a synonym looked for, so at most one
        // object is dropped.
        if (schema.viewExists(synonym)) {
            schema.dropView(synonym);
        } else if (schema.synonymExists(synonym)) {
            schema.dropSynonym(synonym);
        }
    }
}

/* vim:set shiftwidth=4 tabstop=4 expandtab: */
