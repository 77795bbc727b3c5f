/*
 * Wizard page for a flat file path. set checks the path and passes it to the file source handler.
 * testConnection runs set and then the handler's test, and shows a success or failure message. The
 * browse button opens a standard file chooser at the current path.
 */
package com.f1j.swing.ui.ss.report;

import com.obvivio.io.Helpers;
import com.f1j.util.F1Exception;
import com.f1j.util.RscBase;
import com.f1j.util.StringHelpers;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

class FlatFilePanel extends DataSourceWizardPropPagePanel
{

	private JButton m_btnBrowse;
	private JTextField m_edtPath;
	public FlatFilePanel(DataSourceWizardPropPage page, RscBase rscBase) {
		super(page, rscBase, 1073742160);
	}

	protected void initLayout()
	{
		super.initLayout();
		m_btnBrowse = getJButton(1073873200);
		m_edtPath = getJTextField(1073873199);
	}

	public void set() throws Throwable {
		// When toNullIfPossible turns the field text into null, F1Exception code 12 is thrown and
		// the handler is left unchanged.
		String path = StringHelpers.toNullIfPossible(m_edtPath.getText(), true);
		if (path == null) {
			throw new F1Exception((short) 12);
		}
		m_wizData.getFileSourceEditHandler().updateDefinition(path);
	}

	@Override
	void testConnection()
	{
		// set runs first so the test sees the field's current path; a Throwable from either step
		// is shown as an error.
		try {
			set();
			if(m_wizData.getFileSourceEditHandler().test())
			{
				showMessage(getResources().getString(1073742136));
			}
			else
			{
				showMessage(getResources().getString(1073742135));
			}
		} catch( Throwable t ) {
			showError(t);
		}
	}

	public void actionPerformed(ActionEvent e) {
		String path;
		if( e.getSource() == m_btnBrowse )
		{
			// A null path starts the chooser at its default directory. An approved file replaces
			// the field with its full path, and a cancel leaves it as it was.
			path = StringHelpers.toNullIfPossible(m_edtPath.getText(), true);
			File f = path != null ? new File(path) : null;
			JFileChooser chooser = new JFileChooser(f);
			int returnVal = chooser.showOpenDialog(this);
			if(returnVal == JFileChooser.APPROVE_OPTION) {
			       m_edtPath.setText(Helpers.getFullPath(chooser.getSelectedFile()));
			}
		}
		// Every event reaches the base handler, including browse clicks after the chooser closes.
		super.actionPerformed(e);
	}
}
