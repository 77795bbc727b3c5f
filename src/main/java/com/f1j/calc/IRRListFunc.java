package com.f1j.calc;

/**
 * Internal rate of return of the cash flows passed in, one a period: the rate at which their net
 * present value is 0, found by Newton's method from m_nGuess. Without a root within 50 steps the
 * result is error 6.
 */
final class IRRListFunc extends NumberListArgsFunc {
	double m_nGuess = 0.1;

	int m_nCount;
	double[] m_flows = new double[16];

	//---------------------------------------------------------------------------
	void init() {
		m_nCount = 0;
	}

	//---------------------------------------------------------------------------
	void enumerate(double x) {
		if (m_nCount == m_flows.length) {
			double[] flows = new double[m_nCount * 2];
			System.arraycopy(m_flows, 0, flows, 0, m_nCount);
			m_flows = flows;
		}
		m_flows[m_nCount++] = x;
	}

	//---------------------------------------------------------------------------
	void finish(Value out) {
		double rate = m_nGuess;
		for (int iter = 0; iter < 50 && rate > -1.0; iter++) {
			double npv = 0.0, dnpv = 0.0, factor = 1.0;
			for (int i = 0; i < m_nCount; i++) {
				npv += m_flows[i] / factor;
				dnpv -= i * m_flows[i] / (factor * (1.0 + rate));
				factor *= 1.0 + rate;
			}
			if (dnpv == 0.0)
				break;
			double next = rate - npv / dnpv;
			if (Math.abs(next - rate) < 1e-10) {
				out.setValue(next);
				return;
			}
			rate = next;
		}
		out.setError((short)6);
	}
}
