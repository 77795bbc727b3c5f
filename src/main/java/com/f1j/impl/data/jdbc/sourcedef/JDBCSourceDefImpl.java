/*
 * Holds one JDBC data source definition (driver name, database string, JNDI name, credentials,
 * advanced connection properties and an optional driver template) and exposes it through an inner
 * API wrapper whose methods all forward to the owning instance. Each setter compares the old and
 * new value and calls setModified(true) only on a real change. The setters are coupled: changing
 * the database string drops the template, changing the driver name drops the advanced properties,
 * and setting a template rewrites the database string from it. Copying and comparison go through
 * sharedNewInstance, sharedCopy and equals, each taking a CopyInfo context.
 */
package com.f1j.impl.data.jdbc.sourcedef;

import com.obvivio.util.PropertiesHelper;
import com.f1j.data.jdbc.info.DriverTemplateSplicer;
import com.f1j.data.source.DriverTemplateInfo;
import com.f1j.impl.data.source.DataSourceDefImpl;
import com.f1j.util.CopyInfo;
import com.f1j.util.Helpers;
import com.f1j.util.StringHelpers;

import java.util.Properties;

/**
 * Implementation of the <code>com.f1j.data.jdbc.sourcedef.JDBCSourceDef</code> API.
 * 
 */
public class JDBCSourceDefImpl extends DataSourceDefImpl<JDBCSourceDefImpl> implements JDBCSourceDef<JDBCSourceDefImpl>
{    
    /** 
    * Retrieves the implementation object for the given API object.
    * Throws ClassCastException if passed a non-impl object.
    * */
    static JDBCSourceDefImpl fromAPI(com.f1j.data.jdbc.sourcedef.JDBCSourceDef src) throws ClassCastException
    {
        // Unwraps an API object back to the instance that created it; null maps to null, and any
        // implementation not produced by getAPI fails the cast.
        return src == null ? null : ((API)src).getImpl();
    }
    
    /**
     * Constructs a new definition instance.
     * @see com.f1j.impl.data.source.DataSourceDefImpl#DataSourceDefImpl(String)
     */
    public JDBCSourceDefImpl(String sdName)
    {
        super(sdName);
    }
    
    /**
     * Constructs a new definition instance.
     * @see com.f1j.impl.data.source.DataSourceDefImpl#DataSourceDefImpl(DataSourceDefImpl, CopyInfo)
     */
    protected JDBCSourceDefImpl(JDBCSourceDefImpl src, CopyInfo cp)
    {
        super(src, cp);
    }
    
    public com.f1j.data.jdbc.sourcedef.JDBCSourceDef getAPI()
    {
        // Creates a fresh wrapper on each call, but the wrapper holds no fields of its own, so
        // every wrapper returned for this instance reads and writes the same state.
        return new API();
    }
    
    public Properties getAdvancedConnectionProperties()
    {
        // Hands out the stored properties through Helpers.clone rather than returning the field
        // itself.
        return Helpers.clone(m_advProps);
    }
    
    public void setAdvancedConnectionProperties(Properties advProps)
    {
        // NULL_A describes the stored value and NULL_B the incoming one; a change is recorded when
        // exactly one is null, or both are non-null and Properties.equals reports different
        // entries. Example: stored null and incoming empty Properties gives true != false, so the
        // empty set is stored; both null does nothing.
        final boolean NULL_A = m_advProps == null;
        final boolean NULL_B = advProps == null;

        if (NULL_A != NULL_B || (!NULL_A && !m_advProps.equals(advProps)))
        {
            m_advProps = Helpers.clone(advProps);
            setModified(true);
        }
    }
    
    public DriverTemplateInfo getDriverTemplateInfo()
    {
        return m_driverTemplateInfo;
    }
    
    public void setDriverTemplateInfo(DriverTemplateInfo driverTemplateInfo)
    {
        // Here NULL_A describes the incoming template and NULL_B the stored one, the reverse of
        // setAdvancedConnectionProperties; the change test is otherwise the same, using the
        // template's equals.
        final boolean NULL_A = driverTemplateInfo == null;
        final boolean NULL_B = m_driverTemplateInfo == null;

        if (NULL_A != NULL_B || (!NULL_A && !driverTemplateInfo.equals(m_driverTemplateInfo)))
        {
            /* side effect of updating driver template info is to update the database string */
            if (driverTemplateInfo != null)
            {
                // Builds the database string by splicing the template's value map into its driver
                // template; a null template skips this and leaves the database string as it is.
                setDatabase(DriverTemplateSplicer.spliceTemplate(driverTemplateInfo.getDriverTemplate(), driverTemplateInfo.getValueMap()));
            }
            
            // Must come after setDatabase, because that call nulls m_driverTemplateInfo whenever
            // the string changes; assigning first would lose the new template.
            m_driverTemplateInfo = driverTemplateInfo;
            
            setModified(true);
        }
    }
    
    public String getJndiName()
    {
        return m_jndiName;
    }

    public void setJndiName(String jndiName)
    {
        // StringHelpers.equals decides whether anything changed, the same guard the other string
        // setters use.
        if (!StringHelpers.equals(m_jndiName, jndiName))
        {
            m_jndiName = jndiName;
            setModified(true);
        }
    }
    
    public String getDatabase()
    {
        return m_database;
    }

    public String getDriverName()
    {
        return m_driverName;
    }

    public String getUserName()
    {
        return m_userName;
    }

    public String getPassword()
    {
        return m_password;
    }

