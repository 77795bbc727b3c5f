package com.f1j.chart;

import com.f1j.drawing.ClientAnchor;
import com.f1j.drawing.ClientPainter;
import com.f1j.drawing.ClientTextbox;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.LogicalDC;
import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.impl.paint.LRect;
import com.f1j.impl.paint.Pen;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Rgn;
import com.f1j.impl.paint.Size;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.util.Array;
import com.f1j.util.CharBuffer;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Mutable;
import com.f1j.util.ObjConst;

/**
 * Paints a chart and lays out its plot, title and legend.
 * <p>Lends out recycled points, rects, rectangles, sizes and arrays for
 * temporary use and saves and restores the selection around a paint.
 */
public class Painter extends LocationInfo implements ClientPainter<DC> 
{
	public boolean m_bAutoLayout;
	
	/**
	 * 18 twips in horizontal device units, at least 1.
	 */
	public int m_iX18;

	/**
	 * 18 twips in vertical device units, at least 1.
	 */
	public int m_iY18;

	/**
	 * 36 twips in horizontal device units, at least 1.
	 */
	public int m_iX36;

	/**
	 * 36 twips in vertical device units, at least 1.
	 */
	public int m_iY36;
	
	/**
	 * 72 twips in horizontal device units, at least 1; also the chart margin.
	 */
	public int m_iX72;

	/**
	 * 72 twips in vertical device units, at least 1; also the chart margin.
	 */
	public int m_iY72;

	/**
	 * 144 twips in horizontal device units, at least 1.
	 */
	public int m_iX144;

	/**
	 * 144 twips in vertical device units, at least 1.
	 */
	public int m_iY144;
	
	/**
	 * 360 twips in horizontal device units, at least 1.
	 */
	public int m_iX360;

	/**
	 * 360 twips in vertical device units, at least 1.
	 */
	public int m_iY360;
	
    boolean m_bNeedsLayout;
    boolean m_bPlotNeedsLayout;
    boolean m_bLegendNeedsLayout;
    boolean m_bLegendNeedsFinishLayout;
    boolean m_bPivotGraphNeedsLayout;
    boolean m_bTwipsValuesNeedInited;
	
	boolean m_bRestoreSelection;

	
	private View m_view;
	private Chart m_chart;
	private Plot m_plot;
	private Title m_title;
	private Legend m_legend;
	
	private PlotInfo m_plotInfo;
	private TitleInfo m_titleInfo;
	private LegendInfo m_legendInfo;
	private PivotGraphInfo m_pivotGraphInfo;
	private Rectangle m_clipRect;

	private FontManagerInfo g_fontManager;

	private MarkerPainter g_markerPainter;

	private FormatBuffer g_buffer;
	private Array g_points,
		g_rects,
		g_arrays,
		g_rectangles,
		g_sizes;
	private Selection g_selection;

	/**
     * Scale percentage of the chart. e.g., 50% or 200%. Default is 100%.
     */
	private int m_iScale;
	
	private int m_iLogPixelsX;
	private int m_iLogPixelsY;
	
	private int m_iLayoutResolutionX;
	private int m_iLayoutResolutionY;

	private int m_iOnePixelX, m_iOnePixelY;
	
	private int m_iGArrayIndex,
		m_iGPointIndex,
		m_iGRectIndex,				
		m_iGRectangleIndex,			
		m_iGSizeIndex;

	
	private boolean m_bDrawChart, m_bDrawLegend, m_bDrawPlot, m_bDrawTitle;

	/**
	 * Create a painter for a specific chart but no view.
	 * <p>
	 * @param chart the chart to paint
	 */
	public Painter(Chart chart)
	{
		this(chart, null);
	}

	public Painter(Chart chart, View view)
	{
		super(null);
		m_chart = chart; //first so init() works
		m_view = view;

		m_iScale = 100;
		// -1 means no layout resolution has been set.
		m_iLayoutResolutionY = -1;
		m_iLayoutResolutionX = -1;
		m_legendInfo = new LegendInfo(this);
		m_titleInfo = new TitleInfo(this);

		m_clipRect = new Rectangle();

		g_buffer = new FormatBuffer();
		g_points = new Array<Point>(Point.class);
		g_rects = new Array<Rect>(Rect.class);
		g_rectangles = new Array<Rectangle>(Rectangle.class);
		g_arrays = new Array<Array>(Array.class);
		g_sizes = new Array<Size>(Size.class);
		g_fontManager = new FontManagerInfo();

		init();

		// Everything starts out needing layout and twips values.
		invalidate();
		invalidateTwipsValues();
	}

	/**
	 * Draw the chart into the device context.
	 * @param dc device context
	 */
	public void draw(DC dc)
	{
		draw(dc, null);
	}

		/**
		* Format one parameter into a resource string.
		* <p>
		* @param id resource id
		* @param arg1 first string
		* @return formatted string
		*/
		public String formatRscString(int id, String arg1)
		{
			return formatRscString(id, arg1, null, null);
		}

		/**
		* Format two parameters into a resource string.
		* <p>
		* @param id resource id
		* @param arg1 first string
		* @param arg2 second string
		* @return formatted string
		*/
		public String formatRscString(int id, String arg1, String arg2)
		{
			return formatRscString(id, arg1, arg2, null);
		}

		
		/**
		 * Format three parameters into a resource string.
		 * <p>
		 * @param id resource id
		 * @param arg1 first string
		 * @param arg2 second string
		 * @param arg3 third string
		 * @return formatted string, or null without a view
		 */
		public String formatRscString(int id, String arg1, String arg2, String arg3)
		{
			if (m_view != null)
				return Resources.getResources(m_view.getGroup()).formatString(id, arg1, arg2, arg3);
			// Without a view, assertion-enabled runs fail here; otherwise null is returned.
			assert false;
			return null;
		}
		
	/**
	 * Get a recycled array with initial size of zero.
	 * <p>
	 * Call releaseGlobalArray when no longer needed.
	 */
	public Array getGlobalArray()
	{
		return getGlobalArray(0);
	}
	
	/**
	 * Get a recycled array with specified size.
	 * <p>
	 * Call releaseGlobalArray when no longer needed.
	 * 
	 * @param size desired size of array
	 */
	public Array getGlobalArray(int size)
	{
		// The index works as a stack pointer. At most three arrays may be out at once, and they
		// must be released by count in reverse order of borrowing. A released array is handed out
		// again, so no caller may keep one afterwards. The limit is checked only when assertions
		// are enabled.
		assert m_iGArrayIndex <= 2;
		if (m_iGArrayIndex >= g_arrays.getSize())
			g_arrays.add(new Array<Mutable>(Mutable.class));
		Array global = (Array)g_arrays.getObject(m_iGArrayIndex++);
		global.setSize(size, false);
		return global;
	}
	
	/**
	 * Get a recycled array holding the same objects as local.
	 * <p>
	 * Call releaseGlobalArray when no longer needed.
	 */
	public Array getGlobalArray(Array local)
	{
		int size = local.getSize();
		// Only references are copied; the elements are shared with local.
		Array global = getGlobalArray(size);
		for (int i = 0; i < size; i++)
			global.setObject(i, local.getObject(i));
		return global;
	}	

