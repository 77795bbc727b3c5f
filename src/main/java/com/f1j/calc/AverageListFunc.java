package com.f1j.calc;

/**
 * Arithmetic mean of the numbers passed in. With no numbers the result is error 2.
 */
final class AverageListFunc extends NumberListArgsFunc {
	int m_nCount;
	double m_nSum;

	//---------------------------------------------------------------------------
	void init() {
		m_nCount = 0;
		m_nSum = 0.0;
	}

	//---------------------------------------------------------------------------
	void enumerate(double x) {
		m_nSum += x;
		m_nCount++;
	}

	//---------------------------------------------------------------------------
	void finish(Value out) {
		if (m_nCount > 0)
			out.setValue(m_nSum / m_nCount);
		else
			out.setError((short)2);
	}
}
