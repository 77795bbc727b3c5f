package com.f1j.impl.data.jdbc.sourcedef;

import com.f1j.data.source.DriverTemplateInfo;
import com.f1j.impl.data.source.DataSourceDef;

import java.util.Properties;

/**
 * Subinterface of <code>com.f1j.data.jdbc.sourcedef.JDBCSourceDef</code>.
 * Basically extends that API with mutator methods.
 * 
 */
public interface JDBCSourceDef<T extends JDBCSourceDef<T>> extends DataSourceDef<T>
{
    /**
     * Get the API instance for this implementation.
     */
    public com.f1j.data.jdbc.sourcedef.JDBCSourceDef getAPI();
    
    /**
     * @see com.f1j.data.jdbc.sourcedef.JDBCSourceDef#getAdvancedConnectionProperties()
     */
    public Properties getAdvancedConnectionProperties();

    /**
     * @see com.f1j.data.jdbc.sourcedef.JDBCSourceDef#setAdvancedConnectionProperties(Properties)
     */
    public void setAdvancedConnectionProperties(Properties advProps);
    
    /**
     * @see com.f1j.data.jdbc.sourcedef.JDBCSourceDef#getDriverTemplateInfo()
     */
    public DriverTemplateInfo getDriverTemplateInfo();
    
    /**
     * @see com.f1j.data.jdbc.sourcedef.JDBCSourceDef#setDriverTemplateInfo(DriverTemplateInfo)
     */
    public void setDriverTemplateInfo(DriverTemplateInfo info);
    
    /**
     * @see com.f1j.data.jdbc.sourcedef.JDBCSourceDef#getJndiName()
     */
    public String getJndiName();

    /**
     * @see com.f1j.data.jdbc.sourcedef.JDBCSourceDef#setJndiName(String)
     */
    public void setJndiName(String jndiName);
    
    /**
     * @see com.f1j.data.jdbc.sourcedef.JDBCSourceDef#getDatabase()
     */
    public String getDatabase();

    /**
     * @see com.f1j.data.jdbc.sourcedef.JDBCSourceDef#getDriverName()
     */
    public String getDriverName();

    /**
     * @see com.f1j.data.jdbc.sourcedef.JDBCSourceDef#getUserName()
     */
    public String getUserName();

    /**
     * @see com.f1j.data.jdbc.sourcedef.JDBCSourceDef#getPassword()
     */
    public String getPassword();

    /**
     * @see com.f1j.data.jdbc.sourcedef.JDBCSourceDef#setDatabase(String)
     */
    public void setDatabase(String database);

    /**
     * @see com.f1j.data.jdbc.sourcedef.JDBCSourceDef#setDriverName(String)
     */
    public void setDriverName(String driverName);

    /**
     * @see com.f1j.data.jdbc.sourcedef.JDBCSourceDef#setUserName(String)
     */
    public void setUserName(String userName);

    /**
     * @see com.f1j.data.jdbc.sourcedef.JDBCSourceDef#setPassword(String)
     */
    public void setPassword(String password);
}
