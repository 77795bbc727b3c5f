/*
 * Dialog that edits the name and path of a file data source. init copies both from the source into
 * text fields, and the browse button fills the path from a chooser offering txt, xml and all-files
 * filters. set writes the fields back into the source.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.data.source.File;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.FileChooser;
import com.f1j.swing.tools.FileFilter;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JTextField;

public class FileDataSourceDlg extends Dialog
{
	private JTextField m_nameTextField;
	private JTextField m_pathTextField;
	private JButton m_browseButton;

	private final File m_fileSource;

	public FileDataSourceDlg(JBook book, File fileSource) {
		super(book, 1073741921);
		m_fileSource = fileSource;
	}

	protected void initLayout()
	{
		super.initLayout();
		m_nameTextField = getJTextField(1073872954);
		m_pathTextField = getJTextField(1073872996);
		m_browseButton = getJButton(1073872962);
	}

	public void init() throws Throwable
	{
		super.init();
		m_nameTextField.setText(m_fileSource.getName());
		m_pathTextField.setText(m_fileSource.getFilePath());
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == m_browseButton)
		{
            // Disable the button while the file chooser is open
            m_browseButton.setEnabled(false);

            // The chooser starts from the current field text with the txt filter, at index 0,
            // preselected. Its returned path always replaces the field text, and focus then goes
            // back to the path field.
            FileFilter[] filters = new FileFilter[3];

            filters[0] = FileChooser.createFilter("txt", getImplString(1073742041), (short) 0);
            filters[1] = FileChooser.createFilter("xml", getImplString(1073742040), (short) 1);
            filters[2] = FileChooser.createFilter("*", getImplString(1073742039), (short) 2);
            String path = FileChooser.browse(this, getGroup(), m_pathTextField.getText(), null, filters, 0);
		    m_pathTextField.setText(path);

            //re-enable the control
            m_browseButton.setEnabled(true);
            m_pathTextField.requestFocus();
		}
		else
		{
			super.actionPerformed(e);
		}
	}

	public void set() throws Throwable
	{
		// The base set runs first, and the text fields are then copied into the source object.
		super.set();
		m_fileSource.setName(TabDialog.getText(m_nameTextField));
		m_fileSource.setFilePath(TabDialog.getText(m_pathTextField));
	}
}