	/**
	 * Get a recycled point.
	 * <p>
	 * Call releaseGlobalPoint when no longer needed.
	 */
	public Point getGlobalPoint()
	{
		// At most six points may be borrowed at once; the release rules of getGlobalArray apply.
		assert m_iGPointIndex <= 5;
		if (m_iGPointIndex >= g_points.getSize())
			g_points.add(new Point());
		Point global = (Point)g_points.getObject(m_iGPointIndex++);
		global.set(0,0);
		return global;
	}
	
	/**
	 * Get a global recycled rect.
	 * <p>
	 * Call releaseGlobalRect when no longer needed.
	 */
	public Rect getGlobalRect()
	{
		// At most three rects may be borrowed at once.
		assert m_iGRectIndex <= 2;
		if (m_iGRectIndex >= g_rects.getSize())
			g_rects.add(new Rect());
		Rect global = (Rect)g_rects.getObject(m_iGRectIndex++);
		global.set(0,0,0,0);
		return global;
	}

	/**
	 * Get a global recycled Rectangle.
	 * <p>
	 * Call releaseGlobalRectangle when no longer needed.
	 */
	public Rectangle getGlobalRectangle()
	{
		// At most three Rectangles may be borrowed at once.
		assert m_iGRectangleIndex <= 2;
		if (m_iGRectangleIndex >= g_rectangles.getSize())
			g_rectangles.add(new Rectangle());
		Rectangle global = (Rectangle)g_rectangles.getObject(m_iGRectangleIndex++);
		global.setBounds(0,0,0,0);
		return global;
	}
		
	/**
	 * Get a global recycled Rectangle with the bounds of local.
	 * <p>
	 * Call releaseGlobalRectangle when no longer needed.
	 */
	public Rectangle getGlobalRectangle(Rectangle local)
	{
		Rectangle global = getGlobalRectangle();
		global.setBounds(local);
		return global;
	}		
	
	/**
	 * Get a global recycled Size.
	 * <p>
	 * Call releaseGlobalSize when no longer needed.
	 */
	public Size getGlobalSize()
	{
		// At most two Sizes may be borrowed at once.
		assert m_iGSizeIndex <= 1;
		if (m_iGSizeIndex >= g_sizes.getSize())
			g_sizes.add(new Size());
		Size global = (Size)g_sizes.getObject(m_iGSizeIndex++);
		global.set(0,0);
		return global;
	}

	/**
	 * Release a global array borrowed earlier.
	 */
	public void releaseGlobalArray()
	{
		releaseGlobalArrays(1);
	}

	/**
	 * Release a number of global arrays.
	 */
	public void releaseGlobalArrays(int num)
	{
		m_iGArrayIndex -= num;
		assert m_iGArrayIndex >= 0;		
	}
	
	public void releaseGlobalPoint()
	{
		releaseGlobalPoints(1);
	}
	
	public void releaseGlobalPoints(int num)
	{
		m_iGPointIndex -= num;
		assert m_iGPointIndex >= 0;		
	}

	/**
	 * Release a global recycled Rect.
	 */
	public void releaseGlobalRect()
	{
		releaseGlobalRects(1);
	}	

	/**
	 * Release a number of global recycled Rects.
	 */
	public void releaseGlobalRects(int num)
	{
		m_iGRectIndex -= num;
		assert m_iGRectIndex >= 0;		
	}

	public void releaseGlobalRectangle()
	{
		releaseGlobalRectangles(1);
	}
	
	public void releaseGlobalRectangles(int num)
	{
		m_iGRectangleIndex -= num;
		assert m_iGRectangleIndex >= 0;		
	}
	
	/**
	 * Release a global recycled Size.
	 */
	public void releaseGlobalSize()
	{
		releaseGlobalSizes(1);
	}	

	/**
	 * Release a number of global recycled Sizes.
	 */
	public void releaseGlobalSizes(int num)
	{
		m_iGSizeIndex -= num;
		assert m_iGSizeIndex >= 0;		
	}	

	/**
	 * Get the font manager.
	 * @return font manager info
	 */
	public FontManagerInfo getGlobalFontManager()
	{
		return g_fontManager;
	}
	
	/**
	 * Get the global marker painter, created on first use.
	 */
	public MarkerPainter getGlobalMarkerPainter()
	{
		if (g_markerPainter == null)
			g_markerPainter = new MarkerPainter();
		return g_markerPainter;
	}

	/**
	 * Get the global recycled format buffer, cleared.
	 * <p>
	 * @return a current Format Buffer
	 */
	public FormatBuffer getGlobalBuffer()
	{
		// Clearing on every call means a second caller empties text the first caller still holds.
		g_buffer.clear();
		return g_buffer;
	}	
	
	/**
	 * Get the global recycled Selection, created on first use and initialized on each call.
	 * @return the selection
	 */
	public Selection getGlobalSelection()
	{
		if (g_selection == null)
			g_selection = new Selection();

		// The single Selection is reinitialized on every call, so the one saved by
		// initRestoreSelection is lost if this is called again before restoreSelection.
		g_selection.init();
		return g_selection;
	}

	public void getInnerSize(Point p)
	{
		// marginsIn shrinks this painter's own bounds by the margin. Every call must be matched by
		// marginsOut before returning, or the bounds stay shrunk.
		marginsIn();
		p.x = width;
		p.y = height;
		marginsOut();
	}

	public void getInnerSizeFromPercent(Size pZoom)
	{
		Point cs = getGlobalPoint();
		getInnerSize(cs);
		// Example: an inner size of 800 by 600 with pZoom 50 by 25 gives 400 by 150.
		pZoom.cx = (cs.x * pZoom.cx) / 100;
		pZoom.cy = (cs.y * pZoom.cy) / 100;
		releaseGlobalPoint();
	}

	/**
	 * Get a string resource based on id.
	 * <p>
	 * @param id resource id
	 * @return the string, or null without a view
	 * @see Resources#getString
	 */
	public String getRscString(int id)
	{
		if (m_view != null)
		 	return Resources.getResources(m_view.getGroup()).getString(id);
		assert false;
		return null;
	}

	/**
	 * Get the scale for the chart.
	 * @return scale for markers and fonts
	 */
	public int getScale()
	{
		return m_iScale;
	}

	/**
	 * Does label need layout adjustment.
	 * <p>
	 * @return true when auto layout is on and text may not intersect
	 */
	public boolean isAdjustTextIntersect()
	{
		return m_bAutoLayout && !m_chart.getExtendedFeatures().isAllowTextIntersect();
	}
	
	public void selectFontForLayout(DC dc, Font font)
	{
		dc.setFont(font);
	}

	public void selectFontForLayout(DC dc, Font font, int height)
	{
		// The label's shared font is changed only long enough to select it; its height is then
		// restored.
		int iOldHeight = font.getHeightTwips();
		font.setHeightTwips(height);
		dc.setFont(font);
		font.setHeightTwips(iOldHeight);
	}
	
