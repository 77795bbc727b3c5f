/*
 * Edits the book's default row height, which is either automatic or a custom value shown in
 * selectable units. init picks the radio button and the field text from the book. The combo and
 * radio handlers keep the text consistent with the current units and mode. set either turns
 * automatic height on or parses, range-checks and stores the custom height under an undo edit.
 * Combo indexes run one below the unit codes held in m_eUnits.
 */
package com.f1j.swing.ui.ss;

import com.f1j.ss.BookModelImpl;
import com.f1j.ss.UndoableEdit;
import com.f1j.stdgui.ui.ss.Units;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class DefRowHeightDlg extends Dialog
{
	JRadioButton m_rdoAuto;
	JRadioButton m_rdoCustom;
	JComboBox    m_cboUnits;
	JTextField   m_txtHeight;

    Units   m_units;
	short   m_eUnits;

	public DefRowHeightDlg(JBook jBook)
    {
		this(jBook, 1073741868);
    }

	protected DefRowHeightDlg(JBook jBook, int captionID)
    {
		super(jBook, true, captionID, 1073741869);

		m_units = new Units(jBook);
    }

    public void actionPerformed(ActionEvent event)
    {
        getLock();
        try
        {
            Object source = event.getSource();

            if ( source == m_cboUnits )
            {
                // Index 0 maps to unit code 1, matching the minus one in init.
                short nNewUnits = (short)(m_cboUnits.getSelectedIndex() + 1);

                // In automatic mode the field is empty, so there is nothing to convert.
                if (!m_rdoAuto.isSelected())
                    m_txtHeight.setText(m_units.convertText(m_txtHeight.getText(), m_eUnits, nNewUnits));

                m_eUnits = nNewUnits;
            }
            else if ( source == m_rdoCustom )
            {
                // Refills the field with the book's default row height, converted from unit code 3
                // into the current units.
                m_txtHeight.setText(m_units.format(m_bookModel.getDefaultRowHeight(), m_eUnits, (short) 3));
            }
            else if ( source == m_rdoAuto )
            {
                m_txtHeight.setText("");
            }
            else
            {
                super.actionPerformed(event);
            }
        }
        finally
        {
            releaseLock();
        }
    }

    protected void initLayout()
    {
        super.initLayout();

        m_rdoAuto = getJRadioButton(1073872942);
        m_rdoCustom = getJRadioButton(1073872943);
        m_txtHeight = getJTextField(1073872944);
        m_cboUnits = getJComboBox(1073872935);
    }

    public void textUpdated()
    {
    	// Typing a height switches the mode to custom.
    	if (getFocusOwner() instanceof JTextField)
            m_rdoCustom.setSelected(true);
    }

    protected JComponent getFocusControl()
    {
        return m_txtHeight;
    }

    public void init()
    {
        m_eUnits = m_units.getDefaultUnits();
        if (m_bookModel.isDefaultRowHeightAutomatic())
        {
            m_rdoAuto.setSelected(true);
            m_txtHeight.setText("");
        }
        else
        {
            m_rdoCustom.setSelected(true);
            m_txtHeight.setText(m_units.format(m_bookModel.getDefaultRowHeight(), m_eUnits, (short) 3));
        }

        m_cboUnits.setSelectedIndex(m_eUnits - 1);
    }

    public void set() throws Throwable
    {
        if (m_rdoAuto.isSelected())
        {
            // Automatic mode is applied directly, without an undo edit.
            m_bookModel.setDefaultRowHeightAutomatic(true);
        }
        else
        {
            // Accepts values from 0 to 8180 in unit code 3; the cast below truncates, so 255.9
            // becomes 255.
            if (!m_units.parseInput( m_txtHeight.getText(), m_eUnits, (short) 3) || m_units.m_rResult<0.0 || 8180.0<m_units.m_rResult)
                throwDialogDataException(m_txtHeight);

            UndoableEdit edit = createUndoableSheetEdit( 1073741848);

            try
            {
				((BookModelImpl)(m_jBook.getBookModel())).action().setDefaultRowHeight((int)m_units.m_rResult, false);
				fireUndoableEdit(edit);
	        }
	    	catch (F1Exception e)
            {
	        	// On F1Exception the pending edit is discarded instead of fired.
	        	edit.die();
            }            
        }

        // Runs in both branches, after the height has been applied.
        m_units.setMetric(m_eUnits);
    }

}
