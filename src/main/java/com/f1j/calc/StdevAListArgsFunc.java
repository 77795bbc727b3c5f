/*
 * Computes a sample standard deviation in which text and logicals count as values. Each enumerate
 * overload adds its value to running sums of x and x², increments the count and keeps the first
 * error seen. finish then applies sqrt((nΣx² − (Σx)²) / (n(n−1))).
 */
package com.f1j.calc;

import com.f1j.util.Group;

class StdevAListArgsFunc extends ListArgsFunc {
	public void evaluate(Evaluator eval, Value[] args, int base, int count) {
		eval.evaluateListArgsFunc(this, count, base, true);
	}

	double m_nSumX;
	double m_nSumX2;
	int m_nCount;
	short m_nError;
	
	void init() {
		m_nSumX = 0;
		m_nSumX2 = 0;
		m_nCount = 0;
		m_nError = 0;
	}
	
	/**
	 * Direct arguments: text and logicals are converted to numbers, failures record an error, and
	 * an empty value counts as 0.
	 */
	void enumerate(Evaluator eval, Value v) {
		if (!v.isNumber())
			if (v.isText() || v.isLogical()) {
				if (!v.checkNumber(eval)) {
					if (m_nError == 0)
						m_nError = (short)v.m_nNumber;

					return;
				}
			} else if (v.isError()) {
				if (m_nError == 0)
					m_nError = (short)v.m_nNumber;

				return;
			} else if (!v.isEmpty())
				return;
			else
				v.m_nNumber = 0;

		m_nSumX += v.m_nNumber;
		m_nSumX2 += v.m_nNumber * v.m_nNumber;
		m_nCount++;
	}

	/**
	 * Referenced values: text counts as 0 and TRUE as 1, though both raise the count.
	 */
	void enumerate(Group group, com.f1j.util.Value v) {
		if (v.isNumber()) {
			m_nSumX += v.m_nNumber;
			m_nSumX2 += v.m_nNumber * v.m_nNumber;
			m_nCount++;
		} else if (v.isText()) {
			m_nCount++;
		} else if (v.isLogical()) {
			if (v.isTrue(group, true)) {
				m_nSumX += 1.0;
				m_nSumX2 += 1.0;
			}

			m_nCount++;
		} else if (v.isError() && m_nError == 0)
			m_nError = (short)v.m_nNumber;
	}

	/**
	 * An earlier error or a count below 2 gives an error; for 1, 2 and 3 the sums are Σx=6 and
	 * Σx²=14, so (42−36)/(3·2)=1 and the result is 1.
	 */
	void finish(Value ret) {
		if (!ret.isError())
			if (m_nError != 0)
				ret.setError(m_nError);
			else if (m_nCount <= 1)
				ret.setError((short)2);
			else
				ret.setValue(java.lang.Math.sqrt((m_nCount * m_nSumX2 - m_nSumX * m_nSumX) / ((double)m_nCount * (m_nCount - 1))));
	}
}
