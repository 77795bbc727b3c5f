/*
 * Indexed page breaks, each with a position and minimum and maximum bounds.
 */
package com.f1j.ss;

public interface RWPageBreaks {
    int getBreakCount();

    int getBreakPosition(int breakIndex);

    int getBreakMinimum(int breakIndex);

    int getBreakMaximum(int breakIndex);

    void addBreak(int pos, int min, int max);
}
