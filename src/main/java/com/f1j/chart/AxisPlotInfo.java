/*
 * Lays out and paints a two-dimensional chart whose plot is split into one or more axes areas,
 * each handled by an AxesInfo. init sizes the area list from the plot's Y axes: Y axis 1 never
 * gets an area of its own and becomes the Y2 of the first area instead. layout divides the plot
 * rectangle among the areas by each Y axis length ratio, then lays out series, error bars and
 * trend lines against them. drawElements paints everything in a fixed back-to-front order. The
 * per-series lookups further down depend on the area list that init builds.
 */
package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.util.Array;

class AxisPlotInfo extends PlotInfo{
	
	/**
	 * One AxesInfo per axes area; index 0 is the main area, and index i above 0 serves plot Y axis
	 * i+1.
	 */
	private Array m_axesInfos;

	AxisPlotInfo(Painter painter) {
		super(painter);		
    	m_axesInfos = new Array(AxesInfo.class);
	}

	public void add2PlotPaintRect(Rectangle paintRect){
    	super.add2PlotPaintRect(paintRect);    	
    	// The base plot extends the rectangle first, then every area widens the same rectangle,
    	// walking from the last area to the first.
    	int c = getAxesInfoCount();
    	while (c-- > 0)getAxesInfo(c).add2PlotPaintRect(paintRect);
	}
	
