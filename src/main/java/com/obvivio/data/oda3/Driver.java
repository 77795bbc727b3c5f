package com.obvivio.data.oda3;

import com.obvivio.util.DataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.datatools.connectivity.oda.design.ui.manifest.UIManifestExplorer;
import org.eclipse.datatools.connectivity.oda.util.manifest.DataSetType;
import org.eclipse.datatools.connectivity.oda.util.manifest.DataTypeMapping;
import org.eclipse.datatools.connectivity.oda.util.manifest.ExtensionManifest;
import org.eclipse.datatools.connectivity.oda.util.manifest.JavaRuntimeInterface;
import org.eclipse.datatools.connectivity.oda.util.manifest.RuntimeInterface;

/**
 * Represents a driver for an ODA data source extension. From the extension
 * manifest, we can access extension specific details such as its data set
 * types.
 */
public class Driver
{
    private final String m_displayName;
    private final String m_dataSourceID;
    private final String m_driverEntryPointClass;
    /**
     * Both maps are keyed by data set type ID. Each value maps native types to ODA scalar types,
     * one map by name and one by type code.
     */
    private final Map<String, Map<String, String>> m_typeMap = new HashMap<String, Map<String, String>>();
    private final Map<String, Map<Integer, Integer>> m_typeCodeMap = new HashMap<String, Map<Integer, Integer>>();
    private final List<Oda3DataSetType> m_dataSetTypes = new ArrayList<Oda3DataSetType>();
    private final boolean m_isUIAvailable;

    /**
     * Constructor Driver
     * 
     * @param displayName
     * @param dataSourceID
     * @param manifest
     */
    public Driver(String displayName, String dataSourceID,
        ExtensionManifest manifest)
    {
        m_displayName = displayName;
        m_dataSourceID = dataSourceID;

        // Get the drivers entry point class
        RuntimeInterface iface = manifest.getRuntimeInterface();
        // Null when the manifest's runtime interface is not a Java one.
        m_driverEntryPointClass =
            iface instanceof JavaRuntimeInterface
                ? ((JavaRuntimeInterface) iface).getDriverClass() : null;

        // Is there an odaDesigner provided?
        m_isUIAvailable =
            UIManifestExplorer.getInstance().getOdaDesignerId(dataSourceID) != null;

        // Populate the data set types and data type maps.
        DataSetType[] types = manifest.getDataSetTypes();
        // A data set type ID that appears twice keeps two entries in m_dataSetTypes, but the later
        // type's maps replace the earlier ones.
        for (DataSetType type : types)
        {
            Oda3DataSetType setType =
                new Oda3DataSetType(type.getID(), type.getDisplayName());
            m_dataSetTypes.add(setType);

            DataTypeMapping[] dataTypes = type.getDataTypeMappings();
            Map<String, String> typeMap = new HashMap<String, String>();
            Map<Integer, Integer> typeCodeMap =
                new HashMap<Integer, Integer>();
            // If the same native type name or code appears more than once, the last mapping wins.
            for (DataTypeMapping typeMapping : dataTypes)
            {
                typeMap.put(typeMapping.getNativeType(),
                    typeMapping.getOdaScalarDataType());
                typeCodeMap.put(typeMapping.getNativeTypeCode(),
                    typeMapping.getOdaScalarDataTypeCode());
            }

            m_typeMap.put(type.getID(), typeMap);
            m_typeCodeMap.put(type.getID(), typeCodeMap);
        }
    }

    /**
     * Never returns null. An unknown data set ID, an unmapped native type, or an ODA type name
     * that DataType does not recognise all fall back to STRING.
     */
    public DataType getDataType(String datasetID, String nativeType)
    {
        DataType type = null;

        Map<String, String> typeMap = m_typeMap.get(datasetID);
        if (typeMap != null)
        {
            String odaType = typeMap.get(nativeType);
            if (odaType != null)
            {
                type = DataType.getDataTypeFromOda1Element(odaType);
            }
        }

        // If no type name was given or if it didn't match
        // default to STRING
        if (type == null)
        {
            type = DataType.STRING;
        }
        return type;
    }

    /**
     * This map is copied to prevent accidental changes.
     */
    public Map<Integer, Integer> getOdaDataTypeCodeMap(String dataSetType)
    {
        // Null for an unknown data set type. Otherwise a fresh copy, so callers can't change the
        // stored map.
        Map<Integer, Integer> map = m_typeCodeMap.get(dataSetType);
        return map != null ? new HashMap<Integer, Integer>(map) : null;
    }

    /**
     * This map is copied to prevent accidental changes.
     */
    public Map<String, String> getOdaDataTypeNameMap(String dataSetType)
    {
        Map<String, String> map = m_typeMap.get(dataSetType);
        return map != null ? new HashMap<String, String>(map) : null;
    }

    /**
     * @return the dataSourceID
     */
    public String getDataSourceID()
    {
        return m_dataSourceID;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName()
    {
        return m_displayName;
    }

    /**
     * @return the driverEntryPointClass
     */
    public String getDriverEntryPointClass()
    {
        return m_driverEntryPointClass;
    }

    /**
     * @return the dataSetTypes
     */
    public Oda3DataSetType[] getDataSetTypes()
    {
        // A new array on each call, so changing it does not affect the driver.
        return m_dataSetTypes.toArray(new Oda3DataSetType[m_dataSetTypes.size()]);
    }

    /**
     * @return the isUIAvailable
     */
    public boolean isUIAvailable()
    {
        return m_isUIAvailable;
    }
}
