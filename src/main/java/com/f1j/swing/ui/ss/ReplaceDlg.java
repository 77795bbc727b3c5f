/*
 * Extends the find dialog with a replacement text field and a Replace All button. The replacement
 * text lives in a static field, so it is restored in initLayout and saved again in close for every
 * later instance. replace checks the current match again against the active cell before changing
 * anything, records one region undo edit and then moves on to the next match. replaceAll replaces
 * every match, recorded as one sheet-wide undo edit.
 */
package com.f1j.swing.ui.ss;

import com.f1j.ss.UndoableEdit;
import com.f1j.swing.engine.ss.JBook;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JTextField;

/** Replace Dialog
 *
 */
public class ReplaceDlg extends FindDlg
{
    private JTextField m_txtReplace;
    private JButton m_btnReplaceAll;
    
    /**
     * Static, so every ReplaceDlg instance shares it; it starts empty and is updated only in
     * close.
     */
    private static String m_ReplaceText = "";
    
    public ReplaceDlg(JBook jbook)
    {
        super(jbook, 1073741874);
    }

    public void actionPerformed(ActionEvent e)
    {
        if(e.getSource() == m_btnReplaceAll)
            replaceAll();
        else
            super.actionPerformed(e);
    }

    protected void initLayout()
    {
        super.initLayout();
    
        // The inherited Replace button is relabelled, taking its label and mnemonic from the same
        // resource ID.
        m_btnReplace.setLabel(getImplString(1073741876));
        m_btnReplace.setMnemonic(getResources().getChar(1073741876));
        
        m_txtReplace = getJTextField(1073872966);
        m_btnReplaceAll = getJButton(1073872967);
        
        m_txtReplace.setText(m_ReplaceText);
    }

    /**
     * The field is saved before super.close, so the next dialog opens with the same replacement
     * text.
     */
    void close()
    {
        m_ReplaceText = m_txtReplace.getText();
    
        super.close();
    }

    void replace()
    {
        try
        {
            // Both checks come before any change; if one throws, the catch below shows the error
            // and nothing is replaced.
            checkSheetProtected();
            checkAtLeastOneSelection();
    
            String findText = m_txtFind.getText();
            
            int flags = getFlags();
            
            int activeRow = m_bookModel.getActiveRow();
            int activeCol = m_bookModel.getActiveCol();
            m_bookModel.getSheet();
    
            // Search again and only replace if the match is the active cell,
            // since the user may have moved the cursor since the last search.
            m_frInfo = m_bookModel.find(findText, flags);
            
            // For example, with the cursor on B2 and the match found at B5, the row and column
            // differ, so nothing is replaced and the message below is shown.
            if( m_frInfo != null )
                if ((m_frInfo.getRow() != activeRow) || (m_frInfo.getCol() != activeCol))
                    m_frInfo = null;
            
            if (m_frInfo != null)
            {
                // The edit is created before the replacement and fired after it, so undo is
                // recorded only when a replacement actually happened.
                UndoableEdit undoableEdit = createUndoableRegionEdit(1073741841);
                m_bookModel.replace(findText, m_txtReplace.getText(), flags, m_frInfo);
                fireUndoableEdit(undoableEdit);

                // After replacing, the search moves on, and the next match is shown if find()
                // finds one.
                if (find())
                    showInfoCell();
            }
            else
            {
                showMessage(getImplString(1073741879));
            }
        }
        catch(Throwable t)
        {
            showError(t);
        }
    }

    /**
     * Unlike replace, no selection is required. find() must first succeed, which also fills
     * m_frInfo, and the sheet-wide edit covers changes anywhere on the sheet.
     */
    private void replaceAll()
    {
        try
        {
            checkSheetProtected();

            if (find())
            {
                UndoableEdit undoableEdit = createUndoableSheetEdit(1073741841);
                // 0x10 requests replacing all matches
                m_bookModel.replace(m_txtFind.getText(), m_txtReplace.getText(), getFlags() | 0x10, m_frInfo);
                fireUndoableEdit(undoableEdit);
            }
            else
            {
                showMessage(getImplString(1073741879));
            }
        }
        catch(Throwable t)
        {
            showError(t);
        }
    }
}
