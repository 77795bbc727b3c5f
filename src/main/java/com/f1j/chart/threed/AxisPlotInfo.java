/*
 * Lays out and paints a three-dimensional axis plot: an X, Y and Z axis info, a floor, a side wall
 * and a back wall around a world box. init must run first; it reads the Threed settings, sets
 * lighting and the area-point buffer by chart type, and picks or rebuilds the X axis info to match
 * the first X axis's scale type. layoutElements then sizes the world box in layoutWorld and fits
 * the axes into the plot rectangle through repeated positionAxes passes driven by accumulated
 * insets. Every new world size flows through setWorldCoordinates into the wall placement and the
 * view transform. drawElements paints walls, grid and axis lines, then the ordered series
 * elements, then axes and labels on top.
 */
package com.f1j.chart.threed;

import com.f1j.chart.Axis;
import com.f1j.chart.Painter;
import com.f1j.chart.Plot;
import com.f1j.chart.PlotGroup;
import com.f1j.chart.SelectionInfo;
import com.f1j.chart.Series;
import com.f1j.chart.Threed;
import com.f1j.chart.threed.paint.Block;
import com.f1j.chart.threed.paint.DC;
import com.f1j.chart.threed.paint.Point;
import com.f1j.chart.threed.paint.Transform;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.util.Array;

public class AxisPlotInfo extends PlotInfo
{
    /**
     * Only the Y and Z axis infos are built here; m_infoX stays null until init creates one
     * matching the plot's first X axis, so init has to run before any layout or drawing call.
     */
    public AxisPlotInfo(Painter painter)
    {
        super(painter);

		// Y is a value axis, Z a series axis
		m_infoY = createAxisInfo((short) 1);
		m_infoZ = createAxisInfo((short) 3);

        // floor and walls
        m_wallFloor = new WallInfo(painter, (short) 20);
        // The side and back walls are built with the same argument and are both initialized from
        // the plot's walls in init; they differ only in where setWorldCube places them.
        m_wallSide = new WallInfo(painter, (short) 21);
        m_wallBack = new WallInfo(painter, (short) 21);

        // Reused by every positionAxes pass as the rectangle the axes are fitted into.
        m_internalRect = new Rectangle();
    }

    /**
     * Each axis info adds its own painted area to the exclusion rectangle after the base class has
     * added its own.
     */
    public void add2PlotPaintRect(Rectangle exclusionRect)
    {
        super.add2PlotPaintRect(exclusionRect);

        m_infoX.add2PlotPaintRect(exclusionRect);
        m_infoY.add2PlotPaintRect(exclusionRect);
        m_infoZ.add2PlotPaintRect(exclusionRect);
    }

    /**
     * Accepts chart types 0 to 4 and 13, and only while three-dimensional drawing is on.
     */
    public boolean checkType(short nType)
    {
        return (nType == 2 || nType == 4
            || nType == 0 || nType == 1
            || nType == 3
            || nType == 13) && do3Dimensional();
    }

    /**
     * Types 0 and 4 share the bar implementation; any other value reaches the default branch,
     * which returns null and trips the assertion when assertions are enabled.
     */
    public com.f1j.chart.SeriesInfo createSeriesInfo(short nType)
    {
        // create SeriesInfo of proper type
        SeriesInfo seriesInfo = null;

        switch (nType)
        {
            case 2:
                seriesInfo = new AreaSeriesInfo(m_painter);
                break;

            case 0:
            case 4:
                seriesInfo = new BarSeriesInfo(m_painter);
                break;

            case 1:
                seriesInfo = new LineSeriesInfo(m_painter);
                break;

            case 3:
                seriesInfo = new StepSeriesInfo(m_painter);
                break;

            default:
                assert false;
                break;
    	}

        return seriesInfo;
    }

    /**
     * Null unless init ran with chart type 1, 2 or 3.
     */
    AreaPoints getAreaPoints()
    {
        return m_areaPoints;
    }

    private AxisSeriesInfo getAxisSeriesInfo(int nSeries)
    {
        return (AxisSeriesInfo)m_seriesInfos.getObject(nSeries);
    }

    /**
     * The series is ignored: one X axis info serves all series, and the Z accessor below works the
     * same way.
     */
    AxisInfo getXAxisInfo4Series(Series series)
    {
        return m_infoX;
    }

    AxisInfo getYAxisInfo()
    {
        return m_infoY;
    }

