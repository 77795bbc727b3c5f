package com.f1j.swing.ui.ss;

import com.obvivio.util.Debug;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BookModel;
import com.f1j.ss.DefinedName;
import com.f1j.ss.Helpers;
import com.f1j.ss.RangeRef;
import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.ScrollList;
import com.f1j.swing.tools.ScrollText;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;

/**
 * A tab for editing defined names: a list of the existing names, a name
 * field, a formula field and buttons to add and delete names.
 */
public class DefinedNameTab extends Tab {

    private ScrollList<String> m_lstNames;

    private ScrollText m_txtFormula;

    protected JTextField m_txtName;

    private JButton m_btnAdd;

    private JButton m_btnDelete;

    private Label m_lblFormula;

    /**
     * 0 lists only non-virtual names, and any value with bit 0x1000 set lists only virtual names;
     * other values list nothing. The value is passed unchanged to setDefinedNameLocal.
     */
    short m_flag;

    /**
     * Constructor.
     * 
     * @param dlg
     *            the parent dialog for this tab.
     * @param captionID
     *            the ID for the tab's text.
     * @param flag
     *            the defined name flag as used by function setDefinedNameLocal
     *            provided by the BookModel class. If flag == 0 only
     *            non-virtual names are output.
     */
    DefinedNameTab(TabDialog dlg, int captionID, short flag) {
        super(dlg, 1073742082, captionID);
        m_flag = flag;
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        m_txtName = getJTextField(1073873271);
        m_lstNames = getScrollList(String.class, 1073873272);
        // Width follows the list's fixed cell width; a preferred height of zero leaves the height
        // to the surrounding layout.
        m_lstNames.setPreferredSize(new Dimension(
                m_lstNames.getList().getFixedCellWidth(), 0));
        m_lstNames.setSorted(true, true, getGroup());
        // doDelete and valueChanged each act on a single selected item.
        m_lstNames.getList().setSelectionMode(
                ListSelectionModel.SINGLE_SELECTION);
        m_txtFormula = getScrollText(1073873132);
        m_btnAdd = getJButton(1073873022);
        m_btnDelete = getJButton(1073873023);
        m_lblFormula = getLabel(1073873274);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // Any Throwable from adding or deleting is shown to the user and does not propagate out of
        // the event handler.
        try {
            Object source = ae.getSource();

            if (source == m_btnAdd) { /* add button? */

                set();

            } else if (source == m_btnDelete) { /* delete button? */

                // doDelete returns false only when no name is selected, and then nothing has been
                // changed.
                if (!doDelete())
                    getDialog().showMessage(
                            getImplString(1073741867));

            } else {
                super.actionPerformed(ae);
            }

        } catch (Throwable t) {
            showError(t);
        }
    }

