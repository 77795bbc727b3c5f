/*
 * Abstract base for pivot filters: subclasses report the field and items they target, the line
 * types they apply to, and whether a record element meets their criteria. The k constants are bit
 * masks over line types.
 */
package com.f1j.ss.pivot;

import com.f1j.util.CharBuffer;
import com.f1j.util.Obj;

/**
 * This class defines a Filter.
 */

abstract public class Filter extends Obj {

	//Line types to which a Filter may apply
	public static final int kDataLines         = 0x1;
	/**
	 * Bits 0x2 through 0x1000, one per subtotal line type.
	 */
	public static final int kSubtotalLines     = 0x1ffe;
	public static final int kHiddenDetail      = 0x2000;
	public static final int kBlankLine         = 0x4000;
	public static final int kDataAndSubtotalLines = kDataLines | kSubtotalLines;
	/**
	 * Leaves out kHiddenDetail and bit 0x8000.
	 */
	public static final int kAllLinesExceptGTs = kDataLines | kSubtotalLines | kBlankLine;
	/**
	 * All sixteen low bits set.
	 */
	public static final int kAllLines = 0xffff;

	abstract boolean isUnused();
	abstract boolean hitItems(PivotRangeImpl pivot);
	abstract boolean appliesToLineItems(PivotRangeImpl pivot, int lineType, int lineFlags);

	abstract boolean matches(Filter that);
	
	abstract AbstractField getAbstractField();
	abstract boolean anyMatch(AbstractField field, AbstractItem item);

	/**
	 * Defaults to false; subclasses override as needed.
	 */
	boolean isItemFilter() {
		return false;
	}

	boolean isPositional() {
		return false;
	}

	abstract void setItemsUsed();

	abstract CharBuffer getName(PivotRangeImpl pivot);
	
	abstract boolean meetsCriteria(RCArea area, LineItem.Record record, int elem);
	abstract void finishRead();
}
