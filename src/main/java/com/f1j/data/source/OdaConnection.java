package com.f1j.data.source;

import com.obvivio.util.OrderedProperties;
import com.obvivio.util.Reader;
import com.obvivio.util.Writer;
import com.f1j.ss.BookImpl;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

import java.util.Map;
import java.util.Properties;

/**
 * An ODA 1 data source: the ODA driver it connects through, the connection of the driver it
 * uses, and the connection properties, public ones (shown and edited in the designer) and
 * private ones (set by the driver's own designer).
 */
public class OdaConnection extends SourceImpl
{
    /** the connection properties that name an information server to connect to */
    private static final String[] s_serverProps = { "ServerUri", "UserName", "Volume" };

    private String m_driverName;
    private String m_connectionName;
    private Properties m_publicProps = new OrderedProperties();
    private Properties m_privateProps = new Properties();

    public OdaConnection(String name, BookImpl book)
    {
        super(name, book);
    }

    /**
     * Used for deep copy.
     */
    protected OdaConnection(OdaConnection other, CopyInfo copyInfo)
    {
        super(other, copyInfo);
    }

    @Override
    protected Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new OdaConnection(this, copyInfo);
    }

    @Override
    public void sharedCopy(Const source, CopyInfo copyInfo)
    {
        OdaConnection other = (OdaConnection) source;
        m_driverName = other.m_driverName;
        m_connectionName = other.m_connectionName;
        m_publicProps = copy(other.m_publicProps, new OrderedProperties());
        m_privateProps = copy(other.m_privateProps, new Properties());
        super.sharedCopy(source, copyInfo);
    }

    private static Properties copy(Properties src, Properties dst)
    {
        if (src != null)
            dst.putAll(src);
        return dst;
    }

    @Override
    public short getType()
    {
        return 3;
    }

    /**
     * Sets the driver and connection the source goes through, and its public properties.
     */
    public void setConfig(String driverName, String connectionName, Properties props)
    {
        m_driverName = driverName;
        m_connectionName = connectionName;
        m_publicProps = copy(props, new OrderedProperties());
        sourceModified();
    }

    public String getDriverName()
    {
        return m_driverName;
    }

    public String getConnectionName()
    {
        return m_connectionName;
    }

    /**
     * Returns a copy of the public properties.
     */
    public Properties getPublicProperties()
    {
        return copy(m_publicProps, new OrderedProperties());
    }

    public void setPublicProperties(Properties props)
    {
        m_publicProps = copy(props, new OrderedProperties());
        sourceModified();
    }

    /**
     * Returns a copy of the private properties.
     */
    public Properties getPrivateProperties()
    {
        return copy(m_privateProps, new Properties());
    }

    public void setPrivateProperties(Properties props)
    {
        m_privateProps = copy(props, new Properties());
        sourceModified();
    }

    /**
     * Returns the properties a connection is opened with: the public ones, then the private
     * ones, which win where both have a name.
     */
    public Properties getProperties()
    {
        Properties props = copy(m_publicProps, new OrderedProperties());
        return copy(m_privateProps, props);
    }

    /**
     * Tells whether the source connects to an information server: its properties name the
     * server, the user and the volume.
     */
    public boolean isAIS()
    {
        for (int i = 0; i < s_serverProps.length; i++)
        {
            if (!m_publicProps.containsKey(s_serverProps[i]))
                return false;
        }
        return true;
    }

    /** Serialization of this object. */
    @SuppressWarnings("unchecked")
    public void put(Writer writer) throws Exception
    {
        // The leading int is a version, written as 0 and skipped by get.
        writer.putInt(0);
        writer.putString(m_driverName);
        writer.putString(m_connectionName);
        com.obvivio.util.MapHelper.writeStringMap(writer, (Map) m_publicProps);
        com.obvivio.util.MapHelper.writeStringMap(writer, (Map) m_privateProps);
    }

    /** Deserialization of this object. */
    @SuppressWarnings("unchecked")
    public void get(Reader reader) throws Exception
    {
        reader.getInt();
        m_driverName = reader.getString();
        m_connectionName = reader.getString();
        m_publicProps = new OrderedProperties();
        com.obvivio.util.MapHelper.readStringMap(reader, (Map) m_publicProps);
        m_privateProps = new Properties();
        com.obvivio.util.MapHelper.readStringMap(reader, (Map) m_privateProps);
    }
}
