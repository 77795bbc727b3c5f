package com.f1j.calc;

/**
 * Largest of the numbers passed in. With no numbers the result is 0.
 */
final class MaxListFunc extends NumberListArgsFunc {
	boolean m_bGotOne;
	double m_nMax;

	//---------------------------------------------------------------------------
	void init() {
		m_bGotOne = false;
		m_nMax = 0.0;
	}

	//---------------------------------------------------------------------------
	void enumerate(double x) {
		if (!m_bGotOne || x > m_nMax)
			m_nMax = x;
		m_bGotOne = true;
	}

	//---------------------------------------------------------------------------
	void finish(Value out) {
		out.setValue(m_nMax);
	}
}
