/*
 * Holds a separate copy of a pivot range's options so they can be edited without touching the
 * range. put fills every field from a range, turning null texts into empty strings, and get writes
 * them all back, skipping an empty name. The setters change only this copy, and the lock calls go
 * straight to the owning definition. Two of the options, repeated labels and printed titles, live
 * on the range's auto-format object rather than on the range itself.
 */
package com.f1j.ss.pivot;

import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;

/**
 * The options of a pivot range definition, as the options dialog edits them. They are taken from a
 * pivot range by put and given to one by get, and share the lock of the definition that owns
 * them.
 */
class PivotRangeOptionsImpl implements PivotRangeOptions
{
	/**
	 * Used only to reach the definition's lock; these options never read the definition otherwise.
	 */
	private final PivotRangeDefImpl m_owner;

	private String m_name;
	private boolean m_displayErrorString;
	private String m_errorString;
	private boolean m_displayNullString;
	private String m_nullString;
	private boolean m_alwaysDisplayItems;
	/**
	 * Starts at 0, which the constructor leaves in place; only setPageWrapCount checks the
	 * kMinPageWrapCount and kMaxPageWrapCount bounds, while put copies the range's count as it is.
	 */
	private int m_pageWrapCount;
	private boolean m_useAcrossPageLayout;
	private boolean m_repeatLabelsWhenPrinting;
	private boolean m_wantPrintedTitles;
	private boolean m_subtotalHiddenPageItems;
	private boolean m_preserveFormatting;
	private boolean m_drillDownEnabled;
	private boolean m_wantRowGrandTotal;
	private boolean m_wantColumnGrandTotal;
	private boolean m_wantMergedLabels;
	private boolean m_useAutoFormat;

	/**
	 * New options have both grand totals, keep formatting, allow drill down and use the
	 * auto-format, with no error or empty cell text and labels repeated on printed pages.
	 */
	PivotRangeOptionsImpl(PivotRangeDefImpl owner) {
		m_owner = owner;
		// Texts start empty rather than null, keeping the getters and get free of null strings.
		m_name = "";
		m_errorString = "";
		m_nullString = "";
		m_repeatLabelsWhenPrinting = true;
		m_preserveFormatting = true;
		m_drillDownEnabled = true;
		m_wantRowGrandTotal = true;
		m_wantColumnGrandTotal = true;
		m_useAutoFormat = true;
	}

	@Override
	public void getLock() {
		// Holding this lock holds the owning definition's lock, so options and definition cannot
		// be locked apart.
		m_owner.getLock();
	}

	@Override
	public void releaseLock() {
		m_owner.releaseLock();
	}

	@Override
	public String getName() {
		return m_name;
	}

	/**
	 * An empty name is refused; a name another pivot range of the sheet has is caught when the
	 * definition is applied.
	 */
	@Override
	public void setName(String name) throws DuplicateNameException, InvalidNameException, F1Exception {
		// A name of only whitespace is refused too, because the test trims it, but an accepted
		// name is stored untrimmed, spaces included.
		if (name == null || name.trim().length() == 0)
			throw new InvalidNameException(InvalidNameException.eInvalidPivotRangeName);
		m_name = name;
	}

	@Override
	public String getErrorString() {
		return m_errorString;
	}

	@Override
	public void setErrorString(String errorString) {
		// Null is stored as an empty string, so the error text read back or handed to the range is
		// never null.
		m_errorString = errorString == null ? "" : errorString;
	}

	@Override
	public boolean displayErrorString() {
		return m_displayErrorString;
	}

	@Override
	public void setDisplayErrorString(boolean displayErrorString) {
		m_displayErrorString = displayErrorString;
	}

	@Override
	public String getNullString() {
		return m_nullString;
	}

	@Override
	public void setNullString(String nullString) {
		// Same null-to-empty rule as the error text.
		m_nullString = nullString == null ? "" : nullString;
	}

	@Override
	public boolean displayNullString() {
		return m_displayNullString;
	}

	@Override
	public void setDisplayNullString(boolean displayNullString) {
		m_displayNullString = displayNullString;
	}

	@Override
	public boolean alwaysDisplayItems() {
		return m_alwaysDisplayItems;
	}

	@Override
	public void setAlwaysDisplayItems(boolean alwaysDisplayItems) {
		m_alwaysDisplayItems = alwaysDisplayItems;
	}

	@Override
	public int getPageWrapCount() {
		return m_pageWrapCount;
	}

	@Override
	public void setPageWrapCount(int pageItemCount) throws InvalidArgumentException, F1Exception {
		// Bounds are inclusive: kMinPageWrapCount and kMaxPageWrapCount themselves are accepted,
		// and the old count stays when the check throws.
		if (pageItemCount < kMinPageWrapCount || pageItemCount > kMaxPageWrapCount)
			throw new InvalidArgumentException(InvalidArgumentException.ePageWrapCountInvalid);
		m_pageWrapCount = pageItemCount;
	}

	@Override
	public boolean useAcrossPageLayout() {
		return m_useAcrossPageLayout;
	}

	@Override
	public void setUseAcrossPageLayout(boolean enabled) {
		m_useAcrossPageLayout = enabled;
	}

	@Override
	public boolean repeatLabelsWhenPrinting() {
		return m_repeatLabelsWhenPrinting;
	}

