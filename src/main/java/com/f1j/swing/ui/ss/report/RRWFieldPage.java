/*
 * Lets the user choose which query columns the report shows, and in what order. The
 * ColumnTreeChooser is built in createCustomControl, filled from the wizard's field model on the
 * first initPage, and read back into that model on both advance and retreat.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.data.wizard.FieldCollection;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.WizardData;
import com.f1j.util.RscDialog;

import javax.swing.JComponent;

/**
 * Field selection page of the report range wizard: the columns of the query that the report
 * shows, in their order.
 */
class RRWFieldPage extends RRWPage {
	RRWFieldPage(RRWizard master) {
		super(master, 1073742087);
		this.setSameSize(true);
	}

	public JComponent createCustomControl(RscDialog rdDlg) {
		switch (rdDlg.m_nID) {
		case 1073872911:
			// The chooser is kept so that initPage and advance can read it; createCustomControl
			// must therefore run before initPage.
			m_treeChooser = new ColumnTreeChooser(this);
			return m_treeChooser;
		default:
			return super.createCustomControl(rdDlg);
		}
	}

	protected void initPage(WizardData oWizData) throws Throwable {
		super.initPage(oWizData);

		// Filling only on the first visit keeps the user's choices when they return to this page.
		if (isFirstTimeInit()) {
			m_collFields = getRRData().getFieldModel();
			String strFields[] = m_collFields.getFields();
			m_treeChooser.setShownItems(strFields);
			m_treeChooser.setAvailableItems(m_collFields.getAllColumns());
			// Shown fields are removed from the available list so each column is in only one list:
			// with columns A, B, C and B shown, A and C stay available.
			for (int i = 0; i < strFields.length; i++) {
				m_treeChooser.removeAvailableItem(strFields[i]);
			}
		}
	}

	protected boolean advance() throws Throwable {
		String[] strShown = m_treeChooser.getShownItems();
		String[] strAvail = m_treeChooser.getAvailableItems();
		// Advancing with no shown field is refused only while columns are still available.
		if (((strShown == null) || (strShown.length == 0)) && (strAvail != null) && (strAvail.length > 0)) {
			throw new DialogDataException(m_treeChooser, getImplString(1073742097));
		}
		m_collFields.setFields(strShown);
		return true;
	}

	protected boolean retreat() throws Throwable {
		// Going Back skips the empty-choice check, so even an empty selection is stored.
		m_collFields.setFields(m_treeChooser.getShownItems());
		return true;
	}

	private ColumnTreeChooser m_treeChooser;
	private FieldCollection m_collFields;
}
