package com.f1j.calc;

/**
 * Pearson's correlation of two lists (PEARSON, CORREL): the covariance over the product of the
 * standard deviations. The first list is taken as y and the second as x; the sums kept here also
 * serve COVAR, RSQ and STEYX.
 */
class PearsonListArgsFunc extends PWNumberListArgsFunc {
    double m_nSumX;
    double m_nSumY;
    double m_nSumX2;
    double m_nSumY2;
    double m_nSumXY;

    void init() {
        m_nSumX = 0;
        m_nSumY = 0;
        m_nSumX2 = 0;
        m_nSumY2 = 0;
        m_nSumXY = 0;
    }

    void enumerate(double nY, double nX) {
        m_nSumX += nX;
        m_nSumY += nY;
        m_nSumX2 += nX * nX;
        m_nSumY2 += nY * nY;
        m_nSumXY += nX * nY;
    }

    void finish(Value result) {
        if (!result.isError()) {
            double n = m_cellsProcessed;
            double sxx = n * m_nSumX2 - m_nSumX * m_nSumX;
            double syy = n * m_nSumY2 - m_nSumY * m_nSumY;
            // fewer than two pairs, or a list whose values are all equal, has no correlation
            if (m_cellsProcessed < 2 || sxx <= 0 || syy <= 0)
                result.setError((short) 2);
            else
                result.setValue((n * m_nSumXY - m_nSumX * m_nSumY) / Math.sqrt(sxx * syy));
        }
    }
}
