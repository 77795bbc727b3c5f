package com.f1j.swing.ui.ss;

import com.f1j.mvc.UndoableEdit;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;

/**
 * Dialog Tab for define names. Contains two tabs for controling the
 * virtual/real names.
 */
public class DefinedNameTabDlg extends TabDialog {

    // init to first tab
    static int m_iDefaultIndex = 0;

    /**
     * Constructor
     * 
     * @param book
     *            the JBook for which this dialog is showing..
     * @throws F1Exception
     *             if we cannot get access to the necessary objects
     */
    public DefinedNameTabDlg(JBook book) throws F1Exception {
        super(book, true, 1073742084);
        // Apply is both disabled and hidden, so changes go through OK and the tabs' own buttons.
        getApplyButton().setEnabled(false);
        getApplyButton().setVisible(false);
        addTab(new DefinedNameTab(this, 1073742082, (short) 0));
        // 4096 is 0x1000, the bit DefinedNameTab tests for virtual names; the first tab's 0
        // selects real names.
        addTab(new DefinedNameTab(this, 1073742083, (short) 4096));
    }

    @Override
    protected UndoableEdit createUndoableEdit() throws F1Exception {        
        // No undoable edit is created for this dialog.
        return null;
    }

    @Override
    protected int getDefaultIndex() {
        return m_iDefaultIndex;
    }

    @Override
    protected void setDefaultIndex(int iDefaultIndex) {        
        // The index is static, so it is shared by every instance of this dialog in the JVM.
        m_iDefaultIndex = iDefaultIndex;
    }

    /**
     * Used to dispatch an ok to the tabs.
     */
    void doOk() {
        // This lets DefinedNameTab.keyPressed trigger OK from Enter.
        okClicked();
    }
}
