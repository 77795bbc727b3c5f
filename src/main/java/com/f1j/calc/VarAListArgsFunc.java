/*
 * Computes the sample variance of the values it is given, counting text and logicals. Values are
 * fed through enumerate after init. finish turns the running count, sum and sum of squares into
 * (n·Σx² − (Σx)²) / (n·(n−1)), or sets an error.
 */
package com.f1j.calc;

import com.f1j.util.Group;

class VarAListArgsFunc extends ListArgsFunc {
	public void evaluate(Evaluator evaluator, Value[] args, int nrArgs, int calcID) {
		evaluator.evaluateListArgsFunc(this, calcID, nrArgs, true);
	}
	void init() {
		m_nSumX = 0;
		m_nSumX2 = 0;
		m_nCount = 0;
		m_nError = 0;
	}

	/**
	 * For direct arguments, text and logicals must convert to numbers, an empty value counts as 0,
	 * and only the first error code is kept.
	 */
	void enumerate(Evaluator evaluator, Value value) {
		if (! value.isNumber()) {
			if (value.isText() || value.isLogical()) {
				if (! value.checkNumber(evaluator)) {
					// Value did not convert to a number, just return.
					if (m_nError == 0)
						m_nError = (short)value.m_nNumber;
					return;
				}
			} else if (value.isError()) {
				// remember only the first error
				if (m_nError == 0)
					m_nError = (short)value.m_nNumber;
				return;
			} else if (value.isEmpty()){
				value.m_nNumber = 0;
			} else {
				// any other value is ignored
				return;
			}
		}

		m_nSumX += value.m_nNumber;
		m_nSumX2 += value.m_nNumber * value.m_nNumber;
		m_nCount++;
	}

	/**
	 * For range cells, text is counted but adds 0, TRUE adds 1 and FALSE adds 0.
	 */
	void enumerate(Group groupForNumFormat, com.f1j.util.Value range) {

		if (range.isNumber()) {
			m_nSumX		+= range.m_nNumber;
			m_nSumX2	+= range.m_nNumber * range.m_nNumber;
			m_nCount++;
		} else if (range.isText()) {
			m_nCount++;					// text counts as zero
		} else if (range.isLogical()) {
			if (range.isTrue(groupForNumFormat,true)) {
				m_nSumX   += 1.0;
				m_nSumX2  += 1.0;
			}
			m_nCount++;
		} else if (range.isError() && m_nError == 0) {
			m_nError = (short) range.m_nNumber;
		}
	}

	void finish(Value value) {
		// A value that is already an error is left as it is.
		if (! value.isError()) {
			if (m_nError != 0) {
				value.setError(m_nError);
			} else if (m_nCount <= 1) {
				value.setError((short) 2);
			} else {
				value.setValue((m_nCount * m_nSumX2 - m_nSumX * m_nSumX) /
							   ((double)m_nCount * (m_nCount - 1)));
			}
		}

	}

	double m_nSumX, m_nSumX2;
	int m_nCount;
	short m_nError;
}
