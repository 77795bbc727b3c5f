package com.f1j.calc;

/**
 * FORECAST: the y at x of the least squares line through the pairs of known y and x.
 */
class ForecastListArgsFunc extends SlopeListArgsFunc {
    public void evaluate(Evaluator evaluator, Value[] values, int base) {
        Value x = values[base];
        if (!x.checkNumber(evaluator)) {
            evaluator.pop(3, base);
            return;
        }
        double nX = x.m_nNumber;
        super.evaluate(evaluator, values, base + 1);
        if (m_value1.isError())
            x.copy(m_value1);
        else
            x.setValue(m_nA + m_nB * nX);
    }
}
