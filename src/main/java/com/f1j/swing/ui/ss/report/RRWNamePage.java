package com.f1j.swing.ui.ss.report;

import com.f1j.swing.tools.WizardData;

import javax.swing.JTextField;

/**
 * Name and location page of the report range wizard. The range is created from them when the
 * wizard finishes.
 */
class RRWNamePage extends RRWPage {
	RRWNamePage(RRWizard master) {
		super(master, 1073742083);
	}

	protected void initLayout() {
		super.initLayout();
		m_delegate.initLayout();
	}

	/*
	 * The first visit fills the fields from the name model of the RRWizardData.
	 * 
	 * @see com.f1j.swing.ui.ss.report.RRWPage#initPage(com.f1j.swing.tools.WizardData)
	 */
	protected void initPage(WizardData oWizData) throws Throwable {
		super.initPage(oWizData);

		if (isFirstTimeInit()) {
			m_delegate.init(getRRData().getNameModel(), true);
		}
	}

	/*
	 * Checks the name and location and stores them in the name model.
	 * 
	 * @see com.f1j.swing.ui.ss.report.RRWPage#advance()
	 */
	protected boolean advance() throws Throwable {
		m_delegate.set(getRRData().getNameModel(), getRRData().getDataQuery());
		return true;
	}

	JTextField getLocationEditor() {
		return m_delegate.getLocationEditor();
	}

	private final RRDelegate m_delegate = new RRDelegate(this);
}