	@Override
	public void setRepeatLabelsWhenPrinting(boolean repeatLabels) {
		m_repeatLabelsWhenPrinting = repeatLabels;
	}

	@Override
	public boolean wantPrintedTitles() {
		return m_wantPrintedTitles;
	}

	@Override
	public void setWantPrintedTitles(boolean wantPrintedTitles) {
		m_wantPrintedTitles = wantPrintedTitles;
	}

	@Override
	public boolean subtotalHiddenPageItems() {
		return m_subtotalHiddenPageItems;
	}

	@Override
	public void setSubtotalHiddenPageItems(boolean enabled) {
		m_subtotalHiddenPageItems = enabled;
	}

	@Override
	public boolean preserveFormatting() {
		return m_preserveFormatting;
	}

	@Override
	public void setPreserveFormatting(boolean preserve) {
		m_preserveFormatting = preserve;
	}

	@Override
	public boolean isDrillDownEnabled() {
		return m_drillDownEnabled;
	}

	@Override
	public void setDrillDownEnabled(boolean enabled) {
		m_drillDownEnabled = enabled;
	}

	@Override
	public boolean wantRowGrandTotal() {
		return m_wantRowGrandTotal;
	}

	@Override
	public void setWantRowGrandTotal(boolean create) {
		m_wantRowGrandTotal = create;
	}

	@Override
	public boolean wantColumnGrandTotal() {
		return m_wantColumnGrandTotal;
	}

	@Override
	public void setWantColumnGrandTotal(boolean create) {
		m_wantColumnGrandTotal = create;
	}

	@Override
	public boolean wantMergedLabels() {
		return m_wantMergedLabels;
	}

	@Override
	public void setWantMergedLabels(boolean wantMergedLabels) {
		m_wantMergedLabels = wantMergedLabels;
	}

	@Override
	public boolean useAutoFormat() {
		return m_useAutoFormat;
	}

	@Override
	public void setUseAutoFormat(boolean useAutoFormat_) {
		m_useAutoFormat = useAutoFormat_;
	}

	/**
	 * Gives the options to the pivot range. An empty name leaves the range's own.
	 */
	void get(PivotRangeImpl pivotRange) {
		// setName refuses empty names, so an empty name here can only come from the constructor or
		// from put reading a range whose getName gave null or empty text; in that case the range
		// keeps its current name.
		if (m_name.length() > 0)
			pivotRange.setName(m_name);
		// All other options are written back as they stand, with no comparison against the range's
		// current values.
		pivotRange.setDisplayErrorString(m_displayErrorString);
		pivotRange.setErrorString(m_errorString);
		pivotRange.setDisplayNullString(m_displayNullString);
		pivotRange.setNullString(m_nullString);
		pivotRange.setAlwaysDisplayItems(m_alwaysDisplayItems);
		pivotRange.setPageWrapCount(m_pageWrapCount);
		pivotRange.setUseAcrossPageLayout(m_useAcrossPageLayout);
		// These two options are set on the range's auto-format object, matching where put reads
		// them.
		pivotRange.getAutoFormat().setRepeatLabelsWhenPrinting(m_repeatLabelsWhenPrinting);
		pivotRange.getAutoFormat().setWantsPrintedTitles(m_wantPrintedTitles);
		pivotRange.setSubtotalHiddenPageItems(m_subtotalHiddenPageItems);
		pivotRange.setPreserveFormatting(m_preserveFormatting);
		pivotRange.setDrillDownEnabled(m_drillDownEnabled);
		pivotRange.setHasRowGrandTotal(m_wantRowGrandTotal);
		pivotRange.setHasColumnGrandTotal(m_wantColumnGrandTotal);
		pivotRange.setWantMergedLabels(m_wantMergedLabels);
		// The use-auto-format option maps to the range's auto-format-applied flag.
		pivotRange.setHasAutoFormatApplied(m_useAutoFormat);
	}

	/**
	 * Takes the options from the pivot range.
	 */
	void put(PivotRangeImpl pivotRange) {
		// Null names and texts read from the range become empty strings through toString.
		m_name = toString(pivotRange.getName());
		m_displayErrorString = pivotRange.displayErrorString();
		m_errorString = toString(pivotRange.getErrorString());
		m_displayNullString = pivotRange.displayNullString();
		m_nullString = toString(pivotRange.getNullString());
		m_alwaysDisplayItems = pivotRange.alwaysDisplayItems();
		m_pageWrapCount = pivotRange.getPageWrapCount();
		m_useAcrossPageLayout = pivotRange.useAcrossPageLayout();
		m_repeatLabelsWhenPrinting = pivotRange.getAutoFormat().repeatLabelsWhenPrinting();
		m_wantPrintedTitles = pivotRange.getAutoFormat().wantsPrintedTitles();
		m_subtotalHiddenPageItems = pivotRange.subtotalHiddenPageItems();
		m_preserveFormatting = pivotRange.preserveFormatting();
		m_drillDownEnabled = pivotRange.isDrilldownEnabled();
		m_wantRowGrandTotal = pivotRange.hasRowGrandTotal();
		m_wantColumnGrandTotal = pivotRange.hasColumnGrandTotal();
		m_wantMergedLabels = pivotRange.wantMergedLabels();
		m_useAutoFormat = pivotRange.hasAutoFormatApplied();
	}

	private static String toString(CharBuffer cb) {
		return cb == null ? "" : cb.toString();
	}
}
