/*
 * Draws the marker around the script-selected cell and answers hit tests on its two square
 * handles. paint() gets the cell's pixel rectangle from the painter and draws a half-opaque
 * rounded frame, an outline, four sticks and two handles. It also draws two triangular arrows at
 * the stick ends along the selection's orientation, with the handles on the other axis. paint()
 * and hitHandle() share the handle geometry, so clicks match the drawn squares.
 */
package com.f1j.ss.matrix;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.ss.TArea;

class ScriptSelectionPainter
{
    /**
     * Length of each stick drawn outward from the middle of every side of the cell.
     */
    final private int STICK_LEN = 12;
    final private int HANDLE_SIZE = 9;
    /**
     * Serves both as the margin by which the frame grows past the cell and as its corner radius.
     */
    final private int CORNER = 22;
    final private int HANDLE_HALF_SIZE = 4;
    
	final private Painter m_painter;
	
    ScriptSelectionPainter(Painter painter)
	{
	    m_painter = painter;
	}

    void paint(DC dc)
	{
	    if (getScriptSelection() == null)
	    {
	        return;
	    }

	    Rect selectRect = getSelectRect();
	
	    Rect fatRect = new Rect(selectRect);
	    // Because the frame band is CORNER wide, the unpainted interior of the inflated rectangle
	    // lines up with the cell.
	    fatRect.inflate(CORNER, CORNER);
	
	    int midX = selectRect.left + (selectRect.right - selectRect.left)/2;
	    int midY = selectRect.top + (selectRect.bottom - selectRect.top)/2;

	    dc.setFill(UIColor.cellHighlight);
	    dc.setOpacity((float)0.5);
	    paintHollowRoundedRectangle(dc, fatRect, CORNER);
	    dc.setOpacity((float)1.0);
	
	    // Null fill makes the following rectangle and lines draw as outlines only, leaving the
	    // cell contents visible.
	    dc.setPen(32768);
	    dc.setNullFill();
	
	    dc.rectangle(selectRect.left, selectRect.top, selectRect.getWidth(), selectRect.getHeight());
	    dc.line(midX, selectRect.top, midX, selectRect.top - STICK_LEN);
	    dc.line(midX, selectRect.bottom, midX, selectRect.bottom + STICK_LEN);
	    dc.line(selectRect.left, midY, selectRect.left - STICK_LEN, midY);
	    dc.line(selectRect.right, midY, selectRect.right + STICK_LEN, midY);
	
	    // This fill is shared by both handles and both arrows.
	    dc.setFill((getHighlightHandles()) ? UIColor.yellow : UIColor.green);
	    
	    Rect rect1 = getHandleRect1(selectRect);
	    dc.fillRect(rect1.left, rect1.top, rect1.getWidth(), rect1.getHeight());
	    dc.rectangle(rect1.left, rect1.top, rect1.getWidth(), rect1.getHeight());
	    
	    Rect rect2 = getHandleRect2(selectRect);
	    dc.fillRect(rect2.left, rect2.top, rect2.getWidth(), rect2.getHeight());
	    dc.rectangle(rect2.left, rect2.top, rect2.getWidth(), rect2.getHeight());
	    
	    if (getScriptSelection().isVertical())
	    {
	        // Vertical arrows sit on the top and bottom sticks. With top 10, each triangle spans y
	        // from -11 to -2. fillPolygon uses the first three points; polygon uses all four, and
	        // the repeated first point closes the outline.
	        int xPts[] = {midX, midX-HANDLE_HALF_SIZE, midX+HANDLE_HALF_SIZE, midX};
	        int yPts1[] = {selectRect.top-STICK_LEN-HANDLE_SIZE, selectRect.top-STICK_LEN, selectRect.top-STICK_LEN, selectRect.top-STICK_LEN-HANDLE_SIZE};
	        int yPts2[] = {selectRect.bottom + STICK_LEN + HANDLE_SIZE, selectRect.bottom + STICK_LEN, selectRect.bottom + STICK_LEN, selectRect.bottom + STICK_LEN + HANDLE_SIZE};
	        dc.fillPolygon(xPts,  yPts1, 3);
	        dc.fillPolygon(xPts,  yPts2, 3);
	        dc.polygon(xPts,  yPts1, 4);
	        dc.polygon(xPts,  yPts2, 4);
	    }
	    else
	    {
	        int yPts[] = {midY, midY-HANDLE_HALF_SIZE, midY+HANDLE_HALF_SIZE, midY};
	        int xPts1[] = {selectRect.left-STICK_LEN-HANDLE_SIZE, selectRect.left-STICK_LEN, selectRect.left-STICK_LEN, selectRect.left-STICK_LEN-HANDLE_SIZE};
	        int xPts2[] = {selectRect.right + STICK_LEN + HANDLE_SIZE, selectRect.right + STICK_LEN, selectRect.right + STICK_LEN, selectRect.right + STICK_LEN + HANDLE_SIZE};
	        dc.fillPolygon(xPts1,  yPts, 3);
	        dc.fillPolygon(xPts2,  yPts, 3);
	        dc.polygon(xPts1,  yPts, 4);
	        dc.polygon(xPts2,  yPts, 4);
	    }
	}

	
	/**
	 * A vertical selection puts this handle left of the cell, ending STICK_LEN short of its edge.
	 * With left 100 and midY 30 it is (79,25)-(88,35): 9 wide and 10 high.
	 */
	private Rect getHandleRect1(Rect selectRect)
	{
	    assert( getScriptSelection() != null );
	    int midX = selectRect.left + (selectRect.right - selectRect.left)/2;
	    int midY = selectRect.top + (selectRect.bottom - selectRect.top)/2;
	    int left, right, top, bottom;
	    if (getScriptSelection().isVertical())
	    {
	        right = selectRect.left - STICK_LEN;
	        left = right - HANDLE_SIZE;
	        top = midY - HANDLE_HALF_SIZE - 1;
	        bottom = midY + HANDLE_HALF_SIZE+1;
	    }
	    else 
	    {
	        left = midX - HANDLE_HALF_SIZE-1;
	        right = midX + HANDLE_HALF_SIZE+1;
	        bottom = selectRect.top - STICK_LEN;
	        top = bottom - HANDLE_SIZE;
	              
	    }
	    return new Rect(left, top, right, bottom);
	}

