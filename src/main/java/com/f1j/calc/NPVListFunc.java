package com.f1j.calc;

/**
 * Net present value of the cash flows passed in, one a period, the first one discounted by one
 * period. m_nRate holds 1 plus the rate and is set before the list is evaluated.
 */
final class NPVListFunc extends NumberListArgsFunc {
	double m_nRate;
	double m_nFactor;
	double m_nNPV;
	private Value m_save;

	//---------------------------------------------------------------------------
	void init() {
		m_nFactor = 1.0;
		m_nNPV = 0.0;
	}

	//---------------------------------------------------------------------------
	void enumerate(double x) {
		m_nFactor *= m_nRate;
		m_nNPV += x / m_nFactor;
	}

	//---------------------------------------------------------------------------
	void finish(Value out) {
		out.setValue(m_nNPV);
	}

	//---------------------------------------------------------------------------
	/**
	 * The net present value at the given rate of the cash flows in count arguments from
	 * values[base]. The arguments are left as they are, so this can be called again with another
	 * rate; an error in them gives NaN.
	 */
	double npv(Evaluator eva, Value[] values, int base, int count, double rate) {
		Value result = values[base];
		if (m_save == null)
			m_save = new Value(eva, eva.m_calcEngine.m_group);
		m_save.copy(result);
		m_nRate = 1.0 + rate;
		eva.evaluateListArgsFunc(this, count, base);
		double npv = result.isNumber() ? result.m_nNumber : Double.NaN;
		result.copy(m_save);
		return npv;
	}
}
