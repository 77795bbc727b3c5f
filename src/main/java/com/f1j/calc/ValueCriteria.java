/*
 * Holds one comparison criterion, such as ">=10", and tests values against it. init splits a
 * number, logical or text criterion into an operator and an operand. meetsCriteria then compares a
 * value with that operand under the operator. Both methods share m_value and m_eOp, so init must
 * run before any test.
 */
package com.f1j.calc;

import com.f1j.util.Group;
import com.f1j.util.StringParser;

class ValueCriteria {
	public void clear() {
		m_value.clear();
		m_stringParser.clear();
	}

	ValueCriteria(Group group) {
		m_stringParser = new StringParser(group);
		m_group = group;
	}
	void init(com.f1j.util.Value val1) {
		assert val1.isNumber() || val1.isText() || val1.isLogical(); // emptyValue not allowed here

		m_eOp = eEqualOp; // default when no operator prefix is found
		if (val1.isNumber()) {
			m_value.setValue(val1.m_nNumber);
		} else if (val1.isLogical()) {
			m_value.setValue(val1.getLogical());
		} else {
			int iOp;
			m_stringParser.init(val1.m_text);
			// Two-character operators are tried before one-character ones, so "<=5" is read as <=
			// and 5, not < and "=5". A criterion like "abc" matches no prefix and stays an
			// equality test against the text abc.
			for (iOp = 0; iOp < kNrOps; ++iOp) {
				if (m_stringParser.clipToken(m_criteriaOps[iOp])) {
					m_eOp = (short)iOp;
					break;
				}
			}
			// Whatever follows the operator becomes a number if it parses; for example, ">=10"
			// gives 10. A bare "<" leaves an empty operand, and any other remainder is kept as
			// text.
			if (!m_value.stringToNumber(m_group, m_stringParser, null)) {
				if (m_value.m_text == null && m_stringParser.getNrCharsLeft()==0) { // this was an operator and nothing else
					m_value.setEmpty();
				} else {
					m_value.setValue(m_stringParser);
				}
			}
		}
	}

	boolean meetsCriteria(com.f1j.util.Value val2, boolean bStrictTypes) {
		byte byteSave;
		boolean bReturn = false;
		// Values of a different type than the criteria only match a not-equal criteria;
		// in strict mode only text against a numeric criteria matches.
		if (val2.isEmpty()) return (false);

		byteSave = val2.m_eType;
		try {
			if (m_value.isNumber()) {
				// Converting may change val2's type, which is why the type is saved here and
				// restored in the finally block.
				val2.checkNumber(m_group);
			}
			if (val2.m_eType == m_value.m_eType) {
				int nDiff;

				nDiff = val2.compare(m_group, m_value);

				switch (m_eOp) {
					case eLessOp:
						bReturn = (nDiff < 0);
						break;
					case eLessEqualOp:
						bReturn = (nDiff <= 0);
						break;
					default:
						// Greater is handled by the default branch, and the assert checks that no
						// other operator arrives there.
						assert m_eOp == eGreaterOp;
						bReturn = (nDiff > 0);
						break;
					case eGreaterEqualOp:
						bReturn = (nDiff >= 0);
						break;
					case eEqualOp:
						bReturn = (nDiff == 0);
						break;
					case eNotEqualOp:
						bReturn = (nDiff != 0);
						break;
				}
			} else if (bStrictTypes) {
				bReturn = m_eOp == eNotEqualOp && m_value.m_eType == 1 && byteSave == 2;
			} else {
				bReturn = m_eOp == eNotEqualOp;
			}
		} finally {
			val2.m_eType = byteSave;
		}

		return bReturn;
	}

	short m_eOp;
	com.f1j.util.Value m_value = new com.f1j.util.Value();
	StringParser m_stringParser;
	Group m_group;

	static final short[][] m_criteriaOps = {{'<', '='}, {'>', '='},
			{'<', '>'}, {'<'}, {'='}, {'>'}};

	static final short eLessEqualOp = 0, eGreaterEqualOp = 1, eNotEqualOp = 2,
			eLessOp = 3, eEqualOp = 4, eGreaterOp = 5;
	static final int kNrOps = 6;
}
