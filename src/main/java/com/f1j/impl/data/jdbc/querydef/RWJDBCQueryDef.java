package com.f1j.impl.data.jdbc.querydef;

import com.f1j.data.jdbc.querydef.EAggregateType;
import com.f1j.data.jdbc.querydef.EJoinOperator;
import com.f1j.data.jdbc.querydef.EJoinType;
import com.f1j.data.jdbc.querydef.ESortType;
import com.f1j.data.jdbc.querydef.ETableType;
import com.f1j.data.source.JDBC;
import com.f1j.impl.data.query.RWDataQueryDef;

import java.util.List;

/**
 * Read-write view of a JDBC query definition. The three addField overloads match the three kinds
 * of field target: column, literal and table wildcard. The wildcard form takes no alias, as a
 * wildcard field cannot hold one. setUsingAggregation changes what every field reports: while it
 * is on, a field with stored type NONE reports GROUP, and while it is off every field reports
 * NONE. A field's own setAggregateType also calls it, so changing one field's aggregate type can
 * switch aggregation for the whole query.
 */
public interface RWJDBCQueryDef extends RWDataQueryDef {

    /**
     * Returns the JDBC source this definition uses; the interface offers no setter for it.
     */
    JDBC getDataSource();

    /**
     * Returns the name associated with this JDBCQueryDef.
     * 
     * @return the name of the query
     */
    String getName();

    /**
     * Whether this query is a stored procedure type query.
     * 
     * @return true if this is a stored procedure query
     */
    boolean isStoredProcQuery();

    /**
     * Changes this JDBCQueryDef to a stored procedure query when true, a normal JDBCQueryDef if false.
     * 
     * @param isStoredProc flag to indicate new state
     */
    void setIsStoredProcQuery(boolean isStoredProc);

    /**
     * Whether this is a SELECT query.
     * 
     * @return true if a select query, otherwise false
     */
    boolean isSelectQuery();

    /**
     * Returns whether the current SQL is custom SQL.
     * 
     * @return true if this is a custom SQL query
     */
    boolean isCustomSQL();

    /**
     * Sets a custom property.
     * 
     * @param key The name of the property.
     * @param value The value of the property.
     */
    void setCustomProperty(String key, String value);

    /**
     * Gets the custom SQL for this query.
     * 
     * @return the custom SQL
     */
    String getCustomSQL();

    /**
     * Sets the custom SQL for this query.
     * 
     * @param sql The SQL query to set as custom SQL.
     */
    void setCustomSQL(String sql);

    /**
     * Gets the last generated SQL for this query.
     * 
     * @return the last generated SQL query
     */
    String getGeneratedSQL();

    /**
     * Replaces the generated SQL statement.
     * 
     * @param sql The SQL query to set as the generated SQL.
     */
    void setGeneratedSQL(String sql);

    // ************* Current names
    /**
     * Gets the name of the current catalog being considered for this query.
     * 
     * @return The name of the current catalog
     */
    String getCurrentSourceCatalogName();

    /**
     * Sets the current catalog to the specified name.
     * 
     * @param name The name of the catalog to set as current.
     */
    void setCurrentSourceCatalogName(String name);

    /**
     * Gets the name of the current schema being considered for this query.
     * 
     * @return The name of the current schema
     */
    String getCurrentSourceSchemaName();

    /**
     * Sets the current schema to the specified name.
     * 
     * @param name The name of the schema to set as current.
     */
    void setCurrentSourceSchemaName(String name);

    /**
     * Gets the name of the current package being considered for this query.
     * 
     * @return The name of the current package
     */
    String getCurrentSourcePackageName();

    /**
     * Sets the current package to the specified name.
     * 
     * @param name The name of the package to set as current.
     */
    void setCurrentSourcePackageName(String name);

    /**
     * Sets the legacy flag of this query.
     * 
     * @param legacy the new legacy state
     */
    void setLegacy(boolean legacy);

    /**
     * Sets whether qualifying table names are suppressed in the generated SQL.
     * 
     * @param suppress The boolean which determines whether to suppress table names or not.
     */
    void setSuppressTables(boolean suppress);

    /**
     * Returns whether qualifying table names are suppressed in the generated SQL.
     * 
     * @return Whether the qualifying table names are suppressed.
     */
    boolean isSuppressTables();

    /**
     * Sets whether qualifying catalog names are suppressed in the generated SQL.
     * 
     * @param suppress The boolean which determines whether to suppress catalog names or not.
     */
    void setSuppressCatalogs(boolean suppress);

    /**
     * Returns whether qualifying catalog names are suppressed in the generated SQL.
     * 
     * @return whether the qualifying catalog names are suppressed.
     */
    boolean isSuppressCatalogs();

    /**
     * Sets whether qualifying schema names are suppressed in the generated SQL.
     * 
     * @param suppress The boolean which determines whether to suppress schema names or not.
     */
    void setSuppressSchemas(boolean suppress);

    /**
     * Returns whether qualifying schema names are suppressed in the generated SQL.
     * 
     * @return Whether the qualifying schema names are suppressed.
     */
    boolean isSuppressSchemas();

