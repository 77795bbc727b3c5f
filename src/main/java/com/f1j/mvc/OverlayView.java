package com.f1j.mvc;

import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Rect;

/**
 * A view drawn over another view, such as a range of a sheet drawn over the sheet. It shares the
 * model and the adapter of the view under it, which keeps it among its overlays: that view lays
 * it out, paints it over itself and destroys it. The adapter stays the other view's, so it is
 * neither taken over nor destroyed here.
 */
public abstract class OverlayView<DC extends com.f1j.impl.paint.DC> extends View<DC>
{
	private final View<DC> m_view;

	protected OverlayView(View<DC> view)
	{
		super(view.getModel(), view.m_adapter);
		m_view = view;
	}

	/**
	 * The adapter keeps the view under the overlay as its view.
	 */
	protected Adapter initAdapter(Adapter<DC> adapter)
	{
		return adapter;
	}

	public PaletteImpl getPalette()
	{
		return m_view.getPalette();
	}

	/**
	 * Destroys the overlay's own overlays; the adapter is the other view's.
	 */
	public void destroy()
	{
		for (int i = overlayIter(); i >= 0; i = overlayIter(i))
			getOverlay(i).destroy();
	}

	/**
	 * Draws the overlay over what the client painted, as when printing or drawing an image of the
	 * view. Nothing is drawn here.
	 */
	public void draw(DC dc, ClientPainter painter, Rect rClip)
	{
	}

	/**
	 * The printer of the overlay for a page layout, or null if the overlay is not printed.
	 */
	public OverlayPrinter createPrinter(PrintInfo printInfo, boolean aligning, Object lock, ClientPrinter clientPrinter)
	{
		return null;
	}
}
