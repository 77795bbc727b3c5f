/*
 * Lays out, paints and hit-tests a three-dimensional pie series, one Wedge solid per data point,
 * each spanning its share of the series' absolute total. layout drives the work: it sizes labels,
 * asks the plot delegate for a tile, computes the pie's device center, height and axes, then
 * builds each wedge and its label and queues them for drawing. Wedges whose top facet is not
 * viewable are queued after all the others. The delegate's m_rect, center and axes are shared
 * state: wedge changes the rectangle and layout restores it. m_labelDC is non-null only while
 * layout runs, so relayoutLabels can reuse its DC. Selection, dragging and image maps work from
 * each wedge's top device polygon.
 */
package com.f1j.chart.threed;

import com.f1j.chart.DataPointInfo;
import com.f1j.chart.Draggable;
import com.f1j.chart.Mouser;
import com.f1j.chart.Painter;
import com.f1j.chart.PiePlotInfoDelegate;
import com.f1j.chart.PieSeriesInfoDelegate;
import com.f1j.chart.Plot;
import com.f1j.chart.PlotValues;
import com.f1j.chart.PolarInfo;
import com.f1j.chart.SelectionInfo;
import com.f1j.chart.Series;
import com.f1j.chart.threed.paint.DC;
import com.f1j.chart.threed.paint.DrawOrderElement;
import com.f1j.chart.threed.paint.Point;
import com.f1j.chart.threed.paint.Solid;
import com.f1j.chart.threed.paint.Wedge;
import com.f1j.chart.threed.paint.WedgeFacet;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Rgn;
import com.f1j.util.Array;

class PieSeriesInfo extends SeriesInfo
{
    /**
     * Holds the layout state shared by layout, wedge and the helpers: the working rectangle
     * m_rect, the device center, the full major and minor axis lengths, and the absolute Y total
     * used for slice angles.
     */
    PieSeriesInfoDelegate m_delegate = new PieSeriesInfoDelegate( this );

    PieSeriesInfo( Painter painter ) { super( painter ); }

    PiePlotInfoDelegate getPiePlotInfoDelegate() { return this.getPiePlotInfo3D().m_delegate; }

    
    
    /**
     * Widens the plot paint rectangle so it covers every wedge's top and bottom outline, each
     * padded on all sides by the painter's m_iX18 margin.
     */
    @Override
    public void add2PlotPaintRect(Rectangle plotPaintRect)
    {
        super.add2PlotPaintRect(plotPaintRect);
        
        // Counts down from getSize()-1 to 0; a series with no points adds nothing beyond what the
        // base class added.
        for( int i = this.getSize(); i-- > 0;  )
        {
            Wedge wedge = this.getWedge( i );
            
            Polygon polyPolyg = wedge.getBottomDevicePolygon(true);
            
            if( polyPolyg != null )
            {
                Rectangle rect = polyPolyg.getBounds();
                
                rect.grow( m_painter.m_iX18, m_painter.m_iX18 ); // formula for cushioning
                
                plotPaintRect.add( rect );
                
                // Shrinks the bounds back by the same margin once the union is taken, so the
                // rectangle returns to its unpadded size.
                rect.grow( -m_painter.m_iX18, -m_painter.m_iX18 ); // formula for cushioning
            }

            polyPolyg = wedge.getTopDevicePolygon(true);
            
            if( polyPolyg != null )
            {
                Rectangle rect = polyPolyg.getBounds();

                rect.grow( m_painter.m_iX18, m_painter.m_iX18 ); // formula for cushioning
                
                plotPaintRect.add( rect );
                
                rect.grow( -m_painter.m_iX18, -m_painter.m_iX18 ); // formula for cushioning
            }
        }
        
        
    }

    /**
     * Accepts only series whose type code equals 6.
     */
    public boolean checkType(Series series)
    {
        return series.getType() == 6;
    }
    
    /**
    * Creates the pie DataLabelInfo for <code>idp</code>
    * and returns it.
    *
    * @param idp the data point information about <code>idp</code>
    * th data point to create a label for
    * @return the pie data label info
    */
    
