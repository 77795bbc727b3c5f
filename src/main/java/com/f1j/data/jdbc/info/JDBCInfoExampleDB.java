/*
 * Each override first asks the Derby parent for its metadata array, then narrows the result before
 * returning it.
 */
package com.f1j.data.jdbc.info;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A meta datasource for the bundled example Derby databases. This
 * provides additional filtering of the exposed metadata: only the APP
 * schema is shown and the 'AC_DESCRIPTION' table is hidden.
 */
public class JDBCInfoExampleDB extends JDBCInfoDerby
{
    private static String[] SUPPRESSED_TABLES =
        {
        "AC_DESCRIPTION", //$NON-NLS-1$
        };

    public JDBCInfoExampleDB(Connection conn)
    {
        super(conn);
    }

    @Override
    public SchemaInfo[] getSchemas(CatalogInfo catalog) throws SQLException
    {
        // Returns the first schema named exactly "APP", compared case-sensitively.
        for (SchemaInfo schema : super.getSchemas(catalog))
        {
            if ("APP".equals(schema.getName())) //$NON-NLS-1$
                return new SchemaInfo[] { schema };
        }
        // If no schema has that name, the result is empty rather than the parent's list.
        return new SchemaInfo[0];
    }

    @Override
    public TableInfo[] getTables(SchemaInfo schema) throws SQLException
    {
        TableInfo[] tables = super.getTables(schema);
        // Counts first so the filtered array can be sized exactly. For example, 5 tables with one
        // suppressed give a 4-element array.
        int suppressCount = 0;

        for (TableInfo table : tables)
        {
            if (shouldSuppress(table))
                ++suppressCount;
        }

        if (suppressCount > 0)
        {
            TableInfo[] visibleTables = new TableInfo[tables.length - suppressCount];
            int index = 0;
            for (TableInfo table : tables)
            {
                if (!shouldSuppress(table))
                    visibleTables[index++] = table;
            }

            assert index == visibleTables.length;
            return visibleTables;
        }
        // When nothing is suppressed, the parent's array is returned as is, without a copy.
        return tables;
    }

    private boolean shouldSuppress(TableInfo table)
    {
        for (String name : SUPPRESSED_TABLES)
        {
            // Exact, case-sensitive name match; a table with a null name is never suppressed.
            if (name.equals(table.getName()))
                return true;
        }
        return false;
    }
}
