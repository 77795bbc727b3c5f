package com.f1j.calc;

/**
 * INTERCEPT: where the least squares line through the pairs of known y and x crosses the y axis.
 */
class InterceptListArgsFunc extends SlopeListArgsFunc {
    public void evaluate(Evaluator evaluator, Value[] values, int base) {
        super.evaluate(evaluator, values, base);
        if (!m_value1.isError())
            m_value1.setValue(m_nA);
    }
}
