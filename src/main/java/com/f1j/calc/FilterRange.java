package com.f1j.calc;

import com.f1j.ss.Cell;
import com.f1j.ss.Region;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.filter.DatabaseImpl;
import com.f1j.ss.filter.FilterProducer;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;

import java.util.ArrayList;

/**
 * Tests database records against criteria. The criteria region has the field names in its first
 * row; a record meets a row of criteria when it meets every criterion in it, and meets the
 * criteria when it meets any row. A criteria row without criteria takes every record. A formula
 * in the criteria region is a computed criterion: it is evaluated for each record as if it stood
 * beside the first record, and its logical result decides. The conditions of an AutoFilter
 * column are one row of two criteria when both must be met, else two rows of one.
 */
class FilterRange implements FilterProducer {
    private SheetImpl m_sheet;
    private SortingValueCriteria[][] m_criteria;
    // where each criterion is evaluated: the row offset from the record and the column
    private int[][] m_rowShifts;
    private int[][] m_evalCols;

    public void init(DatabaseImpl db, DatabaseImpl.FilterInfo info) throws F1Exception {
        Region dbRegion = db.getDBRegion();
        m_sheet = dbRegion.m_sheet;
        TArea dbArea = dbRegion.getArea(0);
        Group group = m_sheet.m_book.getGroup();
        ArrayList<ArrayList<SortingValueCriteria>> rows = new ArrayList<ArrayList<SortingValueCriteria>>();
        ArrayList<int[]> shifts = new ArrayList<int[]>();
        if (info.hasConditions()) {
            ArrayList<SortingValueCriteria> row = new ArrayList<SortingValueCriteria>();
            row.add(newCriteria(db, group, info.m_condition1, info.m_column));
            rows.add(row);
            if (info.m_condition2 != null && !info.m_condition2.isEmpty()) {
                if (!info.m_bJoin)
                    rows.add(row = new ArrayList<SortingValueCriteria>());
                row.add(newCriteria(db, group, info.m_condition2, info.m_column));
            }
        } else {
            Region criteria = db.getCriteriaRegion();
            if (criteria.getAreaCount() > 0) {
                SheetImpl critSheet = criteria.m_sheet;
                TArea area = criteria.getArea(0);
                CharBuffer name = new CharBuffer();
                for (int r = area.getRow1() + 1; r <= area.getRow2(); r++) {
                    ArrayList<SortingValueCriteria> row = new ArrayList<SortingValueCriteria>();
                    ArrayList<Integer> rowShifts = new ArrayList<Integer>();
                    for (int c = area.getCol1(); c <= area.getCol2(); c++) {
                        Cell cell = critSheet.getCell(r, c);
                        if (cell == null || (cell.isEmpty() && !cell.isFormula()))
                            continue;
                        Cell header = critSheet.getCell(area.getRow1(), c);
                        int col = -1;
                        if (header != null && !header.isEmpty()) {
                            header.getText(name, group);
                            col = db.match(name, m_sheet, dbArea);
                        }
                        SortingValueCriteria criterion = new SortingValueCriteria(db, group);
                        if (cell.isFormula()) {
                            criterion.init(cell.getFormula(), (short) c);
                            // the formula refers to the first record from its own row
                            rowShifts.add(Integer.valueOf(r - (dbArea.getRow1() + 1)));
                        } else {
                            if (col < 0)
                                criterion.initFailAll();
                            else
                                criterion.init(m_sheet, cell, (short) col);
                            rowShifts.add(Integer.valueOf(0));
                        }
                        row.add(criterion);
                    }
                    rows.add(row);
                    int[] s = new int[rowShifts.size()];
                    for (int i = 0; i < s.length; i++)
                        s[i] = rowShifts.get(i).intValue();
                    shifts.add(s);
                }
            }
        }
        m_criteria = new SortingValueCriteria[rows.size()][];
        m_rowShifts = new int[rows.size()][];
        m_evalCols = new int[rows.size()][];
        for (int i = 0; i < m_criteria.length; i++) {
            ArrayList<SortingValueCriteria> row = rows.get(i);
            m_criteria[i] = row.toArray(new SortingValueCriteria[row.size()]);
            m_rowShifts[i] = i < shifts.size() ? shifts.get(i) : new int[row.size()];
            m_evalCols[i] = new int[row.size()];
            for (int j = 0; j < row.size(); j++)
                m_evalCols[i][j] = row.get(j).getColumn();
        }
    }

    private SortingValueCriteria newCriteria(DatabaseImpl db, Group group, com.f1j.util.Value condition, int column) {
        SortingValueCriteria criterion = new SortingValueCriteria(db, group);
        criterion.init(m_sheet, condition, (short) column);
        return criterion;
    }

    public boolean meetsCriteria(int row) {
        if (m_criteria.length == 0)
            return true;
        for (int i = 0; i < m_criteria.length; i++) {
            boolean bMeets = true;
            for (int j = 0; bMeets && j < m_criteria[i].length; j++)
                bMeets = m_criteria[i][j].meetsCriteria(row + m_rowShifts[i][j], m_evalCols[i][j], m_sheet);
            if (bMeets)
                return true;
        }
        return false;
    }
}