	public void selectFontForLayout(DC dc, Label label, int height)
	{
		selectFontForLayout(dc, label.getFont(), height);
	}
	
	public void selectFontForLayout(DC dc, Label label)
	{
		selectFontForLayout(dc, label.getFont());
	}
	
	/**
	 * Set special resolution for layout.
	 * <p>
	 * See Chart.setLayoutResolution.
	 * @param resX x resolution of device context
	 * @param resY y resolution of device context
	 * @see Chart#setLayoutResolution
	 */
	public void setLayoutResolution(int resX, int resY)
	{
		m_iLayoutResolutionX = resX;
		m_iLayoutResolutionY = resY;
	}
		
	/**
	 * Set the scale for the chart.
	 * @param scale for markers and fonts
	 */
	public void setScale(int scale)
	{
		m_iScale = scale;
		
		// Twips-derived values are recomputed from the DC before they are next needed.
		invalidateTwipsValues();
	}

	/**
	 * Add the chart to the image map of the DC.
	 * <p>
	 * <ol>
	 * <li>Sets root of map to chart type
	 * <li>Adds a chart element with the comment node and coordinates.
	 * <li>Sets the dc's image map to the chart element.
	 * </ol>
	 * @param dc device context
	 */
	@Override
	void add2ImageMap(DC dc)
	{
		com.f1j.impl.paint.ImageMapElement root = dc.getImageMap();
		root.setType(ImageMapElement.eChartMapElement);
		
		ImageMapElement e = new ImageMapElement(ImageMapElement.eChartElement);
		root.addChild(e);
		e.addCustomNode(m_chart.getExtendedFeatures().getCommentNode());
		e.setCoordinates(this);
		dc.setImageMap(e);
	}
	
	void checkAutoLayout()
	{
		m_bAutoLayout = m_chart.isAutoLayout() || m_chart.isForceAutoLayout();
	}

	public boolean checkBestFitBounds(Rectangle bounds)
	{
		marginsIn();
		
		boolean b = true;
		// Only the vertical extent is tested.
		if (bounds.y < y || bounds.bottom() > bottom())
		{
			b = false;
		}		
		
		marginsOut();
		return b;
	}

	void checkBounds(Rectangle bounds, boolean bNarrow, boolean bFullPage)
	{
		marginsIn();

		//-- horizontal
		if (bNarrow && bounds.width > width)
		{
			bounds.x = x;
			bounds.width = width;
		}
		else
		{
			if (bounds.right() > right())
			{
				bounds.x -= bounds.right() - right();
			}
			if (bounds.x < x)
			{
				bounds.x = x;
			}
		}
		
		//-- vertical, below the title unless the full area may be used
		int iTitleTwips = bFullPage ? y :
			(getTitleInfo().bottom() + m_iY72);
		// Example: inner y 72, height 1000, title bottom 200 and m_iY72 72 give iTitleTwips 272
		// and iBestTwips 800. Taller bounds become top 272, height 800.
		int iBestTwips = height - (iTitleTwips - y);
		if (bounds.height > iBestTwips)
		{
			bounds.y = iTitleTwips;
			bounds.height = iBestTwips;
		}
		else
		{
			if (bounds.bottom() > bottom())
			{
				bounds.y -= bounds.bottom() - bottom();
			}
			if (bounds.y < y)
			{
				bounds.y = y;
			}
		}

		marginsOut();
	}

	void checkEvent(ChartEvent event)
	{
		if (event.isInitPlotLayout())
			m_plotInfo.invalidateInit();
			
		// A chart layout covers plot and legend, so their flags are set separately only otherwise.
		// Repaints below follow the same rule.
		if (event.isLayoutChart())
		{
			if (isShowPivotFields())
				getView().invalidateOverlays();
			
			invalidate();
		}
		else
		{
			if (event.isLayoutPlot() || event.isLayoutSeries() || event.isLayoutDataPoint())
				invalidatePlotInfo();
				
			if (event.isLayoutLegend())
				invalidateLegendInfo();
		}
		
		if (event.isRepaintChart())
			m_bDrawChart = true;
		else 
		{
			if (event.isRepaintLegend())
				m_bDrawLegend = true;
			if (event.isRepaintPlot() || event.isRepaintSeries() || event.isRepaintDataPoint())
				m_bDrawPlot = true;
			if (event.isRepaintTitle())
				m_bDrawTitle = true;
		}
		// Runs for every event and needs a non-null view.
		m_view.updateGUILater(4);
	}

	void checkInvalidView()
	{
		if (Helpers.s_bDebugDrawFramework)
			actraceSimple("com.f1j.chart.Painter.checkInvalidView()");
		
		try
		{
			if (m_bDrawChart)
				m_view.invalidate();
			else
			{
				// One rectangle is refilled by each getPaintRect and handed on before the next
				// part reuses it.
				Rectangle r = getGlobalRectangle();
				if (m_bDrawLegend)
					m_view.invalidate(m_legendInfo.getPaintRect(r));
					
				if (m_bDrawPlot)
					m_view.invalidate(m_plotInfo.getPaintRect(r));
					
				if (m_bDrawTitle)
					m_view.invalidate(m_titleInfo.getPaintRect(r));
				releaseGlobalRectangle();
			}
		} finally
		{
			// The flags are cleared even if invalidating throws, so a failed request is not
			// repeated.
			m_bDrawTitle = false;
			m_bDrawPlot = false;
			m_bDrawLegend = false;
			m_bDrawChart = false;
		}
	}

	/**
	 * Lay out the chart if it needs layout.
	 * @param dc device context
	 */
	void checkLayout(DC dc)
	{
		if (m_bNeedsLayout)
		{
			layout(dc);
			// The flag is cleared only after layout returns, so a layout that throws is tried
			// again on the next paint.
			m_bNeedsLayout = false;
		}
	}
		
	void checkLayoutForForcedAuto(DC dc)
	{
		if (m_chart.isForceAutoLayout())
		{
			checkLayout(dc);
				
			m_plotInfo.checkLayout(dc);
			m_legendInfo.checkFinishLayout(dc);
			// After the one forced layout everything is invalidated and the force flag is cleared.
			// The next layout then takes m_bAutoLayout from isAutoLayout alone.
			invalidateAll();
			m_chart.setForceAutoLayout(false);
		}
	}
	
	void checkLayoutForClientPainter(View view)
	{
		// startPaint is called only when work is pending, and each successful startPaint is
		// matched by endPaint.
		if (isPivotGraphInfo() && isAnyLayoutNeeded() &&
			view.startPaint())
		{
			assert actraceSimple("chart.Painter.checkLayoutForClientPainter created DC");
			DC dc = view.m_dc;
			checkLayoutForForcedAuto(dc);
			checkLayout(dc);
					
			m_plotInfo.checkLayout(dc);
			m_legendInfo.checkFinishLayout(dc);
					
			m_pivotGraphInfo.checkLayout(dc);
				
			view.endPaint();
		}
		
		if (m_bTwipsValuesNeedInited &&
			view.startPaint())
		{
			assert actraceSimple("chart.Painter.checkLayoutForClientPainter created DC");
			initTwipsValues(view.m_dc);
			view.endPaint();
		}
	}

