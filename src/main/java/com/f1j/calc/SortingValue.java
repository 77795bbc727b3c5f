/*
 * Serves as the operand of a database criterion, comparing itself against a cell value. compare
 * returns a positive result when this operand orders after the cell, a negative one when before,
 * and 0 when they are equal or match. Text goes either through the criteria's string comparator,
 * using the slot that the criteria prepared, or through compareWild, which does pattern matching.
 * In that matching '?' stands for one character, '*' for any run of characters and '~' escapes the
 * next character.
 */
package com.f1j.calc;

import com.f1j.util.CharBuffer;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Group;
import com.f1j.util.StringComparator;
import com.f1j.util.WeightTable;

class SortingValue extends com.f1j.util.Value {
	private SortingValueCriteria m_crit;
	
	SortingValue(SortingValueCriteria c) {
		m_crit = c;
	}
	
	SortingValue(com.f1j.util.Value v) {
		copy(v);
	}

	/**
	 * Compares this criteria value with the given value.
	 * Text is compared with the criteria's comparator or, if the criteria
	 * has wild cards, with the wild card matching.
	 */
	protected int compare(com.f1j.util.Value rhs, Group group) {
		if (isNumber()) {
			// Numbers are compared by value alone; callers check that the types agree before
			// calling.
			return com.f1j.math.Math.compare(m_nNumber, rhs.m_nNumber);
		}

		if (isText()) {
			CharBuffer rhsText = null;

			// With formatted comparison the cell's displayed text is used, so numbers can be
			// matched as text.
			if (m_crit.canCompareFormattedText()) {
				FormatBuffer fb = new FormatBuffer();

				rhs.getFormattedText(fb, group);
				rhsText = fb;
			} else {
				rhsText = rhs.m_text;
			}

			if (m_crit.hasWildCard() || m_crit.hasTrailingWildCard()) {
				return compareWild(m_text, rhsText, 0, 0, group, m_crit.hasTrailingWildCard());
			} else {
				StringComparator comp = m_crit.getDatabase().getComparator(m_crit.getComparatorIndex());

				// compareToPreparsed is given the cell text, so its sign is flipped to keep the
				// meaning of this operand against rhs.
				return -1 * comp.compareToPreparsed(rhsText.getChars(), rhsText.getLength(), true);
			}
		}

		if (isLogical() || isError()) {
			// Logicals and errors are ordered by their stored number.
			if (m_nNumber < rhs.m_nNumber) {
				return -1;
			} else if (m_nNumber > rhs.m_nNumber) {
				return 1;
			} else {
				return 0;
			}
		}

		// Other types count as equal.
		return 0;
	}

	/**
	 * Matches pattern lhsBuf from lhsPos against rhsBuf from rhsPos by weight-table character
	 * weights; trailingWild lets the text go on after the pattern ends, so "ab" then matches
	 * "abc".
	 */
	private int compareWild(CharBuffer lhsBuf, CharBuffer rhsBuf, int lhsPos, int rhsPos, Group group, boolean trailingWild) {
		boolean bWildAllowed = true;
		
		WeightTable wt = group.getWeightTable();

		int currLhsWeight = 0;
		int const1 = 0;
		int const2 = 0;
		int cmpMask = WeightTable.getCompareMask(true, false);
		int lengthLhs = lhsBuf.length();
		int lengthRhs = rhsBuf.length();
		
		// Two empty strings are equal, and an empty side orders first.
		if (lengthLhs == 0)
			return (lengthRhs == 0) ? 0 : -1;
		else if (lengthRhs == 0)
			return 1;

		do {
			const1 = wt.getCompareWeight(lhsBuf.charAt(lhsPos)) & cmpMask;
			const2 = wt.getCompareWeight(rhsBuf.charAt(rhsPos)) & cmpMask;
			
			currLhsWeight = (char)(const1);

			// '~' before '?' or '*' is skipped, and clearing bWildAllowed makes that next
			// character match only literally.
			if ((currLhsWeight == '~') && (lhsPos < lengthLhs - 1) && ((lhsBuf.charAt(lhsPos + 1) == '?') || (lhsBuf.charAt(lhsPos + 1) == '*'))) {
				lhsPos++;

				bWildAllowed = false;
			} else if ((currLhsWeight == '~') && (lhsPos < lengthLhs - 1) && ((lhsBuf.charAt(lhsPos + 1) != '?') && (lhsBuf.charAt(lhsPos + 1) != '*') && (lhsBuf.charAt(lhsPos + 1) != '~'))) {
				lhsPos++;
			} else if ((currLhsWeight == '?') && bWildAllowed) {
				++lhsPos;
				++rhsPos;
			} else if ((currLhsWeight == '*') && bWildAllowed) {
				int nextLhsWeight;

				// '?' right after '*' each take one text character first.
				while ((lhsPos < lengthLhs - 1) && (lhsBuf.charAt(lhsPos + 1) == '?') && (rhsPos < lengthRhs)) {
					lhsPos++;
					rhsPos++;
				}

				// A '*' that ends the pattern matches the rest of the text.
				if (lhsPos == lengthLhs - 1)
					return 0;

				nextLhsWeight = wt.getCompareWeight(lhsBuf.charAt(lhsPos + 1)) & cmpMask;
				
				// Tries each text position where the next pattern character could start, recursing
				// on the rest of the pattern; the first full match succeeds, and if none matches
				// the result is 1.
				while (rhsPos < lengthRhs) {
					if (((nextLhsWeight == (wt.getCompareWeight(rhsBuf.charAt(rhsPos)) & cmpMask)) || (lhsBuf.charAt(lhsPos + 1) == '~')) && (compareWild(lhsBuf, rhsBuf, lhsPos + 1, rhsPos, group, trailingWild) == 0)) // recurse to next position in pattern
						return 0;

					rhsPos++;
				}

				return 1;
			} else if (const1 != const2) {
				// A literal mismatch is ordered by masked weight.
				if (const1 > const2)
					return 1;
				else
					return -1;
			} else {
				// "~~" in the pattern matches a single '~' in the text, so the second tilde is
				// skipped as well.
				if ((currLhsWeight == '~') && (lhsPos < lengthLhs - 1) && (lhsBuf.charAt(lhsPos + 1) == '~'))
					lhsPos++;

				++lhsPos;
				++rhsPos;

				bWildAllowed = true;
			}
		} while ((lhsPos != lengthLhs) && (rhsPos != lengthRhs));

		// Pattern used up: a match if the text is also used up or trailing text is allowed;
		// otherwise the pattern orders first. "a?c" against "abc" returns 0 here.
		if ((lhsPos == lengthLhs)) {
			if ((rhsPos == lengthRhs) || trailingWild)
				return 0;
			else
				return -1;
		}

		// lhs has character left, rhs is out.
		
		if ((lhsPos == lengthLhs - 1) && ((char)(wt.getCompareWeight(lhsBuf.charAt(lhsPos)) & cmpMask) == '*') && bWildAllowed)
			// lhs last character is '*' matching any number of rhs characters
			return 0;
		else
			return 1;
	}
}
