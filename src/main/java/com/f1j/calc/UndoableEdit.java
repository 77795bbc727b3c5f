/*
 * Captures and restores the calculation state around an edit so it can be undone and redone.
 * Construction checks the engine, copies it into a fresh CalcEngine, and records each formula
 * container whose formula is hit, together with that formula. undo and redo both run swap under
 * the group lock. swap first has saveStep snapshot the current state into temporary fields, then
 * has rollbackStep restore the earlier snapshot and promote the temporary one, so each call
 * toggles between the two states. Subclasses override hitFormulas to decide which formulas count
 * as hit.
 */
package com.f1j.calc;

import com.f1j.ss.BookImpl;
import com.f1j.ss.CacheFormulaIterator;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.CalcFormulaContainer;
import com.f1j.ss.CalcUndoableEdit;
import com.f1j.ss.RangeImpl;
import com.f1j.util.IndexArray;

public abstract class UndoableEdit implements CalcUndoableEdit {
	public static UndoableEdit getBookEdit(BookImpl book) {
		return new UndoableGlobalEdit(book);
	}

	public static UndoableEdit getSheetEdit(BookImpl book, RangeImpl range) {
		return new UndoableSheetEdit(book, range);
	}

	protected UndoableEdit(BookImpl book, RangeImpl range) {
		init(book, range);
	}

	protected UndoableEdit(BookImpl book) {
		// The whole-book edit covers a range that holds every sheet of the book.
		RangeImpl range = new RangeImpl(book.getGroup());
		for (int sheet = book.getSheetCount(); sheet-- > 0; )
			range.add(book.getSheetImpl(sheet));
		init(book, range);
	}

	private void init(BookImpl book, RangeImpl range) {
		m_book = book;
		m_range = range;
		m_calcEngine = (CalcEngine)book.getCalcEngine();
		// The engine is checked before the snapshot is taken, the same order saveStep uses.
		m_calcEngine.checkEverything();

		// snapshot of the calc engine and all hit formulas
		m_calcEngineCopy = new CalcEngine();
		m_calcEngineCopy.initTables();
		m_undoableFormulas = save(m_calcEngineCopy, m_calcEngine);
	}

	public void saveStep() {
		// create a temp copy of calc engine
		m_tmpCalcEngine = new CalcEngine();
		m_tmpCalcEngine.initTables();

		// check and copy all used formulas from calc engine
		m_calcEngine.checkEverything();
		m_tmpUndoableFormulas = save(m_tmpCalcEngine, m_calcEngine);
	}

	public void rollbackStep() {
		// use undoable formulas array to rollback
	  rollback(m_calcEngine, m_calcEngineCopy, m_undoableFormulas);

		m_calcEngineCopy = m_tmpCalcEngine;
		m_undoableFormulas = m_tmpUndoableFormulas;
		m_tmpCalcEngine = null;
		m_tmpUndoableFormulas = null;
	}

	/**
	 * This drops a temporary snapshot left by a failed swap and keeps the saved snapshot and its
	 * formula list as they were.
	 */
	public void cleanupAfterSwapError() {
		m_tmpCalcEngine = null;
		m_tmpUndoableFormulas = null;
	}

	public void undo() {
		m_calcEngine.m_group.getLock();
		try {
			swap();
		} finally {
			m_calcEngine.m_group.releaseLock();
		}
	}

  protected void swap() {
    saveStep();
    rollbackStep();
  }

	public void redo() {
		m_calcEngine.m_group.getLock();
		try {
			swap();
		} finally {
			m_calcEngine.m_group.releaseLock();
		}
	}

	/**
	 * This tells the engine copy whether it is saving a snapshot (isUndoSave) or restoring one
	 * (isUndoRollback).
	 */
	protected static class CopyInfo extends com.f1j.util.CopyInfo {
		protected CopyInfo(boolean bRollback) {
			m_bRollback = bRollback;
		}

		public boolean isUndoSave() {
			return !m_bRollback;
		}

		public boolean isUndoRollback() {
			return m_bRollback;
		}

