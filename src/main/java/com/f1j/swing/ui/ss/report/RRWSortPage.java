package com.f1j.swing.ui.ss.report;

import com.f1j.swing.tools.ContainerImpl;
import com.f1j.swing.tools.TestCaseAPI;
import com.f1j.swing.tools.WizardData;
import com.f1j.util.RscDialog;

import javax.swing.JComponent;

class RRWSortPage extends RRWPage {
	RRWSortPage(RRWizard master) {
		super(master, 1073742084);
		this.setSameSize(true);
	}

	/*
	 * A SortingAndGroupingPanel is created and stored in <m_pnlSorts>.
	 * 
	 * @see com.f1j.swing.ui.ss.report.RRWPage#createCustomControl(com.f1j.util.RscDialog)
	 */
	public JComponent createCustomControl(RscDialog rdDlg) {
		switch (rdDlg.m_nID) {

		case 1073872988:
			m_pnlSorts = new SortingAndGroupingPanel(this, getGroup(), true);
			return m_pnlSorts;
		default:
			return super.createCustomControl(rdDlg);
		}
	}

	/*
	 * If this is the first time the wizard page is initialized, initializes the
	 * SortingAndGroupingPanel with the SortModel found in the RRWizardData.
	 * 
	 * @see com.f1j.swing.ui.ss.report.RRWPage#initPage(com.f1j.swing.tools.WizardData)
	 */
	protected void initPage(WizardData oWizData) throws Throwable {

		super.initPage(oWizData);

		// Only the first visit loads the stored sort model, so edits made here survive going to
		// another page and coming back.
		if (isFirstTimeInit()) {
			m_pnlSorts.init(getRRData().getSortModel());
		}

	}

	/*
	 * Lets the SortingAndGroupingPanel finish its initialization.
	 * 
	 * @see com.f1j.swing.ui.ss.report.RRWPage#afterInitPage()
	 */
	protected void afterInitPage() {
		m_pnlSorts.afterInit();
	}

	/*
	 * Commits the sort/grouping changes that may have been made on this page.
	 * 
	 * @see com.f1j.swing.ui.ss.report.RRWPage#advance()
	 */
	protected boolean advance() throws Throwable {
		m_pnlSorts.set();

		// The panel commits first so that updateFields() runs against the sorts and groups just
		// chosen.
		getRRData().updateFields();

		return super.advance();
	}

	/*
	 * Reuses code from advance()
	 * 
	 * @see com.f1j.swing.ui.ss.report.RRWPage#retreat()
	 */
	protected boolean retreat() throws Throwable {
		// Going back also commits this page's edits so they are kept. advance()'s return value is
		// ignored, so the retreat happens even when it reports false.
		advance();
		return super.retreat();
	}

	protected TestCaseAPI createTestCaseAPI() {
		return new TestCaseAPIImpl();
	}

	private SortingAndGroupingPanel m_pnlSorts;

	class TestCaseAPIImpl extends ContainerImpl.TestCaseAPIImpl {
		public void setSortingAndGrouping(int field, int sortDir, int groupOrder, boolean selected) {
			m_pnlSorts.getTestCaseAPI().setSortingAndGrouping(field, sortDir, groupOrder, selected);
		}
	}
}