    public com.f1j.chart.DataLabelInfo createDataPointLabelInfo(DataPointInfo idp)
    {
        return new PieDataLabelInfo((m_painter), idp);
    }
    
    /**
    * Returns the Polygon that corresponds to the <code>index</code>-th
    * Point in this Series.
    *
    * @param index an Integer specifying which Point to get a Polygon for.
    */
    public Polygon getDataPointPolygon(int index)
    {
        // A slice is identified by its wedge's top device polygon; getImageMapPolygon uses the
        // same outline.
        return getSolid(index).getTopDevicePolygon(true);
    }

    @Override
    public Polygon getImageMapPolygon(int nIdx)
    {
        return getSolid(nIdx).getTopDevicePolygon(true);
    }
    
    public PieSeriesInfoDelegate getPieDelegate() { return m_delegate; }

    /**
     * Initialize the SeriesInfo object with the Series.
     */
    
    public void init(Series paramSeries)
    {
        // Base-class initialization from the series runs first, then the pie delegate is
        // initialized.
        super.init(paramSeries);
        m_delegate.init(true);
    }

    public boolean isPaintable()
    {
        return getPieDelegate().isPaintable();
    }
    
    /**
     * Lays out the wedges and their DataLabels and adjusts
     * the spacing among the labels
     */
    public void layout(DC dc)
    {
        // The delegate's m_rect is the rectangle that wedge() shrinks and translates for each
        // slice; the loop below puts it back to its starting bounds after every slice.
        PiePlotInfo plotInfo3D = this.getPiePlotInfo3D();
        PiePlotInfoDelegate delegate = this.getPiePlotInfoDelegate();
        com.f1j.impl.drawing.paint.DC dc2 = dc.getDC2();

        Point minPt = this.getWorldMin();
        Point maxPt = this.getWorldMax();
        
        m_labelDC = dc;
        
        m_delegate.sizeLabels(dc2);
        
        // getTile must run after sizeLabels, and before m_rect is read on the next line as the
        // pie's bounds.
        delegate.getTile(m_delegate, dc2);
        
        Rectangle oldRect = m_delegate.m_rect;
        
        plotInfo3D.setViewPort(dc, oldRect);
        PlotValues values = this.getPlotValues();
        
        // Each slice's sweep is 360 times its share of this total; for example, a value of 25 out
        // of a total of 100 gives a sweep of 90.
        double totAbsVal = m_delegate.m_dAbsoluteSeriesYValueTotal;
        double startAngle = this.getStartAngleForLayout();
        
        Plot plot = this.getPlot();
        int explosion = plot.getExplosionForLayout();
        
        // Integer division, so detail is 3.
        int detail = 360/120;

        this.computeHeightCenterAndAxes( dc, minPt.x, maxPt.x, minPt.y, maxPt.y, minPt.z, maxPt.z );

        boolean bStacked = false;
        
        // The painter's shared global array is borrowed here to hold deferred wedges; setSize(0)
        // clears any leftover entries, and the array is released after the deferred pass.
        Array deferredSolids = m_painter.getGlobalArray();
        deferredSolids.setSize(0, false);

        int iPieSliceMaxEx = 0;
        int nSize = this.getSize();
        
        if( nSize > 0 )
        {
            PieDataLabelInfo li = this.getPiePointLabelInfo( 0 );

           // Only the first label's position is checked: position code 11 marks the whole series
           // as stacked.
           bStacked = li.getCurrentPosition() == 11;
        }
       
        // The largest per-slice explosion is gathered only for stacked labels, multi-tile plots,
        // or charts that disallow text intersection. In every other case iPieSliceMaxEx stays 0,
        // so wedge() gets no maximum-explosion shrink.
        if( bStacked == true || !getPiePlotInfoDelegate().isSingleTile() || !getChart().getExtendedFeatures().isAllowTextIntersect() )
        {
            for( int i = 0; i < this.getSize(); i++ )
                iPieSliceMaxEx = Math.max( iPieSliceMaxEx, this.getDataPoint( i ).getExplosionForLayout() );
        }
       
        for (int i = 0; i < this.getSize(); i++)
        {
            final double dValue = values.getValue(i).getYValue();
            final double dAngleLength = 360.0 * (dValue / totAbsVal);
            final Wedge w = getWedge(i);
            final int centerX = oldRect.x;
            final int centerY = oldRect.y;
            final int majorAxis = oldRect.width;
            final int minorAxis = oldRect.height;
            
            
            int iPieSliceEx = this.getDataPoint( i ).getExplosionForLayout();
            
            wedge(dc, w, startAngle, dAngleLength, explosion, iPieSliceEx, 1, detail, iPieSliceMaxEx );
            
            // A wedge whose top facet faces away is drawn after all the visible-top wedges, so
            // wedges with a visible top are queued first.
            if( !w.getTopFacet().isViewable() )
            {
                deferredSolids.add(w);
            }
            else
            {
                calculateViewDistanceAndAddToDisplayOrder(w, plotInfo3D, dc);
            }

            final PieDataLabelInfo li = this.getPiePointLabelInfo( i );

            if( li.isVisible() )
            {
                // The label sits at the slice's angular midpoint; for example, a start of 0 and a
                // sweep of 90 give 45.
                double dAngle = startAngle + dAngleLength/2.0;
                // The label axes are measured on the plane at minPt.y, whereas
                // computeHeightCenterAndAxes measures the pie axes at maxY.
                int majorAxisLabel = computeAxisLength(dc, minPt.x, maxPt.x, minPt.y, minPt.z, maxPt.z, true);
                int minorAxisLabel = computeAxisLength(dc, minPt.x, maxPt.x, minPt.y, minPt.z, maxPt.z, false);
                
                li.layout(dc, w, dAngle, minPt.x, maxPt.x, minPt.y, maxPt.y, minPt.z, maxPt.z, majorAxisLabel, minorAxisLabel );
                
                // A leader line, when present, is queued before its label.
                if( li.isPolyline() )
                    plotInfo3D.addToDrawOrder( li.getDataLabelLineInfo() );
                
                plotInfo3D.addToDrawOrder(li);
                
                if( bStacked == true )
                {
                    m_delegate.checkPrevAndNextLabels( li, i, false, false );
                }
                else
                {
                    // If pies explosion is on, check labels intersection on a per pie basis
                    // If pies explosion is off, perform labels intersection check only if label is NOT placed in the center of pie
                    m_delegate.checkPrevAndNextLabels( li, i, li.getCurrentPosition() != 9 || iPieSliceEx > 0 || explosion > 0 );
                }
            }
           
            // restore the rectangle changed by wedge()
            oldRect.setBounds( centerX, centerY, majorAxis, minorAxis );
            // startAngle accumulates, so the slices tile the circle in data-point order.
            startAngle += dAngleLength;
        }

        for (int i = 0; i < deferredSolids.getSize(); i++)
        {
            final Wedge w = (Wedge) deferredSolids.getObject(i);
            calculateViewDistanceAndAddToDisplayOrder(w, plotInfo3D, dc);
        }
        
        m_painter.releaseGlobalArray();
        
        
        // The plot-wide explosion wins whenever it is nonzero. Only when it is 0 and some slice is
        // exploded does the largest slice explosion drive the refit.
        int maxExplosion = iPieSliceMaxEx != 0 && explosion == 0 ? iPieSliceMaxEx : explosion;
        
        // If exploded, recompute the pie geometry within the shrunken bounds, then restore them
        if( maxExplosion > 0 )
        {
            // The left-to-right integer division gives the margin. For example, maxExplosion 50
            // and m_majorAxis 300 give 50*300/2/150 = 50.
            int major = maxExplosion * m_delegate.m_majorAxis/2/(maxExplosion + 100);
            int minor = maxExplosion * m_delegate.m_minorAxis/2/(maxExplosion + 100);

            oldRect.grow( -major, -minor );
            plotInfo3D.setViewPort(dc, oldRect);
            
            // With a plot-wide explosion the axis lengths from before the loop are kept. A refit
            // driven by a slice explosion recomputes the axes as well.
            if( maxExplosion == explosion )
            {
                // Just update pie's center and height. Don't set its major/minor axes, because
                // they don't change due to explosion.
                computeCenter( dc, minPt.x, maxPt.x, maxPt.y, minPt.z, maxPt.z );
                computeHeight( dc, minPt.y, maxPt.y );
            }
            else
                this.computeHeightCenterAndAxes( dc, minPt.x, maxPt.x, minPt.y, maxPt.y, minPt.z, maxPt.z );
           
            // return to original bounds in a centered manner
            oldRect.grow( major, minor );
        }
        
        // Restores the viewport to the unshrunk rectangle before the plot rectangle is updated.
        plotInfo3D.setViewPort(dc, oldRect);
        
        this.updatePiePlotRectangle( dc, plotInfo3D, delegate, minPt.x, maxPt.x, minPt.y, maxPt.y, minPt.z, maxPt.z );

        // Stacked labels are adjusted against the original plot rectangle
        if( bStacked == true )
        {
            m_delegate.adjustLabels4Stacked(getPiePlotInfoDelegate().getOriginalPlotRectangle(), dc2);
        }
        else    // For non-stacked labels, check if they intersect with each other
        {
            // Label adjustment runs last, after all wedges and labels have been laid out and the
            // geometry refit.
            m_delegate.adjustLabels4BestFit();
        }
        
        // Clearing the DC ends the window in which relayoutLabels may run.
        m_labelDC = null;
        
    }
    
    
    
