package com.f1j.ss;

import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.ss.matrix.Commands;
import com.f1j.util.PublicCloneable;
import com.f1j.util.Value;
import com.f1j.util.ValueFormat;

/**
 * What a user entered into a cell, once parsed: a formula, matrix commands or a plain value, with
 * the value format the entry suggests and the text attributes it carries. Anchors look at it
 * before the cell is changed, and the sheet then moves it into the cell.
 */
public class Entry implements PublicCloneable
{
	final Value m_value = new Value();
	/**
	 * One slot, filled by the parser with the value format the entry implies.
	 */
	final ValueFormat[] m_valueFormat = new ValueFormat[1];
	CalcFormula m_formula;
	Commands m_matrix;
	MFTextRuns m_runs;
	boolean m_b123Prefix;
	boolean m_bWordWrap;

	public Entry()
	{
	}

	/**
	 * A copy holding the same value; the formula, commands and text runs are shared.
	 */
	public Object clone()
	{
		Entry entry = new Entry();
		entry.m_value.copy(m_value);
		entry.m_valueFormat[0] = m_valueFormat[0];
		entry.m_formula = m_formula;
		entry.m_matrix = m_matrix;
		entry.m_runs = m_runs;
		entry.m_b123Prefix = m_b123Prefix;
		entry.m_bWordWrap = m_bWordWrap;
		return entry;
	}

	public void clear()
	{
		m_value.clear();
		m_valueFormat[0] = null;
		m_formula = null;
		m_matrix = null;
		m_runs = null;
		m_b123Prefix = false;
		m_bWordWrap = false;
	}

	public boolean isFormula()
	{
		return m_formula != null;
	}

	public CalcFormula getFormula()
	{
		return m_formula;
	}

	public void setFormula(CalcFormula formula)
	{
		m_formula = formula;
	}

	public boolean isMatrix()
	{
		return m_matrix != null;
	}

	public Commands getMatrix()
	{
		return m_matrix;
	}

	public void setMatrix(Commands matrix)
	{
		m_matrix = matrix;
	}

	/**
	 * The plain value entered; empty for a formula or matrix entry.
	 */
	public Value getValue()
	{
		return m_value;
	}

	/**
	 * The value format the entry suggests, or null.
	 */
	public ValueFormat getValueFormat()
	{
		return m_valueFormat[0];
	}

	/**
	 * True when the text was entered with a leading apostrophe.
	 */
	public boolean is123Prefix()
	{
		return m_b123Prefix;
	}

	/**
	 * True when the text holds a line break.
	 */
	public boolean isWordWrap()
	{
		return m_bWordWrap;
	}

	/**
	 * Hands the value and its text runs to the cell. The entry's value is left empty.
	 */
	void moveValue(Cell cell)
	{
		cell.copy(m_value);
		cell.setTextRuns(m_runs);
		m_value.clear();
		m_runs = null;
	}
}
