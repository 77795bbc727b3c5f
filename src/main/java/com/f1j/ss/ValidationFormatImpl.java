package com.f1j.ss;

import com.f1j.ss.styles.FormatHolder;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBase;
import com.f1j.util.FormatBaseImpl;
import com.f1j.util.OldFormatBaseImpl;

/**
 * The validation rule and its text, as a part of a cell or extended format. The rule is kept as a
 * formula together with the cell it was given for, and is parsed and unparsed relative to that
 * cell.
 */
public abstract class ValidationFormatImpl<T extends ValidationFormatImpl<T, TAPI>, TAPI extends ValidationFormat>
		extends OldFormatBaseImpl<T, TAPI>
{
	/**
	 * Gives the book that parses and unparses the rule.
	 */
	private final FormatHolder m_holder;
	/** null for no rule */
	private CalcFormula m_ruleFormula;
	private int m_nRow;
	private int m_nCol;
	private String m_text;

	protected ValidationFormatImpl(T source, CopyInfo copier)
	{
		super(source, copier);
		m_holder = ((ValidationFormatImpl) source).m_holder;
	}

	public ValidationFormatImpl(FormatHolder formatHolder)
	{
		super(formatHolder);
		m_holder = formatHolder;
	}

	public CalcFormula getRuleFormula()
	{
		return m_ruleFormula;
	}

	public String getRule()
	{
		return unparseRule(m_holder.getBook().getGroup().getBasicLocaleInfo(536870912));
	}

	public String getRuleLocal()
	{
		return unparseRule(m_holder.getBook().getGroup().getBasicLocaleInfo());
	}

	private String unparseRule(BasicLocaleInfo localeInfo)
	{
		BookImpl book = m_holder.getBook();
		return m_ruleFormula == null ? null
			: book.getCalcEngine().unparse(m_ruleFormula, book, null, m_nRow, m_nCol, localeInfo).toString();
	}

	/**
	 * Sets the rule for the cell at row, col; null removes it.
	 */
	public void setRule(CalcFormula formula, int row, int col)
	{
		m_ruleFormula = formula;
		m_nRow = row;
		m_nCol = col;
		setDefineProp(ValidationFormat.eRule, true);
	}

	/**
	 * Parses the rule for the cell at row, col; null or an empty string removes it.
	 */
	public void setRule(String rule, int row, int col) throws F1Exception
	{
		setRule(parseRule(rule, row, col, m_holder.getBook().getGroup().getBasicLocaleInfo(536870912)), row, col);
	}

	public void setRuleLocal(String rule, int row, int col) throws F1Exception
	{
		setRule(parseRule(rule, row, col, m_holder.getBook().getGroup().getBasicLocaleInfo()), row, col);
	}

	private CalcFormula parseRule(String rule, int row, int col, BasicLocaleInfo localeInfo) throws F1Exception
	{
		if (rule == null || rule.length() == 0)
			return null;
		BookImpl book = m_holder.getBook();
		book.getLock();
		try
		{
			return book.getCalcEngine().parse(rule, book, null, row, col, 12288, null, localeInfo);
		}
		finally
		{
			book.releaseLock();
		}
	}

	public String getText()
	{
		return m_text;
	}

	public void setText(String text)
	{
		m_text = text;
		setDefineProp(ValidationFormat.eText, true);
	}

	/**
	 * Takes the rule and text of one more cell: each stays defined only while all cells agree,
	 * unless bForce.
	 */
	public void set(CalcFormula formula, int row, int col, String text, boolean bForce)
	{
		if (checkDefineProp(ValidationFormat.eRule, m_ruleFormula, formula, bForce))
		{
			m_ruleFormula = formula;
			m_nRow = row;
			m_nCol = col;
		}
		if (checkDefineProp(ValidationFormat.eText, m_text, text, bForce))
			m_text = text;
	}

	/**
	 * Takes each part that the other format defines.
	 */
	public void combine(ValidationFormatImpl vfi)
	{
		if (vfi.isDefined(ValidationFormat.eRule))
			setRule(vfi.m_ruleFormula, vfi.m_nRow, vfi.m_nCol);
		if (vfi.isDefined(ValidationFormat.eText))
			setText(vfi.m_text);
	}

	@Override
	public void copy(T source, CopyInfo copier)
	{
		// The formula is shared by reference, not duplicated.
		ValidationFormatImpl src = (ValidationFormatImpl) source;
		m_ruleFormula = src.m_ruleFormula;
		m_nRow = src.m_nRow;
		m_nCol = src.m_nCol;
		m_text = src.m_text;
		super.copy(source, copier);
	}

	@Override
	public boolean equals(T rhs, CopyInfo copier)
	{
		ValidationFormatImpl other = (ValidationFormatImpl) rhs;
		return super.equals(rhs, copier)
			&& (m_ruleFormula == other.m_ruleFormula || m_ruleFormula != null && m_ruleFormula.equals(other.m_ruleFormula))
			&& (m_text == null ? other.m_text == null : m_text.equals(other.m_text));
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() ^ (m_text == null ? 0 : m_text.hashCode());
	}

	@Override
	public void validateProperty(FormatBase.EProperty prop) throws com.f1j.util.InvalidArgumentException
	{
		// Only ValidationFormat properties are accepted.
		if (!(prop instanceof ValidationFormat.EProperty))
			throw new com.f1j.util.InvalidArgumentException();
	}

	public static ValidationFormatImpl<?, ValidationFormat> fromAPI(ValidationFormat formatAPI)
	{
		// Null maps to null; any other object must come from ValidationFormatImpl.API.
		return formatAPI == null ? null : ((ValidationFormatImpl.API) formatAPI).getValidationFormatImpl();
	}

	protected class API extends FormatBaseImpl.API implements ValidationFormat
	{
		ValidationFormatImpl getValidationFormatImpl()
		{
			return ValidationFormatImpl.this;
		}
	}

	public static class Final extends ValidationFormatImpl<Final, ValidationFormat>
	{
		public Final(FormatHolder formatHolder)
		{
			super(formatHolder);
		}

		protected Final(Final source, CopyInfo copier)
		{
			super(source, copier);
		}

		@Override
		public Final newInstance(CopyInfo copier)
		{
			return new Final(this, copier);
		}

		protected ValidationFormat createAPI()
		{
			return new API();
		}
	}
}
