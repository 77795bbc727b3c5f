/*
 * Keeps the per-view state of one drawing shape: its logical and integer rectangles, the hit and
 * repaint areas, the handle points, and the transforms that map shape coordinates to the client
 * and back. validateView rebuilds all of this only after init or invalidateView has set the
 * invalid flag. It reads flip and rotation from the shape, asks the shape painter for handle
 * positions, and builds a forward transform and its inverse when the shape is flipped, rotated or
 * inside a group. Hit tests, cursor mapping, outline drawing and scaling then read these cached
 * values, so validation must come after changes and before those calls. Views also link into a
 * doubly linked sibling list through prev/next pointers, and static helpers search flat and nested
 * lists.
 */
package com.f1j.drawing;

import com.f1j.drawing.mvc.Adapter;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.drawing.paint.DCDefaultInfo;
import com.f1j.impl.drawing.paint.ShapeAdapter;
import com.f1j.impl.paint.LRect;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Transform;
import com.f1j.mvc.MouseConstants;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.Debug;

public class ShapeView implements ShapeConstants, MouseConstants
{

	// coordinates
	private LRect m_lrc = new LRect(); // logical client coordinates
	private Rect m_rc = new Rect(); // un-transformed coordinates (inc. 1 pixel)
	/**
	 * Hit area: m_rc grown by 3 pixels on each side, so a click just outside the edge still
	 * reaches the adapter test.
	 */
	private Rect m_rcHit = new Rect(); // for hit testing (m_rc + 3 pixels)
	/**
	 * m_rc grown by 24 pixels in validateView; for a rotation other than a half turn it is
	 * replaced by a square centred on the shape.
	 */
	private Rect m_rcInvalidate = new Rect(); // invalidate area for shape
	/**
	 * For a top-level shape this equals m_rc; for a group child it is m_rc mapped through the
	 * client painter transform and put back in order. Outlines and graphic-frame bounds use it.
	 */
	private Rect m_clientPainterRC = new Rect();
    
	// shape access / manipulation
	private Painter m_painter;
	/**
	 * Fetched again from the view on each validation.
	 */
	private ShapePainter m_shapePainter;
	private ShapeImpl m_sp;
	/**
	 * Rebuilt from m_rc on each validation; hit tests give it coordinates relative to m_rc's
	 * top-left.
	 */
	private ShapeAdapter m_sa;

	// selection and hit tracking
	private Point[] m_sizers = new Point[9]; // sizer handles (1..8)
	/**
	 * Placed by the shape painter, then mapped through m_transform, so it follows flips as well as
	 * rotation.
	 */
	private Point m_rotator = new Point();
	private boolean m_bSelected;

	// re-initialization
	private boolean m_bInvalidView = true;
	
	// links
	private ShapeView m_svPrev;
	private ShapeView m_svNext;
	private GroupShapeView m_svgrParent; // may be null

	// transforms
	private Transform m_transform; // absolute transform
	/**
	 * Set only for group children: flips and the group mapping without rotation, chained onto the
	 * parent's. Cleared when no transform is needed.
	 */
	private Transform m_clientPainterTransform; // client drawing transform
    /**
     * Maps client points back into the untransformed shape space for hit tests; required whenever
     * needsTransform is true.
     */
    private Transform m_invTransform; // inverse transform
	/**
	 * invertScaleOutline builds into this and resets it to identity after each use.
	 */
	private Transform m_tmpTransform; // temporary
	private Point m_tmpPoint; // temporary
	/**
	 * Layout: [0,1] anchor, [2..5] left, top, right, bottom, [6,7] centre, as the kScalePt
	 * constants name.
	 */
	private double[] m_tmpPoints = new double[8]; // temp coordinates (logical cursor layer)
	private boolean[] m_tmpFlip = new boolean[2]; // temp flip values

	// optimization - shapeimpl property
	private boolean m_bFlipH;
	private boolean m_bFlipV;
	private double m_fRotation;
	boolean m_bHit; // temporary hit flag

	// construction
	public ShapeView()
	{ 
		// Starts at 1, so only handles 1 to 8 are allocated.
		for (int i=1; i<9; i++)
		{
			m_sizers[i] = new Point();
		}
	}

	// access
	public Painter getPainter() { return m_painter; }
	public ShapePainter getShapePainter() { return m_shapePainter;}
	public LRect getLRC() { return m_lrc; }
	public Rect getRC() { return m_rc; }
	public Rect getRCHit() { return m_rcHit; }
	public Rect getRCInvalidate() { return m_rcInvalidate; }
	public ShapeImpl getShape() { return m_sp; }
	public ShapeAdapter getShapeAdapter() { return m_sa; }
	public Point[] getSizers() { return m_sizers; }
	public Point getRotator() { return m_rotator; }
	public ShapeView getPrev() { return m_svPrev; }
	public void setPrev(ShapeView svPrev) { m_svPrev = svPrev; }
	public ShapeView getNext() { return m_svNext; }
	public void setNext(ShapeView svNext) { m_svNext = svNext; }
	
	/**
	 * findInNestedList uses this test before it casts a view to GroupShapeView.
	 */
	public boolean isGroupView()
	{
		assert !m_sp.isGroup(); // should be overridden in GroupShapeView
		return false;
	}
	
	public boolean isSelected() { return m_bSelected; }
	public Transform getTransform() { return m_transform; }
	Transform getClientPainterTransform() { return m_clientPainterTransform; }
    protected Transform getInvTransform() { return m_invTransform; }
	Transform getTmpTransform() { return m_tmpTransform; }
	protected boolean isFlipH() { return m_bFlipH; }
	protected boolean isFlipV() { return m_bFlipV; }
	protected double getRotation() { return m_fRotation; }

