/*
 * Lays out the query editor's field grid: a data table in a scroll pane with a separate row header
 * table beside it. initComponents() builds the layout once. init() and cleanup() then bind both
 * tables to a query definition and attach or detach the popup mouse listener. Pending edits and
 * the selected field are read from the data table alone.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.querydef.JDBCQueryDef;
import com.f1j.data.jdbc.querydef.QueryField;
import com.f1j.swing.designer.Colors;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Lower part of the Query editor dialog.
 */
class FieldPanel extends JPanel
{
    private final SelectQueryEditor m_editor;
    private final FieldTable m_fieldsTable;
    private final FieldRowHeaderTable m_rowLabelsTable;
    private final JScrollPane m_scrollPane;
    private final MouseListener m_mouseListener = new MouseListener();


    FieldPanel(SelectQueryEditor editor)
    {
        m_editor = editor;
        // Each table gets its own model. The label table is placed in the scroll pane's row
        // header, so it scrolls vertically with the data table.
        m_rowLabelsTable = new FieldRowHeaderTable(m_editor, new FieldsRowHeaderTableModel());
        m_fieldsTable = new FieldTable(m_editor, new FieldsDataTableModel());
        m_scrollPane = new JScrollPane(m_fieldsTable);
    }

    void initComponents()
    {
        m_scrollPane.setRowHeaderView(m_rowLabelsTable);
        // The header of the label table fills the top-left corner, beside the column headers.
        m_scrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, m_rowLabelsTable.getTableHeader());
        m_scrollPane.setBorder(BorderFactory.createEmptyBorder());
        m_scrollPane.setBackground(Colors.background());
        m_scrollPane.getViewport().setBackground(Colors.background());
        m_scrollPane.getRowHeader().setBackground(Colors.background());

        m_fieldsTable.initComponents();
        m_rowLabelsTable.initComponents();

        // Row height scales with screen resolution relative to 96 dpi, in thousandths. At 144 dpi
        // the factor is 1500, so a 16-pixel row becomes 24; at or below 96 dpi heights stay
        // unchanged. Both tables get the same height so that their rows line up.
        int dpi = Toolkit.getDefaultToolkit().getScreenResolution() * 1000 / 96;
        if (dpi > 1000) {
            int rh = m_fieldsTable.getRowHeight() * dpi / 1000;
            m_fieldsTable.setRowHeight(rh);
            m_rowLabelsTable.setRowHeight(rh);
        }

        setBorder(BorderFactory.createEmptyBorder());
        setBackground(Colors.background());
        setLayout(new BorderLayout());
        add(Box.createVerticalStrut(14), BorderLayout.NORTH);
        add(m_scrollPane, BorderLayout.CENTER);
    }

    void init(JDBCQueryDef queryDef)
    {
        m_fieldsTable.init(queryDef);
        m_rowLabelsTable.init(queryDef);
        // The listener sits on the scroll pane, so it sees presses on parts of the pane that the
        // tables do not cover.
        m_scrollPane.addMouseListener(m_mouseListener);
    }

    void cleanup()
    {
        m_fieldsTable.cleanup();
        m_rowLabelsTable.cleanup();
        m_scrollPane.removeMouseListener(m_mouseListener);
    }

    protected boolean closePendingEdits()
    {
        return m_fieldsTable.closePendingEdits();
    }

    QueryField getSelectedField()
    {
        return m_fieldsTable.getSelectedField();
    }


    /**
     * Listens to mouse events on the panel.
     */
    private class MouseListener extends MouseAdapter
    {
        @Override
        public void mousePressed(MouseEvent evt)
        {
            // The popup trigger is checked on both press and release because platforms differ in
            // which event reports it.
            doPopup(evt);
        }

        @Override
        public void mouseReleased(MouseEvent evt)
        {
            doPopup(evt);
        }

        private boolean doPopup(MouseEvent evt)
        {
            boolean popup = false;
            if (evt.isPopupTrigger()) {
                Point p = SwingUtilities.convertPoint(evt.getComponent(), evt.getPoint(), FieldPanel.this);
                m_editor.showContextMenu(FieldPanel.this, p.x, p.y);
                popup = true;
            }
            return popup;
        }
    }



}
