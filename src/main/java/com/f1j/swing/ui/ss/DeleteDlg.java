package com.f1j.swing.ui.ss;

import com.f1j.ss.BookModelImpl;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.UndoableEdit;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;

import javax.swing.JComponent;

/**
 * A dialog which lets the user choose how to delete the selected range of
 * cells.
 */
public class DeleteDlg extends Dialog {

    /**
     * Constructor
     * 
     * @param jBook
     *            the JBook for which this dialog is showing.
     * @throws F1Exception
     *             if we cannot get access to the necessary objects
     */
    public DeleteDlg(JBook jBook) throws F1Exception {
        this(jBook, 1073741872);
    }

    /**
     * Constructor
     * 
     * @param book
     *            the JBook for which this dialog is showing.
     * @param ddDelete
     *            the resource id for the dialog to use.
     * @throws F1Exception
     *             if we cannot get access to the necessary objects
     */
    protected DeleteDlg(JBook book, int ddDelete) throws F1Exception {
        // Both checks run in the constructor, so construction fails with F1Exception before the
        // dialog shows. Protection is checked first, so a protected sheet reports 71 even when
        // several ranges are selected.
        super(book, true, 1073741870, ddDelete);
        checkSheetProtected();
        check4OnlyOneSelection();
    }

    @Override
    protected JComponent getFocusControl() {
        return getJRadioButton(1073872948);
    }

    @Override
    public void init() {
        // The second radio button (index 1) is selected on every init; the previous choice is not
        // remembered.
        getResourceManager().setRadioGroupSelection(
                1073872947, 1);
    }

    @Override
    public void set() throws Throwable {
        int deleteWhat;

        // map the selected radio button to the delete type
        switch (getResourceManager().getRadioGroupSelection(
                1073872947)) {
            // Radio indices 0 to 2 map to delete types 1 to 3; any other index, including no
            // selection, gives 4.
            case 0:
                deleteWhat = 1;
                break;
            case 1:
                deleteWhat = 2;
                break;
            case 2:
                deleteWhat = 3;
                break;
            default:
                deleteWhat = 4;
        }

        // Only area 0 is used; the constructor required exactly one selection.
        TAreaConst r = ((BookModelImpl) m_jBook.getBookModel()).selection()
                .getAreaConst(0);

        call(r, (short) deleteWhat);
    }

    /**
     * Function to call the deleteRange command for the indicated cell range.
     */
    void call(TAreaConst range, short type) throws F1Exception {

        // The edit is created before deleteRange runs and fired only after it returns, so it is
        // never fired if the deletion throws. It is null when no undo is wanted.
        UndoableEdit edit = createUndoableSheetEdit(1073741834);

        ((BookModelImpl) m_jBook.getBookModel()).action().deleteRange(
                range.getRow1(), range.getCol1(), range.getRow2(),
                range.getCol2(), type);

        fireUndoableEdit(edit);
    }
}
