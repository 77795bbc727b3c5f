/*
 * Evaluates four list functions over a growable vector of numbers: init empties it, enumerate
 * appends to it, and collect runs the evaluator over the list arguments and sorts the filled part.
 * evaluate then switches on the function number, reads any scalar arguments from the value stack
 * at base, and writes a number or an error code into values[base]. Each case takes a fresh
 * reference to m_numbers after collecting, because appending may have replaced the array.
 */
package com.f1j.calc;

import java.util.Arrays;

/**
 * The functions that need all the numbers of a list at once, sorted: MEDIAN, RANK, PERCENTRANK
 * and TRIMMEAN. The numbers are collected into a vector; the function number tells which of them
 * is evaluated.
 */
class VectorListFunc extends NumberListArgsFunc {
    double[] m_numbers = new double[16];
    /**
     * Only the first m_nCount entries are valid; init resets it without clearing the array, so
     * values left over from a longer list are ignored.
     */
    int m_nCount;

    void init() {
        m_nCount = 0;
    }

    void enumerate(double number) {
        // When the array is full it doubles, so the 17th number copies 16 slots into 32. Any
        // reference taken before this point goes stale.
        if (m_nCount == m_numbers.length)
            m_numbers = Arrays.copyOf(m_numbers, m_nCount * 2);
        m_numbers[m_nCount++] = number;
    }

    void finish(Value result) {
    }

    /**
     * Collects and sorts the numbers of count arguments from values[index]; on an error, the
     * error is put into values[base] and false returned.
     */
    private boolean collect(Evaluator evaluator, Value[] values, int index, int count, int base) {
        evaluator.evaluateListArgsFunc(this, count, index);
        if (values[index].isError()) {
            values[base].copy(values[index]);
            return false;
        }
        // Sorts only the filled part, so leftover slots never mix into the result.
        Arrays.sort(m_numbers, 0, m_nCount);
        return true;
    }

    public void evaluate(Evaluator evaluator, Value[] values, int base) {
        // Passes the minimum argument count, so optional arguments are treated as absent.
        evaluate(evaluator, values, base, m_nMinArgs);
    }

    public void evaluate(Evaluator evaluator, Value[] values, int base, int count) {
        Value result = values[base];
        double[] x = m_numbers;
        switch (m_eFuncNum) {
            case 227: // MEDIAN
                if (collect(evaluator, values, base, count, base)) {
                    int n = m_nCount;
                    x = m_numbers;
                    // Odd n takes the middle value; even n averages the two middle values, so
                    // {1,2,3,4} gives (2+3)/2 = 2.5.
                    if (n == 0)
                        result.setError((short) 6);
                    else
                        result.setValue(n % 2 == 1 ? x[n / 2] : (x[n / 2 - 1] + x[n / 2]) / 2);
                }
                break;
            case 216: { // RANK
                if (!result.checkNumber(evaluator) || (count > 2 && !values[base + 2].checkNumber(evaluator))) {
                    evaluator.pop(count, base);
                    break;
                }
                double number = result.m_nNumber;
                // Any nonzero third argument ranks ascending; without it the rank counts larger
                // values.
                boolean bAscending = count > 2 && values[base + 2].m_nNumber != 0;
                if (!collect(evaluator, values, base + 1, 1, base))
                    break;
                x = m_numbers;
                int below = 0;
                int above = 0;
                boolean bFound = false;
                // Equal values count in neither tally, so ties share a rank: in {1,2,3,5} the
                // number 3 ranks 2 descending (one above) and 3 ascending (two below).
                for (int i = 0; i < m_nCount; i++) {
                    if (x[i] < number)
                        below++;
                    else if (x[i] > number)
                        above++;
                    else
                        bFound = true;
                }
                if (bFound)
                    result.setValue(1 + (bAscending ? below : above));
                else
                    result.setError((short) 7);
                break;
            }
            case 329: { // PERCENTRANK
                Value vx = values[base + 1];
                if (!vx.checkNumber(evaluator) || (count > 2 && !values[base + 2].checkNumber(evaluator))) {
                    evaluator.pop(count, base);
                    break;
                }
                double digits = count > 2 ? Math.floor(values[base + 2].m_nNumber) : 3;
                double number = vx.m_nNumber;
                if (!collect(evaluator, values, base, 1, base))
                    break;
                x = m_numbers;
                int n = m_nCount;
                if (digits < 1 || n == 0) {
                    result.setError((short) 6);
                } else if (number < x[0] || number > x[n - 1]) {
                    result.setError((short) 7);
                } else {
                    int below = 0;
                    while (below < n && x[below] < number)
                        below++;
                    // Between neighbours the rank is interpolated: in {1,2,4} the number 3 has
                    // below = 2, giving (1 + 1/2) / 2 = 0.75.
                    double rank;
                    if (n == 1)
                        rank = 1;
                    else if (x[below] == number)
                        rank = below / (double) (n - 1);
                    else
                        rank = (below - 1 + (number - x[below - 1]) / (x[below] - x[below - 1])) / (n - 1);
                    double scale = Math.pow(10, digits);
                    // Truncates to the given digits. The tiny offset keeps a product that floating
                    // point leaves just under a whole number, such as 0.29 * 100, from dropping a
                    // unit.
                    result.setValue(Math.floor(rank * scale + 1e-9) / scale);
                }
                break;
            }
            case 331: { // TRIMMEAN
                Value percent = values[base + 1];
                if (!percent.checkNumber(evaluator)) {
                    evaluator.pop(2, base);
                    break;
                }
                if (!collect(evaluator, values, base, 1, base))
                    break;
                x = m_numbers;
                int n = m_nCount;
                if (percent.m_nNumber < 0 || percent.m_nNumber >= 1 || n == 0) {
                    result.setError((short) 6);
                    break;
                }
                // Trims the same whole count from each end: 10 values at 0.25 trim floor(1.25) = 1
                // per side. Because percent is below 1, trim stays under n/2, so the divisor stays
                // positive.
                int trim = (int) Math.floor(n * percent.m_nNumber / 2);
                double sum = 0;
                for (int i = trim; i < n - trim; i++)
                    sum += x[i];
                result.setValue(sum / (n - 2 * trim));
                break;
            }
            default:
                result.setError((short) 8);
        }
    }
}
