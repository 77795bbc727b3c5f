package com.f1j.data.jdbc;

import java.sql.DriverPropertyInfo;
import java.util.Properties;

/**
 * The connection properties of one JDBC driver: those the driver takes, and those the product
 * sets for it.
 */
public interface DriverInfo
{
    /**
     * Returns the properties the driver takes for the URL, with the values of info filled in.
     */
    public DriverPropertyInfo [] getPropertyInfo(String url, Properties info);

    /**
     * Returns the properties always set for the driver, which the user can't change.
     */
    public Properties getFixedOverrides ();

    /**
     * Returns the properties set for the driver unless the user gives others.
     */
    public Properties getEditableOverrides ();
}
