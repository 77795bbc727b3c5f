package com.f1j.swing.ui.ss;

import com.f1j.ss.AccessDeniedException;
import com.f1j.ss.BookModel;
import com.f1j.ss.Constants;
import com.f1j.stdgui.ui.ss.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;

import java.awt.event.WindowEvent;

/** The TabDialog class is the base class for tabbed dialogs
 * operating on a JBook. It provides functions for accessing the
 * workbook which may be modified by the dialog.
 */
public abstract class TabDialog extends com.f1j.swing.tools.TabDialog
        implements Constants {
    /** JBook on which to operate */
    private JBook m_jBook;

    /** Creates a new TabDialog object
     * @param jBook the dialogs parent JBook
     * @param bModal specifies whether the dialog is modal
     * @param nTitleIndex title resource index
     */
    public TabDialog(JBook jBook, boolean bModal, int nTitleIndex){
        this(jBook, bModal, nTitleIndex, false);
     }

    /** Creates a new TabDialog
     * @param jBook JBook on which to operate
     * @param bModal specifies whether the dialog is modal or non-modal
     * @param nTitleIndex the title resource index
     * @param bResizable are the dialogs resizable
     */
    public TabDialog(JBook jBook, boolean bModal, int nTitleIndex,
            boolean bResizable) {
        // The title is looked up in the resources of the book's group, so jBook must be non-null
        // here.
        super(jBook, jBook.getAdapter(), bModal,
                Resources.lockAndGetResources(jBook.getBook().getGroup()).
                getString(nTitleIndex), bResizable);

        // The book is stored before childIsActive runs, because that method does nothing while
        // m_jBook is null.
        m_jBook = jBook;

        // inform parent book
        childIsActive();
    }

    /** Gets the parent JBook
     * @return The parent JBook
     */
    protected JBook getJBook() {
        return m_jBook;
    }

    /** Gets the parent BookModel
     * @return The parent BookModel
     */
    protected BookModel getBookModel() {
        // The JBook itself serves as the BookModel.
        return m_jBook;
    }

    /** Gets the specified string resource
    * @param    nID the resource index
    * @return the resource string
    */
    String getResourceString(int nID) {
        return Resources.lockAndGetResources(m_jBook.getBook().getGroup()).
                getString(nID);
    }

    /** Informs the parent book when the dialog is activated
     * @param ev window event
     */
    public void windowActivated(WindowEvent ev) {
        childIsActive();
    }

    /** Override super class to clean up
     * @param ev window event
     */
    public void windowClosed(WindowEvent ev) {
        super.windowClosed(ev);
        // The reference is cleared after the superclass closes the dialog. Later calls to
        // childIsActive then do nothing, and getBookModel returns null.
        m_jBook = null;
    }

    /** Check integer between min and max
     * @param min minimum valid value
     * @param nValue specified value
     * @param max maximum valid value
     * @return nValue if it lies between min and max, otherwise min
     * @throws F1Exception book error
     */
    int checkPages(int min, int nValue, int max) throws F1Exception {

        // An out-of-range value is replaced by min, not clamped to the nearer bound. For example,
        // checkPages(1, 12, 10) returns 1, not 10.
        if ((nValue < min) || (nValue > max)) {
            return min;
        }

        return nValue;
    }

    /** checkSheetProtected
     * @throws F1Exception book error
     */
    void checkSheetProtected() throws F1Exception {
        if (getBookModel().isSheetProtected()) {
            // This check fails whenever the book model reports the sheet as protected.
            throwException((short) 29);
        }
    }

    /** checkAllowedSelectionAction
     * @param nSelType the selection type
     * @throws AccessDeniedException if the selection is invliad
     */
    void checkAllowedSelectionAction(int nSelType)
            throws AccessDeniedException {
        if (!(getBookModel().isAllowedSheetAction(nSelType)))
            throw new AccessDeniedException(
                AccessDeniedException.eSheetIsProtected);
    }

    /** Throw an F1Exception withg specified error id
     * @param nErrorID the error id
     * @throws F1Exception book error
     */
    void throwException(short nErrorID) throws F1Exception {
        throw new F1Exception(nErrorID);
    }

    /** Notifies the parent book that a child dialog is active.
     */
    private void childIsActive() {
        // windowActivated can still arrive after windowClosed has cleared the book, so the book is
        // checked for null.
        if (m_jBook != null) {
            // not released yet
            getLock();

            // The lock is released in finally even if the book's notification throws.
            try {
                m_jBook.childIsActive();
            } finally {
                releaseLock();
            }
        }
    }
}