	/**
	 * Move axis titles off the legend, the title and each other.
	 * <p>
	 * <ol>
	 * <li>Each Y axis title is moved until it clears the legend and the title.
	 * <li>Y axis titles that overlap each other are fitted to their axes.
	 * <li>Each X axis title is moved until it clears the Y axis titles, the legend and the title.
	 * </ol>
	 * @param dc device context
	 * @param XAxisTitle X axis titles
	 * @param YAxisTitle Y axis titles
	 */
	public void checkAxisTitleIntersection(DC dc, Array XAxisTitle, Array YAxisTitle)
	{
		assert m_bAutoLayout;
		
		int cxAxisTitle = XAxisTitle.getSize();
		int cy = YAxisTitle.getSize();

		//-- 1: Y axis titles against legend and title
		for (int j = 0; j < cy; j++)
		{
			AxisTitleInfo yTitleInfo = (AxisTitleInfo)YAxisTitle.getObject(j);
			Point clearance = getGlobalPoint();
			// Repeats until the Y title clears legend and title, resetting the clearance after
			// each move.
			while (checkLegendTitleIntersection(yTitleInfo, clearance))
			{
				yTitleInfo.fitToOffset(dc, clearance);
				clearance.set(0,0);
			}
			releaseGlobalPoint();
		}
	
		//-- 2: Y axis titles against each other
		Array A = getGlobalArray();
		// Every Y title that overlaps another is collected once and then fitted back to its own
		// axis.
		for (int j = 0; j < cy; j++)
		{
			AxisTitleInfo yTitleInfo = (AxisTitleInfo)YAxisTitle.getObject(j);
			for (int k = 0; k < cy; k++)
			{
				AxisTitleInfo yTitleInfoT = (AxisTitleInfo)YAxisTitle.getObject(k);
				if (j != k && checkIntersection(yTitleInfo, yTitleInfoT, null))
				{
					if (A.find(yTitleInfo) == -1)
						A.add(yTitleInfo);
					if (A.find(yTitleInfoT) == -1)
						A.add(yTitleInfoT);
				}
			}
		}
		int cA = A.getSize();
		for (int i = 0; i < cA; i++)
		{
			AxisTitleInfo aA = (AxisTitleInfo)A.getObject(i);
			aA.fitToAxis(dc);
		}
		releaseGlobalArray();				

		//-- 3: X axis titles against Y axis titles, legend and title
		int i = 0;
		// i advances only once the title overlaps nothing. The loop ends only if fitToOffset
		// eventually clears every overlap.
		while (i < cxAxisTitle)
		{
			AxisTitleInfo xTitleInfo = (AxisTitleInfo)XAxisTitle.getObject(i);
			Point clearance = getGlobalPoint();
			boolean b = false;
			for (int j = 0; j < cy; j++)
			{
				AxisTitleInfo yTitleInfo = (AxisTitleInfo)YAxisTitle.getObject(j);
				b |= checkIntersection(xTitleInfo, yTitleInfo, clearance);
			}
			// The single | still runs the legend and title check when a Y title already overlaps,
			// so clearance covers every obstacle before the one move.
			if (b | checkLegendTitleIntersection(xTitleInfo, clearance))
			{
				xTitleInfo.fitToOffset(dc, clearance);
				clearance.set(0,0);
			}
			else i++;
			releaseGlobalPoint();
		}
	}
	
	private boolean checkIntersection(AxisTitleInfo xTitleInfo, Rectangle TitleInfo, Point clearance)
	{
		boolean b = false;
		Rectangle intersect = getGlobalRectangle();
		// The test runs on a copy so the title's own bounds stay as they are.
		intersect.copy(xTitleInfo);
		
		if (intersect.intersection(TitleInfo))
		{
			b = true;
			if (clearance != null)
			{
				//-- grow the clearance by the overlap in the direction the title can move
				if (xTitleInfo.m_axisInfo.m_bVerticalForTickLabels)
				{
					// Over several obstacles the clearance keeps the largest overlap, not the sum.
					clearance.y = Math.max(clearance.y, intersect.height);
				}
				else clearance.x = Math.max(clearance.x, intersect.width);
			}
		}
		releaseGlobalRectangle();
		return b;
	}
	
	private boolean checkLegendTitleIntersection(AxisTitleInfo xTitleInfo, Point clearance)
	{
		boolean b = false;
		if (m_legendInfo.isVisible())
			b |= checkIntersection(xTitleInfo, m_legendInfo, clearance);
		if (m_titleInfo.isVisible())
		{
			b |= checkIntersection(xTitleInfo, m_titleInfo, clearance);
		}
		return b;
	}

	/**
	 * Move bounds inside the margins along a line of the given slope.
	 * <p>
	 * When bounds were moved, offsetBounds is translated by the same amount.
	 * <p>
	 * @param slope slope of the line to move along
	 * @param bounds bounds to check
	 * @param offsetBounds rectangle to translate along with bounds
	 * @return true if moved
	 */
	public boolean checkWedgeBounds(double slope, Rectangle bounds, Rectangle offsetBounds)
	{
		int x = bounds.x, y = bounds.y;
		int actualX = x;
		int actualY = y;
		
		marginsIn();
		if (actualX < this.x)
		{
			// Example: x 50, inner x 72, y 100 and slope 0.5 give actualX 72 and actualY (int)(100
			// + 11 + .5) = 111.
			actualY = (int)(actualY - slope * (actualX - this.x) + .5);
			actualX = this.x;
		}
		else if (actualX + bounds.width > this.x + width)
		{
			actualY = (int)(actualY - slope *
				(actualX - (this.x + width - bounds.width))
				+ .5);
			actualX = this.x + width - bounds.width;
		}

		// The vertical pass runs after the horizontal one and may push x outside the margins
		// again; no second horizontal pass follows.
		if (actualY < this.y)
		{
			actualX = (int)(actualX - (actualY - this.y) / slope
				+ .5);
			actualY = this.y;
		}
		else if (actualY + bounds.height > this.y + height)
		{
			actualX = (int)(actualX
				- (actualY - (this.y + height - bounds.height)) / slope
				+ .5);
			actualY = this.y + height - bounds.height;
		}
		
		boolean b = (actualX != x) || (actualY != y);
		// Only offsetBounds is moved; bounds keep their original position.
		if (b)
			offsetBounds.translate(actualX - bounds.x, actualY - bounds.y);
		marginsOut();
		return b;
	}		
	
	/**
	 * Get the selected item if the current selection is of the given type.
	 * @param type selection type
	 * @return current item selected, or null
	 */
	Object checkSelectedItem(short type)
	{
		SelectionInfo selectionInfo = getSelectionInfo();
		return selectionInfo != null && selectionInfo.getCurSelectedType() == type ? selectionInfo.getCurSelectedItem() : null;
	}	

