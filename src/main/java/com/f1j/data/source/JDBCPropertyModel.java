package com.f1j.data.source;

import com.f1j.data.DataSourceEditingException;
import com.f1j.data.jdbc.info.DriverInfoReader;
import com.f1j.data.jdbc.info.DriverParameter;
import com.f1j.data.jdbc.info.DriverTemplateSplicer;
import com.f1j.data.jdbc.info.DriverURLTemplateInfo;
import com.f1j.data.jdbc.sourcedef.JDBCSourceDef;
import com.f1j.data.jdbc.sourcedef.JDBCSourceEditHandler;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Model of the JDBC source definition fields for each driver template.
 */
public class JDBCPropertyModel
{
    /**
     * Constructor initializes model with driver information
     *
     * @param group is the database connection right
     * @param handler is the JDBCsource definition handler
     * @param driverName is the set name of the driver or null if no driver
     * @param authorizedOnlyFilter true to list all drivers, false to list only drivers whose class is available.
     */
    public JDBCPropertyModel( final Group group, JDBCSourceEditHandler handler, String driverName, boolean authorizedOnlyFilter ) 
    {
        // A null template and the creating-new flag mean the model starts on the generic driver
        // with only the default empty value map.
        this( group, handler, null, true, authorizedOnlyFilter );
        // An empty or null name keeps the generic driver selected. A name that matches no listed
        // template also ends up generic, because setSelectedDriverName stores null for it.
        if ( driverName != null && driverName.length() > 0 )
            setSelectedDriverName( driverName );
    }
    
    
    /**
     * Constructor initializes model with driver information
     *
     * @param group is the database connection right
     * @param handler is the JDBCsource definition handler
     * @param authorizedOnlyFilter true to list all drivers, false to list only drivers whose class is available.
     */
    public JDBCPropertyModel( final Group group, JDBCSourceEditHandler handler, boolean authorizedOnlyFilter ) 
    {
        // The source's own template is passed down so that, when the list is filtered, it stays
        // listed even if its driver class cannot be loaded.
        this( group, handler, handler.getJDBCSourceDef().getDriverTemplateInfo(), false, authorizedOnlyFilter );
        JDBCSourceDef def = handler.getJDBCSourceDef();
        DriverTemplateInfo template = def.getDriverTemplateInfo();

        // Falls back to the generic driver when the source has no template or its template is not
        // in this model's list. The stored class and URL are then carried over as plain values.
        if ( template == null || getTemplateFromName( template.getDriverTemplateName() ) == null )
        {
            // Any name that matches no template selects the generic driver, so this leaves
            // m_selectedDriver null.
            setSelectedDriverName( "generic" );
            m_valueMap = new HashMap<>();
            m_valueMap.put( DRIVER, def.getDriverName() );
            m_valueMap.put( DATABASEURL, def.getDatabase() );

            if ( def.getAdvancedConnectionProperties() != null )
            {
                // Generic properties are always kept under the "generic" key, which must match
                // GENERIC_TYPE.
                m_propertyMap.put( "generic", def.getAdvancedConnectionProperties() );
                m_setOfDriversUsingProperties.add( "generic" );
            }
            setUserAndPassword( def.getUserName(), def.getPassword() );
        }
        else
        {
            // The template's values are copied into a new map, so edits made here do not write
            // into the template held by the definition.
            m_valueMap = new HashMap<>( template.getValueMap() );
            // The check above proved this name is in the list, so a template driver is selected
            // here.
            setSelectedDriverName( template.getDriverTemplateName() );
            if ( def.getAdvancedConnectionProperties() != null )
            {
                String driverTemplateName = getSelectedDriverName();
                m_propertyMap.put( driverTemplateName, def.getAdvancedConnectionProperties() );
                if ( isGenericDriver( driverTemplateName ) )
                    m_genericPropertyMap.put( def.getDriverName(), def.getAdvancedConnectionProperties() );

                m_setOfDriversUsingProperties.add( driverTemplateName );
            }
            // User and password are kept in the same value map as the template fields, under the
            // USER and PASSWORD keys.
            setUserAndPassword( def.getUserName(), def.getPassword() );
        }
    }
    
