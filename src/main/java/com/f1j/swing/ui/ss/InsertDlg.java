/*
 * Reuses the delete-cells dialog to insert cells instead. call() asks the book model's action
 * object to insert a range at the given area's bounds in direction sDir, between taking and firing
 * an undoable sheet edit.
 */
package com.f1j.swing.ui.ss;

import com.f1j.ss.BookModelImpl;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.UndoableEdit;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;

// Insert cells
public class InsertDlg extends DeleteDlg
//======================================
{
//--------------------------------------------------------------------------
// Constructor
//--------------------------------------------------------------------------

    // Constructor
    public InsertDlg(JBook bookModel)
        throws F1Exception
    //----------------------------------------
    {
        super (bookModel, 1073741871);

    } // constructor

    void call(TAreaConst area, short sDir)
        throws F1Exception
    //-------------------------------------
    {
        // Taken before the insert and fired after it so the insert is recorded in it; the cast
        // requires the JBook's model to be a BookModelImpl.
        UndoableEdit edit = createUndoableSheetEdit(1073741835);
            BookModelImpl bookModel =
                (BookModelImpl) m_jBook.getBookModel();
            bookModel.action().insertRange(area.getRow1(), area.getCol1(),
                area.getRow2(), area.getCol2(), sDir);
        fireUndoableEdit(edit);
    } // call
} // InsertDlg
