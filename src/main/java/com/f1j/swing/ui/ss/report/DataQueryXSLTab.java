/*
 * Lets the user attach an XSL file path to an RSML data handler. A check box turns the path field
 * and the browse button on or off together. init ticks the box only when the handler already holds
 * a non-empty path, and set either validates and stores the typed path or clears it to an empty
 * string, which init reads back as no XSLT.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.data.handler.RSML;
import com.f1j.ss.BookImpl;
import com.f1j.ss.Files;
import com.f1j.swing.tools.FileChooser;
import com.f1j.swing.tools.FileFilter;
import com.f1j.util.F1Exception;
import com.f1j.util.StringHelpers;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

public class DataQueryXSLTab extends DataQueryTab
{
	
	public DataQueryXSLTab(DataQueryDlg dlg)
	{
		super(dlg, 1073741936);
	}

	protected void initLayout()
	{
		super.initLayout();

		m_txtPath     = getJTextField(1073872996);
		m_btnBrowse   = getJButton(1073872962);
		m_chkUseXSLT  = getJCheckBox(1073873040);
	}

	public void init() throws Throwable
	{
		super.init();
		RSML rsml = (RSML)getDataQuery().getDataHandler();
		String src = rsml.getFilePath();
		if (!StringHelpers.isNullOrEmpty(src))
		{
			m_chkUseXSLT.setSelected(true);
			m_txtPath.setText(src);
		}
		enableComponents();
	}

	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		if (source == m_chkUseXSLT)
		{
			enableComponents();
		}
		else if (source == m_btnBrowse)
		{
			// The browse button stays disabled while the browse call runs and is enabled again
			// afterwards; the chosen result replaces the path text.
			m_btnBrowse.setEnabled(false);
			FileFilter[] fileFilters = new FileFilter[2];
			fileFilters[0] = FileChooser.createFilter("xsl", getImplString(1073742038), (short) 0);
			fileFilters[1] = FileChooser.createFilter("*", getImplString(1073742039), (short) 1);

			m_txtPath.setText(getTabDialog().browse(m_txtPath.getText(), fileFilters, 0));

			m_btnBrowse.setEnabled(true);
			m_txtPath.requestFocus();
		}
		else
			super.actionPerformed(e);
	}

	protected void enableComponents()
	{
		m_txtPath.setEnabled(m_chkUseXSLT.isSelected());
		m_btnBrowse.setEnabled(m_chkUseXSLT.isSelected());
		super.enableComponents();
	}

	public void set() throws Throwable
	{
		super.set();

		if (m_chkUseXSLT.isSelected())
		{
			// The path is checked against the book before the handler is changed, so an invalid
			// path throws F1Exception with code 12 and leaves the stored path as it was.
			if (!Files.isValid((BookImpl)getJBook().getBook(), m_txtPath.getText()))
			{
				throw (new F1Exception((short) 12));
			}
			((RSML)getDataQuery().getDataHandler()).setFilePath(m_txtPath.getText());
		}
		else
			((RSML)getDataQuery().getDataHandler()).setFilePath("");
	}

	private JTextField m_txtPath;
	private JButton m_btnBrowse;
	private JCheckBox m_chkUseXSLT;
}
