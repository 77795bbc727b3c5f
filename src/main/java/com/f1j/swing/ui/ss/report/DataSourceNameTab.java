package com.f1j.swing.ui.ss.report;

import com.f1j.swing.tools.DialogDataException;

import javax.swing.JTextField;

/**
 * The UI class which represents the name property of a data source.
 */
public class DataSourceNameTab extends DataSourceTab {
	/**
	 * The name text field of this tab.
	 */
	private JTextField m_edtName;

	/**
	 * Creates a new instance of the class.
	 * 
	 * @param dlg Parent dialog
	 */
	public DataSourceNameTab(DataSourceDlg dlg) {
		// Runs the base layout before the field lookup so that getJTextField can find the tab's
		// controls.
		super(dlg, 1073741924);
	}
	
	@Override
	protected void initLayout() {
		super.initLayout();
		
		m_edtName = getJTextField(1073872902);
	}

	@Override
	public void init()  throws Throwable{
		super.init();
		// Shows the definition's current name whenever the tab is initialized.
		m_edtName.setText(getDataSourceDef().getName());
	}

    @Override
    public void set() throws Throwable {
        super.set();
        try {
            // Any failure from setName is wrapped in DialogDataException with the name field, so
            // the error is tied to that field.
            getDataSourceDef().setName(TabDialog.getText(m_edtName));
        } catch (Exception exc) {
            throw new DialogDataException(m_edtName, exc);
        }
    }
}