    /**
     * Applies given properties to current selected driver (if defined) or to
     * generic driver
     *
     * @param model generated from this model
     * @param genericDriverClass the class name if the generic driver class was selected.
     */
    public void applyProperties( final JDBCAdvancedPropertiesModel model, String genericDriverClass )
    {
        // Properties are kept per driver name, so switching drivers keeps what was set for each
        // one.
        m_propertyMap.put( getSelectedDriverName(), model.getProperties() );
        
        // For the generic driver they are also stored under the driver class name.
        // setAdvancedPropertiesForGeneric can then bring them back when that class is chosen
        // again.
        if ( isGenericDriver( getSelectedDriverName() ) && genericDriverClass != null && genericDriverClass.length() > 0 )
                m_genericPropertyMap.put( genericDriverClass, model.getProperties() );
    }

    /**
     * Query to return the database URL for the current driver.
     *
     * @return the JDBC database URL spliced from the selected template, or the
     * stored database URL if no template driver is selected.
     */
    public String getDatabaseURL() 
    {
        // A template driver builds its URL from the template and the current values. The generic
        // driver uses the URL as it was typed.
        return m_selectedDriver != null ? DriverTemplateSplicer.spliceTemplate( m_selectedDriver.getTemplate(), m_valueMap ) : m_valueMap.get( DATABASEURL );
    }

    /**
     * Query to return the descriptor for each driver
     *
     * @return DriverDescriptor array. Contains the generic descriptor followed
     * by one descriptor for each template.
     */
    public DriverDescriptor[] getDescriptors() 
    {
        // Slot 0 is always the generic driver, and template i goes to slot i + 1. For example, 3
        // templates give 4 descriptors.
        DriverDescriptor[] descriptors = new DriverDescriptor[m_driverURLTemplateInfos.length + 1];
        
        // Only the selected driver gets the current values. Every other descriptor is built from
        // null and shows defaults or empty fields.
        descriptors[0] = makeGenericDescriptors( "generic".equals( getSelectedDriverName() ) ? m_valueMap : null );
        
        for ( int i = 0; i < m_driverURLTemplateInfos.length; i++ ) 
        {
            DriverURLTemplateInfo templateURL = m_driverURLTemplateInfos[i];
            Map<String, String> valueMap = templateURL.getName().equals( getSelectedDriverName() ) ? m_valueMap : null;
            DriverParameter[] parameters = templateURL.getParameters();
            FieldDescriptor[] fields = new FieldDescriptor[parameters.length];
            
            // Each field gets a one-element value array from getValue: the stored value, else the
            // parameter default, else "".
            for ( int index = 0; index < parameters.length; index++ )
                fields[index] = new FieldDescriptor( parameters[index], getControlType( parameters[index].getType() ), getValue( parameters[index], valueMap ) );
            
            descriptors[i + 1] = new DriverDescriptor( templateURL.getName(), fields, valueMap );
        }
        return descriptors;
    }

    /**
     * Returns name of the current driver class. Can return null if this model
     * does not contain selected driver.
     *
     * @return the driver class name
     */
    public String getDriverClass() 
    {
        // Returns null when the generic driver is selected and the value map has no DRIVER entry.
        return m_selectedDriver != null ? m_selectedDriver.getDriverClass() : m_valueMap.get( DRIVER );
    }

