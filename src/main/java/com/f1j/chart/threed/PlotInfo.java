/*
 * Lays out and draws a 3-D plot through one internal 3-D DC, which wraps the caller's 2-D DC only
 * between initDC and releaseDC. Layout clears the draw-order list, attaches the light and lets the
 * subclass's layoutElements add elements through addToDrawOrder, which keeps them sorted from the
 * farthest view distance to the nearest. Drawing passes the same DC to the subclass's
 * drawElements, whose drawOrderedElements either paints that list back to front or, for selection,
 * finds the frontmost element under the point and offers it to each paintable series. setViewPort
 * shrinks and shifts the viewport until the projected world cube fits the given bounds.
 */
package com.f1j.chart.threed;

import com.f1j.chart.Painter;
import com.f1j.chart.SelectionInfo;
import com.f1j.chart.Threed;
import com.f1j.chart.threed.paint.Block;
import com.f1j.chart.threed.paint.Cube;
import com.f1j.chart.threed.paint.DC;
import com.f1j.chart.threed.paint.DrawOrderElement;
import com.f1j.chart.threed.paint.Light;
import com.f1j.chart.threed.paint.Point;
import com.f1j.chart.threed.paint.Transform;
import com.f1j.impl.paint.Rectangle;

import java.util.Vector;

abstract public class PlotInfo extends com.f1j.chart.PlotInfo {

    protected static final float kWorldFactor = 0.5f;

    /**
     * When true, drawOrderedElements makes a second full pass calling drawSecondary, so every
     * secondary drawing lands on top of all primary drawings.
     */
    boolean m_bDrawOrderedElementsSecondary;

    private Light m_light;
    private Rectangle m_viewPort;

    private DC m_dc;
    private Cube m_worldCube;

    private Block m_world;

    /**
     * Sorted by descending view distance, so index 0 is the farthest element; it is emptied at the
     * start of each layout.
     */
    private Vector m_drawOrderElements = new Vector();

    public PlotInfo(Painter painter)
    {
        super(painter);
        m_viewPort = new Rectangle();
        m_dc = new DC();
        m_world = new Block();
        m_worldCube = new Cube();
        m_light = new Light();

        // The light is set up once here and attached to the internal DC at the start of every
        // layout.
        m_light.init();
    }

    public void drawElements(com.f1j.impl.drawing.paint.DC dc, SelectionInfo info)
    {
        // z-order 0 (bottom), draw plot background for 2D charts
        if (dc != null)
            drawBackDrop(dc);

        // initDC stores dc in the shared m_dc and returns it; releaseDC below clears it again, so
        // the internal DC does not keep the caller's DC once this method returns.
        DC dc3D = initDC(dc); // map 2/3-D DC to internal DC

        drawElements(dc3D, info);

        releaseDC();
    }

    // virtual
    public void init()
    {
        super.init();


        // A 3-D plot expects no error bars, no trend lines and exactly one Y axis; these are
        // checked only when assertions are enabled.
        assert(getPlot().getErrorBarCountTotal() == 0);
        assert(getPlot().getTrendLineCountTotal() == 0);

        assert(getPlot().getYAxisCount() == 1);
    }

    // virtual
    public void layout(com.f1j.impl.drawing.paint.DC dc)
    {
        // The returned DC is ignored because it is the same m_dc object used below.
        initDC(dc); // map 2/3-D DC to internal DC
        // Emptied first so that elements added by this layout pass do not mix with those of the
        // previous pass.
        clearDrawOrder();

        m_dc.setLight(m_light);

        updatePlotCoordinates(dc); // don't remove, this is for adjusting plot
        layoutElements(m_dc);

        releaseDC();
    }

    /**
     * @param dc3D
     * @param info
     */
    abstract protected void drawElements(DC dc3D, SelectionInfo info);

    /**
     * @param dc3D
     */
    abstract protected void layoutElements(DC dc3D);

