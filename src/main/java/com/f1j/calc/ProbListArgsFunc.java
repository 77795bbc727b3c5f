package com.f1j.calc;

/**
 * PROB: the sum of the probabilities of the values from the lower to the upper limit. The
 * probabilities must lie between 0 and 1 and add up to 1, else the result is error 6.
 */
class ProbListArgsFunc extends PWNumberListArgsFunc {
    final double m_nLower;
    final double m_nUpper;
    double m_nSum;
    double m_nTotal;
    boolean m_bBadProb;

    ProbListArgsFunc(double nLower, double nUpper) {
        m_nLower = nLower;
        m_nUpper = nUpper;
    }

    void init() {
        m_nSum = 0;
        m_nTotal = 0;
        m_bBadProb = false;
    }

    void enumerate(double nX, double nProb) {
        if (nProb < 0 || nProb > 1)
            m_bBadProb = true;
        m_nTotal += nProb;
        if (nX >= m_nLower && nX <= m_nUpper)
            m_nSum += nProb;
    }

    void finish(Value result) {
        if (result.isError())
            return;
        if (m_bBadProb || Math.abs(m_nTotal - 1) > 1e-9)
            result.setError((short) 6);
        else
            result.setValue(m_nSum);
    }
}
