/*
 * A dialog tab that edits the workbook's code name. The field is filled from the book and disabled
 * when the book prohibits the Integer.MIN_VALUE flag. set writes the text back unchanged.
 */
package com.f1j.swing.ui.ss;

import com.f1j.ss.Book;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class TabWorkbookVBA extends Tab {
    
    TabWorkbookVBA(TabDialog tabDialog) {
        super(tabDialog, 1073741991);
    }

    protected void initLayout() {
        super.initLayout();
        m_txtCodeName = getJTextField(1073873166);
    }

    protected JComponent getFocusControl() {
        return m_txtCodeName;
    }
    
    public void init() throws Throwable {
        Book book = getBookModel().getBook();
        m_txtCodeName.setText(book.getCodeName());
        // The field stays editable only while the book does not prohibit this flag.
        m_txtCodeName.setEnabled(!book.isProhibited(Integer.MIN_VALUE));
    }
    
    public void set() throws Throwable {
        getBookModel().getBook().setCodeName(m_txtCodeName.getText());
    }
    
    private JTextField m_txtCodeName;
}