    /**
     * Query to return the JDBC advanced properties model for the current
     * driver.
     *
     * @return the model of this driver.
     * @throws SQLException when access to the database fails.
     * @throws ClassNotFoundException when the driver class cannot be found.
     * @throws DataSourceEditingException when the driver class is missing or
     * the model cannot be created.
     */
    public JDBCAdvancedPropertiesModel getJDBCPropertiesModel()
        throws SQLException,
                ClassNotFoundException,
                DataSourceEditingException
    {
        // An empty class name is rejected here, before any attempt to load or connect.
        if ( getDriverClass() == null || getDriverClass().length() == 0 )
            throw new DataSourceEditingException( DataSourceEditingException.NO_PROPERTIES_FOR_DRIVER, "" );
        
        try
        {
            // Passes false so that existing properties are read without building new ones.
            // getAdvancedProperties calls back into this method when asked to create properties,
            // and this keeps it from recursing.
            return new JDBCAdvancedPropertiesModel( m_group, getDriverClass(), getDatabaseURL(), getUser(), getPassword(), getAdvancedProperties( getSelectedDriverName(), false ) );
        }
        catch ( Exception e )
        {
            // Any failure while building the model is reported as the same error, carrying the
            // driver class name.
            throw new DataSourceEditingException( DataSourceEditingException.NO_PROPERTIES_FOR_DRIVER, getDriverClass() );
        }
    }
    

    /**
     * Query to check if this model is edited from a new source definition
     *
     * @return true if edited model is from a new source definition
     */
    public boolean isCreatingANewSource() 
    {
        return m_isCreatingANewSource;
    }
    /**
     * Query to return if driver name is a generic driver name
     *
     * @param driverName the name of the driver
     * @return true iff no driver template has this name
     */
    public boolean isGenericDriver( final String driverName ) 
    {
        return null == getTemplateFromName( driverName );
    }

    /**
     * Query to return true iff driver is valid from list or is only configured
     * with a generic driver
     *
     * @param driverName is the name of the driver
     * @return true iff driver is valid or is configured with a generic driver
     */
    public boolean isDriverTemplateClassAvailable( final String driverName ) 
    {
        // Generic drivers always count as available; templates count only if their class loaded
        // when the model was built.
        return isGenericDriver( driverName ) || m_setOfDriversThatArePresent.contains( driverName );
    }

    /**
     * Query if the current driver uses advanced properties
     *
     * @return true iff current driver uses advanced properties
     */
    public boolean isUseProperties() 
    {
        // The flag is kept per driver name, not once for the whole model.
        return m_setOfDriversUsingProperties.contains( getSelectedDriverName() );
    }

    /**
     * Returns the name of the selected driver. Return default driver name if
     * none selected.
     *
     * @return name of the current selected driver.
     */
    public String getSelectedDriverName() 
    {
        // With no template selected, the selected name is GENERIC_TYPE.
        return m_selectedDriver != null ? m_selectedDriver.getName() : GENERIC_TYPE;
    }

    /**
     * Commits the contents of this model to the JDBC source definition handler.
     *
     * @param updater is the driver information source (update dialog information)
     * @throws F1Exception throw if validation fails.
     */
    public void set( final DriverInfoSource updater ) throws F1Exception
    {
        // update must run before validate, because validate checks the value map that update
        // replaces.
        update( updater );
        validate();

        String driverName = getSelectedDriverName();
        m_setter.updateDefinition( getDriverClass(),
                                    getDatabaseURL(),
                                    getUser(),
                                    getPassword(),
                                    isUseProperties() ? getAdvancedProperties( driverName, true ) : null,
                                    isGenericDriver( driverName ) ? null : new DriverTemplateInfo( driverName,
                                                                                                    getTemplateFromName( driverName ).getTemplate(),
                                                                                                    m_valueMap ) );
    }

    /**
     * Query to change selected driver name
     *
     * @param driverName is the driver name or null if none selected
     */
    public void setSelectedDriverName( final String driverName ) 
    {
        // A null or unknown name clears the selection, which means the generic driver.
        m_selectedDriver =  driverName != null ? getTemplateFromName( driverName ) : null;
    }

    /**
     * Query to change advanced property usage on current selected driver
     *
     * @param useProperties is true if use advanced properties, false otherwise.
     */
    public void setUseProperties( final boolean useProperties ) 
    {
        // Only a real change touches the set. Adding or removing the same name twice has no
        // effect.
        if ( useProperties != isUseProperties() )
        {
            if ( useProperties )
                m_setOfDriversUsingProperties.add( getSelectedDriverName() );
            
            else
                m_setOfDriversUsingProperties.remove( getSelectedDriverName() );
        }
    }

