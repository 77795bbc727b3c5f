/*
 * A Swing popup menu that meets the Component contract by handing controller, view and bounds
 * queries to its adapter, while the other members do nothing or return fixed values.
 */
package com.f1j.swing.common;

import com.f1j.impl.paint.Rectangle;
import com.f1j.mvc.Controller;
import com.f1j.mvc.View;
import com.f1j.ui.mvc.Component;

import javax.swing.JPopupMenu;

public class PopupMenu extends JPopupMenu implements Component
{
	// constructor
	protected PopupMenu(Adapter adapter)
	{
		init(adapter);
	}

	protected void init(Adapter adapter)
	{
		// With a null layout, child items are placed only by their explicit bounds.
		setLayout(null);
		m_adapter = adapter;
	}

	public Controller getController()
	{
		return m_adapter.getController();
	}

	public View getView()
	{
		return m_adapter.getView();
	}

	// methods
	public void destroy()
	{
	}

	public void getBounds(Rectangle rect)
	{
		m_adapter.getBounds(rect);
	}

	/**
	 * Reports focus unconditionally, whatever Swing's own focus state is.
	 */
	public boolean isFocus()
	{
		return true;
	}

	public void setBoundsWithClip(int x, int y, int width, int height, int left, int top, int right, int bottom)
	{
	}

	public Object getViewData()
	{
		return null;
	}

	public void setViewData(Object data)
	{
	}

	// member variables
	protected transient Adapter m_adapter;
	protected transient View m_view;
}
