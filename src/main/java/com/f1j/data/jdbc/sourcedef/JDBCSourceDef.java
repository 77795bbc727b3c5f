package com.f1j.data.jdbc.sourcedef;

import com.f1j.data.source.DataSourceDef;
import com.f1j.data.source.DriverTemplateInfo;

import java.util.Properties;

/**
 * The definition of a JDBC data source: the driver, the database (given as a string or through
 * a driver template), the user and the connection properties, or a JNDI name.
 */
public interface JDBCSourceDef extends DataSourceDef
{
    public Properties getAdvancedConnectionProperties();

    public void setAdvancedConnectionProperties(Properties advProps);

    public DriverTemplateInfo getDriverTemplateInfo();

    public void setDriverTemplateInfo(DriverTemplateInfo driverTemplateInfo);

    public String getJndiName();

    public void setJndiName(String jndiName);

    public String getDatabase();

    public String getDriverName();

    public String getUserName();

    public String getPassword();

    public void setDatabase(String database);

    public void setDriverName(String driverName);

    public void setUserName(String userName);

    public void setPassword(String password);
}
