package com.f1j.swing.ui.ss.report;

import com.obvivio.util.Debug;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.MetaDataMapper;
import com.f1j.data.query.MetaDataMappingInfo;
import com.f1j.swing.tools.ContainerImpl;
import com.f1j.swing.tools.JTextField;
import com.f1j.swing.tools.TestCaseAPI;
import com.f1j.util.RscDialog;
import com.f1j.util.StringArray;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class DataQueryFieldsTab extends DataQueryTab
{
	private DataTable m_tblFields;
	private FieldMapTableModel m_datFields;
	private String[] m_strActuateTypes;
	private JScrollPane m_pneFields;
	private static final int ORG_NAME_COL = 0;
	private static final int ORG_TYPE_COL = 1;
	private static final int ESD_TYPE_COL = 2;
	private static final int ESD_NAME_COL = 3;
	private DataQueryDlg m_queryDlg;
	
	public DataQueryFieldsTab(DataQueryDlg queryDlg)
	{
		super(queryDlg, 1073741930);
		m_queryDlg = queryDlg;
	}
	
	protected void initLayout()
	{
		super.initLayout();

		try
		{
			// Copy the query's mapping information to the sample query.
			m_queryDlg.getSample().getSampleDataQuery().setMetaDataMappingInfo(getDataQuery().getMetaDataMappingInfo());
		}
		catch (Exception e)
		{
			showError(e);
		}
	}

	public JComponent createCustomControl(RscDialog control)
	{	
		if (control.m_nID == 1073873010)
		{
			String[] orgCols = getRscStrings(1073741931);
			m_datFields = new FieldMapTableModel(orgCols);
			m_tblFields = new DataTable(m_datFields, false);

			// Add the column editors
			m_strActuateTypes = getRscStrings(1073741986);
			// The type column edits through a combo of the resource type names; edits in the name
			// column are reported to this tab through the document listener.
			final int eSDColType = ESD_TYPE_COL;
			final boolean bEditable = false;
			m_tblFields.addEditor(DataTable.createTableComboBox(m_strActuateTypes, bEditable, this), eSDColType);
			m_tblFields.setColumnWidth(eSDColType, m_strActuateTypes);

			final int eSDNameCol = ESD_NAME_COL;
			JTextField txtFieldName = new JTextField();
			txtFieldName.getDocument().addDocumentListener(this);
			m_tblFields.addEditor(txtFieldName, eSDNameCol);

			// Now that all of the columns have been added, add the scroll pane
			// to the list of possible places that the table can resize to.
			m_pneFields = new JScrollPane(m_tblFields);
			m_tblFields.setScrollPane(m_pneFields);
			m_tblFields.setWidths();

			return m_pneFields;
		}

		return super.createCustomControl(control);
	}

	private String[] getRscStrings(int nID)
	{
		String strings = getImplString(nID);
		return tokenize(strings);
	}

	/*// DataQueryFieldsTab.updateTable() ////////////////////////////////////////
	//
	// Refill the fields table from the sample query's field mapper.
	//
	*/
	private void updateTable()
	{
		Object columnValues[];
		StringArray colNames = new StringArray();
		StringArray colTypes = new StringArray();

		m_datFields.removeAllRows();

		MetaDataMapper mapper = m_queryDlg.getSample().getMapper();

		columnValues = new Object[4];
		for (int j = 0; j < mapper.getFieldCount(); j++)
		{
			// Set the original name and type
			columnValues[ORG_NAME_COL] = mapper.getActualFieldName(j);
			columnValues[ORG_TYPE_COL] = getActuateNameFromType(mapper.getActualFieldType(j));

			// Set the report's field name and type
			columnValues[ESD_TYPE_COL] = getActuateNameFromType(mapper.getFieldType(j));
			columnValues[ESD_NAME_COL] = mapper.getFieldName(j);

			// Add the row
			m_datFields.addRow(columnValues);

			// keep track of the column names
			colNames.add((String)columnValues[ORG_NAME_COL]);
			colTypes.add((String)columnValues[ORG_TYPE_COL]);
		}

		m_tblFields.setColumnWidth(ORG_NAME_COL, colNames.getArray(), false);
		m_tblFields.setColumnWidth(ORG_TYPE_COL, colTypes.getArray());
		m_tblFields.setWidths();
	}

	public void set() throws Throwable
	{
		// Call up to the base class first
		super.set();

		// Retrieve the query
		DataQuery query = getDataQuery();

		// Now change all the field mappings and renames.
		query.setMetaDataMappingInfo(setFields());
	}

	private MetaDataMappingInfo setFields() throws Exception
	{
		// First make sure that any editing is stopped.
		m_tblFields.stopAllEditing();

		// Next, go through and check each cell of the table and see if it
		// has been modified
		int nRowCount = m_datFields.getRowCount();
		// This is the sample's cached mapping info, so clearing and refilling it also changes what
		// getMappingInfo returns later.
		MetaDataMappingInfo mappingInfo = m_queryDlg.getSample().getMappingInfo();
		mappingInfo.clearMappings();

		// Go through each row and check if a mapping is specified
		for (int i = 0; i < nRowCount; i++)
		{
			// Check if the datatype changed
			if (m_datFields.getString(i, ORG_TYPE_COL).equals(m_datFields.getString(i, ESD_TYPE_COL)) == false)
			{
				mappingInfo.setTypeMap(i, getActuateTypeFromName(m_datFields.getString(i, ESD_TYPE_COL)));
			}

			// Check if the field name changed
			if (m_datFields.getString(i, ORG_NAME_COL).equals(m_datFields.getString(i, ESD_NAME_COL)) == false)
			{
				mappingInfo.setNameMap(i, m_datFields.getString(i, ESD_NAME_COL));
			}
		}

		return mappingInfo;
	}

	/*// DataQueryFieldsTab.getActuateTypeFromName() //////////////////////////
	//
	// Get the type code for the specified type name.
	//
	*/
	private int getActuateTypeFromName(String strColumnType)
	{
		if (strColumnType.equals(m_strActuateTypes[0]))
		{
			return 1024;
		}
		else if (strColumnType.equals(m_strActuateTypes[1]))
		{
			return 255;
		}
		else if (strColumnType.equals(m_strActuateTypes[2]))
		{
			return 32;
		}
		else if (strColumnType.equals(m_strActuateTypes[3]))
		{
			return 16384;
		}
		else if (strColumnType.equals(m_strActuateTypes[4]))
		{
			return 32768;
		}
		else if (strColumnType.equals(m_strActuateTypes[5]))
		{
			return 49152;
		}
		else
		{
			// Anything else is unknown
			return 256;
		}
	}

	/**
	 * Codes 2048 and 1024, and any unknown code, all show as entry 0. Both type columns come from
	 * here, so a field the user leaves unchanged produces no type mapping. The resource list needs
	 * at least seven entries.
	 */
	private String getActuateNameFromType(int nActuateType)
	{
		String strType;
		switch (nActuateType)
		{
			case 2048 :
			case 1024 :
				strType = m_strActuateTypes[0];
				break;
			case 255 :
				strType = m_strActuateTypes[1];
				break;
			case 32 :
				strType = m_strActuateTypes[2];
				break;
			case 16384 :
				strType = m_strActuateTypes[3];
				break;
			case 32768 :
				strType = m_strActuateTypes[4];
				break;
			case 49152 :
				strType = m_strActuateTypes[5];
				break;
			case 256 :
				strType = m_strActuateTypes[6];
				break;
			default :
				strType = m_strActuateTypes[0];
				break;
		}
		return strType;
	}

	/**
	 * Table edits are kept in the sample query when the tab is left; errors are only logged.
	 */
	protected boolean becomingInActive()
	{
		try
		{
			// Store the table's mappings in the sample query.
			m_queryDlg.getSample().getSampleDataQuery().setMetaDataMappingInfo(setFields());
		}
		catch (Exception e)
		{
			Debug.logException(e);
		}

		// Call up to the base class
		return super.becomingInActive();
	}

	/**
	 * Order: data source, then the real query's mapper is synced, then the sample gets the
	 * mappings, then the table is refilled. Returns true even after an error.
	 */
	protected boolean becomingActive()
	{
		// Call up to the base class first
		if (super.becomingActive() == false)
			return false;

		try
		{
			m_queryDlg.getSample().getSampleDataSource();

			// Make sure the mapping is updated accordingly
			m_queryDlg.getSample().updateMapper();

			// Apply the mapping information to the sample query.
			m_queryDlg.getSample().getSampleDataQuery().setMetaDataMappingInfo(m_queryDlg.getSample().getMappingInfo());

			// Set the columns of the table
			updateTable();
		}
		catch (Throwable t)
		{
			assert Debug.logException(t);
			showError(t);
		}

		return true;
	}

	class FieldMapTableModel extends DataTableModel
	{
		public FieldMapTableModel(String[] columnNames)
		{
			super(columnNames);
		}

		/**
		 * Only the report-side type and name columns are editable.
		 */
		public boolean isCellEditable(int row, int col)
		{
			switch (col)
			{
				case ORG_NAME_COL :
					return false;

				case ORG_TYPE_COL :
					return false;

				case ESD_TYPE_COL :
					return true;

				case ESD_NAME_COL :
					return true;

				default :
					return super.isCellEditable(row, col);
			}
		}
	}

	class TestCaseAPIImpl extends ContainerImpl.TestCaseAPIImpl
	{
		DataTable getTable()
		{
			return m_tblFields;
		}
	}

	protected TestCaseAPI createTestCaseAPI()
	{
		return new TestCaseAPIImpl();
	}
}