    /**
     * The name is deleted from the book before the fields and list are touched, so if
     * deleteDefinedName throws, the fields and list stay as they were.
     */
    protected boolean doDelete() throws F1Exception {
        String name = m_lstNames.getSelectedItem();

        if (name != null) { /* have a name ? */

            getBookModel().deleteDefinedName(name);

            m_txtName.setText(""); /* clear out contents of name */
            m_txtFormula.setText(""); /* clear out contents of formula */

            m_lstNames.removeItem(name);

            m_btnDelete.setEnabled(false); /* nothing to delete now */

            return true;
        }

        return false;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // The cast assumes this tab is hosted by a DefinedNameTabDlg; in any other dialog, Enter
        // in a text area throws ClassCastException.
        if (e.getKeyCode() == KeyEvent.VK_ENTER
                && e.getSource() instanceof JTextArea) {
            ((DefinedNameTabDlg) getDialog()).doOk();
        } else {
            super.keyPressed(e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        try {
            String name = m_lstNames.getSelectedItem();

            // The selection is null after it is cleared, for example by removeItem; the fields
            // then keep their current text.
            if (name != null) { /* We got a name from the list? */
                BookModel bookModel = getBookModel();
                String sFormula = bookModel.getDefinedNameLocal(name);

                m_txtFormula.setText(sFormula);
                m_txtName.setText(name);

                // delete is only enabled for existing names that are not
                // data ranges
                DefinedName dn = ((BookImpl) bookModel.getBook())
                        .findDefinedName(name);
                if (dn != null && !dn.isDataRange()) {
                    m_btnDelete.setEnabled(true);
                } else {
                    m_btnDelete.setEnabled(false);
                }

            }

        } catch (F1Exception ex) {
            // With assertions disabled the assert expression is not evaluated, so the exception is
            // neither logged nor reported.
            assert (Debug.logExceptionAndAssert(ex));
        }
    }

    @Override
    protected JComponent getFocusControl() {
        return m_txtName;
    }

    @Override
    public void init() {
        try {
            BookModel bookModel = getBookModel();
            // The book locale's list separator joins several selected ranges. With ',' and two
            // selections the text is the first area, then ',', then the second area.
            char listSep = bookModel.getBook().getGroup()
                    .getBasicLocaleInfo().m_ctListSeparator.m_ch;
            StringBuffer sbRanges = new StringBuffer();
            // With no selection the formula field starts empty.
            int selectionCount = bookModel.getSelectionCount();
            for (int s = 0; s < selectionCount; s++) {
                RangeRef r = bookModel.getSelection(s);
                // A new buffer for each range keeps each formatted area separate.
                CharBuffer sb = new CharBuffer();
                if (s > 0)
                    sbRanges.append(listSep);
                Helpers.formatArea(bookModel.getSSView().getSheet(),
                        r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2(),
                        true, true, true, true, false, sb);
                sbRanges.append(sb.toString());
            }
            m_txtFormula.setText(sbRanges.toString());
            fillNameList();
            // Both buttons start disabled. textUpdated enables Add once both fields have text, and
            // valueChanged enables Delete for a deletable selected name.
            m_btnAdd.setEnabled(false);
            m_btnDelete.setEnabled(false);
        } catch (F1Exception ex) {
            assert (Debug.logExceptionAndAssert(ex));
        }
    }

    @Override
    public void set() throws Throwable {
        String name = m_txtName.getText(); /* name of defined name */
        String fmla = m_txtFormula.getText(); /* expression of defined name */

        /* missing either name or formula? */
        if ((name.length() == 0) || (fmla.length() == 0))
            return;

        // Error 73 is replaced by error 77; every other F1Exception propagates unchanged and the
        // list is not reloaded.
        try {
            getBookModel().setDefinedNameLocal(name, fmla, m_flag);
        } catch (F1Exception ex) { /* problem setting defined name? */
            if (ex.getError() == 73) /* return generic error message */
                throw new F1Exception((short) 77);
            else
                throw ex;
        }

        // The list is reloaded from the book rather than appended to, so redefining an existing
        // name does not add a second entry.
        fillNameList(); /* display all defined names */
    }

    @Override
    public void textUpdated() {
        super.textUpdated();

        // add is only enabled when both name and formula are given
        m_btnAdd.setEnabled((m_txtName.getText().length() > 0)
                && (m_txtFormula.getText().length() > 0));
    }

    /**
     * fills the name list
     */
    private void fillNameList() {
        try {
            BookModel bookModel = getBookModel();
            int count = bookModel.getDefinedNameCount();
            Vector<String> names = new Vector<String>(count);

            // Defined name indices run from 1 to count inclusive.
            for (int i = 1; i <= count; ++i) {
                if (bookModel.isShowDefinedNameInDlg(i)) {
                    // Only add the Names in the list that fit to the
                    // Virtual / Real tab
                    if ((((m_flag & 0x1000) > 0) && bookModel
                            .isVirtualDefinedName(i))
                            || (m_flag == 0)
                            && (!bookModel.isVirtualDefinedName(i))) {
                        names.addElement(bookModel.getDefinedName(i));
                    }
                }
            }
            // On an exception the list keeps its previous items.
            m_lstNames.setItems(names);
        } catch (F1Exception ex) {
            assert (Debug.logExceptionAndAssert(ex));
        }

    }
}
