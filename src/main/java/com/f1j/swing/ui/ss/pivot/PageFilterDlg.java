package com.f1j.swing.ui.ss.pivot;

import com.obvivio.util.Debug;
import com.f1j.ss.pivot.Field;
import com.f1j.ss.pivot.Item;
import com.f1j.ss.pivot.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.ScrollList;
import com.f1j.util.F1Exception;
import com.f1j.util.RscDialog;

import javax.swing.JComponent;
import javax.swing.ListSelectionModel;

/**
 * Single-selection list with a "Show All" entry at index 0; the page item at m_items[i] sits at
 * list index i + 1.
 */
public class PageFilterDlg extends Dialog
{

    //
    // Class Constants
    //

    /**
     *  list is composed of a "Show All" item followed by field items
     */
    private static final int kNumFixedItems = 1;
    private static final int kAllItemsIndex = 0;



    //
    // instance variables
    //

    // the field to which this dialog is applied
    private final Field m_field;

    // the set of items associated with the field to which this dialog is applied
    private final Item [] m_items;

    // the row size for the list
    private final int m_iRowSize;

    // the list containing the items
    private ScrollList m_lstHideItems;




    //**************************************************************************
    //                              PageFilterDlg()
    //**************************************************************************
    public PageFilterDlg(JBook jbook, Field field)
    {
        super(jbook, true, 1073741878);

        assert(field != null);

        m_field = field;

        // If getPageItems throws, the exception is logged and m_items stays null with a row size
        // of 0.
        Item [] items = null;
        int size      = 0;

        try
        {
            // get the set of items
            items = m_field.getPageItems();

            // Visible rows are the items plus "Show All", capped at 8: 3 items give 4 rows, 20
            // items give 8.
            size  = Math.min(8, items.length + 1);
        }
        catch (F1Exception e)
        {
            assert(Debug.logExceptionAndAssert(e));
        }

        m_items   = items;
        m_iRowSize      = size;
    }


    //**************************************************************************
    //                       createCustomControl()
    //**************************************************************************
    public JComponent createCustomControl(RscDialog dlg)
    {
        switch (dlg.m_nID)
        {
            case 1073873011:
            {
                // Row count and single selection are set here because init only adds items.
                m_lstHideItems = new ScrollList();
                m_lstHideItems.getList().setVisibleRowCount(m_iRowSize);
                m_lstHideItems.getList().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                return m_lstHideItems;
            }
            default:
                return super.createCustomControl(dlg);
        }
    }



    //**************************************************************************
    //                            init()
    //**************************************************************************
    public void init() 
    {
        try
        {
            // get the currently selected Page level Item
            final Item currentPageItem = m_field.getPage();

            // initialise the list box using the language-dependent strings 
            final Resources resources = Resources.getResources(getGroup());

            // add the "Show All" list item
            m_lstHideItems.addItem(resources.getString(1073741884));

            // initialize selected page item index to be that corresponding to "Show All" item
            int iCurrentPageItemIndex = kAllItemsIndex;

            for (int i = 0; i < m_items.length; ++i)
            {
                final Item item = m_items[i];

                m_lstHideItems.addItem(item.getName());

                // Compared by reference, so an item matches only if getPage returns the same
                // instance held in m_items.
                if (currentPageItem == item)
                    iCurrentPageItemIndex = i + 1;
            }

            // select the current page item. For null case (ie the "Show All" item) set the selected list index to zero.
            m_lstHideItems.setSelectedIndex(iCurrentPageItemIndex);
        }
        catch (F1Exception e)
        {
            assert(Debug.logExceptionAndAssert(e));
        }
    }


    //**************************************************************************
    //                    set()
    //**************************************************************************
    public void set() throws Throwable
    {
        // get the selected index, which will be zero corresponding to "Show All" item, or 
        // >= 1 indicating that one of the Field Items has been selected
        final int iCurrentPageItemIndex = m_lstHideItems.getSelectedIndex();

        // determine the selected page item. For a selected index of zero, we set the page item to null
        final Item setPageItem = (iCurrentPageItemIndex == kAllItemsIndex) ? null : m_items[iCurrentPageItemIndex - kNumFixedItems];
        
        // setPage runs inside an undoable pivot range edit named after the dialog title, so it
        // undoes as one step.
        new com.f1j.swing.tools.Dialog.UndoableEditWrapper(createUndoablePivotRangeEdit(getTitle()))
        {
            protected void doUndoableEdit() throws F1Exception
            {
                // Null means "Show All"; otherwise list index 3 maps to m_items[2].
                m_field.setPage(setPageItem);
            }
        }.invoke();
    }
}
