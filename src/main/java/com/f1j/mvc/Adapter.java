package com.f1j.mvc;

import com.f1j.impl.paint.AbstractFont;
import com.f1j.impl.paint.Icon;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Rgn;
import com.f1j.impl.paint.Transform;
import com.f1j.ui.mvc.Component;
import com.f1j.ui.mvc.Panel;
import com.f1j.ui.mvc.Scrollbar;
import com.f1j.ui.mvc.UIEvent;
import com.f1j.ui.mvc.UIListener;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.Debug;
import com.f1j.util.Group;
import com.f1j.util.RscBase;

import java.awt.Dialog;
import java.awt.Dimension;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The platform side of a view: it owns the window the view draws in, hands out device contexts,
 * keeps the state of the mouse and the keyboard for the controller, and shows cursors, dialogs and
 * message boxes. Each windowing system has its own subclass. The view and the controller are
 * given by init(); x, y, width and height are the bounds the view draws in.
 */
public abstract class Adapter<DC extends com.f1j.impl.paint.DC>
{
	public View view;
	public Controller controller;

	public int x;
	public int y;
	public int width;
	public int height;

	/** False for an adapter that draws through another adapter's window. */
	public boolean bHasWindow = true;

	protected boolean destroyed;

	private boolean m_bRepaint = true;

	/** The UI listeners told of the views' UI events, in the order added. */
	private final ArrayList<UIListener> m_uiListeners = new ArrayList<UIListener>();

	public Adapter()
	{
	}

	public void init(View view, Controller controller)
	{
		this.view = view;
		this.controller = controller;
	}

	public View getView()
	{
		return view;
	}

	public Controller getController()
	{
		return controller;
	}

	/**
	 * The group of the view's model, or null before init().
	 */
	public Group getGroup()
	{
		return view == null ? null : view.getGroup();
	}

	public void getLock()
	{
		view.getLock();
	}

	public void releaseLock()
	{
		view.releaseLock();
	}

	public void rewindLock(int iDepth)
	{
		view.rewindLock(iDepth);
	}

	public boolean isDestroyed()
	{
		return destroyed;
	}

	/**
	 * After this the adapter takes no more locks and posts no more updates.
	 */
	public void destroy()
	{
		destroyed = true;
		m_uiListeners.clear();
	}

	/**
	 * Logs an exception the adapter caught on the platform's thread. Returns true, so it can be
	 * called in an assert.
	 */
	public boolean logException(Throwable e)
	{
		return Debug.logException(e);
	}

	/**
	 * The view's size changed: it lays itself out again.
	 */
	public void invalidateLayout()
	{
		if (view != null)
			view.invalidateLayout();
	}

	public boolean isRepaint()
	{
		return m_bRepaint;
	}

	/**
	 * While repainting is off, invalidated areas are not repainted.
	 */
	public void setRepaint(boolean bRepaint)
	{
		m_bRepaint = bRepaint;
	}

	/**
	 * Repaints the area, if repainting is on. The platform always erases the background.
	 */
	public void invalidate(int x, int y, int cx, int cy, boolean bErase)
	{
		if (m_bRepaint && !destroyed)
			repaint(x, y, cx, cy);
	}

	public void invalidate()
	{
		invalidate(x, y, width, height, true);
	}

	/**
	 * Repaints the box around the region.
	 */
	public void invalidate(Rgn rgn)
	{
		Rect box = new Rect();
		if (rgn.getRgnBox(box) != Rgn.eNullRegion)
			invalidate(box.left, box.top, box.getWidth(), box.getHeight(), true);
	}