    /**
     * Only one Y axis info exists, so the assertion requires every series to use the first Y axis.
     */
    AxisInfo getYAxisInfo4Series(Series series)
    {
        assert (series.getYAxisIndex() == 0);
        return m_infoY;
    }

    AxisInfo getZAxisInfo4Series(Series series)
    {
        return m_infoZ;
    }

    /**
     * The Y axis maps to the side wall and the X and Z axes to the floor; getSecondaryWall maps Z
     * to the side wall and X and Y to the back wall.
     */
    WallInfo getPrimaryWall(AxisInfo axisInfo)
    {
        return isYInfo(axisInfo) ? m_wallSide : m_wallFloor;
    }

    WallInfo getSecondaryWall(AxisInfo axisInfo)
    {
        return isZInfo(axisInfo) ? m_wallSide : m_wallBack;
    }

    /**
     * The three title infos write into the same Rect, so it collects the room needed by all axis
     * titles together.
     */
    private void getAxisTitleInsets(com.f1j.impl.drawing.paint.DC dc, Rect insets)
    {
        m_infoX.m_titleInfo.getInsets(dc, insets);
        m_infoY.m_titleInfo.getInsets(dc, insets);
        m_infoZ.m_titleInfo.getInsets(dc, insets);
    }

    /**
     * Wall fills go first so the grid and axis lines lie on them; wall outlines follow the lines.
     * The ordered elements are drawn over the walls, and axes, ticks and labels come last so the
     * series never cover them.
     */
    protected void drawElements(DC dc, SelectionInfo selectionInfo)
    {
        // NOTE: floor and walls are drawn before the ordered elements

        drawWallsAndFloor(dc, selectionInfo, true);
        drawAxisGrid(dc, selectionInfo);
        drawAxisLines(dc, selectionInfo, true);
        drawAxisLines(dc, selectionInfo, false);
        drawWallsAndFloor(dc, selectionInfo, false);

        drawOrderedElements(dc, selectionInfo);

		drawAxisAndTicks(dc, selectionInfo);
		drawAxisLabels(dc, selectionInfo);
    }

    /**
     * In vertical layout the floor is judged by its top facet; in horizontal layout the world is
     * turned, so its right facet faces the viewer instead.
     */
    boolean isFloorViewable()
    {
        return (m_bVertical ? m_wallFloor.getTopFacet() : m_wallFloor.getRightFacet()).isViewable();
    }

    boolean isLabelsSwitched(AxisInfo axisInfo)
    {
        return isTickSwitched(axisInfo);
    }

    /**
     * Only a vertical Y axis can switch, in the even rotation quadrants 2, 4, 6 and 8; quadrant 4
     * gives true, quadrant 3 gives false. The X and Z axes and a non-vertical Y axis give false,
     * and a non-vertical Y axis is asserted to be in quadrant 1.
     */
    boolean isTickSwitched(AxisInfo axisInfo)
    {
        if (isXInfo(axisInfo))
            return false;

        if (isYInfo(axisInfo))
        {
        	if (axisInfo.m_bVertical)
        	{
        	    short nQuadrant = getRotationQuadrant(true);

	        	return nQuadrant == 2 || nQuadrant == 4 || nQuadrant == 6
	        		|| nQuadrant == 8;
        	}

        	assert (getRotationQuadrant(true) == 1);
        }

        return false;
    }

    protected void layoutElements(DC dc)
    {
        // The world box must exist before the axes are positioned inside it, and the axes must be
        // laid out before the series, whose Z slots come from the Z axis divisions.
        layoutWorld(dc);
        layoutAxes(dc);
        layoutSeries(dc);

        com.f1j.impl.drawing.paint.DC dc2 = dc.getDC2();

        m_infoX.layout(dc2);
        m_infoY.layout(dc2);
        m_infoZ.layout(dc2);

		// The X title goes in one list and the Y and Z titles in the other; the painter checks the
		// two lists against each other, and both global arrays are released together afterwards.
		if (m_painter.isAdjustTextIntersect())
		{
			Array xTitles = m_painter.getGlobalArray();
			Array yTitles = m_painter.getGlobalArray();

			if (m_infoX.m_titleInfo.isVisible())
				xTitles.add(m_infoX.m_titleInfo);
			if (m_infoY.m_titleInfo.isVisible())
				yTitles.add(m_infoY.m_titleInfo);
			if (m_infoZ.m_titleInfo.isVisible())
				yTitles.add(m_infoZ.m_titleInfo);

			m_painter.checkAxisTitleIntersection(dc2, xTitles, yTitles);
	        m_painter.releaseGlobalArrays(2);
		}
    }

