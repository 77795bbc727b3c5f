package com.f1j.drawing;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Transform;

/**
 * This class holds the patriarch of the paint view tree.
 * It is the entry point for painting the drawing's shapes.
 */
public class Painter implements ShapeTypes, AutoShapeTypes
{
	////////////////////////////////////////////////////////////////

	public View m_view;

	/** m_nPane - the pane this painter draws */
	public int m_nPane;

	/** m_rcClip - the position of the drawing clipping rect */
	private Rect m_rcClip = new Rect();

	/** m_rc - the full area of the Drawing client area. */
	Rect m_rc = new Rect();

	/** the DC being painted */
	DC m_dc;

	/** the patriarch View element, all other views are traversed from this */
	PatriarchView m_gsvPatriarch;

	/** used for creating shape transforms */
    Transform m_tmpTransform;

	////////////////////////////////////////////////////////////////
	// client painter supplied by the caller, if any
	ClientPainter m_clientPainter;

	// special member flags
	boolean m_bClipRectInvalid = true;

	/**
	 * m_view must be assigned before the patriarch init below, which reads it and receives this
	 * painter.
	 */
	Painter(View view, int nPane)
	{
        m_tmpTransform = view.getAdapter().createTransform();

		m_view = view;
		m_nPane = nPane;

        m_gsvPatriarch = new PatriarchView();
        m_gsvPatriarch.init(m_view.m_client.getActiveDrawing().getPatriarchGroupShape(), false, this, null);
	}

	// uses the given client painter instead of the view's
	Painter(View view, ClientPainter clientPainter)
	{
		// The supplied client painter takes priority over the pane's painter in getClientPainter.
		this(view, 3);

		m_clientPainter = clientPainter;
	}

	/**
	 * The clip rect is fetched lazily and cached until invalidateClipRect is called.
	 */
	void checkClipRect()
	{
		if (m_bClipRectInvalid)
		{
			getClientPainter().getDrawingClipRect(m_rcClip);
			m_bClipRectInvalid = false;
		}
	}

	////////////////////////////////////////////////////////////////

	void checkObjLayout()
	{
		m_gsvPatriarch.checkObjLayout();
	}

	////////////////////////////////////////////////////////////////

	public ClientPainter getClientPainter()
	{
		return m_clientPainter != null? m_clientPainter : m_view.getClientPainter(m_nPane);
	}

	public ShapeView findShapeView(ShapeImpl shape)
	{
		// Lays out the shape views first so the list searched below is up to date.
		checkObjLayout();

		return ShapeView.findInList(getFirstShapeView(), shape);
	}

	public ShapeView getFirstShapeView()
	{
		return m_gsvPatriarch.getFirstShapeView();
	}

	Rect getClipRect()
	{
		checkClipRect();
		return m_rcClip;
	}

	////////////////////////////////////////////////////////////////

	void init(DC dcClient)
	{
		m_dc = dcClient;
	}

	void unInit()
	{
		m_dc = null;
	}

	void invalidateClipRect()
	{
		m_bClipRectInvalid = true;
	}

	void invalidateObjLayout()
	{
		m_gsvPatriarch.invalidateObjLayout();
	}

	void invalidatePainter()
	{
		invalidateObjLayout();
		invalidateShapeViews();
	}

	void invalidateShapeViews()
	{
		m_gsvPatriarch.invalidateView();
	}

	/**
	 * For drawing out/in dragging shape outlines
	 */
	void invertOutline
	(
        DC dcClient,
        Point ptStart,
        Point ptEnd,
		/*MSO*/ short shapeType,
		/*MSO*/ short autoShapeType,
		boolean bWithText,
        boolean useTransform
	)
	{
		int startX = ptStart.x;
		int startY = ptStart.y;
		int endX   = ptEnd.x;
		int endY   = ptEnd.y;

        // Drag points may arrive in any order. They are normalised to a box plus flip flags. For
        // example, start (50,20) and end (10,80) give left 10, top 20, width 40, height 60, with
        // only xFlip set.
        boolean xFlip = startX > endX;
        boolean yFlip = startY > endY;

		int left   = Math.min(startX, endX);
		int top    = Math.min(startY, endY);
		int right  = Math.max(startX, endX);
		int bottom = Math.max(startY, endY);

		int width = right - left;
		int height = bottom - top;

        // A transform is built only when exactly one axis is flipped. Otherwise the shared
        // identity transform is passed through unchanged.
        boolean needsTransform = useTransform && xFlip != yFlip;

        if (needsTransform) {
            ShapeView.initTransform(
                m_tmpTransform, left, top, width, height, xFlip, yFlip, 0.0);
        }
        try {
            m_view.getShapePainter(shapeType, autoShapeType).invertOutline(dcClient, left, top, width, height,
                shapeType, autoShapeType, bWithText, m_tmpTransform);
        } finally {
            if (needsTransform) {
                m_tmpTransform.setToIdentity();
            }
        }
	}

	void invertMoveOutline(DC dcClient, ShapeView view, Point ptOffset)
	{
		m_gsvPatriarch.invertMoveOutline(dcClient, view, ptOffset);
	}

	void invertScaleOutline
	(
        DC dcClient,
		ShapeView view,
		short dragHandle,
		double[] scaleFactor
	)
	{
		m_gsvPatriarch.invertScaleOutline(dcClient, view, dragHandle, scaleFactor);
	}

	void invertRotateOutline(DC dcClient, ShapeView view, double angle)
	{
		m_gsvPatriarch.invertRotateOutline(dcClient, view, angle);
	}

	public boolean isInDrawingClient(int left, int top)
	{
		ClientPainter clientPainter = getClientPainter();

		return clientPainter.isInDrawingClient(left, top);
	}

	void layout()
	{
		invalidateObjLayout();
	}

	void layoutObjects()
	{
		m_gsvPatriarch.layoutObjects();
	}

	void paint(int width, int height, int top, int left)
	{
        m_gsvPatriarch.paint(width, height, top, left);
	}

	void viewScaleChanged()
	{
		m_gsvPatriarch.viewScaleChanged();
	}

	public Object getAPIObject(Object obj)
	{
		return m_gsvPatriarch.getAPIObject(obj);
	}

}
