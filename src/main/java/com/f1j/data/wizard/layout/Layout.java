/*
 * Base layout that writes a grouped data range as rows and cells through a generator, one callback
 * per section: range header, group header, detail header, detail, group footer and range footer.
 * Each callback opens a row with the matching start method, adds cells with startCell, append and
 * endCell, then closes it with endRow. Group and detail name arrays come from the generator on
 * first use and are cached. The constructor passes null, so initialize must be given a generator
 * before any callback or size query runs. getGeneratedRangeHeight must count exactly the rows the
 * callbacks emit.
 */
package com.f1j.data.wizard.layout;

import com.f1j.data.DataRangeGenerator;
import com.f1j.data.wizard.LayoutStyleBase;
import com.f1j.util.Group;
import com.f1j.util.RscBase;

/**
  This class is the base class that handles common operations among Layout classes.
 */


public class Layout extends LayoutStyleBase implements com.f1j.data.wizard.Layout {
	/**
	 * Every callback writes through this generator; it is null until initialize is called with
	 * one.
	 */
	private DataRangeGenerator.Generate m_generator;

	// Cached name arrays, fetched lazily from the generator
	private String[] m_strGroups = null;
	private String[] m_strDetails = null;
	private String[] m_strDisplayGroups = null;
	private String[] m_strDisplayDetails = null;

	public Layout(RscBase rscBase, Group lang, int nStyleName,
		int nStyleDescription) {
		super(rscBase, lang, nStyleName, nStyleDescription);
		initialize(null);
	}

	/**
	 * Clears all four caches, so the next getter call fetches names from the new generator instead
	 * of returning arrays from the previous one.
	 */
	public void initialize(DataRangeGenerator.Generate generator) {
		m_generator = generator;
		m_strGroups = null;
		m_strDetails = null;
		m_strDisplayGroups = null;
		m_strDisplayDetails = null;
	}

	protected String[] getNamesOfGroups() {
		if (m_strGroups == null) {
			m_strGroups = m_generator.getNamesOfGroups();
		}
		return m_strGroups;
	}

	protected String[] getDisplayNamesOfGroups() {
		if (m_strDisplayGroups == null) {
			m_strDisplayGroups = m_generator.getDisplayNamesOfGroups();
		}
		return m_strDisplayGroups;
	}

	protected String[] getNamesOfDetails() {
		if (m_strDetails == null) {
			m_strDetails = m_generator.getNamesOfDetailFields();
		}
		return m_strDetails;
	}

	protected String[] getDisplayNamesOfDetails() {
		if (m_strDisplayDetails == null) {
			m_strDisplayDetails = m_generator.getDisplayNamesOfDetailFields();
		}
		return m_strDisplayDetails;
	}

	protected DataRangeGenerator.Generate getGenerator() {
		return m_generator;
	}

	/**
	 * One cell per group display name, then one per detail display name, which matches
	 * getGeneratedRangeWidth.
	 */
	public void onRangeHeader() {
		String[] strDisplayGroups = getDisplayNamesOfGroups();
		m_generator.startRangeHeaderRow();
		for (int i = 0; i < strDisplayGroups.length; i++) {
			m_generator.startCell();
			m_generator.appendCellText(strDisplayGroups[i]);
			m_generator.endCell();
		}
		String[] strDetails = getDisplayNamesOfDetails();
		for (int i = 0; i < strDetails.length; i++) {
			m_generator.startCell();
			m_generator.appendCellText(strDetails[i]);
			m_generator.endCell();
		}
		m_generator.endRow();
	}

	protected boolean doRangeFooter() {
		return m_generator.hasSummaryFields();
	}

	public void onRangeFooter() {
		if (doRangeFooter()) {
			m_generator.startRangeFooterRow();
			String[] strDetails = getNamesOfDetails();
			for (int i = 0; i < strDetails.length; i++) {
				m_generator.startCell();
				m_generator.appendRangeSummary(strDetails[i]);
				m_generator.endCell();
			}
			m_generator.endRow();
		}
	}

	public void onGroupHeader(int nGroupIndex) {
	}

	/**
	 * With summary fields and summary detail, every group gets a footer. Without summary detail,
	 * only indexes below the group count minus two do: with 3 groups, only index 0 passes (0 < 1).
	 */
	protected boolean doGroupFooter(int nGroupIndex) {
		return m_generator.hasSummaryFields() &&
			(m_generator.isSummaryDetail() ||
			 (!m_generator.isSummaryDetail() &&
			  nGroupIndex < getDisplayNamesOfGroups().length - 2));
	}

	/**
	 * Emits two rows, the summaries and then an empty row, which is why getGeneratedRangeHeight
	 * adds 2 per footer.
	 */
	public void onGroupFooter(int nGroupIndex) {
		if (doGroupFooter(nGroupIndex)) {
			String[] strDetails = getNamesOfDetails();
			m_generator.startGroupFooterRow(nGroupIndex);
			for (int i = 0; i < strDetails.length; i++) {
				m_generator.startCell();
				m_generator.appendSummary(strDetails[i]);
				m_generator.endCell();
			}
			m_generator.endRow();
			m_generator.startGroupFooterRow(nGroupIndex);
			m_generator.endRow();
		}
	}

	public void onDetail() {
		String[] strDetails = getNamesOfDetails();
		m_generator.startDetailRow();
		for (int i = 0; i < strDetails.length; i++) {
			m_generator.startCell();
			m_generator.appendCellField(strDetails[i]);
			m_generator.endCell();
		}
		m_generator.endRow();
	}

	public void onDetailHeader() {
		String[] strDisplayDetails = getDisplayNamesOfDetails();
		m_generator.startDetailHeaderRow();
		for (int i = 0; i < strDisplayDetails.length; i++) {
			m_generator.startCell();
			m_generator.appendCellText(strDisplayDetails[i]);
			m_generator.endCell();
		}
		m_generator.endRow();
	}

	public void onDetailFooter() {
	}

	/**
	 * Group headers add nothing here because the base onGroupHeader is empty. Example: 2 groups,
	 * summary fields and summary detail give 1 + 1 + 1 + 1 + 2 * 2 = 8.
	 */
	public int getGeneratedRangeHeight() {
		// header row
		int rowCount = 1;
		// detail header row
		rowCount++;
		// detail row
		rowCount++;
		// range sum row
		rowCount += doRangeFooter() ? 1 : 0;
		int nNumGroups = getNamesOfGroups().length;
		for (int i = 0; i < nNumGroups; i++) {
			// footer rows
			rowCount += doGroupFooter(i) ? 2 : 0;
		}
		return rowCount;
	}

	/**
	 * One column per group plus one per detail, the cell count of the range header row.
	 */
	public int getGeneratedRangeWidth() {
		return getDisplayNamesOfGroups().length +
			getDisplayNamesOfDetails().length;
	}
}
