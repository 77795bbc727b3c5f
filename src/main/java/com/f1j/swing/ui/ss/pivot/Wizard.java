/*
 * Runs the pivot range wizard through five pages, from source to destination, all sharing this
 * object's JBook, pivot model and that model's PivotRangeDef. Pages reach this shared state
 * through the package accessors and edit the same definition object. createUndo supplies an edit
 * titled from resources, and set applies the definition to the model and turns on the field list.
 * An invalid data source error is turned into a DialogDataException; any other argument error is
 * logged and rethrown.
 */
package com.f1j.swing.ui.ss.pivot;

import com.obvivio.util.Debug;
import com.f1j.mvc.UndoableEdit;
import com.f1j.ss.Constants;
import com.f1j.ss.pivot.InvalidArgumentException;
import com.f1j.ss.pivot.PivotRangeDef;
import com.f1j.ss.pivot.PivotRangeModel;
import com.f1j.ss.pivot.Preferences;
import com.f1j.stdgui.ui.ss.pivot.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.DialogDataException;

public class Wizard extends com.f1j.swing.tools.Wizard implements Constants
{
    private JBook m_jBook;
    private PivotRangeModel m_pivotModel;
    private PivotRangeDef m_pivotRangeDef;
    
    private String m_defaultFilePath;

    /**
     * Pivot Wizard
     *
     * @param jBook	JBook control
     * @param defaultFilePath	default file path
     */
    public Wizard(JBook jBook, String defaultFilePath)
    {
        super(jBook, jBook.getAdapter());

        setDynamicSize(true);

        m_jBook = jBook;
        m_pivotModel = m_jBook.getPivotRangeModel();
        // Taken once; the pages edit this object and set applies it.
        m_pivotRangeDef = m_pivotModel.getPivotRangeDef();
        m_defaultFilePath = defaultFilePath;

        // start at the destination page when a pivot range is selected
        if (m_jBook.getSelectedPivotRange() != null)
        {
            // Index 4 is the destination page inserted in createWizardData, so this must change
            // along with the page order there.
            setStartPage(4);
        }
    }

    /**
     * Returns the defaultFilePath.
     *
     *@return  String
     */
    protected String getDefaultFilePath()
    {
        return m_defaultFilePath;
    }

    /**
     * Returns the jBook.
     *
     *@return  JBook
     */
    JBook getJBook()
    {
        return m_jBook;
    }

    /**
     * Returns the pivotModel.
     *
     *@return  PivotRangeModel
     */
    PivotRangeModel getPivotModel()
    {
        return m_pivotModel;
    }

    /**
     * Returns the pivotRangeDef.
     *
     *@return  PivotRangeDef
     */
    PivotRangeDef getPivotRangeDef()
    {
        return m_pivotRangeDef;
    }

    /**
     * Returns the pivotData.
     *
     *@return  WizardData
     */
    WizardData getPivotWizardData()
    {
        return (WizardData) getWizardData();
    }

    protected com.f1j.swing.tools.WizardData createWizardData()
    {
        WizardData d = new WizardData(this);

        // At the start only Next and Cancel are enabled.
        d.setBack(false);
        d.setNext(true);
        d.setFinish(false);
        d.setCancel(true);

        // Room for five pages; each position below is the index used by setStartPage and the page
        // order.
        d.initWizardPages(5);
        d.insertWizardPage(0, new WizardSourcePage(this));
        d.insertWizardPage(1, new WizardListPage(this));
        d.insertWizardPage(2, new WizardF1ExternalDataPage(this));
        d.insertWizardPage(3, new WizardAnotherPivotRangePage(this));
        d.insertWizardPage(4, new WizardDestinationPage(this));

        return d;
    }

    protected UndoableEdit createUndo()
    {
        String title = Resources.getResources(getGroup()).getString(1073741863);
        return com.f1j.ss.UndoableEdit.getGlobalEdit(m_jBook.getSSView(), title);
    }

    public void set() throws Throwable
    {
        try
        {
            m_pivotModel.applyPivotRangeDef(m_pivotRangeDef);

            // show the FieldList dialog
            Preferences.Factory.getPreferences(getGroup()).setIsShowingFieldList(true);
        }
        catch (InvalidArgumentException iae)
        {
            // Only the invalid F1 data source case becomes a DialogDataException naming the Cancel
            // button; any other type is logged and rethrown unchanged.
            if (iae.getType() == InvalidArgumentException.eInvalidF1DataSource)
            {
                throw new DialogDataException(getCancelButton(), iae);
            }
            else
            {
                assert Debug.logExceptionAndAssert(iae);

                throw iae;
            }
        }
    }
}
