/*
 * Lets a JTree act as a drag source. The constructor registers a gesture recognizer on the tree.
 * When a gesture is recognized, the node under the drag origin uses its DragNode flags to decide
 * whether to call DnDManager.beginDrag, start a Swing drag, or both. During a Swing drag, the
 * source callbacks pick the cursor from the current drop action. After a successful move, the
 * recorded parent's structure change is fired on the tree's DefaultTreeModel. The parent is
 * recorded when the drag starts, so dragDropEnd relies on dragGestureRecognized having run first.
 */
package com.f1j.swing.tools;

import com.f1j.swing.common.DnDManager;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class TreeDragListener implements DragGestureListener,
        DragSourceListener {

    private JTree m_tree;    
    private DragSource m_dragSource;
    /**
     * Parent of the node in the latest Swing drag. It is set in dragGestureRecognized, read in
     * dragDropEnd, and stays null until the first Swing drag starts.
     */
    private DefaultMutableTreeNode m_draggedNodeParent;
    
    public TreeDragListener( JTree tree ) {
        m_tree = tree;                
        m_dragSource = new DragSource();
        // The recognizer calls back dragGestureRecognized on this listener and accepts both move
        // and copy gestures.
        m_dragSource.createDefaultDragGestureRecognizer( m_tree,
            DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY, this);
    }

    public void dragEnter( DragSourceDragEvent dsde ) {
        updateDragCursor( dsde );
    }

    /**
     * Copy gets the copy-drop cursor and move gets the move-drop cursor. Any other action,
     * including no action, gets the no-drop cursor.
     */
    protected void updateDragCursor( DragSourceDragEvent dsde ) {
        int action = dsde.getDropAction();
        if ( action == DnDConstants.ACTION_COPY ) {
            dsde.getDragSourceContext().setCursor( DragSource.DefaultCopyDrop );
        }
        else {
            if ( action == DnDConstants.ACTION_MOVE ) {
                dsde.getDragSourceContext().setCursor( DragSource.DefaultMoveDrop );
            }
            else {
                dsde.getDragSourceContext().setCursor( DragSource.DefaultMoveNoDrop );
            }
        }
    }

    public void dragOver( DragSourceDragEvent dsde ) {
        updateDragCursor( dsde );
    }

    public void dropActionChanged( DragSourceDragEvent dsde ) {
        updateDragCursor( dsde );
    }

    /**
     * Only a successful move refreshes the tree; a copy or a failed drop leaves it untouched.
     * nodeStructureChanged on the recorded parent makes the tree re-read that parent's children.
     */
    public void dragDropEnd( DragSourceDropEvent dsde ) {
        if ( dsde.getDropSuccess() ) {
            if ( dsde.getDropAction() == DnDConstants.ACTION_MOVE ) {
                DefaultTreeModel treeModel = ( DefaultTreeModel )m_tree.getModel();
                if( m_draggedNodeParent != null ) {
                    treeModel.nodeStructureChanged( m_draggedNodeParent );
                }
            }
        }
    }

    public void dragExit( DragSourceEvent dsde ) {
        // Leaving a drop target always reverts to the no-drop cursor, whatever the action was.
        dsde.getDragSourceContext().setCursor( DragSource.DefaultMoveNoDrop );
    }

    public void dragGestureRecognized( DragGestureEvent dge ) {
        Point p = dge.getDragOrigin();
        // Null when the origin is not over a row, and then no drag of either kind starts.
        TreePath path = m_tree.getPathForLocation( p.x, p.y );
        if ( path != null ) {
            DefaultMutableTreeNode node = ( DefaultMutableTreeNode )
                path.getLastPathComponent();
            // The node must implement DragNode, or this cast throws ClassCastException.
            if( ( ( DragNode )node ).allowMvcDrag() == true ) {
                // DnDManager.beginDrag takes a MouseEvent, so the trigger event is cast after this
                // check.
                assert dge.getTriggerEvent() instanceof MouseEvent;
                DnDManager.beginDrag( node, ( MouseEvent )dge.getTriggerEvent() );
            }
            // The two flags are checked independently, so one gesture can start both drags.
            if ( ( ( DragNode )node ).allowSwingDrag() == true ) {
                m_draggedNodeParent = (DefaultMutableTreeNode)node.getParent();                       
                // The drag starts with the no-drop cursor, no drag image and a (0, 0) offset.
                // updateDragCursor replaces the cursor once a target reports an action, and this
                // object receives the source events.
                m_dragSource.startDrag( dge, DragSource.DefaultMoveNoDrop, 
                    null, new Point(0, 0),
                    new TransferableNode( node, ( ( DragNode )node ).getFlavor() ),
                    this );

            }
        }
    }

    /** Tree node for dragging must implement this interface                 */
    public interface DragNode {
        /** Must return <code> true </code> in order to start Swing
         *  Drag and Drop operation by calling DragSource.startDrag().       */
        public boolean allowSwingDrag();
        /** Must return <code> true </code> in order to begin MVC Drag Mode
         *  by calling DnDManager.beginDrag().                               */
        public boolean allowMvcDrag();
        /** Flavor of the transferable created for a Swing drag.     */
        public DataFlavor getFlavor();
    }

}
