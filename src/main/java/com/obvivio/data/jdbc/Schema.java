package com.obvivio.data.jdbc;

import com.obvivio.data.sql.SqlName;

import java.sql.SQLException;

/** A database schema.
 * Default implementation of the necessary operations for table creation.
 */
public class Schema extends Database {
    /** @return [[m_schemaName]]. */
    public SqlName getSchemaName() { return m_schemaName; }

    /** @see getSchemaName */
    private final SqlName m_schemaName;

    /**
     * A sub type of Database for a particular schema.
     * @param schemaNaming Maintains names for the schemas.
     * @param schemaName The name of the schema.
     * @param connection The database connection.
     * @pre schemaName != null.
     * @pre schemaNaming &&& connection are passed upwards to Database.
     * @see Database.
     */
    public Schema(Database.SchemaNaming schemaNaming, SqlName schemaName, java.sql.Connection connection) 
    throws SQLException {
        // m_schemaName is fixed here; the overloads below pass it to the forms with a schema
        // argument inherited from Database.
        super(schemaNaming, connection);
        m_schemaName = schemaName;
    }

    /** @return [[schemaExists(m_schemaName)]]. */
    public boolean exists() throws SQLException { return schemaExists(m_schemaName); }

    /** @return [[getNames(m_schemaName)]]. */
    public java.util.Iterator getNames() throws SQLException {
        return getNames(m_schemaName);
    }

    /** @return [[getTableNames(m_schemaName)]]. */
    public java.util.Iterator getTableNames() throws SQLException {
        return getTableNames(m_schemaName);
    }

    /**
     * @return [[getViewNames(m_schemaName)]].
     */
    public java.util.Iterator getViewNames() throws SQLException {
        return getViewNames(m_schemaName);
    }

    /** @return [[getIndexNames($m_schemaName, collectionName, null)]], every index of the collection.
     * @see getIndexNames.
     */
    public java.util.Iterator getIndexNames(SqlName collectionName) throws SQLException {
        return getIndexNames(m_schemaName, collectionName, null);
    }
    
    /** @return [[tableExists($m_schemaName, tableName)]].
     * @see tableExists.
     */
    public boolean tableExists(SqlName tableName) throws SQLException {
        // This resolves to Database's overload with a schema argument, not back to this method;
        // the other one-schema wrappers here work the same way.
        return tableExists(m_schemaName, tableName);
    }

    /** @return [[viewExists($m_schemaName, viewName)]]. */
    public boolean viewExists(SqlName viewName) throws SQLException {
        return viewExists(m_schemaName, viewName);
    }

    /**
     * @return [[synonymExists($m_schemaName, synonymName)]].
     */
    public boolean synonymExists(SqlName synonymName) throws SQLException {
        return synonymExists(m_schemaName, synonymName);
    }


    /**
     * @return [[nameExists(getNames(m_schemaName),name<SqlName>)]].
     */
    public boolean nameExists(SqlName name) throws SQLException {
        // Matches the name against whatever getNames returns for this schema.
        return nameExists(getNames(m_schemaName), name);
    }

    /**
     * @return [[getSynonymNames($m_schemaName)]].
     */
    public java.util.Iterator getSynonymNames() throws SQLException {
        return getSynonymNames(m_schemaName);
    }

    /**
     * [[createSchema(m_schemaName)]].
     * $createSchema(SqlName) fixes the name of the schema.
     */
    public void createSchema() throws SQLException {
        createSchema(m_schemaName);
    }


    /**
     * [[createSynonym(objectSchemaName, objectName, m_schemaName, synonymName)]].
     * $createSynonym(SqlName,SqlName,SqlName) fixes $m_schemaName.
     */
    public void createSynonym(SqlName objectSchemaName, SqlName objectName, SqlName synonymName) 
    throws SQLException {
        // This schema goes in the third argument, before the caller's synonymName.
        createSynonym(objectSchemaName, objectName, m_schemaName, synonymName);
    }