		private boolean m_bRollback;
	}

	public void die() {}

	public void setSecondaryUndo(com.f1j.mvc.UndoableEdit edit) {
		assert false;
	}

	public com.f1j.mvc.UndoableEdit getSecondaryUndo() {
		assert false;
		return null;
	}

	public String getPresentationName() {
		assert false;
		return null;
	}

	protected static void clearHits(IndexArray indexArray) {
		for (int i = indexArray.getSize(); i-- > 0; ) {
			HitIndexObj indexObj = (HitIndexObj)indexArray.getObject(i);
			indexObj.m_bHit = false;
		}
	}

	protected void hitFormulas(CalcEngine calcEngine) {
		calcEngine.m_formulas.checkHit();
	}

	protected void hitExternSheets(CalcEngine calcEngine) {
		for (int i = calcEngine.getExternSheetCount(); i-- > 0; )
			calcEngine.getExternSheet(i).checkHit();
	}

	protected UndoableFormula save(CalcEngine calcEngineDest, CalcEngine calcEngineSrc) {
		UndoableFormula undoFrm = null;

		// The engine copy is made before marking, and hitFormulas then decides which containers
		// get recorded.
		calcEngineDest.copy(calcEngineSrc, new CopyInfo(false));

		// check used formulas of source calc engine
		hitFormulas(calcEngineSrc);

		// iterate through all containers that have a formula to see if it's hit
		CacheFormulaIterator iter = calcEngineSrc.getFormulaIterator();
		if (iter.first(false)) {
			do {
				CalcFormulaContainer cfc = iter.getFormulaContainer();
				if (null != cfc) {
					CalcFormula calcFrm = cfc.getFormula();
					if ((null != calcFrm) && calcFrm.isHit()) {
						// Each hit container is prepended, so the list runs in reverse iteration
						// order; null means nothing was hit.
						undoFrm = new UndoableFormula(cfc, undoFrm);
					}
				}
			} while (iter.next());
		}
		return undoFrm;
	}

	protected void rollback(CalcEngine calcEngineDest, CalcEngine calcEngineSrc, UndoableFormula undoableFormulas) {
		// This restores the engine tables first, then puts back the old formula of every recorded
		// container.
		calcEngineDest.copy(calcEngineSrc, new CopyInfo(true));
		for (UndoableFormula undoFrm = undoableFormulas; undoFrm != null; undoFrm = undoFrm.m_next)
			undoFrm.rollback();
	}

	public void visitAllFormulas(boolean bReset, boolean bConvertQNaNs, boolean bPreserveFormats, short iCalcMode)
			throws InterruptedException {
		// When resetting, each recorded old formula is marked used; setUsed skips containers that
		// had no formula.
		if (bReset) {
			UndoableFormula undoFrm = m_undoableFormulas;
			while (undoFrm != null) {
				undoFrm.setUsed();
				undoFrm = undoFrm.m_next;
			}
		}
	}

	/**
	 * This is one entry of a singly linked list that pairs a container with the formula it held at
	 * snapshot time.
	 */
	protected final class UndoableFormula {
		public UndoableFormula(CalcFormulaContainer container, UndoableFormula in_next) {
			m_container = container;
			m_oldFormula = (Formula)container.getFormula();
			m_next = in_next;
		}

		public void rollback() {
			m_container.swapFormula(m_oldFormula);
		}

		public void setUsed() {
			if (m_oldFormula != null) {
				m_oldFormula.setUsed();
			}
		}

		CalcFormulaContainer m_container;
		Formula m_oldFormula;
		UndoableFormula m_next;
	}

	BookImpl m_book;
	RangeImpl m_range;
	CalcEngine m_calcEngine;

	CalcEngine m_calcEngineCopy; // copy of calc engine
	UndoableFormula m_undoableFormulas; // used by rollback

	/**
	 * This holds the temporary snapshot made by saveStep; it is set to null once rollbackStep
	 * promotes it or after a swap error.
	 */
	CalcEngine m_tmpCalcEngine;
	UndoableFormula m_tmpUndoableFormulas;
}
