/*
 * Supplies descriptions of JDBC connection properties for a driver class name. getDriverInfo picks
 * a preset instance by exact class name, or a generic fallback for any other name. Each instance
 * holds a default property table built from raw string rows, plus an optional set of override
 * values. getPropertyInfo writes missing override values into the properties, asks the registered
 * driver for its own list when allowed, and merges that list with the defaults. getFixedOverrides
 * and getEditableOverrides split the overrides by whether a user may change them.
 */
package com.f1j.data.jdbc;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.Properties;

class DriverInfoImpl implements DriverInfo
{
    /**
     * A name/value pair applied as a default connection property. allowEdit false marks it fixed:
     * getFixedOverrides returns it, and isEditableProperty drops the driver's own entry for that
     * name.
     */
    private static class PropertyOverride
    {
        private PropertyOverride (String propertyName, String propertyValue, boolean allowEdit)
        {
            m_propertyName  = propertyName;
            m_propertyValue = propertyValue;
            m_allowEdit     = allowEdit;
        }

        private String getName ()
        {
            return m_propertyName;
        }

        private String getValue ()
        {
            return m_propertyValue;
        }

        private boolean isAllowEdit ()
        {
            return m_allowEdit;
        }

        private final String m_propertyName;
        private final String m_propertyValue;
        private final boolean m_allowEdit;
    }

    /**
     * Each row is {name, value, description, required, choices...}. Index 3 sets required only
     * when it is exactly "true", and entries after index 3 become the choices. For example,
     * {"readOnly", "false", null, "false", "true", "false"} yields value "false", not required,
     * with choices {"true", "false"}.
     */
    private final static String [][] s_genericData =
    {
        {"user", null, null, "false"},
        {"password", null, null, "false"}
    };

    private final static String [][] s_jdbcOdbcBridgeData =
    {
        {"user", null, null, "false"},
        {"password", null, null, "false"}
    };

    private final static String [][] s_oracleData =
    {
        {"user", null, null, "false"},
        {"password", null, null, "false"},
        {"database", null, null, "false"},
        {"server", null, null, "false"},
        {"internal_logon", null, null, "false"},
        {"defaultRowPrefetch", null, null, "false"},
        {"defaultExecuteBatch", null, null, "false"},
        {"processEscapes", null, null, "false", "true", "false"},
        {"disableDefineColumnType", null, null, "false", "true", "false"},
        {"DMSName", null, null, "false"},
        {"DMSType", null, null, "false"},
        {"accumulateBatchResult", null, null, "false", "true", "false"},
        {"oracle.jdbc.J2EE13Compliant", null, null, "false", "true", "false"},
        {"oracle.jdbc.TcpNoDelay", null, null, "false", "true", "false"},
        {"defaultNChar", null, null, "false", "true", "false"},
        {"useFetchSizeWithLongColumn", null, null, "false", "true", "false"},
        {"remarksReporting", null, null, "false", "true", "false"},
        {"includeSynonyms", null, null, "false", "true", "false"},
        {"restrictGetTables", null, null, "false", "true", "false"},
        {"oracle.jdbc.ocinativelibrary", null, null, "false"},
        {"oracle.jdbc.V8Compatible", null, null, "false", "true", "false"},
        {"SetBigStringTryClob", null, null, "false", "true", "false"}
    };

    /**
     * Rows here whose second element is set give the property a default value. mergeInfo keeps
     * that default only when the driver's own list lacks the name.
     */
    private final static String [][] s_db2Data =
    {
        {"user", null, null, "false"},
        {"password", null, null, "false"},
        {"activeServerListJNDIName", null, null, "false"},
        {"clientAccountingInformation", null, null, "false"},
        {"clientApplicationInformation", null, null, "false"},
        {"clientUser", null, null, "false"},
        {"clientWorkstation", null, null, "false"},
        {"cliSchema", null, null, "false"},
        {"currentFunctionPath", null, null, "false"},
        {"currentLockTimeout", null, null, "false"},
        {"currentPackagePath", null, null, "false"},
        {"currentPacketSet", null, null, "false"},
        {"currentSchema", null, null, "false"},
        {"currentSQLID", null, null, "false"},
        {"cursorSensitivity", null, null, "false"},
        {"databaseName", null, null, "false"},
        {"deferPrepares", "true", null, "false","true","false"},
        {"description", null, null, "false"},
        {"driverType", null, null, "false"},
        {"fullyMaterializeLobData", "true", null, "false","true","false"},
        {"gssCredential", null, null, "false"},
        {"jdbcCollection", null, null, "false"},
        {"kerberosServerPrincipal", null, null, "false"},
        {"loginTimeout", null, null, "false"},
        {"logWriter", null, null, "false"},
        {"portNumber", null, null, "false"},
        {"readOnly", "false", null, "false","true","false"},
        {"resultSetHoldability", null, null, "false"},
        {"retrieveMessagesFromServerOnGetMessage", "false", null, "false","true","false"},
        {"securityMechanism", null, null, "false"},
        {"serverName", null, null, "false"},
        {"traceFile", null, null, "false"},
        {"tracefileAppend", "false", null, "false","true","false"},
        {"traceLevel", null, null, "false"}
    };

