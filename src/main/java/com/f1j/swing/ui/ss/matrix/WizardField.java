/*
 * Lets the user choose which columns the listing shows, using a ColumnTreeChooser created in place
 * of a resource control. On the first init the chooser is loaded from the listing model's field
 * collection: the current fields become the shown list, and the remaining columns stay available.
 * Leaving the page in either direction writes the shown list back and updates the subtotals.
 * Moving forward is refused when nothing is shown while columns are still available.
 */
package com.f1j.swing.ui.ss.matrix;

import com.f1j.data.wizard.FieldCollection;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.ui.ss.report.ColumnTreeChooser;
import com.f1j.util.RscDialog;

import javax.swing.JComponent;

/**
 * Field selection page of the listing wizard.
 *
 */
public class WizardField extends WizardPage
{
    private ColumnTreeChooser m_treeChooser;
    private FieldCollection m_collFields;

    WizardField(ListingWizard wizard)
    {
        super(wizard, 1073741863);
    }

    /**
     * The chooser exists only after this method runs for its resource ID, and initPage and save
     * both depend on it.
     */
    public JComponent createCustomControl(RscDialog rscDialog)
    {
        switch (rscDialog.m_nID)
        {
            case 1073872911:
                m_treeChooser = new ColumnTreeChooser(this);
                return m_treeChooser;
            default:
                return super.createCustomControl(rscDialog);
        }
    }

    protected void initPage(com.f1j.swing.tools.WizardData wizardData) throws Throwable
    {
        super.initPage(wizardData);

        if (isFirstTimeInit())
        {
        	m_collFields = getMatrixRangeListingDef().getFieldModel();
            String strFields[] = m_collFields.getFields();
            m_treeChooser.setShownItems(strFields);
            m_treeChooser.setAvailableItems(m_collFields.getAllColumns());
            // Removing each shown field from the available list keeps every column in only one of
            // the two lists.
            for (int i = 0; i < strFields.length; i++)
            {
                m_treeChooser.removeAvailableItem(strFields[i]);
            }
        }
    }

    /**
     * Depends on m_collFields having been set during the first init. The subtotals are updated
     * after the new field list is stored.
     */
    private void save()
    {
        m_collFields.setFields(m_treeChooser.getShownItems());
        getMatrixRangeListingDef().updateSubtotals();
    }

    protected boolean advance() throws Throwable
    {
        String[] strShown = m_treeChooser.getShownItems();
        String[] strAvail = m_treeChooser.getAvailableItems();
        // An empty shown list is accepted only when no columns are available either. Otherwise a
        // DialogDataException is raised, pointing at the chooser.
        if (((strShown == null) || (strShown.length == 0)) && (strAvail != null) && (strAvail.length > 0))
        {
            throw new DialogDataException(m_treeChooser, getImplString(1073742095));
        }
        save();
        return super.advance();
    }

    protected boolean retreat() throws Throwable
    {
        save();
        return super.retreat();
    }

}
