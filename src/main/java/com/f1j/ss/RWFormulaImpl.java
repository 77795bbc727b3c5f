/*
 * Adapts a calc-engine formula to the reader/writer formula interface. Every query is passed
 * straight to the wrapped CalcFormula, and setArrayRange also passes the CalcEngine given at
 * construction. The RWBase argument goes to the superclass.
 */
package com.f1j.ss;

import com.f1j.util.RWBase;

final class RWFormulaImpl extends RWBase implements RWFormula {

	// BEGIN MEMBER VARIABLES
	private final CalcEngine m_calcEngine;
	private final CalcFormula m_formula;
	// END MEMBER VARIABLES

	RWFormulaImpl(final CalcEngine calcEngine, final CalcFormula formula, final RWBase base) {
		super(base);

		m_calcEngine = calcEngine;
		m_formula = formula;
	}

	// package access -- should only be used internally in the jar.
	CalcFormula getFormula() {
		// Package-private so code in this package can reach the engine formula behind the adapter.
		return m_formula;
	}

	// used for setting the range of an array formula
	public void setArrayRange(final int row1, final int col1, final int row2, final int col2) {
		// The formula's own setArrayRange needs the engine, so the one stored at construction is
		// supplied with the four bounds.
		m_formula.setArrayRange(m_calcEngine, row1, col1, row2, col2);
	}

	public boolean isArrayFormula() {
		return m_formula.isArrayFormula();
	}

	public int getArrayRow1() {
		return m_formula.getArrayRow1();
	}

	public int getArrayCol1() {
		return m_formula.getArrayCol1();
	}

	public int getArrayRow2() {
		return m_formula.getArrayRow2();
	}

	public int getArrayCol2() {
		return m_formula.getArrayCol2();
	}

	public boolean isNoSharedFormulas() {
		return m_formula.isNoSharedFormulas();
	}

	public boolean isNullFormula() {
		// Tests the wrapped reference itself instead of asking the formula.
		return m_formula == null;
	}

	public boolean isInvalidFormula() {
		return m_formula.isInvalidFormula();
	}

	public EUnsupportedFeature getUnrecognizedFormulaFeatureEnum(String unrecognizedFormulaStr) {
		// Does not consult the wrapped formula: each call builds a new feature from the Resources
		// class, a fixed code and the given text.
		return new EUnsupportedFeature(Resources.class, 1073741834, unrecognizedFormulaStr);
	}
}