	/**
	 * Paints what is invalid now. An adapter that paints only from the platform's queue has
	 * nothing to do here.
	 */
	public void updateView()
	{
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/**
	 * The RGB value of a palette index, from the view's palette.
	 */
	public int getRGB(int index)
	{
		return view.getPalette().getRGB(index);
	}

	/**
	 * An adapter without a frame of its own draws through its client's; this one has none.
	 */
	public boolean hasClient()
	{
		return false;
	}

	public Adapter getClient()
	{
		return null;
	}

	/**
	 * A click on a graphic frame with the mouse down; only an adapter inside a frame handles it.
	 */
	public boolean userClick()
	{
		return false;
	}

	public void userMove()
	{
	}

	/**
	 * A panel of its own, with an adapter of its own, for a view that stands inside this
	 * adapter's view; null where the adapter has no window to make one in.
	 */
	public Panel createPanel(View view, Object constraints)
	{
		return null;
	}

	/**
	 * A scrollbar shown in the view's window, or null where the adapter shows none.
	 */
	public Scrollbar createScrollbar(boolean bVertical)
	{
		return null;
	}

	/**
	 * The clipboard of the platform, or null where there is none.
	 */
	public ClipboardAdapter getClipboardAdapter()
	{
		return null;
	}

	/**
	 * A preview of the printed pages, or null where the platform shows none.
	 */
	public PrintJob createPreviewJob(PrintCallback callback)
	{
		return null;
	}

	/**
	 * A job writing the printed pages as PDF to the stream, or null where the platform has no PDF
	 * printer.
	 */
	public Object createPDFPrintJob(OutputStream file, Object options)
	{
		return null;
	}

	/**
	 * Asks the user to edit a text, as a sheet tab's name. Returns the new text, or null if the
	 * user cancels or the platform cannot ask.
	 */
	public String editText(String title, String text, int lines, int width, int x, int y)
	{
		return null;
	}

	/**
	 * Starts the timer that scrolls the view while the mouse is held beyond its edge.
	 */
	public void setTimer()
	{
	}

	public void killTimer()
	{
	}

	/**
	 * Shows the anchor of wheel scrolling at x, y in the given shape.
	 */
	public void setAnchor(int x, int y, short anchorType)
	{
	}

	public void drawScrollAnchor(int x, int y)
	{
	}

	/**
	 * Whether a mouse move may still change the selection; the adapter resets it on mouse up.
	 */
	public void setAllowChangeSelection(boolean b)
	{
	}

	/**
	 * The tooltip of the current mouser, or null.
	 */
	public String getToolTipText()
	{
		return controller == null ? null : controller.getMouser().getToolTipText();
	}

	public void addUIListener(UIListener listener)
	{
		m_uiListeners.add(listener);
	}

	public void removeUIListener(UIListener listener)
	{
		m_uiListeners.remove(listener);
	}

	public boolean wantsUIEvents()
	{
		return !m_uiListeners.isEmpty();
	}

	/**
	 * Tells every UI listener of the event, until one consumes it.
	 */
	public void fireUIEvent(UIEvent event)
	{
		UIListener[] listeners = m_uiListeners.toArray(new UIListener[m_uiListeners.size()]);
		for (int i = 0; i < listeners.length && !event.isConsumed(); i++)
			listeners[i].actionPerformed(event);
	}

	// drawing
	public abstract DC getDC();
	public abstract void release(DC dc);
	public abstract Transform createTransform();
	public abstract void repaint(int x, int y, int nWidth, int nHeight);
	public abstract int getTextHeight(AbstractFont font);
	public abstract String[] getAvailableFonts();
	public abstract String findFontName(String family);
	public abstract PrintJob createPrintJob(PrintCallback callback, Object data);

	// the window
	public abstract void getBounds(Rectangle rect);
	public abstract void setBounds(int x, int y, int nWidth, int nHeight);
	public abstract Dimension getPreferredSize();
	public abstract boolean isShowing();
	public abstract boolean isDisplayable();
	public abstract boolean isFocus();
	public abstract boolean isActive();
	public abstract void setVisible(boolean b);
	public abstract void requestFocus();
	public abstract void updateGUILater();
	public abstract void childIsActive();
	public abstract Panel getPanel();
	public abstract void add(Object ui, boolean bFront, int constraints);
	public abstract void remove(Object ui, boolean bDestroy);
	public abstract void addListeners(Object ui);
	public abstract void removeListeners(Object ui);
	public abstract void doModal(Dialog dialog);
	public abstract int messageBox(String text, String title, short flags);
	public abstract int getUILocale();
	public abstract BasicLocaleInfo getBasicLocaleInfo();

	// cursors and icons
	public abstract short setCursor(short cursor);
	public abstract short createCursor(RscBase rsc, int index);
	public abstract void deleteCursor(short cursor);
	public abstract Icon createImageIcon(RscBase rsc, int index, int rgb);

	// the mouse and the keyboard
	public abstract Component getMouseComponent();
	public abstract int getMouseButton();
	public abstract int getMouseX();
	public abstract int getMouseY();
	public abstract int getScreenMouseX();
	public abstract int getScreenMouseY();
	public abstract boolean isMouseClick();
	public abstract boolean isMouseDown();
	public abstract boolean isPopupTrigger();
	public abstract boolean isAltDown();
	public abstract boolean isControlDown();
	public abstract boolean isShiftDown();
	public abstract boolean isScrollLock();
	public abstract boolean isInvertOnDrag();
	public abstract void beginDrag(Mouser mouser);
	public abstract void checkController();
}