    /**
     * Sets whether qualifying package names are suppressed in the generated SQL.
     * 
     * @param suppress The boolean which determines whether to suppress package names or not.
     */
    void setSuppressPackages(boolean suppress);

    /**
     * Returns whether qualifying package names are suppressed in the generated SQL.
     * 
     * @return Whether we are suppressing qualifying package names.
     */
    boolean isSuppressPackages();

    /**
     * Sets whether aggregation is used in this JDBCQueryDef.
     * 
     * @param state true when aggregation is enabled
     */
    void setUsingAggregation(boolean state);

    /**
     * Indicates whether this query uses aggregation.
     * 
     * @return true if aggregation is enabled for this query
     */
    boolean isUsingAggregation();

    // ************* References

    /**
     * Returns the list of table references.
     * 
     * @return list of tables
     */
    List<RWTableReference> getTables();

    /**
     * Adds a table reference to this query.
     * 
     * @param catalog the name of the catalog (if any) to which the added table belongs
     * @param schema the name of the schema (if any) to which the added table belongs
     * @param tableName the name of the table
     * @param alias the alias (if any)
     * @param tableType the table type
     * @param isValid whether the added table reference is valid
     * @return the added table reference
     */
    RWTableReference addTable(String catalog, String schema, String tableName, String alias, ETableType tableType,
            boolean isValid);

    /**
     * Adds a stored procedure reference to this query.
     * 
     * @param catalog the name of the catalog (if any) of the given stored procedure
     * @param schema the name of the schema (if any) of the given stored procedure
     * @param packageName the name of the package (if any) of the given stored procedure
     * @param name the name of the given stored procedure
     * @param specificName the specific name of the given stored procedure
     * @param isValid whether the added procedure reference is valid
     */
    void addProcedure(String catalog, String schema, String packageName, String name, String specificName,
            boolean isValid);

    /**
     * Returns the list of join conditions.
     * 
     * @return a list of join conditions
     */
    List<RWJoinCondition> getJoinConditions();

    /**
     * Adds a join condition to this query.
     * 
     * @param leftColumn the left column of the join
     * @param rightColumn the right column of the join
     * @param joinType the join type
     * @param joinOperator the join operator
     * @return the join condition reference
     */
    RWJoinCondition addJoinCondition(RWColumnReference leftColumn, RWColumnReference rightColumn, EJoinType joinType,
            EJoinOperator joinOperator);

    /**
     * Returns a list of query fields.
     * 
     * @return a list of query fields
     */
    List<RWQueryField> getFields();

    /**
     * Adds a column field to this query.
     * 
     * @param column the column reference
     * @param aggType the aggregation type
     * @param sortType the sort type
     * @param shown whether this field should appear in the results set
     * @param alias the field alias, if any
     * @param overrideAlias whether to override given alias with the name of given aggregation type
     * @return the new sql query field reference
     */
    RWQueryField addField(RWColumnReference column, EAggregateType aggType, ESortType sortType, boolean shown,
            String alias, boolean overrideAlias);

    /**
     * Adds a literal field to this query.
     * 
     * @param literal the literal of the field
     * @param aggType the aggregation type
     * @param sortType the sort type
     * @param shown whether this field should appear in the results set
     * @param alias the field alias, if any
     * @param overrideAlias whether to override given alias with the name of given aggregation type
     * @return new sql query field reference
     */
    RWQueryField addField(String literal, EAggregateType aggType, ESortType sortType, boolean shown, String alias,
            boolean overrideAlias);

    /**
     * Adds a field as a wildcard (*) for the given table.
     * 
     * @param table the table reference whose wildcard is being requested
     * @param aggType the aggregation type
     * @param sortType the sort type
     * @param shown whether this field should appear in the results set
     * @return the new sql query field reference
     */
    RWQueryField addField(RWTableReference table, EAggregateType aggType, ESortType sortType, boolean shown);

    // ************ Field lists
    /**
     * Ensures that all fields have unique aliases.
     */
    void fixupFieldAliases();

    /**
     * Returns the stored procedure reference that this query references, if it is a stored procedure, or null.
     * 
     * @return the stored procedure reference for this query, if from a stored procedure, or null
     */
    RWProcedureReference getStoredProcedure();

    /**
     * For stored procedure queries, this sets the result set intended as the result set for this query's SQL.
     * 
     * @param index the index of the result set in the procedure's list of result sets
     */
    void setResultSet(int index);

    /**
     * For stored procedure queries, this returns the result set intended as the result set for this query's SQL.
     * 
     * @return the index of the result set in the procedure's list of result sets
     */
    int getResultSet();

    /**
     * Finds a table reference.
     * 
     * @param catalog the name of the catalog
     * @param schema the name of the schema
     * @param name the name of the table
     * @param alias the alias of the table
     * @return the table reference
     */
    RWTableReference findTable(String catalog, String schema, String name, String alias);

    /**
     * Finds a field's reference.
     * 
     * @param column references a column to find
     * @param literalValue the literal value of the field
     * @param alias the alias of the field
     * @return the field found
     */
    RWQueryField findField(RWColumnReference column, String literalValue, String alias);

    /**
     * Returns the legacy flag of this query.
     * 
     * @return true if this query is in legacy mode, otherwise false
     */
    boolean isLegacy();
}
