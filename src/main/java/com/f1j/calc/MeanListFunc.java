package com.f1j.calc;

/**
 * The geometric (GEOMEAN) or the harmonic (HARMEAN) mean of positive numbers; a number that
 * isn't positive, or none at all, gives error 6.
 */
class MeanListFunc extends NumberListArgsFunc {
    final boolean m_bGeometric;
    int m_nCount;
    double m_nSum;
    boolean m_bNotPositive;

    MeanListFunc(boolean bGeometric) {
        m_bGeometric = bGeometric;
    }

    void init() {
        m_nCount = 0;
        m_nSum = 0;
        m_bNotPositive = false;
    }

    void enumerate(double number) {
        if (number <= 0)
            m_bNotPositive = true;
        else
            m_nSum += m_bGeometric ? Math.log(number) : 1 / number;
        m_nCount++;
    }

    void finish(Value result) {
        if (m_nCount == 0 || m_bNotPositive)
            result.setError((short) 6);
        else
            result.setValue(m_bGeometric ? Math.exp(m_nSum / m_nCount) : m_nCount / m_nSum);
    }
}
