package com.f1j.data.source;

import com.f1j.data.jdbc.DriverInfoFactory;
import com.f1j.impl.data.jdbc.ConnectionUtils;
import com.f1j.util.Group;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

public class JDBCAdvancedPropertiesModel {

    private final String USERNAME_KEY = "user";
    private final String PASSWORD_KEY = "password";

    private final Driver m_driver;
    private final String                m_url;

    private DriverPropertyInfo[] m_propInfo;

    /**
     * Constructor
     * @param DBURL can be null
     * @param properties can be null
     * @throws SQLException
     */
    public JDBCAdvancedPropertiesModel(Group group, String driverClassName, String DBURL, String username, String password,
                                        Properties properties) throws SQLException, ClassNotFoundException{
        // With a null URL, DriverManager.getDriver receives an empty string and throws
        // SQLException unless a registered driver accepts it.
        m_url = (null != DBURL ? DBURL : "");
        // Need to ensure that we have loaded this driver.
        Class.forName(driverClassName);
        ConnectionUtils.getInstance().registerDriver(group,driverClassName);
        // The driver is chosen by URL, so it is whichever registered driver accepts m_url.
        m_driver = DriverManager.getDriver(m_url);

        // A non-null properties argument is modified in place: user and password are set on the
        // caller's object.
        if(null == properties) {
            properties = new Properties();
        }
        if (null != username ) {
            properties.setProperty(USERNAME_KEY, username);
        }
        if ( null != password ) {
            properties.setProperty(PASSWORD_KEY, password);
        }
        updateFromDriver(properties);
    }

    /**
     * Tests whether the property is the password
     * @return true if the property is the password
     */
    public boolean isPassword(DriverPropertyInfo prop) {
        return PASSWORD_KEY.equals(prop.name);
    }

    /**
     * Updates the properties based on the new properties from the driver
     * @param prop
     */
    public DriverPropertyInfo[] updateFromDriver(Properties prop) {
        // The driver reports its supported properties, and fixPropertyInfo then fills in any
        // blanks from prop.
        DriverPropertyInfo[]    propInfo = DriverInfoFactory.getInstance().getDriverInfo(m_driver).getPropertyInfo(m_url, prop);
        fixPropertyInfo(propInfo, prop);
        m_propInfo = propInfo;
        return m_propInfo;
    }

    /**
     * Returns the driver specific properties
     * @return the properties that have a value
     */
    public Properties getProperties() {
        return makeProperties(m_propInfo);
    }

    private void fixPropertyInfo(DriverPropertyInfo[] info, Properties props) {
        for ( int i = 0; i < info.length; i++ ) {
            // A non-empty value from the driver wins. Only null or empty values take prop's entry,
            // e.g. a driver value "" with prop ssl=true gives "true".
            if ( (null == info[i].value) || (0 == info[i].value.length()) ) {
                info[i].value = props.getProperty(info[i].name, info[i].value);
            }
        }
    }

    private Properties makeProperties(DriverPropertyInfo[] input) {

        Properties  output = new Properties();

        if ( input != null) {
            for ( int i = 0; i < input.length; i++ ) {
                // Only properties with a value are kept
                if ( (null != input[i].value) && (input[i].value.length() > 0) ) {
                    output.setProperty(input[i].name, input[i].value);
                }
            }
        }

        return output;
    }
}