    /**
     * Tests the connectivity to the data source.
     *
     * @param updater is the driver information source (the dialog information)
     * @return true iff connection was successful
     * @throws Exception if connectivity test fails
     */
    public boolean testConnection( final DriverInfoSource updater ) throws Exception
    {
        // Unlike set, this writes the definition to the handler without running validate first.
        update( updater );
        m_setter.updateDefinition( getDriverClass(),
                                   getDatabaseURL(),
                                   getUser(),
                                   getPassword(),
                                   isUseProperties() ? getAdvancedProperties( getSelectedDriverName(), true ) : null,
                                   isGenericDriver( getSelectedDriverName()) ? null : new DriverTemplateInfo( getSelectedDriverName(),
                                                                                                              getTemplateFromName( getSelectedDriverName() ).getTemplate(),
                                                                                                              m_valueMap ) );
        return m_setter.test();
    }

    /**
     * Update the entries of this model.
     *
     * @param updater describe the UI field value
     */
    public void update( final DriverInfoSource updater ) 
    {
        // The whole value map is replaced. Template values, DRIVER, DATABASEURL, USER and PASSWORD
        // all come from the updater from now on.
        m_valueMap = updater.getDescriptorValueMap();
    }

    /**
     * Switch the current advanced properties to the previous generic
     * properties, if any. Can be used to preset user on generic driver selection
     *
     * @param driverName is the name of the generic driver
     * @return true if generic properties are set, false otherwise.
     */
    public boolean setAdvancedPropertiesForGeneric( String driverName )
    {
        // Properties saved for this class through applyProperties become the generic driver's
        // current properties.
        if ( m_genericPropertyMap.containsKey( driverName ) )        
        {
            m_propertyMap.put( "generic", m_genericPropertyMap.get( driverName ) );
            return true;
        }
        
        // With nothing saved for this class, the generic entry is cleared so the previous class's
        // properties do not carry over.
        m_propertyMap.remove( "generic" );
        return false;
    }
    
    /**
     * Generic Driver
     */
    public static final String GENERIC_TYPE = "generic";
    
    /**
     * DriverParameter
     */
    public static final String HOST = "host";
    
    /**
     * DriverParameter
     */
    public static final String PORT = "port";
    
    /**
     * DriverParameter
     */
    public static final String SID  = "sid";
    
    /**
     * DriverParameter
     */
    public static final String DATABASE = "database";

    /**
     * DriverParameter
     */
    public static final String USER = "user";

    /**
     * DriverParameter
     */
    public static final String PASSWORD = "password";

    /**
     * Driver Info
     */
    public static final String DRIVER = "driver";

    /**
     * Driver Info
     */
    public static final String DATABASEURL = "databaseurl";

    /**
     * Driver Info
     */
    public static final String SERVERNAME   = "servername";

    /**
     * Driver descriptor
     */
    public static class DriverDescriptor
    {
        /**
         * Private constructor.
         *
         * @param templateName is the name of the driver
         * @param parameters   is the list of parameters to define the source definition
         * @param valueMap     is the previous values if they exist
         */
        private DriverDescriptor( final String templateName, final FieldDescriptor[] parameters, final Map<String,String> valueMap )
        {
            // With no value map, user and password start empty. A map without these keys yields
            // null, which is turned into "" below.
            String user     = valueMap != null ? valueMap.get( USER ) : "";
            String password = valueMap != null ? valueMap.get( PASSWORD ) : "";
            
            m_driverTemplateName = templateName;
            // The user and password fields are always the last two. For example, 3 parameters give
            // 5 fields, with user at index 3 and password at index 4.
            m_fieldDescriptors   = new FieldDescriptor[ parameters.length + 2 ];
            
            System.arraycopy( parameters, 0, m_fieldDescriptors, 0, parameters.length );
            m_fieldDescriptors[ m_fieldDescriptors.length - 2] = new FieldDescriptor( null, USER, ControlType.TEXTFIELD, new String[] { user != null ? user : "" }, 0, false, "" );
            m_fieldDescriptors[ m_fieldDescriptors.length - 1] = new FieldDescriptor( null, PASSWORD, ControlType.PASSWORD, new String[] { password != null ? password : "" }, 0, false, "" );
        }

