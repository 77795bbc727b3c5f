/*
 * Finds the k-th smallest number in a list, or, when the rank argument is an array, the k-th
 * smallest value for each rank in it. evaluate validates the ranks, records the largest one in
 * m_maxIndex, then hands the first argument to the evaluator, which drives init and enumerate once
 * per number. When m_maxIndex is at most useSortInstead, enumerate keeps only the smallest
 * m_maxIndex values in sorted order. Otherwise it appends every number to a growing row, which
 * evaluate shell-sorts. evaluate then reads each answer at index rank-1 of row 0 of m_val.
 */
package com.f1j.calc;

import com.f1j.util.ValueArray;

class SmallListFunc extends NumberListArgsFunc {
	public void evaluate(Evaluator eval, Value[] args, int base) {
		m_val = args[base];
		m_val2 = args[base + 1];
		boolean fRanks = false;

		// A scalar rank must pass the integer check; if it fails, the arguments are popped and the
		// result is left to that check.
		if (!m_val2.isROArray() && !m_val2.isRWArray()) {
			if (!m_val2.checkInt(eval)) {
				eval.pop(2, base);
				return;
			}
		} else {
			fRanks = true;
		}
		// The largest requested rank decides both the buffer size and whether insertion or sorting
		// is used.
		m_maxIndex = 0;
		ValueArray ranks = null;

		if (fRanks) {
			if (m_val2.isROArray()) {
				// A read-only rank array is copied into a separate writable array, because the
				// ranks are later overwritten in place with their results.
				if (m_val2.m_roArray == m_val2.m_rwArray
						|| m_val2.m_rwArray == null) {
					m_val2.m_rwArray = new ValueArray();
				}

				m_val2.m_rwArray.copy(m_val2.m_roArray);
			}

			ranks = m_val2.m_rwArray;

			for (int row = 0; row < ranks.getRowCount(); row++) {
				for (int col = 0; col < ranks.getColCount(); col++) {
					com.f1j.util.Value elem = ranks.getValue(row, col);

					// A rank that is not a number turns the result into the error held in that
					// element.
					if (!elem.checkNumber(eval.m_sheet.getBook().getGroup())) {
						m_val.setError((short) elem.m_nNumber);
						return;
					}

					// Ranks below 1 or above Integer.MAX_VALUE fail with error 6.
					if (elem.m_nNumber < 1 || elem.m_nNumber > Integer.MAX_VALUE) {
						m_val.setError((short) 6);
						return;
					}

					// Fractional ranks are truncated, so 2.7 becomes rank 2.
					elem.m_nNumber = (int) (elem.m_nNumber);

					if (elem.m_nNumber > m_maxIndex) {
						m_maxIndex = (int) (elem.m_nNumber);
					}
				}
			}
		} else {
			// A scalar rank is truncated the same way, and zero or negative gives error 6.
			m_maxIndex = (int) (m_val2.m_nNumber);

			if (m_maxIndex <= 0) {
				m_val.setError((short) 6);
				return;
			}
		}

		// Reuses the capacity of an existing writable row; 0 makes the first appended number
		// allocate one.
		m_nVectorSize = m_val.isRWArray() ? m_val.m_rwArray.getAllocedColLength(0) : 0;
		eval.evaluateListArgsFunc(this, 1, base);

		if (m_val.isError()) {
			return;
		}

		// There must be at least as many numbers as the largest rank; three numbers with rank 5
		// gives error 6.
		if (m_nCount < m_maxIndex) {
			m_val.setError((short) 6);
			return;
		}

		// In insertion mode the row is already in order, so only the append mode needs this sort.
		if (m_maxIndex > useSortInstead)
			shellSort(m_val.m_rwArray.getRow(0), m_nCount, false);

		if (fRanks) {
			for (int row = 0; row < ranks.getRowCount(); row++) {
				for (int col = 0; col < ranks.getColCount(); col++) {
					com.f1j.util.Value elem = ranks.getValue(row, col);

					// Each rank is replaced by the value at position rank-1, so rank 2 reads index
					// 1, the second smallest.
					elem.setValue(m_val.m_rwArray.getValue(0,
							(int) (elem.m_nNumber) - 1).m_nNumber);
				}
			}

			// The result becomes an array with the same shape as the rank argument.
			m_val.makeRWArray();
			m_val.m_rwArray.copy(ranks);
		} else {
			m_val.setValue(m_val.m_rwArray.getValue(0, m_maxIndex - 1).m_nNumber);
		}
	}

	/**
	 * Row 0 of the insertion buffer, cached when the first number arrives.
	 */
	com.f1j.util.Value[] m_row = null;
	Value m_val;
	Value m_val2;
	int m_nCount;
	int m_nVectorSize;
	int m_maxIndex;

	// up to this many smallest values are kept by insertion, above it the list is sorted
	static final int useSortInstead = 10;
	
	@Override
	void init() {
		m_nCount = 0;
	}
	
	@Override
	void enumerate(double n) {
		// Insertion mode: m_row keeps the smallest values seen so far in ascending order, at most
		// m_maxIndex of them.
		if (m_maxIndex <= useSortInstead) {
			if (++m_nCount == 1) {
				m_val.makeRWArray(1, m_maxIndex);
				m_row = m_val.m_rwArray.getRow(0);
				m_row[m_nCount - 1].setValue(n);
			} else if ((m_nCount <= m_maxIndex) || (n < m_row[m_maxIndex - 1].m_nNumber)) {
				// Writes into the next free slot, or overwrites the current largest once the
				// buffer is full. With m_maxIndex 3, row [1,4,6] and n=2: slot 2 becomes 2, giving
				// [1,4,2], and a swap at index 1 gives [1,2,4].
				int last = (m_nCount <= m_maxIndex) ? m_nCount - 1 : m_maxIndex - 1;
				int i = last - 1;

				m_row[last].setValue(n);

				// The strict comparison stops at equal values, so equal numbers stay in arrival
				// order.
				while ((i >= 0) && (n < m_row[i].m_nNumber)) {
					com.f1j.util.Value exch = m_row[i];

					m_row[i] = m_row[i + 1];
					m_row[i + 1] = exch;
					i--;
				}
			}
		} else {
			if (++m_nCount > m_nVectorSize) {
				if (m_nVectorSize == 0)
					m_val.makeRWArray();
				
				// Grows to about 9/8 of the count, rounded up in steps of 8: count 1 gives 9,
				// count 10 gives 18.
				int size = 9 * ((m_nCount + 7) / 8);
				
				// Growth beyond the count is capped at 1024 slots.
				if (size - m_nCount > 1024)
					size = m_nCount + 1024;
				
				m_val.m_rwArray.setSize(1, size);
				m_nVectorSize = m_val.m_rwArray.getColCount();

				// If the row could not reach the needed size, this number is dropped and the count
				// rolled back.
				if (m_nCount > m_nVectorSize) {
					--m_nCount;
					return;
				}
			}

			if (m_nCount > 0) {
				// Extends the used length to the count before storing n in the last slot.
				m_val.m_rwArray.fastSetSize(1, m_nCount);
				m_val.m_rwArray.getValue(0, m_nCount - 1).setValue(n);
			}
		}
	}
	
	/**
	 * Nothing is done here; evaluate reads the results after enumeration.
	 */
	@Override
	void finish(Value ret) {

	}
}