    @Override
    public void relayoutLabels()
    {
        // The assertion holds only while layout is running, since layout sets m_labelDC before
        // laying out and clears it at the end.
        assert m_labelDC != null;
        
        Point minPt = this.getWorldMin();
        Point maxPt = this.getWorldMax();
      	
        int majorAxisLabel = computeAxisLength(m_labelDC, minPt.x, maxPt.x, minPt.y, minPt.z, maxPt.z, true);
        int minorAxisLabel = computeAxisLength(m_labelDC, minPt.x, maxPt.x, minPt.y, minPt.z, maxPt.z, false);
    	
    	// Reuses each label's stored angle instead of recomputing it from the values, and skips
    	// labels that are not visible.
    	for( int i = 0; i < this.getSize(); i++ )
        {
            PieDataLabelInfo lblInfo = getPiePointLabelInfo( i );
            
            Wedge w = getWedge( i );
            
            if( lblInfo.isVisible() )
            {
            	lblInfo.layout(m_labelDC, w, lblInfo.getAngle(), minPt.x, maxPt.x, minPt.y, maxPt.y, minPt.z, maxPt.z, majorAxisLabel, minorAxisLabel );
            }
        }
    }
   
    
    /**
     * Finds the solid that owns the hit WedgeFacet, records the selection for that data point and
     * reports a hit. Any other element, or a facet owned by no solid in this series, falls through
     * to the data-label check.
     */
    boolean checkGUISelection( SelectionInfo si, DrawOrderElement de )
    {
        int i;
        int size = this.getSolidCount();

        if (de instanceof WedgeFacet)
        {
            for (i = 0; i < size; i++)
            {
                WedgeFacet wf = (WedgeFacet) de;
                if (this.getSolid(i) == wf.getSolid())
                {
                    this.compareGUISelection(si, this.getPointInfoForSolidSelection(i));
                    
                    return true;
                }
            }
        }

        return checkGUISelectionDataLabels(si, de);
    }