    /**
     * getPropertyInfo copies these values into the caller's properties before querying the driver,
     * and only for names not already set there.
     */
    private final static PropertyOverride [] s_sybaseOverrideValues =
    {
        new PropertyOverride("DYNAMIC_PREPARE", "true", true),
        new PropertyOverride("FAKE_METADATA", "true", false)
    };

    private final static PropertyOverride [] s_informixOverrideValues =
    {
        new PropertyOverride("DELIMIDENT", "false", false)
    };

    private final static PropertyOverride [] s_oracleOverrideValues =
    {
        new PropertyOverride("fixedString", "true", false)
    };


    /**
     * The known drivers, matched by exact class name in getDriverInfo.
     */
    private static final DriverInfoImpl [] s_instances;

    /**
     * The raw tables and override arrays are declared above this block because static initializers
     * run in text order; otherwise they would still be null here.
     */
    static
    {
        s_instances = new DriverInfoImpl [7];
        // Each entry builds a fresh DriverPropertyInfo array from its raw table, so two entries
        // sharing a table do not share info objects.
        s_instances [0] = new DriverInfoImpl("oracle.jdbc.driver.OracleDriver", true, createPropertyInfoArray(s_oracleData), s_oracleOverrideValues);
        s_instances [1] = new DriverInfoImpl("oracle.jdbc.OracleDriver", true, createPropertyInfoArray(s_oracleData), s_oracleOverrideValues);
        // Passing false means getPropertyInfo never asks DriverManager for this entry and returns
        // only the default table.
        s_instances [2] = new DriverInfoImpl("sun.jdbc.odbc.JdbcOdbcDriver", false, createPropertyInfoArray(s_jdbcOdbcBridgeData), null);
        s_instances [3] = new DriverInfoImpl("com.ibm.db2.jcc.DB2Driver", true, createPropertyInfoArray(s_db2Data), null);
        s_instances [4] = new DriverInfoImpl("com.sybase.jdbc2.jdbc.SybDriver", true, createPropertyInfoArray(s_genericData), s_sybaseOverrideValues);
        s_instances [5] = new DriverInfoImpl("com.sybase.jdbc3.jdbc.SybDriver", true, createPropertyInfoArray(s_genericData), s_sybaseOverrideValues);
        s_instances [6] = new DriverInfoImpl("com.informix.jdbc.IfxDriver", true, createPropertyInfoArray(s_genericData), s_informixOverrideValues);
    }

    /**
     * The fallback instance. Its null class name makes getPropertyInfo accept whatever driver
     * DriverManager resolves for the URL.
     */
    private static final DriverInfoImpl s_genericInstance = new DriverInfoImpl(null, true, createPropertyInfoArray(s_genericData), null);

    /**
     * Linear search that calls equals on the stored names, so a null argument is handled. Null,
     * like any unlisted name, returns the shared generic instance.
     */
    static DriverInfoImpl getDriverInfo (String driverClassName)
    {
        for(DriverInfoImpl driverInfo: s_instances)
            if(driverInfo.m_driverClassName.equals(driverClassName))
                return driverInfo;

        return s_genericInstance;
    }

    private static DriverPropertyInfo [] createPropertyInfoArray (String [][] rawData)
    {
        assert rawData != null;
        DriverPropertyInfo[] dpia = new DriverPropertyInfo [rawData.length];

        for(int i = 0; i < rawData.length; ++i)
        {
            assert rawData [i] != null && rawData [i].length >= 4;

            String[] choices = null;
            // Only rows longer than four hold choices, so a four-element row leaves choices null
            // rather than an empty array.
            if(rawData [i].length > 4)
            {
                choices = new String [rawData [i].length - 4];
                System.arraycopy(rawData [i], 4, choices, 0, choices.length);
            }

            dpia[i] = createInfo(rawData [i][0], rawData [i][1], rawData [i][2], "true".equals(rawData [i][3]), choices);
        }

        return dpia;
    }

    /**
     * getDriverInfo decides whether getPropertyInfo may query the registered driver.
     * defaultOverrides is null for drivers without overrides.
     */
    private DriverInfoImpl (String driverClassName, boolean getDriverInfo, DriverPropertyInfo [] defaultPropInfo, PropertyOverride [] defaultOverrides)
    {
        m_driverClassName = driverClassName;
        m_getDriverInfo = getDriverInfo;
        m_defaultPropInfo = defaultPropInfo;
        m_defaultOverrides = defaultOverrides;
    }

