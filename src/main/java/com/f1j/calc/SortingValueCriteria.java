/*
 * Holds one database criterion: the column tested, an operator and a SortingValue operand, or a
 * formula evaluated per row. init turns a criterion cell into these. Numbers, logicals and errors
 * mean equality. Text is scanned for a leading operator, then parsed as a number, or else given
 * its own comparator slot in the database and preparsed for wildcards. meetsCriteria tests one
 * data row. A formula's logical result decides the row at once. A number or text result
 * temporarily re-initializes the criterion as if it were a cell, and the finally block restores
 * the formula state afterwards.
 */
package com.f1j.calc;

import com.f1j.ss.CalcFormula;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.filter.DatabaseImpl;
import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.Obj;
import com.f1j.util.StringComparator;
import com.f1j.util.StringParser;

class SortingValueCriteria extends Obj {
	private final DatabaseImpl m_db;
	private final Group m_group;
	/**
	 * One of the e* constants; eEnd when no criterion is set.
	 */
	private short		   m_eOp;
	private short		   m_nCol;
	private SortingValue   m_value;
	private StringParser   m_stringParser;
	private boolean		   m_bHasWildCard;
	private boolean		   m_bHasTrailingWildCard;
	private boolean		   m_bCompareFormattedText;
	/**
	 * Index into the database's comparator array, or -1 when none is assigned.
	 */
	private int			   m_comparatorIndex;

	private Formula		   m_form;
	// saved while a formula criterion is evaluated
	private Formula m_saveForm;
	private short m_saveOp;
	private int m_saveComparatorIndex;

	/**
	 * Row i holds the characters of operator i; two-character operators come first, so "<=" is not
	 * read as "<".
	 */
	private static final short[][] m_criteriaOps = {
		{ '<', '=' },
		{ '>', '=' },
		{ '<', '>' },
		{ '<' },
		{ '=' },
		{ '>' }
	};
	
	protected static final short eEnd = -1;
	protected static final short eLessEqualOp = 0;
	protected static final short eGreaterEqualOp = 1;
	protected static final short eNotEqualOp = 2;
	protected static final short eLessOp = 3;
	protected static final short eEqualOp = 4;
	protected static final short eGreaterOp = 5;
	protected static final short eFormula = 6;
	
	protected static final int kNrOps = 6;
	
	protected static final short eFailAll = 7;
	
	SortingValueCriteria(DatabaseImpl db, Group group) {
		m_db = db;
		m_group = group;
		m_eOp = eEnd;
		m_value = new SortingValue(this);
		m_stringParser = new StringParser(group);
		m_form = null;
		m_saveForm = null;
		m_saveOp = 0;
		m_comparatorIndex = -1;
	}
	
	/**
	 * Comparator index and wildcard flags are left as they are; init resets what it needs.
	 */
	public void clear() {
		m_eOp = eEnd;
		m_value.clear();
		m_stringParser.clear();
		m_form = null;
	}

