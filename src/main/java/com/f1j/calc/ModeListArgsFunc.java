package com.f1j.calc;

import com.f1j.util.Group;

import java.util.LinkedHashMap;

/**
 * MODE: the number that occurs most often among the arguments, the one seen first among equally
 * frequent ones. Ranges and arrays give their numbers only; a direct argument must be a number.
 * Without a number that occurs twice the result is error 7.
 */
class ModeListArgsFunc extends ListArgsFunc {
    final LinkedHashMap<Double, int[]> m_counts = new LinkedHashMap<Double, int[]>();
    short m_nError;

    void init() {
        m_counts.clear();
        m_nError = 0;
    }

    private void add(double x) {
        int[] count = m_counts.get(x);
        if (count == null)
            m_counts.put(x, count = new int[1]);
        count[0]++;
    }

    void enumerate(Evaluator evaluator, Value value) {
        if (value.checkNumber(evaluator))
            add(value.m_nNumber);
        else if (m_nError == 0)
            m_nError = value.getError();
    }

    void enumerate(Group group, com.f1j.util.Value value) {
        if (value.isNumber())
            add(value.m_nNumber);
    }

    void finish(Value result) {
        if (m_nError != 0) {
            result.setError(m_nError);
            return;
        }
        double mode = 0;
        int best = 1;
        for (java.util.Map.Entry<Double, int[]> entry : m_counts.entrySet()) {
            if (entry.getValue()[0] > best) {
                best = entry.getValue()[0];
                mode = entry.getKey();
            }
        }
        if (best < 2)
            result.setError((short) 7);
        else
            result.setValue(mode);
        m_counts.clear();
    }

    public void evaluate(Evaluator evaluator, Value[] values, int base, int count) {
        evaluator.evaluateListArgsFunc(this, count, base, false);
    }
}
