package com.f1j.ss.pivot;

import com.f1j.util.F1Exception;
import com.f1j.util.Lockable;

/**
 * Options of a pivot range.
 */
public interface PivotRangeOptions extends Lockable {

	/**
	 * These are the bounds for the page wrap count accepted by setPageWrapCount, which declares
	 * InvalidArgumentException for rejected counts. Interface fields are implicitly public, static
	 * and final, so these are compile-time constants. Code that compares against them inlines the
	 * values and must be recompiled if they change.
	 */
	static final int kMinPageWrapCount = 0;
	/**
	 * The range runs from zero up to this maximum of 255. Implementations and callers should refer
	 * to these names rather than repeat the literals, so that the accepted range stays the same
	 * everywhere it is checked.
	 */
	static final int kMaxPageWrapCount = 255;

	/** @return The name of this Pivot Table. */
	String getName();

	/** @return the string displayed for error values. */
	String getErrorString();

	/** @return the always display items setting. */
	boolean alwaysDisplayItems();

	/** @return the string displayed for null values. */
	String getNullString();

	/** @return the page wrap count. */
	int getPageWrapCount();

	/** @return true if the across page layout is used. */
	boolean useAcrossPageLayout();

	/** @return true if labels are repeated when printing. */
	boolean repeatLabelsWhenPrinting();

	void setRepeatLabelsWhenPrinting(boolean repeatLabels);

	/** @return true if hidden page items are subtotalled. */
	boolean subtotalHiddenPageItems();

	/** @return true if the error string is displayed. */
	boolean displayErrorString();

	/**
	 * Sets the enable/disable flag for display of an error string.
	 * 
	 * @param displayErrorString
	 *            true if, when encountering an error value in a pivot table
	 *            cell, a message is displayed.
	 */
	void setDisplayErrorString(boolean displayErrorString);

	/**
	 * Sets the error string.
	 * 
	 * @param errorString
	 *            the new error string.
	 */
	void setErrorString(String errorString);

	/**
	 * Sets the enable/disable flag for display of an null string.
	 * 
	 * @param displayNullString
	 *            true if, when encountering an null value in a pivot table
	 *            cell, a message is displayed.
	 */
	void setDisplayNullString(boolean displayNullString);

	/** @return true if the null string is displayed. */
	boolean displayNullString();

	/**
	 * Sets the null string.
	 * 
	 * @param nullString
	 *            the new null string.
	 */
	void setNullString(String nullString);

	/** @return true if cell formatting is preserved. */
	boolean preserveFormatting();

	/**
	 * Sets whether formatting should be preserved.
	 * 
	 * @param preserve
	 *            true if you want to keep formatting.
	 */
	void setPreserveFormatting(boolean preserve);

	/**
	 * Sets the page wrap count.
	 * 
	 * @param pageItemCount
	 *            the new page wrap count.
	 */
	void setPageWrapCount(int pageItemCount) throws InvalidArgumentException,
			F1Exception;

	/**
	 * Sets the name of the pivot table.
	 * 
	 * @param name
	 *            the new name.
	 */
	void setName(String name) throws DuplicateNameException,
			InvalidNameException, F1Exception;

	/**
	 * Sets whether drill down is enabled for this pivot table.
	 * 
	 * @param enabled
	 *            true if you want to allow drill down.
	 */
	void setDrillDownEnabled(boolean enabled);

	/**
	 * @return true if drill down is enabled for the pivot table.
	 */
	boolean isDrillDownEnabled();

	/**
	 * Allow subtotals for page items that are currently hidden.
	 * 
	 * @param enabled
	 *            true if you want subtotals for hidden page items.
	 */
	void setSubtotalHiddenPageItems(boolean enabled);

	/**
	 * Set across page layout flag. 
	 * 
	 * @param enabled
	 *            true to use the across page layout.
	 */
	void setUseAcrossPageLayout(boolean enabled);

	/**
	 * Should row grand totals appear for the pivot table.
	 * 
	 * @param create
	 *            true if you want row grand totals.
	 */
	void setWantRowGrandTotal(boolean create);

	/**
	 * Should column grand totals appear for the pivot table.
	 * 
	 * @param create
	 *            true if you want column grand totals.
	 */
	void setWantColumnGrandTotal(boolean create);

	/**
	 * @return true if row grand totals appear for the pivot table.
	 */
	boolean wantRowGrandTotal();

	/**
	 * @return true if column grand totals appear for the pivot table.
	 */
	boolean wantColumnGrandTotal();

	/**
	 * Set merged labels flag.
	 */
	void setWantMergedLabels(boolean wantMergedLabels);

	/** @return true if you want merged labels. */
	boolean wantMergedLabels();
	
	/**
	 * Set print titles flag.
	 */
	void setWantPrintedTitles(boolean wantPrintedTitles);

	/** @return true if you want printed titles. */
	boolean wantPrintedTitles();

	/**
	 * Should the pivot table use an auto format.
	 * @param useAutoFormat_ true if you want to use the auto format scheme
	 *        for the pivot table.
	 */
	void setUseAutoFormat(boolean useAutoFormat_);
		
	/**
	 * @return true if the pivot table uses the auto format scheme.
	 */
	boolean useAutoFormat();
	
	/**
	 * Sets whether items with no data are always displayed.
	 */
	void setAlwaysDisplayItems(boolean alwaysDisplayItems);
	
}
