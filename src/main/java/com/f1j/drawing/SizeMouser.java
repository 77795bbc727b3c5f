/*
 * Drives resizing of the selected shapes by dragging a sizing handle. hit searches the pane under
 * the pointer for a shape view whose sizer is hit and records that view and the pane; the drag
 * then uses that view's rectangle to set the start point, the opposite anchor point, the minimum
 * and snap sizes, and the clamp that restrictMovement applies. During the drag, invert draws
 * scaled outlines of every selected shape; finishPlacement computes the final scale and sizes the
 * selection. m_svHit must be set by a successful hit before any of these run.
 */
package com.f1j.drawing;

import com.f1j.impl.paint.LRect;
import com.f1j.impl.paint.Point;
import com.f1j.util.AccessDeniedException;

class SizeMouser extends PlacementMouser {
	Point m_tmpOfs = new Point();
	LRect m_lrc1 = new LRect();
	LRect m_lrc2 = new LRect();
	ShapeView m_svHit;
	/**
	 * Two-element scale filled by calcScale and reused for both the drag outlines and the final
	 * sizing.
	 */
	double[] m_scale = new double[2];
	
	SizeMouser( Controller controller )
	{
		super(controller, (short)0, true);
	}
	
	public void finishPlacement() throws AccessDeniedException {
		View view = (View) getView();
			
		// Computes the scale from start to last position for the grabbed handle before anything
		// changes.
		m_svHit.calcScale(cursor, m_startPos, m_lastPos, m_scale);
		
		// The edit is taken before the selection is sized.
		UndoableEdit undoableEdit = null;
		// The undo edit is captured before sizing so it holds the properties as they were, and it
		// is fired only after sizeSelection returns.
		if(controller.wantsUndoableEdit()) {
			undoableEdit = UndoableEdit.getPropertiesEdit(view, 1073741832);
		}
		view.sizeSelection(m_nPane, cursor, m_scale);
		if(undoableEdit != null) {
			controller.fireUndoableEdit(undoableEdit);
		}
	}

	public boolean hit() {
		if (super.hit() == false)
			return false;
			
		short sz = 0;

		View view = (View) getView();
		int x = getX();
		int y = getY();

		m_nPane = view.getPane(x, y);
		if (m_nPane >= 0) {
			ShapeView sv = view.getPainter(m_nPane, 3).getFirstShapeView();
			// Stops at the first shape view whose hitSizers returns a non-zero code; that view
			// becomes m_svHit and the code picks the cursor. A negative pane means no hit.
			while (sz == 0 && sv != null) {
				sz = sv.hitSizers(x, y);
				if (sz != 0) {
					m_svHit = sv;
				}
				sv = sv.getNext();
			}
			if (sz != 0) {
				setCursor(m_svHit.getPhysicalCursor(sz));
			}
		}

		return (sz != 0);
	}
	protected void invert(com.f1j.impl.drawing.paint.DC dc, Point m0, Point mn)
	{
		assert m_bMouseDown && m_nPane >=0 && m_nPane < 4;
	
		m_svHit.calcScale( cursor, m0, mn, m_scale );

		View view = (View) getView();
		assert(view.isVisiblePane(m_nPane));

		ShapeView sv;
		
		Painter bomcsvp = view.getPainter(m_nPane, 3);
		
		sv = bomcsvp.getFirstShapeView();
		
		// Only selected views get a scaled outline, so all of them show the same scale while
		// dragging.
		while( sv!=null )
		{
			if( sv.isSelected() )
			{
				bomcsvp.invertScaleOutline(dc, sv, cursor, m_scale);
			}
			sv = sv.getNext();	
		}
	}

	protected void setStartPos()
	{
		m_startPos.set( getRectangleX(), getRectangleY());
	}

	private int getRectangleX()
	{
		return isLeft() ? m_svHit.getRC().left : m_svHit.getRC().right;
	}

	private int getRectangleY()
	{
		return isTop() ? m_svHit.getRC().top : m_svHit.getRC().bottom;
	}

	/**
	 * Cursor codes 8, 7 and 6 take the left edge of the hit rectangle as the start x, and every
	 * other code takes the right edge; isTop does the same for top versus bottom with 8, 1 and 2.
	 * getAnchorPoint takes the opposite edges, so code 8 starts at (left, top) and anchors at
	 * (right, bottom).
	 */
	private boolean isLeft() 
	{ 
		return cursor==8 
			|| cursor==7 
			|| cursor==6; 
	}

	private boolean isTop() 
	{ 
		return cursor==8 
			|| cursor==1 
			|| cursor==2; 
	}

	protected boolean restrictMovement() 
	{
		int selectionLeft = getRectangleX();
		int selectionTop = getRectangleY();

		// union the bounds of all visible client panes
		View view = (View) getView();
		
		view.getClientPainter(m_nPane).getDocBounds(m_lrc1);
		
		// Widens the current pane's bounds by every other visible pane's bounds, across pane
		// indices 0 to 3.
		for (int p = 0; p < 4; p++) {
			if (p != m_nPane && view.isVisiblePane(p)) {
				Painter bomcg = view.getPainter(p, 3);
				bomcg.getClientPainter().getDocBounds(m_lrc2);
				m_lrc1.union(m_lrc2);
			}
		}

		// Keeps the dragged edge inside the union; with union left 0, right 1000, selectionLeft
		// 200 and offset -300, max gives -200 and min leaves -200, so the edge stops at x = 0.
		m_ofs.x = (int)Math.max(m_ofs.x, m_lrc1.left - selectionLeft);
		m_ofs.x = (int)Math.min(m_ofs.x, m_lrc1.right - selectionLeft);
		m_ofs.y = (int)Math.max(m_ofs.y, m_lrc1.top - selectionTop);
		m_ofs.y = (int)Math.min(m_ofs.y, m_lrc1.bottom - selectionTop);

		return true;
	}
	
	protected void calculateMinimumSize(Point min)
	{
		ShapeImpl shp = m_svHit.getShape();
		shp.getMinimumSize(min);
	}

	protected void calculateSnapSize(Point snap)
	{
		ShapeImpl shp = m_svHit.getShape();
		shp.getSnapSize(snap);
	}

	protected void getAnchorPoint(Point p)
	{
		p.x = isLeft() ? m_svHit.getRC().right: m_svHit.getRC().left;
		p.y = isTop() ? m_svHit.getRC().bottom : m_svHit.getRC().top;
	}
}
