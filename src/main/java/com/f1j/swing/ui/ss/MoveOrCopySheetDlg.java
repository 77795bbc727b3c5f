/*
 * Moves or copies a sheet of the current book to a position chosen from a list. init() fills the
 * list with each sheet's name plus one trailing entry whose index equals the sheet count. set()
 * passes the selected list index to copySheet() or moveSheet(), depending on the copy checkbox.
 * The book selector holds only the current book's name and stays hidden.
 */
package com.f1j.swing.ui.ss;

import com.obvivio.util.Debug;
import com.f1j.ss.UndoableEdit;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.ScrollList;
import com.f1j.util.F1Exception;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;

public class MoveOrCopySheetDlg extends Dialog
//=============================
{
    private ScrollList    m_lstSheets;
    private Label    m_lblBook;
    private JComboBox   m_cbxBook;  //Not used yet!
    private JCheckBox   m_chkCreateCopy;

    public MoveOrCopySheetDlg(JBook model) throws F1Exception
    //----------------------------------------------
    {
        super(model, true, 1073741920);
    }

    protected void initLayout()
    //--------------------------------------
    {
        super.initLayout();

        m_lblBook           = (Label) getCtrl(1073873002);
        m_cbxBook           = (JComboBox) getCtrl(1073873003);
        m_lstSheets         = getScrollList(String.class, 1073873005);
        m_chkCreateCopy     = getCheckBox(1073873006);
    }

    public void init()
    //----------------
    {
        try
        {
            //For now, only allow current book to be affected
            m_cbxBook.addItem(m_jBook.getBook().getName());
            m_cbxBook.setSelectedIndex(0);

            m_lblBook.setVisible(false);
            m_cbxBook.setVisible(false);

            //There is a sheet in the list for each sheet in the currently open book.
            for (int i=0; i< m_jBook.getNumSheets(); i++)
                m_lstSheets.addItem(m_jBook.getSheetName(i));
            //Add an additional position for moving a sheet to the "end"
            m_lstSheets.addItem(getImplString(1073741921));
            // The first entry is preselected, so set() has an index even when the user picks
            // nothing.
            m_lstSheets.setSelectedIndex(0);
        }
        catch( F1Exception e )
        {
            Debug.logException(e);
        }
    }

    protected JComponent getFocusControl()
    {
        return m_lstSheets;
    }


    public void set() throws Throwable
    {
        // The copy checkbox picks both the title resource of the undo edit and the operation; when
        // wantsUndoableEdit() is false no edit is made and null is passed to fireUndoableEdit().
        int iTitle = m_chkCreateCopy.isSelected() ? 1073741844 : 1073741843;
        UndoableEdit edit = wantsUndoableEdit() ? UndoableEdit.getGlobalEdit(m_bookModel.getSSView(),
            (getResources().getString(iTitle))) : null;

        if (m_chkCreateCopy.isSelected())
        {
            m_jBook.copySheet(m_lstSheets.getSelectedIndex());
        }
        else {
            m_jBook.moveSheet(m_lstSheets.getSelectedIndex());
        }

        fireUndoableEdit(edit);
    }

} //MoveOrCopySheetDlg
