package com.f1j.impl.data.oda3;

import com.obvivio.data.oda3.DataSourceDef;
import com.obvivio.data.oda3.Framework;
import com.f1j.util.Group;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * Design model for one ODA3 data source. The first successful configure creates the definition,
 * and every later call edits it.
 */
public class DataSourceModel 
{
	/* DataSourceDef */
	private DataSourceDef m_def;
	
	/* If true, the DataSourceDefn is created the first time we open the designer */
	private boolean m_createDef;
	
	/* group, used for the UI locale */
	private Group m_group;

	public DataSourceModel(String name, String extensionId, Group group) {
		super();
		// Placeholder that holds only the name and extension id until the Framework returns a full
		// definition.
		m_def = new DataSourceDef(name, extensionId, null, null);
		m_createDef = true;
		m_group = group;
  	}
	
	/**
	 * Creates the model for an existing data source for editing it from the Query Properties dialog
	 * @param def existing DataSourceDef that needs to be modified
	 */
	public DataSourceModel(DataSourceDef def, Group group) {
		super();
		m_def = def;
		m_createDef = false;
  		m_group = group;
	}

	public boolean configureDataSource() throws IOException, InterruptedException {
		if (m_createDef) {
			// A null result from the designer returns false and keeps create mode, so the next
			// call tries creating again.
			if (createDataSourceDef()) {
				m_createDef = false;
				return true;
			}
	    	return false;
		} 
		return editDataSourceDef();
	}

	public DataSourceDef getDataSourceDef() {
		return m_def;
	}

	public String getConfigurationText() {
		Map<String, String> props = m_def.getAllProperties();
		StringBuffer sb = new StringBuffer();
		Set<String> propertyNames = props.keySet();
		// Writes one "key: value" line per property, in the map's iteration order.
		for (String key : propertyNames) {
			sb.append(key).append(": ").append(props.get(key)).append("\n");
		}
		return sb.toString();
	}

	private boolean createDataSourceDef() throws IOException, InterruptedException {
		DataSourceDef def = Framework.getInstance().createDataSourceDesign(m_def.getName(), m_def.getExtensionId());
		if (def != null) {
	    	m_def = def;
		}
		return def != null;
	}

	private boolean editDataSourceDef() throws IOException, InterruptedException {

		DataSourceDef def = Framework.getInstance().editDataSourceDef(m_def,m_group.getJavaUILocale());
		if (def != null) {
	    	m_def = def;
		}
		return def != null;
	}
}
