package com.f1j.calc;

/**
 * ZTEST: the one-tailed probability of the z test that the mean of the numbers of the array is
 * above x, with the given standard deviation of the population or, without one, the sample's.
 */
class ZtestListFunc extends NumberListArgsFunc {
    int m_nCount;
    double m_nSumX;
    double m_nSumX2;
    double m_nX;
    double m_nSigma;

    public void evaluate(Evaluator evaluator, Value[] values, int base, int count) {
        if (!evaluator.checkNumbers(count - 1, base + 1)) {
            values[base].copy(values[base + 1]);
            return;
        }
        m_nX = values[base + 1].m_nNumber;
        m_nSigma = count > 2 ? values[base + 2].m_nNumber : -1;
        if (count > 2 && m_nSigma <= 0) {
            values[base].setError((short) 6);
            return;
        }
        evaluator.evaluateListArgsFunc(this, 1, base);
    }

    void init() {
        m_nCount = 0;
        m_nSumX = 0;
        m_nSumX2 = 0;
    }

    void enumerate(double number) {
        m_nSumX += number;
        m_nSumX2 += number * number;
        m_nCount++;
    }

    void finish(Value result) {
        double n = m_nCount;
        double sigma = m_nSigma > 0 ? m_nSigma : Math.sqrt((n * m_nSumX2 - m_nSumX * m_nSumX) / (n * (n - 1)));
        if (m_nCount == 0)
            result.setError((short) 7);
        else if (!(sigma > 0))
            result.setError((short) 2);
        else
            result.setValue(1 - DistributionFuncs.normsdist((m_nSumX / n - m_nX) / (sigma / Math.sqrt(n))));
    }
}
