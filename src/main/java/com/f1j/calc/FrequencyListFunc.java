package com.f1j.calc;

import java.util.Arrays;

/**
 * FREQUENCY: how many numbers of the data fall into each bin, as a column with one count for
 * each bin and one more for the numbers above the largest bin. A bin counts the numbers above the
 * next lower bin up to itself.
 */
class FrequencyListFunc extends VectorListFunc {
    public void evaluate(Evaluator evaluator, Value[] values, int base) {
        evaluator.evaluateListArgsFunc(this, 1, base + 1);
        if (values[base + 1].isError()) {
            values[base].copy(values[base + 1]);
            return;
        }
        double[] bins = Arrays.copyOf(m_numbers, m_nCount);
        evaluator.evaluateListArgsFunc(this, 1, base);
        if (values[base].isError())
            return;
        Integer[] order = new Integer[bins.length];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        Arrays.sort(order, (a, b) -> Double.compare(bins[a], bins[b]));
        int[] counts = new int[bins.length + 1];
        for (int i = 0; i < m_nCount; i++) {
            int slot = bins.length;
            for (int j = 0; j < order.length; j++) {
                if (m_numbers[i] <= bins[order[j]]) {
                    slot = order[j];
                    break;
                }
            }
            counts[slot]++;
        }
        com.f1j.util.ValueArray array = values[base].makeRWArray(counts.length, 1);
        for (int i = 0; i < counts.length; i++)
            array.getValue(i, 0).setValue(counts[i]);
    }
}