	static void checkSquareRect(Rectangle rect)
	{
		// The result is a centred square of the shorter side. Example: x 0, 200 by 100 becomes x
		// 50, 100 by 100.
		int iHeight = rect.height;
		if (rect.width > iHeight)
		{
			rect.x += (rect.width - iHeight) / 2;
			rect.height = iHeight;
			rect.width = iHeight;
		}
		else
		{
			rect.y += (rect.height - rect.width) / 2;
			rect.width = rect.height = rect.width;
		}
	}

	/**
	 * Does the rectangle intersect the current clip rectangle.
	 * <p>
	 * @param rect rectangle to check
	 * @return true if it intersects
	 */
	boolean clipIntersects(Rectangle rect)
	{
		return m_clipRect.intersects(rect);
	}

	void draw(DC dc, SelectionInfo selectionInfo)
	{
		int iOldScale = -1;
		short sOldAntialias = (short) -1;
		dc = getLogicalDC(dc);
		DC plotDC = dc;
		try
		{
			// Saving the selection also clears m_bRestoreSelection, so restoreSelection at the end
			// re-applies it only if init() replaced the PlotInfo during this paint.
			Selection selection = initRestoreSelection();
			short sChartDataStatus = m_chart.validateData();
			boolean bHasData = sChartDataStatus == 1;
			if (dc == null)
			{
				if (selectionInfo.isAPIMode())
				{
					// API mode clips to a 200000-unit square centred on the origin, so
					// clipIntersects accepts practically every element.
					m_clipRect.setBounds(-100000, -100000, 200000, 200000);
					if (selectionInfo.checkAPISelection(this))
						return;
				}
				else
				{
					// A chart without valid data has nothing to hit, so GUI hit testing stops
					// here.
					if (!bHasData)
						return;
					//-- hit test at a single point
					m_clipRect.setBounds(selectionInfo.m_x, selectionInfo.m_y, 1, 1);
					checkGUISelection(selectionInfo);
				}
			}
			else
			{
				iOldScale = dc.getScale();
				sOldAntialias = dc.getAntialiasing();
				dc.setScale(m_iScale);

				boolean bAntialias = m_chart.isAntialiasing();
				if (!bAntialias)
					dc.setAntialiasing((short) 0);
				else dc.setAntialiasing((short) 1);
				
				// Without valid data the message replaces the whole chart and nothing else is
				// drawn.
				if (!bHasData)
				{
					handleError(dc, getRscString(sChartDataStatus == 0 && m_chart.getExtendedFeatures().isShowNoDataLabel() ? 1073741854 : 1073741853));
					return;
				}
				
				m_clipRect.copy(dc.getClipBounds());

				checkLayoutForForcedAuto(dc);
				
				checkLayout(dc);
				drawBackDropFill(dc, this);
			}

			m_plotInfo.draw(dc, selectionInfo);
			m_titleInfo.draw(dc, selectionInfo);
			m_legendInfo.draw(dc, selectionInfo);
			if (isPivotGraphInfo())
				m_pivotGraphInfo.draw(dc, selectionInfo);

			if (dc != null)
				drawBackDropPen(dc, this);
			
			restoreSelection(selection);
		}
		catch (Throwable t)
		{
			// Any failure while painting shows the exception text in place of the chart. With a
			// null dc it is only logged, and only when assertions are enabled.
			assert logException(t);
			assert actrace("com.f1j.chart.Painter.draw() got exception: " + t);
			if (dc != null)			
				handleError(dc, t.toString());
			return;
		}
		finally
		{
			// -1 means the value was never read, as on the hit-test path with a null dc. Every
			// return inside try, including the no-data one, still passes through here.
			if (iOldScale != -1)
				plotDC.setScale(iOldScale);
			if (sOldAntialias != -1)
				plotDC.setAntialiasing(sOldAntialias);
			releaseLogicalDC();
		}
	}
	Rectangle getClipRect()
	{
		return m_clipRect;
	}
	@Override
	protected Location getModelLocation()
	{
		return m_chart.getLabel().getLocation();
	}
	/**
	 * The chart's label is its back drop.
	 * <p>
	 * @return back drop
	 */
	@Override
	protected BackDrop getBackDrop()
	{
		return getLabel();
	}

