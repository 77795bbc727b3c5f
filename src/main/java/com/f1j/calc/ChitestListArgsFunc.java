package com.f1j.calc;

/**
 * CHITEST: the probability of the chi-squared test that the actual values fit the expected ones,
 * with (rows - 1) * (columns - 1) degrees of freedom, or one less than the count for a single row
 * or column.
 */
class ChitestListArgsFunc extends PWNumberListArgsFunc {
    double m_nChi;
    boolean m_bZeroExpected;
    int m_nDF;

    public void evaluate(Evaluator evaluator, Value[] values, int base) {
        Value actual = values[base];
        int rows = 1;
        int cols = 1;
        if (actual.isArea()) {
            rows = actual.getRow2() - actual.getRow1() + 1;
            cols = actual.getCol2() - actual.getCol1() + 1;
        } else if (actual.isEitherArray()) {
            rows = actual.getEitherArray().getRowCount();
            cols = actual.getEitherArray().getColCount();
        }
        m_nDF = rows > 1 && cols > 1 ? (rows - 1) * (cols - 1) : rows * cols - 1;
        super.evaluate(evaluator, values, base);
    }

    void init() {
        m_nChi = 0;
        m_bZeroExpected = false;
    }

    void enumerate(double nActual, double nExpected) {
        if (nExpected == 0)
            m_bZeroExpected = true;
        else
            m_nChi += (nActual - nExpected) * (nActual - nExpected) / nExpected;
    }

    void finish(Value result) {
        if (result.isError())
            return;
        if (m_bZeroExpected)
            result.setError((short) 2);
        else if (m_nDF < 1)
            result.setError((short) 7);
        else
            result.setValue(DistributionFuncs.chidist(m_nChi, m_nDF));
    }
}