        /**
         * Query to return the template name for this driver.
         *
         * @return the driver template name
         */
        public String getDriverTemplateName() 
        {
            return m_driverTemplateName;
        }

        /**
         * Query to return the parameters descriptor for this driver
         *
         * @return the wanted array of descriptor
         */
        public FieldDescriptor[] getFieldDescriptors() 
        {
            return m_fieldDescriptors;
        }
        
        /**
         * Field list for driver descriptor.
         */
        private final FieldDescriptor[] m_fieldDescriptors;
        
        /**
         * Driver URL Template name (or 'generic').
         */
        private final String m_driverTemplateName;
    }

    /**
     * DriverParameter descrisptor
     */
    public static class FieldDescriptor
    {
        /**
         * Private constructor.
         *
         * @param parameter is the driver parameters.
         * @param type is the contol type for this field
         * @param values is the value to fill out this select box
         */
        private FieldDescriptor( final DriverParameter parameter, ControlType type, String[] values ) 
        {
            // Prompt, name, required flag and default are all taken from the driver parameter.
            this( parameter.getPrompt(), parameter.getName(), type, values, 0, parameter.isRequired(), parameter.getDefault() );
        }
        
        /**
         * Private constructor.
         * 
         * @param prompt is the prompt to ask the user
         * @param name is the parameter name
         * @param type is the contol type for this field
         * @param values is the value to fill out this select box
         * @param selected is the selected field in '@value' to be used
         * @param required true if field is required
         * @param defaultValue default and hint value of this field
         */
        private FieldDescriptor( final String prompt, final String name, final ControlType type, final String[] values, int selected, boolean required, String defaultValue ) 
        {
            m_prompt = prompt;
            m_name = name;
            m_type = type;
            m_values = values;
            m_selected = selected;
            m_defaultValue = defaultValue;
            m_required = required;
        }

        /**
         * Query to tell if field is required.
         *
         * @return true if field is required
         */
        public boolean isRequired() 
        {
            return m_required;
        }

        /**
         * Query to get a hint to tell the user what is expected for the value
         * for this field. Returned value can be buil as "" if no hint should
         * be displayed.
         *
         * @return get a hint to tell the user what is expected. Default returns
         * the default field value.
         */
        public String getDefaultValue() 
        {
            return m_defaultValue;
        }

        /**
         * Returns the parameter name
         *
         * @return the parameter name
         */
        public String getName() 
        {
            return m_name;
        }

        /**
         * Returns the parameter prompt
         *
         * @return the parameter prompt
         */
        public String getPrompt() 
        {
            return m_prompt;
        }

        /**
         * Returns the selected value in the '@value' array.
         *
         * @return the selected value in the '@value' array.
         */
        public int getSelected() 
        {
            return m_selected;
        }

        /**
         * Returns the parameter type
         *
         * @return the parameter type
         */
        public ControlType getType() 
        {
            return m_type;
        }

        /**
         * Returns the parameter values in a table.
         *
         * @return the parameter values in a table.
         */
        public String[] getValues() 
        {
            return m_values;
        }
        
        /**
         * Field Descriptor information.
         */
        private final String m_name;
        private final String   m_prompt;
        private final ControlType m_type;
        private final String[] m_values;
        private final int      m_selected;
        private final boolean m_required;
        private final String m_defaultValue;
    }

    /**
     * Parameter name and values.
     */
    public interface DriverInfoSource
    {
        /**
         * Query the driver name (URL template user display name) selected.
         *
         * @return the selected driver name or null
         */
        public String getDriver();
        
        
        /**
         * Query the field descriptor values
         *
         * @return the descriptor values map
         */
        public Map<String, String> getDescriptorValueMap( );
    }
    
    /**
     * A ControlType identifies a field for a descriptor.
     * @see FieldDescriptor
     */
    public static class ControlType
    {
        /**
         * Render a simple text field
         */
        public static final ControlType TEXTFIELD = new ControlType( "Text Field" );