    public void setDatabase(String database)
    {
        // When the string is unchanged the whole block is skipped, so an existing template
        // survives.
        if (!StringHelpers.equals(m_database, database))
        {
            m_database = database;
            
            /* setting the database string will clear the template,
             * this is because the string might not match the template */
            m_driverTemplateInfo = null;
            setModified(true);
        }
    }

    public void setDriverName(String driverName)
    {
        // Only a different driver name drops m_advProps, so setting the same name again keeps the
        // advanced properties.
        if (!StringHelpers.equals(m_driverName, driverName))
        {
            m_driverName = driverName;
            
            /* setting a new driver name will clear the advProps */
            m_advProps = null;
            setModified(true);
        }
    }

    public void setUserName(String userName)
    {
        if (!StringHelpers.equals(m_userName, userName))
        {
            m_userName = userName;
            setModified(true);
        }
    }

    public void setPassword(String password)
    {
        if (!StringHelpers.equals(m_password, password))
        {
            m_password = password;
            setModified(true);
        }
    }
    
    @Override
    public boolean equals(JDBCSourceDefImpl other, CopyInfo fromWhere)
    {
        // With no CopyInfo the comparison is identity only; otherwise the superclass state, the
        // five strings and the advanced properties are compared by value. Example: two definitions
        // with equal strings and properties but separately built, equal templates still compare
        // unequal, since the template is checked by reference.
        return fromWhere == null ? this == other : 
               super.equals(other, fromWhere) && 
                   StringHelpers.equals(m_driverName, other.m_driverName) &&
                   StringHelpers.equals(m_database, other.m_database) &&
                   StringHelpers.equals(m_jndiName, other.m_jndiName) &&
                   StringHelpers.equals(m_userName, other.m_userName) &&
                   StringHelpers.equals(m_password, other.m_password) &&
                   /* deep compare the advProps properties */
                   (m_advProps == null ? (other.m_advProps == null) :
                    PropertiesHelper.compareEquals(m_advProps, other.m_advProps)) &&
                    /* equality is just a pointer comparison of the m_driverTemplateInfo objects */
                   m_driverTemplateInfo == other.m_driverTemplateInfo;
    }

    @Override
    public JDBCSourceDefImpl sharedNewInstance(CopyInfo fromWhere)
    {
        /* snapshot all of the fields from this instance */
        return new JDBCSourceDefImpl(this, fromWhere);
    }
    
    @Override
    public void sharedCopy(JDBCSourceDefImpl other, CopyInfo fromWhere)
    {
        // Strings and the template object are taken by reference; only the advanced properties
        // pass through Helpers.clone. The superclass copy runs after the local fields are set.
        m_jndiName = other.m_jndiName;
        m_database = other.m_database;
        m_driverName = other.m_driverName;
        m_userName = other.m_userName;
        m_password = other.m_password;
        m_driverTemplateInfo = other.m_driverTemplateInfo;
        m_advProps = Helpers.clone(other.m_advProps);
        
        super.sharedCopy(other, fromWhere);
    }

    /**
     * API class for JDBCSourceDef implementation
     */
    private class API extends DataSourceDefImpl.API implements com.f1j.data.jdbc.sourcedef.JDBCSourceDef
    {
        /**
         * Private, so only the enclosing class can create wrappers, which is what lets fromAPI
         * treat every API instance as one made by getAPI.
         */
        private API()
        {
            super();
        }

        public Properties getAdvancedConnectionProperties()
        {
            return getImpl().getAdvancedConnectionProperties();
        }

        public void setAdvancedConnectionProperties(Properties advProps)
        {
           getImpl().setAdvancedConnectionProperties(advProps);
        }

        public DriverTemplateInfo getDriverTemplateInfo()
        {
            return getImpl().getDriverTemplateInfo();
        }

        public void setDriverTemplateInfo(DriverTemplateInfo driverTemplateInfo)
        {
            getImpl().setDriverTemplateInfo(driverTemplateInfo);
        }
        
        public String getJndiName()
        {
            return getImpl().getJndiName();
        }

        public void setJndiName(String jndiName)
        {
            getImpl().setJndiName(jndiName);
        }
        
        public String getDatabase()
        {
            return getImpl().getDatabase();
        }

        public String getDriverName()
        {
            return getImpl().getDriverName();
        }

        public String getUserName()
        {
            return getImpl().getUserName();
        }

        public String getPassword()
        {
            return getImpl().getPassword();
        }

        public void setDatabase(String database)
        {
            getImpl().setDatabase(database);
        }

        public void setDriverName(String driverName)
        {
            getImpl().setDriverName(driverName);
        }

        public void setUserName(String userName)
        {
            getImpl().setUserName(userName);
        }

        public void setPassword(String password)
        {
            getImpl().setPassword(password);
        }
        
        /**
         * Returns the enclosing instance, which is how each forwarding method above reaches the
         * real state.
         */
        private JDBCSourceDefImpl getImpl()
        {
            return JDBCSourceDefImpl.this;
        }
    }

    /**
     * Non-null only after setDriverTemplateInfo or sharedCopy assigns it; setDatabase clears it
     * whenever the database string changes.
     */
    private DriverTemplateInfo m_driverTemplateInfo = null;
    /**
     * Cleared by setDriverName on any change of driver name; null and an empty Properties count as
     * different values in setAdvancedConnectionProperties.
     */
    private Properties m_advProps = null;
    private String m_jndiName;
    private String m_database;
    private String m_driverName;
    private String m_userName;
    private String m_password;
}
