package com.f1j.mvc;

import com.f1j.impl.paint.AbstractFont;
import com.f1j.impl.paint.Icon;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Transform;
import com.f1j.ss.PDFOptions;
import com.f1j.swing.common.PDFPrinterJob;
import com.f1j.ui.mvc.Component;
import com.f1j.ui.mvc.Panel;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.RscBase;

import java.awt.Dialog;
import java.awt.Dimension;
import java.io.OutputStream;

/**
 * The adapter of a view that has no window, given to a view created without an adapter. Nothing
 * is shown: there is no device to draw on, no mouse, no keys and no user to ask, so a message box
 * answers 0 and an edit is cancelled. The bounds are kept, so the view lays out as if shown. The
 * view still prints, to a printer or as PDF.
 */
public class AdapterStub<DC extends com.f1j.impl.paint.DC> extends Adapter<DC>
{
	public AdapterStub()
	{
		bHasWindow = false;
	}

	public DC getDC()
	{
		return null;
	}

	public void release(DC dc)
	{
	}

	/**
	 * There is no device whose transforms could be made.
	 */
	public Transform createTransform()
	{
		return null;
	}

	public void repaint(int x, int y, int nWidth, int nHeight)
	{
	}

	public int getTextHeight(AbstractFont font)
	{
		return 0;
	}

	public String[] getAvailableFonts()
	{
		return new String[0];
	}

	/**
	 * Without fonts to choose from the family is taken as it is.
	 */
	public String findFontName(String family)
	{
		return family;
	}

	/**
	 * Prints through the Swing page painting, which needs no display: its device contexts are
	 * made by an adapter of the same view that has no window.
	 */
	public PrintJob createPrintJob(PrintCallback callback, Object data)
	{
		if (m_painter == null)
		{
			m_painter = new com.f1j.swing.common.Adapter() {};
			m_painter.init(view, controller);
			// It listens to the view's palette from its first page on, and a palette change
			// repaints its container, which is never shown.
			m_painter.setContainer(new java.awt.Container());
			m_palette = m_painter.getPalette();
		}
		return new com.f1j.swing.common.PrintJob(callback, null, m_painter, getGroup(), data);
	}

	public void destroy()
	{
		if (m_palette != null)
			m_palette.removePaletteListener(m_painter);
		super.destroy();
	}

	public Object createPDFPrintJob(OutputStream file, Object options)
	{
		return new PDFPrinterJob(file, (PDFOptions) options);
	}

	public void getBounds(Rectangle rect)
	{
		rect.x = x;
		rect.y = y;
		rect.width = width;
		rect.height = height;
	}

	public void setBounds(int x, int y, int nWidth, int nHeight)
	{
		this.x = x;
		this.y = y;
		width = nWidth;
		height = nHeight;
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(width, height);
	}

	public boolean isShowing()
	{
		return false;
	}

	public boolean isDisplayable()
	{
		return false;
	}

	public boolean isFocus()
	{
		return false;
	}

	public boolean isActive()
	{
		return false;
	}

	public void setVisible(boolean b)
	{
	}

	public void requestFocus()
	{
	}

	public void updateGUILater()
	{
	}

	public void childIsActive()
	{
	}

	public Panel getPanel()
	{
		return null;
	}

	public void add(Object ui, boolean bFront, int constraints)
	{
	}

	public void remove(Object ui, boolean bDestroy)
	{
	}

	public void addListeners(Object ui)
	{
	}

	public void removeListeners(Object ui)
	{
	}

	public void doModal(Dialog dialog)
	{
	}

	public int messageBox(String text, String title, short flags)
	{
		return 0;
	}

	public int getUILocale()
	{
		return getGroup().getUILocale();
	}

	public BasicLocaleInfo getBasicLocaleInfo()
	{
		return getGroup().getBasicLocaleInfo();
	}

	public short setCursor(short cursor)
	{
		return cursor;
	}

	public short createCursor(RscBase rsc, int index)
	{
		return 0;
	}

	public void deleteCursor(short cursor)
	{
	}

	public Icon createImageIcon(RscBase rsc, int index, int rgb)
	{
		return null;
	}

	public Component getMouseComponent()
	{
		return null;
	}

	public int getMouseButton()
	{
		return 0;
	}

	public int getMouseX()
	{
		return 0;
	}

	public int getMouseY()
	{
		return 0;
	}

	public int getScreenMouseX()
	{
		return 0;
	}

	public int getScreenMouseY()
	{
		return 0;
	}

	public boolean isMouseClick()
	{
		return false;
	}

	public boolean isMouseDown()
	{
		return false;
	}

	public boolean isPopupTrigger()
	{
		return false;
	}

	public boolean isAltDown()
	{
		return false;
	}

	public boolean isControlDown()
	{
		return false;
	}

	public boolean isShiftDown()
	{
		return false;
	}

	public boolean isScrollLock()
	{
		return false;
	}

	public boolean isInvertOnDrag()
	{
		return false;
	}

	public void beginDrag(Mouser mouser)
	{
	}

	public void checkController()
	{
	}

	/**
	 * The clipboard of the process, shared by all the views without a window.
	 */
	public ClipboardAdapter getClipboardAdapter()
	{
		return s_clipboard;
	}

	private static final ClipboardAdapter s_clipboard = new ProcessClipboard();

	/** The adapter whose device contexts print the view's pages, once it has printed. */
	private com.f1j.swing.common.Adapter m_painter;
	/** The palette the painter listens to, which the view no longer gives once destroyed. */
	private com.f1j.impl.paint.PaletteImpl m_palette;

	/**
	 * A clipboard that lives in the process: it keeps what was put on it and gives it back as its
	 * text.
	 */
	private static class ProcessClipboard extends ClipboardAdapter
	{
		private Object m_contents;

		public synchronized void setContents(Object contents)
		{
			m_contents = contents;
		}

		public synchronized Object getContents(ClipboardDataFlavor flavor)
		{
			if (m_contents == null || flavor != ClipboardDataFlavor.eStringFlavor)
				return null;
			return new ClipboardString(String.valueOf(m_contents));
		}

		public synchronized void clearContents()
		{
			m_contents = null;
		}
	}
}