	// hit detection pt for transformed views
	protected final void checkTmpPoint()
	{
		if (m_tmpPoint == null)
			m_tmpPoint = new Point();
	}
	/**
	 * Maps a client point through the inverse transform into unflipped, unrotated shape space. It
	 * needs m_invTransform, which validateView sets whenever needsTransform is true.
	 */
	protected Point transformHitCoords(int iX, int iY)
	{
		checkTmpPoint();
		m_tmpPoint.set(iX, iY);
        m_invTransform.transform(m_tmpPoint); // local copy
		return m_tmpPoint;
	}
	
	/**
	 * Four steps: reject points outside the painter clip, map the point if the shape is
	 * transformed, check the inflated hit rect, then ask the adapter. For example, with m_rc at
	 * (10,20) and the point (15,22), the adapter receives (5,2).
	 */
	public boolean hit(int iX, int iY)
	{
		boolean bRet = false;
		if (m_painter.getClipRect().contains(iX, iY))
		{
			int iUseX = iX, iUseY = iY;
			if (needsTransform())
			{
				Point pt = transformHitCoords(iX, iY);
				iUseX = pt.x;
				iUseY = pt.y;
			}
			if (m_rcHit.contains(iUseX, iUseY))
			{
				boolean bFill = m_sp.isHitTestAsFilled();
				// For filled hit testing the adapter's bounds grow by 3 on each side, matching
				// m_rcHit, and are set back to (0,0,width,height) after the test.
				if (bFill)
					m_sa.set(-3, -3, m_rc.getWidth() + 6, m_rc.getHeight() + 6);
				bRet = m_sa.hit(iUseX - m_rc.left, iUseY - m_rc.top, bFill);
				if (bFill)
					m_sa.set(0, 0, m_rc.getWidth(), m_rc.getHeight());
			}
		}
		return bRet;
	}

	/**
	 * Group children always need a transform, because their rect is in group coordinate units.
	 */
	final boolean needsTransform()
	{
		return m_bFlipH || m_bFlipV || m_fRotation != 0.0 || !m_sp.isTopLevel();
	}

	/**
	 * Returns the handle index 1 to 8, or 0 for none. When handles overlap on a small shape, the
	 * lowest index wins. It tests the sizer points as rotated by validateView.
	 */
	public short hitSizers(int iX, int iY)
	{
		if (m_bSelected && !isPrivateState())
		{
			// FIXME - handle rotation
			for (int i=1; i<9; i++)
			{
				if (hitHandle(m_sizers[i], iX, iY))
					return (short) i;
			}
		}
		return 0;
	}

	/**
	 * Shifts the handle index back by whole eighth turns of rotation, truncated. At rotation π/2
	 * the shift is 2, so handle 1 maps to (1+7-2)%8+1 = 7 and handle 3 maps to 1.
	 */
	public short getLogicalCursor(short i)
	{
		// FIXME - check for multiple rotations
		return (short) (((i + 7 - (int)(m_fRotation * 8 / (Math.PI * 2))) % 8) + 1);
	}

	/**
	 * The inverse of getLogicalCursor: at rotation π/2, handle 7 maps to (6+2)%8+1 = 1.
	 */
	public short getPhysicalCursor(short i)
	{
		// FIXME - check for multiple rotations
		return (short) (((i - 1 + (int)(m_fRotation * 8 / (Math.PI * 2))) % 8) + 1);
	}

	/**
	 * Casts the painter view's adapter to the drawing Adapter; validateView gets the shape adapter
	 * through it.
	 */
	public Adapter getDrawingAdapter()
	{
		// FIXME - hack!!!
		return (Adapter) m_painter.m_view.getAdapter();
	}

	public GroupShapeView getParentView() { return m_svgrParent; }
	
	/**
	 * True only when rotation is allowed globally, the view is selected, the shape allows
	 * transforms, there is no private state, and the point is near the rotator.
	 */
	public boolean hitRotator(int iX, int iY)
	{
		return	Debug.s_bAllowDrawingRotation && m_bSelected && 
				m_sp.isAllowTransform() && !isPrivateState() && 
				hitHandle(m_rotator, iX, iY);
	}
	
	/**
	 * Inclusive 7x7 square centred on the handle: a handle at (50,50) accepts x and y from 47 to
	 * 53.
	 */
	protected final boolean hitHandle(Point pt,	int iX, int iY)
	{
		return iX >= pt.x - 3 && iX <= pt .x + 3 &&	iY >= pt.y - 3 && iY <= pt.y + 3;
	}

	// public methods
	public void init(ShapeImpl sp, boolean bSelected, Painter p, GroupShapeView svgrParent)
	{
		m_transform = p.m_view.getAdapter().createTransform();
		m_tmpTransform  = p.m_view.getAdapter().createTransform();
		m_bSelected = bSelected;
		m_painter = p;
		m_svgrParent = svgrParent;
		m_bInvalidView = true;
		m_sp = sp;
		m_sp.addShapeView(this);
	}

	/**
	 * Repaints the area stored by the last validation.
	 */
	public void invalidate()
	{
		m_painter.m_view.invalidate(m_rcInvalidate);
	}

	/**
	 * Only sets the flag; the geometry is rebuilt by the next validateView.
	 */
	public void invalidateView()
	{
		m_bInvalidView = true;
	}

