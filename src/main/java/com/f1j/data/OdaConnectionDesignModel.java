package com.f1j.data;

import com.obvivio.data.design.OdaDataSource;
import com.obvivio.data.design.OdaDriver;
import com.obvivio.data.design.OdaDrivers;
import com.obvivio.util.OrderedProperties;
import com.obvivio.util.PropertiesHelper;
import com.f1j.data.source.OdaConnection;
import com.f1j.data.source.OdaConnectionFactory;
import com.f1j.impl.data.oda.OdaUtils;
import com.f1j.ss.BookImpl;
import com.f1j.util.F1Exception;
import com.f1j.util.StringHelpers;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * Encapsulates the state of an <code>OdaConnection</code> to be configured in a
 * model-view-controller fashion.
 */
public final class OdaConnectionDesignModel {

	/**
	 * The metadata of the <code>OdaConnection</code> to be configured.
	 */
	private final OdaDriver m_odaDriver;

	/**
	 * The collection that owns the connection.
	 */
	private final DataSourceCollection m_dsc;

	/**
	 * This model's set of properties. Set only through {@link #setProperty}.
	 */
	private Properties m_props;

	/**
	 * This model's (future) <code>OdaConnection</code>'s name. Set only
	 * through the {@link #setName} method.
	 */
	private String m_name;

	/**
	 * If the user is editting an ODA AC, the ODC instance provide, otherwise
	 * null if using the wizard has been entered and a new ODC is being
	 * created.
	 */
	private OdaConnection m_source;

	/**
	 * Constructs the model with an empty connection. Used by the Model/View
	 * architecture.
	 * 
	 * @param adc
	 *            the instance of the OdaDriver for which the connection is
	 *            being created. Must be non-null.
	 * @param dsc
	 *            the collection that will own the connection. Must be
	 *            non-null.
	 */
	public OdaConnectionDesignModel(OdaDriver adc, DataSourceCollection dsc) {
		if (adc == null || dsc == null) throw new IllegalArgumentException();
		m_source = null;
		m_odaDriver = adc;
		// setProperty, commit and the AIS flag all write into the object returned here; this class
		// makes no copy of it.
		m_props = adc.getConnectionProperties();
		m_dsc = dsc;
	}

	/**
	 * Constructs the model for an existing connection. Used by the Model/View
	 * architecture.
	 * 
	 * @param fact
	 *            the connection to be configured. Must be non-null.
	 */
	public OdaConnectionDesignModel(OdaConnection fact) {
		if (fact == null) throw new IllegalArgumentException();
		m_source = fact;
		// The driver is found by the connection's driver name, and every accessor below
		// dereferences m_odaDriver.
		m_odaDriver = OdaDrivers.get().getDriver(m_source.getDriverName());
		m_props = m_source.getPublicProperties();
		m_name = m_source.getName();
		m_dsc = m_source.getBook().getDataSourceCollection();
	}

	/**
	 * Initialize an iterator over the property names.
	 * 
	 * @return an iterator over all the property names.
	 */
	public Iterator getPropertyNameIterator() {
		return m_props.keySet().iterator();
	}

	/**
	 * Populate the model with the value for a property.
	 * 
	 * @param key
	 *            the property name.
	 * @param value
	 *            the string representation of the value.
	 */
	public void setProperty(String key, String value) {
		m_props.setProperty(key, value);
	}

	/**
	 * Resolve the value of a property in this model.
	 * 
	 * @param key
	 *            the property's name. Must be non-null.
	 * 
	 * @return the value of the property. Could be null.
	 */
	public String getPropertyValue(String key) {
		return m_props.getProperty(key);
	}

	/**
	 * Validate the proposed name of the <code>DataSource</code>.
	 * 
	 * @param name
	 *            string to be validated
	 * 
	 * @return <code>true</code> iff <code>name</code> is a valid name for a
	 *         <code>DataSource</code>, otherwise false
	 */
	public boolean isNameValid(String name) {
		return m_dsc.isNameValid(name);
	}

	/**
	 * Set this model's connection's name.
	 * 
	 * @param name
	 *            the future connection's name.
	 */
	public void setName(String name) {
		m_name = name;
	}

	/**
	 * Accessor.
	 * 
	 * @return the connection's name, or a generated name if there is no
	 *         connection yet.
	 */
	public String getName() {
		// The name stored by setName is not returned here. A model without a connection asks the
		// collection for a generated name on each call.
		return m_source != null ? m_source.getName() : m_dsc.generateName();
	}

	/**
	 * Accessor.
	 * 
	 * @return the name of the type (ODA metadata-based) of the connection
	 *         being configured.
	 */
	public String getTypeName() {
		return m_odaDriver.getConnectionDisplayName();
	}

	/**
	 * Accessor.
	 * 
	 * @return the connection being configured, or null if it is not being
	 *         configure but possibly being added.
	 */
	public OdaConnection getSource() {
		return m_source;
	}

	/**
	 * Accessor.
	 * 
	 * @return the List of canonical names.
	 */
	public List getDataSourceTypeNames() {
		// Built with the same iteration as getDataSourceTypeDisplayNames, so index i matches in
		// both lists as long as the driver iterates in a stable order.
		List result = new LinkedList();
		Iterator i = m_odaDriver.getDataSourceIterator();
		while (i.hasNext()) {
			result.add(((OdaDataSource) i.next()).getName());
		}
		return result;
	}

