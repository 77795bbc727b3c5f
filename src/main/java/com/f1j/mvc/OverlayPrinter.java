package com.f1j.mvc;

import com.f1j.impl.paint.Rect;

/**
 * Prints an overlay view over the pages its client prints, in the client's print rectangles and
 * under the overlay's lock.
 */
public abstract class OverlayPrinter
{
	protected final OverlayView m_view;
	protected final PrintInfo m_printInfo;
	protected final boolean m_bAligning;
	protected final Object m_lock;
	protected final ClientPrinter m_clientPrinter;

	/**
	 * @param view the overlay printed
	 * @param printInfo the print settings of the pages
	 * @param bAligning whether the pages are only laid out, as for a preview
	 * @param lock the print job, or null
	 * @param clientPrinter the printer of the view under the overlay
	 */
	protected OverlayPrinter(OverlayView view, PrintInfo printInfo, boolean bAligning, Object lock, ClientPrinter clientPrinter)
	{
		m_view = view;
		m_printInfo = printInfo;
		m_bAligning = bAligning;
		m_lock = lock;
		m_clientPrinter = clientPrinter;
	}

	public void getLock()
	{
		m_view.getLock();
	}

	public void releaseLock()
	{
		m_view.releaseLock();
	}

	public Rect getPrintRect()
	{
		return m_clientPrinter.getPrintRect();
	}

	public Rect getPrintClipRect()
	{
		return m_clientPrinter.getPrintClipRect();
	}

	/**
	 * Prints the overlay's part of the page.
	 */
	public abstract void print(com.f1j.impl.paint.DC dc, int pageNumber);
}
