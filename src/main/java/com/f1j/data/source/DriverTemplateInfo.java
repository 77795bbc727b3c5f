package com.f1j.data.source;

import java.util.HashMap;
import java.util.Map;

/**
 * The driver template a JDBC data source's database string was made from: the template's name,
 * the template itself and the values put into its parameters. Instances don't change.
 */
public class DriverTemplateInfo
{
    private final String m_driverTemplateName;
    private final String m_driverTemplate;
    private final Map<String, String> m_valueMap;

    /**
     * The value map is copied; a null map counts as empty.
     */
    public DriverTemplateInfo(String driverTemplateName, String driverTemplate, Map<String, String> valueMap)
    {
        m_driverTemplateName = driverTemplateName;
        m_driverTemplate = driverTemplate;
        m_valueMap = valueMap == null ? new HashMap<String, String>() : new HashMap<String, String>(valueMap);
    }

    public String getDriverTemplateName()
    {
        return m_driverTemplateName;
    }

    public String getDriverTemplate()
    {
        return m_driverTemplate;
    }

    /**
     * Returns the parameter values by parameter name.
     */
    public Map<String, String> getValueMap()
    {
        return m_valueMap;
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof DriverTemplateInfo))
            return false;
        DriverTemplateInfo other = (DriverTemplateInfo) obj;
        return equal(m_driverTemplateName, other.m_driverTemplateName)
            && equal(m_driverTemplate, other.m_driverTemplate)
            && m_valueMap.equals(other.m_valueMap);
    }

    public int hashCode()
    {
        return (m_driverTemplateName == null ? 0 : m_driverTemplateName.hashCode()) * 31 + m_valueMap.hashCode();
    }

    private static boolean equal(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
