package com.f1j.calc;

import com.f1j.util.Group;

/**
 * AVERAGEA, MAXA and MINA: the values of the arguments where, in ranges and arrays, text counts
 * as 0, TRUE as 1 and FALSE as 0; direct arguments are taken as numbers. The first error is the
 * result. MAXA and MINA of no values give 0, AVERAGEA gives error 2.
 */
class AListArgsFunc extends ListArgsFunc {
    static final int eAverage = 0;
    static final int eMax = 1;
    static final int eMin = 2;

    final int m_eKind;
    int m_nCount;
    double m_nSum;
    double m_nMax;
    double m_nMin;
    short m_nError;

    AListArgsFunc(int eKind) {
        m_eKind = eKind;
    }

    void init() {
        m_nCount = 0;
        m_nSum = 0;
        m_nError = 0;
    }

    private void add(double x) {
        if (m_nCount == 0 || x > m_nMax)
            m_nMax = x;
        if (m_nCount == 0 || x < m_nMin)
            m_nMin = x;
        m_nSum += x;
        m_nCount++;
    }

    void enumerate(Evaluator evaluator, Value value) {
        if (value.isEmpty())
            add(0);
        else if (value.checkNumber(evaluator))
            add(value.m_nNumber);
        else if (m_nError == 0)
            m_nError = value.getError();
    }

    void enumerate(Group group, com.f1j.util.Value value) {
        if (value.isNumber())
            add(value.m_nNumber);
        else if (value.isText())
            add(0);
        else if (value.isLogical())
            add(value.isTrue(group, true) ? 1 : 0);
        else if (value.isError() && m_nError == 0)
            m_nError = value.getError();
    }

    void finish(Value result) {
        if (result.isError())
            return;
        if (m_nError != 0)
            result.setError(m_nError);
        else if (m_eKind == eAverage)
            if (m_nCount == 0)
                result.setError((short) 2);
            else
                result.setValue(m_nSum / m_nCount);
        else
            result.setValue(m_nCount == 0 ? 0 : m_eKind == eMax ? m_nMax : m_nMin);
    }
}