    /**
     * Compares identity, which works because each axis has exactly one info object owned by this
     * plot.
     */
    boolean isXInfo(AxisInfo axisInfo)
    {
    	return axisInfo == m_infoX;
    }

    private boolean isYInfo(AxisInfo axisInfo)
    {
    	return axisInfo == m_infoY;
    }

    boolean isZInfo(AxisInfo axisInfo)
    {
    	return axisInfo == m_infoZ;
    }

    /**
     * wallV lies in the plane y = worldMin.y, and wallH in the plane x = fX. In vertical layout
     * wallV is the floor and wallH the side wall; in horizontal layout the two swap. Example:
     * quadrant 5 puts the side wall at worldMax.x and the back wall at worldMax.z, while quadrant
     * 2 puts them at worldMin.x and worldMin.z.
     */
    protected void setWorldCube(DC dc)
    {
    	super.setWorldCube(dc);

        Point worldMin = getWorldMin();
        Point worldMax = getWorldMax();

        WallInfo wallH;
        WallInfo wallV;

        if (m_bVertical)
        {
        	wallH = m_wallSide;
        	wallV = m_wallFloor;
        }
        else
        {
        	wallH = m_wallFloor;
        	wallV = m_wallSide;
        }

    	wallV.set(dc, worldMin.x, worldMax.x, worldMin.y, worldMin.y, worldMin.z, worldMax.z);

        float fX = getRotationQuadrant(true) > 4 ? worldMax.x : worldMin.x;

        wallH.set(dc, fX, fX, worldMin.y, worldMax.y, worldMin.z, worldMax.z);

        float fZ = (getRotationQuadrant(true) >= 3)
            && (getRotationQuadrant(true) <= 6) ? worldMax.z : worldMin.z;

        m_wallBack.set(dc, worldMin.x, worldMax.x, worldMin.y, worldMax.y, fZ, fZ);
    }

    /**
     * positionAxes calls this override on every pass, so the walls always match the latest
     * viewport.
     */
    void setViewPort(DC dc, Rectangle rect)
    {
        super.setViewPort(dc, rect);

        // Walls and floor need to be made device based again after each viewport setting
        m_wallFloor.toDevice(dc);
        m_wallSide.toDevice(dc);
        m_wallBack.toDevice(dc);
    }

    /**
     * Releases the buffer for chart types that do not use it; initAreaPoints creates it lazily and
     * keeps it across later init calls.
     */
    private void clearAreaPoints()
    {
        if (m_areaPoints != null)
        {
            m_areaPoints.clear();
            m_areaPoints = null;
        }
    }

    /**
     * Scale types 0 and 2 both give a category axis; an unknown type returns null and trips the
     * assertion when assertions are enabled.
     */
    private AxisInfo createAxisInfo(short nScaleType)
    {
        AxisInfo axisInfo = null;

        switch (nScaleType)
        {
            case 0:
            case 2:
                axisInfo = new CategoryAxisInfo(this);
                break;

            case 1:
                axisInfo = new ValueAxisInfo(this);
                break;

            case 3:
                axisInfo = new SeriesAxisInfo(this);
                break;

			default:
				assert false;
				break;
        }

        return axisInfo;
    }

	private void drawAxisAndTicks(DC dc, SelectionInfo selectionInfo)
	{
		com.f1j.impl.drawing.paint.DC dc2 = dc.getDC2();

		m_infoX.drawAxis(dc2, selectionInfo);
		m_infoY.drawAxis(dc2, selectionInfo);
		m_infoZ.drawAxis(dc2, selectionInfo);
	}

	private void drawAxisGrid(DC dc, SelectionInfo selectionInfo)
	{
        com.f1j.impl.drawing.paint.DC dc2 = dc.getDC2();

		m_infoX.drawGrid(dc2, selectionInfo);
		m_infoY.drawGrid(dc2, selectionInfo);
		m_infoZ.drawGrid(dc2, selectionInfo);
	}

	private void drawAxisLabels(DC dc, SelectionInfo selectionInfo)
	{
        com.f1j.impl.drawing.paint.DC dc2 = dc.getDC2();

		m_infoX.drawLabels(dc2, selectionInfo);
		m_infoY.drawLabels(dc2, selectionInfo);
		m_infoZ.drawLabels(dc2, selectionInfo);
	}

