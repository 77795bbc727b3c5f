package com.f1j.swing.tools;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

/**
 * Drag and drop list; a selection of more than one row is saved on release and reapplied on the
 * next press or drag over it, so a drag carries all of it.
 */
public class DNDList extends JList 
    implements	DNDComponent, 
		Autoscroll, 
		MouseListener,
		MouseMotionListener 
    {

    /**
     * Manager for D&D functions
     */
    protected DNDManager m_dndManager = null;

    /**
     * Autoscrolling
     */
    private static final int AUTOSCROLL_MARGIN = 12;

    /**
     * Drag selections
     */
    private Object[] m_objSels;
    
    private int[] m_iSels;

    /**
     * Constructor
     */
    public DNDList(
	ListModel model, 
	boolean bDropEnabled, 
	boolean bDragEnabled,
	int dragActions
	) 
	{
	super(model);

	addMouseListener(this);
	addMouseMotionListener(this);

	if (bDropEnabled || bDragEnabled)
	    m_dndManager = new DNDManager(this, this, bDropEnabled, bDragEnabled, dragActions);
	}
    
    /**
     * Constructor
     */
    public DNDList(
	boolean bDropEnabled, 
	boolean bDragEnabled,
	int dragActions
	)
	{
	super(new DefaultListModel());
	addMouseListener(this);
	addMouseMotionListener(this);

	if (bDropEnabled || bDragEnabled)
	    m_dndManager = new DNDManager(this, this, bDropEnabled, bDragEnabled, dragActions);
	}

    /**
     * Constructor
     */
    public DNDList(
	ListModel model, 
	boolean bDropEnabled, 
	boolean bDragEnabled
	) 
	{
	super(model);

	addMouseListener(this);
	addMouseMotionListener(this);

	if (bDropEnabled || bDragEnabled)
	    m_dndManager = new DNDManager(this, this, bDropEnabled, bDragEnabled);
	}

    /**
     * Constructor
     */
    public DNDList(
	boolean bDropEnabled, 
	boolean bDragEnabled
	)
	{
	super(new DefaultListModel());
	addMouseListener(this);
	addMouseMotionListener(this);

	if (bDropEnabled || bDragEnabled)
	    m_dndManager = new DNDManager(this, this, bDropEnabled, bDragEnabled);
	}

    //-----------------------------
    // Interface DNDComponent

    /**
     * Initiate DnD
     */
    public void onStartDrag(Object dragObj, DragGestureEvent dge)
	{
	// Reached only through the manager, which exists only when drag or drop is enabled.
	m_dndManager.onStartDrag(dragObj, dge);
	}

    public void dragEnter(DropTargetDragEvent dtde)
	{
	}

    public void dragExit(DropTargetEvent dte)
    	{
	}

    /**
     * Accepts the drag with its current drop action
     */
    public void dragOver(DropTargetDragEvent dtde)
    	{
	dtde.acceptDrag(dtde.getDropAction());
	}

    /**
     * Uses DefaultListModel rather than ListModel
     */
    public void dropTo(Object toObj)
    	{
	((DefaultListModel) getModel()).addElement(toObj);
	}

    /**
     * Uses DefaultListModel rather than ListModel
     */
    public void dragFrom()
    	{
	Object[] sels = getSelectedValues();
	for (int i = 0; i < sels.length; ++i)
	    ((DefaultListModel) getModel()).removeElement(sels[i]);
	}

    //-----------------------------
    // Interface Autoscroll

    /**
     * Scrolls one row up when the cursor is within the margin
     * at the top, otherwise one row down.
     */
    public void autoscroll(Point cursorLocn)
	{
	int row = locationToIndex(cursorLocn);
    
	// locationToIndex gives -1 when there is no row, as for an empty list.
	if (row < 0)
	    return;

	Rectangle outer = getBounds();
	int newRow = row;
    
	// outer.y is the list's offset in its parent, so this is the cursor's y in the parent.
	// Scrolled by 100 (outer.y = -100), a cursor at y 105 gives 5, within 12, so scroll up.
	if ((cursorLocn.y + outer.y) <= AUTOSCROLL_MARGIN) 
	    {
	    // Scroll up
	    if (row <= 0)
		newRow = 0;
	    else
		newRow = row - 1;
	    }
	else 
	    if (row < (getModel().getSize() - 1)) 
		{
		// Scroll down.
		newRow = row + 1;
	    	}
	ensureIndexIsVisible(newRow);
	}

    /**
     * Returns the "viewport" of the component.
     */
    public Insets getAutoscrollInsets() 
	{
	// Example, parent at 0,0: list height 500 at y -100 in a parent 200 high gives top 100 + 12 =
	// 112 and bottom 500 - 200 - 0 - 100 + 12 = 212, the hidden part plus the margin.
	Rectangle outer = getBounds();
	Rectangle inner = getParent().getBounds();

	return new Insets(
	    inner.y - outer.y + AUTOSCROLL_MARGIN,
	    inner.x - outer.x + AUTOSCROLL_MARGIN,
	    outer.height - inner.height - inner.y + outer.y + AUTOSCROLL_MARGIN,
	    outer.width - inner.width - inner.x + outer.x + AUTOSCROLL_MARGIN
	    );
	}

    //-----------------------------
    // Interface DNDComponent

    public void dragEnter(DropTargetEvent dte)
	{
	}

    public void drop(DropTargetDropEvent dtde)
	{
	m_dndManager.onDrop(dtde);
	}

    public Object getDragObject()
    	{
	if (getSelectionMode() == ListSelectionModel.SINGLE_SELECTION)
	    return getSelectedValue();
	else
	    {
	    // Prefers the selection saved at the last release over the live one.
	    Object[] sels = (m_objSels == null) 
		? getSelectedValues() 
		: m_objSels;
	    // An empty array, not null, when nothing is selected.
	    return (sels == null || sels.length == 0) 
		? new Object[] {}
		: sels;
	    }
	}

    //-----------------------------
    // Interface MouseListener

    public void mouseClicked(MouseEvent e)
	{
    	}

    private int m_iLastPos = -1;
    /**
     * preserves multiple selection for drag
     */
    public void mousePressed(MouseEvent e)
    	{
	// Pressing a selected row of a saved multi-selection, with no modifier key, reselects the
	// saved rows instead of letting the press reduce the selection to one row.
	if (m_objSels != null && m_objSels.length > 1 && 
	    !e.isAltDown() && !e.isShiftDown() && !e.isControlDown())
	    {
	    /**
	     * get the last pos
	     */
	    m_iLastPos = locationToIndex(e.getPoint());
	    
	    /**
	     * If this index is selected, then
	     * maintain the selection for drag
	     */
	    for (int i=0; i<m_iSels.length; ++i)
		{
		if ( m_iLastPos == m_iSels[i] )
		    {
		    /**
		     * restore the original selection immediately before 
		     * dragGestureRecognized gets called in order to bypass
		     * this condition
		     */
		    setSelectedIndices(m_iSels);
    
		    /**
		     * prevent extra event processing in superclass
		     */
		    e.consume();
		
		    return;
		    }
		}
        	}
        
        // Any other press drops the saved selection, so the next drag uses the live one.
        m_objSels = null;
        m_iSels = null;
        m_iLastPos = -1;
	}

    /**
     * preserves multiple selection for drag
     */
    public void mouseReleased(MouseEvent e) 
    	{
	// Set only by a press on a saved multi-selection.
	if (m_iLastPos != -1)
	    setSelectedIndex(m_iLastPos);
	
        // Saved on every release; only saves of more than one row take effect on the next press.
        m_objSels = getSelectedValues();
        m_iSels = getSelectedIndices();
	}

    public void mouseEntered(MouseEvent e)
    	{
    	}

    public void mouseExited(MouseEvent e)
    	{
        m_objSels = null;
        m_iSels = null;
    	}

    //-----------------------------
    // Interface MouseMotionListener

    /**
     * preserves multiple selection for drag
     */
    public void mouseDragged(MouseEvent e)
    	{
	// Reapplied on every drag event while more than one row is saved.
	if (m_objSels != null && m_objSels.length > 1)
	    {
	    setSelectedIndices(m_iSels);

	    /**
	     * prevent extra event processing in superclass
	     */
	    e.consume();
	    }
	}

    public void mouseMoved(MouseEvent e) 
    	{
    	}
    }
