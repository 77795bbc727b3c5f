/*
 * Lets the user pick one of the pivot range's auto formats from a scrolling grid of preview images
 * and applies the choice as an undoable edit. The constructor builds an AutoFormat model bound to
 * the range and an AutoFormatPicker that displays it. createCustomControl wraps the picker in a
 * ScrollableListBoxPanel inside a vertical-only scroll pane, init scrolls that pane to the current
 * format, and set writes the picked format to the range.
 */
package com.f1j.swing.ui.ss.pivot;

import com.f1j.impl.paint.Image;
import com.f1j.ss.UndoableEdit;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.swing.common.Adapter;
import com.f1j.swing.common.RscImageFactory;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.engine.ss.ScrollableListBoxPanel;
import com.f1j.util.Group;
import com.f1j.util.RscBase;
import com.f1j.util.RscDialog;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class AutoFormatDlg extends Dialog
{
    public AutoFormatDlg( JBook jbook, PivotRange pivotRange )
    {
        super( jbook, true, 1073741902 );
        assert pivotRange != null;

        m_pivotRange = pivotRange;
        // The picker shares this AutoFormat instance, so the format set reads through
        // m_picker.getAutoFormat comes from this model.
        m_autoFormat = new AutoFormat( getGroup(), m_pivotRange );
        m_picker = new AutoFormatPicker( getGroup(), m_autoFormat );
    }

    @Override
    public JComponent createCustomControl( RscDialog dialog )
    {
        switch( dialog.m_nID )
        {
            case 1073873045:
            {
                int itemHeight = m_picker.getItemHeight();
                Dimension size = m_picker.getPreferredSize();
                Adapter adapter = (Adapter) m_picker.getAdapter();
                m_panel = new ScrollableListBoxPanel( adapter, itemHeight );
                m_panel.setPreferredSize( size );
                m_panel.add( m_picker );
                // m_lastRow is the index of the last row that fits the picker's preferred height.
                // For example, a height of 530 with 106-pixel rows gives 5 rows and a last row of
                // 4.
                m_lastRow = (int) ( size.getHeight() / m_picker.getItemHeight() ) - 1;

                m_scrollPane = new JScrollPane( m_panel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
                // Formats sit two per row, so (count + 1) / 2 rounds up; 7 formats need 4 rows.
                // The viewport's height is capped at kNumVisibleRows rows.
                int rows = java.lang.Math.min( kNumVisibleRows, ( m_autoFormat.getNumAutoFormats() + 1 ) / 2 );
                m_scrollPane.setPreferredSize( new Dimension( (int) size.getWidth() + 15, m_picker.getItemHeight() * rows ) );
                return m_scrollPane;
            }
            default:
                return super.createCustomControl( dialog );
        }
    }

    @Override
    public void init()
    {
        // Scrolling uses m_scrollPane, which exists only after createCustomControl has built it.
        m_autoFormat.showCurrentItem();
    }

    @Override
    public void set() throws Throwable
    {
        // The edit is captured before the range changes. It is null when no undoable edit is
        // wanted.
        UndoableEdit pivotRangeEdit = createUndoablePivotRangeEdit( getTitle() );
        try
        {
            PivotRange.EAutoFormat autoFormat = m_picker.getAutoFormat();
            m_pivotRange.setAutoFormat( autoFormat );
            fireUndoableEdit( pivotRangeEdit );
            // Clearing the reference marks success. If setAutoFormat throws, the finally block
            // discards the unused edit with die.
            pivotRangeEdit = null;
        }
        finally
        {
            if( pivotRangeEdit != null )
            {
                pivotRangeEdit.die();
            }
        }
    }

    private Point getSelectionPosition()
    {
        // Puts the row above the selected one at the top of the view. Index 7 is in row 3, so y is
        // 2 and the offset is 2 * 106 = 212 pixels. When y equals m_lastRow - 1 it moves up one
        // more row, and a negative result (indexes 0 and 1) clamps to 0.
        int y = ( m_autoFormat.getCurrentIndex() / 2 ) - 1;

        if( y == m_lastRow - 1 )
        {
            y--;
        }
        y = java.lang.Math.max( 0, y * m_picker.getItemHeight() );
        return new Point( 0, y );
    }

    /**
     * Adapts the shared auto-format model to Swing. Scroll requests go to the dialog's scroll
     * pane, preview images are loaded by RscImageFactory on the standard background and wrapped
     * for the model, and an OK request is forwarded to the dialog's okClicked.
     */
    private class AutoFormat extends com.f1j.stdgui.ui.ss.pivot.AutoFormat
    {
        public AutoFormat( Group group, PivotRange pivotRange )
        {
            super( group, pivotRange );
        }

        @Override
        public void showCurrentItem()
        {
            m_scrollPane.getViewport().setViewPosition( getSelectionPosition() );
        }

        @Override
        public Image getImage( RscBase resource, int id )
        {
            java.awt.Image image = RscImageFactory.getImage( resource,
                                                             id,
                                                             RscImageFactory.standardBackground );
            return new com.f1j.swing.common.Image( image );
        }

        @Override
        public boolean hitOKButton()
        {
            return AutoFormatDlg.this.okClicked();
        }
    }

    private static final int kNumVisibleRows = 3;

    private final PivotRange   m_pivotRange;
    private final AutoFormat   m_autoFormat;
    private final AutoFormatPicker m_picker;

    private ScrollableListBoxPanel m_panel;
    private JScrollPane m_scrollPane;
    private int m_lastRow;
}
