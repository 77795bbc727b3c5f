package com.obvivio.data.oda3;

import com.obvivio.util.OrderedMap;
import com.obvivio.util.UnmodifiableList;
import com.obvivio.util.UnmodifiableMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A data set holding data set's name, type, query text, properties and
 * parameter definitions.
 */
public class DataSetDef
{
    /**
     * All fields are final and set only in the constructor. Callers never change a definition;
     * they build a new one.
     */
    private final String m_name;
    private final String m_dataSetType;
    private final String m_query;
    private final UnmodifiableMap<String, String> m_publicProperties;
    private final UnmodifiableMap<String, String> m_privateProperties;
    private final UnmodifiableList<ParameterDef> m_parameterDefs;

    /**
     * Constructor of DataSetDef
     * 
     * @param name
     * @param dataSetType
     * @param query
     * @param publicProps
     * @param privateProps
     * @param parameters
     */
    public DataSetDef(String name, String dataSetType, String query,
        Map<String, String> publicProps, Map<String, String> privateProps,
        Collection<ParameterDef> parameters)
    {
        m_name = name;
        m_dataSetType = dataSetType;
        m_query = query;
        // Properties and parameters are held in the unmodifiable wrappers, and the getters return
        // these wrappers.
        m_publicProperties = new UnmodifiableMap<String, String>(publicProps);
        m_privateProperties = new UnmodifiableMap<String, String>(privateProps);
        m_parameterDefs = new UnmodifiableList<ParameterDef>(parameters);
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Returns the data set extension ID
     * 
     * @return data set type
     */
    public String getDataSetType()
    {
        return m_dataSetType;
    }

    /**
     * @return the query
     */
    public String getQuery()
    {
        return m_query;
    }

    /**
     * @return the publicProperties
     */
    public Map<String, String> getPublicProperties()
    {
        return m_publicProperties;
    }

    /**
     * @return the privateProperties
     */
    public Map<String, String> getPrivateProperties()
    {
        return m_privateProperties;
    }

    /**
     * @return the public and private properties combined
     */
    public Map<String, String> getAllProperties()
    {
        // Private entries are added second, so a key present in both maps takes the private value.
        Map<String, String> allProps = new OrderedMap<String, String>();
        allProps.putAll(getPublicProperties());
        allProps.putAll(getPrivateProperties());
        return allProps;
    }

    /**
     * Exact, case-sensitive match on name, and the first match wins. A null name or no match
     * returns null.
     */
    public ParameterDef getParameterDef(String name)
    {
        if (name != null)
        {
            for (ParameterDef param : m_parameterDefs)
            {
                if (name.equals(param.getName()))
                    return param;
            }
        }
        
        return null;
    }

    public List<ParameterDef> getParameterDefs()
    {
        return m_parameterDefs;
    }    
}
