package com.f1j.swing.ui.ss.report;

import com.f1j.data.query.DataQuery;
import com.f1j.swing.tools.ContainerImpl;
import com.f1j.swing.tools.TestCaseAPI;
import com.f1j.util.RscDialog;

import javax.swing.JComponent;

class RRWQueryPage extends RRWPage {
	public RRWQueryPage(RRWizard master) {
		super(master, 1073742082);
	}

	/*
	 * Creates a DataSetChooser for the data sets of the book.
	 */
	public JComponent createCustomControl(RscDialog rdDlg) {
		switch (rdDlg.m_nID) {
		case 1073873133:
			// m_chooser is only assigned here, yet advance() and the test API use it, so this
			// control must exist before either of them runs.
			m_chooser = new DataSetChooser(this, getRRData().getJBook());
			return m_chooser;
		default:
			return super.createCustomControl(rdDlg);
		}
	}

	/*
	 * Commits the DataSetChooser and passes the selected data set to the
	 * RRWizardData.
	 * 
	 * @see com.f1j.swing.ui.ss.report.RRWPage#advance()
	 */
	protected boolean advance() throws Throwable {
		m_chooser.set();
		getRRData().setDataQuery(m_chooser.getSelectedDataSet());
		return true;
	}

	protected TestCaseAPI createTestCaseAPI() {
		return new TestCaseAPIImpl();
	}

	/**
	 * Finish is never offered on this page; a data set has to be picked and the later pages passed
	 * first.
	 */
	protected boolean canFinish() {
		return false;
	}

	private DataSetChooser m_chooser;

	class TestCaseAPIImpl extends ContainerImpl.TestCaseAPIImpl {
		void setSelectedQuery(DataQuery query) {
			m_chooser.setSelectedDataSet(query);
		}
	}
}
