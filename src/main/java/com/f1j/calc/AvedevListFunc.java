package com.f1j.calc;

/**
 * The mean of the absolute deviations from the mean, in two passes over the argument list: the
 * first for the mean, the second for the deviations.
 */
class AvedevListFunc extends NumberListArgsFunc {
    int m_nCount;
    double m_nSum;
    double m_nMean;
    boolean m_bPass2;

    public void evaluate(Evaluator evaluator, Value[] values, int base, int count) {
        m_bPass2 = false;
        evaluator.evaluateListArgsFunc(this, count, base);
        if (!values[base].isError() && m_bPass2)
            evaluator.evaluateListArgsFunc(this, count, base);
    }

    void init() {
        m_nSum = 0;
        if (!m_bPass2)
            m_nCount = 0;
    }

    void enumerate(double number) {
        if (m_bPass2) {
            m_nSum += Math.abs(number - m_nMean);
        } else {
            m_nSum += number;
            m_nCount++;
        }
    }

    void finish(Value result) {
        if (m_nCount == 0) {
            result.setError((short) 6);
        } else if (m_bPass2) {
            result.setValue(m_nSum / m_nCount);
        } else {
            m_nMean = m_nSum / m_nCount;
            m_bPass2 = true;
        }
    }
}
