package com.f1j.data.jdbc;

import java.sql.Driver;

/**
 * Hands out the DriverInfo of a JDBC driver class.
 */
public class DriverInfoFactory
{
    private static final DriverInfoFactory s_instance = new DriverInfoFactory();

    private DriverInfoFactory()
    {
    }

    public static DriverInfoFactory getInstance()
    {
        return s_instance;
    }

    /**
     * Returns the DriverInfo of the driver class; a driver the product knows nothing special of
     * gets a generic one.
     */
    public DriverInfo getDriverInfo(String driverClassName)
    {
        return DriverInfoImpl.getDriverInfo(driverClassName);
    }

    /**
     * Returns the DriverInfo of the driver's class.
     */
    public DriverInfo getDriverInfo(Driver driver)
    {
        return getDriverInfo(driver.getClass().getName());
    }
}