	// cursor interaction methods
	// FIXME - m_rc cleanup for these methods
	double[] getTmpPoints() { return m_tmpPoints; }
	boolean[] getTmpFlip() { return m_tmpFlip; }

	/**
	 * Draws the outline at the client painter rect shifted by the drag delta, using the caller's
	 * transform.
	 */
	void invertMoveOutline(DC dc, Point ptDelta, Transform transform)
	{
		Rect rcClientPainter = getClientPainterRect();
		getShapePainter().invertOutline(dc, rcClientPainter.left + ptDelta.x, rcClientPainter.top + ptDelta.y, 
				rcClientPainter.getWidth(), rcClientPainter.getHeight(),
				getShape().m_eType, getShape().m_eShape, true, transform); 
	}

	/**
	 * Loads the scratch array from the client painter rect and the drag start, lets scale compute
	 * the new corners and flip flags, and builds a temporary transform from them to draw the
	 * outline.
	 */
	void invertScaleOutline(DC dc, short cursor, double[] scale, Point ptStart)
	{
		Rect rcClientPainter = getClientPainterRect();
		m_tmpPoints[0] = ptStart.x;
		m_tmpPoints[1] = ptStart.y;
		m_tmpPoints[2] = rcClientPainter.left;
		m_tmpPoints[3] = rcClientPainter.top;
		m_tmpPoints[4] = rcClientPainter.right;
		m_tmpPoints[5] = rcClientPainter.bottom;
		m_tmpPoints[6] = rcClientPainter.left + rcClientPainter.getWidth() / 2;
		m_tmpPoints[7] = rcClientPainter.top + rcClientPainter.getHeight() / 2;
		m_tmpFlip[0] = isFlipH();
		m_tmpFlip[1] = isFlipV();
		
		// create the transformation
		scale(cursor, scale, m_tmpPoints, m_tmpFlip);
		// Width and height come from the scaled corners; the casts drop any fraction.
		initTransform(m_tmpTransform, (int) getTmpPoints()[2], (int) getTmpPoints()[3], 
				(int)(getTmpPoints()[4] - getTmpPoints()[2]), (int)(getTmpPoints()[5] - getTmpPoints()[3]), 
				m_tmpFlip[0], m_tmpFlip[1], getRotation());
        try
        {
    		getShapePainter().invertOutline(dc, (int) m_tmpPoints[2], (int) m_tmpPoints[3], 
    				(int)(m_tmpPoints[4] - m_tmpPoints[2]), (int)(m_tmpPoints[5] - m_tmpPoints[3]), 
    				getShape().m_eType, getShape().m_eShape, true, m_tmpTransform);
        }
        finally
        {
            // Resetting in finally means the next use starts from identity even if drawing throws.
            m_tmpTransform.setToIdentity();
        }
	}

	/**
	 * Draws the outline at the client painter rect; the caller's transform supplies the rotation.
	 */
	void invertRotateOutline(DC dc, double fRotation, Transform transform)
	{
		Rect rcClientPainter = getClientPainterRect();
		getShapePainter().invertOutline(dc, rcClientPainter.left, rcClientPainter.top, 
				rcClientPainter.getWidth(), rcClientPainter.getHeight(),
				getShape().m_eType, getShape().m_eShape, true, transform); 
	}
	
	// transform logic
	public static void initTransform(Transform transform, 
			int iX, int iY, int iWidth, int iHeight, boolean bFlipH, boolean bFlipV, double fRotation)
	{
		// move to the rect center
		int lX = iX + iWidth / 2;
		// The pivot uses integer halves: a 101x51 rect at (0,0) pivots on (50,25).
		int lY = iY + iHeight / 2;
        transform.translate(lX, lY);
        
		// flip and rotate

		if (fRotation != 0.0)
		{
            transform.rotate(fRotation);
		}
		if (bFlipH)
        {
			// When both flips are set, one scale of (-1,-1) covers both axes.
			transform.scale(-1.0, bFlipV ? -1 : 1);
        }
		else if (bFlipV)
        {
			transform.scale(1.0, -1);
        }

        // move rect to origin
        transform.translate(-lX, -lY);
        
	}

	/**
	 * Used for group children. It first maps the group's coordinate space onto the parent's client
	 * rect, then adds the usual flip and rotation about the shape centre.
	 */
	public static void initTransform(Transform transform, 
			int iX, int iY, int iWidth, int iHeight, boolean bFlipH,
			boolean bFlipV, double fRotation, 
			Rect rcSrcCoords, Rect rcDstCoords)
	{
        // move rect to origin
        transform.translate(-iX, -iY);
        
		// scale to fit in master client rect
		double fScaleX = (double)rcDstCoords.getWidth() / (double)rcSrcCoords.getWidth();
		// Per-axis ratio of parent rect to group space: a 1000-unit-wide space shown in a
		// 200-pixel-wide rect gives 0.2.
		double fScaleY = (double)rcDstCoords.getHeight() / (double)rcSrcCoords.getHeight();
		transform.scale(fScaleX, fScaleY);
        
		// undo scale so could use nolocal call
		transform.translate((long)(iX / fScaleX), (long)(iY / fScaleY));
		// move into place
		transform.translate((long)(rcDstCoords.left / fScaleX), (long)(rcDstCoords.top / fScaleY));
		
        initTransform(transform, iX, iY,  iWidth, iHeight, bFlipH, bFlipV, fRotation);
	}


