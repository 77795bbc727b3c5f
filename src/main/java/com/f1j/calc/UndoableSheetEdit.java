/*
 * Undo edit limited to a sheet range. A supporting book is marked as hit only when it refers to
 * this book, restricted to the edit's range, before extern sheets and formulas are marked.
 */
package com.f1j.calc;

import com.f1j.ss.BookImpl;
import com.f1j.ss.RangeImpl;

public class UndoableSheetEdit extends UndoableEdit {
	public UndoableSheetEdit(BookImpl book, RangeImpl range) {
		super(book, range);
	}

	protected void hitFormulas(CalcEngine calcEngine) {
		for (int i = calcEngine.m_supBooks.getSize(); i-- > 0; ) {
			SupBook supBook = calcEngine.getSupBook(i);
			supBook.setHit(supBook.m_book == m_book, m_range);
		}
		hitExternSheets(calcEngine);
		super.hitFormulas(calcEngine);
	}
}
