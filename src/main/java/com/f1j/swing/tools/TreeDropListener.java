/*
 * Makes a JTree a drop target that shows where a drop would land. On each drag-over, updateLine
 * asks the DropNode under the pointer whether it accepts the offered flavors onto it or beside it.
 * It then either selects the row or draws an insertion line above or below the row on a temporary
 * glass pane. dragEnter swaps that pane into the root pane and keeps the previous one, and
 * dragExit and drop put it back. The chosen path and DropPoint stay in protected fields; drop here
 * only restores the glass pane.
 */
package com.f1j.swing.tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class TreeDropListener implements DropTargetListener {

    private Component m_oldGlassPane;
    /**
     * Endpoints of the insertion line in glass-pane coordinates. Both are null whenever no line
     * should be drawn.
     */
    private Point m_from;
    private Point m_to;
    /**
     * Paints only the insertion line: two rows of pixels between the end ticks, plus tapered ticks
     * at each end. For example, with y = 40 the outer tick spans y 38 to 43 and the inner one 39
     * to 42.
     */
    JPanel m_glassPane = new JPanel() {
        public void paint(
            Graphics g ) {
            g.setColor( Color.black );
            if( ( m_from != null ) && ( m_to != null ) ) {
                int x1 = m_from.x;
                int x2 = m_to.x;
                int y = m_from.y;
                g.drawLine( x1 + 2, y, x2 - 2, y );
                g.drawLine( x1 + 2, y + 1, x2 - 2, y + 1 );
                g.drawLine( x1, y - 2, x1, y + 3 );
                g.drawLine( x1 + 1, y - 1, x1 + 1, y + 2 );
                g.drawLine( x2, y - 2, x2, y + 3 );
                g.drawLine( x2 - 1, y - 1, x2 - 1, y + 2 );
            }
        }
    };
    /**
     * Height in pixels of the band at the top and bottom of a row that counts as "before" or
     * "after" the row.
     */
    protected int m_hotspot = 6;
    protected TreePath m_treePath = null;
    protected DropPoint m_dropPoint = DropPoint.ON_NODE;
    
    public TreeDropListener() {    
    }

    /**
     * Recomputes the drop position for pointer tp, updates the line or the selection, and accepts
     * or rejects the drag.
     */
    private void updateLine( JTree jt, Point tp, DropTargetDragEvent d ) {
        m_treePath = jt.getPathForLocation( tp.x, tp.y );

        DataFlavor[] flavorArr = d.getCurrentDataFlavors();

        // Both flags are false when no row is under the pointer. Otherwise the row's node must
        // implement DropNode.
        boolean allowDrop =
            m_treePath != null
            && ( ( DropNode )m_treePath.getLastPathComponent() ).allowDrop( flavorArr );
        boolean allowProximityDrop =
            m_treePath != null
            && ( ( DropNode )m_treePath.getLastPathComponent() ).allowProximityDrop( flavorArr );
        // If neither kind of drop is allowed, the line, the selection and the drop point are
        // cleared and the drag is rejected.
        if( ( allowDrop == false ) && ( allowProximityDrop == false ) ) {
            m_from = null;
            m_to = null;
            m_dropPoint = DropPoint.ON_NODE;
            jt.clearSelection();
            d.rejectDrag();
        }
        else {
            Rectangle bounds = jt.getPathBounds( m_treePath );
            // With bounds.y = 100, height 20 and hotspot 6, y up to 106 means before and y from
            // 114 means after. Rows 107 to 113 mean ON_NODE if allowDrop is true. When only
            // proximity drops are allowed, everything below 106 counts as after.
            if( ( allowProximityDrop == true ) && ( tp.y <= bounds.y + m_hotspot ) ) {
                m_from = bounds.getLocation();
                m_to = new Point( m_from.x + bounds.width, m_from.y );
                m_dropPoint = DropPoint.INSERT_BEFORE_NODE;
            }
            else if( ( allowProximityDrop == true )
                && ( ( allowDrop == false ) 
                    || ( tp.y >= ( bounds.y + bounds.height ) - m_hotspot ) )
                ) {
                // The line lies on the row's bottom edge.
                m_from = new Point( bounds.x, bounds.y + bounds.height );
                m_to = new Point( m_from.x + bounds.width, m_from.y );
                m_dropPoint = DropPoint.INSERT_AFTER_NODE;
            }
            else {
                m_from = null;
                m_to = null;
                m_dropPoint = DropPoint.ON_NODE;
            }
            if( m_from != null ) {
                // Bounds are in tree coordinates, but the glass pane paints the line, so both
                // points are converted.
                m_from = SwingUtilities.convertPoint( jt, m_from, m_glassPane );
                m_to = SwingUtilities.convertPoint( jt, m_to, m_glassPane );
                // The selection is cleared while a line shows, so only one indicator is visible.
                jt.clearSelection();
            }
            else {
                jt.setSelectionPath( m_treePath );
            }
            // The drag is always accepted as a move, whatever action the user chose.
            d.acceptDrag( DnDConstants.ACTION_MOVE );
        }
        // Repainting the root pane redraws the new line or erases the old one.
        m_glassPane.getRootPane().repaint();
    }

    public void dragEnter( DropTargetDragEvent d ) {
        JTree jt = ( JTree )d.getDropTargetContext().getComponent();
        Point tp = d.getLocation();
        JRootPane rootPane = jt.getRootPane();
        // The old glass pane must be saved before it is replaced, so resetGlassPane can restore
        // it.
        m_oldGlassPane = rootPane.getGlassPane();
        rootPane.setGlassPane( m_glassPane );
        // The pane is non-opaque so the tree stays visible beneath the line.
        m_glassPane.setOpaque( false );
        m_glassPane.setVisible( true );
        updateLine( jt, tp, d );
    }

    public void dragOver( DropTargetDragEvent d ) {
        JTree jt = ( JTree )d.getDropTargetContext().getComponent();
        Point tp = d.getLocation();
        updateLine( jt, tp, d );
    }

    /**
     * Left empty because the indicator depends only on position and flavors.
     */
    public void dropActionChanged( DropTargetDragEvent d ) {
    }

    private void resetGlassPane( DropTargetEvent d ) {
        JTree jt = ( JTree )d.getDropTargetContext().getComponent();
        JRootPane rootPane = jt.getRootPane();
        rootPane.setGlassPane( m_oldGlassPane );
        // The restored pane is hidden.
        m_oldGlassPane.setVisible( false );
        rootPane.repaint();
    }

    public void dragExit( DropTargetEvent d ) {
        resetGlassPane( d );
    }

    public void drop( DropTargetDropEvent d ) {
        resetGlassPane( d );
    }

    /** Tree node for dropping must implement this interface */
    public interface DropNode {
        public boolean allowDrop( DataFlavor[] flavorArr );
        public boolean allowProximityDrop( DataFlavor[] flavorArr );
    }

    /**
     * Type-safe enumeration: the private constructor limits instances to the three constants, so
     * they are compared by identity.
     */
    public static class DropPoint {
        private DropPoint() { }
        public static final DropPoint INSERT_BEFORE_NODE = new DropPoint();
        public static final DropPoint INSERT_AFTER_NODE = new DropPoint();
        public static final DropPoint ON_NODE = new DropPoint();
    }
}
