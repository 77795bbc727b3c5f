package com.f1j.ss;

import com.f1j.ss.filter.AutoFilter;
import com.f1j.ss.styles.ExtendedFormat;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidIndexException;
import com.f1j.util.Lockable;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A Range represents a cell range in a worksheet.  It can also represent contiguous areas such as Pivot
 * ranges, DataRanges, and Matrix Ranges.  It can contain valid and invalid cell references.
 * <p>
 * A Range may refer to multiple areas, a single area, or no areas.  Use setArea(), addArea(), getArea()
 * and getAreaCount() to manipulate the areas for the range.
 */
public interface Range extends Lockable {
    /**
     * Adds an area to the range.
     *
     * @param row1 row of first cell in added area (indexed from zero)
     * @param col1 column of first cell in added area (indexed from zero)
     * @param row2 row of last cell in added area  (indexed from zero)
     * @param col2 column of last cell in added area  (indexed from zero)
     * @return the area index
     * @throws InvalidArgumentException Range added would overlap existing area
     * @throws F1Exception
     */
    int addArea(int row1, int col1, int row2, int col2) throws InvalidArgumentException, F1Exception;

    /**
     * Add a sheet to the range.
     *
     * @param sheet the sheet to add
     * @throws InvalidArgumentException sheet not in this or another open book
     * @throws F1Exception
     */
    void addSheet(Sheet sheet) throws InvalidArgumentException, F1Exception;

    /**
     * Performs an advanced filter operation based on the specified criteria.
     *
     * @param criteria  Range representing filter criteria.
     * @param removeDup true-filtered results should not include duplicate values.
     * @param copyTo    true-filtered results are copied to the destination range.
     * @param destRange Range indicating the destination cells for filtering.
     * @throws F1Exception
     */
    void advancedFilter(Range criteria, boolean removeDup, boolean copyTo, Range destRange) throws F1Exception;

    /**
     * Unlike advancedFilter, this takes no criteria and returns an AutoFilter object to configure.
     */
    AutoFilter autoFilter() throws F1Exception;

    /**
     * Does the range contain the cell at the specified address.
     *
     * @param row row of cell to check (indexed from zero)
     * @param col column of cell to check (indexed from zero)
     * @return true if range contains the specified cell
     */
    boolean contains(int row, int col) throws InvalidArgumentException, F1Exception;

    /**
     * Does this range contain the sheet in the list.
     *
     * @param sheet a sheet to check
     * @return true if range contains this sheet
     */
    boolean contains(Sheet sheet);

    /**
     * Returns a new range representing the specified area.
     * Note:  The returned Range is a newly allocated copy.  It will not be updated when
     * this Range changes.
     *
     * @param areaIndex index of area in range
     * @return a new Range for the area
     * @throws InvalidIndexException
     */
    Range getArea(int areaIndex) throws InvalidIndexException, F1Exception;

    /**
     * Stores a Range representing the specified area into
     * the supplied Range and returns the address of the supplied Range.
     *
     * @param recycle   The range to reuse or null to return new range
     * @param areaIndex index of area in range
     * @return the address of the supplied Range
     * @throws InvalidIndexException
     */
    Range getArea(com.f1j.ss.Range recycle, int areaIndex) throws InvalidIndexException, F1Exception;

    /**
     * Returns the number of areas on the Range.
     * @return the number of areas
     */
    int getAreaCount();

    /**
     * Returns the cell range attributes.
     *
     * @return a set of cell attributes
     * @throws SelectionException Range does not form a rectangle
     */
    CellFormat getCellFormat() throws F1Exception;

    /**
     * Returns the cell attributes for the range containing the selected cell.
     *
     * @param row     row of cell to return attributes for
     * @param col     column of cell to return attributes for
     * @return cell range attributes for the specified cell
     */
    CellFormat getCellFormat(int row, int col) throws F1Exception;

    /**
     * Returns the cell range extended attributes.
     *
     * @return a set of cell attributes
     * @throws SelectionException Range does not form a rectangle
     */
    ExtendedFormat getExtendedFormat() throws F1Exception;

    /**
     * Returns the extended attributes for the specified cell.
     * @param nRow row of the cell
     * @param nCol column of the cell
     * @return a set of extended cell attributes
     */
    ExtendedFormat getExtendedFormat(int nRow, int nCol) throws F1Exception;

    /**
     * Returns the index of the column on the left-most side of the current area.
     * @return index of the column on the left-most side of the current area
     */
    int getCol1();

    /**
     * Returns the index of the column on the right-most side of the current area.
     * @return index of the column on the right-most side of the current area
     */
    int getCol2();

    /**
     * Returns the index of the area which contains the cell.
     * @param row row of cell to find
     * @param col column of cell to find
     * @return index of the area which contains the cell
     * @throws InvalidArgumentException Range does not contain cell
     */
    int getContainingArea(int row, int col) throws InvalidArgumentException, F1Exception;

    /**
     * Returns the text of this Range or the edited value if in the CELLMODE and retError is true.
     * An exception is thrown if getting the text fails.
     *
     * @return The formatted text or edit text
     * @throws SelectionException Range does not form a rectangle
     */
    String getEntry() throws SelectionException, F1Exception;

