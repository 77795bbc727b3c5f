package com.f1j.swing.ui.ss.report;

import com.f1j.data.wizard.Manager;

class RRWStylePage extends RRWLayoutStylePage {
	RRWStylePage(RRWizard master) {
		super(master, 1073742094);

		init(Manager.getStyleNames(getGroup()), Manager.getStyleIcons(getGroup()));
		this.setSameSize(true);
	}

	/*
	 * Initializes the applicable selection list controls with data.
	 * 
	 * @see com.f1j.swing.ui.ss.report.RRWLayoutStylePage#initLayout()
	 */
	protected void initLayout() {
		super.initLayout();
		initLayout(1073873154, 1073873152);
	}

	/*
	 * Retrieves the name of the selected style and sets the style field in the
	 * RRWizardData.
	 * 
	 * @see com.f1j.swing.ui.ss.report.RRWPage#advance()
	 */
	protected boolean advance() throws Throwable {
		// A null selection is stored as is. getStyle() then returns the first style name instead.
		getRRData().getStyleModel().setStyle(getSelectedItem());
		return true;
	}
}
