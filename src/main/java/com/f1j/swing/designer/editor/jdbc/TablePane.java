package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.querydef.ColumnReference;
import com.f1j.data.jdbc.querydef.JoinCondition;
import com.f1j.data.jdbc.querydef.TableReference;
import com.f1j.swing.tools.DesktopScrollPane;

import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;

import javax.swing.BorderFactory;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * TablePane that displays table frames and join lines in a desktop pane.
 */
class TablePane extends DesktopScrollPane
{
    /**
     * Each listener is kept in a field so the same instance can later be removed in cleanup and
     * removeFrame. A new instance would not match the one that was added.
     */
    private final SelectQueryEditor     m_editor;
    private final TableDesktop          m_desktop;
    private final TableFrameComponentListener   m_tableFrameListener = new TableFrameComponentListener();
    private final ColumnScrollListener  m_columnScrollListener = new ColumnScrollListener();
    private final ColumnDataListener    m_columnDataListener = new ColumnDataListener();
    private final MouseListener         m_mouseListener = new MouseListener();
    private final KeyListener           m_keyListener = new KeyListener();
    private final TableListener         m_tableListener = new TableListener();

    /**
     * Creates a new instance of TablePane.
     * @param selectQueryEditor The parent SelectQueryEditor.
     */
    TablePane(SelectQueryEditor selectQueryEditor)
    {
        m_desktop = new TableDesktop(selectQueryEditor);
        m_editor  = selectQueryEditor;
    }

    /**
     * Initializes the table pane's components.
     */
    protected void initComponents()
    {
        setBorder(BorderFactory.createEmptyBorder());
        setViewportView(m_desktop);

        // The desktop sets up its own components only after it has become the viewport view.
        m_desktop.initComponents();
    }

    /**
     * Initializes the table pane.
     */
    void init()
    {
        addMouseListener(m_mouseListener);
        // The model listener keeps frames in step with tables as they are added, removed or
        // updated.
        m_editor.getJDBCModel().addChangeListener(m_tableListener);
        addKeyListener(m_keyListener);
        
        // Frames for the model's existing tables are created before the desktop's own init runs.
        loadFrames();

        m_desktop.init();
    }

    /**
     * Cleans up the table pane's resources.
     */
    void cleanup()
    {
        removeMouseListener(m_mouseListener);
        m_editor.getJDBCModel().removeChangeListener(m_tableListener);
        removeKeyListener(m_keyListener);

        // The desktop is cleaned up first. Each removeFrame then detaches this pane's listeners
        // from a frame and cleans the frame up.
        m_desktop.cleanup();
        
        unloadFrames();
    }

    /**
     * Returns the selected table.
     * @return The selected table reference or null if no table is selected
     */
    TableReference getSelectedTable()
    {
        TableFrame tableFrame = getSelectedTableFrame();
        return (tableFrame != null) ? tableFrame.getTable() : null;
    }

    /**
     * Returns the selected table frame.
     * @return The selected table frame or null if no table frame is selected
     */
    TableFrame getSelectedTableFrame()
    {
        // The cast relies on every frame on the desktop being a TableFrame, as created by
        // createFrame.
        return (TableFrame) m_desktop.getSelectedFrame();
    }

    /**
     * Returns the selected join condition.
     * @return The selected join condition or null if no join condition is selected
     */
    JoinCondition getSelectedJoinCondition()
    {
        JoinLine joinLine = m_desktop.getSelectedJoinLine();
        return (joinLine == null)
            ? null
            : joinLine.getJoinCondition();
    }

    /**
     * Creates a table frame.
     * @param ref The table reference to create a frame for
     * @return The newly created table frame
     */
    private TableFrame createFrame(TableReference ref)
    {
        TableFrame tableFrame = new TableFrame(m_editor, ref);
        tableFrame.init();
        // A stored location wins. Otherwise the frame is 120x140, placed 40 px right of the
        // rightmost frame edge at y 20. For example, frames ending at x 300 put the new one at
        // (340, 20).
        Rectangle bounds = m_editor.getTableLocation(ref);
        if ( bounds != null )
        {
            tableFrame.setBounds(bounds);
        }
        else
        {
            tableFrame.setSize(120, 140);
            tableFrame.setLocation(40 + getFarRightLocation(), 20);
        }

        // Listeners are attached before the frame is shown and added, so bounds changes from then
        // on are recorded through updateTable.
        tableFrame.addComponentListener(m_tableFrameListener);
        tableFrame.addAdjustmentListener(m_columnScrollListener);
        tableFrame.addColumnDataListener(m_columnDataListener);

        tableFrame.setVisible(true);

        m_desktop.addTableFrame(tableFrame);
        
        try
        {
            // The new frame becomes selected. A veto is only logged, and the frame stays on the
            // desktop.
            tableFrame.setSelected(true);
        }
        catch (PropertyVetoException e)
        {
            m_editor.getLogger().logException(e);
        }

        return tableFrame;
    }