    /**
     * Returns a new Matrix range based on this Range, positioned at this.currArea, or null if this.currArea not a matrix.
     * @return a new Matrix based on this Range, null if not a matrix
     */
    com.f1j.ss.datarange.Range getMatrixRangeRange();

    /**
     * Returns a new DataRange based on this range, positioned at this.currArea, or null if this.currArea is not a data range.
     *
     * @return A DataRange based on this Range, if any. Null if the
     * current area does not correspond to a data range.
     */
    com.f1j.ss.datarange.Range getDataRangeRange();

    /**
     * Returns a PivotRange object that is positioned at this Range.
     * If the this.currArea is not a pivot the PivotRange is positioned at the area which contains this.currArea
     * in the range returned by getDataRangeRange.
     * If this Range is blank or includes more than one area, this call fails.
     * If multiple PivotRanges exist on the active sheet, this call succeeds even without
     * positioning the Range on a particular PivotRange. This new PivotRange is accurate,
     * only as long as no new PivotRanges are added above it. After returning the PivotRange,
     * getDataRangeRange throws an exception if called, because it is ambiguous.
     *
     * @return a new PivotRange positioned at this range.
     */
    com.f1j.ss.pivot.Range getPivotRangeRange();

    /**
     * Returns the index of the row on the top of the current area.
     * @return index of the row on the top of the current area
     */
    int getRow1();

    /**
     * Returns the index of the row on the bottom of the current area.
     * @return index of the row on the bottom of the current area
     */
    int getRow2();

    /**
     * Returns the sheet at the specified index.
     * @return the Sheet
     */
    Sheet getSheet(int index) throws InvalidIndexException, F1Exception;

    /**
     * Returns the number of sheets associated with this range.
     * @return the number of sheets associated with this range
     */
    int getSheetCount();

    /**
     * Returns true if the current area includes the column headers for the entire sheet.
     * @return true if the current area includes the column headers for the entire sheet
     */
    boolean isColHeaderSelected();

    /**
     * Returns true if the current area includes the row headers for the entire sheet.
     * @return true if the current area includes the row headers for the entire sheet
     */
    boolean isRowHeaderSelected();

    /**
     * Returns true if the active sheet is protected.
     * @return true if the active sheet is protected
     */
    boolean isSheetProtected();

    /**
     * Returns true if the current area includes the top left corner.
     * @return true if the current area includes the top left corner
     */
    boolean isTopLeftHeaderSelected();

    /**
     * Removes the specified area from the range.
     * @param areaIndex index of area to delete
     */
    void removeArea(int areaIndex) throws InvalidIndexException, F1Exception;

    /**
     * Removes the specified sheet from the Range.  The sheet must be explicitly added to the range to be able to be removed.
     * Ranges that refer to the current sheet by an on or off sheet address must explicitly contain the current sheet
     * in order to be removed
     * @param sheet index of the sheet to remove.
     */
    void removeSheet(int sheet) throws SelectionException, InvalidIndexException, F1Exception;

    /**
     * Sets the area covered by the current.
     * @param row1 row of first cell in selection (indexed from zero)
     * @param col1 column of first cell in selection (indexed from zero)
     * @param row2 row of last cell in selection (indexed from zero)
     * @param col2 column of last cell in selection (indexed from zero)
     * @throws F1Exception if the ranges are not contained in the sheets.
     */
    void setArea(int row1, int col1, int row2, int col2) throws InvalidArgumentException, F1Exception;

    /**
     * Sets the cell range attributes.
     * @param cellFormat
     */
    void setCellFormat(CellFormat cellFormat) throws AccessDeniedException, DataConflictException, SelectionException,
            F1Exception;

    /**
     * Sets the cell range attributes.
     * @param cellFormat
     */
    void setExtendedFormat(ExtendedFormat cellFormat) throws F1Exception;

    /**
     * Specifies if this range includes all rows of the first column set (or current sheet.)
     * @param selected if true include all rows in range
     */
    void setColHeaderSelected(boolean selected);

    /**
     * Sets the cell range formula or value by parsing a String formula or value.
     *
     * @param formula cell range formula or value
     * @return status bits with information about the success of the operation
     * @throws SelectionException Range does not form a rectangle
     */
    int setEntry(String formula) throws SelectionException, F1Exception;

    /**
     * Specifies if this range includes all columns of the first row set (or current sheet.)
     * @param selected if true include all columns in range
     */
    void setRowHeaderSelected(boolean selected);

    /**
     * Set the sheet associated with this range.
     * @param sheet the Sheet to use
     */
    void setSheet(Sheet sheet);

    /**
     * Specifies if this includes both the column and Row headers of all selected sheets.
     * @param selected if true includes the rectangular area of the left most set of Row and Column headers
     */
    void setTopLeftHeaderSelected(boolean selected);

    /**
     * Writes Area in the specified format to the named file.
     *
     * @param path   name of file to write
     * @param format Document format
     * @throws IOException
     */
    void write(File path, DocumentType format) throws F1Exception, IOException;

    /**
     * Writes Area in the specified format to the output stream.
     *
     * @param stream the output stream
     * @param format Document format
     * @throws IOException
     */
    void write(OutputStream stream, DocumentType format) throws F1Exception, IOException;
}