	/**
	 * drawElements calls this once with true and once with false, so each axis draws its two sets
	 * of lines in two separate passes.
	 */
	private void drawAxisLines(DC dc, SelectionInfo selectionInfo, boolean bFront)
	{
        com.f1j.impl.drawing.paint.DC dc2 = dc.getDC2();

		m_infoX.drawAxisLines(dc2, selectionInfo, bFront);
		m_infoY.drawAxisLines(dc2, selectionInfo, bFront);
		m_infoZ.drawAxisLines(dc2, selectionInfo, bFront);
	}

    private void drawWallsAndFloor(DC dc, SelectionInfo selectionInfo, boolean bFill)
    {
        // don't paint walls/floor w/ lighting
        dc.setLight(null);

        // The floor is drawn only when its facing side is visible; the side and back walls are
        // drawn in every case.
        if (isFloorViewable())
        {
            if (bFill)
                m_wallFloor.drawFill(dc, selectionInfo);
            else
                m_wallFloor.drawPen(dc);
        }

        if (bFill)
        {
	        m_wallSide.drawFill(dc, selectionInfo);
    	    m_wallBack.drawFill(dc, selectionInfo);
        }
        else
        {
    	    m_wallSide.drawPen(dc);
	        m_wallBack.drawPen(dc);
        }

        // restore light
        dc.setLight(getLight());
    }

    private void initAreaPoints()
    {
        if (m_areaPoints == null)
            m_areaPoints = new AreaPoints();
    }

    /**
     * The insets of all axes accumulate in insetsY. The first positionAxes call, with null insets,
     * uses the full plot area so the Y and Z scales can measure their labels. In vertical layout
     * the X insets are compared with the Y and Z insets: with insetsX.left 30 and insetsY.left 20,
     * dLeft is 10, so the X insets are merged in and the X scale is rebuilt for the narrower area.
     * Titles are resized only when the final pass really moved the axes.
     */
    private void layoutAxes(DC dc)
    {
        com.f1j.impl.drawing.paint.DC dc2 = dc.getDC2();

        // step 1: use full potential drawing area
        // NOTE: ask Y and Z axis info of insets required for axis tick labels, axis labels,
        // gridlines on their respective axes and use result to initialize X axis info

        Rect insetsY = m_painter.getGlobalRect();

        positionAxes(dc, null);

        m_infoY.initScale(dc2);
        m_infoY.getInsets(dc2, insetsY);

        m_infoZ.initScale(dc2);
        m_infoZ.getInsets(dc2, insetsY);

        // position axes with the Y and Z insets
        positionAxes(dc, insetsY);

        // step 2: re-init segments with current insets in so ask X axis info for
        // insets

        m_infoX.initScale(dc2);

        // check left and right padding for "short" segments
        if (m_bVertical)
        {
            Rect insetsX = m_painter.getGlobalRect();

            m_infoX.getInsets(dc2, insetsX);

			int dLeft = Math.max(0, insetsX.left - insetsY.left);
            int dRight = Math.max(0, insetsX.right - insetsY.right);

            // Releases insetsX; insetsY is released once the last pass has used it.
            m_painter.releaseGlobalRect();

            // re-init segments with new insets if X needs more room on either side
            if (dLeft > 0 || dRight > 0)
            {
                m_infoX.getInsets(dc2, insetsY);
                positionAxes(dc, insetsY);
                m_infoX.initScale(dc2);
            }
        }

        // step 3: get insets for X axis info and re-position axes
        m_infoX.getInsets(dc2, insetsY);

        boolean bRepositioned = positionAxes(dc, insetsY);

        // size axis titles if the axes were repositioned
        if (bRepositioned)
            sizeAxisTitles(dc2);

        m_painter.releaseGlobalRect();

        // check for axis elements that collide w/ each other
        m_infoX.checkIntersection(dc);
        m_infoY.checkIntersection(dc);
        m_infoZ.checkIntersection(dc);
    }

