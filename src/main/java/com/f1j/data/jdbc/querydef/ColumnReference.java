package com.f1j.data.jdbc.querydef;

/**
 * A column of a table referenced by a query def, with the SQL type information the
 * database gave for it.
 */
public interface ColumnReference {
    String getName();

    TableReference getTable();

    boolean isValid();

    int getReferenceCount();

    int getSQLType();

    String getSQLTypeName();

    int getSQLPrecision();

    int getSQLScale();

    String getSQLRemarks();

    boolean isPrimaryKey();
}
