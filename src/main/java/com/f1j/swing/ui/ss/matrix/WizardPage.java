/*
 * Shared base for the listing wizard pages. It reaches the ListingWizard behind the generic wizard
 * and exposes its book, data range model, listing model, resource strings and wizard data.
 * updateFields and updateSubtotals first change the listing model and then re-initialise the
 * dependent pages by index. The class also builds TableComboBoxes with this page as listener and
 * records the last combo's preferred height. throwDialogDataException turns a Throwable into a
 * DialogDataException tied to a component.
 */
package com.f1j.swing.ui.ss.matrix;

import com.obvivio.util.Debug;
import com.f1j.ss.datarange.DataRangeModel;
import com.f1j.ss.matrix.ListingModel;
import com.f1j.stdgui.ui.ss.matrix.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.ui.ss.report.TableComboBox;

import java.awt.Cursor;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.UIManager;

class WizardPage extends com.f1j.swing.tools.WizardPage {
    /**
     * Holds 15 until a combo is created. Each createTableComboBox call overwrites it with that
     * combo's preferred height.
     */
    private int m_iTableComboBoxHeight = 15;

    WizardPage(ListingWizard wizard, int idc) {
        super(wizard, Resources.lockAndGetResources(wizard.getGroup()), idc, idc);
    }
    
    protected ListingWizard getListingWizard(){
        // The cast holds because the constructor only accepts a ListingWizard.
        return (ListingWizard)getWizard();
    }
    
    protected WizardData getMatrixWizardData() {
        return getListingWizard().getMatrixWizardData();
    }

    protected JBook getJBook() {
        return getListingWizard().getJBook();
    }

    DataRangeModel getMatrixModel(){
        return getListingWizard().getMatrixModel();
    }
    
    ListingModel getMatrixRangeListingDef(){
        return getListingWizard().getListingModel();
    }
    
    void updateFields() {
        getMatrixRangeListingDef().updateFields();
        // After the fields change, pages 2 and 3 are re-initialised. updateSubtotals
        // re-initialises only page 3.
        getListingWizard().reInitPages(2, 3);
    }
    
    String getRscString(int idc) {
        return getListingWizard().getRscString(idc);
    }
    
    void updateSubtotals() {
        getMatrixRangeListingDef().updateSubtotals();
        getListingWizard().reInitPage(3);
    }

    /**
     * Logs t only when assertions are enabled. It uses the localized message and falls back to
     * getMessage when that is null or blank, so the final message may still be null.
     */
    protected void throwDialogDataException(JComponent component, Throwable t) throws DialogDataException {
        assert Debug.logException(t);
        String message = t.getLocalizedMessage();
        if (message == null || message.trim().length() < 1) {
            message = t.getMessage();
        }
        throw new DialogDataException(component, message);
    }            
    
    protected TableComboBox createTableComboBox(String[] strItems, boolean editable)
    {
        return createTableComboBox(strItems, editable, true);
    }

    protected TableComboBox createTableComboBox(String[] strItems, boolean editable, boolean bTrimStrings)
    {
        TableComboBox combo = new TableComboBox(strItems, editable, bTrimStrings);
        combo.addActionListener(this);
        // Only editable combos have a text field. That field gets a text cursor, and this page is
        // added as its focus and document listener.
        if (editable){
            JTextField field = com.f1j.swing.tools.Dialog.getJTextField(combo);
            if (field != null){
                field.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
                field.addFocusListener(this);
                field.getDocument().addDocumentListener(this);
            }
        }
        m_iTableComboBoxHeight = combo.getPreferredSize().height;
        return combo;
    }   
    
    protected int getTableComboBoxHeight(){
        return m_iTableComboBoxHeight;
    }
    
    /**
     * Returns preferred control height which takes into account JVM's border.
     */
    protected int getTableComboBoxHeightExtra(){
        // Adds 2 pixels under the Windows look and feel. For example, a recorded height of 20
        // becomes 22.
        return m_iTableComboBoxHeight + (isWindowsLookAndFeel() ? 2 : 0);
    }
    
    protected static boolean isWindowsLookAndFeel(){
        String lafName = UIManager.getLookAndFeel().getName();
        // Matches only a look and feel whose name is exactly windows, ignoring case.
        return lafName != null && "windows".equalsIgnoreCase(lafName);
    }
    
    protected void gotoStep1(){
        // The button flags are set before switching the wizard data's current index. Step 1 passes
        // false as the second flag, and step 2 passes false as the third.
        getMatrixWizardData().setWizButtons(true, false, true, true);
        getMatrixWizardData().setCurrentIndex(WizardData.STEP1_PAGE);
    }
    
    protected void gotoStep2(){
        getMatrixWizardData().setWizButtons(true, true, false, true);
        getMatrixWizardData().setCurrentIndex(WizardData.STEP2_PAGE);
    }

}
