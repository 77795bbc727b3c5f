package com.f1j.data.source;

import com.obvivio.data.design.OdaDriver;
import com.obvivio.data.design.OdaDrivers;
import com.obvivio.data.factory.AcOdaConnectionFactory;
import com.obvivio.data.oda.OdaConnection;
import com.obvivio.data.oda.OdaException;
import com.obvivio.data.oda1.Oda1ConnectionFactoryImpl;
import com.obvivio.data.oda1.Oda1ExceptionWrapper;
import com.obvivio.data.oda3.Oda3ConnectionFactoryImpl;

import java.util.Locale;

/**
 * Makes the connections of an ODA driver, whichever ODA version the driver is of. An ODA 1
 * driver is one the installed ODA drivers list, and its connections come from the class its
 * init entry point names; any other name is taken as the data source ID of an ODA 3 driver.
 */
public final class OdaConnectionFactory implements com.obvivio.data.oda.OdaConnectionFactory
{
    private final com.obvivio.data.oda.OdaConnectionFactory m_factory;

    private OdaConnectionFactory(com.obvivio.data.oda.OdaConnectionFactory factory)
    {
        m_factory = factory;
    }

    /**
     * Returns the factory of the named driver. The locale is the one the driver is to show its
     * messages in; the drivers take theirs from the platform.
     * @throws OdaException if the entry point of an ODA 1 driver can't be made
     */
    public static OdaConnectionFactory newInstance(String driverName, Locale locale) throws OdaException
    {
        OdaDriver driver = OdaDrivers.get().getDriver(driverName);
        if (driver == null || driver.getOdaVersion() >= 3)
            return new OdaConnectionFactory(new Oda3ConnectionFactoryImpl(driverName));
        try
        {
            Class<?> entryPoint = Class.forName(driver.getDriverInitEntryPoint(), true,
                OdaConnectionFactory.class.getClassLoader());
            return new OdaConnectionFactory(
                new Oda1ConnectionFactoryImpl((AcOdaConnectionFactory) entryPoint.newInstance()));
        }
        catch (Exception e)
        {
            throw new Oda1ExceptionWrapper(new com.obvivio.oda.OdaException(e));
        }
    }

    public OdaConnection getConnection(String type) throws OdaException
    {
        return m_factory.getConnection(type);
    }
}
