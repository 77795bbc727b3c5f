package com.f1j.calc;

import com.f1j.util.Group;

/**
 * A list function that only takes numbers: direct arguments must be numbers, and in ranges and
 * arrays anything but a number is skipped.
 */
abstract class NumberListArgsFunc extends ListArgsFunc {
    abstract void enumerate(double value);

    void enumerate(Evaluator evaluator, Value value) {
        if (value.checkNumber(evaluator))
            enumerate(value.m_nNumber);
    }

    void enumerate(Group group, com.f1j.util.Value value) {
        if (value.isNumber())
            enumerate(value.m_nNumber);
    }

    public void evaluate(Evaluator evaluator, Value[] values, int base, int count) {
        evaluator.evaluateListArgsFunc(this, count, base);
    }

    /**
     * Sorts the first count values by their numbers, ascending or (bDescending) descending, with
     * Shell's method.
     */
    static void shellSort(com.f1j.util.Value[] values, int count, boolean bDescending) {
        int gap = 1;
        while (gap < count / 3)
            gap = gap * 3 + 1;
        for (; gap > 0; gap /= 3) {
            for (int i = gap; i < count; i++) {
                com.f1j.util.Value v = values[i];
                int j = i;
                while (j >= gap && (bDescending ? values[j - gap].m_nNumber < v.m_nNumber
                        : values[j - gap].m_nNumber > v.m_nNumber)) {
                    values[j] = values[j - gap];
                    j -= gap;
                }
                values[j] = v;
            }
        }
    }
}
