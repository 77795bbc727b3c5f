package com.f1j.ss.pivot;

/**
 * The field layout held by a FieldSettingsImpl. It is filled from a field by put, handed back to
 * the field by get, and shares the lock of the settings that own it.
 */
class FieldLayoutImpl implements FieldLayout
{
	private final FieldSettingsImpl m_owner;

	private EDisplayForm m_displayForm;
	private boolean m_wantTopSubtotals;
	private boolean m_wantBlankLines;
	private boolean m_wantPageBreaks;

	FieldLayoutImpl(FieldSettingsImpl owner) {
		m_owner = owner;
		m_displayForm = EDisplayForm.eTabular;
	}

	@Override
	public EDisplayForm getDisplayForm() {
		m_owner.getLock();
		try {
			return m_displayForm;
		}
		finally {
			m_owner.releaseLock();
		}
	}

	@Override
	public void setDisplayForm(EDisplayForm displayForm) {
		m_owner.getLock();
		try {
			m_displayForm = displayForm;
		}
		finally {
			m_owner.releaseLock();
		}
	}

	@Override
	public boolean wantTopSubtotals() {
		m_owner.getLock();
		try {
			return m_wantTopSubtotals;
		}
		finally {
			m_owner.releaseLock();
		}
	}

	@Override
	public void setWantTopSubtotals(boolean wantTopSubtotals) {
		m_owner.getLock();
		try {
			m_wantTopSubtotals = wantTopSubtotals;
		}
		finally {
			m_owner.releaseLock();
		}
	}

	@Override
	public boolean wantBlankLines() {
		m_owner.getLock();
		try {
			return m_wantBlankLines;
		}
		finally {
			m_owner.releaseLock();
		}
	}

	@Override
	public void setWantBlankLines(boolean wantBlankLines) {
		m_owner.getLock();
		try {
			m_wantBlankLines = wantBlankLines;
		}
		finally {
			m_owner.releaseLock();
		}
	}

	@Override
	public boolean wantPageBreaks() {
		m_owner.getLock();
		try {
			return m_wantPageBreaks;
		}
		finally {
			m_owner.releaseLock();
		}
	}

	@Override
	public void setWantPageBreaks(boolean wantPageBreaks) {
		m_owner.getLock();
		try {
			m_wantPageBreaks = wantPageBreaks;
		}
		finally {
			m_owner.releaseLock();
		}
	}

	/**
	 * Copies the layout of another settings object.
	 */
	void put(FieldLayoutImpl other) {
		m_displayForm = other.m_displayForm;
		m_wantTopSubtotals = other.m_wantTopSubtotals;
		m_wantBlankLines = other.m_wantBlankLines;
		m_wantPageBreaks = other.m_wantPageBreaks;
	}

	/**
	 * Takes the layout from the field. An indented field is in outline form.
	 */
	void put(FieldImpl field) {
		m_displayForm = field.isIndented() ? EDisplayForm.eOutline : EDisplayForm.eTabular;
		m_wantTopSubtotals = field.wantsTopSubtotals();
		m_wantBlankLines = field.wantBlankLine();
		m_wantPageBreaks = field.wantPageBreaks();
	}

	/**
	 * Gives the layout to the field.
	 */
	void get(FieldImpl field) {
		field.setIsIndented(m_displayForm == EDisplayForm.eOutline);
		field.setWantsTopSubtotals(m_wantTopSubtotals);
		field.setWantBlankLine(m_wantBlankLines);
		field.setWantPageBreaks(m_wantPageBreaks);
	}
}