	/**
	 * Accepts types 0 to 5, 8 and 9, and only when the chart is not three-dimensional; any other
	 * type is rejected.
	 */
	public boolean checkType(short type) {
		switch(type) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 8:
		case 9:
			return !do3Dimensional();
		}
		return false;
	}
	
	/**
	 * Maps 0 and 4 to bars, 1 and 8 to lines, 2 to areas, 3 to steps and 9 to bubbles; any other
	 * type trips the assertion and, with assertions off, yields null.
	 */
	public SeriesInfo createSeriesInfo(short type) {
		switch(type) {
		case 0:
		case 4:
			return new BarSeriesInfo(m_painter);
		case 1:
		case 8:
			return new LineSeriesInfo(m_painter);
		case 2:
			return new AreaSeriesInfo(m_painter);
		case 3:
			return new StepSeriesInfo(m_painter);
		case 9:
			return new BubbleSeriesInfo(m_painter);
		default:
			assert(false);
		}
		return null;					
	}

    public void drawElements(DC dc, SelectionInfo selection) {
    	// For types 1, 8 and 9 (line and bubble series) axes and ticks are drawn before the
    	// series, so the series paint over them; for other types they are drawn after. Labels are
    	// drawn last so nothing covers them.
    	boolean bAxesPrimary = isAxisDrawnBeforeSeries();
    	drawBackDropAndGrid(dc, selection);
    	// Axis lines are drawn in two passes: the primary ones under the series and the rest on
    	// top of them.
    	drawAxisLines(dc, selection, true);
    	if (bAxesPrimary)drawAxisAndTicks(dc, selection);
    	drawSeriesLines(dc, selection);  	
    	drawSeries(dc, selection);
    	drawAxisLines(dc, selection, false);
    	if (!bAxesPrimary)drawAxisAndTicks(dc, selection);    	
    	drawErrorBars(dc, selection);
    	drawStockOptions(dc, selection);
    	drawMarkers(dc, selection);
    	drawTrendLines(dc, selection);
    	drawDataLabelLines(dc, selection);    	
		drawDataPointLabels(dc, selection);
		drawAxisLabels(dc, selection);
    }
    
	public void init() {    
    	super.init();
    	Plot plot = getPlot();
    	// Y axis 1 shares the main area as its Y2, so 1 Y axis gives 1 area, 2 give 1 and 3 give
    	// 2.
    	int y = plot.getYAxisCount();
    	if (y > 1) y--;    	
    	int c = getAxesInfoCount();
    	if (c != y) {		// If the number of AxisInfos has changed,
    		// Only the slots from the old count up to the new one get fresh AxesInfo objects.
    		m_axesInfos.setSize(y, true);
    		for (int i = c; i < y; ++i) 
    			m_axesInfos.setObject(i, new AxesInfo(m_painter));
    	}
    	// Area 0 binds Y axis 0 and area i binds Y axis i+1, skipping Y axis 1, which createY2
    	// attaches to the main area.
    	getMainAxesInfo().createY2(plot.getYAxisCount() > 1);
    	for (int i = 0; i < y; ++i) 
    		getAxesInfo(i).init(plot.getYAxis(i == 0 ? 0 : i + 1));
    }

   	public boolean isPaintable() {
		// True when at least one area is paintable; false when there are no areas.
		int c = getAxesInfoCount();
		for (int i = 0; i < c; ++i) {
			if (getAxesInfo(i).isPaintable())return true;			
		}
		return false;
	}
	
	public void layout(DC dc) {		
		// Axes and plot coordinates come first because series, error bars and trend lines map
		// their values through the axes; nothing more is laid out when no area is paintable.
		layoutAxes(dc);		    	
     	updatePlotCoordinates(dc);		
		if (isPaintable()) {
			layoutSeries(dc);
			layoutErrorBars(dc);
			layoutTrendLines(dc);
			int c = getAxesInfoCount();
			for (int i = 0; i < c; ++i)		
				getAxesInfo(i).layout(dc);
			if (m_painter.isAdjustTextIntersect()) {
				// Two arrays are borrowed from the painter and filled with each area's visible
				// titles (passing true, then false) to check them for overlap;
				// releaseGlobalArrays(2) returns both, so the gets and the release count must
				// match.
				Array x = m_painter.getGlobalArray();
				Array y = m_painter.getGlobalArray();
				for (int i = 0; i < c; ++i) {
					AxesInfo axes = getAxesInfo(i);			
					axes.addVisibleTitle(x, true);
					axes.addVisibleTitle(y, false);
				}
				m_painter.checkAxisTitleIntersection(dc, x, y);
				m_painter.releaseGlobalArrays(2);
			}
		}		
     }	
	
	public void preLayoutAutoLast(DC dc) {
		checkInit();
		// The borrowed rectangle collects every area's title insets; the plot is then shrunk by
		// that total before the rectangle is handed back.
		Rect r = m_painter.getGlobalRect();
		int c = getAxesInfoCount();
		for (int i = 0; i < c; ++i) {			
			getAxesInfo(i).getTitleInsets(dc, r);		
		}
		inset(r);
		m_painter.releaseGlobalRect();
	}
    
    protected void addChildren2ImageMap(DC dc) {
		int c = getAxesInfoCount();
		// Adds one axes-area element per area, carrying that area's rectangle and index, ahead of
		// the children the parent adds.
		for (int i = 0; i < c; i++) {
	 		Rectangle r = getAxesInfo(i).m_axesRect;			
 			com.f1j.impl.paint.ImageMapElement child = dc.getImageMap().addChild(ImageMapElement.eAxesAreaElement);
			child.setCoordinates(r);
			child.setIndexAttribute(i);
		}    		
     	super.addChildren2ImageMap(dc);    	
    }
    
    private AxesInfo getAxesInfo(int i) {
    	return (AxesInfo)m_axesInfos.getObject(i);
    }
    
    int getAxesInfoCount() {
    	return m_axesInfos.getSize();
    }
    
    int getAxesInfoIndex(AxesInfo axes) {
    	return m_axesInfos.find(axes);
    }
    
    private AxesInfo getAxesInfo4Series(Series series) {
    	int i = series.getYAxisIndex();
    	// Y axis indices 0 and 1 both map to the main area (1 is its Y2); index i from 2 upward
    	// maps to area i-1, e.g. Y axis 3 goes to area 2.
    	return i <= 1 ? getMainAxesInfo() : getAxesInfo(i - 1);
    }
    
    AxisSeriesInfo getAxisSeriesInfo(int index) {
    	return (AxisSeriesInfo)m_seriesInfos.getObject(index);
    }
    
    private AxesInfo getMainAxesInfo() {
    	return getAxesInfo(0);
    }
    
    Rectangle getPlotAreaAdjusted() {
    	// With a single area that area's rectangle is used; with several, the whole plot rectangle
    	// is used.
    	return getAxesInfoCount() == 1 ? getMainAxesInfo().m_axesRect : this;
    }
    
    Rectangle getPlotArea4Series(Series series) {
    	// A null series falls back to the main area.
    	AxesInfo axes = series == null ? getMainAxesInfo() 
    			                       : getAxesInfo4Series(series);
    	return axes.m_axesRect;
    }
    
    AxisInfo getXAxisInfo4Series(Series series) {
    	return getAxesInfo4Series(series).m_infoX;
    }

    AxisInfo getYAxisInfo4Series(Series series) {
    	AxesInfo axes = getAxesInfo4Series(series);
    	// Series on Y axis 1 use their area's Y2 axis; all other series use its Y axis.
    	return series.getYAxisIndex() == 1 ? axes.m_infoY2 : axes.m_infoY;
    }

    private void drawAxisAndTicks(DC dc, SelectionInfo selection) {
    	int c = getAxesInfoCount();
    	for (int i = 0; i < c; ++i)
    		getAxesInfo(i).drawAxisAndTicks(dc, selection);    		
    }   
    
    private void drawAxisLabels(DC dc, SelectionInfo selection) {
    	int c = getAxesInfoCount();
    	for (int i = 0; i < c; ++i)		
    		getAxesInfo(i).drawAxisLabels(dc, selection);    		
    }   
    
    private void drawAxisLines(DC dc, SelectionInfo selection, boolean primary) {
    	int c = getAxesInfoCount();
    	for (int i = 0; i < c; ++i)
    		getAxesInfo(i).drawAxisLines(dc, selection, primary);    		
    }

    private void drawBackDropAndGrid(DC dc, SelectionInfo selection) {
    	int c = getAxesInfoCount();
    	for (int i = 0; i < c; ++i)
    		getAxesInfo(i).drawBackDropAndGrid(dc, selection);    		
    }
    
    private void drawErrorBars(DC dc, SelectionInfo selection) {
    	// Iterates the series infos, casting each one to AxisSeriesInfo.
    	int c = getSize();
    	for (int i = 0; i < c; ++i) {
      		getAxisSeriesInfo(i).drawErrorBars(dc, selection);
    	}
    }
    
    private void drawStockOptions(DC dc, SelectionInfo selection) {
    	int c = getAxesInfoCount();
    	for (int i = 0; i < c; ++i)		
    		getAxesInfo(i).drawStockOptions(dc, selection);    		
    }
    
    
    private void drawTrendLines(DC dc, SelectionInfo selection) {
    	int c = getSize();
    	for (int i = 0; i < c; ++i) {
      		getAxisSeriesInfo(i).drawTrendLines(dc, selection);
    	}
    }
    
    private boolean isAxisDrawnBeforeSeries() {
    	short t = getChartType();
    	return t == 1 || t == 8 ||
    		   t == 9;    			
    }
    
    private void layoutAxes(DC dc) {
    	// rt sums the layout length ratios of every Y axis except Y2.
    	int rt = getYAxesRatioTotal();
    	int axesInfoCount = getAxesInfoCount();
    	Point ptOrigin = m_painter.getGlobalPoint();
    	// These read the fields x and y, because the locals with the same names are declared only
    	// below.
    	ptOrigin.x = m_bVertical ? x : y; 
    	ptOrigin.y = m_bVertical ? right() : bottom();
   	
 		int x, y;
    	// Vertical plots stack the areas from the top edge downward; otherwise the areas are
    	// placed right to left, starting at the right edge.
    	if (m_bVertical) {
   			x = this.x;
   			y = this.y;
   		}
    	else {
   			x = right();
   			y = this.y;
   		}
    	for (int i = 0; i < axesInfoCount; ++i) {		
    		AxesInfo ai = getAxesInfo(i);
    		int r = ai.m_infoY.m_axis.getLengthRatioForLayout();
    		if (m_bVertical) {
    			// Each area's share is rounded to the nearest unit: with height 300 and ratios 1
    			// and 2 (rt 3), this gives (300+1)/3 = 100 and (600+1)/3 = 200.
    			int l = (r * height + rt/2) / rt;    			
    			ai.setBounds(this.x, y, width, l);
    			y += l;    	        		 
    		}
    		else {
    			int l = (r * width + rt/2) / rt;
    			x -= l;
    			ai.setBounds(x, this.y, l, height);    			    			    		    		
    		}
    		ai.layoutAxesPrimary(dc, ptOrigin);
    	}
    	
    	// Secondary layout runs in its own pass, only after every area has its bounds and primary
    	// layout, and all areas share the same origin point.
    	for (int i = 0; i < axesInfoCount; ++i)
    		getAxesInfo(i).layoutAxesSecondary(dc, ptOrigin);
    	
    	m_painter.releaseGlobalPoint();
    }  
        
    private void layoutErrorBars(DC dc) {
    	int c = getSize();
    	for (int i = 0; i < c; ++i) {
       		getAxisSeriesInfo(i).layoutErrorBars(dc);
    	}	       
    }    	   
        
    private void layoutTrendLines(DC dc) {
    	int c = getSize();
    	for (int i = 0; i < c; ++i) {
       		getAxisSeriesInfo(i).layoutTrendLines(dc);
    	}
    }    	      
        
    private int getYAxesRatioTotal() {
    	Plot plot = getPlot();
    	int c = plot.getYAxisCount();
    	int rt = 0;
    	while (c-- > 0) if (c != 1) rt += plot.getYAxis(c).getLengthRatioForLayout();
    	return rt;
    }
}
