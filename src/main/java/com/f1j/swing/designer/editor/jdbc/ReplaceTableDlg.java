package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.info.TableInfo;
import com.f1j.util.Group;

import java.awt.Component;

/**************************************************************************
* ReplaceTableDlg extends the ShowTablesDlg class to allow users to select
* ONE (and only one) table from the list of available tables at the
* datasource.
*/
class ReplaceTableDlg extends ShowTablesDlg
{
    
    //===================================================================
    // Member data
    //===================================================================
    ReplaceTableDlgController  m_controller;
    
    
    //===================================================================
    // Constructor
    //===================================================================
    ReplaceTableDlg(Component owner, Group group, ReplaceTableDlgController controller, boolean supportsCatalogs)
    {
        super( owner, group, controller, false, supportsCatalogs );
        m_controller = controller;
    }
    
    
    //===================================================================
    // Package methods
    //===================================================================
    TableInfo getSelectTableInfo()
    {
        // This is null until a TableInfo has been chosen, because the selection is stored by
        // ReplaceTableDlgModelImpl.addSchemaObj.
        return m_controller.getSelectTableInfo();
    }
    
}
