/*
 * Whole-book undo edit that marks a supporting book as hit only when it refers to this book, then
 * marks extern sheets and the engine's formulas.
 */
package com.f1j.calc;

import com.f1j.ss.BookImpl;

public class UndoableGlobalEdit extends UndoableEdit {
	public UndoableGlobalEdit(BookImpl book) {
		super(book);
	}

	protected void hitFormulas(CalcEngine calcEngine) {
		for (int i = calcEngine.m_supBooks.getSize(); i-- > 0; ) {
			SupBook supBook = calcEngine.getSupBook(i);
			supBook.setHit(supBook.m_book == m_book);
		}
		hitExternSheets(calcEngine);
		super.hitFormulas(calcEngine);
	}
}
