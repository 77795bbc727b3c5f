package com.f1j.swing.ui.ss.report;

import com.f1j.data.wizard.Manager;

class RRWLayoutPage extends RRWLayoutStylePage {
	RRWLayoutPage(RRWizard master) {
		super(master, 1073742092);

		init(Manager.getLayoutNames(getGroup()), Manager.getLayoutIcons(getGroup()));
		this.setSameSize(true);
	}

	/*
	 * Initializes the applicable selection list controls with data.
	 * 
	 * @see com.f1j.swing.ui.ss.report.RRWLayoutStylePage#initLayout()
	 */
	protected void initLayout() {
		super.initLayout();
		initLayout(1073873150, 1073873148);
	}

	/*
	 * Retrieves the name of the selected layout and sets the layout field in the
	 * RRWizardData.
	 * 
	 * @see com.f1j.swing.ui.ss.report.RRWPage#advance()
	 */
	protected boolean advance() throws Throwable {
		// A null selection is stored as is. getLayout() then returns the first layout name instead.
		getRRData().getLayoutModel().setLayout(getSelectedItem());
		return true;
	}
}