    /**
     * oldAreaRect holds the previous area so a change can be detected. The area is reset to the
     * plot bounds, then shrunk by the title insets and the given insets. A null insets argument
     * marks the first pass, which always counts as repositioned. Otherwise the method returns true
     * only when the area changed.
     */
    private boolean positionAxes(DC dc, Rect insets)
    {
        Rectangle oldAreaRect = m_painter.getGlobalRectangle(m_internalRect);

        m_internalRect.setBounds(this);

        boolean bPass = insets == null;

        if (!bPass)
        {
            Rect axisTitleInsets = m_painter.getGlobalRect();

            getAxisTitleInsets(dc.getDC2(), axisTitleInsets);

            m_internalRect.inset(axisTitleInsets);

            m_painter.releaseGlobalRect();

            m_internalRect.inset(insets);
        }

        boolean bPositioned = bPass || !oldAreaRect.equals(m_internalRect);

        if (bPositioned)
        {
        	setViewPort(dc, m_internalRect);

        	// Threed only option...
        	if (getThreed().doWorldFillPlot())
            {
            	// With world fill, up to three passes rescale the world x and y by the ratio of
            	// new to old area. Example: an old width of 400 and a new width of 360 give fX
            	// 0.9, so worldMax.x shrinks to 90 percent while z keeps its size. An empty
            	// viewport stops the loop early.
            	final int PASSES = 3;

            	for (int nPass = 0; nPass < PASSES && !viewPortIsEmpty(); ++nPass)
    	        {
                    calculateWorldBounds(oldAreaRect);

    	            float fX = (float)m_internalRect.width / (float)oldAreaRect.width;
    	            float fY = (float)m_internalRect.height / (float)oldAreaRect.height;
    	            Point worldMax = getWorldMax();

    	        	setWorldCoordinates(dc, worldMax.x * fX, worldMax.y * fY, worldMax.z);
    	        	setViewPort(dc, m_internalRect);
    	        }
            }

            // Once the viewport is final, each axis maps its segments into world coordinates.
            m_infoX.segment2World(dc, bPass);
            m_infoY.segment2World(dc, bPass);
            m_infoZ.segment2World(dc, bPass);
        }

        m_painter.releaseGlobalRectangle();

        return bPositioned;
    }

    /**
     * Computes the half-extents of the world box: x from nMajorBegin, y from nMajorEnd, z from
     * nCount, each divided by the larger of nMajorBegin and nCount so the largest is 0.5. Example:
     * a category scale with cross-between, not grouped, 10 divisions and 4 series gives nMajorEnd
     * (10+4)/2 = 7, so x = 0.5, y = 0.35 and z = 0.2.
     */
    private void layoutWorld(DC dc)
    {
        Threed threed = getThreed();
        PlotGroup plotGroup = getPrimaryPlotGroup();

		final boolean bGrouped = m_bClustered || plotGroup.doStack();
        final int nSize = getSize();
    	int nCount;
        int nMajorBegin;
        int nMajorEnd;

        if (getChart().isXValueScale())
        {
        	nMajorBegin = nMajorEnd = getChart().getMaxDataPointCount();
        	nCount = nSize;

        	// Clustered or stacked series share a single Z slot, so the depth counts as one.
        	if (bGrouped)
        		nCount = 1;
        	else
        		nMajorEnd = (nMajorBegin + nCount) / 2;
        }
        else
        {
			nMajorBegin = nMajorEnd = m_infoX.m_scale.getMajorDivisionsForLayout();
        	nCount = nSize;

            if (m_infoX.m_bCrossBetween)
            {
            	if (bGrouped)
            		nCount = 1;
            	else
                    nMajorEnd = (nMajorBegin + nCount) / 2;
            }
            else
            {
            	// Without cross-between, a grouped plot uses one division fewer, never below 1.
            	if (bGrouped)
            	{
            		nCount = 1;
	            	nMajorEnd = Math.max(nMajorBegin - 1, 1);
	            }
	            else
	            	nMajorEnd = Math.max((nMajorBegin + nCount - 1) / 2, 1);
            }
        }

        if (getChartType() == 13)
        	--nCount;

        int nMax = Math.max(nMajorBegin, nCount);

        float x = nMajorBegin * 0.5f / nMax;
        float y = nMajorEnd * 0.5f / nMax;
        float z = nCount * 0.5f / nMax;

        if (!threed.doWorldFillPlot())
        {
            // For clustered series z is scaled by (nCount + Z gap) / (nSize + X gap); with gaps of
            // 100 and 50 percent and 4 series this is 2 / 4.5, about 0.44.
            if (m_bClustered)
                z *= (nCount + threed.getZGapRatio() / 100f)
                	/ (nSize + plotGroup.getXGapRatio() / 100f);

            // Auto scaling stretches y by the plot's aspect ratio, taken as height over width in
            // vertical layout.
            if (threed.doAutoScaling())
                y *= (m_bVertical ? (float)height / (float)width : (float)width / (float)height);
            else
                y *= threed.getHeightRatio() / 100f;

            z *= threed.getDepthRatio() / 100f;
        }

        // In horizontal layout the category and value extents swap axes.
        if (!m_bVertical)
        {
        	float tmp = x;

        	x = y;
            y = tmp;
        }

        setWorldCoordinates(dc, x, y, z);
    }

