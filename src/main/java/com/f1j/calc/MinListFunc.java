package com.f1j.calc;

/**
 * Smallest of the numbers passed in. With no numbers the result is 0.
 */
final class MinListFunc extends NumberListArgsFunc {
	boolean m_bGotOne;
	double m_nMin;

	//---------------------------------------------------------------------------
	void init() {
		m_bGotOne = false;
		m_nMin = 0.0;
	}

	//---------------------------------------------------------------------------
	void enumerate(double x) {
		if (!m_bGotOne || x < m_nMin)
			m_nMin = x;
		m_bGotOne = true;
	}

	//---------------------------------------------------------------------------
	void finish(Value out) {
		out.setValue(m_nMin);
	}
}