	/**
	 * Get the chart's label.
	 * <p>
	 * @return label
	 */
	@Override
	protected Label getLabel()
	{
		return m_chart.getLabel();
	}
	LegendInfo getLegendInfo()
	{
		return m_legendInfo;
	}	
	/**
	 * Get the plot information object.
	 * <p>
	 * @return PlotInfo
	 */
	PlotInfo getPlotInfo()
	{
		return m_plotInfo;
	}
	PivotGraphInfo getPivotGraphInfo()
	{
		return m_pivotGraphInfo;
	}
	TitleInfo getTitleInfo()
	{
		return m_titleInfo;
	}
	Chart getChart()
	{
		return m_chart;
	}
	Plot getPlot()
	{
		return m_plot;
	}
	PivotGraph getPivotGraph()
	{
		return m_chart.getPivotGraph();
	}
	Title getTitle()
	{
		return m_title;
	}
	Legend getLegend()
	{
		return m_legend;
	}	
	SelectionInfo getSelectionInfo()
	{
		return m_view != null ? m_view.getSelectionInfo() : null;
	}
	View getView()
	{
		assert m_view != null : "View=null";
		return m_view;
	}
	void init()
	{
		m_plot = m_chart.getPlot();
		m_title = m_chart.getTitle();
		m_legend = m_chart.getLegend();		

		short chartType = m_chart.getChartType();
		if (m_plotInfo == null || !m_plotInfo.checkType(chartType))
		{
			assert m_plotInfo == null || actraceSimple("com.f1j.chart.Painter.init() creating new PlotInfo object");
			// Replacing an existing PlotInfo makes draw re-apply the saved selection afterwards.
			if (m_plotInfo != null) m_bRestoreSelection = true;
			
			if (m_chart.usesAxes ())
			{
				if (m_plot.do3Dimensional())
				{
					try
					{
						// The 3D plot classes are loaded by name through reflection.
						m_plotInfo = createThreedPlot(Class.forName("com.f1j.chart.threed.AxisPlotInfo"), new Object[] {this});
					}
					catch (ClassNotFoundException e)
					{
						assert Debug.dumpDebugInfo(e, "Error loading class in chart painter");
					}
				}
				else
				{
					if (m_chart.usesAxesPolar())
						m_plotInfo = new RadarPlotInfo(this);
					else m_plotInfo = new AxisPlotInfo(this);
				}					
			}
			else if (m_plot.do3Dimensional())
			{
				try
				{
					m_plotInfo = createThreedPlot(Class.forName("com.f1j.chart.threed.PiePlotInfo"), new Object[] {this});
				}
				catch (ClassNotFoundException e)
				{
					assert Debug.dumpDebugInfo(e, "Error loading class in chart painter");
				}
			}
			else m_plotInfo = new PiePlotInfo(this);
		}
		// Pivot graph info exists only while pivot fields are shown.
		if (isShowPivotFields())
		{
			if (m_pivotGraphInfo == null)
				m_pivotGraphInfo = new PivotGraphInfo(this);
		}
		else m_pivotGraphInfo = null;
	}
	/**
	 * Save the current selection so it can be restored after a paint.
	 * <p>
	 * @return selection, or null without selection info
	 * @see Painter#restoreSelection
	 */
	Selection initRestoreSelection()
	{
		m_bRestoreSelection = false;
		SelectionInfo selectionInfo = getSelectionInfo();
		if (selectionInfo != null)
		{
			Selection selection = getGlobalSelection();
			selection.info2Selection(selectionInfo);
			return selection;
		}
		return null;
	}
	/**
	 * Restore the selection saved by initRestoreSelection when needed.
	 * <p>
	 * @param selection saved selection
	 * @see Painter#initRestoreSelection
	 */
	void restoreSelection(Selection selection)
	{
		if (m_bRestoreSelection)
		{
			if (selection != null)
			{
				try
				{
					selection.setRestoring(true);
					selection.selection2Info(getSelectionInfo());
				}
				catch (Throwable t)
				{
					// A failure while re-applying is only logged, and the flag is still cleared so
					// it is not retried.
					logExceptionAndAssert(t);
				}
			}
			m_bRestoreSelection = false;
		}
	}
	void initTwipsValues(DC dc)
	{
		if (m_bTwipsValuesNeedInited)
		{
			// Each value is at least 1 device unit, so margins and steps never collapse to zero.
			// At 48 pixels per inch, 18 twips is only 0.6 pixel.
			m_iX18 = Math.max(dc.twips2DeviceX(18), 1);
			m_iY18 = Math.max(dc.twips2DeviceY(18), 1);
			
			m_iX36 = Math.max(dc.twips2DeviceX(36), 1);
			m_iY36 = Math.max(dc.twips2DeviceY(36), 1);
			
			m_iX72 = Math.max(dc.twips2DeviceX(72), 1);
			m_iY72 = Math.max(dc.twips2DeviceY(72), 1);
			
			m_iX144 = Math.max(dc.twips2DeviceX(144), 1);
			m_iY144 = Math.max(dc.twips2DeviceY(144), 1);
			
			m_iX360 = Math.max(dc.twips2DeviceX(360), 1);
			m_iY360 = Math.max(dc.twips2DeviceY(360), 1);

			m_iOnePixelX = dc.draw2DeviceX(1);
			m_iOnePixelY = dc.draw2DeviceY(1);
			
			m_iLogPixelsX = dc.getLogPixelsX();
			m_iLogPixelsY = dc.getLogPixelsY();
			m_bTwipsValuesNeedInited = false;
		}
	}
	public final int getOnePixelX()
	{
		return m_iOnePixelX;
	}
	public final int getOnePixelY()
	{
		return m_iOnePixelY;
	}
	
	static void initRects(Array rects, int size)
	{
		int iCurrentSize = rects.getSize();
		if (iCurrentSize != size)
		{
			rects.setSize(size, true);
			for (int i = iCurrentSize; i < size; i++)
				rects.setObject(i, new Rectangle());
		}
	}
	
	void invalidate()
	{
		m_bNeedsLayout = true;
		m_bPivotGraphNeedsLayout = true;
		invalidatePlotInfo();
		invalidateLegendInfo();
	}
	public void invalidateAll()
	{
		getPlotInfo().invalidateInit();
		invalidateTwipsValues();
		invalidate();
	}
	void invalidateLegendInfo()
	{
		m_bLegendNeedsLayout = true;
		m_legendInfo.invalidateInit();		
	}
	void invalidatePlotInfo()
	{
		m_bPlotNeedsLayout = true;
	}
	void invalidateTwipsValues()
	{
		m_bTwipsValuesNeedInited = true;
	}
	
	boolean isPivotGraphInfo()
	{
		return m_pivotGraphInfo != null;
	}
	
	/**
	 * Lay out plot, title and legend, automatically or from the model.
	 * <p>
	 * @param dc device context
	 */
	void layout(DC dc)
	{
		// init comes first so m_plotInfo matches the current chart type. The twips values come
		// next because the layout steps use them.
		init();
		initTwipsValues(dc);
		
		checkAutoLayout();
		// Printing leaves the chart's stored twips dimensions unchanged.
		if (!dc.isPrinting())
		{
			m_chart.setTwipsDimensions(dc.device2TwipsX(width), dc.device2TwipsY(height));
		}

		// Auto layout places the parts in view space and writes plot and title back to the model.
		// Otherwise plot, title and legend are read from the model.
		if (m_bAutoLayout)
		{
			m_plotInfo.preLayoutAutoFirst(dc);
			if (m_titleInfo.isVisible())
			{
				m_titleInfo.layout(dc);
				// The plot moves down by the title height plus twice its default offset, less
				// m_iY144.
				m_plotInfo.moveY(m_titleInfo.height + m_titleInfo.m_iDefaultY * 2 - m_iY144);
				m_titleInfo.view2Model();
			}
			
			if (m_legendInfo.isVisible())
				m_legendInfo.checkLayout(dc);
			
			m_plotInfo.preLayoutAutoLast(dc);
			m_plotInfo.view2Model();
		}
		else
		{
			m_plotInfo.model2View();
			if (m_titleInfo.isVisible())
			{
				m_titleInfo.layout(dc);
				m_titleInfo.model2View();
			}		
			if (m_legendInfo.isVisible())
			{
				m_legendInfo.model2View();
				m_legendInfo.checkLayout(dc);
			}
		}
	}

	public void selectFontForPaint(DC dc, Label label, int height)
	{
		Font font = label.getFont();
		int iOldTwips = font.getHeightTwips();
		font.setHeightTwips(height);
		dc.setFont(font);
		dc.setTextColor(ColorImpl.createCompatiblePaletteColor(label.getFontColorIndex()));
		font.setHeightTwips(iOldTwips);
	}
	
	void selectFontForPaint(DC dc, Label label)
	{
		dc.setFont(label.getFont());
		dc.setTextColor(ColorImpl.createCompatiblePaletteColor(label.getFontColorIndex()));
	}
	
	/**
	 * Select the pen, or a pen of the given color and width when the pen is automatic.
	 * <p>
	 * @param dc device context
	 * @param pen pen to select
	 * @param color color of the automatic pen
	 * @param width width of the automatic pen
	 */
	void selectPen(DC dc, Pen pen, int color, int width)
	{
		if (pen.isAuto())
		{
			dc.setPen(1, width, color);
		}
		else dc.setPen(pen);
	}
	
