package com.f1j.ss;

import com.f1j.util.Const;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.Value;

/**
 * A range of cells a form control reads from or writes to, given by a formula on the control's
 * sheet. The formula is evaluated on demand: after setFormula or invalidate the next read
 * evaluates it again.
 */
class RangeData extends Obj implements CalcFormulaContainer
{
    private final FormControlImpl m_fc;
    private CalcFormula m_formula;
    private CalcValue m_value;

    /**
     * True while the value does not reflect the formula and the sheet.
     */
    boolean m_bNeedsRecalc = true;

    RangeData(FormControlImpl fc)
    {
        m_fc = fc;
    }

    public Mutable newInstance(com.f1j.util.CopyInfo ci)
    {
        return new RangeData(Helpers.getDstCopy(m_fc, ci));
    }

    /**
     * The formula is cloned; the copy evaluates it again when it is next read.
     */
    public void copy(Const src, com.f1j.util.CopyInfo ci)
    {
        RangeData source = (RangeData) src;
        m_formula = source.m_formula == null ? null : source.m_formula.clone((CopyInfo) ci);
        m_value = null;
        m_bNeedsRecalc = true;
    }

    public CalcFormula getFormula()
    {
        return m_formula;
    }

    public CalcFormula swapFormula(CalcFormula formula)
    {
        CalcFormula old = m_formula;
        m_formula = formula;
        return old;
    }

    void setFormula(CalcFormula formula)
    {
        m_formula = formula;
        m_bNeedsRecalc = true;
    }

    boolean isFormula()
    {
        return m_formula != null;
    }

    void invalidate()
    {
        m_bNeedsRecalc = true;
    }

    /**
     * Evaluates the formula on the control's sheet. Without a formula the value is empty.
     */
    void recalc()
    {
        m_bNeedsRecalc = false;
        if (m_formula == null)
        {
            m_value = null;
            return;
        }
        SheetImpl sheet = m_fc.m_sheet;
        m_value = sheet.m_book.getCalcEngine().evaluate(m_formula, sheet, 0, 0, false);
    }

    private CalcValue getValue()
    {
        if (m_bNeedsRecalc)
            recalc();
        return m_value;
    }

    /**
     * The index-th value of the range, read down the rows; null past the end.
     */
    Value getDataPointInRows(int index)
    {
        CalcValue value = getValue();
        return value == null ? null : value.getDataPoint(index, false, true);
    }

    int getDataPointCountInRows()
    {
        CalcValue value = getValue();
        return value == null ? 0 : value.getDataPointCount(false, true);
    }

    /**
     * Writes the number to the first cell of the range.
     */
    void putDataPoint(int number) throws F1Exception
    {
        CalcValue value = getValue();
        if (value != null)
            value.putDataPoint(number);
    }

    int getRow1()
    {
        CalcValue value = getValue();
        return value == null ? -1 : value.getRow1();
    }

    int getCol1()
    {
        CalcValue value = getValue();
        return value == null ? -1 : value.getCol1();
    }
}