    /**
     * Create table synonyms between the schema named by m_schemaNaming
     *     .getDefaultSchemaName and this schema.
     * @return [[createTableSynonyms(m_schemaNaming.getDefaultSchemaName, 
     *    m_schemaName)]]:
     *  $createTableSynonyms() fixes m_schemaNaming.getDefaultSchemaName 
     *    and the schema name.
     */
    public void createTableSynonyms() throws SQLException {
        // The default schema name is fetched on every call, and that lookup can throw
        // SQLException.
        createTableSynonyms(m_schemaNaming.getDefaultSchemaName());
    }

    /** @return [[createTableSynonyms(defaultSchemaName, m_schemaName)]]. */
    public void createTableSynonyms(SqlName defaultSchemaName) 
    throws SQLException {
        // In every synonym call, the default schema comes first and this schema second.
        createTableSynonyms(defaultSchemaName, m_schemaName);
    }

    /**
     * Create view synonyms between the schema named by m_schemaNaming.getDefaultSchemaName
     *   and this schema.
     * @return [[createViewSynonyms(m_schemaNaming.getDefaultSchemaName(), m_schemaName)]]:
     * $createViewSynonyms() fixes m_schemaNaming.getDefaultSchemaName
     *  && the to-schema name.
     */
    public void createViewSynonyms() throws SQLException {
        createViewSynonyms(m_schemaNaming.getDefaultSchemaName(), m_schemaName);
    }

    /**
     * [[createViewSynonyms(defaultSchemaName, m_schemaName)]]. 
     * $createViewSynonyms(SqlName) fixes the to-schema name.
     */
    public void createViewSynonyms(SqlName defaultSchemaName) 
    throws SQLException {
        createViewSynonyms(defaultSchemaName, m_schemaName);
    }

    /**
     * [[dropTableSynonyms(m_schemaName)]].
     * $dropTableSynonyms() fixes the schema name.
     */
    public void dropTableSynonyms() throws SQLException {
        dropTableSynonyms(m_schemaName);
    }

    /**
     * Drops every table in the schema.
     * $dropTables() fixes the schema. 
     */
    public void dropTables() throws SQLException {
        dropTables(m_schemaName);
    }

    /**
     * Drops the schema.
     * $dropSchema() fixes the schema-name.
     */
    public void dropSchema() throws SQLException {
        dropSchema(m_schemaName);
    }

    /**
     * Drop tableName in $m_schemaName.
     * @pre name != null.
     * $dropTable(SqlName) fixes $m_schemaName.
     */
    @Override
    public void dropTable(SqlName name) throws SQLException {
        // Overriding the one-argument form makes inherited callers of dropTable(name) drop the
        // table in this schema.
        dropTable(m_schemaName, name);
    }

    /**
     * [[dropView($m_schemaName, name)]].
     * $dropView(SqlName) fixes $m_schemaName.
     * @see Database.dropView.
     */
    public void dropView(SqlName name) throws SQLException {
        dropView(m_schemaName, name);
    }

    /**
     * [[dropSynonym($m_schemaName, name)]].
     * $dropSynonym(SqlName) fixes $m_schemaName.
     * @see Database.dropSynonym.
     */
    public void dropSynonym(SqlName name) throws SQLException {
        dropSynonym(m_schemaName, name);
    }

    /**
     * [[dropIndex($m_schemaName, name)]]. 
     * $dropIndex(SqlName) fixes $m_schemaName.
     */
    public void dropIndex(SqlName indexName) throws SQLException {
        dropIndex(m_schemaName, indexName);
    }

    public void dropAll() throws SQLException 
    {
        // null resolves to dropAll(Iterator) below and is passed on as the names.
        dropAll(null);
    }

    /** 
     * [[dropAll(m_schemaName, names)]].
     * $dropAll(java.util.Iterator) fixes $m_schemaName.
     */
    public void dropAll(java.util.Iterator names) throws SQLException {
        dropAll(m_schemaName, names);
    }
}