	void sizeLabel(DC dc, Label label, Rectangle rect, CharBuffer zBuffer, int width, int height, int height2, boolean bUsePercent, boolean bLimitSize)
	{
		// Null or empty text sizes the rect to 0 by 0.
		if (zBuffer != null && zBuffer.getLength() > 0)
		{
			MFTextStyle textStyle = label.getTextStyle();
			ExtendedFeatures extendedFeatures = m_chart.getExtendedFeatures();
			
			if (extendedFeatures.isShowMissingTextIndicator())
			{
				textStyle.setEllipses(false);
			}

			// Automatic orientation is set to 0 on the label's own text style and stays that way.
			if (textStyle.isOrientationAuto())
			{
				textStyle.setOrientationValue(0);
			}

			// With bUsePercent, width and height are percentages of the inner chart size.
			if (bUsePercent)
			{
				Size size = getGlobalSize();
				size.cx = width;
				size.cy = height;
				getInnerSizeFromPercent(size);
				width = size.cx;
				height = size.cy;
				releaseGlobalSize();
			}

			long lFormat;
			switch (textStyle.getOrientationType())
			{
				case 0:
					lFormat = 32768L;
					break;
				case 1:
				case 2:
				case 3:
					lFormat = 8192L;
					break;
				// Other orientation types are never limited in size.
				default:
					lFormat = 8192L;
					bLimitSize = false;
					break;
			}

			boolean bCanWrapWords = textStyle.isOrientationRightAngle();
			// Text not at a right angle never wraps. Right-angle text gets word wrap only when the
			// label wraps automatically; otherwise its setting stays.
			if (!bCanWrapWords || label.isAutoWordWrap())
				textStyle.setWordWrap(bCanWrapWords);
				
			textStyle.setCharacterWrap(label.isAllowCharacterWrap() && textStyle.isWordWrap());
			textStyle.setTopLineAdjustment(bCanWrapWords);
			
			// A height2 of -1 keeps the label font's own height.
			if (height2 == -1)
			{
				selectFontForLayout(dc, label);
			}
			else selectFontForLayout(dc, label, height2);
			
			rect.width = width;
			rect.height = height;				
			dc.drawText(zBuffer, rect, textStyle, lFormat);
			// The first drawText updates rect with the text's size. When that exceeds the limit it
			// is clamped, and right-angle text is drawn again into the clamped size. Ellipses,
			// switched off before measuring, return only when text was cut.
			if (bLimitSize && (rect.width > width || rect.height > height))
			{
				rect.width = Math.min(rect.width, width);
				rect.height = Math.min(rect.height, height);
 				if (bCanWrapWords)
					dc.drawText(zBuffer, rect, textStyle, 67108864L);

				if (extendedFeatures.isShowMissingTextIndicator())
					textStyle.setEllipses(true);
			}
		}
		else
		{
			rect.height = rect.width = 0;
		}
	}

		static void translateAndFillRect(DC dc, Rectangle rect, boolean bOverlap)
	{
		translateAndFillRect(dc, rect.x, rect.y, rect.width, rect.height, bOverlap);
	}
	
	 /**
	  * Translate to the rect origin, fill the rect and translate back.
	  * <p>
	  * @param dc a device
	  * @param x device x origin point
	  * @param y device y origin point
	  * @param cx device width
	  * @param cy device height
	  * @param bOverlap extend the fill by one pixel to the lower right edge
	  */
	 static void translateAndFillRect(DC dc, int x, int y, int cx, int cy, boolean bOverlap)
	 {
		 dc.translate(x, y);
		 if (bOverlap)
		 {
			cx += dc.draw2DeviceX(1); //fill to lower right edge
			cy += dc.draw2DeviceY(1); //fill to lower right edge
		 }
		 dc.rectangle(0, 0, cx, cy);
		 dc.translate(-x, -y);
	}
	
	/**
	 * Translate to the smaller corner, fill a rounded rect between two corners and translate back.
	 * <p>
	 * @param dc device context
	 * @param x1 first corner x
	 * @param y1 first corner y
	 * @param x2 second corner x
	 * @param y2 second corner y
	 * @param cxRound width of the corner rounding
	 * @param cyRound height of the corner rounding
	 * @param bOverlap extend the fill by one unit to the lower right edge
	 */
	static void translateAndFillRect(DC dc, int x1, int y1, int x2, int y2,
		 int cxRound, int cyRound, boolean bOverlap)
	{
		int x = Math.min(x1, x2);
		int y = Math.min(y1, y2);
		dc.translate(x, y);
		if (bOverlap)
		{
			// The larger coordinate grows by 1 whichever corner holds it. Example: (10,10)-(4,20)
			// becomes (11,10)-(4,21).
			if (x2 >= x1)
				x2 += 1; //fill to lower right edge
			else x1 += 1;
			if (y2 >= y1)
				y2 += 1;
			else y1 += 1;
		}
		dc.rectangle(x1 - x, y1 - y, x2 - x, y2 - y,
			cxRound, cyRound);
		dc.translate(-x, -y);
	}

	static void translateAndFillPolygon(DC dc, Polygon poly)
	{
		Rectangle r = poly.getBounds();
		int x = r.x, y = r.y;
		dc.translate(x, y);
		// The polygon is shifted back afterwards, so the caller's polygon ends where it started.
		poly.translate(-x, -y);
		dc.polygon(poly);
		poly.translate(x, y);
		dc.translate(-x, -y);
	}

	static void fillPieSlice(DC dc, PieSlice slice)
	{
			Rectangle r = slice.m_rect;
			// The arc from s to s+a is passed as the mirrored arc from -(s+a) to -s. Example:
			// start 30 and sweep 60 pass start -90, sweep 60.
			dc.pieSlice(r.x, r.y,
				r.width, r.height,
				- (slice.m_dStartAngle + slice.m_dAngle), slice.m_dAngle);					
	}	
	int twips2LogPixelsX(int iPosX)
	{
		// An inch is 1440 twips, so 720 twips at 96 logical pixels per inch give 48. Multiplying
		// first keeps precision.
		return iPosX * m_iLogPixelsX / 1440;
	}
	int twips2LogPixelsY(int iPosY)
	{
		return iPosY * m_iLogPixelsY / 1440;
	}
	int logPixelsX2Twips(int LogPosX)
	{
		// m_iLogPixelsX stays 0 until initTwipsValues has run, so this must not be called earlier.
		return LogPosX * 1440 / m_iLogPixelsX;
	}
	int logPixelsY2Twips(int LogPosY)
	{
		return LogPosY * 1440 / m_iLogPixelsY;
	}
	

	/**
	 * Convert view coordinates to model coordinates of the client anchor.
	 * <p>
	 * Model coordinates run from 0 to 4000 across the inner size of the chart.
	 * <p>
	 * @param pca client anchor
	 * @param x top left x coordinate
	 * @param y top left y coordinate
	 * @param cx bottom right x coordinate
	 * @param cy bottom right y coordinate
	 */
	void view2ModelClientAnchor(ClientAnchorImpl pca, long x, long y, long cx, long cy)
	{
		assert x <= cx && y <= cy;
		
		Point p = getGlobalPoint();
		getInnerSize(p);
		int cxParent = p.x, cyParent = p.y;
		releaseGlobalPoint();
		// Adding half the divisor rounds to nearest; the inner size must not be zero. Example: x
		// 205, m_iX72 5 and inner width 800 give (800000 + 400) / 800 = 1000.
		pca.left = (((int)x - m_iX72) * 4000 + cxParent / 2) / cxParent;
		pca.top = (((int)y - m_iY72) * 4000 + cyParent / 2) / cyParent;
		pca.right = (((int)cx - m_iX72) * 4000 + cxParent / 2) / cxParent;
		pca.bottom = (((int)cy - m_iY72) * 4000 + cyParent / 2) / cyParent;
	}
	
