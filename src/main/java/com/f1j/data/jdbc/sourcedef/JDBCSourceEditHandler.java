package com.f1j.data.jdbc.sourcedef;

import com.f1j.data.source.DriverTemplateInfo;

import java.util.Properties;

/**
 * Edits a copy of a JDBC data source's definition, tests it and hands it back.
 */
public interface JDBCSourceEditHandler
{
    /**
     * Returns a copy of the definition being edited.
     */
    public JDBCSourceDef getJDBCSourceDef();

    /**
     * Tests whether a connection can be made with the definition being edited.
     */
    public boolean test() throws Exception;

    /**
     * Sets the connection settings of the definition being edited. A driver template, where one
     * is given, makes the database string.
     */
    public void updateDefinition(String driverName, String database, String userName, String password,
        Properties advProps, DriverTemplateInfo driverTemplateInfo);

    public void updateName(String name);
}