	protected void init(SheetImpl om, com.f1j.util.Value v, short col, boolean compareFormattedText) {
		boolean done = false;
		
		m_bCompareFormattedText = compareFormattedText;

		// Equality is the default when the text has no operator.
		m_eOp = eEqualOp;
		m_nCol = col;
		m_form = null;
		
		if (v == null) {
			m_value.clear();
		} else if (v.isNumber()) {
			m_value.setValue(v.m_nNumber);
		} else if (v.isLogical()) {
			m_value.setValue(v.m_nNumber != 0.0);
		} else if (v.isError()) {
			m_value.setError((short)v.m_nNumber);
		} else {
			// Text is split into tokens so a leading operator can be clipped off.
			m_stringParser.init(v.m_text); // tokenize for ops
			
			for (short i = 0; i < kNrOps; i++) {
				// The first operator that matches is removed from the parser, and its index
				// becomes the op.
				if (m_stringParser.clipToken(m_criteriaOps[i])) {
					m_eOp = i;
					done = true;
					break;
				}
			}

			// compared as text: Lotus criteria without operator, formatted text compared for equality,
			// or anything that is not a number
			if (om.m_bLotusEvaluation && !done || m_eOp == eEqualOp && m_bCompareFormattedText
					|| !m_value.stringToNumber(om.m_book.getGroup(), m_stringParser, null)) {
				// When the remaining text parses as a number, stringToNumber has already stored it
				// in m_value and this block is skipped.
				DatabaseImpl db = this.getDatabase();
				int num_comparators = db.getNumComparators();
				int num_comparators_used = db.getNumComparatorsUsed();
			
				// Grows the comparator array by one when no free slot is left: with 2 comparators
				// and 2 used, a new array of 3 keeps the first 2 and adds one at index 2.
				if ((num_comparators == 0) || (num_comparators <= num_comparators_used)) {
					StringComparator[] comparators = new StringComparator[num_comparators_used + 1];
					
					// keep the comparators already in use
					if ((num_comparators > 0) && (num_comparators_used >= 0))
						System.arraycopy(db.getComparators(), 0, comparators, 0, num_comparators_used);
					
					comparators[num_comparators_used] = Locale.getStringComparator(null, m_group.getFormatLocale(), m_group.getUILocale());
					db.setComparators(comparators);
				}
					
				// Each text criterion takes the next comparator slot and raises the used count.
				m_comparatorIndex = num_comparators_used;
				db.setNumComparatorsUsed(num_comparators_used + 1);
					
				// The text after the operator becomes the pattern handed to the comparator.
				char[] expression = new char[m_stringParser.getNrCharsLeft()];
				
				if (m_stringParser.getNrCharsLeft() > 0)
					System.arraycopy(m_stringParser.m_chars, m_stringParser.m_nNext, expression, 0, m_stringParser.getNrCharsLeft());

				m_bHasWildCard = db.getComparator(m_comparatorIndex).preparse(expression, expression.length, true);
				// Text given without an operator also matches longer cell text, so "abc" matches
				// "abcdef".
				m_bHasTrailingWildCard = !done;
			
				m_value.setValue(m_stringParser);
			}
		}
	}

	protected void init(SheetImpl om, com.f1j.util.Value v, short col) {
		init(om, v, col, false);
	}
	
	/**
	 * The formula is evaluated for each row in meetsCriteria.
	 */
	protected void init(CalcFormula form, short col) {
		m_eOp = eFormula;
		m_form = (Formula)form;
		m_nCol = col;
		m_bCompareFormattedText = false;
	}
	
	protected void initFailAll() {
		m_eOp = eFailAll;
	}
	
	protected short getColumn() {
		return m_nCol;
	}
	
	protected short getOp() {
		return m_eOp;
	}
	
	protected boolean canCompareFormattedText() {
		return m_bCompareFormattedText;
	}
	
	protected boolean hasWildCard() {
		return m_bHasWildCard;
	}
	
	protected boolean hasTrailingWildCard() {
		return m_bHasTrailingWildCard;
	}
	
	protected int getComparatorIndex() {
		return m_comparatorIndex;
	}