	private PlotInfo createThreedPlot(Class chartClass, Object[] args)
	{
		try
		{
			return (PlotInfo)ObjConst.getInstance(chartClass, args);
		}
		catch (ClassNotFoundException e)
		{
			assert dumpException(e);
			assert false : "com.f1j.chart.Painter.createThreedPlot() got exception: " + e;
			return null;
		}
	}

	private LogicalDC m_logDC = null;
	private DC getLogicalDC(DC dc)
	{
		// The given dc is used directly without a view or a layout resolution, for default-info
		// DCs, and when the layout resolution equals an actual device resolution of 96 on either
		// axis.
		if (dc == null || m_view == null || !isLayoutResolution(dc) || dc.isDefaultInfo()) return dc;
		
		if (m_logDC == null)
		{
			m_logDC = new LogicalDC();
		}
		// The one LogicalDC is rewrapped around each dc and disposed at the end of draw.
		m_logDC.setDC(dc);
		m_logDC.setPixelRes(m_iLayoutResolutionX, m_iLayoutResolutionY);
		return m_logDC;
	}
	
	private boolean isLayoutResolution(DC dc)
	{
		return m_iLayoutResolutionX != -1 && m_iLayoutResolutionY != -1 &&
			!(m_iLayoutResolutionX == dc.getActualPixelsX() && dc.getActualPixelsX() == 96) &&
			!(m_iLayoutResolutionY == dc.getActualPixelsY() && dc.getActualPixelsY() == 96);
	}
	
	private void releaseLogicalDC()
	{
		if (m_logDC != null)
			m_logDC.dispose();
	}
	
	private void handleError(DC dc, String msg)
	{
		dc.setFill(UIColor.window);
		dc.rectangle(this);
		// This takes the shared format buffer, so the caller must not be holding it.
		FormatBuffer errBuf = getGlobalBuffer();
		errBuf.init(msg);
		Label label = getLabel();
		selectFontForPaint(dc, label);
		dc.drawText(errBuf, this, label.getTextStyle());
	}

	
	private boolean isAnyLayoutNeeded()
	{
		return m_bNeedsLayout || m_bPlotNeedsLayout || m_bLegendNeedsLayout || m_bLegendNeedsFinishLayout ||
			m_bPivotGraphNeedsLayout;
	}
	private boolean isShowPivotFields()
	{
		return m_view != null && m_view.getViewSource() != null && m_view.getViewSource().isDrawingClient() && m_chart.isPivotFieldsDisplayed();
	}


	private void marginsIn()
	{
		grow(-m_iX72, -m_iY72);
	}
	
	private void marginsOut()
	{
		grow(m_iX72, m_iY72);
	}
	
	@Override
	public void delete()
	{
		getView().getViewSource().deleteChart();
	}
	@Override
	public void getSelectionRgn(Rgn rgn)
	{
		SelectionInfo.getSelRgn4RectInside(rgn, this);
	}
	@Override
	public Format getSelectedFormat()
	{
		return m_chart.getFormat();
	}
	@Override
	public Object getSelectedItem()
	{
		return m_chart;
	}
	@Override
	public String getSelectedTip()
	{
		return getRscString(1073741833);
	}
	@Override
	public short getSelectedType()
	{
		return 1;
	}
	@Override
	public boolean isSelectionDraggable()
	{
		return false;
	}	
	@Override
	public void setSelectedFormat(Format fmt) throws F1Exception
	{
		m_chart.setFormat(fmt);
	}

	@Override
	public ClientAnchor getClientAnchor(ClientAnchor ca, long l, long t, long r, long b)
	{
		ClientAnchorImpl pca = ca == null ? new ClientAnchorImpl() : (ClientAnchorImpl)ca.clone(null);
		view2ModelClientAnchor(pca, l, t, r, b);
		assert actraceSimple("Painter.getClientAnchor rc=(" + l + "," + t + ")-(" + r + "," + b + ") ca=" + ca);
		return pca;
	}

	@Override
	public void paintTextbox(DC dc, ClientTextbox textbox, Rect rClient)
	{
	}

	@Override
	public ClientAnchor getClientAnchorForEditPaste(ClientAnchor ca)
	{
		return ca;
	}

	@Override
	public void getCurrentRect(LRect rCurrentInPixels)
	{
		rCurrentInPixels.set(0L,0L,0L,0L);
	}

	@Override
	public void getClientRect(Rect rcLocal)
	{
		marginsIn();
		rcLocal.set(this);
		marginsOut();
		
	}

	@Override
	public void getDrawingClipRect(Rect rc)
	{
		rc.set(this);
	}

	@Override
	public void getDocBounds(LRect rc)
	{
		marginsIn();
		rc.set(this);
		marginsOut();
	}

	@Override
	public void getDocBounds(Rect rc)
	{
		getClientRect(rc);
	}

	@Override
	public void getRect(ClientAnchor ca, LRect rc)
	{
		assert !m_bNeedsLayout;
		assert m_iX72 > 0 && m_iY72 > 0;
		
		ClientAnchorImpl pca = (ClientAnchorImpl)ca;
		
		if (pca.isModelCoordinates())
		{
			// Inverse of view2ModelClientAnchor. Example: left 1000, m_iX72 5 and inner width 800
			// give 5 + 802000 / 4000 = 205.
			Point p = getGlobalPoint();
			getInnerSize(p);
			int cxParent = p.x, cyParent = p.y;
			releaseGlobalPoint();
			//-- model coordinates run from 0 to 4000 across the inner size, offset by the margin
			rc.left = m_iX72 + (pca.left * cxParent + 2000) / 4000;
			rc.top = m_iY72 + (pca.top * cyParent + 2000) / 4000;
			rc.right = m_iX72 + (pca.right * cxParent + 2000) / 4000;
			rc.bottom = m_iY72 + (pca.bottom * cyParent + 2000) / 4000;
		}
		else
		{
			rc.left = pca.left;
			rc.top = pca.top;
			rc.right = pca.right;
			rc.bottom = pca.bottom;
		}
		assert actraceSimple("Painter.getRect rc=" + rc + " ca=" + ca);
	}

	@Override
	public boolean isInDrawingClient(int x, int y)
	{
		marginsIn();
		boolean b = contains(x,y);
		marginsOut();
		return b;
	}

	@Override
	public boolean isInView(ClientAnchor ca, int dx, double zoom)
	{
		return true;
	}

	@Override
	public int snapToGridX(int x)
	{
		return 0;
	}

	@Override
	public int snapToGridY(int y)
	{
		return 0;
	}
	
	@Override
	public void snapToGrid(Rect r)
	{
	}
}
