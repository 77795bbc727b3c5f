package com.f1j.ss;

import com.f1j.ss.styles.ExtendedFormatImpl;
import com.f1j.util.F1Exception;

/**
 * Some additional methods on the {@link Anchor} interface called during editing. These are used as callbacks to objects that care to know of these events.
 */
public interface AnchorEx extends Anchor {

	/**
	 * Check the locked status of these cells.
	 * @param row1 Start row.
	 * @param col1 Start column.
	 * @param row2 End row.
	 * @param col2 End column.
	 * @param rows True for rows operation, false for columns.
	 * @throws DataConflictException
	 */
	void checkLocked(int row1, int col1, int row2, int col2, boolean rows) throws DataConflictException;

	/**
	 * Check for an array formula overlap.
	 * @param row1 Start row.
	 * @param col1 Start column.
	 * @param row2 End row.
	 * @param col2 End column.
	 * @throws DataConflictException
	 */
	void checkNewArrayFormula(int row1, int col1, int row2, int col2) throws DataConflictException;

	/**
	 * Check the validity of a single or multi-area cell edit operation.
	 * @param row1 Start row.
	 * @param col1 Start column.
	 * @param row2 End row.
	 * @param col2 End column.
	 * @throws DataConflictException
	 */
	void checkMultiSheetCellEdit(int row1, int col1, int row2, int col2) throws DataConflictException;

	/**
	 * Called when an entry is made in a cell.
	 * @param p1 Row
	 * @param c1 Column
	 * @param pEntry The entry
	 * @param bUndo Undo flag
	 * @exception F1Exception Can possibly be thrown by elements that need to clone the entry.
	 */
	boolean onEntry(int p1, int c1, Entry pEntry, boolean bUndo) throws F1Exception;

	/**
	 * Called when a cell format is applied to a range.
	 * @param p1 Top row
	 * @param c1 Left column
	 * @param p2 Bottom row
	 * @param c2 Right column
	 * @param style The cell format
	 * @exception DataConflictException thrown if unable to perform operation
	 */
	boolean onFormat(int p1, int c1, int p2, int c2, CellFormat style) throws DataConflictException;

	/**
	 * Change a style in a range.
	 * @param p1 Top row
	 * @param c1 Left column
	 * @param p2 Bottom row
	 * @param c2 Right column
	 * @param stylepars The extended format
	 * @exception DataConflictException thrown if unable to perform operation
	 */
	boolean onFormat(int p1, int c1, int p2, int c2, ExtendedFormatImpl stylepars) throws DataConflictException;

	/**
	 * Paste the clipboard.
	 * @param p1 Top row
	 * @param c1 Left column
	 * @param p2 Bottom row
	 * @param c2 Right column
	 * @param cut True for a cut, false for a copy or replicate.
	 * @return True if the event was absorbed, false to pass the event on.
	 * @exception DataConflictException if unable to substitute
	 */
	boolean onEditPaste(int p1, int c1, int p2, int c2, boolean cut) throws DataConflictException;

	/**
	 * Special paste of the clipboard.
	 * @param p1 Top row
	 * @param c1 Left column
	 * @param p2 Bottom row
	 * @param c2 Right column
	 * @param what Paste attribute flags.
	 * @return True if the event was absorbed, false to pass the event on.
	 * @exception DataConflictException if unable to substitute
	 */
	boolean onEditPasteSpecial(int p1, int c1, int p2, int c2, short what) throws DataConflictException;

}
