/*
 * Edits a date grouping definition for a pivot field: the date types to group by, shown as a
 * checkbox list, and the increment, shown in a number wheel. The constructor reads the date-type
 * titles once, and init fills the list and the wheel from the definition. Each checkbox click
 * writes straight into the definition and refreshes the enabled states. After the base class's
 * set, set stores the increment, clears the book's undo edits and applies the definition to the
 * field.
 */
package com.f1j.swing.ui.ss.pivot;

import com.obvivio.util.Debug;
import com.f1j.ss.pivot.Field;
import com.f1j.ss.pivot.FieldGroupDef;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.NumberWheel;
import com.f1j.swing.tools.ScrollListCheckBox;
import com.f1j.util.F1Exception;
import com.f1j.util.RscDialog;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class DateGroupDlg extends GroupDlg
{
    public DateGroupDlg( JBook jbook, Field field, FieldGroupDef definition )
    {
        super( jbook, 1073741869, field, definition );

        // The exception reaches Debug only inside an assert statement. With assertions disabled it
        // is dropped and m_titles is null.
        String[] titles = null;
        try
        {
            titles = definition.getDateTypeTitles();
        }
        catch( F1Exception e )
        {
            assert Debug.logExceptionAndAssert( e );
        }
        m_titles = titles;
    }

    private final int getNumDateTypes()
    {
        return m_titles.length;
    }

    @Override
    public JComponent createCustomControl( RscDialog dialog )
    {
        switch( dialog.m_nID )
        {
            case 1073872960:
                m_lstBy = createScrollListCheckBox( 6 );
                return m_lstBy;
            default:
                return super.createCustomControl( dialog );
        }
    }

    @Override
    protected void initLayout()
    {
        super.initLayout();
        m_lblNumDays = getLabel( 1073872962 );
        m_nmwNumDays = getNumberWheel( 1073872963 );
    }

    @Override
    public void init()
    {
        try
        {
            super.init();

            m_isInitializing = true;

            FieldGroupDef definition = getDefinition();

            m_nmwNumDays.setValue( definition.getIncrement() );

            // Fill in the list of dateTypes (as a list of items containing checkboxes)
            for( int i = 0; i < m_titles.length; ++i )
            {
                // List item i corresponds to date type i of the definition. actionPerformed relies
                // on this when it maps a clicked checkbox back through findItem.
                m_lstBy.addItem( m_titles[i] );
                if( definition.isDateTypeEnabled( i ) )
                {
                    m_lstBy.setItemSelected( i, true );
                }
            }

            // done initializing
            m_isInitializing = false;

            // Enabled states are refreshed only after the list is filled, so the OK button
            // reflects whether any type is checked.
            updateButtons();
            updateNumDays();
        }
        catch( F1Exception e )
        {
            assert Debug.logExceptionAndAssert( e );
        }
    }

    @Override
    public void set() throws Throwable
    {
        super.set();

        // The wheel value is stored before the definition is applied, and existing undo edits are
        // cleared before the field's grouping changes.
        getDefinition().setIncrement( m_nmwNumDays.getValue() );
        JBook jbook = getJBook();
        jbook.getSSController().clearUndoableEdits();
        getField().applyFieldGroupDef( getDefinition() );
    }

    void updateButtons()
    {
        // OK stays disabled until at least one date type is checked, so the definition cannot be
        // applied with none.
        boolean enabled = m_lstBy.getSelectedCount() > 0;

        getOkButton().setEnabled( enabled );
    }

    void updateNumDays()
    {
        // This reads the definition, so it is recomputed after each checkbox change alters that
        // definition.
        boolean isEnabled = getDefinition().allowIncrementAdjustment();

        m_lblNumDays.setEnabled( isEnabled );
        m_nmwNumDays.setEnabled( isEnabled );
    }

    @Override
    public void actionPerformed( ActionEvent actionEvent )
    {
        Object source = actionEvent.getSource();
        if( source instanceof JCheckBox )
        {
            // findItem gives a negative index for a checkbox outside the list, and such clicks are
            // ignored. Non-checkbox sources go to the base class.
            int index = m_lstBy.findItem( source );
            if( index >= 0 )
            {
                try
                {
                    // Set the dateType value related to this item.
                    JCheckBox checkBox = (JCheckBox)source; 
                    getDefinition().setDateTypeEnabled( index, checkBox.isSelected() );

                    // Now update the dialog state.
                    updateNumDays();
                    updateButtons();
                }
                catch( F1Exception e )
                {
                    assert Debug.logExceptionAndAssert( e );
                }
            }
        }
        else
        {
            super.actionPerformed( actionEvent );
        }
    }

    private final String[] m_titles;
    private boolean m_isInitializing;

    private ScrollListCheckBox m_lstBy;
    private Label m_lblNumDays;
    private NumberWheel m_nmwNumDays;
}
