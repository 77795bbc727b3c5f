/*
 * Edits the book's default column width in whichever units the user picks. init fills the combo
 * and the field from the book, subtracting a fixed padding from the stored width, and records the
 * text. actionPerformed converts the text when the units change. set acts only when the text
 * differs from what init recorded: it parses and range-checks the text, adds the padding back,
 * switches the book's column width units to the chosen kind and stores the width under one undo
 * edit. ColWidthDlg extends this class and reuses these fields.
 */
package com.f1j.swing.ui.ss;

import com.f1j.ss.BookModelImpl;
import com.f1j.ss.UndoableEdit;
import com.f1j.stdgui.ui.ss.Units;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;
import com.f1j.util.StringHelpers;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Dialog for the default column width; also the base
 * of the column width dialog.
 */
public class DefColWidthDlg extends Dialog
{
    /**
     * contains list of units available in the Width combo.
     */
    protected JComboBox m_cboUnits;
    /**
     * Shows the width in the units named by m_eUnits.
     */
    protected JTextField m_txtWidth;
    protected Units m_units;
    /**
     * Current unit code, equal to the combo's selected index; set treats 0 as non-metric and any
     * other code as metric.
     */
    protected short m_eUnits;
    /**
     * Text as left by init; set compares against it, ignoring case, to decide whether anything
     * changed.
     */
    private String m_strStart;

    /**
     * constructor.
     */
    public DefColWidthDlg(JBook jBook)
    {
        this(jBook, 1073741857);
    }

    /**
     * constructor.
     */
    protected DefColWidthDlg(JBook jBook, int captionID)
    {
        super(jBook, true, captionID, 1073741857);

        m_units = new Units(jBook);
    }

    /**
     * Padding added to column widths, converted to metric units when needed.
     */
    protected double getFudgeFactor(boolean bMetric)
    {
        // 182 in the book's column width units, converted from unit code 4 to 3 for metric.
        double dFudgeFactor = (double)91 * 2;

        if (bMetric)
            dFudgeFactor = m_units.convertValue(dFudgeFactor, (short) 4, (short) 3);

        return dFudgeFactor;
    }

    public void actionPerformed(ActionEvent event)
    {
        getLock();
        try
        {
            Object source = event.getSource();

            if ( source == m_cboUnits )
            {
                short nNewUnits = (short)m_cboUnits.getSelectedIndex();

                // Converts from the old units before m_eUnits is updated; swapping the two lines
                // would convert from the new units to themselves.
                m_txtWidth.setText(m_units.convertText(m_txtWidth.getText(), m_eUnits, nNewUnits));

                m_eUnits = nNewUnits;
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

    protected JComponent getFocusControl()
    {
        return m_txtWidth;
    }

    protected void initLayout()
    {
        super.initLayout();

        m_txtWidth = getJTextField(1073872932);
        m_cboUnits = getJComboBox(1073872935);
    }

    public void init()
    {
        boolean bMetric = (m_bookModel.getColWidthUnits() == 1);

        m_eUnits = (bMetric ? m_units.getDefaultUnits() : (short) 0);

        m_cboUnits.setSelectedIndex(m_eUnits);

        int defColWidth = m_bookModel.getDefaultColWidth();
        m_txtWidth.setText(m_units.format(defColWidth - getFudgeFactor(bMetric), m_eUnits, bMetric ? (short) 3 : (short) 4));

        m_strStart = m_txtWidth.getText();
    }

    public void set() throws Throwable
    {
        if ( !StringHelpers.equals(m_strStart, m_txtWidth.getText(), true) )
        {
            boolean bMetric = (m_eUnits != 0);

            // Rejects text that does not parse, negative values, and values above 65535 once
            // expressed in unit code 4.
            if (!m_units.parseInput( m_txtWidth.getText(), m_eUnits, bMetric ? (short) 3 : (short) 4) || m_units.m_rResult<0.0 || 65535.0<(bMetric ? m_units.convertValue(m_units.m_rResult, (short) 3, (short) 4) : m_units.m_rResult))
                throwDialogDataException(m_txtWidth);

            m_units.setMetric(m_eUnits);

            int defWidth = (int)(m_units.m_rResult + getFudgeFactor(bMetric) + 0.5);

            // Kept so that the units can be put back if storing the width fails.
            short nOldColWidthUnits = m_bookModel.getColWidthUnits();

            UndoableEdit edit = createUndoableGlobalEdit( 1073741847);

            try
            {
            	m_jBook.setColWidthUnits( bMetric ? (short) 1 : (short) 0);

				((BookModelImpl)(m_jBook.getBookModel())).action().setDefaultColWidth(defWidth);

				fireUndoableEdit(edit);
	        }
	    	catch (F1Exception e)
            {
	        	// Restores the old units and discards the edit before rethrowing, so a failed
	        	// change leaves no undo entry.
	        	m_jBook.setColWidthUnits(nOldColWidthUnits);
	        	edit.die();
	        	throw e;
            }
        }
    }

}
