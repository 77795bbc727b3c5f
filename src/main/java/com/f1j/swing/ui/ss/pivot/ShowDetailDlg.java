package com.f1j.swing.ui.ss.pivot;

import com.f1j.ss.pivot.Field;
import com.f1j.ss.pivot.Range;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.ScrollList;
import com.f1j.util.F1Exception;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;

//******************************************************************************
//                        ShowDetailDlg
//******************************************************************************
public class ShowDetailDlg extends Dialog implements ScrollList.DoubleClickListener
{

    //
    // instance variables
    //

    /** the field on which this dialog is applied */
    private final Field m_field;

    /**  the range on which this dialog is founded */
    private final Range m_range;

    /** the set of fields associated with the field associated with this dialog */
    private final Field [] m_fields;

    /** a scroll list containing a list of fields on which show detail can be performed */
    private ScrollList m_lstFields;


    //**************************************************************************
    //                  constructor
    //**************************************************************************
    public ShowDetailDlg(JBook book, Field field, Range range, Field [] fields)
    {
        // m_fields may hold nulls; only non-null entries are listed, so list and array indexes can
        // differ.
        super(book, true, 1073741898);

        assert(field != null);

        m_field = field;
        m_range = range;
        m_fields = fields;
    }


    //**************************************************************************
    //
    //**************************************************************************
    protected void initLayout()
    {
        super.initLayout();

        m_lstFields = getScrollList(String.class, 1073873018);
        m_lstFields.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_lstFields.addDoubleClickListener(this);

        // OK stays disabled until valueChanged sees a selection.
        getOkButton().setEnabled(false);
    }


    //**************************************************************************
    //
    //**************************************************************************
    public void init() 
    {
        // populate the show detail field list box
        for (int i = 0; i < m_fields.length; ++i)
        {
            if (m_fields[i] != null)
                m_lstFields.addItem(m_fields[i].getName());
        }
    }


    //**************************************************************************
    //
    //**************************************************************************
    public void set() throws Throwable
    {

        final int iSelectedIndex = m_lstFields.getSelectedIndex();
        // Translates the list index back to the array, skipping nulls.
        final Field detailField = getListedField(iSelectedIndex);

        // nothing to do for a calculated field
        if (detailField.isCalculated())
            return;

        // showInnerDetail runs as one undoable pivot range edit named after the dialog title.
        new com.f1j.swing.tools.Dialog.UndoableEditWrapper(createUndoablePivotRangeEdit(getTitle()))
        {
            protected void doUndoableEdit() throws F1Exception
            {
                m_range.showInnerDetail(m_field, detailField);
            }
        }.invoke();
    }


    // maps a list index to its field; the list skips null entries of m_fields
    private Field getListedField(int iListIndex)
    {
        for (int i = 0; i < m_fields.length; ++i)
        {
            // With {A, null, B} and list index 1: A takes the index to 0 without matching, null is
            // skipped, and B matches.
            if (m_fields[i] != null && iListIndex-- == 0)
                return m_fields[i];
        }
        // Reached for an index of -1 or past the listed fields.
        return null;
    }


    //**************************************************************************
    //
    //**************************************************************************
    public void valueChanged(ListSelectionEvent event)
    {
        // Only selection events from the field list change OK; it is enabled while an index other
        // than -1 is selected.
        if (event.getSource() == m_lstFields.getList())
            getOkButton().setEnabled(m_lstFields.getSelectedIndex() != -1);
    }


    //**************************************************************************
    //         DoubleClickListener implementation
    //**************************************************************************
    public void doubleClicked(ScrollList list)
    {
        // A double-click acts as OK only while OK is enabled, that is while a field is selected.
        if(getOkButton().isEnabled())
            okClicked();
    }
}
