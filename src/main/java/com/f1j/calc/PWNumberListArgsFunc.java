package com.f1j.calc;

import com.f1j.ss.SheetImpl;
import com.f1j.util.ValueArray;

import java.util.ArrayList;

/**
 * A function over two lists of numbers taken pairwise, such as SUMXMY2 or SLOPE. Both arguments
 * must have as many values, else the result is error 7; the first error in either is the result.
 * Pairs in which either value isn't a number are skipped. The pairs are passed to enumerate
 * between init and finish, which writes the result into the first argument's slot.
 */
abstract class PWNumberListArgsFunc extends Func {
    /** The slot of the first argument, which takes the result. */
    Value m_value1;
    /** The number of pairs passed to enumerate. */
    int m_cellsProcessed;

    abstract void init();

    abstract void enumerate(double nValue1, double nValue2);

    abstract void finish(Value result);

    public void evaluate(Evaluator evaluator, Value[] values, int base) {
        m_value1 = values[base];
        m_cellsProcessed = 0;
        init();
        ArrayList<com.f1j.util.Value> list1 = new ArrayList<com.f1j.util.Value>();
        ArrayList<com.f1j.util.Value> list2 = new ArrayList<com.f1j.util.Value>();
        short error = collect(evaluator, values[base], list1);
        if (error == 0)
            error = collect(evaluator, values[base + 1], list2);
        if (error == 0 && list1.size() != list2.size())
            error = 7;
        for (int i = 0; error == 0 && i < list1.size(); i++) {
            com.f1j.util.Value v1 = list1.get(i);
            com.f1j.util.Value v2 = list2.get(i);
            if (v1 != null && v1.isError())
                error = v1.getError();
            else if (v2 != null && v2.isError())
                error = v2.getError();
            else if (v1 != null && v2 != null && v1.isNumber() && v2.isNumber()) {
                m_cellsProcessed++;
                enumerate(v1.m_nNumber, v2.m_nNumber);
            }
        }
        if (error != 0)
            m_value1.setError(error);
        finish(m_value1);
    }

    /**
     * Adds the values of an argument in row order, null for an empty cell. A direct argument
     * must be a number; the error it fails with is returned.
     */
    private static short collect(Evaluator evaluator, Value value, ArrayList<com.f1j.util.Value> list) {
        if (value.isCell()) {
            addArea(value.m_sheet, value.getRow1(), value.getCol1(), value.getRow1(), value.getCol1(), list);
        } else if (value.isArea()) {
            addArea(value.m_sheet, value.getRow1(), value.getCol1(), value.getRow2(), value.getCol2(), list);
        } else if (value.isArea3d()) {
            for (int sheet = value.m_nSheet1; sheet <= value.m_nSheet2; sheet++)
                addArea(value.m_book.getSheetImpl(sheet), value.m_nRow1, value.m_nCol1, value.m_nRow2, value.m_nCol2, list);
        } else if (value.isEitherArray()) {
            ValueArray array = value.getEitherArray();
            for (int r = 0; r < array.getRowCount(); r++) {
                com.f1j.util.Value[] row = array.getRow(r);
                for (int c = 0; c < array.getColCount(); c++)
                    list.add(row[c]);
            }
        } else if (value.isRegion()) {
            return 3;
        } else if (value.checkNumber(evaluator)) {
            list.add(value);
        } else {
            return value.isError() ? value.getError() : 3;
        }
        return 0;
    }

    private static void addArea(SheetImpl sheet, int row1, int col1, int row2, int col2, ArrayList<com.f1j.util.Value> list) {
        for (int r = row1; r <= row2; r++)
            for (int c = col1; c <= col2; c++)
                list.add(sheet == null ? null : sheet.getCell(r, c));
    }
}