	/**
	 * Same flip and rotation as the shape, but centred on its rect moved by the drag delta.
	 */
	public void initMoveTransform(Transform transform, Point ptDelta)
	{
		initTransform(transform, m_rc.left + ptDelta.x, m_rc.top + ptDelta.y, m_rc.getWidth(), m_rc.getHeight(),
				m_bFlipH, m_bFlipV, m_fRotation);
	}

	// validate shapeview
	public void validateView()
	{
		// Repeated calls cost nothing until init or invalidateView sets the flag again.
		if (!m_bInvalidView)
			return;
		// update shape painter
		m_shapePainter = m_painter.m_view.getShapePainter(m_sp);
		
		// determine client coordinates
		getRect(m_lrc);

		// truncate to integer coordinates
		m_rc.truncate(m_lrc);

		// track client painter coords
		m_clientPainterRC.copy(m_rc);
		
		// propagate the shape coordinates to the graphic frame view
		if (isGraphicFrame() && getView() != null)
		{
			GraphicFrameAdapter gfa = ((GraphicFrameAdapter) getView().getAdapter());
			gfa.setRect(m_rc);
		}
		
		// The 3-pixel margin matches hitHandle's tolerance.
		m_rcHit.copy(m_rc);
		m_rcHit.inflate(3, 3);
		
		m_rcInvalidate.copy(m_rc);
		m_rcInvalidate.inflate(24, 24);

		// determine sizing handle locations
		m_shapePainter.initHandles(this);

		// copy flip and rotation values from shape impl (local copy for painting)
		m_bFlipH = m_sp.isHorizontalFlip();
		m_bFlipV = m_sp.isVerticalFlip();
		m_fRotation = Debug.s_bAllowDrawingRotation ? m_sp.getRotation() : 0.0;

		// get new shape adapter
		m_sa = getDrawingAdapter().getShapeAdapter(m_sp, m_rc);

		// watch the fall through logic
		if (isGraphicFrame())
		{
			m_transform = m_painter.m_view.getAdapter().createTransform();
			if (m_transform != null)
			{
				if (!m_sp.isTopLevel())
					adjustTransformForGroup();
				 // The graphic-frame transform ends with a move to the shape's top-left, after any
				 // group mapping.
				 m_transform.translate(m_rc.left, m_rc.top);
			}

			// place the graphic frame
			com.f1j.mvc.View vw = getView();
			Rect rcClip = m_painter.getClipRect();
			// The frame's bounds come from the client painter rect and are clipped to the
			// painter's clip; its layout is then forced to refresh.
			vw.setBoundsWithClip(m_clientPainterRC.left, m_clientPainterRC.top, m_clientPainterRC.getWidth(), 
                                 m_clientPainterRC.getHeight(),
                                 rcClip.left, rcClip.top, rcClip.getWidth(), rcClip.getHeight());
			vw.invalidateLayout();
            vw.checkLayout();
		}
		else if (needsTransform())
		{
			m_transform = m_painter.m_view.getAdapter().createTransform();
			if (m_transform != null)
			{
				if (m_sp.isTopLevel())
				{
					initTransform(m_transform, 
							m_rc.left, m_rc.top, m_rc.getWidth(), m_rc.getHeight(),
							m_bFlipH, m_bFlipV, m_fRotation);
					// Top-level shapes get their inverse here; group children get it in
					// adjustTransformForGroup.
					m_invTransform = m_transform.createInverse();
				}
				else
				{
					adjustTransformForGroup();
				}
			}
			
			assert m_invTransform != null;

			int iMidX = m_rc.left + m_rc.getWidth() / 2;
			int iMidY = m_rc.top + m_rc.getHeight() / 2;

			// A half turn keeps the same box. For other angles the repaint area becomes a square
			// whose side is the diagonal. For example, a 100x50 shape inflates to 148x98, the
			// diagonal is sqrt(31508) = 177, and the square runs from 88 before the midpoint to 88
			// after it.
			if (m_fRotation != 0.0 && Math.abs(m_fRotation) != Math.PI)
			{
				int iDX = m_rcInvalidate.getWidth();
				int iDY = m_rcInvalidate.getHeight();
				iDX = iDY = (int)Math.sqrt(iDX * iDX + iDY * iDY);
				m_rcInvalidate.set(iMidX - iDX / 2, iMidY - iDY / 2, iMidX + iDX / 2, iMidY + iDY / 2);
			}
		}
		else
		{
			// With no transform, drawing and hit tests use m_rc directly.
			m_clientPainterTransform = null;
	        m_invTransform = null;
			m_transform = null;
		}
		
		// set positioning for the selection handles (not for graphic frames)
		if (!isGraphicFrame() && m_transform != null)
		{
			// The rotator takes the full transform, flips included. The sizers below use a
			// rotation-only transform, so handle numbering is never mirrored.
			m_transform.transform(m_rotator);
			// no flipping for sizing points
			Transform transform = m_painter.m_view.getAdapter().createTransform();
			initTransform(transform, 
					m_rc.left, m_rc.top, m_rc.getWidth(), m_rc.getHeight(),
					false, false, m_fRotation);
			for (int i=1; i<9; i++)
			{
				transform.transform(m_sizers[i]);
			}
		}


		// get client text rectangle, update cover rectangle
		if (m_sp.hasClientTextbox())
		{
			// get the DC
			boolean bRelease = false;
			// Text measurement needs a DC. The code uses the painter's current one, otherwise
			// borrows the view's and releases it afterwards, otherwise falls back to DCDefaultInfo
			// for the view's group.
			DC dc = m_painter.m_dc;
			if (dc == null)
			{
				dc = m_painter.m_view.getDC();
				if (dc != null)
				{
					bRelease = true;
				}
				else
				{
					dc = new DCDefaultInfo(m_painter.m_view.getGroup());
				}
			}

			// update cover/text information
			m_shapePainter.getClientTextRect(dc, this);
			
			// release if needed
			if (bRelease)
			{
				m_painter.m_view.release(dc);
			}
			
	        // update client text rect for client editing (view gets correct trans)
			ClientController clientController = m_painter.m_view.getClientController();
            // If this shape's textbox is being edited, the edit control is moved to the newly
            // computed text rect.
            if (clientController.isEditTextbox(m_sp.m_ct))
            {
            	clientController.setEditTextboxBounds(m_rcTextRect);
            }
            
            // text frame rectangles
            initTextFrameRects();
		}
		else
		{
			// A null array makes hitTextFrame return false.
			m_textFrameRects = null;
		}
		invalidate();
		
		
		// The flag is cleared last, so an exception partway through leaves the view marked for a
		// rebuild.
		m_bInvalidView = false;
	}