	/**
	 * Mirror of getHandleRect1: right of the cell when vertical, below it otherwise.
	 */
	private Rect getHandleRect2(Rect selectRect)
	{
	    assert( getScriptSelection() != null );
	    int midX = selectRect.left + (selectRect.right - selectRect.left)/2;
	    int midY = selectRect.top + (selectRect.bottom - selectRect.top)/2;
	    int left, right, top, bottom;
	    if (getScriptSelection().isVertical())
	    {
	        left = selectRect.right + STICK_LEN;
	        right = left + HANDLE_SIZE;
	        top = midY - HANDLE_HALF_SIZE-1;
	        bottom = midY + HANDLE_HALF_SIZE+1;
	    }
	    else 
	    {
	        left = midX - HANDLE_HALF_SIZE-1;
	        right = midX + HANDLE_HALF_SIZE+1;
	        top = selectRect.bottom + STICK_LEN;
	        bottom = top + HANDLE_SIZE;
	    }
	    return new Rect(left, top, right, bottom);
	}

	boolean hitHandle(int x, int y)
	{
	    Rect selectRect = getSelectRect();
	    // getSelectRect returns an empty Rect when there is no selection. The null test
	    // short-circuits before the handle rects, which assert a selection exists.
	    return (getScriptSelection() != null  &&
	            (getHandleRect1(selectRect).contains(x, y) || getHandleRect2(selectRect).contains(x, y)));
	}
	
	private Rect getSelectRect()
	{
	    Rect selectRect = new Rect();
	    if (getScriptSelection()!=null)
	    {
	        // A single-cell area from the selection's row and column, which the painter converts
	        // to pixels.
	        TArea selectRangeInCells = new TArea(getScriptSelection().getCell().getRow(), getScriptSelection().getCell().getCol());
	        m_painter.rangeToPos(selectRangeInCells, selectRect);
	    }
	    return selectRect;
	}
	
	private ScriptSelection getScriptSelection()
	{
	    return m_painter.getScriptSelection();
	}
	
	private boolean getHighlightHandles()
	{
	    return m_painter.getHighlightScriptSelectionHandles();
	}
	
	/**
	 * Fills only a band of width corner, made of four edge strips and four quarter arcs; the
	 * interior is left unpainted.
	 */
	private void paintHollowRoundedRectangle(DC dc, Rect rect, int corner)
	{
	    // Width and height must each exceed twice the corner, or the strip lengths fillW and fillH
	    // would not be positive.
	    assert(corner < rect.getWidth()/2 && corner < rect.getHeight()/2);
	    int cornerArc = corner * 2;
	    int fillW = rect.getWidth() - cornerArc;
	    int fillH = rect.getHeight() - cornerArc;
	    
	    dc.fillRect(rect.left + corner, rect.top, fillW, corner);
	    dc.fillRect(rect.left, rect.top + corner, corner, fillH);
	    dc.fillRect(rect.right - corner, rect.top + corner, corner, fillH);
	    dc.fillRect(rect.left + corner, rect.bottom - corner, fillW, corner);

	    dc.fillArc(rect.right - cornerArc, rect.top, cornerArc, (cornerArc)+1, 0, 90);  //top right		
	    dc.fillArc(rect.left, rect.top, (cornerArc)+1, (cornerArc)+1, 90, 90);  //top left		
	    dc.fillArc(rect.left, rect.bottom - cornerArc +1, (cornerArc)+1, cornerArc, 180, 90);  //bot left		
	    dc.fillArc(rect.right - cornerArc +1, rect.bottom - cornerArc + 1, cornerArc, cornerArc, 270, 90);  //bot right		
	}	

}
