package com.f1j.calc;

/**
 * The excess kurtosis of a sample, in two passes over the argument list: count, sum and sum of
 * squares first, then the fourth powers of the standardized deviations.
 */
class KurtListFunc extends NumberListArgsFunc {
    int m_nCount;
    double m_nSumX;
    double m_nSumX2;
    double m_nSum4;
    double m_nMean;
    double m_nStd;
    boolean m_bPass2;

    public void evaluate(Evaluator evaluator, Value[] values, int base, int count) {
        m_bPass2 = false;
        evaluator.evaluateListArgsFunc(this, count, base);
        if (!values[base].isError() && m_bPass2)
            evaluator.evaluateListArgsFunc(this, count, base);
    }

    void init() {
        if (!m_bPass2) {
            m_nCount = 0;
            m_nSumX = 0;
            m_nSumX2 = 0;
        }
        m_nSum4 = 0;
    }

    void enumerate(double number) {
        if (m_bPass2) {
            double z = (number - m_nMean) / m_nStd;
            m_nSum4 += z * z * z * z;
        } else {
            m_nSumX += number;
            m_nSumX2 += number * number;
            m_nCount++;
        }
    }

    void finish(Value result) {
        double n = m_nCount;
        if (!m_bPass2) {
            // fewer than four values, or values that are all equal, have no kurtosis
            m_nMean = m_nSumX / n;
            m_nStd = Math.sqrt((n * m_nSumX2 - m_nSumX * m_nSumX) / (n * (n - 1)));
            if (m_nCount < 4 || !(m_nStd > 0))
                result.setError((short) 2);
            else
                m_bPass2 = true;
        } else {
            result.setValue(n * (n + 1) / ((n - 1) * (n - 2) * (n - 3)) * m_nSum4
                    - 3 * (n - 1) * (n - 1) / ((n - 2) * (n - 3)));
        }
    }
}
