package com.f1j.data.jdbc.querydef;

/**
 * A parameter of a stored procedure referenced by a query def. Its value comes from a
 * literal, an external parameter or a defined name.
 */
public interface ParameterReference extends com.f1j.impl.data.ParameterRef {
    String getName();

    String getDisplayName();

    ProcedureReference getProcedure();

    short getType();

    int getSQLType();

    String getSQLTypeName();

    int getSQLPrecision();

    int getSQLScale();

    String getSQLRemarks();

    short getNullable();

    String getDefaultValue();

    boolean isOutput();

    boolean isInput();

    boolean isResultSet();

    boolean isReturn();

    String getLiteralValue();

    ExternalParameter getExternalParameter();

    String getDefinedName();
}
