package com.f1j.swing.tools;

import com.obvivio.util.Debug;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.io.IOException;

/**
 * Wires a component to AWT drag and drop and forwards the events to its DNDComponent.
 */
public class DNDManager
    implements	DropTargetListener,  // required methods
		DragSourceListener,
		DragGestureListener
    {

    /**
     * Drop object
     */
    private DropTarget	m_dropTarget = null;
    
    /**
     * Drag object
     */
    private DragSource	m_dragSource = null;
    
    /**
     * Drop/drag component
     */
    private Component m_component = null;

    /**
     * Callback that the owner 
     * of m_component implements
     */
    private DNDComponent m_dnd = null;
    
    /**
     * When set, restricts the accepted
     * transfer types to these flavors
     */
    private DataFlavor[] m_flavors = null;
    
    /**
     * Cursors used during a drag.
     */
    private Cursor m_dragCursor = DragSource.DefaultMoveDrop;
    private Cursor m_dropCursor = DragSource.DefaultMoveDrop;

    /**
     * Constructor
     */
    public DNDManager(
	Component component, 
	DNDComponent dnd,
	boolean bDropEnabled, 
	boolean bDragEnabled
	) 
	{
	// Default allows copy, move and reference drags.
	this(component, dnd, bDropEnabled, bDragEnabled,
	     DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_REFERENCE);
	}

    /**
     * Constructor
     */
    public DNDManager(
	Component component, 
	DNDComponent dnd,
	boolean bDropEnabled, 
	boolean bDragEnabled,
	int dragActions
	) 
	{
	m_component = component;
	m_dnd = dnd;

        if (bDropEnabled)
            m_dropTarget = new DropTarget(component, this);
        if (bDragEnabled)
            {
            m_dragSource = new DragSource();
            m_dragSource.createDefaultDragGestureRecognizer(
        	component, dragActions, this);
            }
	}

    /**
     * Lets you accept specific types
     */
    public void setFlavors(DataFlavor[] flavors)
    	{
    	// Null accepts only stringFlavor; otherwise the first supported flavor in array order
    	// wins, and an empty array accepts nothing.
    	m_flavors = flavors;
	}

    //-----------------------------	
    // Interface DropTargetListener

    /**
     * Is called when you are dragging
     * and enter this drop target.
     */
    public void dragEnter(DropTargetDragEvent e)
	{
	m_dnd.dragEnter(e);
	}

    /**
     * Is called when you are dragging
     * over this drop target.
     */
    public void dragOver(DropTargetDragEvent e)
    	{
	m_dnd.dragOver(e);
	}

    /**
     * Implemented by receiver to 
     * respond to a change in the 
     * user drop action.
     */
    public void dropActionChanged(DropTargetDragEvent dtde)
    	{
	}

    /**
     * Is called when you are dragging 
     * and exit this drop target.
     */
    public void dragExit(DropTargetEvent dte)
    	{
	m_dnd.dragExit(dte);
	}

    /**
     * Is called when the drag operation 
     * has terminated with a drop on this 
     * drop target.
     */
    public void drop(DropTargetDropEvent e)
	{
	m_dnd.drop(e);
	}

    /**
     * Read transferable that has been dropped
     */
    public void onDrop(DropTargetDropEvent e)
	{
	try
	    {
	    e.acceptDrop(e.getDropAction());
	    if (onDropTransfer(e.getTransferable()))
		{
		e.getDropTargetContext().dropComplete(true);
		} 
	    else
		{
		e.getDropTargetContext().dropComplete(false);
		}
	    } 
	catch (IOException io)
	    {
	    // The assert runs the logging only when assertions are enabled; the drop is rejected
	    // either way.
	    assert Debug.logExceptionAndAssert(io, "IOException in DNDList drop method");
	    e.getDropTargetContext().dropComplete(false);
	    } 
	catch (UnsupportedFlavorException ufe)
	    {
	    assert Debug.logExceptionAndAssert(ufe, "UnsupportedFlavorException in DNDList drop method");
	    e.getDropTargetContext().dropComplete(false);
	    }
	}

    //----------------------------- 
    // Interface DragSourceListener

    /**
     * Sets the cursor based on the current drop action.
     */
    public void dragEnter(DragSourceDragEvent e)
	{
	DragSourceContext ctx = e.getDragSourceContext();
	int dropAction = e.getDropAction(); 
	// Copy, move and reference all show the drag cursor; only a drag with none of them gets the
	// no-drop cursor.
	if ((dropAction & DnDConstants.ACTION_COPY) != 0)
	    {
	    ctx.setCursor(m_dragCursor);
	    }
	else if ((dropAction & DnDConstants.ACTION_MOVE) != 0)
	    {
	    ctx.setCursor(m_dragCursor);
	    }
	else if ((dropAction & DnDConstants.ACTION_REFERENCE) != 0)
	    {
	    ctx.setCursor(m_dragCursor);
	    }
	else
	    {
	    ctx.setCursor(DragSource.DefaultCopyNoDrop);
	    }
	}

    public void dragOver(DragSourceDragEvent e)
	{
	}

    public void dropActionChanged(DragSourceDragEvent e)
	{
	}

    /**
     * Leaving the component.
     */
    public void dragExit(DragSourceEvent e) 
	{
	e.getDragSourceContext().setCursor(DragSource.DefaultCopyNoDrop);
	}

    /**
     * Added for interface DragSourceListener
     */
    public void dragDropEnd(DragSourceDropEvent dsde)
	{
        // Runs for a successful move only: a copy or link leaves the source as it is.
        if (dsde.getDropSuccess() && dsde.getDropAction() == DnDConstants.ACTION_MOVE) 
            {
	    m_dnd.dragFrom();
            }
    	}

    //-----------------------------
    // Interface DragGestureListener

    /**
     * This should take care of make a differentiation between a genuine
     * drag gesture and a selection on JList
     */
    public void dragGestureRecognized(DragGestureEvent dge)
	{
	Object dragObj = m_dnd.getDragObject(); 

	// A null drag object, as from a single-selection list with nothing selected, starts no drag.
	if (dragObj == null || (dragObj instanceof Object[] && ((Object[]) dragObj).length == 0))
	    return;
	    
	/** 
	 * Use a very simple algorithm to decide when a drag is about 
	 * to happen: if the mouse has moved even a single pixel between 
	 * the mouse events of the gesture, then a 
	 * user gesture is deemed to have occurred.
	 */
	int initx = -1;
	int inity = -1;

	boolean bDoDrag = false;

	Object[] events = dge.toArray();
	for (int i=0; i < events.length; ++i) 
	    {
	    if (events[i] instanceof MouseEvent) 
		{
		MouseEvent me = (MouseEvent)events[i];
		// The first mouse event sets the origin; a drag starts only when a later one differs. A
		// press at (10,20) followed by (10,21) starts a drag; a single event never does.
		if ((initx == -1) && (inity == -1)) 
		    {
		    initx = me.getX();
		    inity = me.getY();
		    } 
		else
		    {
		    if ((initx != me.getX()) || (inity != me.getY())) 
			{
			bDoDrag = true;
			break;
			}
		    }
		}
	    }

	if (bDoDrag)
	    m_dnd.onStartDrag(dragObj, dge);
	}

    /**
     * Handle differently based on the type
     */
    public void onStartDrag(Object dragObj, DragGestureEvent dge)
	{
	String s = null;
	// Joins the values with ";": ["a","b","c"] becomes "a;b;c", so the drop receives one string.
	// The array must not be empty.
	if (dragObj instanceof Object[])
	    {
	    Object[] objs = (Object[]) dragObj;
	    s = objs[0].toString();
	    for(int i=1; i<objs.length; ++i)
	        s = s + ";" + objs[i].toString();
	    }
	else
	    {
	    s = dragObj.toString();
	    }
	StringSelection selection = new StringSelection(s);

	startDrag(dge, selection);
	}

    /**
     * This method may be called to allow the creator 
     * of the component for this object to start an 
     * actual drag operation.  Before this is called
     * the DNDComponent should know how to return the
     * appropriate initial selection
     */  
    public void startDrag(DragGestureEvent dge, Transferable trans)
	{
	// Needs drag enabled, since m_dragSource is created only then. The drag starts with the move
	// no-drop cursor until dragEnter changes it.
	m_dragSource.startDrag(dge, 
			       DragSource.DefaultMoveNoDrop, 
			       trans, 
			       this);
	}

    //-----------------------------

    /**
     * Transfer data flavors.
     */
    private boolean onDropTransfer(Transferable tr) 
	throws IOException, UnsupportedFlavorException
	{
	// Reads data only in a flavor that is accepted; false makes onDrop reject the drop.
	if (m_flavors == null)
	    {
	    if (tr.isDataFlavorSupported(DataFlavor.stringFlavor))
		{
		String strData = (String) 
		    tr.getTransferData(DataFlavor.stringFlavor);

		m_dnd.dropTo(strData);

		return true;
		}
	    }
	else
	    {
	    for (int i=0; i<m_flavors.length; ++i)
		{
		if (tr.isDataFlavorSupported(m_flavors[i]))
		    {
		    Object data = tr.getTransferData(m_flavors[i]);
		    
		    m_dnd.dropTo(data);

		    return true;
		    }
		}
	    }

	return false;
	}

    }