	/**
	 * Reads the parent view's rect, client painter transform and inverse, so the parent must be
	 * validated first. The shape transform includes rotation; the client painter transform does
	 * not.
	 */
	private void adjustTransformForGroup()
	{
		assert !m_sp.isTopLevel();
        m_clientPainterTransform = m_painter.m_view.getAdapter().createTransform();
		initTransform(m_transform, 
				m_rc.left, m_rc.top, m_rc.getWidth(), m_rc.getHeight(),
				m_bFlipH, m_bFlipV, m_fRotation,
				((GroupShapeImpl) getParentView().getShape()).getCoordinateSpaceReadOnly(), 
				getParentView().getRC());

		// client painter transform has no rotation
		initTransform(m_clientPainterTransform, 
				m_rc.left, m_rc.top, m_rc.getWidth(), m_rc.getHeight(),
				m_bFlipH, m_bFlipV, 0.0,
				((GroupShapeImpl) getParentView().getShape()).getCoordinateSpaceReadOnly(), 
				getParentView().getRC());
		Transform clTransform = getParentView().getClientPainterTransform();
		if (clTransform != null)
            m_clientPainterTransform.preConcatenate(clTransform);
		checkTmpPoint();
		// Maps two opposite corners of the client painter rect.
		m_tmpPoint.set(m_clientPainterRC.left, m_clientPainterRC.top);
		m_clientPainterTransform.transform(m_tmpPoint);
		m_clientPainterRC.left = m_tmpPoint.x;
		m_clientPainterRC.top = m_tmpPoint.y;
		m_tmpPoint.set(m_clientPainterRC.right, m_clientPainterRC.bottom);
		m_clientPainterTransform.transform(m_tmpPoint);
		m_clientPainterRC.right = m_tmpPoint.x;
		m_clientPainterRC.bottom = m_tmpPoint.y;
		// ensure it's set correctly 
		m_clientPainterRC.set(Math.min(m_clientPainterRC.left, m_clientPainterRC.right), 
				Math.min(m_clientPainterRC.top, m_clientPainterRC.bottom), 
				Math.max(m_clientPainterRC.left, m_clientPainterRC.right), 
				Math.max(m_clientPainterRC.top, m_clientPainterRC.bottom));
		m_rcInvalidate.copy(m_clientPainterRC);
		m_rcInvalidate.inflate(24, 24);


		// inverse of the shape transform combined with the parent group transform
		Transform tm = m_painter.m_view.getAdapter().createTransform();
		tm.copy(m_transform);
		Transform invGroupTransform = getParentView().getInvTransform();
        if (invGroupTransform != null)
        {
            tm.preConcatenate(invGroupTransform.createInverse());
        }
        m_invTransform = tm.createInverse();

	}
	
	/**
	 * For a child, the anchor is offset from the group space's origin: a child at
	 * (150,200)-(250,260) in a space starting at (100,100) gives (50,100)-(150,160), still in
	 * group units.
	 */
	protected void getRect(LRect lrc)
	{
		if (getShape().isTopLevel())
		{
			m_painter.getClientPainter().getRect(m_sp.getClientAnchorReadOnly(), lrc);
		}
		else
		{
			Rect rc = m_sp.getParentGroupShape().getCoordinateSpaceReadOnly();
			Rectangle r = m_sp.getChildAnchorReadOnly();
			lrc.set(r.x - rc.left, r.y - rc.top, r.right() - rc.left, r.bottom() - rc.top);
		}
	}

	public Rect getClientPainterRect() { return m_clientPainterRC; }

	/**
	 * Repaints only when the state actually changes.
	 */
	public void setSelected(boolean bSelected)
	{
		if (m_bSelected != bSelected)
		{
			m_bSelected = bSelected;
			invalidate();
		}
	}

	/**
	 * The graphic frame is destroyed before m_sp is cleared, because isGraphicFrame reads m_sp.
	 * The invalid flag makes a later init and validateView rebuild everything.
	 */
	public void uninit()
	{
		m_sa = null;
		if (isGraphicFrame())
		{
			getView().destroy();
		}
		if (m_sp != null)
		{
			m_sp.removeShapeView(this);
		}
		m_sp = null;
		m_invTransform = null;
		m_transform = null;
		m_bInvalidView = true;
	}

	/**
	 * validateView and uninit handle graphic frames through this test.
	 */
	public final boolean isGraphicFrame()
	{
		return m_sp.m_eType == 5 || m_sp.m_eType == 2;
	}