    /**
     * Removes a table frame.
     * @param tableFrame The table frame to remove
     */
    private void removeFrame(TableFrame tableFrame)
    {
        tableFrame.removeComponentListener(m_tableFrameListener);
        tableFrame.removeAdjustmentListener(m_columnScrollListener);
        tableFrame.removeColumnDataListener(m_columnDataListener);

        tableFrame.cleanup();

        // Selection is cleared before removal so the desktop never keeps a removed frame as its
        // selected frame.
        if (getSelectedTableFrame() == tableFrame)
        {
            m_desktop.setSelectedFrame(null);
        }
        m_desktop.removeFrame(tableFrame);

        // Repaint so the vacated area and any join lines touching the removed frame are redrawn.
        repaint();
    }

    /**
     * Returns the x position that is the furthest to the right.
     * @return The x position that is the furthest to the right
     */
    private int getFarRightLocation()
    {
        // This starts at 0, so with no frames a new frame lands at x 40.
        int farRightLocation = 0;
        for (JInternalFrame frame : getAllFrames())
        {
            int right = frame.getBounds().x + frame.getBounds().width;
            if (right > farRightLocation)
            {
                farRightLocation = right;
            }
        }
        return farRightLocation;
    }

    /**
     * Returns the table frame associated with the specified table reference.
     * @param tableRef The table reference
     * @return The table frame associated with the specified table reference or null if no such table frame exists
     */
    private TableFrame getFrame(TableReference tableRef)
    {
        for (JInternalFrame nextFram : getAllFrames())
        {
            TableFrame frame = (TableFrame) nextFram;
            // Matches use equals on the table reference. The first match wins, and null is
            // returned when none matches.
            if (tableRef.equals(frame.getTable()))
            {
                return frame;
            }
        }
        return null;
    }

    /**
     * Loads the table pane's table frames.
     */
    private void loadFrames()
    {
        for (TableReference table : m_editor.getJDBCModel().getTables())
        {
            TableFrame frame = createFrame(table);
            // The saved sort state is applied only on initial load. Frames created through
            // tableAdded keep their default sorting.
            frame.setSorted(m_editor.isTableSorted(table));
        }
    }

    /**
     * Unloads the table pane's table frames.
     */
    private void unloadFrames()
    {
        JInternalFrame[] allFrames = getAllFrames();
        if (allFrames != null)
        {
            for (JInternalFrame frame : allFrames)
            {
                removeFrame((TableFrame) frame);
            }
        }
    }

    /**
     * Clears the table selection.
     */
    private void clearTableSelection()
    {
        for (JInternalFrame frame : getAllFrames())
        {
            try
            {
                // Each frame is deselected separately. A veto is logged and the loop continues
                // with the rest.
                frame.setSelected(false);
            }
            catch (PropertyVetoException e)
            {
                m_editor.getLogger().logException(e);
            }
        }
        m_desktop.setSelectedFrame(null);
    }

    /**
     * Table listener for when frames get added or removed.
     */
    private class TableListener extends JDBCQueryDefChangeAdapter
    {

        @Override
        public void tableAdded(TableReference table)
        {
            createFrame(table);
        }

        @Override
        public void tableRemoved(TableReference table)
        {
            removeFrame(getFrame(table));
            // The stored bounds are dropped, so a table added again gets the default placement.
            m_editor.setTableLocation(table, null);
        }

        @Override
        public void tableUpdated(TableReference table)
        {
            TableFrame frame = getFrame(table);
            if (frame != null)
            {
                // The frame's name follows the table ID.
                frame.setName(table.getID());
            }
        }

        @Override
        public void columnUpdated(ColumnReference column)
        {
            TableFrame frame = getFrame(column.getTable());
            if (frame != null)
            {
                // Repaint so the frame's column list shows the changed column.
                frame.repaint();
            }
        }
    }

