/*
 * Holds at most one chosen table for the replace-table dialog. Multi-select is reported as off,
 * and each TableInfo passed to addSchemaObj overwrites the previous one. getSelectedTableInfo
 * therefore returns the latest choice.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.info.TableInfo;
import com.f1j.data.jdbc.querydef.JDBCQueryDef;

/**************************************************************************
* Model class for the ReplaceTableDlg.
*/
class ReplaceTableDlgModelImpl extends ShowTablesDlgModelImpl
{
    //===================================================================
    // Member data
    //===================================================================
    
    private TableInfo   m_selectedTableInfo;
    
    //===================================================================
    // Constructor
    //===================================================================
    
    ReplaceTableDlgModelImpl(JDBCQueryDef modelImpl )
    {
        super(modelImpl);
    }
    
    
    //===================================================================
    // Overrides
    //===================================================================
    
    /**
    * Only ONE retrieved TableInfo object is kept for the Replace Table
    * dialog.
    */
    @Override
    public boolean supportsMultiSelect()
    {
        return false;
    }
    
    
    @Override
    public void addSchemaObj(Object obj)
    {
        // Objects of any other type, including null, are ignored, so an earlier choice stays in
        // place rather than being cleared.
        if (obj instanceof TableInfo)
            m_selectedTableInfo = (TableInfo) obj;
    }
    
    
    //===================================================================
    // TableInfo retrieval method
    //===================================================================
    
    TableInfo getSelectedTableInfo()
    {
        // Null until a TableInfo has been added, for example when the dialog closes without a
        // choice being made.
        return m_selectedTableInfo;
    }
    
}