        /**
         * Render a simple numerical field
         */
        public static final ControlType NUMERICFIELD = new ControlType( "Numeric Field" );

        /**
         * Render a simple combo box
         */
        public static final ControlType COMBOBOX = new ControlType( "ComboBox" );

        /**
         * Render a simple password field
         */
        public static final ControlType PASSWORD = new ControlType( "Password" );

        /**
         * Render a simple drivers field
         */
        public static final ControlType DRIVERS = new ControlType( "Drivers" );

        /**
         * Render a simple databases field
         */
        public static final ControlType DATABASE_URLS = new ControlType( "Databases" );
        
         /**
          * Private constructor for the ControlType.
          *
          * @param tag is the information to display as name.
          */
        private ControlType( final String tag )
        {
            // The tag is only used as the display text from toString. ControlType values are
            // otherwise compared by reference.
            m_tag = tag;
        }
        
        /**
         * Returns the display name.
         *
         * @return the display name.
         */
        @Override
        public String toString()
        {
            return m_tag;
        }
        
        /**
         * Tag value.
         */
        private final String m_tag;
    }

    /**
     * Driver URL templates offered by this model
     */
    private final DriverURLTemplateInfo[] m_driverURLTemplateInfos;


    /**
     * Values map describing key/values definitions for a given driver.
     */
    private Map<String,String> m_valueMap = new HashMap<>();


    /**
     * Indicator if the model builds from a new source
     */
    private final boolean m_isCreatingANewSource;


    /**
     * Selected driver information
     */
    private DriverURLTemplateInfo m_selectedDriver = null;


    /**
     * Map for driver advanced properties
     */
    private final Map<String, Properties> m_propertyMap = new HashMap<>();

    /**
     * Map for generic advanced properties
     */
    private final Map<String, Properties> m_genericPropertyMap = new HashMap<>();

    /**
     * Set of driver that uses advanced properties
     */
    private final Set<String> m_setOfDriversUsingProperties = new HashSet<>();


    /**
     * Set of drivers that have their class accessible
     */
    private final Set<String> m_setOfDriversThatArePresent;


    /**
     * The default information setter
     */
    private final JDBCSourceEditHandler m_setter;


    /**
     * The database connection right
     */
    private final Group m_group;
    
    
    /**
     * Private Constructor
     *
     * @param group is the database connection right
     * @param setter is the JDBCsourceEdit handler
     * @param template is the prefilled information to load
     * @param creatingNew true if model creates a new source
     * @param authorizedOnlyFilter true to list all drivers, false to list only drivers whose class is available.
     */
    private JDBCPropertyModel( Group group, JDBCSourceEditHandler setter, DriverTemplateInfo template, boolean creatingNew, boolean authorizedOnlyFilter  ) 
    {
        m_isCreatingANewSource = creatingNew;
        // Every template known to the reader, whether or not its driver class can be loaded.
        DriverURLTemplateInfo[] allDriverData = new DriverInfoReader().getDriverInfo();
        
        // Both branches fill the set of present drivers from the loadable templates. Only the
        // listed templates differ: all of them here, or just the loadable ones below.
        if ( authorizedOnlyFilter )
        {
            m_driverURLTemplateInfos = allDriverData;
            m_setOfDriversThatArePresent = templateInfosToNameSet( filterEntries( allDriverData ) );
        }
        else
        {
            DriverURLTemplateInfo[] filteredArray = filterEntries( allDriverData );
            
            m_setOfDriversThatArePresent = templateInfosToNameSet( filteredArray );
            
            // keep the source's own template listed even when its driver class is missing
            if ( template != null && getTemplateFromName( template.getDriverTemplateName(), filteredArray ) == null )
            {
                DriverURLTemplateInfo templateInfo = getTemplateFromName( template.getDriverTemplateName(), allDriverData );
                
                if ( templateInfo != null )
                {
                    // The source's template is put first, ahead of the loadable ones. It is not in
                    // m_setOfDriversThatArePresent, so isDriverTemplateClassAvailable reports
                    // false for it.
                    m_driverURLTemplateInfos = new DriverURLTemplateInfo[ filteredArray.length + 1 ];
                    
                    m_driverURLTemplateInfos[0] = templateInfo;
                    
                    System.arraycopy( filteredArray, 0, m_driverURLTemplateInfos, 1, filteredArray.length );
                }
                else
                    m_driverURLTemplateInfos = filteredArray;
            }
            else
                m_driverURLTemplateInfos = filteredArray;
        }
        
        
        m_group = group;
        m_setter = setter;
    }
    