    /**
     * Mouse listener for selecting joins and showing popup menus.
     */
    private class MouseListener extends MouseAdapter
    {

        @Override
        public void mouseClicked(MouseEvent e)
        {
            // Focus is taken so a following Delete key press reaches m_keyListener.
            requestFocusInWindow();
            JoinLine joinLine = m_desktop.findJoinHit(e.getX(), e.getY());
            // Every click selects the join line under the pointer, or none if nothing is hit, and
            // clears table frame selection.
            setJoinSelection(joinLine);
            if ( joinLine != null )
            {
                // Only a left double click on a join line opens the join dialog.
                if ((e.getClickCount() >= 2) && SwingUtilities.isLeftMouseButton(e))
                {
                    m_editor.showJoinDlg(joinLine.getJoinCondition());
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
            JoinLine joinLine = m_desktop.findJoinHit(e.getX(), e.getY());
            setJoinSelection(joinLine);
            // The popup trigger is checked on both press and release because platforms differ in
            // which one reports isPopupTrigger.
            if ( !doPopup(e, joinLine) )
            {
                super.mousePressed(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            // No join line is passed on release, so doPopup repeats the hit test.
            if ( !doPopup(e, null) )
            {
                super.mouseReleased(e);
            }
        }

        private boolean doPopup(MouseEvent e, JoinLine joinLine)
        {
            boolean consumed = false;
            // Returns true only for a popup trigger. The join menu appears when a join line is
            // under the pointer; otherwise the general context menu appears.
            if (e.isPopupTrigger())
            {
                if (joinLine == null)
                {
                    joinLine = m_desktop.findJoinHit(e.getX(), e.getY());
                }

                if (joinLine != null)
                {
                    // show the join menu
                    m_editor.showJoinMenu(TablePane.this, e.getX(), e.getY());
                }
                else    // show the context menu
                {
                    m_editor.showContextMenu(TablePane.this, e.getX(), e.getY());
                }
                consumed = true;
            }
            return consumed;
        }

        private void setJoinSelection(JoinLine joinLine)
        {
            m_desktop.setSelectedJoinLine(joinLine);
            // Join selection always clears table frame selection, so tables and joins are never
            // selected at the same time.
            clearTableSelection();
        }
    }

    /**
     * Key listener to handle deleting joins with the keyboard.
     */
    private class KeyListener extends KeyAdapter
    {

        @Override
        public void keyPressed(KeyEvent e)
        {
            if (e.getKeyCode() == KeyEvent.VK_DELETE)
            {
                // Without a selected join condition, Delete does nothing.
                JoinCondition joinCondition = getSelectedJoinCondition();

                if (joinCondition != null)
                {
                    m_editor.getJDBCModel().removeJoinCondition(joinCondition);
                }
            }
        }
    }

    /**
     * Table frame listener to reposition join lines.
     */
    private class TableFrameComponentListener extends ComponentAdapter
    {

        @Override
        public void componentMoved(ComponentEvent e)
        {
            updateTable(e);
        }

        @Override
        public void componentResized(ComponentEvent e)
        {
            updateTable(e);
        }

        @Override
        public void componentShown(ComponentEvent e)
        {
            updateTable(e);
        }

        private void updateTable(ComponentEvent e)
        {
            if (e.getSource() instanceof TableFrame)
            {
                TableFrame frame = (TableFrame) e.getSource();
                // Every move, resize or show stores the bounds, which createFrame reuses for this
                // table. The repaint keeps join lines attached to the frame.
                m_editor.setTableLocation(frame.getTable(), frame.getBounds());
                repaint();
            }
        }
    }

    /**
     * Scroll listener to reposition join lines.
     */
    private class ColumnScrollListener implements AdjustmentListener
    {

        public void adjustmentValueChanged(AdjustmentEvent e)
        {
            // Scrolling a frame's column list moves its column rows, so join lines ending at them
            // are redrawn.
            repaint();
        }
    }

    /**
     * Column data listener to reposition join lines.
     */
    private class ColumnDataListener implements ListDataListener
    {

        public void contentsChanged(ListDataEvent e)
        {
            // Added, removed or changed columns shift rows the same way, so join lines are
            // redrawn.
            repaint();
        }

        public void intervalAdded(ListDataEvent e)
        {
            repaint();
        }

        public void intervalRemoved(ListDataEvent e)
        {
            repaint();
        }
    }
}
