package com.f1j.ss;

/**
 * Something that holds formulas for an undo, outside the book's cells and names. A book visits
 * the formulas of its registered containers with its own, so that those formulas are kept while
 * the undo may still need them.
 */
public interface UndoableFormulaContainer
{
	public void visitAllFormulas(boolean bTouch, boolean bClr, boolean bCalcEngineDependencies, short nOrder)
		throws InterruptedException;
}
