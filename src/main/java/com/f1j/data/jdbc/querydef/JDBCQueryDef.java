/*
 * Declares the editable model of one JDBC query. A select query is built from TableReference,
 * JoinCondition and QueryField objects, which the add methods return and the update, remove and
 * move methods take back. A stored procedure query instead holds a ProcedureReference, whose
 * ParameterReference values are bound through the setLiteralValue, setExternalParameter and
 * setDefinedName methods. JDBCQueryDefChangeListener, registered through addChangeListener, has
 * one callback for each kind of change these mutators make.
 */
package com.f1j.data.jdbc.querydef;

import com.f1j.data.jdbc.info.CatalogInfo;
import com.f1j.data.jdbc.info.JDBCInfo;
import com.f1j.data.jdbc.info.PackageInfo;
import com.f1j.data.jdbc.info.ProcedureInfo;
import com.f1j.data.jdbc.info.SchemaInfo;
import com.f1j.data.jdbc.info.TableInfo;
import com.f1j.util.Group;
import com.obvivio.util.DataType;

import java.sql.SQLException;
import java.util.List;

/**
 * The definition of a JDBC query: the tables, fields and joins of a select, or a
 * stored procedure call, or custom SQL, from which the query's SQL is made.
 */
public interface JDBCQueryDef extends com.f1j.data.query.DataQueryDef {
    /**
     * Select, stored procedure and custom SQL queries are told apart by these methods. The data
     * set cache flag has no setter here; JDBCQueryDefinitionHandler.newQueryDef takes it as an
     * argument.
     */
    boolean isStoredProcQuery();

    boolean isSelectQuery();

    boolean isCustomSQL();

    boolean isDataSetCacheQuery();

    void setCustomSQL(String sql);

    String getSQLText(Group group);

    JDBCInfo getJDBCInfo();

    /**
     * Declares SQLException, so callers must handle failures of the database access that brings
     * the def up to date.
     */
    void synchronize() throws SQLException;

    CatalogInfo getCurrentSourceCatalog();

    void setCurrentSourceCatalog(CatalogInfo catalogInfo);

    SchemaInfo getCurrentSourceSchema();

    void setCurrentSourceSchema(SchemaInfo schemaInfo);

    PackageInfo getCurrentSourcePackage();

    void setCurrentSourcePackage(PackageInfo packageInfo);

    boolean isLegacy();

    boolean isSuppressCatalogs();

    void setSuppressCatalogs(boolean suppressCatalogs);

    boolean isSuppressSchemas();

    void setSuppressSchemas(boolean suppressSchemas);

    boolean isSuppressPackages();

    void setSuppressPackages(boolean suppressPackages);

    boolean isSuppressTables();

    void setSuppressTables(boolean suppressTables);

    boolean isUsingAggregation();

    /**
     * Each field's EAggregateType chooses how it takes part in aggregation; only SUM, AVG, MIN,
     * MAX and COUNT are aggregate functions, while GROUP, WHERE and NONE are not.
     */
    void setUsingAggregation(boolean usingAggregation) throws IllegalStateException;

    List<TableReference> getTables();

    void synchronizeTable(TableReference tableReference) throws SQLException, IllegalArgumentException, IllegalStateException;

    /**
     * ETableType.fromSourceInfoTypeName maps a TableInfo type name to a table type: "view" in any
     * case gives VIEW, and every other name, null included, gives TABLE.
     */
    TableReference addTable(TableInfo tableInfo, String alias) throws IllegalArgumentException, IllegalStateException;

    void updateTable(TableReference table, TableInfo tableInfo) throws IllegalArgumentException, IllegalStateException;

    void removeTable(TableReference table) throws IllegalArgumentException, IllegalStateException;

    List<JoinCondition> getJoinConditions();

    /**
     * BadJoinConditionException defines types for a self join, a duplicate join, an existing
     * inverse join, a join type mismatch between the same tables and a join cycle.
     */
    JoinCondition addJoinCondition(ColumnReference leftColumn, ColumnReference rightColumn, EJoinType joinType, EJoinOperator joinOperator) throws BadJoinConditionException, IllegalArgumentException, IllegalStateException;

