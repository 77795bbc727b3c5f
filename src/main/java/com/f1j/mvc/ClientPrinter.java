package com.f1j.mvc;

import com.f1j.impl.paint.Rect;

/**
 * The client's side of printing a view, handed to the printers of the view's overlays so that
 * they print on the same pages, in the same rectangles.
 */
public interface ClientPrinter<DC extends com.f1j.impl.paint.DC>
{
	public int getNumPages(DC dc);

	/**
	 * The rectangle of the page the view is printed in, in device units.
	 */
	public Rect getPrintRect();

	/**
	 * The rectangle printing is clipped to.
	 */
	public Rect getPrintClipRect();
}
