package com.f1j.swing.designer;

/**
 * This class implements the Preferences dialog box.
 */
// ////////////////////////////////////////////////////////////////////////////
// class PreferencesDlg
class PreferencesDlg extends TabDialog {
	/**
	 * Static, so the last tab index is kept across every dialog instance for the life of the
	 * program.
	 */
	private static int m_iDefaultIndex = 0;
	private TabRegionalPref m_RegionalTab = null;

	// ////////////////////////////////////////////////////////////////////////////
	// ctor
	public PreferencesDlg(DesignFrame owner) {
		// Modal.
		super(owner, true, 1073742010);
		// Add pages to the property dialog box.
		addTab(new TabGeneralPref(this));
		addTab(new TabChartPref(this));
		addTab(new TabDataPref(this));
		m_RegionalTab = new TabRegionalPref(this);
		addTab(m_RegionalTab);
		addTab(new TabCompatibilityPref(this));
		addTab(new TabPDFPref(this));
		addTab(new TabLoggingPref(this));
		addTab(new TabHelpPref(this));
	}

	/**
	 * Initializes the Layout
	 */
	protected void initLayout() {
		super.initLayout();
		// Must run after super.initLayout, which creates the Apply button.
		getApplyButton().setVisible(false);
	}

	// ////////////////////////////////////////////////////////////////////////////
	// methods inherited from TabDialog
	/**
	 * Get default tabbed control index.
	 * 
	 * @return Default tabbed control index.
	 */
	protected int getDefaultIndex() {
		return m_iDefaultIndex;
	}

	/**
	 * Set default tabbed control index.
	 * 
	 * @param i
	 *            default tabbed control index
	 */
	protected void setDefaultIndex(int i) {
		m_iDefaultIndex = i;
	}

	/**
	 * Called when the <b>OK </b>button has been clicked. Returns false when
	 * the regional tab's restart warning is cancelled.
	 */
	protected boolean okClicked() {

		// check if it is necessary to restart
		if (m_RegionalTab != null) {
			// control users move
			if (m_RegionalTab.showRestartWarning() == -1) {
				return false;
			}
		}
		return super.okClicked();
	}
} /* class PreferencesDlg */
