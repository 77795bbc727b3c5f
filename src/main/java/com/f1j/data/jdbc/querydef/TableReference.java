package com.f1j.data.jdbc.querydef;

import java.util.List;

/**
 * A table or view referenced by a query def, with the columns it has.
 */
public interface TableReference {
    String getCatalog();

    String getSchema();

    String getName();

    String getID();

    String getAlias();

    void setAlias(String alias) throws BadAliasException;

    boolean isValid();

    ETableType getType();

    int getReferenceCount();

    List<ColumnReference> getColumns();
}