	public boolean isPaintOnBottom()
	{
		return false;
	}
	public boolean isPaintOnTop()
	{
		return false;
	}
	public void clearPrivateState()
	{
	}
	public boolean isPrivateState()
	{
		return false;
	}
	public void updatePrivateState()
	{
	}
	public Object getAPIObject(Object parentAPIObject)
	{
		return null;
	}
	/**
	 * The base versions assert when assertions are on and return null. validateView and uninit
	 * call getView only for graphic frames.
	 */
	public com.f1j.mvc.Controller getController()
	{
		assert false;
		return null;
	}
	public com.f1j.mvc.View getView()
	{
		assert false;
		return null;		
	}
	/**
	 * Passes the move to the view's controller, cast to the drawing Controller.
	 */
	public void userMove(int iControlX, int iControlY)
	{
		Controller controller = (Controller) (m_painter.m_view.getController());
		controller.userMove(this, iControlX, iControlY);
	}
	public void viewScaleChanged()
	{
	}

	/**
	 * Moves the anchor (the handle opposite the dragged one) to the origin and unrotates both
	 * points, so each axis ratio is a plain quotient: start x 100 and end x 150 give scale[0] =
	 * 1.5. Cursors 1 and 5 change only y; 3 and 7 change only x.
	 */
	public void calcScale(short cursor, Point ptStart, Point ptEnd, double[] scale)
	{
		short logicalCursor = getLogicalCursor(cursor);
		Transform ltransform = m_painter.m_view.getAdapter().createTransform();
		// rotate resize corner around anchor based on positive rotation angle
		Point ptAnchor = m_sizers[(logicalCursor - 1 + 4) % 8 + 1];

		// Clones the points so the caller's start and end are left unchanged.
		ptStart = (Point)ptStart.clone();
		ptEnd = (Point)ptEnd.clone();
		ltransform.setToRotation(-m_fRotation);
	    ltransform.translate(-ptAnchor.x, -ptAnchor.y);
		ltransform.transform(ptStart);
		ltransform.transform(ptEnd);

		// compute the unrotated scale
		switch (logicalCursor)
		{
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
		case 8:
			scale[0] = (double) ptEnd.x / (double) ptStart.x;
			break;
		default:
			scale[0] = 1.0;
			break;
		}
		switch (logicalCursor)
		{
		case 1:
		case 2:
		case 4:
		case 5:
		case 6:
		case 8:
			scale[1] = (double) ptEnd.y / (double) ptStart.y;
			break;
		default:
			scale[1] = 1.0;
			break;
		}
	}

	/**
	 * Works in place on the 8-value layout: the corners and centre are rotated into
	 * anchor-relative, unrotated space, scaled, rotated back and moved back to the anchor. Corners
	 * that cross are then swapped and the matching flip flag is toggled. For example, scale[0] =
	 * -0.5 pushes the left corner past the right one, flipping horizontally.
	 */
	public void scale(short cursor, double[] scale, double[] origPoints, boolean[] tmpFlip)
	{
		// initialize a transform
		Transform ltransform = m_painter.m_view.getAdapter().createTransform();
		
		// unrotate result points, adjust for origin
		ltransform.setToRotation(m_fRotation, (long)(origPoints[6] + 0.5), (long)(origPoints[7] + 0.5));
		// The count is 2 points (indices 2 to 5); the later calls use 3 points, which adds the
		// centre.
		ltransform.transform(origPoints, 2, origPoints, 2, 2);
		ltransform.setToRotation(-m_fRotation);
	    ltransform.translate(-(long) origPoints[0], -(long) origPoints[1]);
		ltransform.transform(origPoints, 2, origPoints, 2, 3); // corners and center

		// clean up the scaled values
		for (int i = 0; i < 6; i++)
		{
			// Values within 2 of zero are set to exactly 0, so corners lying on the anchor stay
			// fixed under scaling.
			if (origPoints[2 + i] > -2.0 && origPoints[2 + i] < 2.0)
				origPoints[2 + i] = 0.0;
		}

		// scale and rotate by the factor
		ltransform.setToTranslation((long)(origPoints[0] + 0.5), (long)(origPoints[1] + 0.5));
		ltransform.rotate(m_fRotation);
		ltransform.scale(scale[0], scale[1]);
		// apply to the original result points (simulating transform for override)
		ltransform.transform(origPoints, 2, origPoints, 2, 3); // corners and center

		// handle flipping
		ltransform.setToRotation(-m_fRotation, (long)(origPoints[6] + 0.5), (long)(origPoints[7] + 0.5));
		ltransform.transform(origPoints, 2, origPoints, 2, 2);
		if (origPoints[2] > origPoints[4])
		{
			double fSwap = origPoints[2];
			origPoints[2] = origPoints[4];
			origPoints[4] = fSwap;
			tmpFlip[0] = !tmpFlip[0];
		}
		if (origPoints[3] > origPoints[5])
		{
			double fSwap = origPoints[3];
			origPoints[3] = origPoints[5];
			origPoints[5] = fSwap;
			tmpFlip[1] = !tmpFlip[1];
		}
	}

