package com.f1j.calc;

import com.f1j.ss.CalcFormula;
import com.f1j.ss.CopyInfo;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.styles.Format;
import com.f1j.util.Mutable;

/**
 * A cell that holds a formula. Besides its value it knows its position, the recalculation list it
 * is linked into (m_next, m_prev), and the state of the recalculation: the pass it was last
 * checked in, and whether it is being evaluated (busy) or depends on itself (circular).
 */
public class Cell extends com.f1j.ss.Cell {
    public Formula m_formula;
    public int m_iRow;
    public int m_iCol;
    public Cell m_next;
    public Cell m_prev;

    private int m_iLastChangeCountChecked;
    private short m_eFormulaCellList;
    private boolean m_bBusy;
    private boolean m_bCircular;

    public Cell(SheetImpl sheet, Format format, int iRow, int iCol) {
        super(sheet, format);
        m_iRow = iRow;
        m_iCol = iCol;
    }

    /**
     * Makes an empty copy of src; the contents are filled by copy.
     */
    protected Cell(Cell src, com.f1j.util.CopyInfo copyInfo) {
        super(src, copyInfo);
    }

    public Mutable newInstance(com.f1j.util.CopyInfo copyInfo) {
        return new Cell(this, copyInfo);
    }

    /**
     * Copies the position and the formula as well; the recalculation state starts afresh.
     */
    protected void copyCell(com.f1j.ss.Cell other, CopyInfo copyInfo) {
        super.copyCell(other, copyInfo);
        Cell cell = (Cell) other;
        m_iRow = cell.m_iRow;
        m_iCol = cell.m_iCol;
        m_formula = cell.m_formula == null ? null : (Formula) cell.m_formula.clone(copyInfo);
    }

    public CalcFormula getFormula() {
        return m_formula;
    }

    public void setFormula(CalcFormula formula) {
        m_formula = (Formula) formula;
    }

    public boolean isNonMacroFormula() {
        return true;
    }

    public boolean isAlwaysCalc() {
        return m_formula != null && m_formula.isAlwaysCalc();
    }

    public int getRow() {
        return m_iRow;
    }

    public int getCol() {
        return m_iCol;
    }

    public void setRC(int iRow, int iCol) {
        m_iRow = iRow;
        m_iCol = iCol;
    }

    /**
     * Stores a result that isn't a number: text, a logical or an error.
     */
    public void setRecalcValue(Value value) {
        copy((com.f1j.util.Value) value);
    }

    /**
     * The RelatedBooks list (constant, stable or variable) the cell is linked into.
     */
    public short getFormulaCellList() {
        return m_eFormulaCellList;
    }

    public void setFormulaCellList(short eFormulaCellList) {
        m_eFormulaCellList = eFormulaCellList;
    }

    public int getLastChangeCountChecked() {
        return m_iLastChangeCountChecked;
    }

    public void setLastChangeCountChecked(int iChangeCount) {
        m_iLastChangeCountChecked = iChangeCount;
    }

    public boolean isBusy() {
        return m_bBusy;
    }

    public void setBusy() {
        m_bBusy = true;
    }

    public void resetBusy() {
        m_bBusy = false;
    }

    public boolean isCircular() {
        return m_bCircular;
    }

    public void setCircular() {
        m_bCircular = true;
    }

    public void resetBusyAndCircular() {
        m_bBusy = false;
        m_bCircular = false;
    }
}
