package com.f1j.mvc;

import com.f1j.ui.mvc.UIEvent;

/**
 * A mouser handles the mouse over one part of a view, such as the cells, a splitter or a tab. The
 * controller asks its mousers in turn whether the mouse is over their part (hit), makes the first
 * one that says yes the current mouser, and the adapter hands it the presses, moves, releases and
 * double clicks. The position, button and keys come from the view's adapter.
 */
public class Mouser<DC extends com.f1j.impl.paint.DC>
{
	protected final Controller controller;

	/** The cursor shown while this mouser is current. */
	protected short cursor;

	/** The context of the UI events this mouser reports; none are reported while it is null. */
	protected UIEvent.EContext eContext;

	/** Whether the view scrolls when the mouse is held beyond its edge, across and down. */
	protected boolean scrollX;
	protected boolean scrollY;

	/**
	 * @param controller the controller the mouser belongs to
	 * @param cursor the cursor shown while it is current
	 * @param bScrollable whether the view scrolls while it drags beyond the view's edge
	 */
	public Mouser(Controller controller, short cursor, boolean bScrollable)
	{
		this.controller = controller;
		this.cursor = cursor;
		scrollX = bScrollable;
		scrollY = bScrollable;
	}

	public Mouser(Controller controller, short cursor, boolean bScrollable, UIEvent.EContext context)
	{
		this(controller, cursor, bScrollable);
		eContext = context;
	}

	public Controller getController()
	{
		return controller;
	}

	/**
	 * Whether the view scrolls while the mouse is held beyond its left or right, or its top or
	 * bottom edge.
	 */
	public boolean isScrollX()
	{
		return scrollX;
	}

	public boolean isScrollY()
	{
		return scrollY;
	}

	/**
	 * Called when the view has scrolled its pixels by the deltas, so that inverted feedback drawn
	 * by the mouser can move along. This mouser draws none.
	 */
	public void offsetInvert(int xDelta, int yDelta)
	{
	}

	/**
	 * Whether the view takes the keyboard focus when a button is pressed over this mouser.
	 */
	public boolean wantsFocusOnDown()
	{
		return true;
	}

	public View getView()
	{
		return controller.getView();
	}

	protected Adapter getAdapter()
	{
		return controller.getAdapter();
	}

	public UIEvent.EContext getContext()
	{
		return eContext;
	}

	/**
	 * The mouse position, in the view's pixels.
	 */
	public int getX()
	{
		return getAdapter().getMouseX();
	}

	public int getY()
	{
		return getAdapter().getMouseY();
	}

	/**
	 * 1 for the left, 2 for the middle and 3 for the right button; 0 for none.
	 */
	public int getButton()
	{
		return getAdapter().getMouseButton();
	}

	/**
	 * Whether the mouse was released where it was pressed.
	 */
	public boolean isClick()
	{
		return getAdapter().isMouseClick();
	}

	public boolean isAltDown()
	{
		return getAdapter().isAltDown();
	}

	public boolean isControlDown()
	{
		return getAdapter().isControlDown();
	}

	public boolean isShiftDown()
	{
		return getAdapter().isShiftDown();
	}

	public boolean isMouseDown()
	{
		return getAdapter().isMouseDown();
	}

	public boolean isPopupTrigger()
	{
		return getAdapter().isPopupTrigger();
	}

	public short getCursor()
	{
		return cursor;
	}

	/**
	 * The adapter shows this cursor while the mouser is current.
	 */
	public void setCursor(short cursor)
	{
		this.cursor = cursor;
	}

	/**
	 * Whether the mouse is over the part this mouser handles. The plain mouser takes every
	 * position, with its own cursor.
	 */
	public boolean hit()
	{
		return true;
	}

	/**
	 * The mouser becomes current; the one before it is passed.
	 */
	public void beginFocus(Mouser previous)
	{
	}

	/**
	 * The mouser stops being current; the one after it is passed.
	 */
	public void endFocus(Mouser next)
	{
	}

	/**
	 * A press: the right button reports a right button down event, any other a left one. Returns
	 * whether the press was handled.
	 */
	public boolean down()
	{
		fireUIEvent(getButton() == 3 ? UIEvent.eActionRBtnDown : UIEvent.eActionLBtnDown);
		return true;
	}

	/**
	 * A release; the right button reports a right button up event. Returns whether a UI listener
	 * consumed it, so the mouser's own handling can follow when none did.
	 */
	public boolean up()
	{
		return (getButton() == 3 || isPopupTrigger()) && fireUIEvent(UIEvent.eActionRBtnUp);
	}

	public boolean move()
	{
		return true;
	}

	/**
	 * A double click; returns whether a UI listener consumed it, so the mouser's own handling can
	 * follow when none did.
	 */
	public boolean dblClk()
	{
		return fireUIEvent(UIEvent.eActionDblClick);
	}

	public boolean wantDblClk()
	{
		return true;
	}

	/**
	 * Whether moves are passed on while no button is down.
	 */
	public boolean wantMovesWithMouseUp()
	{
		return false;
	}

	public boolean wantViewAutoScrolling()
	{
		return scrollX || scrollY;
	}

	/**
	 * The drop target a drag started by this mouser falls back on, or null.
	 */
	public DropTarget getDefaultDropTarget()
	{
		return null;
	}

	/**
	 * The tooltip shown over this mouser's part, or null.
	 */
	public String getToolTipText()
	{
		return null;
	}

	/**
	 * Reports the action to the adapter's UI listeners, if the mouser has a context and the
	 * adapter wants UI events. Returns whether a listener consumed the event.
	 */
	protected boolean fireUIEvent(UIEvent.EAction action)
	{
		if (eContext == null)
			return false;
		Adapter adapter = getAdapter();
		if (!adapter.wantsUIEvents())
			return false;
		UIEvent event = createUIEvent(action);
		adapter.fireUIEvent(event);
		return event.isConsumed();
	}

	protected UIEvent createUIEvent(UIEvent.EAction action)
	{
		return new UIEvent(this, action);
	}
}