	/**
	 * Builds the point array from m_rc and the anchor handle, runs the in-place scale, and commits
	 * the flips only if the shape allows transforms. The corners, rounded by adding 0.5 (12.6
	 * becomes 13), become the new client anchor, and the drawing is marked modified.
	 */
	public void scale(short cursor, double[] scale) throws AccessDeniedException
	{
		double[] origPoints = new double[8]; // see getTmpPoints	
		boolean[] tmpFlip = new boolean[2]; // see getTmpFlip
		
		// get origin
		Point ptAnchor = m_sizers[(getLogicalCursor(cursor) - 1 + 4) % 8 + 1];
		origPoints[0] = ptAnchor.x;
		origPoints[1] = ptAnchor.y;

		// copy the original coordinates
		origPoints[2] = m_rc.left;
		origPoints[3] = m_rc.top;
		origPoints[4] = m_rc.right;
		origPoints[5] = m_rc.bottom;
		origPoints[6] = m_rc.left + m_rc.getWidth() / 2;
		origPoints[7] = m_rc.top + m_rc.getHeight() / 2;

		// copy flip values
		tmpFlip[0] = m_bFlipH;
		tmpFlip[1] = m_bFlipV;
		
		scale(cursor, scale, origPoints, tmpFlip);

		// apply the change in flipping
		if (m_sp.isAllowTransform())
		{	
			m_sp.setHorizontalFlip(tmpFlip[0]);
			m_sp.setVerticalFlip(tmpFlip[1]);
		}
		
		// set the new client anchor coordinates
		ClientAnchor cl = m_painter.getClientPainter().getClientAnchor(m_sp.getClientAnchorReadOnly(), 
				(long) (origPoints[2] + 0.5), (long) (origPoints[3] + 0.5), 
				(long)(origPoints[4] + 0.5), (long)(origPoints[5] + 0.5));

		m_sp.setClientAnchorDirect(cl);
		m_sp.m_dg.setModified();
	}

	/**
	 * Returns the new angle and does not change m_fRotation. The sum is rounded to whole degrees
	 * and wrapped by 360. Snapping applies strictly inside 2 degrees of a quarter turn: a delta of
	 * 1.56 rad from 0 gives 89 degrees, which snaps to 90 and returns π/2.
	 */
	public double addRotation(double fDelta, boolean bSnap)
	{
		int iRotation = (int)((m_fRotation + fDelta) * 180.0 / Math.PI + 0.5) % 360;
		// snap to 90 up to 2 degrees
		if (bSnap)
		{
			if (iRotation < 2 || iRotation > 358)
				iRotation = 0; // FIXME - check multiple rotations
			else if (iRotation > 88 && iRotation < 92)
				iRotation = 90;
			else if (iRotation > 178 && iRotation < 182)
				iRotation = 180;
			else if (iRotation > 268 && iRotation < 272)
				iRotation = 270;
		}
		return (double) iRotation * Math.PI / 180.0;
	}

	// debugging aids
	public boolean assertValidList(ShapeView svFirst)
	{
		if (svFirst != null)
		{
			assert svFirst.m_svPrev == null;
			while (svFirst != null)
			{
				if (svFirst.m_svNext != null)
					assert svFirst.m_svNext.m_svPrev == svFirst;
				svFirst = svFirst.m_svNext;
			}
		}
		return true;
	}

	// list manipulation
	public boolean isInList(ShapeView svFirst)
	{
		while (svFirst != null)
		{
			if (svFirst == this)
				return true;
			svFirst = svFirst.m_svNext;
		}
		return false;
	}

	/**
	 * Inserts at the head when svPrev is null, otherwise after svPrev, and returns the head, which
	 * may be this view. Example: adding C after A in A<->B gives A<->C<->B with head A.
	 */
	public ShapeView addToList(ShapeView svFirst, ShapeView svPrev)
	{
		assert m_svPrev == null && m_svNext == null;
		assert assertValidList(svFirst);
		assert !isInList(svFirst);
		assert svPrev == null || svPrev.isInList(svFirst);
		if (svPrev == null)
		{
			m_svNext = svFirst;
			if (m_svNext != null)
				m_svNext.m_svPrev = this;
			svFirst = this;
		}
		else
		{
			m_svPrev = svPrev;
			m_svNext = svPrev.m_svNext;
			svPrev.m_svNext = this;
			if (m_svNext != null)
				m_svNext.m_svPrev = this;
		}
		assert assertValidList(svFirst);
		return svFirst;
	}

	/**
	 * Returns the new head when this view was the head. Its own links are cleared so addToList's
	 * precondition holds again.
	 */
	public ShapeView removeFromList(ShapeView svFirst)
	{
		assert assertValidList(svFirst);
		assert isInList(svFirst);
		if (this == svFirst)
			svFirst = m_svNext;
		if (m_svPrev != null)
			m_svPrev.m_svNext = m_svNext;
		if (m_svNext != null)
			m_svNext.m_svPrev = m_svPrev;
		m_svPrev = m_svNext = null;
		assert assertValidList(svFirst);
		return svFirst;
	}

	/**
	 * Matches by shape identity.
	 */
	public static ShapeView findInList(ShapeView view, ShapeImpl shape)
	{
		while (view != null)
		{
			if (shape == view.m_sp)
				return view;
			view = view.m_svNext;
		}
		return null;
	}

	/**
	 * Depth-first search that descends into group views.
	 */
	public static ShapeView findInNestedList(ShapeView viewFirst, ShapeImpl shape)
	{
        while (viewFirst != null)
        {
        	if (shape == viewFirst.m_sp)
        		return viewFirst;
        	else if (viewFirst.isGroupView())
        	{
        		ShapeView child = findInNestedList(((GroupShapeView) viewFirst).getFirstShapeView(), shape);
        		// A found child becomes the current view, and the next loop pass returns it
        		// because its shape matches.
        		viewFirst = (child != null) ? child : viewFirst.m_svNext;
        	}
        	else
        		viewFirst = viewFirst.m_svNext;
        }
        return null;
	}

