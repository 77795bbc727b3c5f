/*
 * Acts as one listener object that a component registers for key, mouse, focus, component, text
 * and drag-and-drop events. Each callback is forwarded unchanged to the Adapter given to
 * setAdapter, and drag callbacks return that Adapter's cursor. addListeners and removeListeners
 * first swap a JScrollPane for the view inside its viewport, so events come from the scrolled
 * content. setAdapter must run before any event arrives, because every callback dereferences
 * m_adapter.
 */
package com.f1j.swing.common;

import com.f1j.ui.mvc.TextArea;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.TextComponent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import javax.swing.JScrollPane;

public class JDKEventAdapter implements KeyListener, MouseListener, MouseMotionListener, 
			AdjustmentListener, FocusListener, TextListener, ComponentListener, DragDropListener
{
	/**
	 * This is the target of every forwarded event; it is package-visible and stays null until
	 * setAdapter runs.
	 */
	Adapter m_adapter;

	public void setAdapter(Adapter adapter)
	{
		m_adapter = adapter;
	}
	
	private Component checkComponent(Object component)
	{
		// A scroll pane is replaced by its viewport's view, so listeners go on the content, and
		// removing with the same pane reaches the same view.
		if (component instanceof JScrollPane)
			component = ((JScrollPane)component).getViewport().getView();
		
		return (Component)component;
	}

	public void removeListeners(Component o)
	{
		o = checkComponent(o);
		
		o.removeComponentListener(this);
		o.removeKeyListener(this);
		o.removeFocusListener(this);
		//mouse listeners only if the component wants mouse events
		if (wantsMouseEvents(o))
		{
			o.removeMouseListener(this);
			o.removeMouseMotionListener(this);
		}
		if (o instanceof TextComponent)
			((TextComponent)o).removeTextListener(this);
		if (o instanceof DropTarget)
			((DropTarget)o).removeDragDropListener(this);
	}
	
	//Lets a TextArea opt out of mouse events.
	protected boolean wantsMouseEvents(Object c)
	{
		// Unwrapping a component a second time does nothing, since only a JScrollPane is ever
		// replaced.
		c = checkComponent(c);
		if (c instanceof TextArea)
		{
			TextArea ta = (TextArea)c;
			return ta.wantsMouseEvents();
		}
		return true;
	}

	public void addListeners(Component o)
	{
		// Adding twice registers this object twice with AWT, so each event would be forwarded
		// twice; call this once per component.
		o = checkComponent(o);
		
		o.addComponentListener(this);
		o.addKeyListener(this);
		o.addFocusListener(this);
		//mouse listeners only if the component wants mouse events
		if (wantsMouseEvents(o))
		{
			o.addMouseListener(this);
			o.addMouseMotionListener(this);
		}
		// Text and drop listeners are added only for components of those types. Adjustment events
		// are not registered here, so adjustmentValueChanged fires only if this object is also
		// added as an AdjustmentListener elsewhere.
		if (o instanceof TextComponent)
			((TextComponent)o).addTextListener(this);
		if (o instanceof DropTarget)
			((DropTarget)o).addDragDropListener(this);
	}

	public void keyPressed(KeyEvent event)
	{
		m_adapter.keyPressed(event);
	}
	public void keyReleased(KeyEvent event)
	{
		m_adapter.keyReleased(event);
	}
	public void keyTyped(KeyEvent event)
	{
		m_adapter.keyTyped(event);
	}
	public void mousePressed(MouseEvent event)
	{
		m_adapter.mousePressed(event);
	}
	public void mouseDragged(MouseEvent event)
	{
		m_adapter.mouseDragged(event);
	}
	public void mouseMoved(MouseEvent event)
	{
		m_adapter.mouseMoved(event);
	}
	public void mouseReleased(MouseEvent event)
	{
		m_adapter.mouseReleased(event);
	}
	public void mouseClicked(MouseEvent event)
	{
		m_adapter.mouseClicked(event);
	}
	public void mouseEntered(MouseEvent event)
	{
		m_adapter.mouseEntered(event);
	}
	public void mouseExited(MouseEvent event)
	{
		m_adapter.mouseExited(event);
	}
	public void adjustmentValueChanged(AdjustmentEvent event)
	{
		m_adapter.adjustmentValueChanged(event);
	}
	public void focusGained(FocusEvent event)
	{
		m_adapter.focusGained(event);
	}
	public void focusLost(FocusEvent event)
	{
		m_adapter.focusLost(event);
	}
	public void textValueChanged(TextEvent event)
	{
		m_adapter.textValueChanged(event);
	}
	
	/**
	 * The drag callbacks return the Adapter's cursor to whoever delivered the drag event.
	 */
	public Cursor dragOver(DragDropEvent event)
	{
		return m_adapter.dragOver(event);
	}
	public Cursor drop(DragDropEvent event)
	{
		return m_adapter.drop(event);
	}
	public Cursor dragEnter(DragDropEvent event)
	{
		return m_adapter.dragEnter(event);
	}
	public Cursor dragExit(DragDropEvent event)
	{
		return m_adapter.dragExit(event);
	}

	public void componentResized(ComponentEvent event)
	{
		m_adapter.componentResized(event);
	}

	public void componentMoved(ComponentEvent event)
	{
		m_adapter.componentMoved(event);
	}

	public void componentShown(ComponentEvent event)
	{
		m_adapter.componentShown(event);
	}

	public void componentHidden(ComponentEvent event)
	{
		m_adapter.componentHidden(event);
	}

}
