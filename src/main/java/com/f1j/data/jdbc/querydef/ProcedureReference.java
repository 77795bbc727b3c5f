package com.f1j.data.jdbc.querydef;

/**
 * A stored procedure called by a query def, with its parameters.
 */
public interface ProcedureReference {
    String getCatalog();

    String getSchema();

    String getPackage();

    String getName();

    boolean isValid();

    int getParameterCount();

    ParameterReference getParameter(int i) throws IndexOutOfBoundsException;
}
