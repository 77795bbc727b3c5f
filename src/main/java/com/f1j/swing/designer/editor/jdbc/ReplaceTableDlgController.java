package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.info.TableInfo;
import com.f1j.swing.tools.FilteredListEvent;

/**************************************************************************
* Specific controller used in the ReplaceTableDlg. The controller adds
* the selected item and closes the dlgbox. (If multiselection is in effect,
* the first selection will serve to cause the dlgbox to close.)
*/

public class ReplaceTableDlgController extends ShowTablesDlgController
{
    
    //===================================================================
    // Member data for ReplaceTableDlgController
    //===================================================================
    
    ReplaceTableDlgModelImpl m_model;
    
    //===================================================================
    // Constructors for ReplaceTableDlgController
    //===================================================================
    
    ReplaceTableDlgController(ReplaceTableDlgModelImpl model)
    {
        super(model);
        m_model = model;
    }

    //===================================================================
    // Public methods for ReplaceTableDlgController
    //===================================================================
    
    /**
    * After a successful choice, merely add it to the model, and close
    * the dialog. The model should only have one item in it
    */
    @Override
    public void choiceMade(FilteredListEvent evt)
    {
        assert evt != null : "Sent a null event to choiceMade";
        Object selected =  evt.getFilteredList().getSelectedValue();
        // Closing right after the first choice means a single choice event adds only one value,
        // even if the list allows several selections.
        add(selected);
        close();
    }
    
    
    /**
     * This returns null if the dialog closed without a TableInfo being chosen.
     */
    TableInfo getSelectTableInfo()
    {
        return m_model.getSelectedTableInfo();
    }
 }
