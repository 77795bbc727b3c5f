/*
 * Edits two outline settings of the book: whether row summaries and column summaries come before
 * their detail. init() copies the current flags into the two checkboxes, and set() writes each
 * checkbox back, row flag first, without any undoable edit.
 */
package com.f1j.swing.ui.ss;

import com.f1j.swing.engine.ss.JBook;

import javax.swing.JCheckBox;

public class OutlineOptionsDlg extends Dialog
//=============================
{

    private JCheckBox    m_chkRowSumm,
                    m_chkColSumm;

    public OutlineOptionsDlg(JBook bookModel)
    //------------------------------------------
    {
        super(bookModel, true, 1073741893);
    }

    protected void initLayout()
    //--------------------------------------
    {
        super.initLayout();

        m_chkRowSumm = getJCheckBox(1073872981);
        m_chkColSumm = getJCheckBox(1073872982);
    }

    public void init()
    //----------------
    {
        m_chkRowSumm.setSelected(m_bookModel.isRowSummaryBeforeDetail());
        m_chkColSumm.setSelected(m_bookModel.isColSummaryBeforeDetail());

    } // init

    public void set()
        throws Throwable
    //---------------
    {
        m_bookModel.setRowSummaryBeforeDetail(m_chkRowSumm.isSelected());

        m_bookModel.setColSummaryBeforeDetail(m_chkColSumm.isSelected());

    } // set

} // OutlineOptionsDlg