    Solid createSolid() { return new Wedge(); }
    
    PiePlotInfo getPiePlotInfo3D() { return (PiePlotInfo)this.getPlotInfo(); }
    PieDataLabelInfo getPiePointLabelInfo( int i ) { return (PieDataLabelInfo)getPointLabelInfo( i ); }
    Wedge getWedge( int i ) { return (Wedge)getSolid( i ); }
    
    /**
     * Update plot rectangle bounds, if layout is automatic
     */
    void updatePiePlotRectangle( final DC dc, final PlotInfo plotInfo3D, final PiePlotInfoDelegate delegate, float minX, float maxX, float minY, float maxY, float minZ, float maxZ )
    {
        if( delegate.isAutoLayout() && delegate.isSingleTile() )
        {
            final int topY = (int)dc.toDevice( 0, maxY, minZ ).y;
            final int botY = (int)dc.toDevice( 0, minY, maxZ ).y;
            plotInfo3D.y = topY;
            plotInfo3D.height = Math.abs( topY - botY );
        }
    }
    
    /**
     * Positions and builds one wedge inside m_delegate.m_rect, which this method changes in place
     * by shrinking it for explosion and cut-out and translating it for a separated slice. Callers
     * must restore the rectangle afterwards.
     */
    void wedge( DC dc, Wedge w, double startAngle, double relAngle, int explosion, int iSepPieSliceEx, int iCutOut, boolean bNeedTranslate, boolean allowDetail, float heightMultiplier, int detail, int iMaxEx )
    {
        int originalCenterX = 0, originalCenterY = 0;
        boolean bShiftNeededForSeparatePieSlice = false;
        
        Rectangle r = m_delegate.m_rect;
        com.f1j.chart.threed.PiePlotInfo piePlotInfo3D = this.getPiePlotInfo3D();
        
        Point minPt = this.getWorldMin();
        Point maxPt = this.getWorldMax();
        
        // Half-axes act as radii for the explosion offsets below.
        int majorAxis = m_delegate.m_majorAxis/2;
        int minorAxis = m_delegate.m_minorAxis/2;
        
        // start rect if exploded by a point in pie series
        if( explosion > 0 || iSepPieSliceEx > 0 || iMaxEx > 0 )
        {
            originalCenterX = m_delegate.m_centerX;
            originalCenterY = m_delegate.m_centerY;
            
            // A slice needs its own shift when its explosion is set (not -1) and differs from the
            // plot-wide value. When the plot explosion is 1000, only slices with a smaller
            // explosion shift.
            bShiftNeededForSeparatePieSlice = iSepPieSliceEx > -1 && iSepPieSliceEx != explosion;
            
            if( explosion == 1000 && iSepPieSliceEx > -1 )
                bShiftNeededForSeparatePieSlice = iSepPieSliceEx < explosion;
            
            // Amount to grow/shrink pie slice majorAxis and minorAxis by, for explosion
            int iExMajor = 0, iExMinor = 0;
            
            // Shrink amount scales as e/(e+100) of the radius; for example, explosion 100 with a
            // half-axis of 150 gives 100*150/200 = 75.
            iExMajor = explosion * majorAxis/(explosion + 100);
            iExMinor = explosion * minorAxis/(explosion + 100);
            
            // don't shrink a separately shifted slice when the pie itself is not exploded
            if( !bShiftNeededForSeparatePieSlice || explosion != 0 )
                r.grow( -iExMajor, -iExMinor );
            
            // Without pie explosion, shrink by the maximal slice explosion
            if( iMaxEx != 0 && explosion == 0 )
            {
                iExMajor = iMaxEx * majorAxis/(iMaxEx + 100);
                iExMinor = iMaxEx * minorAxis/(iMaxEx + 100);
                
                r.grow( -iExMajor, -iExMinor );
                
                // Under a maximum-slice shrink with no plot-wide explosion, translation happens
                // only for a slice that needs its own shift.
                bNeedTranslate = bNeedTranslate && ( bShiftNeededForSeparatePieSlice || explosion > 0 );
            }
            
            if( bNeedTranslate )
            {
                // Make explosion in percents work off of percents of pie slice
                // length not by percents of rectangle length, moving pie center
                if( bShiftNeededForSeparatePieSlice )
                {
                    if( iMaxEx == 0 ) // this is a normal case slice separation
                    {
                        // Plain separation offsets the center by a percentage of the full axis;
                        // for example, half-axis 150 and separation 20 give 2*150*20/100 = 60.
                        iExMajor = 2 * majorAxis * iSepPieSliceEx/100;
                        iExMinor = 2 * minorAxis * iSepPieSliceEx/100;
                    }
                    else // this is a final range pie slice separation
                    {
                        iExMajor = iSepPieSliceEx * majorAxis/(iSepPieSliceEx + 100);
                        iExMinor = iSepPieSliceEx * minorAxis/(iSepPieSliceEx + 100);
                    }
                }
                
                double dAngle = startAngle + relAngle/2.0;
                
                // Adding 0.5 before the int cast rounds non-negative offsets to the nearest pixel;
                // negative ones truncate toward zero.
                int iX = (int)( iExMajor * com.f1j.math.Math.cos( dAngle ) + 0.5 );
                int iY = (int)( iExMinor * com.f1j.math.Math.sin( dAngle ) + 0.5 );
                
                r.translate( iX, iY );// move to new location
            }
        }
        
        // The short overload passes a cut-out of 0, which leaves the rectangle unchanged here.
        r.grow(-iCutOut, -iCutOut); 
        piePlotInfo3D.setViewPort( dc, r);
        // end rect if exploded by a point in pie series
        
        w.set(
                        dc,
                        minPt.x, maxPt.x, 
                        minPt.y, maxPt.y, 
                        minPt.z, maxPt.z, 
                        startAngle, 
                        relAngle, 
                        heightMultiplier, 
                        detail);
        
        // Recompute a shifted pie slice whose bounds had to be corrected
        if( bShiftNeededForSeparatePieSlice == true )
        {
            // Slope of the line from the original pie center to the slice center
            double dSlope = (double)(originalCenterY - r.midY())/(originalCenterX - r.midX());
            
            Rectangle deviceRect = w.getTopDevicePolygon( true ).getBounds();
            
            // When checkWedgeBounds returns true, the viewport is set from r again and the wedge
            // is rebuilt with the same angles.
            if( m_painter.checkWedgeBounds(dSlope, deviceRect, r) == true )
            {
                piePlotInfo3D.setViewPort( dc, r);
             
                w.set(
                        dc,
                        minPt.x, maxPt.x, 
                        minPt.y, maxPt.y, 
                        minPt.z, maxPt.z, 
                        startAngle, 
                        relAngle, 
                        heightMultiplier, 
                        detail);
            }
        }
    }
    
    
    /**
     * Convenience form with no cut-out and with translation and detail enabled.
     */
    void wedge( DC dc, Wedge w, double startAngle, double relAngle, int explosion, int iSepPieSliceEx, float heightMultiplier, int detail, int iMaxEx )
    {
        wedge( dc, w, startAngle, relAngle, explosion, iSepPieSliceEx, 0, true, true, heightMultiplier, detail, iMaxEx );
    }
    
