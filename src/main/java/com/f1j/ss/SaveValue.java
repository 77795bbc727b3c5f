package com.f1j.ss;

/**
 * A node of the chain in which Painter keeps the values of the painted formula cells, to find
 * after a recalculation which cells need painting again.
 */
class SaveValue {
    /**
     * The cell's value when formulas are painted as values.
     */
    final PaintValue m_value = new PaintValue();

    /**
     * The cell's change count when formulas are painted as text.
     */
    int m_nLastChangeCount;

    SaveValue m_next;
}
