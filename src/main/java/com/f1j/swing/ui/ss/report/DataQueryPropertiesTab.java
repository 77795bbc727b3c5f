/*
 * Shows and edits a data query's general properties: its name, a code-page choice, an optional
 * RSML panel and a blank-value policy that appears only for file queries. initLayout binds the
 * widgets by resource ID. init copies query values into them, set writes them back, and
 * actionPerformed keeps the RSML check boxes consistent in between. The code page travels through
 * a fixed index mapping: index 1, 2 and 3 stand for the code pages -535, 1200 and 1201, and index
 * 0 stands for everything else. When the RSML flag is false, the advanced panel is hidden and no
 * RSML option is read or written.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.data.query.DataQuery;
import com.f1j.data.query.FileQuery;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.util.StringHelpers;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DataQueryPropertiesTab extends DataQueryTab
{
	public DataQueryPropertiesTab(DataQueryDlg dlg, boolean rsmlSettings)
	{
		super(dlg, 1073741992);
		m_bRSMLSettings = rsmlSettings;
	}

	protected void initLayout()
	{
		super.initLayout();

		m_edtName                    = getJTextField(1073872902);
		m_chkEncode                  = getJCheckBox(1073873060);
		m_chkValues                  = getJCheckBox(1073873061);
		m_cmbSchema                  = getJComboBox(1073873063);
		m_advPanel                   = getJPanel(1073873059);
		m_cboFileOrigin              = getJComboBox(1073873056);
		m_blankValuePolicyComboBox   = getJComboBox(1073873058);
	}
	static String getText(JTextField edit1)
	{
		return(TabDialog.getText(edit1));
	}
	public void init() throws Throwable
	{
		DataQuery query = getDataQuery();
		m_edtName.setText(query.getName());
		
		// Any code page other than the three listed leaves index 0 selected, so set later writes
		// it back as 0. For example, 1200 selects index 2 and is stored again as 1200, but an
		// unlisted value is replaced by 0.
		int codePage = query.getDataHandler().getCodePage();
		
		int i = 0;
		if(codePage == -535){
			i = 1;
		}else if(codePage == 1200){
			i = 2;
		}else if(codePage == 1201){
			i = 3;
		}

		m_cboFileOrigin.setSelectedIndex(i);

		if (m_bRSMLSettings)
		{
			// A missing option (null) counts as checked, so a query with no stored RSML options
			// opens with both boxes ticked.
			String sOption = query.getIntermediateXmlOption("EncodeFloatingPoint");
			m_chkEncode.setSelected((sOption != null) ? sOption.equalsIgnoreCase("true") : true);

			sOption = query.getIntermediateXmlOption("IncludeValueAttribute");
			m_chkValues.setSelected((sOption != null) ? sOption.equalsIgnoreCase("true") : true);

			sOption = query.getIntermediateXmlOption("SchemaVersion");
			// "900" selects index 2, "901" selects index 1, and any other value or null selects
			// index 0, which set stores as "930".
			if(StringHelpers.equals(sOption, "900", true, false, true))
				m_cmbSchema.setSelectedIndex(2);
			else  if(StringHelpers.equals(sOption, "901", true, false, true))
				m_cmbSchema.setSelectedIndex(1);
			else
				m_cmbSchema.setSelectedIndex(0);

			// Encoding can be changed only at schema index 0, and the values box additionally
			// needs encoding ticked; actionPerformed repeats these same two rules.
			m_chkEncode.setEnabled(m_cmbSchema.getSelectedIndex() == 0 ? true : false);
			m_chkValues.setEnabled(m_cmbSchema.getSelectedIndex() == 0 && m_chkEncode.isSelected() ? true : false);
		}
		else
			m_advPanel.setVisible(false);

		// Set blank value policy combo box; it is only shown for file queries.
		FileQuery.BlankValuePolicy[] values = FileQuery.BlankValuePolicy.getPolicies();
		for (int i2 = 0; i2 < values.length; i2++)
		{
			m_blankValuePolicyComboBox.addItem(values[i2]);
		}
		// Index 1 is read as EMPTY_CELL and index 0 as EMPTY_STRING, the same fixed mapping that
		// set uses.
		if (query instanceof FileQuery)
		{
			// Note: default (below) is 'empty string'.
			m_blankValuePolicyComboBox.setSelectedIndex(
				((FileQuery)query).getBlankValuePolicy() == FileQuery.BlankValuePolicy.EMPTY_CELL ?
				1 :
				0);
		}
		else
		{
			getLabel(1073873057).setVisible(false);
			m_blankValuePolicyComboBox.setVisible(false);
		}
	}

	public void set() throws Throwable
	{
		DataQuery query = getDataQuery();
		// Any exception from renaming or from storing the code page is rethrown as a dialog error
		// tied to the name field.
		try
		{
			getDataQuery().setName(getText(m_edtName));
			short codePage = 0;
			int i = m_cboFileOrigin.getSelectedIndex();
			if(i == 1){
				codePage = -535;
			}else if(i == 2){
				codePage = 1200;
			}else if(i == 3){
				codePage = 1201;
			}
			getDataQuery().getDataHandler().setCodePage(codePage);
		}
		catch(Exception cd)
		{
			throw(new DialogDataException(m_edtName, cd));
		}

		if (m_bRSMLSettings)
		{
			getDataQuery().setIntermediateXmlOption("EncodeFloatingPoint", (m_chkEncode.isSelected()) ? "true" : "false");
			// IncludeValueAttribute is stored as "true" only when encoding is also ticked, so an
			// unticked encode box always yields "false" for both options.
			getDataQuery().setIntermediateXmlOption("IncludeValueAttribute", (m_chkEncode.isSelected() && m_chkValues.isSelected()) ? "true" : "false");
			switch (m_cmbSchema.getSelectedIndex())
			{
				case 1:
					getDataQuery().setIntermediateXmlOption("SchemaVersion", "901");
					break;
				case 2:
					getDataQuery().setIntermediateXmlOption("SchemaVersion", "900");
					break;
				default:
					getDataQuery().setIntermediateXmlOption("SchemaVersion", "930");
					break;
			}
		}
		// Non-file queries are left untouched because their policy combo was hidden in init.
		if (query instanceof FileQuery)
		{
			((FileQuery)query).setBlankValuePolicy(
				m_blankValuePolicyComboBox.getSelectedIndex() == 1 ?
				FileQuery.BlankValuePolicy.EMPTY_CELL :
				FileQuery.BlankValuePolicy.EMPTY_STRING);
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		if (m_bRSMLSettings)
		{
			if (e.getSource() == m_chkEncode)
			{
				// Unticking encode also clears the values box, so the values setting can never
				// stay on while it is disabled.
				if (!m_chkEncode.isSelected())
					m_chkValues.setSelected(false);
				m_chkValues.setEnabled(m_chkEncode.isSelected());
			}
			else
			if (e.getSource() == m_cmbSchema)
			{
				m_chkEncode.setEnabled(m_cmbSchema.getSelectedIndex() == 0 ? true : false);
				m_chkValues.setEnabled(m_cmbSchema.getSelectedIndex() == 0 && m_chkEncode.isSelected() ? true : false);
			}
		}
		// Every event still reaches the base handler, including the two handled here.
		super.actionPerformed(e);
	}

	private JTextField  m_edtName;
	private JCheckBox m_chkEncode;
	private JCheckBox m_chkValues;
	private JComboBox m_cmbSchema;
	private JComboBox m_cboFileOrigin;
	private JPanel m_advPanel;
	private JComboBox m_blankValuePolicyComboBox;
	/**
	 * Fixed at construction; false removes the RSML panel and skips every RSML option read or
	 * write.
	 */
	private boolean m_bRSMLSettings;
}
