/*
 * Edits row heights for every selected range, building on the default row height dialog's fields
 * for the height, the units and the auto/custom choice. init loads the state of the first selected
 * row, and actionPerformed keeps the default checkbox consistent with the other controls while
 * holding the dialog lock. set checks the height, then applies it to each selection inside one
 * sheet undo edit.
 */
package com.f1j.swing.ui.ss;

import com.obvivio.util.Debug;
import com.f1j.ss.BookModelImpl;
import com.f1j.ss.RangeRef;
import com.f1j.ss.UndoableEdit;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

/** Row Height Dlg.
 *
 */
public class RowHeightDlg extends DefRowHeightDlg
{
    private JCheckBox m_chkDefault;
    
    private JButton m_btnDefault;

    public RowHeightDlg(JBook jbook) throws F1Exception
    {
        super(jbook, 1073741869);
    
        checkAtLeastOneSelection();
    }

    /**
     * The lock is released in finally, so it is freed even when a handler throws. Clicks on the
     * radio buttons leave processed false, so the base class also handles them after the default
     * box is cleared.
     */
    public void actionPerformed(ActionEvent e)
    {
        getLock();
        try
        {
            boolean processed = false;
    
            Object src = e.getSource();
            
            if( src == m_chkDefault)
            {
                // super.init is the default-height dialog's init, so checking the box fills the
                // controls with the default row height, not the selected row's.
                if( m_chkDefault.isSelected())
                    super.init();
                    
                processed = true;
            }
            else if( ( src == m_rdoCustom) || ( src == m_rdoAuto))
            {
                m_chkDefault.setSelected( false);
            }
            else if( src == m_btnDefault)
            {
                // After the default-height dialog returns, the controls are reloaded only if the
                // default box is checked, so they reflect any new default.
                new DefRowHeightDlg( m_jBook).setVisible(true);
    
                if( m_chkDefault.isSelected())
                    super.init();
                
                processed = true;
            }
    
            if( !processed)
                super.actionPerformed( e);
        }
        finally
        {
            releaseLock();
        }

    }

    protected void initLayout()
    {
        super.initLayout();
        
        m_chkDefault = getJCheckBox(1073872933);
        m_btnDefault = getJButton(1073872936);
    }
 
    /**
     * Typing in a text field means a custom height, so the default box is cleared and custom is
     * selected.
     */
    public void textUpdated()
    {
        if( getFocusOwner() instanceof JTextField)
        {
            m_chkDefault.setSelected(false);
            m_rdoCustom.setSelected(true);
        }
    }

    public void init()
    {
        try
        {
            m_eUnits = m_units.getDefaultUnits();
    
            // Only the first row of the selection is read, even when several rows or ranges are
            // selected.
            int row = m_bookModel.getSelStartRow();
            
            if( m_bookModel.isRowHeightAutomatic(row))
            {
                m_rdoAuto.setSelected(true);
                m_chkDefault.setSelected(m_bookModel.isDefaultRowHeightAutomatic());
                m_txtHeight.setText("");
            }
            else
            {
                int rowHeight = m_bookModel.getRowHeight(row);
    
                m_rdoCustom.setSelected(true);
                // The default box is checked only when this row's height equals the default height
                // exactly.
                m_chkDefault.setSelected(rowHeight == m_bookModel.getDefaultRowHeight());
                m_txtHeight.setText(m_units.format(rowHeight, m_eUnits, (short) 3));
            }
    
            // The unit values start at 1 and the combo index at 0, so unit 1 selects the first
            // entry.
            m_cboUnits.setSelectedIndex(m_eUnits - 1);
        }
        catch(F1Exception f)
        {
            assert Debug.logExceptionAndAssert(f);
        }
    }

    public void set() throws Throwable
    {
        boolean automatic = m_rdoAuto.isSelected();
        
        int height;
        
        // For automatic rows the default height is passed as the height value, together with the
        // automatic flag.
        if( automatic)
            height = m_bookModel.getDefaultRowHeight();
        else
        {
            // Input that fails to parse, or that parses below 0 or above 8180.0, is rejected
            // through the height field.
            if( !m_units.parseInput(m_txtHeight.getText(),
                                    m_eUnits,
                                    (short) 3)
                || m_units.m_rResult < 0
                || m_units.m_rResult > 8180.0 ) throwDialogDataException( m_txtHeight);
    
            // The cast truncates toward zero: a parsed 15.7 becomes 15.
            height = (int)m_units.m_rResult;
        }
    
        UndoableEdit undoableEdit;
        int selectionCount = m_bookModel.getSelectionCount();
        
        undoableEdit = createUndoableSheetEdit( 1073741846);
        
        try
        {
            // Each range sets rows row1 through row2; all ranges share the single undo edit
            // created above.
            for ( int i = 0; i < selectionCount; i++)
            {
                RangeRef sel = m_bookModel.getSelection( i);
                ((BookModelImpl) m_jBook.getBookModel()).action().setRowHeight( sel.getRow1(), sel.getRow2(), height, false, automatic);
            }
    
            fireUndoableEdit(undoableEdit);
        }
        catch ( F1Exception e)
        {
            // On failure the edit for the selections already changed is kept, and the exception
            // is passed on to the caller.
            fireUndoableEdit(undoableEdit);
            throw e;
        }
        
        // Runs only when every range succeeded, since a failure is rethrown before this point.
        m_units.setMetric(m_eUnits);
    }
}
