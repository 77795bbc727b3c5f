package com.obvivio.data.oda3;

import com.obvivio.util.OrderedMap;
import com.obvivio.util.UnmodifiableMap;

import java.util.Map;

/**
 * A data source definition holding all the property names and values for data
 * set queries.
 */
public final class DataSourceDef
{
    /**
     * Immutable: the fields are final and set only in the constructor. Name and extension ID are
     * not checked for null.
     */
    private final String m_name;
    private final String m_extensionId;
    private final UnmodifiableMap<String, String> m_publicProperties;
    private final UnmodifiableMap<String, String> m_privateProperties;

    /**
     * Constructor of DataSourceDef
     * 
     * @param name
     * @param extensionId
     * @param publicProperties
     * @param privateProperties
     */
    public DataSourceDef(String name, String extensionId,
        Map<String, String> publicProperties,
        Map<String, String> privateProperties)
    {
        m_name = name;
        m_extensionId = extensionId;
        // The getters return these wrappers.
        m_publicProperties = new UnmodifiableMap<String, String>(publicProperties);
        m_privateProperties = new UnmodifiableMap<String, String>(privateProperties);
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * @return the extensionId
     */
    public String getExtensionId()
    {
        return m_extensionId;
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
        allProps.putAll( getPublicProperties() );
        allProps.putAll( getPrivateProperties() );
        return allProps;
    }
}