    /**
     * Insertion sort by view distance. For example, with distances [9, 5, 2] and a new element at
     * 5: 5 > 9 fails, 5 > 5 fails, 5 > 2 holds, so it is inserted at index 2, giving [9, 5, 5, 2].
     * Equal distances therefore go after the existing ones, and the cost grows linearly with the
     * list.
     */
    void addToDrawOrder(DrawOrderElement element)
    {
        float viewDistance = element.getViewDistance();
        int size = getDrawOrderElementCount();
        for (int i = 0; i < size; i++)
        {
            // back to front, sorted
            if (viewDistance > getDrawOrderElement(i).getViewDistance())
            {
                m_drawOrderElements.insertElementAt(element, i);
                return;
            }
        }
        // largest/last in list
        m_drawOrderElements.addElement(element);
    }

    /**
     * Result is the union of the bounding rectangles of the cube's left and right device polygons;
     * setBounds overwrites worldBounds first, so nothing from its earlier contents is kept.
     */
    void calculateWorldBounds(Rectangle worldBounds)
    {
        Rectangle leftBounds = m_worldCube.getLeftDevicePolygon(true)
            .getBounds();
        Rectangle rightBounds = m_worldCube.getRightDevicePolygon(true)
            .getBounds();

        worldBounds.setBounds(leftBounds);
        worldBounds.add(rightBounds);
    }

    // virtual
    protected void drawOrderedElements(DC dc3D, SelectionInfo info)
    {
        if (dc3D.isDC2())
        {
            // Elements are painted in list order, which is back to front, so nearer elements cover
            // farther ones.
            int drawOrderElementCount = getDrawOrderElementCount();
            for (int i = 0; i < drawOrderElementCount; ++i)
                getDrawOrderElement(i).drawPrimary(m_dc);
            if (m_bDrawOrderedElementsSecondary)
                for (int i = 0; i < drawOrderElementCount; ++i)
                    getDrawOrderElement(i).drawSecondary(m_dc);
        }
        else if (info.isAPIMode())
        {
            checkSeriesSelectionAPI(info);
            checkDataLabelLinesSelectionAPI(info);
            checkDataPointLabelsSelectionAPI(info);
        }
        else
        {
            // The first series whose checkGUISelection reports a change ends the search, so later
            // series are not offered the hit.
            DrawOrderElement drawOrderElement = selectOrderedElements(info);
            if (drawOrderElement != null)
            {
                int size = getSize();
                for (int i = 0; i < size; i++)
                {
                    SeriesInfo seriesInfo = getSeriesInfo3D(i);
                    if (seriesInfo.isPaintable())
                    {
                        boolean changedSelection = seriesInfo.checkGUISelection(
                            info, drawOrderElement);
                        if (changedSelection)
                            return;
                    }
                }
            }
        }
    }

    int getElevation()
    {
        return getTransform().getElevation();
    }

    /**
     * Return the center point in global coordinates.
     * @return Point
     */
    Point getGlobalPoint()
    {
        return m_dc.getGlobalPoint(0);
    }

    /**
     * Return the uncenterd point in global coordinates.
     * @return Point
     */
    Point getGlobalPoint(Point point)
    {
        return m_dc.getGlobalPoint(0, point);
    }

    protected Light getLight()
    {
        return m_light;
    }

    int getRotation()
    {
        return getTransform().getRotation();
    }

    short getRotationQuadrant(boolean bHorizontal)
    {
        return getTransform().getRotationQuadrant(bHorizontal);
    }

    /**
     * Assumes every entry in m_seriesInfos is a 3-D SeriesInfo; any other type would raise a
     * ClassCastException here.
     */
    private SeriesInfo getSeriesInfo3D(int index)
    {
        return (SeriesInfo)m_seriesInfos.getObject(index);
    }

    protected Threed getThreed()
    {
        return getPlot().getThreed();
    }

    /**
     * Return the transform.
     * @return Transform
     */
    protected Transform getTransform()
    {
        return m_dc.getTransform();
    }

    protected Block getWorld()
    {
        return m_world;
    }

    Point getWorldMax()
    {
        return m_world.getMax();
    }

    Point getWorldMin()
    {
        return m_world.getMin();
    }

    /**
     * @param dc
     * @return DC3D created
     */
    DC initDC(com.f1j.impl.drawing.paint.DC dc)
    {
        m_dc.setDC2(dc);
        return m_dc;
    }

    boolean isUsePerspective()
    {
        return getTransform().isUsePerspective();
    }

