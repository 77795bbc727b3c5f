package com.f1j.swing.common;

import com.f1j.impl.paint.Rectangle;
import com.f1j.mvc.Controller;
import com.f1j.mvc.UndoableEditListener;
import com.f1j.mvc.View;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * Swing container that delegates painting, layout and locking
 * to its Adapter.
 */
public class Panel extends JPanel
	implements com.f1j.ui.mvc.Panel<com.f1j.swing.common.DC>, DropTarget
{
	public static final long serialVersionUID = 1L;
	protected transient Adapter adapter;
	protected transient View view;
	private transient boolean hasFocus;
	/**
	 * One instance is shared by all panels and returned directly, so callers must not modify it.
	 */
	private static Insets insets = new Insets(0, 0, 0, 0);
	private transient Object m_objData;

	public Panel(Adapter container)
	{
		constructLate(container);
	}

	protected Panel()
	{
	}

	/**
	 * Subclasses using the no-arg constructor must call this before the panel is used.
	 */
	protected void constructLate(Adapter container)
	{
		init(container);
		ToolTipManager.sharedInstance().registerComponent(this);

		setPreferredSize(new Dimension(288, 216));
	}

	/**
	 * Insets are zero.
	 */
	public Insets getInsets()
	{
		return insets;
	}

	/**
	 * Acquire the View MVC lock.
	 */
	public void getLock()
	{
		adapter.getLock();
	}

	/**
	 * Release the View MVC lock.
	 */
	public void releaseLock()
	{
		adapter.releaseLock();
	}

	/**
	 * Add to the lock count of the current thread.
	 * 
	 * @param i The number of locks that this thread
	 *        should have when it returns to the current
	 *        View. This is required for locks that cross
	 *        View boundaries.
	 */
	public void rewindLock(int i)
	{
		// Goes through the adapter, so this throws NullPointerException if no adapter is set.
		getView().rewindLock(i);
	}

	/**
	 * Release all locks held by this thread.
	 * 
	 * @return int The number of held locks this thread held
	 *         at the time unwindLock was called.
	 */
	public int unwindLock()
	{
		return getView().unwindLock();
	}

	/** cleanup time! */
	public void destroy()
	{
		if (null != adapter)
		{
			adapter.destroy();
		}
	}

	public boolean isDestroyed()
	{
		// A panel with no adapter is reported as not destroyed.
		return (null != adapter) ? adapter.isDestroyed() : false;
	}

	public void childIsActive()
	{
	}

	public void doLayout()
	{
		if (adapter != null)
		{
			adapter.doLayout();
		}
		// The adapter lays out first. With the null layout set in init, the Swing pass leaves
		// child bounds as the adapter placed them.
		super.doLayout();
	}

	public UndoableEditListener findUndoableEditListener()
	{
		return findUndoableEditListener(this);
	}
	
	public static UndoableEditListener findUndoableEditListener(Component parent)
	{
		JFrame frame = getParentFrame(parent);
		
		if (frame != null)
			if (frame instanceof UndoableEditListener)
			{
				return (UndoableEditListener) frame;
			}
		
		return null;
	}
	
	public static JFrame getParentFrame(Component parent)
	{
		while (parent != null && !(parent instanceof JFrame))
			parent = parent.getParent();

		// Never returns null. With no JFrame ancestor a new, unshown frame is returned, so
		// findUndoableEditListener then returns null.
		return parent != null ? (JFrame) parent : new JFrame();
	}

	/**
	 * @see com.f1j.ui.mvc.Panel#getAdapter()
	 */
	public com.f1j.mvc.Adapter<DC> getAdapter()
	{
		return this.adapter;
	}

	/**
	 * @see com.f1j.ui.mvc.Panel#getBounds(com.f1j.impl.paint.Rectangle)
	 */
	public void getBounds(Rectangle r)
	{
		java.awt.Rectangle rect = getBounds();
		r.setBounds(rect.x, rect.y, rect.width, rect.height);
	}

	/**
	 * @see com.f1j.ui.mvc.Panel#getController()
	 */
	public Controller getController()
	{
		return this.adapter.getController();
	}

	/** 
	 * @see com.f1j.ui.mvc.Panel#getView()
	 */
	public View<? super DC> getView()
	{
		return this.adapter.getView();
	}

	/**
	 * @see com.f1j.ui.mvc.Panel#isFocus()
	 */
	public boolean isFocus()
	{
		return hasFocus;
	}
	
	public void paint(Graphics g)
	{
		// Painting happens only on the Swing event dispatch thread;
		// from any other thread a repaint is scheduled instead.
		if (!SwingUtilities.isEventDispatchThread())
		{
			repaint();
			return;
		}
		
		// paint the grid first, then child components (notes)
		// have to have tree lock (from java.awt.Container.paint()).
		synchronized (getTreeLock())
		{
			if (!isDestroyed())
			{
				// paint contents of Panel, and any child Components
				getLock();
				try
				{
					// While the adapter suppresses repaint, nothing is drawn at all, not even a
					// background.
					if (adapter.isRepaint())
					{
						// can't render without a valid UI component tree!
						validate();

						assert isValid();

						adapter.paint(g);

						// Only the children are painted through Swing; the adapter draws the
						// background and contents.
						super.paintChildren(g);

						// paint the selections (they need to paint over notes)
						adapter.paintSelections(g);
					}
				}

				finally
				{
					releaseLock();
				}
			}
		}
	}

	/**
	 * Component.repaint overloads lead here, so all repaint requests are dropped while there is no
	 * adapter or repaint is off.
	 */
	public void repaint(long tm, int x, int y, int width, int height)
	{
		// adapter might be null
		if ((adapter == null) || (!adapter.isRepaint()))
			return;
		super.repaint(tm, x, y, width, height);
	}

	
	public void setBoundsWithClip(
		int x,
		int y,
		int width,
		int height,
		int clipX,
		int clipY,
		int clipWidth,
		int clipHeight)
	{
		// the clip is ignored
		setBounds(x, y, width, height);
	}

	public String getToolTipText()
	{
		return (null == adapter) ? null : this.adapter.getToolTipText();
	}

	public String getToolTipText(MouseEvent ev)
	{
		return this.adapter.getToolTipText(ev);
	}

	public void update(Graphics g)
	{
		// Goes straight to paint without clearing the background first.
		paint(g);
	}

	protected void processEvent(AWTEvent ev)
	{
		switch (ev.getID())
		{
			// The flag is set before the event reaches listeners, so they see the new isFocus
			// value.
			case FocusEvent.FOCUS_GAINED :
				{
					hasFocus = true;
					break;
				}
			case FocusEvent.FOCUS_LOST :
				{
					hasFocus = false;
					break;
				}
		}
		super.processEvent(ev);
	}

	public boolean isManagingFocus()
	{
		// Returning true keeps Tab and Shift-Tab as key events for this panel instead of moving
		// focus.
		return true;
	}

	public void setViewData(Object data)
	{
		m_objData = data;

	}

	public Object getViewData()
	{
		return m_objData;
	}

	protected void init(Adapter container)
	{
		// Null layout: children keep the bounds the adapter gives them.
		setLayout(null);
		this.adapter = container;
		adapter.setContainer(this);

	}

	private DragDropListenerArray m_dragDropListeners = new DragDropListenerArray();
	
	public void addDragDropListener(DragDropListener listener)
	{
		m_dragDropListeners.add(listener);
	}
	
	public void removeDragDropListener(DragDropListener listener)
	{
		m_dragDropListeners.remove(listener);
	}
	
	public Cursor processDragDropEvent(DragDropEvent e)
	{
		// The cursor returned by the listeners is passed back to the caller.
		return m_dragDropListeners.fireEvent(e);
		
	}
}