    /**
     * The box is symmetric about the origin; walls and the transform are rebuilt because both are
     * derived from its bounds.
     */
    private void setWorldCoordinates(DC dc, float x, float y, float z)
    {
    	Block block = getWorld();

        block.setMin(-x, -y, -z);
        block.setMax(x, y, z);

		setWorldCube(dc);

		setTransform();
    }

	/**
	 * The eye is pulled back along z by (worldMax.x + worldMax.z) times 100 / distance, with the
	 * distance never taken below 1 to avoid dividing by zero. Example: distance 50 gives scale 2,
	 * and maxima 0.5 and 0.2 give an offset of -1.4.
	 */
	private void setTransform()
    {
        Threed threed = getThreed();
        Transform turn = getTransform();

        turn.clearModelStack();
        turn.calcRotationMatrix();

    	Point worldMin = getWorldMin();
		Point worldMax = getWorldMax();
        float f = worldMax.x + worldMax.z;
        float fScale = 100f / Math.max(threed.getDistance(), 1);

        turn.calcDistanceMatrix(0, 0, -(f * fScale));
        turn.frustum(worldMin, worldMax, fScale);
        turn.pushDistanceMatrix();
        turn.pushRotationMatrix();
    }

	private void sizeAxisTitles(com.f1j.impl.drawing.paint.DC dc)
	{
		m_infoX.m_titleInfo.preLayout(dc);
		m_infoY.m_titleInfo.preLayout(dc);
		m_infoZ.m_titleInfo.preLayout(dc);
	}

    public void init()
    {
        super.init();

        Threed threed = getThreed();

        // Read first because layoutWorld and AxisSeriesInfo.computeZCoordinates depend on it.
        m_bClustered = threed.doClustered();

        // setup the transformation matrices
        getTransform().init(threed.getRotation(), threed.getElevation(), threed.doUsePerspective(), m_bVertical, true);

        // init chart drawing information
        switch (getChartType())
        {
	        case 1:
		        m_bDrawOrderedElementsSecondary = false;
				getLight(). setLightSource(0, 0, 1.0f, 0.35f, 1);
	            initAreaPoints();
	            break;

	        case 2:
	        case 3:
	            m_bDrawOrderedElementsSecondary = getPrimaryPlotGroup().doStack();
	            getLight().setLightSource(0, 0, 0, 1, 1f);
	            initAreaPoints();
	            break;

	        default:
	            m_bDrawOrderedElementsSecondary = false;
	            getLight().setLightSource(0, 0, 0, 1, 1);
	            clearAreaPoints();
	            break;
        }

        // init the axis info objects, using the first X axis
        Plot plot = getPlot();
        Axis axisX = plot.getXAxis(0);

        // The existing X axis info is kept if it accepts the axis's scale type; otherwise a new
        // one is built for it.
        if (m_infoX == null || !m_infoX.checkType(axisX.getScaleType()))
			m_infoX = createAxisInfo(axisX.getScaleType());

        // init axes
		m_infoX.preInit(axisX);
		// Only the first Y and Z axes of the plot are used.
		m_infoY.preInit(plot.getYAxis(0));
		m_infoZ.preInit(plot.getZAxis(0));

        assert(getSize() > 0 && m_infoX.m_scale.getMajorDivisionsForLayout() > 0);

		m_wallFloor.init(plot.getFloor());
        m_wallSide.init(plot.getWalls());
        m_wallBack.init(plot.getWalls());

        // layout info
        m_infoX.init();
        m_infoY.init();
        m_infoZ.init();
    }

    public boolean isPaintable()
    {
        // checks if something is paintable in the plot
        return !viewPortIsEmpty();
    }

    /**
     * Package visible so that AxisSeriesInfo can decide whether series share one Z slot.
     */
    boolean	m_bClustered;

    private AxisInfo m_infoX;        // the X axis info object
    private AxisInfo m_infoY;        // the Y axis info object
    private AxisInfo m_infoZ;        // the Z axis info object

    private WallInfo m_wallFloor;    // represents the floor of the plot
    private WallInfo m_wallSide;     // represents the left and right walls of the
    						         // plot
    private WallInfo m_wallBack;     // represents the back walls of the plot

    private Rectangle m_internalRect;

	private AreaPoints m_areaPoints;
}
