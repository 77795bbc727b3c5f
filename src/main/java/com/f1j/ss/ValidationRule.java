package com.f1j.ss;

import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.Const;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.Reader;
import com.f1j.util.SharedIndexObj;

/**
 * A cell validation rule: a formula that an entry must satisfy and the text shown when it does
 * not. The book keeps its rules in m_validationRules; formats refer to them by index.
 */
public class ValidationRule extends SharedIndexObj {
	/**
	 * Stored relative to the cell at row 0, column 0; null for no rule.
	 */
	public CalcFormula m_formula;
	public String m_text;

	public ValidationRule() {
	}

	public CalcFormula getFormula() {
		return m_formula;
	}

	public String getText() {
		return m_text;
	}

	/**
	 * Returns the rule as text, for the cell at row and col; null for no rule.
	 */
	public String getRule(BookImpl book, int row, int col, BasicLocaleInfo localeInfo) {
		return m_formula == null ? null
			: book.getCalcEngine().unparse(m_formula, book, null, row, col, localeInfo).toString();
	}

	public static ValidationRule fromRWValidationRule(RWValidationRule rwValidationRule) {
		// Only works for wrappers made by getRWValidationRule.
		return ((RWValidationRuleImpl) rwValidationRule).getValidationRule();
	}

	public RWValidationRule getRWValidationRule(RWBase rwBase) {
		return new RWValidationRuleImpl(rwBase);
	}

	public RWValidationRule getRWValidationRule(Reader reader) {
		return new RWValidationRuleImpl(reader);
	}

	protected Mutable sharedNewInstance(com.f1j.util.CopyInfo dstInfo) {
		return new ValidationRule();
	}

	protected void sharedCopy(Const src, com.f1j.util.CopyInfo dstInfo) {
		ValidationRule rule = (ValidationRule) src;
		m_text = rule.m_text;
		m_formula = rule.m_formula != null ? rule.m_formula.clone((CopyInfo) dstInfo) : null;
	}

	/**
	 * Equality test only: 0 when text and formula are the same, else 1.
	 */
	public int compare(Const obj) {
		ValidationRule rule = (ValidationRule) obj;
		boolean bSameText = m_text == null ? rule.m_text == null : m_text.equals(rule.m_text);
		boolean bSameFormula = m_formula == null ? rule.m_formula == null : m_formula.equals(rule.m_formula);
		return bSameText && bSameFormula ? 0 : 1;
	}

	private class RWValidationRuleImpl extends RWBase implements RWValidationRule {
		RWValidationRuleImpl(RWBase rwBase) {
			super(rwBase);
		}

		RWValidationRuleImpl(Reader reader) {
			super(reader);
		}

		/**
		 * The rule's index among the book's rules, which the writer numbers in their order.
		 */
		public int getIndex() {
			return getLegacyNewIndex();
		}

		private ValidationRule getValidationRule() {
			return ValidationRule.this;
		}

		public void setFormula(RWFormula formula) {
			m_formula = formula == null ? null : ((RWFormulaImpl) formula).getFormula();
		}

		public RWFormula getFormula(RWBook book) {
			if (m_formula == null) {
				return null;
			}
			return new RWFormulaImpl(BookImpl.fromRWBook(book).getCalcEngine(), m_formula, this);
		}

		public void setMessage(String message) {
			m_text = message;
		}

		public String getMessage() {
			return m_text;
		}

		public boolean isBlank() {
			return m_formula == null && (m_text == null || m_text.length() == 0);
		}
	}
}
