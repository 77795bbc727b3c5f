/*
 * Sums the square of each number the base class passes to enumerate; finish writes the total, so
 * no numbers give 0.
 */
package com.f1j.calc;

final class SumSqListFunc extends NumberListArgsFunc {
	double m_nSumSq;

	//---------------------------------------------------------------------------
	void init() {
		m_nSumSq = 0.0;
	}

	//---------------------------------------------------------------------------
	void enumerate(double x) {
		m_nSumSq += x*x;
	}

	//---------------------------------------------------------------------------
	void finish(Value out) {
		out.setValue(m_nSumSq);
	}
}