    /**
     * Returns the driver's editable properties followed by any defaults the driver did not report.
     * If the driver is not queried or fails, the result is a copy of the default table alone.
     */
    public DriverPropertyInfo [] getPropertyInfo(String url, Properties info)
    {
        // When info is non-null, the override values below are written into that same object, so
        // the caller sees them afterwards.
        Properties props = info != null ? info : new Properties ();
        DriverPropertyInfo [] driverProps = new DriverPropertyInfo [0];

        // Only absent names receive an override value. A value the caller already set wins, even
        // for an override marked fixed.
        if(m_defaultOverrides != null)
            for(PropertyOverride property : m_defaultOverrides)
                if (props.getProperty(property.getName()) == null)
                    props.setProperty(property.getName(), property.getValue());

        if(m_getDriverInfo)
        {
            // Any exception from the lookup or from the driver is swallowed. driverProps then
            // stays empty, and only the defaults are returned.
            try
            {
                // DriverManager chooses the driver from the URL, so it may be a different class
                // from the one this entry names. The class check below guards against that.
                Driver drive = DriverManager.getDriver(url);

                if(null != drive)
                {
                    // Check the class retrieved from getDriver
                    // matches the class name expected for this driver info.
                    // This ensures the correct info is returned.
                    // This is important when we failover to the degenerate
                    // driver info implementation where the field
                    // m_driverClassName is null.
                    if((null == m_driverClassName) || drive.getClass().getName().equals(m_driverClassName))
                        driverProps = drive.getPropertyInfo(url, props);
                }
            }
            catch(Exception e)
            {
            }
        }
        // Example: the driver reports user, password and fixedString, and fixedString is a fixed
        // override. The result is user and password from the driver, then every default-table row
        // except user and password.
        return mergeInfo(driverProps, m_defaultPropInfo);
    }

    /**
     * Returns the overrides whose allowEdit is false, as name/value pairs, or an empty set when
     * there are none. For the pair DYNAMIC_PREPARE (editable) and FAKE_METADATA (fixed), only
     * FAKE_METADATA=true is returned.
     */
    public Properties getFixedOverrides ()
    {
        Properties result = new Properties ();

        if(m_defaultOverrides != null)
            for(PropertyOverride property : m_defaultOverrides)
                if(!property.isAllowEdit())
                    result.put(property.getName(), property.getValue());

        return result;
    }

    /**
     * The complement of getFixedOverrides: only overrides with allowEdit true, so the two results
     * never share a name.
     */
    public Properties getEditableOverrides ()
    {
        Properties result = new Properties ();

        if(m_defaultOverrides != null)
            for(PropertyOverride property : m_defaultOverrides)
                if(property.isAllowEdit())
                    result.put(property.getName(), property.getValue());

        return result;
    }

    /**
     * Driver entries come first, in driver order, then defaults in table order. Every entry is
     * copied, so changing the result touches neither the driver's objects nor the shared default
     * arrays.
     */
    private DriverPropertyInfo [] mergeInfo (DriverPropertyInfo [] driverProps, DriverPropertyInfo [] defaultProps)
    {
        ArrayList infoArray = new ArrayList ();

        if(null != driverProps)
            for(DriverPropertyInfo info : driverProps)
                if (isEditableProperty(info.name))
                    infoArray.add(copyInfo(info));

        // A default is added only when the driver did not report that name. A name the driver
        // reported but that was dropped above as fixed is therefore not restored from the
        // defaults.
        for(DriverPropertyInfo info : defaultProps)
            if(null == findInfo(driverProps, info.name))
                infoArray.add(copyInfo(info));

        // The array is sized to the list's exact length, so toArray fills and returns that same
        // array.
        return (DriverPropertyInfo []) infoArray.toArray(new DriverPropertyInfo [infoArray.size()]);
    }

    /**
     * createInfo also copies the choices array, so the copy and its source can be changed
     * independently.
     */
    private DriverPropertyInfo copyInfo (DriverPropertyInfo srcInfo)
    {
        return createInfo(srcInfo.name, srcInfo.value, srcInfo.description, srcInfo.required, srcInfo.choices);
    }

    /**
     * Exact, case-sensitive match on name. Returns the first match, or null when none is found.
     */
    private DriverPropertyInfo findInfo (DriverPropertyInfo [] array, String name)
    {
        for(DriverPropertyInfo info : array)
            if(info.name.equals(name))
                return info;

        return null;
    }

    /**
     * DriverPropertyInfo's constructor sets name and value; the remaining public fields are set
     * here. choices stays null unless a non-null array is given.
     */
    private static DriverPropertyInfo createInfo (String name, String value, String description, boolean required, String [] choices)
    {
        DriverPropertyInfo retVal = new DriverPropertyInfo(name, value);
        retVal.description = description;
        retVal.required = required;

        if(null != choices)
        {
            retVal.choices = new String [choices.length];
            System.arraycopy(choices, 0, retVal.choices, 0, choices.length);
        }

        return retVal;
    }

    /**
     * Returns false only when a fixed override has exactly this name. Names with no override, or
     * with an editable one, count as editable.
     */
    private boolean isEditableProperty (String propertyName)
    {
        if(m_defaultOverrides != null)
            for(PropertyOverride property : m_defaultOverrides)
               if ((property.getName().equals(propertyName))&&(!property.isAllowEdit()))
                   return false;

        return true;
    }

    private final String m_driverClassName;
    private final boolean m_getDriverInfo;
    private final DriverPropertyInfo [] m_defaultPropInfo;
    private final PropertyOverride [] m_defaultOverrides;
}