    /**
     * @param dc3D
     */
    protected void layoutSeries(DC dc3D)
    {
        // Series are laid out in index order, and only paintable series within a paintable plot
        // are laid out.
        if (isPaintable())
        {
            // to ensure drawing in the correct order
            int size = getSize();
            for (int i = 0; i < size; i++)
            {
                SeriesInfo seriesInfo = getSeriesInfo3D(i);
                if (seriesInfo.isPaintable())
                    seriesInfo.layout(dc3D);
            }
        }
    }

    void releaseDC()
    {
        m_dc.setDC2(null);
    }

    /**
     * Starts with the viewport equal to bounds, then repeatedly projects the world cube and
     * measures it. While the projection is larger than bounds, the viewport is shrunk by the
     * painter's m_iX18 and m_iY18 steps. The loop ends when the projection fits or the viewport
     * becomes empty. The fitted viewport is then shifted so that the projection lies inside
     * bounds.
     */
    void setViewPort(DC dc3D, Rectangle bounds)
    {
        // adjust by dropping rotated overlap

        m_viewPort.setBounds(bounds);

        // The painter's shared global rectangle is borrowed here and handed back by
        // releaseGlobalRectangle at the end of the method.
        Rectangle globalRectangle = m_painter.getGlobalRectangle();

        for (;;)
        {
            updateTransformViewPort(dc3D);
            calculateWorldBounds(globalRectangle);

            // bail if no world or if intersection
            if (viewPortIsEmpty()
                || globalRectangle.width <= bounds.width
                    && globalRectangle.height <= bounds.height)
                break;

            m_viewPort.grow(-m_painter.m_iX18, -m_painter.m_iY18);
        }

        // Only one side is corrected per axis. For example, bounds.x = 10 and a projected x of 4
        // move the viewport right by 6.
        if (globalRectangle.x < bounds.x)
            m_viewPort.x += bounds.x - globalRectangle.x;
        else if (globalRectangle.right() > bounds.right())
            m_viewPort.x -= globalRectangle.right() - bounds.right();

        if (globalRectangle.y < bounds.y)
            m_viewPort.y += bounds.y - globalRectangle.y;
        else if (globalRectangle.bottom() > bounds.bottom())
            m_viewPort.y -= globalRectangle.bottom() - bounds.bottom();

        // Reprojects once more so that the transform and the device cube match the shifted
        // viewport.
        updateTransformViewPort(dc3D);
        m_painter.releaseGlobalRectangle();
    }

    protected void setWorldCube(DC dc3D)
    {
        Point min = getWorldMin();
        Point max = getWorldMax();
        // The cube spans the world block from its min to its max corner on each of x, y and z.
        m_worldCube.set(dc3D, min.x, max.x, min.y, max.y, min.z, max.z);
    }

    void toDevice(Point point, com.f1j.impl.paint.Point device)
    {
        getTransform().toDevice(point, device);
    }

    protected boolean viewPortIsEmpty()
    {
        return m_viewPort.isEmpty();
    }

    private void clearDrawOrder()
    {
        m_drawOrderElements.setSize(0);
    }

    private DrawOrderElement getDrawOrderElement(int index)
    {
        return (DrawOrderElement)m_drawOrderElements.elementAt(index);
    }

    private int getDrawOrderElementCount()
    {
        return m_drawOrderElements.size();
    }

    private DrawOrderElement selectOrderedElements(SelectionInfo info)
    {
        // Scans from the end of the list, which is the nearest element, so the frontmost element
        // containing the point wins over any element hidden behind it.
        for (int i = getDrawOrderElementCount(); i-- > 0;)
        {
            DrawOrderElement drawOrderElement = getDrawOrderElement(i);
            if (drawOrderElement.contains(info.m_x, info.m_y))
                return drawOrderElement;
        }
        return null;
    }

    private void updateTransformViewPort(DC dc3D)
    {
        // The transform must be updated and its model stack rebuilt before the cube is projected,
        // because calculateWorldBounds reads the cube's device polygons from that projection.
        Transform transform = getTransform();
        transform.viewport(m_viewPort, getWorldMin(), getWorldMax());
        transform.updateModelStack();
        m_worldCube.toDevice(dc3D);
    }
}
