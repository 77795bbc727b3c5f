/*
 * Tracks the chart view's current selection and one pending selection, and shows selection handles
 * by inverting a region made of 5x5 rectangles. A pending selectable is set through
 * setNewSelectable or checkAPISelection. checkForNewSelection compares it with the current one,
 * promotes it with new2Current, and then either repaints at once or asks the view for a later
 * update, firing a selection-changed event. paintSelection inverts only the difference between the
 * old and new handle regions, so m_selectionRgn must always match what is inverted on screen. The
 * static getSelRgn4 helpers add handle rectangles for lines, polygons and rectangles into a region
 * that a Selectable fills.
 */
package com.f1j.chart;

import com.f1j.drawing.ClientSelection;
import com.f1j.drawing.DrawingImpl;
import com.f1j.impl.paint.DC;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Polyline;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Rgn;
import com.f1j.impl.paint.Segment;
import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

public class SelectionInfo extends SharedObj
   implements ClientSelection
{
    
    /**
     * Selections start visible, and both regions are allocated once here and then reused for the
     * object's life.
     */
    SelectionInfo (View view)
    {
        m_view = view;
        m_selectionRgn = new Rgn ();
        m_tempRgn = new Rgn ();
        m_bShowSelections = true;
    }

    private View m_view;

    /**
     * A null value means there is no selection, so getCurSelectedType returns 0.
     */
    private Selectable m_curSelectable;
    /**
     * Holds the pending selectable until new2Current promotes it or checkForNewSelection finds it
     * equal to the current one and drops it.
     */
    private Selectable m_newSelectable;
    /**
     * Captured when a selection is promoted, so a change of item is detected even when the
     * selectable object stays the same.
     */
    private Object m_curSelectedItem;
    
    /**
     * Union of the handle rectangles currently inverted on screen; inverting it again erases them.
     */
    private Rgn m_selectionRgn;
    /**
     * Scratch region used only inside paintSelection and cleared again before it returns.
     */
    private Rgn m_tempRgn;

    /**
     * Set by init; 0, 1 and 2 are the values tested by isAPIMode, isTipMode and isGUIMode.
     */
    private short m_sMode;
    
    private boolean m_bShowSelections;
    
    /**
     * Stored by setCurSelectedType, then compared by checkAPISelection against each candidate's
     * type and parameters.
     */
    private int m_iAPIIndex1;
    private int m_iAPIIndex2;
    private short m_sAPIType;

    /**
     * One shared buffer: getAPIParams returns this same array every time, so each call overwrites
     * what an earlier caller received.
     */
    private int[] m_iAPIParams = new int[2];
    
    private com.f1j.drawing.Selection m_drawingSelection;

    /**
     * Point given to init; setCurSelectedType resets it to 0,0.
     */
    public int m_x, m_y;

    public Mutable sharedNewInstance(CopyInfo info)
    {
        throw new UnsupportedOperationException ("Need to implement this?");
    }

    public void sharedCopy (Const src, CopyInfo info)
    {
        throw new UnsupportedOperationException ("Need to implement this?");
    }

    // adds a 5x5 handle centered on the given point.
    static void addSelRgn (Rgn rgn, int x, int y)
    {
        // For the point (10,20) this adds the rectangle from (8,18) to (13,23).
        x-= 2;
        y-= 2;
        rgn.add (x, y, x+ 5, y+ 5);
    }

    /**
     * Makes the pending selectable equal the current one, so a later checkForNewSelection only
     * sees a change if the selected item itself changed.
     */
    public void cancelPendingSelections ()
    {
        setNewSelectable (m_curSelectable);
    }
    
    /**
     * The type must match first, then both indices that the selectable writes through getAPIParams
     * (each -1 if left unset). On a match it becomes the pending selection, without repainting.
     */
    public boolean checkAPISelection (Selectable selectable)
    {
        assert (selectable != null);

        if (selectable.getSelectedType () == m_sAPIType)
        {
            int[] params = getAPIParams (selectable);

            if (params[0] == m_iAPIIndex1 &&
                params[1] == m_iAPIIndex2)
            {
                setNewSelectable (selectable);
                return true;
            }
        }

        return false;
    }
    
    public void clearDrawingSelections ()
    {
    }
    
    /**
     * If nothing was selected, checkForNewSelection sees no change and returns early without
     * repainting or firing an event.
     */
    public void clearSelections (boolean bRepaint)
    {
        setNewSelectable (null);
        
        checkForNewSelection (bRepaint);
    }

    /**
     * Does nothing without a selection; after deleting the selected object, the selection falls
     * back to type 1 through setChartSelection.
     */
    public void delete ()
    {
        if (isCurSelection ())
        {
            m_curSelectable.delete ();
            setChartSelection ();
        }
    }
    
    public short getCurSelectedType ()
    {
        return isCurSelection () ? m_curSelectable.getSelectedType () : (short) 0;
    }

    public static void getSelRgn4MidPieSlice (Rgn rgn, Polygon polygon)
    {
        // Uses the middle vertex by index; with 9 points that is index 4.
        int it = polygon.npoints / 2;
        addSelRgn (rgn, polygon.xpoints[it], polygon.ypoints[it]);
    }

    /**
     * Needs at least two points. Adds handles at the first two points and their midpoint, at the
     * last point, halfway between the first and last points, and at the middle vertex.
     */
    public static void getSelRgn4PieSlice (Rgn rgn, Polygon polygon)
    {
        int x0 = polygon.xpoints[0];
        int y0 = polygon.ypoints[0];
        SelectionInfo.getSelRgn4Line (rgn, x0, y0, polygon.xpoints[1], polygon.ypoints[1],true,true);
        int xN = polygon.xpoints[polygon.npoints - 1];
        int yN = polygon.ypoints[polygon.npoints - 1];
        SelectionInfo.addSelRgn (rgn, xN, yN);
        SelectionInfo.addSelRgn (rgn, x0 + ( (xN - x0) / 2), y0 + ( (yN - y0) / 2));
        getSelRgn4MidPieSlice (rgn, polygon);
    }

    public static void getSelRgn4Polygon (Rgn rgn, Polygon polygon)
    {
        // Walks the vertices backwards, adding one handle per vertex; an empty polygon adds none.
        for (int i = polygon.npoints; i-- > 0; )
        {
            SelectionInfo.addSelRgn (rgn, polygon.xpoints[i], polygon.ypoints[i]);
        }
    }

    /**
     * Hit-tests handles only when the current type is 1 (chart-only case) or 3 or 4. It returns
     * Helpers.getCursor for the index of the first region rectangle containing the point, or 0 if
     * none does.
     */
    public short hitSizers (int x, int y, boolean bChartOnly)
    {
        short selectedType = getCurSelectedType ();
        boolean bTest = bChartOnly
            ? (selectedType == 1)
            : (selectedType == 3 ||
               selectedType == 4);
        if (bTest)
        {
            int rectCount = m_selectionRgn.getNrRects ();
            for (short i = 0; i < rectCount; i++)
            {
                if (m_selectionRgn.getRect (i).contains (x, y))
                {
                    return Helpers.getCursor (i);
                }
            }
        }
        return 0;
    }
    
    public boolean isChartSelection ()
    {
        return getCurSelectedType () == 1;
    }

    /**
     * Type 1 with indices -1 and no immediate paint; if no selectable matched, the
     * InvalidArgumentException is swallowed and only logged when assertions are on.
     */
    public void setChartSelection ()
    {
        try
        {
            setCurSelectedType ((short) 1, -1, -1, false);
        }
        catch (Throwable e)
        {
            assert logExceptionAndAssert (e);
        }
    }

    public boolean isAPIMode ()
    {
        return m_sMode == 0;
    }

    public boolean isSelection ()
    {
        return getCurSelectedType () > 0;
    }

    /**
     * Only records the candidate; nothing changes on screen until checkForNewSelection or
     * new2Current runs.
     */
    public void setNewSelectable (Selectable selectable)
    {
        // remember.
        m_newSelectable = selectable;
    }

    void checkForNewSelection (boolean bRepaint)
    {
        // Both checks use identity (==), so an equal but distinct item object counts as a change.
        if (m_curSelectable == m_newSelectable &&
            m_curSelectedItem == getNewSelectedItem ())
        {
            // new selection is the same as old.
            m_newSelectable = null;
            return;
        }

        // Turned back on so calculateRegion, called during the repaint, produces handles for the
        // new selection.
        m_bShowSelections = true;
            
        // remember.
        new2Current ();
        
        if (bRepaint)
        {
            paintSelection ();
        }
        else
        {
            // Without bRepaint the inversion is skipped and the view is asked for a deferred
            // update instead; the event below fires in both cases.
            m_view.updateGUILater (2);
        }
        
        m_view.fireSelectionChanged ();
    }

    void draw (DC dc)
    {
        // Full repaint path: with nothing selected the region is left untouched.
        if (isCurSelection ())
        {
            if (!m_bShowSelections || !m_curSelectable.isSelectionPaintable ())
            {
                // Emptying the region keeps a later paintSelection from treating handles that were
                // never drawn as on-screen.
                m_selectionRgn.clear ();
            }
            else
            {
                calculateRegion ();
                Rectangle rect = getPainter ().getClipRect ();
                // Inversion is clipped to the painter's clip rectangle.
                dc.invert (m_selectionRgn, rect.x, rect.y,
                           rect.width, rect.height);
            }
        }
    }
    
    Selectable getCurSelectable ()
    {
        return m_curSelectable;
    }
    
    Format getCurSelectedFormat ()
    {
        try
        {
            // An F1Exception from the selectable is logged under assertions and yields null.
            return isCurSelection () ? m_curSelectable.getSelectedFormat () : null;
        }
        catch (F1Exception e)
        {
            assert logExceptionAndAssert (e);
        }
        
        return null;
    }
    
    Object getCurSelectedItem ()
    {
        return isCurSelection () ? m_curSelectable.getSelectedItem () : null;
    }

    int getAPIIndex1 ()
    {
        return m_iAPIIndex1;
    }

    int getAPIIndex2 ()
    {
        return m_iAPIIndex2;
    }

    short getAPIType ()
    {
        return m_sAPIType;
    }

    int[] getCurSelectedParams ()
    {
        // With no current selection this returns {-1,-1}, in the shared buffer.
        return getAPIParams (m_curSelectable);
    }

    String getCurSelectedTip ()
    {
        return isCurSelection () ? m_curSelectable.getSelectedTip () : null;
    }
    
    com.f1j.drawing.Selection getDrawingSelection ()
    {
        // Created lazily on first request and then reused.
        if (m_drawingSelection == null)
        {
            assert Debug.actraceSimple ("chart.SelectionInfo.getDrawingSelection() creating Selection.");
            m_drawingSelection = new com.f1j.drawing.Selection (this);
        }

        return m_drawingSelection;
    }

    Object getNewSelectedItem ()
    {
        return isNewSelection () ? m_newSelectable.getSelectedItem () : null;
    }

    short getNewSelectedType ()
    {
        return isNewSelection () ? m_newSelectable.getSelectedType () : (short) 0;
    }

    void init (int x, int y, short sMode)
    {
        m_x = x;
        m_y = y;
        m_sMode = sMode;
        // Only the pending selectable is cleared; the current one stays, so the next check still
        // compares against it.
        m_newSelectable = null;
    }

    boolean isDelayed ()
    {
        short selectedType = getCurSelectedType ();
        short newSelectedType = getNewSelectedType ();
        // True only for the current-to-new type pairs 9 to 11, 10 to 12 and 4 to 22.
        return ( (selectedType == 9 &&
                  newSelectedType == 11) ||
                 (selectedType == 10 &&
                  newSelectedType == 12) ||
                 (selectedType == 4 &&
                  newSelectedType == 22));
    }

    boolean isGUIMode ()
    {
        return m_sMode == 2;
    }

    boolean isLegendOrItem ()
    {
        short selectedType = getCurSelectedType ();
        // True for current types 4 and 22.
        return ( (selectedType == 4) ||
                  (selectedType == 22));
    }

    boolean isTipMode ()
    {
        return m_sMode == 1;
    }

    // transfer selectable to current.
    void new2Current ()
    {
        // The item must be read while m_newSelectable is still set, because getNewSelectedItem
        // reads it.
        m_curSelectable = m_newSelectable;
        m_curSelectedItem = getNewSelectedItem();
        m_newSelectable = null;
    }

    // paint the selection by "xor"ing the changes.
    void paintSelection ()
    {
        // create new region.
        m_tempRgn.copy (m_selectionRgn);
        
        // The old region is saved first. XOR then leaves only areas in exactly one of the two
        // regions: old {A,B} and new {B,C} invert A and C, so B stays drawn.
        calculateRegion ();

        m_tempRgn.xor (m_selectionRgn);

        invert (m_tempRgn);
        
        // no longer needed.
        m_tempRgn.clear ();
    }
    
    void setCurSelectedFormat (Format fmat)
        throws F1Exception
    {
        // Silently ignored when nothing is selected.
        if (isCurSelection ())
        {
            m_curSelectable.setSelectedFormat (fmat);
        }
    }

    public void setCurSelectedType (short sType,
                                    int iIndex1, int iIndex2, boolean bPaint)
        throws F1Exception
    {
        // Type 0 clears with a deferred update. Any other type is treated as an API request to be
        // matched by type and indices.
        switch (sType)
        {
            case 0:
                clearSelections (false);
                break;

            default:
                m_sAPIType = sType;
                m_iAPIIndex1 = iIndex1;
                m_iAPIIndex2 = iIndex2;

                // Mode 0 makes isAPIMode true, and the pending selection is emptied before the
                // painter's draw runs with this object.
                init (0, 0, (short) 0);
                
                // reset current selection.
                getPainter ().draw (null, this);

                // With bPaint the pending value (possibly null) becomes current directly, with no
                // repaint and no event.
                if (bPaint)
                {
                    // bump up new to current.
                    new2Current ();
                }
                else
                {
                    // Without bPaint a candidate must have been found during the draw, or
                    // InvalidArgumentException is thrown.
                    if (!isNewSelection ())
                    {
                        throw new InvalidArgumentException ();
                    }
                    
                    // paint it.
                    checkForNewSelection (false);
                }
                break;
        }
    }

    void setShowSelections (boolean bShow)
    {
        // Must be set before calculateRegion, which yields an empty region while selections are
        // hidden.
        m_bShowSelections = bShow;
        
        if (bShow)
        {
            calculateRegion ();
            invert (m_selectionRgn);
        }
        else
        {
            // Inverting the on-screen region first erases the handles; clearing afterwards keeps
            // the region matched to the screen.
            invert (m_selectionRgn);
            m_selectionRgn.clear ();
        }
    }

    static void getSelRgn4Line (Rgn rgn, Segment segment, boolean bMid, boolean bEndPoints)
    {
        // Delegates with the segment's two endpoints.
        getSelRgn4Line (rgn, segment.x1, segment.y1, segment.x2, segment.y2, bMid, bEndPoints);
    }

    static void getSelRgn4Line (Rgn rgn, int x1, int y1, int x2, int y2, boolean bMid, boolean bEndPoints)
    {
        // Adds up to three handles. The midpoint uses integer division, so (0,0) to (7,3) places
        // it at (3,1).
        if (bEndPoints)
        {
            addSelRgn (rgn, x1, y1);
            addSelRgn (rgn, x2, y2);
        }
        if (bMid)
        {
            addSelRgn (rgn, x1 + ( (x2 - x1) / 2), y1 + ( (y2 - y1) / 2));
        }
    }

    static void getSelRgn4Polyline (Rgn rgn, Polyline polyline, boolean bMid, boolean bEndPoints)
    {
        // Needs at least two points. Only the first segment and, with more than two points, the
        // last segment get handles; inner vertices get none.
        getSelRgn4Line (rgn, polyline.xpoints[0], polyline.ypoints[0], polyline.xpoints[1], polyline.ypoints[1], bMid, bEndPoints);
        
        if (polyline.npoints > 2)
        {
            getSelRgn4Line (rgn,
                polyline.xpoints[polyline.npoints-2],
                polyline.ypoints[polyline.npoints-2],
                polyline.xpoints[polyline.npoints-1],
                polyline.ypoints[polyline.npoints-1],
                bMid, bEndPoints);
        }
    }

    static void getSelRgn4MidDoughnutSlice (Rgn rgn, Polygon polygon)
    {
        // Takes the vertex a quarter of the way through the point list; with 40 points that is
        // index 10.
        int it = (polygon.npoints * 25) / 100;
        addSelRgn (rgn, polygon.xpoints[it], polygon.ypoints[it]);
    }

    static void getSelRgn4PolyCenter (Rgn rgn, Polygon polygon)
    {
        // The handle takes the first point's x and the y halfway to the middle vertex: y0 10 and
        // yM 30 give y 20.
        int y0 = polygon.ypoints[0];
        int yM = polygon.ypoints[polygon.npoints / 2];
        addSelRgn (rgn, polygon.xpoints[0], y0 + ( (yM - y0) / 2));
    }

    static void getSelRgn4Rect (Rgn rgn, Rectangle rect)
    {
        // Eight handles: four corners, the top and bottom centres, and the left and right centres.
        getSelRgn4RectCorners (rgn, rect);
        getSelRgn4RectEnds (rgn, rect);
        getSelRgn4RectSides (rgn, rect);
    }

    static void getSelRgn4RectCenter (Rgn rgn, Rectangle rect)
    {
        addSelRgn (rgn, rect.midX (), rect.midY ());
    }

    static void getSelRgn4RectCorners (Rgn rgn, Rectangle rect)
    {
        int x0 = rect.x;
        int y0 = rect.y;
        // The far handles use right() and bottom() minus one.
        int xN = rect.right () - 1;
        int yN = rect.bottom () - 1;

        addSelRgn (rgn, x0, y0);
        addSelRgn (rgn, xN, y0);
        addSelRgn (rgn, x0, yN);
        addSelRgn (rgn, xN, yN);
    }

    static void getSelRgn4RectEnds (Rgn rgn, Rectangle rect)
    {
        int xMid = rect.midX ();
        addSelRgn (rgn, xMid, rect.y);
        addSelRgn (rgn, xMid, rect.bottom () - 1);
    }

    static void getSelRgn4RectInside (Rgn rgn, Rectangle rect)
    {
        // Shrinks the caller's rectangle by 3 on every side, builds the eight handles, then
        // restores it, so the handles sit 3 pixels further inside.
        rect.grow ( -3, -3);
        getSelRgn4Rect (rgn, rect);
        rect.grow (3, 3);
    }

    static void getSelRgn4RectSides (Rgn rgn, Rectangle rect)
    {
        int yMid = rect.midY ();
        addSelRgn (rgn, rect.x, yMid);
        addSelRgn (rgn, rect.right () - 1, yMid);
    }

    static void getSelRgn4RectsCenter (Rgn rgn, Array list)
    {
        // Each element must be a Rectangle; each gets one handle at its centre.
        for (int i = list.getSize (); i-- > 0; )
        {
            getSelRgn4RectCenter (rgn, (Rectangle) list.getObject (i));
        }
    }

    private void calculateRegion ()
    {
        // Always cleared first, so it stays empty while selections are hidden or nothing is
        // selected.
        m_selectionRgn.clear ();
        if (m_bShowSelections && isCurSelection ())
        {
            m_curSelectable.getSelectionRgn (m_selectionRgn);
        }
    }

    private int[] getAPIParams (Selectable selectable)
    {
        // clear out
        int[] params = m_iAPIParams;
        // Both entries are reset to -1, so any entry the selectable does not write, or a null
        // selectable, reads as -1.
        m_iAPIParams[1] = m_iAPIParams[0] = -1;

        if (selectable != null)
        {
            // let the selectable fill in its type and indices.
            selectable.getAPISelectionParams (m_iAPIParams);
        }

        return params;
    }

    private Painter getPainter ()
    {
        return m_view.getPainter ();
    }

    private void invert (Rgn rgn)
    {
        // Empty regions are skipped, and painting happens only when the view's startPaint
        // succeeds, each success paired with endPaint.
        if (rgn.getNrRects () != 0)
        {
            if (m_view.startPaint ())
            {
                m_view.m_dc.invert (rgn);

                m_view.endPaint ();
            }
        }
    }

    private boolean isCurSelection ()
    {
        return m_curSelectable != null;
    }

    private boolean isNewSelection ()
    {
        return m_newSelectable != null;
    }

    //----------------------------------------------------------------------
    // ClientSelection methods
    //----------------------------------------------------------------------

    public void drawingSelectionChanged()
    {
        assert Debug.actraceSimple("SelectionInfo.drawingSelectionChanged");
    }

    public DrawingImpl getDrawing()
    {
        // Delegates to the view's active drawing.
        return m_view.getActiveDrawing ();
    }
}
