package com.f1j.swing.ui.ss.report;

import com.f1j.mvc.UndoableEdit;
import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.Wizard;
import com.f1j.swing.tools.WizardData;
import com.f1j.util.Group;

/**
 * <code>RRWizard</code> is the wizard that is displayed to guide the user
 * through the creation of a report. The settings of the report are collected
 * in the RRWizardData instance created by this wizard.
 * The RRWizard can be canceled at any time before its termination and the report can be
 * produced through the set() method when the RRWizard finishes.
 */
public class RRWizard extends Wizard {
	/**
	 * Creates and initializes the object.
	 */
	public RRWizard(JBook jbook, String strDefPath) {
		super(jbook, jbook.getAdapter());

		setResizable(true);

		m_jBook = jbook;
		m_strDefPath = strDefPath;
	}

	JBook getJBook() {
		return m_jBook;
	}

	String getDefaultFilePath() {
		return m_strDefPath;
	}

	/*
	 * Initializes the RRWizardData and creates the RRWPages that will be used in
	 * each step of the wizard.
	 * 
	 * @see com.f1j.swing.tools.Wizard#createWizardData()
	 */
	protected WizardData createWizardData() {

		RRWizardData oWizData = new RRWizardData((JBook) getParentComponent());

		// The first page starts with Back and Finish disabled, and Next and Cancel enabled.
		oWizData.setBack(false);
		oWizData.setNext(true);
		oWizData.setFinish(false);
		oWizData.setCancel(true);

		// Pages are placed by their PAGE_* index, not by the order of these calls. The resulting
		// order is data sets, name, sort, fields, subtotals, layout, style.
		oWizData.initWizardPages(NUM_PAGES);

		oWizData.insertWizardPage(PAGE_DATASETS, new RRWQueryPage(this));
		oWizData.insertWizardPage(PAGE_NAME, new RRWNamePage(this));
		oWizData.insertWizardPage(PAGE_SORT, new RRWSortPage(this));
		oWizData.insertWizardPage(PAGE_FIELDS, new RRWFieldPage(this));
		oWizData.insertWizardPage(PAGE_SUBTOTALS, new RRWSubtotalsPage(this));
		oWizData.insertWizardPage(PAGE_LAYOUT, new RRWLayoutPage(this));
		oWizData.insertWizardPage(PAGE_STYLE, new RRWStylePage(this));

		return oWizData;
	}

	String getRscString(int id) {
		Group grp = m_jBook.getBook().getGroup();

		Resources res = Resources.lockAndGetResources(grp);

		return res.getString(id);
	}

	/*
	 * Builds the report from the properties collected in the RRWizardData. On
	 * failure, switches the page and rethrows the error.
	 * 
	 * @see com.f1j.swing.tools.Wizard#set()
	 */
	public void set() throws Throwable {
		try {
			((RRWizardData) getWizardData()).build();
		}
		catch (Throwable tr) {
			final boolean bBack = true;
			// The error is rethrown unchanged after the page switch, so the caller still sees the
			// build failure.
			switchPage(bBack);
			throw tr;
		}
	}

	/*
	 * Just to make the action name visible to Wizard
	 */
	protected UndoableEdit createUndo() {
		return com.f1j.ss.UndoableEdit.getGlobalEdit(m_jBook.getSSView(), getRscString(1073742123));
	}

	/**
	 * Must equal the highest PAGE_* index plus one, since each index 0 to 6 gets exactly one page.
	 */
	private static final int NUM_PAGES = 7;

	private static final int PAGE_NAME = 1;

	private static final int PAGE_SORT = 2;

	private static final int PAGE_FIELDS = 3;

	private static final int PAGE_LAYOUT = 5;

	private static final int PAGE_SUBTOTALS = 4;

	private static final int PAGE_STYLE = 6;

	private static final int PAGE_DATASETS = 0;

	private JBook m_jBook;

	private String m_strDefPath;
}
