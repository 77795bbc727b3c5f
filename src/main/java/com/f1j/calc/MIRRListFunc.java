package com.f1j.calc;

/**
 * Modified internal rate of return of the cash flows passed in, one a period. Negative flows are
 * discounted at the finance rate and positive ones at the reinvestment rate; both rates are set
 * before the list is evaluated. Without both a negative and a positive flow the result is error 2.
 */
final class MIRRListFunc extends NumberListArgsFunc {
	double m_nFinanceRate;
	double m_nReinvestRate;

	int m_nCount;
	double m_nFinanceFactor;
	double m_nReinvestFactor;
	double m_nPVNegative;      // negative flows discounted to period 0 at the finance rate
	double m_nPVPositive;      // positive flows discounted to period 0 at the reinvestment rate

	//---------------------------------------------------------------------------
	void init() {
		m_nCount = 0;
		m_nFinanceFactor = 1.0;
		m_nReinvestFactor = 1.0;
		m_nPVNegative = 0.0;
		m_nPVPositive = 0.0;
	}

	//---------------------------------------------------------------------------
	void enumerate(double x) {
		if (x < 0)
			m_nPVNegative += x / m_nFinanceFactor;
		else
			m_nPVPositive += x / m_nReinvestFactor;
		m_nFinanceFactor *= 1.0 + m_nFinanceRate;
		m_nReinvestFactor *= 1.0 + m_nReinvestRate;
		m_nCount++;
	}

	//---------------------------------------------------------------------------
	void finish(Value out) {
		if (m_nPVNegative == 0.0 || m_nPVPositive == 0.0 || m_nCount < 2) {
			out.setError((short)2);
			return;
		}
		// the positive flows' future value at the last period, m_nReinvestFactor having passed it
		double fv = m_nPVPositive * m_nReinvestFactor / (1.0 + m_nReinvestRate);
		double n = m_nCount - 1;
		out.setValue(Math.pow(-fv / m_nPVNegative, 1.0 / n) - 1.0);
	}
}
