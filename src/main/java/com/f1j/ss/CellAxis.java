package com.f1j.ss;

import com.f1j.util.F1Exception;

/**
 * The axis of a row or column operation. Each constant applies the row or the column form of a
 * TArea operation, so code that works along either axis is written once.
 */
public enum CellAxis
{
    ROWS {
        @Override
        void checkRCs(TArea area, int start, int end) throws F1Exception {
            area.checkRows(start, end);
        }

        @Override
        void setRC1(TArea area, int start) {
            area.setRow1(start);
        }

        @Override
        void setRC2(TArea area, int end) {
            area.setRow2(end);
        }

        @Override
        void setRCs(TArea area, int start, int end) {
            area.setRows(start, end);
        }

        @Override
        void switchRCs(TArea area) {
            area.switchRows();
        }
    },

    COLUMNS {
        @Override
        void checkRCs(TArea area, int start, int end) throws F1Exception {
            area.checkCols(start, end);
        }

        @Override
        void setRC1(TArea area, int start) {
            area.setCol1(start);
        }

        @Override
        void setRC2(TArea area, int end) {
            area.setCol2(end);
        }

        @Override
        void setRCs(TArea area, int start, int end) {
            area.setCols(start, end);
        }

        @Override
        void switchRCs(TArea area) {
            area.switchCols();
        }
    };

    public boolean isRows() {
        return this == ROWS;
    }

    /**
     * The crossing axis: COLUMNS for ROWS and ROWS for COLUMNS.
     */
    public CellAxis other() {
        return this == ROWS ? COLUMNS : ROWS;
    }

    abstract void checkRCs(TArea area, int start, int end) throws F1Exception;

    abstract void setRC1(TArea area, int start);

    abstract void setRC2(TArea area, int end);

    abstract void setRCs(TArea area, int start, int end);

    abstract void switchRCs(TArea area);
}