	/**
	 * Accessor.
	 * 
	 * @return the List of display names.
	 */
	public List getDataSourceTypeDisplayNames() {
		List result = new LinkedList();
		Iterator i = m_odaDriver.getDataSourceIterator();
		while (i.hasNext()) {
			result.add(((OdaDataSource) i.next()).getDisplayName());
		}
		return result;
	}

	/**
	 * Obtain a controller(model) for an <code>OdaDataSource</code> of a given
	 * type within this <code>OdaConnection</code>. The controller(model) is
	 * created each time this method is called and it is not cached.
	 * 
	 * @param dsTypeName
	 *            the type of the ODA <code>DataSource</code> being configured
	 * @param dsTypeSelects
	 *            a list of Strings, each String representing the name of a
	 *            relationship type that the <code>OdaDataSource</code>
	 *            supports
	 * 
	 * @return a JavaBean controller, aka model, of an instance of an ODA data
	 *         source
	 * 
	 * @exception IllegalStateException
	 *                raised if this model has no connection.
	 */
	public OdaDataSourceDesignModel getOdaDataSourceDesignModel(
			String dsTypeName, List<String> dsTypeSelects) {
		// Only models for an existing connection can do this, so a new model must be committed
		// first.
		if (m_source == null) throw new IllegalStateException();
		OdaDataSourceDesignModel dsm = new OdaDataSourceDesignModel(
				m_source.getBook(), m_odaDriver
						.getDataSource(dsTypeName), m_source
						.getDataQueryCollection(), dsTypeSelects);
		return dsm;
	}

	/**
	 * Creates the connection from this model's name and properties, or
	 * updates the existing connection. If creating the connection fails, the
	 * partially created connection is deleted.
	 * 
	 * @throws F1Exception
	 *             if updating the existing connection fails.
	 */
	public void commit() throws F1Exception {

		if (m_source == null) {
			try {
				// A creation failure is not rethrown. The partly created connection is deleted and
				// m_source is reset to null, so callers detect failure by getSource() returning
				// null.
				m_source = (OdaConnection) m_dsc.factory(m_name, 3);
				// Must run after m_source is assigned because it calls isAIS(), and before
				// setConfig so the flag is included in the properties passed.
				setUseServerAuthID(m_props);
				m_source.setConfig(m_odaDriver.getName(), 
						m_odaDriver.getConnectionName(), m_props);
			} catch (F1Exception e) {
				if (m_source != null) m_dsc.delete(m_source);
				m_source = null;
			}
		} else {
			// m_name is passed as is; it starts as the connection's name and setName or revert may change it.
			m_source.setName(m_name);
			setUseServerAuthID(m_props);
			m_source.setPublicProperties(m_props);
		}
	}

	/**
	 * Open <code>DataSourceDesignableModel</code>'s associated connection
	 * with the currently endowed connection properties then close it.
	 * <p>
	 * 
	 * @throws Exception -
	 *             if a problem was occurred attempting to open a connection.
	 */
	public boolean test(BookImpl book) throws Exception {

		// Only the "xml" driver asks for a named connection; every other driver passes null.
		com.obvivio.data.oda.OdaConnection odac = OdaConnectionFactory
				.newInstance(m_odaDriver.getName(), book.getGroup()
						.getJavaUILocale()).getConnection(
						"xml".equals(m_odaDriver.getName()) ? "AcXMLConnection"
								: null);

		// this is the properties that are passed to the ODA connection
		OrderedProperties props = new OrderedProperties();
		// Both sets are filled from m_props, so the server property step leaves the model's own
		// properties unchanged.
		PropertiesHelper.addAll(props, m_props);

		// make a copy to pass to the map helpers
		OrderedProperties odcProps = new OrderedProperties();
		PropertiesHelper.addAll(odcProps, m_props);

		OdaUtils.setServerOdaProperties(book, props, odcProps);

		// Returns true only if open and close both complete. Any failure propagates as an
		// exception rather than as false.
		odac.open(props);
		odac.close();
		return true;
	}

	/**
	 * Detaches the model from its connection.
	 */
	public void reset() {
		// After this, the next commit creates a new connection instead of updating the old one.
		m_source = null;
	}

	/**
	 * If any of these is null or empty, UseServerAuthId becomes "true". For example, UserName ""
	 * gives "true", while all three set gives "false".
	 */
	private final static String[] s_strAISProps = { "ServerUri", "UserName",
			"Volume" };

	/**
	 * Sets the UseServerAuthId property on the OdaConnection properties.
	 * 
	 * @param props
	 *            ODA Connection properties.
	 */
	private void setUseServerAuthID(Properties props) {
		// Connections that are not AIS get no UseServerAuthId entry at all.
		if (m_source.isAIS()) {
			boolean nullProp = false;
			for (int idx = 0; idx < s_strAISProps.length && !nullProp; idx++)
				if (StringHelpers.isNullOrEmpty(props
						.getProperty(s_strAISProps[idx]))) nullProp = true;
			props.setProperty("UseServerAuthId", nullProp ? "true" : "false");
		}
	}

	/**
	 * Reverts the model back to its initial state. Such as when editting the
	 * ODA Connection and user changes the data type. The properties for the
	 * data type need to be toggled back to their original values when they
	 * went back to their original type.
	 */
	public void revert() {
		// The name comes from getName, so it becomes the connection's name or a generated one.
		// Properties are reloaded, which discards every setProperty edit.
		m_name = getName();
		m_props = (m_source != null ? m_source.getPublicProperties() : m_odaDriver
				.getConnectionProperties());
	}

}
