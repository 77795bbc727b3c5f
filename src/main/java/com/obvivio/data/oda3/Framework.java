package com.obvivio.data.oda3;

import com.obvivio.common.localization.LocalizedException;
import com.obvivio.data.design.OdaDriver;
import com.obvivio.data.oda.OdaException;
import com.obvivio.data.oda.OdaResultSetMetaData;
import com.obvivio.util.DataType;
import com.obvivio.util.PropertiesHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.eclipse.datatools.connectivity.oda.IDriver;
import org.eclipse.datatools.connectivity.oda.util.manifest.ExtensionManifest;
import org.eclipse.datatools.connectivity.oda.util.manifest.ManifestExplorer;

/**
 * Entry point to the ODA 3 drivers. On first use it starts the OSGi platform the drivers run in
 * and lists the drivers whose extensions the platform registers. Queries are prepared through a
 * driver's entry point class to read their parameters and result set metadata.
 * <p>
 * Data sources and data sets are designed in the driver's designer, which the Eclipse workbench
 * provides. Outside the workbench no driver has one (Driver.isUIAvailable), so the design methods
 * make no definition and return null.
 */
public class Framework
{
    /**
     * Names the configuration and workspace folders of the OSGi working folder.
     */
    private static final String OSGI_NAME = "ess"; //$NON-NLS-1$

    private static Framework s_instance;

    final static Logger s_logger = new Logger();

    /**
     * The drivers by data source ID, in the order the platform lists them.
     */
    private final Map<String, Driver> m_drivers = new LinkedHashMap<String, Driver>();

    public static synchronized Framework getInstance()
    {
        if (s_instance == null)
            s_instance = new Framework();
        return s_instance;
    }

    private Framework()
    {
        try
        {
            new OsgiStarter().startOsgi(OSGI_NAME);
        }
        catch (LocalizedException e)
        {
            // Drivers on the class path are still listed if the registry is available.
            s_logger.warning(e.getLocalizedMessage());
        }

        try
        {
            ExtensionManifest[] manifests = ManifestExplorer.getInstance().getExtensionManifests();
            for (ExtensionManifest manifest : manifests)
            {
                m_drivers.put(manifest.getDataSourceElementID(),
                    new Driver(manifest.getDataSourceDisplayName(), manifest.getDataSourceElementID(), manifest));
            }
            if (m_drivers.isEmpty())
                s_logger.warning("No ODA 3 driver in the extension registry");
        }
        catch (LinkageError e)
        {
            // No extension registry without the platform runtime: no ODA 3 driver.
            s_logger.warning("No ODA 3 extension registry: " + e);
        }
        catch (RuntimeException e)
        {
            s_logger.logException(e, "Cannot list the ODA 3 drivers");
        }
    }

    /**
     * @return Iterator of the drivers (Driver objects)
     */
    public Iterator getExtensionsIterator()
    {
        return Collections.unmodifiableCollection(m_drivers.values()).iterator();
    }

    /**
     * @return the data source ID of the ODA 3 driver of the same name as the ODA driver, or null
     *         if there is none
     */
    public String getDataSourceId(OdaDriver driver)
    {
        return m_drivers.containsKey(driver.getName()) ? driver.getName() : null;
    }

    /**
     * @return the DataType of a native type of the data set type; STRING if the driver or the type
     *         is unknown
     */
    public DataType getAcDataType(String dataSourceId, String dataSetType, String nativeTypeName)
    {
        Driver driver = m_drivers.get(dataSourceId);
        return driver != null ? driver.getDataType(dataSetType, nativeTypeName) : DataType.STRING;
    }

    /**
     * @return the driver's map from native type codes to ODA type codes for the data set type, or
     *         null if the driver or the type is unknown
     */
    Map<Integer, Integer> getOdaDataTypeCodeMap(String dataSourceId, String dataSetType)
    {
        Driver driver = m_drivers.get(dataSourceId);
        return driver != null ? driver.getOdaDataTypeCodeMap(dataSetType) : null;
    }

    /**
     * @return the parameters of the data set's query, empty if they cannot be read
     */
    public List<Oda3Param> getParameters(DataSourceDef dataSourceDef, DataSetDef dataSetDef)
    {
        try
        {
            Query query = new Query(dataSourceDef,
                PropertiesHelper.getPropertiesFromMap(dataSourceDef.getAllProperties()), dataSetDef);
            try
            {
                return new ArrayList<Oda3Param>(query.m_query.getParameters());
            }
            finally
            {
                query.close();
            }
        }
        catch (OdaException e)
        {
            s_logger.logException(e, "Cannot read the parameters of " + dataSetDef.getName());
            return new ArrayList<Oda3Param>();
        }
    }

    /**
     * @param properties the connection properties
     * @return the metadata of the data set's result set
     */
    public OdaResultSetMetaData getMetaData(DataSourceDef dataSourceDef, Properties properties, DataSetDef dataSetDef)
        throws OdaException
    {
        Query query = new Query(dataSourceDef, properties, dataSetDef);
        try
        {
            return query.m_query.getMetaData();
        }
        finally
        {
            query.close();
        }
    }

    /**
     * @return the new data source, or null as no designer is available
     */
    public DataSourceDef createDataSourceDesign(String name, String dataSourceId)
    {
        return null;
    }

    /**
     * @return the edited data source, or null as no designer is available
     */
    public DataSourceDef editDataSourceDef(DataSourceDef dataSourceDef, Locale locale)
    {
        return null;
    }

    /**
     * @return the new data set, or null as no designer is available
     */
    public DataSetDef createDataSet(DataSourceDef dataSourceDef, String name, String dataSetType, Locale locale)
    {
        return null;
    }

    /**
     * @return the edited data set, or null as no designer is available
     */
    public DataSetDef editDataSet(DataSourceDef dataSourceDef, DataSetDef dataSetDef, Locale locale)
    {
        return null;
    }

    /**
     * @return a new instance of the entry point class of the driver of the data source ID
     * @throws org.eclipse.datatools.connectivity.oda.OdaException if there is no such driver or it
     *             cannot be created
     */
    IDriver getOdaDriver(String dataSourceId) throws org.eclipse.datatools.connectivity.oda.OdaException
    {
        Driver driver = m_drivers.get(dataSourceId);
        if (driver == null || driver.getDriverEntryPointClass() == null)
            throw new org.eclipse.datatools.connectivity.oda.OdaException("No ODA 3 driver " + dataSourceId);
        try
        {
            return (IDriver) Class.forName(driver.getDriverEntryPointClass(), true,
                Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new org.eclipse.datatools.connectivity.oda.OdaException(e);
        }
    }

    /**
     * A data set's query, prepared on a new connection of its driver.
     */
    private static class Query
    {
        final Oda3ConnectionImpl m_connection;
        final Oda3QueryImpl m_query;

        Query(DataSourceDef dataSourceDef, Properties properties, DataSetDef dataSetDef) throws OdaException
        {
            m_connection = new Oda3ConnectionFactoryImpl(dataSourceDef.getExtensionId()).getConnection(null);
            try
            {
                m_connection.open(properties);
                m_query = m_connection.createStatement(dataSetDef.getDataSetType());
            }
            catch (OdaException e)
            {
                m_connection.close();
                throw e;
            }
            try
            {
                for (Map.Entry<String, String> entry : dataSetDef.getAllProperties().entrySet())
                    m_query.setProperty(entry.getKey(), entry.getValue());
                m_query.prepare(dataSetDef.getQuery());
            }
            catch (OdaException e)
            {
                close();
                throw e;
            }
        }

        void close()
        {
            m_query.close();
            m_connection.close();
        }
    }
}
