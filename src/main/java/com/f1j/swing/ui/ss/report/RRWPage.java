package com.f1j.swing.ui.ss.report;

import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.WizardPage;

import java.awt.Cursor;

import javax.swing.JTextField;

/**
 * Base class of the pages of the report range wizard. A page reads and writes the settings of
 * the report in the wizard's RRWizardData.
 */
abstract class RRWPage extends WizardPage {
	/**
	 * Stays 15 until a combo is created. After that it holds the preferred height of the most
	 * recently created combo.
	 */
	private int m_iTableComboBoxHeight = 15;

	RRWPage(RRWizard master, int id) {
		super(master, Resources.lockAndGetResources(master.getGroup()), id);
	}

	protected RRWizard getRRWizard() {
		return (RRWizard) getWizard();
	}

	/**
	 * Returns the settings of the report collected by the wizard.
	 */
	protected RRWizardData getRRData() {
		return (RRWizardData) getRRWizard().getWizardData();
	}

	protected JBook getJBook() {
		return getRRWizard().getJBook();
	}

	String getRscString(int id) {
		return getRRWizard().getRscString(id);
	}

	protected TableComboBox createTableComboBox(String[] strItems, boolean editable) {
		return createTableComboBox(strItems, editable, true);
	}

	protected TableComboBox createTableComboBox(String[] strItems, boolean editable, boolean bTrimStrings) {
		TableComboBox combo = new TableComboBox(strItems, editable, bTrimStrings);
		combo.addActionListener(this);
		// Only editable combos have a text field. Focus and document listeners let the page react
		// to typing.
		if (editable) {
			JTextField field = com.f1j.swing.tools.Dialog.getJTextField(combo);
			if (field != null) {
				field.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
				field.addFocusListener(this);
				field.getDocument().addDocumentListener(this);
			}
		}
		m_iTableComboBoxHeight = combo.getPreferredSize().height;
		return combo;
	}

	protected int getTableComboBoxHeight() {
		return m_iTableComboBoxHeight;
	}
}
