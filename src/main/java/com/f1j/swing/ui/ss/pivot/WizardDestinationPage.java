/*
 * Sets where the pivot range definition puts its result: on a new sheet, or at a location typed
 * for an existing sheet. initPage copies the definition's location type and local location text
 * into the radio buttons and the text field. actionPerformed opens the options dialog or enables
 * the field to match the radio buttons. advance writes the choice back, and onBack returns to the
 * page of the definition's current source type.
 */
package com.f1j.swing.ui.ss.pivot;

import com.f1j.ss.pivot.PivotRangeDef;
import com.f1j.stdgui.ui.ss.pivot.Resources;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.WizardPage;
import com.f1j.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Last page of the pivot range wizard: the pivot range goes on a new sheet or at a cell of an
 * existing one; the options of the pivot range are set from here.
 */
class WizardDestinationPage extends WizardPage
{
    WizardDestinationPage(Wizard wizard)
    {
        super(wizard, Resources.lockAndGetResources(wizard.getGroup()), 1073741868);
    }

    protected void initLayout()
    {
        super.initLayout();
        m_rdoNewSheet      = getJRadioButton(1073872903);
        m_rdoExistingSheet = getJRadioButton(1073872904);
        m_edtLocation      = getJTextField(1073872905);
        m_btnOptions       = getJButton(1073872906);
    }

    protected void initPage(com.f1j.swing.tools.WizardData wd) throws Throwable
    {
        super.initPage(wd);
        PivotRangeDef def = getPivotRangeDef();
        // Any location type other than eNewSheet is shown as an existing sheet.
        boolean bNewSheet = def.getLocationType() == PivotRangeDef.ELocationType.eNewSheet;
        m_rdoNewSheet.setSelected(bNewSheet);
        m_rdoExistingSheet.setSelected(!bNewSheet);
        // The stored location is loaded even for a new sheet, so switching to an existing sheet
        // shows it; the field stays disabled until then.
        m_edtLocation.setText(def.getLocationLocal());
        m_edtLocation.setEnabled(!bNewSheet);
    }

    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        // Clicks on either radio button enable the location field only while an existing sheet is
        // chosen; events from other sources go to the base handler.
        if (source == m_btnOptions)
            new PivotRangeOptionsDlg((Wizard) getWizard()).show();
        else if (source == m_rdoNewSheet || source == m_rdoExistingSheet)
            m_edtLocation.setEnabled(m_rdoExistingSheet.isSelected());
        else
            super.actionPerformed(e);
    }

    protected boolean advance() throws Throwable
    {
        PivotRangeDef def = getPivotRangeDef();
        // For a new sheet the location text is not written, so the definition keeps whatever
        // location it held.
        if (m_rdoNewSheet.isSelected())
            def.setLocationType(PivotRangeDef.ELocationType.eNewSheet);
        else
        {
            // The type is set before the text is parsed. If setLocationLocal fails, the type stays
            // eExistingSheet, and the error becomes a DialogDataException naming the location
            // field.
            def.setLocationType(PivotRangeDef.ELocationType.eExistingSheet);
            try
            {
                def.setLocationLocal(m_edtLocation.getText());
            }
            catch (F1Exception ex)
            {
                throw new DialogDataException(m_edtLocation, ex);
            }
        }
        return true;
    }

    /**
     * Goes back to the page of the source type.
     */
    public boolean onBack() throws Throwable
    {
        if (!retreat())
            return false;
        WizardData wd = ((Wizard) getWizard()).getPivotWizardData();
        // The page is taken from the type the definition holds now; for example, ePivotRange leads
        // back to kAnotherPivotRangePage.
        wd.goToPage(wd.getSourceTypePage());
        return true;
    }

    private PivotRangeDef getPivotRangeDef()
    {
        return ((Wizard) getWizard()).getPivotRangeDef();
    }

    private JRadioButton m_rdoNewSheet;
    private JRadioButton m_rdoExistingSheet;
    private JTextField m_edtLocation;
    private JButton m_btnOptions;
}
