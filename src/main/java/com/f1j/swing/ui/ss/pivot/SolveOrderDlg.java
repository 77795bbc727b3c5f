package com.f1j.swing.ui.ss.pivot;

import com.obvivio.util.Debug;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.ScrollList;
import com.f1j.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.event.ListSelectionEvent;

/**
 * Lists the pivot range's formulas in solve order. Move and delete are applied to the pivot range
 * at once, so there is nothing to cancel.
 */
public class SolveOrderDlg extends Dialog
{
    // Attributes
    //==========================================================================

    private final PivotRange m_pivotRange;
    /**
     * One buffer reused for every list entry; it is cleared before each formula is written into
     * it.
     */
    private final StringBuffer m_strBuf;
    private boolean m_isChanged = false;

    private ScrollList m_lstFormulas;
    private JButton m_btnMoveUp;
    private JButton m_btnMoveDown;
    private JButton m_btnDelete;
    private JButton m_btnClose;

    // Constructor
    //==========================================================================

    /**
     * Solve order dialog
     *
     * @param jBook Jbook
     * @param pivotRange PivotRange
     */
    public SolveOrderDlg(JBook jBook, PivotRange pivotRange)
    {
        super(jBook, true, 1073741900);

        assert pivotRange != null;

        m_pivotRange = pivotRange;

        m_strBuf = new StringBuffer();
    }

    // Methods
    //==========================================================================

    /**
     * initialize the UI
     */
    protected void initLayout()
    {
        super.initLayout();

        m_lstFormulas = getScrollList(String.class, 1073873041);
        m_btnMoveUp = getJButton(1073873042);
        m_btnMoveDown = getJButton(1073873043);
        m_btnDelete = getJButton(1073873016);
        m_btnClose = getJButton(1073873022);

        m_lstFormulas.setSelectionMode(0);
    }

    /**
     * Fill the listbox, and enable/disable buttons
     */
    public void init()
    {
        updateList();
        updateButtons();
    }

    public void actionPerformed(ActionEvent event)
    {
        Object source = event.getSource();            

        if (source == m_btnMoveUp)
        {
            onMove(true);
        }
        else if (source == m_btnMoveDown)
        {
            onMove(false);
        }
        else if (source == m_btnDelete)
        {
            onDelete();
        }
        else if (source == m_btnClose)
        {
            okClicked();
        }
        else
        {
            super.actionPerformed(event);
        }
    }

    /**
     * Cancel is not appropriate for this dialog as the operations are
     * applied immediately, so it acts like closing the dialog
     */
    protected void cancelClicked()
    {
        okClicked();
    }

    // private Methods

    /**
     * move the selected formula in the list up when bMoveUp is true, and vice versa
     * selected formula after move is selected.
     *
     * @param bMoveUp move up when true, else down
     */
    void onMove(boolean bMoveUp)
    {
        // Set before the call, so set() clears the undo list even when the move fails.
        m_isChanged = true;

        int idx = m_lstFormulas.getSelectedIndex();
        // At the top this gives -1, and at the bottom it gives the item count. updateButtons
        // disables the matching button at either end.
        int newIdx = bMoveUp ? idx - 1 : idx + 1;

        try
        {
            m_pivotRange.moveFormula(idx, newIdx, false);
            // The new index must be selected before updateList(), because updateList() reads the
            // selection to restore it after rebuilding the list.
            m_lstFormulas.setSelectedIndex(newIdx);
        }
        catch (F1Exception e)
        {
            assert Debug.logException(e);
        }

        updateList();
    }

    /**
     * delete the selected formula
     */
    void onDelete()
    {
        // Set before the call, so even a failed delete clears the undo list in set().
        m_isChanged = true;

        try
        {
            // Delete is disabled when nothing is selected, so the index here is normally not -1.
            m_pivotRange.deleteFormula(m_lstFormulas.getSelectedIndex(), false);
        }
        catch (F1Exception e)
        {
            assert Debug.logException(e);
        }

        updateList();
    }

    /**
     * Clear the undo list if this dialog performed any edits
     * Otherwise do nothing
     *
     * @see Dialog#set()
     */
    public void set() throws Throwable
    {
        // Only clears the undo list when an edit was tried; just opening and closing the dialog
        // leaves undo history alone.
        if (m_isChanged)
        {
            getJBook().getController().clearUndoableEdits();
        }
    }

    /**
     * fill the listbox
     */
    private void updateList()
    {
        try
        {
            // The selection is read before removeAllItems() clears it.
            int iteratorPos = m_lstFormulas.getSelectedIndex();
            m_lstFormulas.removeAllItems();

            int itemCount = m_pivotRange.getFormulaCount();

            for (int index = 0; index < itemCount; index++)
            {
                m_strBuf.setLength(0);
                m_strBuf.append(m_pivotRange.getFormulaName(index));
                m_strBuf.append(m_pivotRange.getFormula(index));
                m_lstFormulas.addItem(m_strBuf.toString());
            }

            // Keeps the selection in range after a delete. With 3 formulas and index 2 deleted,
            // the count is 2 and index 1 is selected. An empty list gives -1, so nothing is
            // selected.
            if (iteratorPos >= itemCount)
            {
                iteratorPos = itemCount - 1;
            }

            m_lstFormulas.setSelectedIndex(iteratorPos);
        }
        catch (F1Exception e)
        {
            assert Debug.logExceptionAndAssert(e);
        }
    }

    /**
     * enable/disable buttons based on the current selection
     */
    private void updateButtons()
    {
        int idx = m_lstFormulas.getSelectedIndex();

        // The first item cannot move up and the last cannot move down; -1 means nothing is
        // selected.
        m_btnMoveUp.setEnabled(idx != -1 && idx != 0);
        m_btnMoveDown.setEnabled(idx != -1 && idx != m_lstFormulas.getItemCount() - 1);
        m_btnDelete.setEnabled(idx != -1);
    }

    public void valueChanged(ListSelectionEvent event)
    {
        // Only selection changes in the formula list itself update the buttons.
        if (event.getSource() == m_lstFormulas.getList())
        {
            updateButtons();
        }
    }
}
