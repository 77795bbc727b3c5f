/*
 * Lets a user edit one JDBC source definition in place. The constructor unwraps the given API
 * object, and updateDefinition and updateName then write straight into that same definition. test
 * checks a connection against its current state, while getJDBCSourceDef hands back a value passed
 * through Helpers.clone.
 */
package com.f1j.impl.data.jdbc.sourcedef;

import com.f1j.data.jdbc.sourcedef.JDBCSourceEditHandler;
import com.f1j.data.source.DriverTemplateInfo;
import com.f1j.impl.data.jdbc.ConnectionUtils;
import com.f1j.ss.BookImpl;
import com.f1j.util.CopyInfo;
import com.f1j.util.Helpers;

import java.util.Properties;

/**
 * This is the implementation used to access the public API from a user.
 * 
 */
public class JDBCSourceEditHandlerImpl implements JDBCSourceEditHandler
{
    
    public JDBCSourceEditHandlerImpl(BookImpl book, com.f1j.data.jdbc.sourcedef.JDBCSourceDef jdbcDef)
    {
        m_book = book;
        /* this will cast to impl object or throw CCE */
        m_def = JDBCSourceDefImpl.fromAPI(jdbcDef);
    }
    

    public com.f1j.data.jdbc.sourcedef.JDBCSourceDef getJDBCSourceDef()
    {
        // Passes m_def through Helpers.clone with the current CopyInfo before wrapping it, unlike
        // test, which wraps m_def directly.
        return Helpers.clone(m_def, CopyInfo.getCopyInfo()).getAPI();
    }

    public boolean test() throws Exception
    {
        return ConnectionUtils.getInstance().testJDBCConnection(m_book, m_def.getAPI());
    }

    public void updateDefinition(
        String driverName, 
        String database, 
        String userName, 
        String password,
        Properties advProps,
        DriverTemplateInfo driverTemplateInfo)
    {
        // apply driver name
        m_def.setDriverName(driverName);
        
        // When a template is supplied, the database argument is ignored and the string is spliced
        // from the template instead.
        if (driverTemplateInfo != null)
        {
            m_def.setDriverTemplateInfo(driverTemplateInfo);
        }
        else
        {
            // use custom string
            m_def.setDatabase(database);
        }
        
        m_def.setUserName(userName);
        m_def.setPassword(password);
        // Applied last because setDriverName, earlier in this method, clears the advanced
        // properties whenever the driver name changes; setting them first would lose them.
        m_def.setAdvancedConnectionProperties(advProps);
    }

    public void updateName(String name)
    {
        m_def.setName(name);        
    }

    protected final BookImpl m_book;
    /**
     * Holds the same object the caller's API wrapped, typed as the raw interface, so edits here
     * change the caller's definition.
     */
    protected final JDBCSourceDef m_def; 
}
