/*
 * Lays out and draws error bars and trend lines for series plotted against x and y axes. init
 * keeps one TrendLineInfo per trend line and one ErrorBarInfo per plottable error bar of the
 * series, and drops each list once it becomes empty. The layout methods turn every value into
 * device points through the axes that the owning AxisPlotInfo assigns to the series, swapping
 * coordinates for horizontal plots. The draw methods paint the results inside a saved clip, so
 * init comes before layout and layout before drawing.
 */
package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.util.Array;

abstract class AxisSeriesInfo extends SeriesInfo{

    /**
     * Both lists stay null while the series has none; the count getters then return 0.
     */
    private Array m_trendLineInfos;	
    private Array m_errorBarInfos;
    	
	AxisSeriesInfo(Painter painter) {
		super(painter);
	}
	
	public int getLayoutIndexOfDataPointAtCategory(int category) {
		int c = getSize();
		// Walks down from index min(size, category+1)-1, returns the first point whose x equals
		// category and stops at the first smaller x, so it relies on x rising with index. For
		// example, category 3 checks index 3, then 2, and so on; the result is -1 when nothing
		// matches or there are no points.
		for (int i = Math.min(c, category + 1); i-- > 0;) {
			double x = getPointInfo(i).m_dataPoint.getPlotValue().getXValue();
			if (x == category)return i;
			if (x < category)break;			
		}
		return -1;
	}

	public void init(Series series) {
		super.init(series);  		
  		int trendLineCount = m_series.getTrendLineCount();		
		if (trendLineCount > 0) {
			if (m_trendLineInfos == null)m_trendLineInfos = new Array(TrendLineInfo.class);
			int c = getTrendLineInfoCount();
			// Only the slots from the old count up to the new one get new TrendLineInfo objects;
			// every slot is then re-bound to the series trend line with the same index.
			if(c != trendLineCount) {		// If the number of TrendLineInfos has changed,
				m_trendLineInfos.setSize(trendLineCount, true);
				for(int i = c; i < trendLineCount; i++) 
					m_trendLineInfos.setObject(i, new TrendLineInfo(this));
    		}
			for(int i = 0; i < trendLineCount; i++) 
				getTrendLineInfo(i).preInit(m_series.getTrendLine(i));
		}			
		else if(m_trendLineInfos != null) {		// no TrendLines, but had some previously...
		    // Dropping the list makes getTrendLineInfoCount report 0, so layout and drawing skip
		    // trend lines.
		    m_trendLineInfos.clear();
		    m_trendLineInfos = null;
		}
		
		// Error bars follow the same pattern but use only the series' plottable error bars.
		Array a = m_series.getPlottableErrorBars();
		int c = a.getSize();		
		if (c > 0) {
			if (m_errorBarInfos == null)
				m_errorBarInfos = new Array(ErrorBarInfo.class);
			int ci = getErrorBarInfoCount();
			if(ci != c) {		// If the number of ErrorBarInfos has changed,
				m_errorBarInfos.setSize(c, true);
				for(int i = ci; i < c; i++) 
					m_errorBarInfos.setObject(i, new ErrorBarInfo(this));
			}
			for (int i = 0; i < c; i++)			
				(getErrorBarInfo(i)).preInit((ErrorBar)a.getObject(i));		
		}
		else if(m_errorBarInfos != null) {		// no ErrorBar, but had some previously...
		    m_errorBarInfos.clear();
		    m_errorBarInfos = null;
		}
	 }
		
	void drawErrorBars(DC dc, SelectionInfo selection) {
		if (isPaintable()) {
			int c = getErrorBarInfoCount();
			if(c > 0) {
				// The clip is saved before the whole batch and restored after it, so the two calls
				// must stay paired around the loop.
				saveClip(dc);
			    for (int i = 0; i < c; i++)
				     getErrorBarInfo(i).draw(dc, selection);
				restoreClip(dc);
			}
		}
	}
	void drawTrendLines(DC dc, SelectionInfo selection) {
		if (isPaintable()) {
			int c = getTrendLineInfoCount();
			if(c > 0) {
				saveClip(dc);
			    for (int i = 0; i < c; i++)
				     getTrendLineInfo(i).draw(dc, selection);
				restoreClip(dc);
			}
		}
	}

	private AxisPlotInfo getAxisPlotInfo() {
		return (AxisPlotInfo)getPlotInfo();
	}

	private ErrorBarInfo getErrorBarInfo(int i) {
		return (ErrorBarInfo)m_errorBarInfos.getObject(i);
	}
	private int getErrorBarInfoCount() {
		return m_errorBarInfos != null ? m_errorBarInfos.getSize() : 0;
	}
	
	/**
	 * Overridable hook; by default it maps the value's x through the x axis and ignores the layout
	 * index.
	 */
	protected int getErrorBarXPosition(AxisInfo xAxisInfo, PlotValue value, int layoutIndex) {
		return xAxisInfo.getPointOfValue(value.getXValue(), false);
	}
	protected AxisInfo getXAxisInfo() {
		return getAxisPlotInfo().getXAxisInfo4Series(m_series);
	}
	protected AxisInfo getYAxisInfo() {
		return getAxisPlotInfo().getYAxisInfo4Series(m_series);
	}
	TrendLineInfo getTrendLineInfo(int i) {
		return (TrendLineInfo)m_trendLineInfos.getObject(i);
	}
	int getTrendLineInfoCount() {
		return m_trendLineInfos != null ? m_trendLineInfos.getSize() : 0;
	}
    