    /**
     * Returns a value for the '@parameter' using the '@valueMap' if defined,
     * otherwise the parameter default or "".
     *
     * @param parameter is the driver parameters.
     * @param valueMap is the value of or a null value if none are available.
     * @return a one element array with the wanted value
     */
    private String[] getValue( final DriverParameter parameter, final Map<String,String> valueMap ) 
    {
        final String value = valueMap != null ? valueMap.get( parameter.getName() ) : null;
        // Order of choice: a stored value, even an empty one, then a non-empty default, then "".
        // For example, no entry and default "1521" gives "1521".
        return new String[] {value != null ? value : parameter.getDefault() != null && parameter.getDefault().length() > 0 ? parameter.getDefault() : "" };
    }
    
    /**
     * Stores the user and password of this source in the value map.
     *
     * @param user is the user
     * @param password is the current password
     */
    private void setUserAndPassword( String user, String password )
    {
        m_valueMap.put( USER, user != null ? user : "" );
        m_valueMap.put( PASSWORD, password != null ? password : "" );
    }
    
    /**
     * Checks if all required parameters are filled out.
     *
     * @throws DataSourceEditingException a #MISSING_REQUIRED_PARAMETER_FOR_DATABASE_TEMPLATE exception
     *  when a required field is missing a value
     */
    private void validate() throws DataSourceEditingException
    {
        DriverURLTemplateInfo templateInfo = getTemplateFromName( getSelectedDriverName() );
        
        if ( templateInfo != null )
        {
            // Only keys present in the value map are checked against the template. The generic
            // driver is never validated.
            for ( String key : m_valueMap.keySet() )
            {
                final DriverParameter parameter = templateInfo.getDriverParameter( key );
                
                if ( parameter != null && parameter.isRequired() )
                {
                    final String value = m_valueMap.get( key );
                    if ( value == null || value.length() == 0 )
                        throw new DataSourceEditingException( DataSourceEditingException.MISSING_REQUIRED_PARAMETER_FOR_DATABASE_TEMPLATE, key );
                }
            }
        }
    }
    
    /**
     * Returns the advanced properties for the given driver field name. If
     * advanced field property for the driver was not found and @createIfNeeded
     * is true, get the current properties with a JDBC engine driver.
     *
     * @param driverName is the name of the driver or generic.
     * @param createIfNeeded true iff missing properties should be created
     * @return a wanted properties or null
     */
    private Properties getAdvancedProperties( final String driverName, final boolean createIfNeeded ) 
    {
        // A stored entry is returned as is, and createIfNeeded is then ignored.
        Properties properties = m_propertyMap.get( driverName );
        if ( properties == null && createIfNeeded )
        {
            try
            {
                // Properties fetched from the driver are returned but not stored in m_propertyMap.
                properties = getJDBCPropertiesModel().getProperties();
            }
            catch ( Exception e )
            {
                // A failure is logged and null is returned, so the caller sends no advanced
                // properties.
                Logger.getPackageLogger( getClass() ).logException( e );
                // properties = null -> default properties
            }
        }
        return properties;
    }
    
    /**
     * Returns the value in the value map for the '@PASSWORD'.
     *
     * @return the wanted data
     */
    private String getPassword() 
    {
        final String value = m_valueMap.get( PASSWORD );
        // A missing password is read as "", never as null.
        return value != null ? value : "";
    }
    
