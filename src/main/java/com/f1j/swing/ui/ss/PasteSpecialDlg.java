/*
 * Chooses which parts to paste: formulas, values, formats, or all of them. actionPerformed() keeps
 * the four checkboxes in step and enables OK only while at least one is checked. set() folds the
 * checked boxes into a bit mask that it hands to editPaste().
 */
package com.f1j.swing.ui.ss;

import com.f1j.swing.engine.ss.JBook;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

// Paste Special
public class PasteSpecialDlg extends Dialog
//=================================
{
    private JCheckBox m_chkFormulas;
    private JCheckBox m_chkValues;
    private JCheckBox m_chkFormats;
    private JCheckBox m_chkAll;

//--------------------------------------------------------------------------
// Constructor
//--------------------------------------------------------------------------

    // Constructor
    public PasteSpecialDlg(JBook bookModel)
    //----------------------------------------
    {
        super(bookModel, true, 1073741895);

    } // constructor

//--------------------------------------------------------------------------
// Public Methods
//--------------------------------------------------------------------------

    protected void initLayout()
    //--------------------------------------
    {
        super.initLayout();
        m_chkFormulas = getJCheckBox(1073872984);
        m_chkValues   = getJCheckBox(1073872985);
        m_chkFormats  = getJCheckBox(1073872986);
        m_chkAll      = getJCheckBox(1073872987);

    } // initLayout

    /**
     * Checkbox clicks are handled fully here and not passed on; any other source goes to the base
     * class.
     */
    public void actionPerformed(ActionEvent e)
    //-----------------------------------------------------
    {
        Object src =
            e.getSource();
        if (src instanceof JCheckBox)
        {
            boolean all      =
                (m_chkAll.isSelected());
            boolean formulas =
                (m_chkFormulas.isSelected());
            boolean values   =
                (m_chkValues.isSelected());
            boolean formats  =
                (m_chkFormats.isSelected());

            if (src == m_chkAll)
            {
                m_chkFormulas.setSelected(all);
                m_chkValues.setSelected(all);
                m_chkFormats.setSelected(all);
            } // if hit all
            else
            {
                // Checking formulas also checks values, though values can be cleared again by
                // itself later; All ends up checked only when all three are.
                if (src == m_chkFormulas &&
                    formulas)
                    m_chkValues.setSelected(true);
                m_chkAll.setSelected(formulas &&
                    m_chkValues.isSelected() && formats);
            } // else hit singular checkbox

            // States are read again after the changes above so OK reflects the final checks.
            all      = m_chkAll.isSelected();
            formulas = m_chkFormulas.isSelected();
            values   = m_chkValues.isSelected();
            formats  = m_chkFormats.isSelected();

            getOkButton().setEnabled(all ||
                formulas || values || formats);

        } // if checkbox
        else
        {
            super.actionPerformed(e);

        } // else other button or control

    } // actionPerformed

    protected JComponent getFocusControl()
    //---------------------------------------------------
    {
        return m_chkAll;
    } // getFocusControl

    public void init()
    //----------------
    {
        // OK starts disabled; a checkbox click enables it again.
        getOkButton().setEnabled(false);

    } // init

    public void set()
        throws Throwable
    //--------------
    {
        // Bits are formulas 1, values 2 and formats 4, and All sets all three as 7. Example:
        // checking formulas also checks values, giving 1 | 2 = 3; formulas and formats with values
        // cleared give 5.
        short
            sFlags = 0;

        if (m_chkFormulas.isSelected())
        {
            sFlags |= 1;
        } // if formulas

        if (m_chkValues.isSelected())
        {
            sFlags |= 2;
        } // if values

        if (m_chkFormats.isSelected())
        {
            sFlags |= 4;
        } // if formats

        if (m_chkAll.isSelected())
        {
            sFlags |= 7;
        } // if all

        m_jBook.editPaste(sFlags);

    } // set

} // PasteSpecialDlg
