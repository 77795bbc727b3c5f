package com.f1j.impl.data.jdbc.sourcedef;

import com.f1j.data.source.DataSourceDef;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Source;
import com.f1j.impl.data.source.SourceDefHandlerImpl;
import com.f1j.util.F1Exception;

/**
 * This class is used to save and load the source definition to and from the file.
 * This is not for defining and raising the editor for user.
 */
public class JDBCDefHandlerImpl extends SourceDefHandlerImpl
{
    public JDBCDefHandlerImpl()
    {
        super(0);
    }

    @Override
    public DataSourceDef getDataSourceDef(Source source)
    {
        // Casts to JDBC, so any other Source throws ClassCastException. Each call returns a new
        // API wrapper bound to the stored definition, so edits made through it change that
        // definition.
        return ((JDBC) source).getJDBCSourceDef().getAPI();
    }

    @Override
    public void setDataSourceDef(Source source, DataSourceDef def) throws F1Exception
    {
        JDBC jdbc = (JDBC) source;
        // fromAPI accepts only wrappers made by JDBCSourceDefImpl; any other implementation throws
        // ClassCastException. A null def stores null.
        jdbc.setJDBCSourceDef(JDBCSourceDefImpl.fromAPI((com.f1j.data.jdbc.sourcedef.JDBCSourceDef) def));

    }
}
