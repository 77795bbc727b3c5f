package com.f1j.data.jdbc;

import java.sql.Types;

/**
 * Helps with the column types that JDBC drivers report for a result set.
 */
public final class AcResultSetMetaData
{
    private AcResultSetMetaData()
    {
    }

    /**
     * SQL Server drivers report the national character types (NCHAR, NVARCHAR, NTEXT) under the
     * JDBC 4 national types, which the rest of the product reads as plain character types. Other
     * types are returned as they are.
     */
    public static int fixSQLServerColumnType(int sqlType)
    {
        switch (sqlType)
        {
            case Types.NCHAR:
                return Types.CHAR;
            case Types.NVARCHAR:
                return Types.VARCHAR;
            case Types.LONGNVARCHAR:
                return Types.LONGVARCHAR;
            default:
                return sqlType;
        }
    }
}