    /**
     * Each viewable facet gets a view distance computed from its facet index before it joins the
     * plot's draw order.
     */
    private void calculateViewDistanceAndAddToDisplayOrder(Wedge drawable, PlotInfo plotInfo, DC dc)
    {
        for (int i = 0; i < drawable.getFacetCount(); i++)
        {
            WedgeFacet bf = drawable.getWedgeFacet(i);

            // only viewable facets are added
            if (!bf.isViewable())
                continue;

            bf.calculateViewDistance(dc, i);

            plotInfo.addToDrawOrder(bf);
        }
    }

    /**
     * Measures the pie's on-screen diameter by projecting two opposite rim points of the circle at
     * height maxY. Points at 0 and 180 give the horizontal pixel span; points at -90 and 90 give
     * the vertical one.
     */
    private int computeAxisLength( DC dc, float minX, float maxX, float maxY, float minZ, float maxZ, boolean bWidth )
    {
        Point pt1 = null, pt2 = null;
        
        // The radius comes from the X extent alone; the Z span only sets the middle.
        final float radius = Math.abs(maxX - minX) / 2;
        final float middleX = (minX + maxX)/2;
        final float middleZ = (minZ + maxZ)/2;
        
        if( bWidth == true )
        {
            pt1 = dc.toDevice((float) (middleX + PolarInfo.getAdjacent(radius, 0)), maxY, (float) (middleZ + PolarInfo.getOpposite(radius, 0)));
            pt2 = dc.toDevice((float) (middleX + PolarInfo.getAdjacent(radius, 180)), maxY, (float) (middleZ + PolarInfo.getOpposite(radius, 180)));
            
            return Math.abs((int) pt1.x - (int) (pt2).x); // x range
        }
        else
        {
            pt1 = dc.toDevice((float) (middleX + PolarInfo.getAdjacent(radius, -90)), maxY, (float) (middleZ + PolarInfo.getOpposite(radius, -90)));
            pt2 = dc.toDevice((float) (middleX + PolarInfo.getAdjacent(radius, 90)), maxY, (float) (middleZ + PolarInfo.getOpposite(radius, 90)));
                
            return Math.abs((int) pt1.y - (int) pt2.y);
        }
    }
    
