package com.f1j.ss;

import com.f1j.impl.drawing.paint.TextLayout;
import com.f1j.ss.report.ReportRange;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;

/**
 * Told of a book's changes: its initialization and updates, recalculation, modified areas and
 * failed validations. A book's view is its listener, and a book without a view has a headless
 * one. The sizing calls let a listener that can measure text fit columns and rows; one that sizes
 * returns true, and the book asks no further listener.
 */
public interface BookListener
{
    public void bookInited();

    public void bookUpdate(boolean refreshing) throws InterruptedException;

    /**
     * Returns a layout to measure text with, or null when the listener has none.
     */
    public TextLayout createTextLayout();

    public void startRecalc();

    public void endRecalc(boolean bRecalcOccurred);

    public void endClipboard();

    /**
     * Returns the BookModel of the listener's view, or null.
     */
    public Object getBookModel();

    public void modified(int what, int how);

    public void modified(int what, int how, int sheet1, int row1, int col1, int sheet2, int row2, int col2);

    public void reportRangeChanged(ReportRange rangeImpl);

    public void setColumnWidthAuto(Sheet oSheet, RangeImpl range) throws F1Exception;

    public boolean setColumnWidthAuto(Sheet oSheet, int iRow1, int iCol1, int iRow2, int iCol2, boolean bHonorExistingWidth) throws F1Exception;

    public boolean setRowHeightAuto(Sheet oSheet, int iRow1, int iCol1, int iRow2, int iCol2, boolean bHonorExistingHeight) throws F1Exception;

    public void showError(String message);

    /**
     * Asks what to do with an entry that failed a validation rule. The result holds the
     * validation flags of the answer.
     */
    public short validationFailed(Sheet sheet, int row, int col, short action, CharBuffer entry, CharBuffer message);

    /**
     * A listener that does nothing: it sizes nothing, has no layout or model, and answers every
     * failed validation with 0. Subclasses override the calls they want.
     */
    public static class Adapter implements BookListener
    {
        public void bookInited() {
        }

        public void bookUpdate(boolean refreshing) throws InterruptedException {
        }

        public TextLayout createTextLayout() {
            return null;
        }

        public void startRecalc() {
        }

        public void endRecalc(boolean bRecalcOccurred) {
        }

        public void endClipboard() {
        }

        public Object getBookModel() {
            return null;
        }

        public void modified(int what, int how) {
        }

        public void modified(int what, int how, int sheet1, int row1, int col1, int sheet2, int row2, int col2) {
        }

        public void reportRangeChanged(ReportRange rangeImpl) {
        }

        public void setColumnWidthAuto(Sheet oSheet, RangeImpl range) throws F1Exception {
        }

        public boolean setColumnWidthAuto(Sheet oSheet, int iRow1, int iCol1, int iRow2, int iCol2, boolean bHonorExistingWidth) throws F1Exception {
            return false;
        }

        public boolean setRowHeightAuto(Sheet oSheet, int iRow1, int iCol1, int iRow2, int iCol2, boolean bHonorExistingHeight) throws F1Exception {
            return false;
        }

        public void showError(String message) {
        }

        public short validationFailed(Sheet sheet, int row, int col, short action, CharBuffer entry, CharBuffer message) {
            return 0;
        }
    }
}
