package com.f1j.swing.ui.ss;

import com.f1j.ss.BookModel;
import com.f1j.swing.tools.ScrollText;

import javax.swing.JComponent;

/**
 * Tab that allows the user to define the print header and
 * footer strings.
 */
class TabHeaderFooter extends Tab {
    private ScrollText m_txtHeader;
    private ScrollText m_txtFooter;

    /**
     * Constructor
     *
     * @param dia Parent dialog
     */
    TabHeaderFooter(TabDialog dia) {
        super(dia, 1073741992);
    }

    /**
     * Looks up the header and footer text controls
     */
    protected void initLayout() {
        super.initLayout();
        // The text controls can be found only after super.initLayout has placed them.
        m_txtHeader = getScrollText(1073873168);
        m_txtFooter = getScrollText(1073873170);
    }

    protected JComponent getFocusControl() {
        // The header text area receives the tab's focus. This would fail if called before
        // initLayout.
        return m_txtHeader.getTextArea();
    }

    /**
     * Initialize the dialog then populate it
     *
     * @throws Throwable error
     */
    public void init() throws Throwable {
        BookModel bookModel = getBookModel();
        // Shows the header (top of page) information.
        m_txtHeader.setText(bookModel.getPrintHeader());

        // Shows the footer (bottom of page) information.
        m_txtFooter.setText(bookModel.getPrintFooter());
    }

    /**
     * gathers up the controls' state and writes these values to objects
     *
     * @throws Throwable error
     */
    public void set() throws Throwable {
        // Both strings are written back unconditionally, even when unchanged.
        BookModel bookModel = getBookModel();
        //Sets your header (top of page) information for subsequent worksheet pages.
        bookModel.setPrintHeader(m_txtHeader.getText());

        //Sets your footer (bottom of page) information for subsequent worksheet pages.
        bookModel.setPrintFooter(m_txtFooter.getText());
    }
}