    private void computeCenter(DC dc, float minX, float maxX, float maxY, float minZ, float maxZ)
    {
        // should only be called directly when explosions are present,
        // otherwise use computeHeightCenterAndAxes
        
        Point center = dc.toDevice( (minX + maxX)/2, maxY, (minZ+ maxZ)/2);

        // The center is the projected middle of the pie's top face.
        m_delegate.m_centerX = (int) center.x;
        m_delegate.m_centerY = (int) center.y;
    }

    
    /**
     * Pie thickness in device pixels, from computeHeight.
     */
    int m_iHeight;
    /**
     * DC kept from layout so relayoutLabels can project label positions without being passed one.
     */
    private DC m_labelDC;


    private void computeHeight(com.f1j.chart.threed.paint.DC dc, float minY, float maxY)
    {
        // Projects minY and maxY at x=0, z=0 and takes the absolute vertical pixel difference.
        m_iHeight = Math.abs((int) dc.toDevice(0, maxY, 0).y - (int) dc.toDevice(0, minY, 0).y);
    }

    private void computeHeightCenterAndAxes(DC dc, float minX, float maxX, float minY, float maxY, float minZ, float maxZ)
    {
        computeCenter( dc, minX, maxX, maxY, minZ, maxZ );
        computeHeight(dc, minY, maxY);
        // Both axes are full diameters; wedge() halves them into radii.
        m_delegate.m_majorAxis = this.computeAxisLength(dc, minX, maxX, maxY, minZ, maxZ, true);
        m_delegate.m_minorAxis = this.computeAxisLength(dc, minX, maxX, maxY, minZ, maxZ, false);
    }
    
    /**
     * On a single tile a slice can always be dragged; otherwise only when the plot has no
     * explosion.
     */
    public boolean isDataPointSelectionDraggable()
    {
        if( this.getPiePlotInfoDelegate().isSingleTile() == true )
            return true;
        
        return this.getPlot().getExplosionForLayout() == 0;
    }
    
    public Draggable createSelectionDraggable( Mouser mouser, DataPointInfo dataPointInfo )
    {
        return new DragPieSlice( mouser, dataPointInfo );
    }
    
    public void getSelectionRgn(Rgn rgn)
    {
        // Adds the mid-slice selection region of every slice to rgn, last slice first.
        for (int i=getSize();i-->0;)
            SelectionInfo.getSelRgn4MidPieSlice( rgn, getDataPointPolygon( i ) );
    }
    
    public void getSelectionRgn4DataPoint( Rgn r, int index )
    {
        SelectionInfo.getSelRgn4PieSlice( r, getDataPointPolygon( index ) );
    }
}
