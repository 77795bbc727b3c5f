package com.f1j.swing.ui.ss.matrix;

import com.obvivio.util.Debug;
import com.f1j.ss.Constants;
import com.f1j.ss.UndoableEdit;
import com.f1j.ss.datarange.DataRangeDef;
import com.f1j.ss.datarange.DataRangeModel;
import com.f1j.stdgui.ui.ss.matrix.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidDataException;
import com.f1j.util.Locale;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowEvent;

/**
 * Superclass for matrix dialogs
 */
public abstract class Dialog extends com.f1j.swing.tools.Dialog
    implements Constants {

    /**
     * All three are cleared in windowClosed; getters that dereference them must not run after the
     * window has closed.
     */
    private JBook m_jBook;
    private DataRangeModel m_matrixModel;
    private DataRangeDef m_definition;

    public Dialog(JBook ssv, boolean modal, int title) {
        this(ssv, ssv, modal, title);
    }

    public Dialog(Component parent, JBook ssv, boolean modal, int title) {
        this(parent, ssv, modal, title, title);
    }

    public Dialog(JBook ssv, boolean modal, int title, int help) {
        this(ssv, ssv, modal, title, help);
    }

    public Dialog(Component parent, JBook ssv, boolean modal, int title, int help) {
        super(parent, ssv.getAdapter(), Resources.lockAndGetResources(ssv.getBook().getGroup()), modal, title, help);
        m_jBook = ssv;
        // The book is notified once on construction and again on every window activation.
        childIsActive();
    }

    /**
     * Notifies the JBook that this dialog is active.
     */
    public void windowActivated(WindowEvent event) {
        childIsActive();
    }

    /**
     * Clears references to the JBook and its DataRangeModel.
     */
    public void windowClosed(WindowEvent event) {

        super.windowClosed(event);
        m_jBook = null;
        m_matrixModel = null;
        m_definition = null;
    }

    /**
     * Throws an F1Exception if the user has not made a selection in the embedded spreadsheet.
     */
    void checkAtLeastOneSelection() throws F1Exception {
        if (m_jBook.getSelectionCount() == 0) {
            throwException((short) 35);
        }
    }

    /**
     * Throws an F1Exception if the user has not made exactly one selection in the embedded spreadsheet.
     */
    void check4OnlyOneSelection() throws F1Exception {
        if (m_jBook.getSelectionCount() != 1) {
            throwException((short) 14);
        }
    }

    /**
     * Throws an F1Exception if the sheet is protected
     */
    void checkSheetProtected() throws F1Exception {
        if (m_jBook.isSheetProtected())
            throwException((short) 29);
    }

    /**
     * Throws an F1Exception with the given code
     */
    void throwException(short code) throws F1Exception {
        throw new F1Exception(code);
    }

    /**
     * Creates an UndoableEdit if undoable edits are wanted.
     * The dialog holds its lock while the UndoableEdit is created.
     * @return UndoableEdit or null if no undoable edit is wanted.
     */
    UndoableEdit createUndoableMatrixRangeEdit(String editName) {
        // The lock is held only while the edit is created. Callers must handle the null returned
        // when no undoable edit is wanted.
        if (wantsUndoableEdit()) {
            getLock();
            try {
                return UndoableEdit.getSheetEdit(m_jBook.getSSView(), editName);
            } finally {
                releaseLock();
            }
        }
        return null;
    }

    /**
     * Creates a protected sample JBook of 50 rows and 100 columns
     * in a fixed width font; returns null on failure.
     */
    JBook createSampleJBook() {

        JBook ssv = new JBook();
        // The lock is held for the whole setup and released in finally, on both the normal return
        // and the failure path.
        ssv.getLock();
        try {
            ssv.setShowEditBar(false);
            ssv.setShowEditBarCellRef(false);
            ssv.setShowTabs((short) 0);
            ssv.setShowTypeMarkers(false);
            ssv.setShowRowHeading(false);
            ssv.setAllowEditHeaders(false);
            int maxRow = 50;
            int maxCol = 100;
            ssv.setMaxRow(maxRow);
            ssv.setMaxCol(maxCol);
            for (int i = 0; i < maxCol; i++) {
                // Every one of the 100 column headings is set to empty text.
                ssv.setColText(i, "");
            }
            int dpi = getToolkit().getScreenResolution();
            // Integer math scales 300 by 150 to the screen; at 96 dpi that gives 300*96/100 = 288
            // by 150*96/100 = 144 pixels.
            ssv.setPreferredSize(new Dimension(300 * dpi / 100, 150 * dpi / 100));
            ssv.setDefaultFont(Locale.getFixedCharWidthFont(ssv.getBook().getGroup().getUILocale()), 200);
            // Autofit runs after the fixed width font is set so the widths are measured in that
            // font.
            ssv.setColWidthAuto(0, 0, maxRow, maxCol, true);
            ssv.getBook().getSheet(0).setEnableProtection(true);
            ssv.setVisible(true);
            return ssv;
        } catch (F1Exception e) {
            // The logging call sits inside assert, so it runs only with assertions enabled.
            // Otherwise the failure is reported just by the null return.
            assert Debug.logException(e, "Error displaying SampleJBook " + e);
            return null;
        } finally {
            ssv.releaseLock();
        }
    }

    /**
     * Notifies the JBook, if any, that this dialog is active.
     */
    private void childIsActive() {

        // Guards calls arriving after windowClosed has cleared the book.
        if (m_jBook != null) {
            getLock();
            try {
                m_jBook.childIsActive();
            } finally {
                releaseLock();
            }
        }
    }

    /**
     * Gets the active JBook
     */
    protected final JBook getJBook() {
        return m_jBook;
    }

    /**
     * Gets the DataRangeModel of the active JBook.
     */
    protected final DataRangeModel getMatrixModel() {
        // Fetched once and cached until the window closes, so all callers share the same model and
        // definition.
        if (m_matrixModel == null) {
            m_matrixModel = m_jBook.getDataRangeModel();
        }
        return m_matrixModel;
    }

    /**
     * Gets the DataRangeDef of the DataRangeModel.
     */
    protected final DataRangeDef getMatrixRangeDef() {
        if (m_definition == null) {
            m_definition = getMatrixModel().getDataRangeDef();
        }
        return m_definition;
    }

    /**
     * Applies the current DataRangeDef to the DataRangeModel.
     */
    protected final void applyMatrixRangeDef() throws F1Exception, InvalidDataException {
        // Applies the cached definition, so changes made through getMatrixRangeDef are what gets
        // applied.
        getMatrixModel().applyDataRangeDef(getMatrixRangeDef());
    }
}
