package com.f1j.swing.common;

import java.awt.event.MouseEvent;
import java.util.EventObject;

/**
 * An object dragged with the DnDManager, over a drop target or dropped on it. The source of the
 * event is the object dragged; the point is in the target's coordinates. A target that cannot
 * take the object rejects it, and it is then not dropped.
 */
public class DragDropEvent extends EventObject
{
	public static final long serialVersionUID = 1L;

	public static final int DROP = 1;
	public static final int DRAG_OVER = 2;
	public static final int DRAG_ENTER = 3;
	public static final int DRAG_EXIT = 4;

	private final int m_nID;
	private final transient DropTarget m_target;
	private final transient MouseEvent m_cause;
	private final int m_x;
	private final int m_y;
	private boolean m_bRejected;

	public DragDropEvent(Object source, int nID, DropTarget target, MouseEvent cause, int x, int y)
	{
		super(source);
		m_nID = nID;
		m_target = target;
		m_cause = cause;
		m_x = x;
		m_y = y;
	}

	/**
	 * DROP, DRAG_OVER, DRAG_ENTER or DRAG_EXIT.
	 */
	public int getID()
	{
		return m_nID;
	}

	public DropTarget getTarget()
	{
		return m_target;
	}

	/**
	 * The mouse event that moved the object.
	 */
	public MouseEvent getCause()
	{
		return m_cause;
	}

	public int getX()
	{
		return m_x;
	}

	public int getY()
	{
		return m_y;
	}

	public void reject()
	{
		m_bRejected = true;
	}

	public boolean isRejected()
	{
		return m_bRejected;
	}
}