    JoinCondition addJoinCondition(ColumnReference leftColumn, ColumnReference rightColumn) throws BadJoinConditionException, IllegalArgumentException, IllegalStateException;

    JoinCondition findJoinCondition(ColumnReference leftColumn, ColumnReference rightColumn) throws IllegalArgumentException, IllegalStateException;

    /**
     * The join type is read and set for a pair of tables rather than for a single condition,
     * matching the mismatch rule for joins of the same tables.
     */
    EJoinType getJoinType(TableReference leftTable, TableReference rightTable) throws IllegalArgumentException, IllegalStateException;

    void updateJoinType(TableReference leftTable, TableReference rightTable, EJoinType joinType) throws IllegalArgumentException, IllegalStateException;

    void removeJoinCondition(JoinCondition joinCondition) throws IllegalArgumentException, IllegalStateException;

    List<QueryField> getFields();

    /**
     * The overloads make the three kinds of QueryField: a column, a literal, or a wildcard for all
     * the columns of a table, which takes no alias.
     */
    QueryField addField(ColumnReference column) throws IllegalArgumentException, IllegalStateException;

    QueryField addField(ColumnReference column, EAggregateType aggregateType, ESortType sortType, boolean isVisible, String alias) throws IllegalArgumentException, IllegalStateException;

    QueryField addField(String literalValue) throws IllegalArgumentException, IllegalStateException;

    /**
     * Unlike the other overloads, this one declares no IllegalArgumentException. BadAliasException
     * defines a type for a literal field without an alias.
     */
    QueryField addField(String literalValue, EAggregateType aggregateType, ESortType sortType, boolean isVisible, String alias) throws IllegalStateException;

    QueryField addField(TableReference tableReference) throws IllegalArgumentException, IllegalStateException;

    QueryField addField(TableReference tableReference, EAggregateType aggregateType, ESortType sortType, boolean isVisible) throws IllegalArgumentException, IllegalStateException;

    void removeField(QueryField field) throws IllegalArgumentException, IllegalStateException;

    void moveField(QueryField field, int position) throws IndexOutOfBoundsException, IllegalArgumentException, IllegalStateException;

    /**
     * QueryField has its own maximum as well. A level is an index in a field's criterion list, and
     * BadCriterionException defines a type for negative levels.
     */
    int getMaxCriterionLevel() throws IllegalStateException;

    void addChangeListener(JDBCQueryDefChangeListener listener);

    void removeChangeListener(JDBCQueryDefChangeListener listener);

    /**
     * Both methods declare IllegalStateException, so they depend on the current kind of query.
     */
    ProcedureReference getStoredProcedure() throws IllegalStateException;

    void setStoredProcedure(ProcedureInfo procedureInfo) throws IllegalStateException;

    void setResultSet(int resultSet);

    int getResultSet();

    List<ExternalParameter> getExternalParameters();

    List<String> getDefinedNames();

    /**
     * The three setter groups match the three value sources that ParameterReference exposes:
     * getLiteralValue, getExternalParameter and getDefinedName.
     */
    void setLiteralValue(ParameterReference paramRef, String literalValue) throws IllegalStateException, IllegalArgumentException;

    void setExternalParameter(ParameterReference paramRef, ExternalParameter externalParameter) throws IllegalArgumentException, IllegalStateException;

    void setExternalParameter(ParameterReference paramRef, int sqlType, String sqlTypeName, String name) throws IllegalArgumentException, IllegalStateException;

    void setExternalParameter(ParameterReference paramRef, DataType dataType, String name, boolean isOptional, String defaultValue, boolean isReadonly, boolean isPassword);

    void setDefinedName(ParameterReference paramRef, String definedName) throws IllegalArgumentException, IllegalStateException;

    void reset(boolean isStoredProcQuery);

    boolean isReportParamNameValid(String parameterName);
}
