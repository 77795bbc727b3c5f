/*
 * Goto dialog: the user types a reference into a RefEdit, and set selects that reference in the
 * book and then shows the active cell.
 */
package com.f1j.swing.ui.ss;

import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.engine.ss.RefEdit;
import com.f1j.util.RscDialog;

import javax.swing.JComponent;

public class GotoDlg extends Dialog {

    public GotoDlg(JBook book) {
        super(book, true, 1073741883);
    }

    protected void initLayout() {
        super.initLayout();
    }

    public JComponent createCustomControl(RscDialog rscDlg) {
        // Only the control with this resource ID becomes the RefEdit; the base class builds all
        // other controls.
        if (rscDlg.m_nID == 1073872969) {
            m_reGoto = new RefEdit(m_bookModel, 1074792455);
            return m_reGoto;
        }
        return super.createCustomControl(rscDlg);
    }

    protected JComponent getFocusControl() {
        return m_reGoto;
    }

    public void init() {
    }

    public void set() throws Throwable { 
        m_bookModel.setSelection(m_reGoto.getFormula());
        m_bookModel.showActiveCell();
    }

    private RefEdit m_reGoto;
}