	void layoutErrorBars(DC dc) {
		if(isPaintable()) {
			int c = getErrorBarInfoCount();
			if(c > 0) {
				AxisPlotInfo apInfo = getAxisPlotInfo();
				AxisInfo xAxisInfo = apInfo.getXAxisInfo4Series(m_series);   		
				AxisInfo yAxisInfo = apInfo.getYAxisInfo4Series(m_series);
				boolean vertical = apInfo.m_bVertical;
				for (int i = 0; i < c; i++) {
					ErrorBarInfo errorBarInfo = getErrorBarInfo(i);
					ErrorBar errorBar = errorBarInfo.m_errorBar;
					boolean bXDirection = errorBar.isXDirection();
					boolean teeTop = errorBar.isTeeTop();
					// The tee size is halved in twips before conversion to device units, e.g. 100
					// twips becomes 50 twips and then device units.
					int teeTopHalf = (teeTop ? (dc.twips2DeviceX(errorBar.getTeeTopSize() / 2)) : 0);
					assert((!bXDirection || getChart().isXValueScale()));
					PlotValues plotValues = errorBar.getPlotValues();
					int numValues = plotValues.getValueCount();
					// Sized to the value count before any point is set.
					errorBarInfo.init(numValues);
					for(int j = 0; j < numValues; j++) {
						PlotValue value = plotValues.getValue(j);
						int x = getErrorBarXPosition(xAxisInfo, value, j);
						int y = yAxisInfo.getPointOfValue(value.getYValue(), false);
						// A Y-direction bar runs at a fixed x from the value's y to its extra
						// value, both mapped on the y axis; the tee is a perpendicular segment
						// 2×teeTopHalf long, centred on the extra end. Horizontal plots swap the
						// two coordinates of each point.
						if(!bXDirection) {// Y direction.
							int iExtra = yAxisInfo.getPointOfValue(value.getExtraValue(), false);
							if(vertical) {
								errorBarInfo.set(j, x, y, x, iExtra);
								if(teeTop)errorBarInfo.setTeeTop(j, x - teeTopHalf, iExtra, x + teeTopHalf, iExtra);
							}
							else {
								errorBarInfo.set(j, y, x, iExtra, x);
								if(teeTop)errorBarInfo.setTeeTop(j, iExtra, x - teeTopHalf, iExtra, x + teeTopHalf);
							}
						} 
						else {// X direction.
							// An X-direction bar runs at a fixed y from x to the extra value
							// mapped on the x axis.
							int iExtra = xAxisInfo.getPointOfValue(value.getExtraValue(), false);
							if(vertical) {
								errorBarInfo.set(j, x, y, iExtra, y);
								if(teeTop)errorBarInfo.setTeeTop(j, iExtra, y - teeTopHalf, iExtra, y + teeTopHalf);
							}
							else {
								errorBarInfo.set(j, y, x, y, iExtra);
								if(teeTop)errorBarInfo.setTeeTop(j, y - teeTopHalf, iExtra, y + teeTopHalf, iExtra);
							}
						}
					}
				}
			}
		}
 	} 	
				
	void layoutTrendLines(DC dc) {
		if(isPaintable()) {
			int c = getTrendLineInfoCount();
			if(c > 0) {
				AxisPlotInfo apInfo = getAxisPlotInfo();
				AxisInfo xAxisInfo = apInfo.getXAxisInfo4Series(m_series);   		
				AxisInfo yAxisInfo = apInfo.getYAxisInfo4Series(m_series);
				boolean vertical = apInfo.m_bVertical;
	 			// Points per x step are clamped to 2..20; trend lines that use a single x value
	 			// step by 1.
	 			int numxPts = com.f1j.math.Math.bound(2, xAxisInfo.getNumTrendLinePoints(), 20);
				for(int i = 0; i < c; i++) {
					TrendLineInfo trendLineInfo = getTrendLineInfo(i);
					TrendLine trendLine = trendLineInfo.m_trendLine;
					int stepSize = trendLine.usesMultipleXValues() ? numxPts : 1;
					PlotValues plotValues = trendLine.getPlotValues(stepSize);
					if(plotValues != null) {  // trendLine is Paintable.
						int numPts = plotValues.getValueCount();
						// n points give n-1 segments, and segment j-1 joins point j-1 to point j,
						// so 3 points give segments 0 and 1.
						trendLineInfo.init(numPts - 1, stepSize);
						int prevX = 0, prevY = 0;
						for(int j = 0; j < numPts; j++) {
							PlotValue value = plotValues.getValue(j);
							int x = xAxisInfo.getPointOfValue(value.getXValue(), false);
							int y = yAxisInfo.getPointOfValue(value.getYValue(), false);
							// Horizontal plots swap the device x and y.
							if(!vertical) {
								int xTemp = x;
								x = y;
								y = xTemp;
							}
							if(j > 0)trendLineInfo.set(j - 1, prevX, prevY, x, y);
							prevX = x;
							prevY = y;
						}
					}
					else trendLineInfo.init(0, 0);	// not paintable.
				}            			
			}
		}
	}    
}
