/*
 * Lets the user choose which items of a row or column field are visible, through a check list
 * whose first entry is a "Show All" box. The constructor picks the field's data-field or ordinary
 * settings and sizes the list, init fills the list from those settings, and set writes each
 * checkbox back as item visibility and applies the settings to the field as one undoable edit.
 * actionPerformed keeps the Show All box and the item boxes consistent, and the m_handleAction
 * flag stops the code's own checkbox changes from being handled as user clicks.
 */
package com.f1j.swing.ui.ss.pivot;

import com.f1j.ss.pivot.Field;
import com.f1j.ss.pivot.FieldSettings;
import com.f1j.ss.pivot.RowColumnFieldSettings;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.ScrollListCheckBox;
import com.f1j.util.F1Exception;
import com.f1j.util.RscDialog;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class RowColumnFilterDlg extends Dialog
{
    
    //
    // Class Constants
    //
    
    private static final int kNumFixedItemsInList = 1;
    
    /**
     * List position of the Show All box; field item i sits at list position i + 1.
     */
    private static final int kShowAllIndex = 0;
    
    
    //
    // Instance Variables
    //
    
    // the field to which this dialog is applied
    private final Field m_field;
    
    // the field settings object
    private final RowColumnFieldSettings m_fieldSettings;
    
    /** check list of the field items, preceded by a "Show All" item */
    private ScrollListCheckBox m_lcbHideItems;
    
    /**
     * Upper limit on visible list rows, reduced in the constructor to fit small fields.
     */
    private int m_iRowSize = 11;
    
    
    
    //**************************************************************************
    //  constructor
    //**************************************************************************
    public RowColumnFilterDlg(JBook jbook, Field field)
    {
        super(jbook, true, 1073741876);
        
        assert(field != null);
        
        m_field = field;
        
        // Data fields and other fields keep their settings in different places; set uses the same
        // test to decide where to store them back.
        if (m_field.isDataField())
            m_fieldSettings = m_field.getDataFieldSettings();
        else
            m_fieldSettings = m_field.getFieldSettings();
        
        // One row is added for Show All, so a field with 4 items gives min(11, 5) = 5 rows and one
        // with 30 items stays at 11.
        m_iRowSize = Math.min(m_iRowSize, m_fieldSettings.getItemCount() + 1);
    }
    
    
    //**************************************************************************
    //                       createCustomControl()
    //**************************************************************************
    public JComponent createCustomControl(RscDialog dlg)
    {
        switch (dlg.m_nID)
        {
            case 1073873011:
                // The list is built with the row count worked out in the constructor.
                m_lcbHideItems = createScrollListCheckBox(m_iRowSize);
                return m_lcbHideItems;
            default:
                return super.createCustomControl(dlg);
        }
    }
    
    
    /**
     * False while the dialog itself is checking or unchecking boxes, so actionPerformed does not
     * treat those changes as user clicks.
     */
    private boolean m_handleAction = true;
    
    //**************************************************************************
    //                        init()
    //**************************************************************************
    public void init()
    {
        // Guards the fill below, where each setItemSelected could otherwise set off the Show All
        // logic part-way through the fill.
        m_handleAction = false;
        
        // add the "Show All" checkbox item first
        m_lcbHideItems.addItem(getImplString(1073741875));
        
        final String [] items = m_fieldSettings.getItems();
        
        for (int i = 0; i < items.length; ++i)
        {
            m_lcbHideItems.addItem(items[i]);
            // Item i goes to list position i + 1 because Show All takes position 0, and its box
            // starts ticked when the settings show the item as visible.
            m_lcbHideItems.setItemSelected(i + 1, m_fieldSettings.isVisible(i));
        }
        
        // Show All starts ticked only if every item loaded as visible.
        updateShowAll();
        
        m_lcbHideItems.checkLayout();
        
        m_handleAction = true;
    }
    
    
    //**************************************************************************
    //                    set()
    //**************************************************************************
    public void set() throws Throwable
    {
        final int iItemCount = m_lcbHideItems.getItemCount();
        
        // Starts at 1 to skip Show All and maps list position i back to item i - 1, so the
        // settings' item order must match the order init used.
        for (int i = 1; i < iItemCount; ++i)
            m_fieldSettings.setVisibility(i-1, m_lcbHideItems.isItemSelected(i));
        
        new com.f1j.swing.tools.Dialog.UndoableEditWrapper( createUndoablePivotRangeEdit(getTitle()))
        {
            protected void doUndoableEdit() throws F1Exception
            {
                // Writes the settings back through the same data-field or ordinary path the
                // constructor read them from.
                if (m_field.isDataField())
                    m_field.setDataFieldSettings(m_fieldSettings);
                else
                    m_field.setFieldSettings((FieldSettings)m_fieldSettings);
            }
        }.invoke();
    }
    
    //**************************************************************************
    //
    //**************************************************************************
    private void updateShowAll()
    {
        final int iItemCount = m_lcbHideItems.getItemCount();
        // Starts at 1 to count the Show All entry itself, and the loop stops at the first unticked
        // item. With 3 items all ticked, the item count is 4 and the count rises from 1 to 4, so
        // Show All is ticked; if item 2 is unticked, the loop stops at position 2 with a count of
        // 2. With no items, both values are 1 and Show All is ticked.
        int iVisibleItemCount = 1;
        
        for (int i = kNumFixedItemsInList; i < iItemCount && m_lcbHideItems.isItemSelected(i); ++i)
            ++iVisibleItemCount;
        
        // we set the show all checkbox according to the show all state for all items
        m_lcbHideItems.setItemSelected(kShowAllIndex, iVisibleItemCount == iItemCount);
    }
    
    
    //**************************************************************************
    //
    //**************************************************************************
    public void actionPerformed(ActionEvent event)
    {
        // Only checkbox events are handled, and only while the dialog is not changing boxes
        // itself.
        if (m_handleAction && event.getSource() instanceof JCheckBox)
        {
            // Ticking or unticking Show All copies its new state to every item box, with handling
            // switched off so those changes do not trigger updateShowAll each time.
            if (event.getSource() == m_lcbHideItems.getCheckBox(kShowAllIndex))
            {
                m_handleAction = false;
                
                final boolean bSelected = m_lcbHideItems.isItemSelected(kShowAllIndex);
                final int iNumItems = m_lcbHideItems.getItemCount();
                
                for (int i = kNumFixedItemsInList; i < iNumItems; ++i)
                    m_lcbHideItems.setItemSelected(i, bSelected);
                
                m_handleAction = true;
            }
            else
            {
                m_handleAction = false;
                
                // A change to any item box recomputes the Show All box, which is ticked only when
                // every item is ticked.
                updateShowAll();
                
                m_handleAction = true;
            }
        }
        
        // The superclass sees every event, including ones filtered out above, after this dialog's
        // own handling.
        super.actionPerformed(event);
    }
}