    /**
     * Returns a set of name for the template info array
     *
     * @param list of template url information
     * @return a set of driver names
     */
    private Set<String> templateInfosToNameSet( final DriverURLTemplateInfo[] list )
    {
        // Templates that share a name produce one entry.
        Set<String> nameSet = new HashSet<>();
        for ( DriverURLTemplateInfo templateInfo : list )
            nameSet.add( templateInfo.getName() );
        
        return nameSet;
    }

    /**
     * Returns the value in the value map for the '@USER'.
     *
     * @return the wanted data
     */
    private String getUser() 
    {
        final String value = m_valueMap.get( USER );
        return value != null ? value : "";
    }
    
    /**
     * Remove driver with no class representation
     *
     * @param list is the list to verify
     * @return a filtered list
     */
    private DriverURLTemplateInfo[] filterEntries( final DriverURLTemplateInfo[] list ) 
    {
        List<DriverURLTemplateInfo> valid = new ArrayList<>();
        for ( DriverURLTemplateInfo driver: list )
        {
            try
            {
                // Class.forName also runs the class's static initialization. Only a missing class
                // drops a template; other loading errors propagate out of the constructor.
                Class.forName( driver.getDriverClass() );
                valid.add( driver );
            }
            catch ( ClassNotFoundException e )
            {
                com.obvivio.util.Logger.getPackageLogger( getClass() ).info( "Driver for " + driver.getName() + " could not be found" );
            }
        }
        return valid.toArray( new DriverURLTemplateInfo[valid.size()] );
    }

    /**
     * Returns the driver template url information named '@name' in the list
     * of this model.
     *
     * @param name is the driver name (named from population by resource).
     * @return the wanted driver url informaltion
     */
    private DriverURLTemplateInfo getTemplateFromName( final String name ) 
    {
        return getTemplateFromName( name, m_driverURLTemplateInfos );
    }

    
    /**
     * Returns the driver template url information named '@name' in the '@list'
     * of driver information.
     *
     * @param name is the driver name (named from population by resource)
     * @param list array of driver information
     * @return the wanted driver url informaltion
     */
    private DriverURLTemplateInfo getTemplateFromName( final String name, final DriverURLTemplateInfo[] list ) 
    {
        for ( DriverURLTemplateInfo driverURLTemplateInfo: list )
        {
            // Returns the first template with this name. A null name matches nothing and gives
            // null.
            if ( driverURLTemplateInfo.getName().equals( name ) )
                return driverURLTemplateInfo;
        }
        return null;
    }
    
    /**
     * Returns the associated driver parameter type to the control type
     *
     * @param type is the driver parameter type
     * @return the suggested control type for this parameter type
     */
    private ControlType getControlType( final DriverParameter.Type type ) 
    {
        // Any type other than STRING or INTEGER is shown as a combo box.
        if ( type == DriverParameter.Type.STRING )
            return ControlType.TEXTFIELD;
        
        else if ( type == DriverParameter.Type.INTEGER )
            return ControlType.NUMERICFIELD;
        else
            return ControlType.COMBOBOX;
    }
    
    /**
     * Returns the generic driver descriptor defined by the value map
     *
     * @param valueMap is the previous definition if it exists
     * @return the wanted driver descriptor
     */
    private DriverDescriptor makeGenericDescriptors( Map<String,String> valueMap ) 
    {
        // A null map gives empty fields. A map without these keys gives null values in the arrays.
        String driverClass  = valueMap != null ? valueMap.get( DRIVER ) : "";
        String databaseURL  = valueMap != null ? valueMap.get( DATABASEURL ) : "";
        
        FieldDescriptor[] parameters = new FieldDescriptor[2];

        // The field names DRIVER and DATABASEURL are the same keys that getDriverClass and
        // getDatabaseURL read from the value map.
        parameters[0] = new FieldDescriptor( null, DRIVER, ControlType.DRIVERS, new String[] { driverClass }, 0, false, "" );
        parameters[1] = new FieldDescriptor( null, DATABASEURL, ControlType.DATABASE_URLS, new String[] { databaseURL }, 0, false, "" );

        return new DriverDescriptor( "generic", parameters, valueMap );
    }
}
