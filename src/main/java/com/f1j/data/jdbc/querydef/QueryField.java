package com.f1j.data.jdbc.querydef;

import java.util.List;

/**
 * A field of a query def: a column, all the columns of a table (a wildcard) or a
 * literal, with its alias, sort order, aggregation and criteria.
 */
public interface QueryField {
    boolean isColumn();

    boolean isWildcard();

    boolean isLiteral();

    int getSQLType();

    ColumnReference getColumn();

    void setColumn(ColumnReference column) throws IllegalArgumentException;

    TableReference getTable();

    void setTable(TableReference table) throws IllegalArgumentException;

    String getLiteral();

    void setLiteral(String literal) throws IllegalArgumentException;

    String getAlias();

    void setAlias(String alias) throws BadAliasException, IllegalStateException;

    ESortType getSortType();

    void setSortType(ESortType sortType);

    EAggregateType getAggregateType();

    void setAggregateType(EAggregateType aggType);

    boolean isShown();

    void setShown(boolean shown);

    int getMaxCriterionLevel();

    Criterion getCriterion(int level);

    Criterion setCriterion(int level, String criterion) throws BadCriterionException;

    Iterable<Criterion> getCriteria();

    String getQualifiedResultSetName();

    List<ExternalParameter> getExternalParameters();
}
