/*
 * Sets the width of the selected columns, reusing DefColWidthDlg's units combo, width field and
 * conversion. A checkbox records whether the width matches the book default. init ticks it when
 * the start column's width equals the default, and ticking it reloads the default width through
 * DefColWidthDlg.init. Editing the text, or changing units from the focused combo, clears it. set
 * applies the parsed width, together with the checkbox state, to every selected range under one
 * undo edit.
 */
package com.f1j.swing.ui.ss;

import com.obvivio.util.Debug;
import com.f1j.ss.BookModelImpl;
import com.f1j.ss.RangeRef;
import com.f1j.ss.UndoableEdit;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;
import com.f1j.util.StringHelpers;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

public class ColWidthDlg extends DefColWidthDlg
{
	private JCheckBox m_chkDefault;
	private JButton   m_btnDefault;
	private String    m_strStart;

    public ColWidthDlg(JBook jBook) throws F1Exception
    {
        super(jBook, 1073741856);

        checkAtLeastOneSelection();
    }

    /**
     * The lock is released in finally so that a handler that throws doesn't leave it held.
     */
    public void actionPerformed(ActionEvent event)
    {
        getLock();
        try
        {
            Object source = event.getSource();

            if ( source == m_chkDefault )
            {
                if ( m_chkDefault.isSelected() )
                    super.init();
            }
            else if ( source == m_btnDefault )
            {
                // Opens the default width dialog; afterwards the field is refreshed from the
                // possibly new default only if the checkbox is still ticked.
                DefColWidthDlg dlg = new DefColWidthDlg( m_jBook );
                dlg.setVisible(true);

                if ( m_chkDefault.isSelected() )
                    super.init();
            }
            else
            {
                super.actionPerformed(event);

                // Only a unit change made from the focused combo clears the checkbox; a change
                // made while focus is elsewhere leaves it.
                if ( source==m_cboUnits && getFocusOwner()==m_cboUnits)
                    m_chkDefault.setSelected(false);
            }
        }
        finally
        {
            releaseLock();
        }
    }

    public void textUpdated()
    {
    	// Typing in the width field means the width is no longer the default.
    	if (getFocusOwner() instanceof JTextField)
            m_chkDefault.setSelected(false);
    }

    protected void initLayout()
    {
        super.initLayout();

        m_chkDefault = getJCheckBox(1073872933);
        m_btnDefault = getJButton(1073872936);
    }

    public void init()
    {
        try
        {
            boolean bMetric = (m_bookModel.getColWidthUnits() == 1);
            m_eUnits = (bMetric ? m_units.getDefaultUnits() : (short) 0);
            m_cboUnits.setSelectedIndex(m_eUnits);

            // The width shown comes from the selection's start column only, even when several
            // columns are selected.
            int width = m_bookModel.getColWidth(m_bookModel.getSelStartCol());
            m_txtWidth.setText(m_units.format(width - getFudgeFactor(bMetric), m_eUnits, bMetric ? (short) 3 : (short) 4));

            m_chkDefault.setSelected(width == m_bookModel.getDefaultColWidth());

            // Saved after the field is filled so that set can skip all work when the text is
            // unchanged.
            m_strStart = m_txtWidth.getText();
        }
        catch (F1Exception e)
        {
        	// The logging call sits inside assert, so it runs only when assertions are enabled.
        	assert Debug.logExceptionAndAssert( e);
        }
    }

    public void set() throws Throwable
    {
        if ( !StringHelpers.equals(m_strStart, m_txtWidth.getText(), true) )
        {
            boolean bMetric = (m_eUnits != 0);

            if (!m_units.parseInput( m_txtWidth.getText(), m_eUnits, bMetric ? (short) 3 : (short) 4) || m_units.m_rResult<0.0 || 65535.0<(bMetric ? m_units.convertValue(m_units.m_rResult, (short) 3, (short) 4) : m_units.m_rResult))
                throwDialogDataException(m_txtWidth);

            m_units.setMetric(m_eUnits);

            // Adds back the padding that init subtracted; for example, 1818 plus 182 plus 0.5
            // truncates to 2000.
            int width = (int)(m_units.m_rResult + getFudgeFactor(bMetric) + 0.5);

            int nNumSelections = m_bookModel.getSelectionCount();

            // convert when the chosen units differ from the book's column width units
            if (bMetric ^ (m_bookModel.getColWidthUnits() == 1))
                width = (int)m_units.convertValue(width, bMetric ? (short) 3 : (short) 4, bMetric ? (short) 4 : (short) 3);

            // Unlike DefColWidthDlg, this dialog leaves the book's column width units unchanged,
            // which is why the width is converted above instead.
            boolean bSetDefault = m_chkDefault.isSelected();

            // One undo edit covers every selection. On F1Exception the edit for the selections already
            // changed is kept, the error is passed on and the remaining selections are not processed.
            UndoableEdit edit = createUndoableSheetEdit(1073741845);

            try
            {
            	for (int n = 0; n < nNumSelections; n++)
            	{
                   RangeRef ref = m_bookModel.getSelection(n);

                    	((BookModelImpl)(m_jBook.getBookModel())).action().setColWidth(ref.getCol1(), ref.getCol2(), width, bSetDefault);
            	}

            	fireUndoableEdit(edit);
            }
            catch (F1Exception e)
            {
            	fireUndoableEdit(edit);
            	throw e;
            }
        }
    }

}
