/*
 * Extends the filter engine's DatabaseImpl so that a filter pass can also collect the statistics
 * DBFuncs needs. initExtract records the evaluator, the value that receives errors and the field
 * value. When an evaluator is set, done resets every counter and walks the field column over the
 * selected rows. It updates counts, sums, the sum of squares, the extremes and the product, and
 * keeps the first row's cell. With no evaluator, done defers to the base class. setDatabase and
 * setCriteria copy a given region into the underlying filter's regions.
 */
package com.f1j.calc;

import com.f1j.ss.Region;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.filter.DatabaseImpl;
import com.f1j.util.F1Exception;

public class Database extends DatabaseImpl {
    Evaluator m_eval;
    /**
     * Numeric cells only; this is the n used by the deviation and variance formulas.
     */
    double m_nCountStat;
    /**
     * Numeric cells, plus logical and text cells in Lotus mode.
     */
    double m_nCount;
    /**
     * Every non-null cell of any kind, errors included.
     */
    double m_nCounta;
    double m_nMax;
    double m_nMin;
    /**
     * Adds logical values as 0 or 1, whereas m_nSumX adds numbers only.
     */
    double m_nSumA;
    double m_nSumX;
    double m_nSumX2;
    double m_nProduct;
    /**
     * Number of rows the filter selected, whether or not their field cells hold anything.
     */
    double m_selectedCount;
    /**
     * Copy of the field cell in the first selected row, cleared when that cell is absent.
     */
    com.f1j.util.Value m_celGetCell;
    Evaluator m_filterEval;
    Value m_errValue;
    Value m_colValue;

    public Database() {
        this.m_eval = null;
        this.m_celGetCell = new com.f1j.util.Value();
    }

    Database(Evaluator evaluator) {
        this();
        this.m_eval = evaluator;
    }

    public Database(Evaluator evaluator, boolean z) {
        super(z);
        this.m_eval = null;
        this.m_eval = evaluator;
    }

    /**
     * Must be called before the filter completes; a null colValue makes done set both counts to
     * the selected row count and read no column.
     */
    void initExtract(Evaluator evaluator, Value errValue, Value colValue) {
        this.m_filterEval = evaluator;
        this.m_errValue = errValue;
        this.m_colValue = colValue;
    }

    /**
     * rows holds count selected row indexes; the statistics path runs only after initExtract has
     * set an evaluator.
     */
    @Override
    public void done(int count, int[] rows) throws F1Exception {
        if (this.m_filterEval == null) {
            super.done(count, rows);
            return;
        }
        this.m_selectedCount = count;
        // Resets the error slot so that only errors found in this pass remain in it.
        this.m_errValue.setValue(0.0d);
        this.m_nCountStat = 0.0d;
        this.m_nCount = 0.0d;
        this.m_nCounta = 0.0d;
        // Seeded at the extreme doubles so that the first value counted replaces both.
        this.m_nMax = -1.7976931348623157E308d;
        this.m_nMin = Double.MAX_VALUE;
        this.m_nSumA = 0.0d;
        this.m_nSumX = 0.0d;
        this.m_nSumX2 = 0.0d;
        this.m_nProduct = 1.0d;
        TArea area = getDBRegion().getArea(0);
        SheetImpl sheet = getDBRegion().m_sheet;
        int col1 = area.getCol1();
        int col2 = area.getCol2();
        if (this.m_colValue != null) {
            if (this.m_colValue.isNumber()) {
                // A numeric field is a 1-based offset within the area; for columns 3 to 6, field 2
                // selects sheet column 4, and values outside 1..4 give error code 3.
                int colIndex = (int) this.m_colValue.m_nNumber;
                if (colIndex < 1 || colIndex > (col2 - col1) + 1) {
                    this.m_errValue.setError((short) 3);
                    return;
                }
                setIndexColumn((colIndex + col1) - 1);
            } else if (!this.m_colValue.isText() || setIndexColumn(match(this.m_colValue.m_text, sheet, area)) == -1) {
                this.m_errValue.setError((short) 3);
                return;
            }
            int indexColumn = getIndexColumn();
            for (int index = 0; index < count; index++) {
                com.f1j.ss.Cell cell = sheet.getCell(rows[index], indexColumn);
                if (cell != null) {
                    // Only the first selected row's cell is kept, even when several rows match.
                    if (index == 0) {
                        this.m_celGetCell.copy(cell);
                    }
                    if (cell.isNumber()) {
                        double number = cell.m_nNumber;
                        this.m_nCountStat += 1.0d;
                        this.m_nCount += 1.0d;
                        this.m_nCounta += 1.0d;
                        if (number > this.m_nMax) {
                            this.m_nMax = number;
                        }
                        if (number < this.m_nMin) {
                            this.m_nMin = number;
                        }
                        this.m_nSumA += number;
                        this.m_nSumX += number;
                        this.m_nSumX2 += number * number;
                        this.m_nProduct *= number;
                    } else if (cell.isLogical()) {
                        this.m_nCounta += 1.0d;
                        // Logical cells count toward m_nCounta, the extremes, m_nSumA and the
                        // product as 1 or 0, but never toward m_nSumX or m_nCountStat.
                        double logicalValue = cell.isTrue(this.m_filterEval.m_calcEngine.m_group, false) ? 1.0d : 0.0d;
                        if (logicalValue > this.m_nMax) {
                            this.m_nMax = logicalValue;
                        }
                        if (logicalValue < this.m_nMin) {
                            this.m_nMin = logicalValue;
                        }
                        if (this.m_filterEval.m_sheet.m_bLotusEvaluation) {
                            this.m_nCount += 1.0d;
                        }
                        this.m_nSumA += logicalValue;
                        this.m_nProduct *= logicalValue;
                    } else if (cell.isText()) {
                        this.m_nCounta += 1.0d;
                        // Text acts as zero for the extremes and forces the product to zero, but
                        // adds to no sum.
                        if (0.0d > this.m_nMax) {
                            this.m_nMax = 0.0d;
                        }
                        if (0.0d < this.m_nMin) {
                            this.m_nMin = 0.0d;
                        }
                        if (this.m_filterEval.m_sheet.m_bLotusEvaluation) {
                            this.m_nCount += 1.0d;
                        }
                        this.m_nProduct = 0.0d;
                    } else if (cell.isError()) {
                        this.m_nCounta += 1.0d;
                        // Only the first error found is kept, in the value that DBFuncs returns as
                        // its result.
                        if (!this.m_errValue.isError()) {
                            this.m_errValue.setError(cell.getError());
                        }
                    }
                } else if (index == 0) {
                    this.m_celGetCell.clear();
                }
            }
            return;
        }
        // Without a field, both counts equal the number of selected rows.
        this.m_nCount = count;
        this.m_nCounta = count;
    }

    /**
     * Passes an empty string to the string overload first, then copies the given region into the
     * criteria region.
     */
    public void setCriteria(Region region) {
        setCriteria("");
        getCriteriaRegion().copy(region);
    }

    /**
     * Same order as setCriteria, applied to the database region.
     */
    public void setDatabase(Region region) {
        setDatabase("");
        getDBRegion().copy(region);
    }
}