	protected boolean meetsCriteria(int drow, int dcol, SheetImpl destOm) {
		boolean cmp = false;
		
		boolean otherLotus = destOm.m_bLotusEvaluation;
		
		// Cleared so the finally block restores state only when this call replaced it.
		m_saveForm = null;

		try {
			int checkCriteria = 0;

			if (m_eOp == eFormula) {
				RelatedBooks books = (RelatedBooks)destOm.m_book.m_relatedBooks;
				Value theValue = null;

				// during a recalculation the recalc evaluator is used
				if (books.m_bInRecalc) {
					Evaluator ev = books.m_eval;
					
					try {
						// Evaluation is not expected to be interrupted here.
						ev.evaluate(m_form, destOm, drow, dcol);
					} catch (InterruptedException e) {
						assert(false);
					}

					theValue = ev.getPostDecVal();

					theValue.checkValue(ev);
				} else {
					theValue = (Value)destOm.m_book.getCalcEngine().evaluate(m_form, destOm, drow, dcol, true);
				}

				// checkValue decides logical and non-number, non-text results at once; -1
				// continues with the value as operand.
				if ((checkCriteria = checkValue(otherLotus, theValue)) > -1) {
					return checkCriteria != 0;
				}

				// The evaluated number or text becomes the operand; op, formula and comparator
				// slot are saved first, because init overwrites them.
				m_value.copy(theValue);

				m_saveForm = m_form;
				m_saveOp = m_eOp;
				m_saveComparatorIndex = m_comparatorIndex;

				m_comparatorIndex = -1;

				saveDatabase();
				
				init(destOm, this.m_value, this.m_nCol); // re-initialize from the evaluated value
			}
				
			if (m_eOp == eFailAll)
				return false;
					
			// Empty operand text only has meaning with = or <>.
			if (m_value.isText() && m_value.m_text.length() == 0 && m_eOp != eEqualOp && m_eOp != eNotEqualOp) {
				return false;
			}

			com.f1j.util.Value v = destOm.getCell(drow, m_nCol);
				
			// An empty cell passes "<>" with non-empty text, or "=" with empty text.
			if (v == null || v.isEmpty()) {
				if (((m_eOp == eNotEqualOp) && m_value.isText() && m_value.m_text.length() > 0) || ((m_eOp == eEqualOp) && m_value.isText() && m_value.m_text.length() == 0)) {
					return true;
				} else {
					return false;
				}
			} else {
				if (otherLotus) {
					// Lotus compares numbers with text, logicals and errors only with their own type
					switch (v.getType()) {
						case 1:
						case 3:
							if (m_value.getType() != 1 && m_value.getType() != 3) {
								return false;
							}

							break;
						
						case 2:
							if (m_value.getType() != 2) {
								return false;
							}

							break;
						
						case 4:
							if (m_value.getType() != 4) {
								return false;
							}

							break;
					}
				} else if (((int)v.getType()) != ((int)m_value.getType())) {
					// On a type mismatch "<>" passes, formatted-text equality without wildcards
					// goes on to compare, and anything else fails.
					if (m_eOp == eNotEqualOp)
						return true;
					else if (m_value.isText() && m_bCompareFormattedText && !m_bHasWildCard && m_eOp == eEqualOp)
						// formatted text can be matched regardless of the content type
						;
					else
						return false;
				}
					
				// rel is positive when the operand orders after the cell.
				int rel = m_value.compare(v, m_group);
					
				switch (m_eOp) {
					case eLessEqualOp:
						// The cell must be at most the operand: criterion "<=5" with cell 3 gives
						// rel > 0, so it passes.
						cmp = (rel >= 0);

						break;
					
					case eGreaterEqualOp:
						cmp = (rel <= 0);

						break;
					
					case eNotEqualOp:
						cmp = (rel != 0);

						break;
					
					case eLessOp:
						cmp = (rel > 0);

						break;
					
					case eEqualOp:
					case eFormula:
						cmp =  (rel == 0);

						break;
					
					default:
						// The cell must be greater than the operand.
						cmp = (rel < 0);

						break;
				}
			}
		} finally {
			// Runs on every exit, so the next row evaluates the formula again.
			if (m_saveForm != null) {
				m_form = m_saveForm;
				m_eOp = m_saveOp;

				m_saveForm = null;
				m_comparatorIndex = m_saveComparatorIndex;

				restoreDatabase();
			}
		}

		return cmp;
	}

	/**
	 * Returns 1 for TRUE, 0 for FALSE or any other value that is neither number nor text, and -1
	 * to go on comparing.
	 */
	private int checkValue(boolean lotusEvaluation, Value v) {
		if (v.isLogical()) {
			return v.isTrue() ? 1 : 0;
		}

		if (!v.isNumber() && !v.isText()) {
			return 0;
		}

		return -1;
	}
	
	protected DatabaseImpl getDatabase() {
		return m_db;
	}

	/**
	 * Empty hooks called around the temporary re-initialization in meetsCriteria.
	 */
	protected void saveDatabase() { };
	
	protected void restoreDatabase() { };
}