	/**
	 * Ends the client edit and, if the view is selected, restores the selection mode that
	 * startEditTextbox changed.
	 */
	public void endEditTextbox() throws AccessDeniedException
	{
        if (m_sp.hasClientTextbox())
		{
			ClientController clientController = m_painter.m_view.getClientController();
			clientController.endEditTextbox(true);
			
			// set back to selected mode
			if (m_bSelected)
			    m_painter.m_view.getSelection().setSelection(m_sp, (short) 0);
		}
	}

	/**
	 * Uses m_rcTextRect as filled by the last validation.
	 */
	public void startEditTextbox() throws AccessDeniedException
	{
		if (m_sp.hasClientTextbox())
		{
			m_painter.m_view.getSelection().setSelection(m_sp, (short) 5);
			ClientController clientController = m_painter.m_view.getClientController();
			clientController.startEditTextbox(m_sp.m_ct, m_rcTextRect);
		}
	}

    public static final int kScalePtAnchor = 0;
    public static final int kScalePtTopLeft = 2;
    public static final int kScalePtBottomRight = 4;
    public static final int kScalePtCenter = 6;

    // client data cache
    public Rect m_rcTextRect = new Rect();
    public Rectangle[] m_textFrameRects; // transformed client rects needing cover
    
    /**
     * Tests untransformed client coordinates, and only while the view is selected.
     */
    boolean hitTextFrame(int iControlX, int iControlY)
    {
        if (m_bSelected && m_textFrameRects != null)
        {
            for (int i = 0; i < m_textFrameRects.length; i++)
            {
                if (m_textFrameRects[i].contains(iControlX, iControlY))
                    return true;
            }
        }
        return false;
    }
    
    // get area for a particular shape/sizer handles
    Rect getSizerHandleRect(Rect rc)
    {
    	rc.copy(m_rc);
        // also include text frame handles
    	if (m_sp.hasClientTextbox())
    	{
    		rc.inflate(4, 4);
    	}
    	return rc;
    }

    /**
     * Builds 7-pixel strips just outside m_rc: 4, 6 or 8 of them, depending on whether the painter
     * puts mid handles on a side. The array is reused when the count is unchanged.
     */
    private void initTextFrameRects()
    {
        boolean bVert = m_shapePainter.isMidHandleVert(m_rc);
        boolean bHorz = m_shapePainter.isMidHandleHorz(m_rc);
        int iCount = 4 + (bVert ? 2 : 0) + (bHorz ? 2 : 0);
        if (m_textFrameRects == null || m_textFrameRects.length != iCount)
        {
            m_textFrameRects = new Rectangle[iCount];
            for (int i = 0; i < iCount; i++)
                m_textFrameRects[i] = new Rectangle();
        }
            
        int iRect = 0;
        
        // text frame sizers on left/right side of shape
        if (bVert)
        {
            // Example: top 0, height 100 gives a midpoint of 50. The upper strips are 47 high, the
            // lower ones start at 54 and are 47 high, which leaves a 7-pixel gap matching
            // hitHandle's ±3 around the mid handle.
            int iMid = m_rc.top + m_rc.getHeight() / 2;
            int iLeft  = m_rc.left  - 7;
            int iRight = m_rc.right + 1;
            m_textFrameRects[iRect++].setBounds(iLeft, m_rc.top, 7, 
                                 iMid - m_rc.top - 3 );
            m_textFrameRects[iRect++].setBounds(iRight, m_rc.top, 7, 
                                 iMid - m_rc.top - 3);
            iMid += 4;
            m_textFrameRects[iRect++].setBounds(iLeft, iMid, 7, 
                                 m_rc.bottom - iMid + 1);
            m_textFrameRects[iRect++].setBounds(iRight, iMid, 7, 
                                 m_rc.bottom - iMid + 1);
        }
        else
        {
            // Height plus one reaches the bottom row inclusively.
            m_textFrameRects[iRect++].setBounds(m_rc.left - 7, m_rc.top, 
                                 7, m_rc.getHeight() + 1);
            m_textFrameRects[iRect++].setBounds(m_rc.right + 1, m_rc.top, 
                                 7, m_rc.getHeight() + 1);
        }
        
        // text frame sizers on top/bottom side of shape
        if (bHorz)
        {
            
            // Same split as the vertical case, across the top and bottom edges.
            int iMid = m_rc.left + m_rc.getWidth() / 2;
            int iTop  = m_rc.top  - 7;
            int iBottom = m_rc.bottom + 1;
            m_textFrameRects[iRect++].setBounds(m_rc.left, iTop, 
                                 iMid - m_rc.left - 3, 
                                 7);
            m_textFrameRects[iRect++].setBounds(m_rc.left, iBottom, 
                                 iMid - m_rc.left - 3, 
                                 7);
            iMid += 4;
            m_textFrameRects[iRect++].setBounds(iMid, iTop, 
                                 m_rc.right - iMid + 1, 
                                 7);
            m_textFrameRects[iRect++].setBounds(iMid, iBottom, 
                                 m_rc.right - iMid + 1, 
                                 7);
            
        }
        else
        {
            m_textFrameRects[iRect++].setBounds(m_rc.left, m_rc.top - 7, 
                                 m_rc.getWidth() + 1, 7);
            m_textFrameRects[iRect++].setBounds(m_rc.left, m_rc.bottom + 1, 
                                 m_rc.getWidth() + 1, 7);
        }
    }

 }
