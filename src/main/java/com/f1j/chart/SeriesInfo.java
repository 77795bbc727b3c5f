package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Rgn;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.util.Array;
import com.f1j.util.F1Exception;
import com.f1j.util.ObjectArray;

/**
 * Serves a number of purposes. Stores info on the Series (from the model - {@link Series}), info on
 * the Series in the layout and in some cases, info on Series draw objects. Subclasses provide the
 * layout and the paintable sub parts.
 */
public class SeriesInfo implements Selectable {

    /**
     * The series for which this layout object is laying out.
     */
    public Series m_series;

    /**
     * The PlotObjectLayout out of which this comes. We need to reference this to get at other
     * "layout controlling" layout objects and at the plot area, etc.
     */
    public Painter m_painter;

    /**
     * Contains and manages DataPointInfo objects, one for each plottable DataPoint in m_series.
     */
    private ObjectArray m_pointInfos;

    public SeriesInfo(Painter painter) {
        m_painter = painter;

        //Note - the init of pointLayouts can't be done here because nothing else has yet been
        //created yet. (painter may not yet be assigned.)
        m_pointInfos = new ObjectArray(DataPointInfo.class);
    }

    SeriesInfo() {
        this(null);
    }

    /**
     * Called from API selection. We don't have Plot Painter etc. or associated objects but we need
     * some interface to populate the series.
     */
    void init4APISelection(Series series) {
        // Sets only the series; no point infos are created, so getSize stays 0 until init is
        // called.
        m_series = series;
    }

    public void add2PlotPaintRect(Rectangle rect) {
        // Each point in range must have label info, since getPointLabelInfo is dereferenced
        // without a check. The loop runs backwards, but order does not matter here.
        for (int i = getSize(); i-- > 0;) {
            getPointLabelInfo(i).add2PlotPaintRect(rect);
        }
    }

    /**
     * This is intended to be called from assert() macros to implement double type checking in
     * format usage.
     *
     * @param series a Series().
     * @return TRUE is series and the SeriesInfo are compatible.
     */
    public boolean checkType(Series series) {
        // The base version must never be reached; with assertions disabled it reports the types as
        // compatible.
        assert false;
        return true;
    }

    /**
     * Selects the label if the current selection belongs to this series, otherwise lets the plot
     * info look further.
     */
    public void compareDataLabelGUISelection(SelectionInfo selInfo, DataLabelInfo labelInfo) {
        boolean deselect = false;
        Object o = selInfo.getCurSelectedItem();

        // In tip mode, or when the series label or any of its point labels is the current
        // selection, the hit label is selected. Otherwise the search moves to the other series.
        if (selInfo.isTipMode() || (o == m_series.getDataLabel())) {
            deselect = true;
        } else {
            int i = 0;

            while (true) {
                if (i >= getSize()) {
                    break;
                }

                if (o == getDataPoint(i).getDataLabel()) {
                    deselect = true;

                    break;
                }

                i++;
            }
        }

        if (deselect) {
            selInfo.setNewSelectable(labelInfo);
        } else {
            //otherwise, the selection is not one of this object (m_series) so we're
            //done with this layout. BUT, keep looking down the other series...
            getPlotInfo().selectSeriesDataLabelInfo(selInfo, this);
        }
    }

    /**
     * Selects the point if the current selection belongs to this series, otherwise selects the
     * series itself.
     */
    public void compareGUISelection(SelectionInfo selInfo, DataPointInfo pointInfo) {
        // Stays false when pointInfo is null, so a hit without a point always selects the whole
        // series.
        boolean deselect = false;

        if (pointInfo != null) {
            Object o = selInfo.getCurSelectedItem();

            // The point is selected only when the series or one of its points is already the
            // current selection. A first hit selects the series.
            if (selInfo.isTipMode() || (o == m_series)) {
                deselect = true;
            } else {
                int i = 0;

                while (true) {
                    if (i >= getSize()) {
                        break;
                    }

                    if (o == getDataPoint(i)) {
                        deselect = true;

                        break;
                    }

                    i++;
                }
            }
        }

        if (deselect) {
            selInfo.setNewSelectable(pointInfo);
        } else {
            selInfo.setNewSelectable(this);
        }
    }


    public DataPointInfo createDataPointInfo() {
        return new DataPointInfo(this);
    }

    public DataLabelInfo createDataPointLabelInfo(DataPointInfo pointInfo) {
        return new DataLabelInfo(m_painter, pointInfo);
    }

    public void draw(DC dc) {
        // Base drawing must never be reached; with assertions disabled it draws nothing.
        assert false;
    }

    /**
     * Convenience method for retrieving the Chart object.
     *
     * @return the chart.
     */
    public Chart getChart() {
        return m_painter.getChart();
    }

    public DataPoint getDataPoint(int index) {
        return getPointInfo(index).m_dataPoint;
    }

    public DataPoint getDataPointFromModel(int index) {
        return m_series.getDataPoint(index);
    }

    public DataPointInfo getImageMapPointInfo(int index) {
        return getPointInfo(index);
    }

    /**
     * Get the image map coordinates for the Series, built from the polygons of its data points.
     *
     * @return the Polygon coordinates of the object to be added to the image map.
     */
    public Polygon getImageMapPolygon() {
        // Each point polygon is framed by a trip from its first x down to y = 0 and back, so all
        // points join along the zero line into one outline. For a point whose first vertex is (10,
        // 40) this adds (10, 0), the point's vertices, (10, 40), then (10, 0). Each point polygon
        // needs at least one vertex. With no points the result is empty.
        Polygon polygon = new Polygon();
        int i;
        int imageMapPolygonCount = getImageMapPolygonCount();

        for (i = 0; i < imageMapPolygonCount; i++) {
            Polygon point = getImageMapPolygon(i);
            polygon.addPoint(point.xpoints[0], 0);
            polygon.add(point);
            polygon.addPoint(point.xpoints[0], point.ypoints[0]);
            polygon.addPoint(point.xpoints[0], 0);
        }

        return polygon;
    }

    public Polygon getImageMapPolygon(int i) {
        // Must not be reached while getImageMapPolygonCount is above 0, since the callers read
        // vertices from the result.
        assert false;
        return null;
    }

    public int getImageMapPolygonCount() {
        return getSize();
    }

    public int getLayoutIndex() {
        return getPlotInfo().find(this);
    }

    public SeriesInfo getNextSeriesInfo() {
        // Precondition: this must not be the last series in the plot info.
        int next = getLayoutIndex() + 1;

        assert next < getPlotInfo().getSize();

        return getPlotInfo().getSeriesInfo(next);
    }

    public PieSeriesInfoDelegate getPieDelegate() {
        assert false;
        return null;
    }

    /**
     * Convenience method for retrieving the Plot object.
     *
     * @return the plot.
     */
    public Plot getPlot() {
        return m_painter.getPlot();
    }

    public PlotGroup getPlotGroup() {
        return m_series.getPlotGroup();
    }

    public PlotInfo getPlotInfo() {
        return m_painter.getPlotInfo();
    }

    public PlotValues getPlotValues() {
        return m_series.getPlotValues();
    }


    /**
     * @param includeAll forwarded to series to indicate whether hiddenCell values should be
     *        include.
     * @return as stored in Series
     */
    public PlotValues getPlotValues(boolean includeAll) {
        return m_series.getPlotValues(includeAll);
    }

    public int getSize() {
        return m_pointInfos.getSize();
    }

    /**
     * @return equivalent of getSize
     */
    public int getPointCount() {
        return getSize();
    }

    /**
     * @return m_pointInfos
     */
    public ObjectArray getPointInfoArray() {
        return m_pointInfos;
    }

    /**
     * @param index the index
     * @return the DataPointInfo at the index
     */
    public DataPointInfo getPointInfo(int index) {
        return (DataPointInfo) m_pointInfos.getObject(index);
    }

    /**
     * Get the DataLabelInfo of the specified point index.
     *
     * @param index the point index
     * @return the label info, or null if there is no point info
     */
    public DataLabelInfo getPointLabelInfo(int index) {
        DataPointInfo pointInfo = getPointInfo(index);

        return pointInfo == null ? null : pointInfo.m_dataLabelInfo;
    }

    /**
     * Gets the start angle to be used when laying out the Series.
     *
     */
    public int getStartAngleForLayout() {
        // Shifts the group's start angle by -90; a start angle of 90 gives 0, and 0 gives -90.
        return getPlotGroup().getStartAngle() - 90;
    }

    /**
     * Convenience method for whenever a layout needs to be done. It makes sure DataPointInfo
     * (pointInfos) are up to date. Therefor, it should be called before a layout and,
     * implicities, before a paint.
     */
    public void init(Series s) {
        init(s, true);
    }

    /**
     * Step 1 must run before step 2: it guarantees every slot from 0 to newSize-1 holds a
     * DataPointInfo, so getPointInfo(i).init never meets an empty slot. Reused slots keep their
     * objects and are refreshed in step 2.
     */
    public void init(Series series, boolean includeAll /* hidden Cells */) {
        m_series = series;

        Array array = m_series.getPlottableDataPoints(includeAll /* hidden Cells */);

        //1 - update points info array. There is an element for each plottable point in the
        //    model.
        {
            int oldSize = getSize();
            int newSize = array.getSize();

            if (oldSize != newSize) {
                //inc. or dec. as required..
                m_pointInfos.setSize(newSize, true);

                //create the new entries; the next step updates all slots
                for (int i = oldSize; i < newSize; i++) {
                    m_pointInfos.setObject(i, createDataPointInfo());
                }
            }
        }

        //2 - fill in each element in the array.
        {
            boolean doLine = getPlot().doDataLabelLines();

            for (int i = 0, n = array.getSize(); i < n; i++) {
                getPointInfo(i).init((DataPoint) array.getObject(i), doLine);
            }
        }
    }

    public boolean isFirstLayoutIndex() {
        return getLayoutIndex() == 0;
    }

    /**
     * Returns TRUE if the SeriesInfo object contains and updated info on some subparts (datapoint
     * layouts) that are to be used for image map generation.
     */
    public boolean isImageMapForDataPoints() {
        return true;
    }


    public boolean isLastLayoutIndex() {
        return getLayoutIndex() == (getPlotInfo().getSize() - 1);
    }

    public boolean isPaintable() {
        return true;
    }

    /**
     * This is used to make sure the number of DataPointLayouts matches the number of Datapoints
     * for Selections to work, among other features.
     *
     * @return true if there are missing datapoint(s)
     */
    public boolean isMissingDataPoints() {
        // getSize counts only the points accepted by the last init, so hidden or unplottable
        // points make this true.
        return getSize() != m_series.getDataPointCount();
    }

    public void layout(DC dc) {
        assert false;
    }

    public void relayoutLabels() {
        assert false;
    }

    void add2ImageMap(DC dc) {
        com.f1j.impl.paint.ImageMapElement element =
                dc.getImageMap().addChild(ImageMapElement.eSeriesElement);

        element.setIndexAttribute(m_series.getIndex());
        element.setNameAttribute(m_series.getName());
        element.setCoordinates(getImageMapPolygon());

        if (isImageMapForDataPoints()) {
            //if the object has children, then make that object the current image map element so that
            //the children get created as children of the current object rather than as siblings.
            dc.setImageMap(element);

            int i;
            // Uses the same index for polygon and point info, so getImageMapPolygon(i) and
            // getImageMapPointInfo(i) must describe the same point.
            int imageMapPolygonCount = getImageMapPolygonCount();

            for (i = 0; i < imageMapPolygonCount; i++) {
                Polygon p = getImageMapPolygon(i);
                DataPointInfo info = getImageMapPointInfo(i);
                info.add2ImageMap(dc, p);
            }

            dc.collapseImageMap();
        }
    }


    void checkGUISelection(SelectionInfo selInfo) {
        assert false;
    }


    /**
     * Checks each visible data label for a hit at the selection position and compares the hit
     * labels against the current selection.
     *
     * @param selInfo
     */
    void checkGUISelectionDataLabels(SelectionInfo selInfo) {
        for (int i = 0; i < getSize(); i++) {
            DataLabelInfo dataLabelInfo = getPointLabelInfo(i);

            // Only labels that are both visible and under the selection position are compared.
            if (dataLabelInfo.isVisible() && dataLabelInfo.contains(selInfo.m_x, selInfo.m_y)) {
                compareDataLabelGUISelection(selInfo, dataLabelInfo);
            }
        }
    }

    void checkGUISelectionMarkers(SelectionInfo selInfo) {
    }

    void drawMarkers(DC dc) {
    }

    void drawSeriesLines(DC dc, SelectionInfo selInfo) {
    }

    /**
     * @return the Series' plot area if it exists, else null
     */
    Rectangle getPlotArea() {
        return getPlotInfo().getPlotArea4Series(m_series);
    }

    int getVisibleDataLabelInfoCount() {
        int count = 0;

        for (int i = getSize(); i-- > 0;) {
            // Same rule as add2PlotPaintRect: every point must have label info.
            if (getPointLabelInfo(i).isVisible()) {
                count++;
            }
        }

        return count;
    }

    /**
     * A simple procedure to adjust the size of an array of Polygons for sublayout painting (outline
     * of Bar, etc.)
     *
     * @param array
     * @param newSize
     */
    protected void initPolygons(Array array, int newSize) {
        int oldSize = array.getSize();

        if (oldSize != newSize) {
            // Only new slots get fresh polygons; existing ones are left for reuse.
            array.setSize(newSize, true);

            for (int i = oldSize; i < newSize; i++) {
                array.setObject(i, new Polygon());
            }
        }
    }

    void saveClip(DC dc) {
        // A null dc skips the clip; restoreClip makes the same check, so the two stay balanced.
        if (dc != null) {
            dc.saveClip();
            dc.clip(getPlotArea());
        }
    }

    void restoreClip(DC dc) {
        if (dc != null) {
            dc.restoreClip();
        }
    }

    /**
     * Establish a brush that gives one datapoints own color.
     *
     * @param datapoint
     */
    protected void selectBrush(DC dc, DataPoint datapoint) {
        dc.setFill(datapoint.getBackDrop().getFill()
                .getBrush(ColorImpl.createCompatiblePaletteColor(datapoint.getAutoPaletteIndex())));

        // Applied after setFill so the inversion affects the brush that was just selected.
        if (datapoint.doInvertNegative()) {
            dc.getCurrentBrush().invert();
        }
    }

    protected void selectBrush(DC dc, Series series) {
        dc.setFill(series.getBackDrop().getFill()
                .getBrush(ColorImpl.createCompatiblePaletteColor(series.getAutoPaletteIndex())));
    }

    /**
     * Establish a pen that gives one datapoints color, using the datapoint's line style, palette
     * index and line width.
     */
    protected void selectPen(DC dc, DataPoint datapoint) {
        m_painter.selectPen(dc, datapoint.getBackDrop().getLineStyle(),
                datapoint.getAutoPaletteIndex(), datapoint.getAutoLineWidth());
    }

    /**
     * The count and the fill pass both rely on label visibility staying the same between them;
     * otherwise j would not end at newSize. Labels are stored in point order.
     */
    void initSeriesDataLabelInfo(SeriesDataLabelInfo serInfo) {
        ObjectArray array = serInfo.getLabelArray();
        int newSize = getVisibleDataLabelInfoCount();

        array.setSize(newSize, true/* force */);

        int i, j;

        for (i = 0, j = 0; i < getSize(); i++) {
            DataLabelInfo labelInfo = getPointLabelInfo(i);

            if (labelInfo.isVisible()) {
                array.setObject(j++, labelInfo);
            }
        }
    }


    // / Selectable ///////////////////////////////////////////

    /**
     * Create a draggable for this selection
     *
     * @param mouser the Painter's Mouser
     * @return the draggable
     */
    public Draggable createSelectionDraggable(Mouser mouser) {
        assert false;
        return null;
    }

    public Draggable createSelectionDraggable(Mouser mouser, DataPointInfo subInfo) {
        assert false;
        return null;
    }

    public void delete() {
        // Deletes through the view source by the model index, not by the layout index.
        m_painter.getView().getViewSource().deleteSeries(m_series.getIndex());
    }

    /**
     * accumulate the paintable info for this for a selection using the Component DC
     */
    public void getSelectionRgn(Rgn rgn) {
        assert false;
    }

    /**
     * accumulate the paintable info for a datapoints selection using the Component DC
     */
    public void getSelectionRgn4DataPoint(Rgn rgn, int pointIndex) {
        assert false;
    }

    /**
     * Returns a common set of arguments for the API-oriented selection operations. This is the
     * basic selection "by index" identifying the current item that is selected/highlighted in the
     * gui.
     */
    public void getAPISelectionParams(int[] params) {
        // Writes only the first element; the caller must pass an array of at least length 1.
        params[0] = m_series.getIndex();
    }

    public Format getSelectedFormat() throws F1Exception {
        return m_series.getFormat();
    }

    public Object getSelectedItem() {
        return m_series;
    }

    public String getSelectedTip() {
        // The series number is shown one-based, so index 0 appears as 1.
        return m_painter.formatRscString(1073741824,
                " " + String.valueOf(m_series.getIndex() + 1));
    }

    public short getSelectedType() {
        return 9;
    }

    public boolean isDataPointSelectionDraggable() {
        return false;
    }

    public boolean isSelectionDraggable() {
        return false;
    }

    public boolean isSelectionPaintable() {
        return true;
    }

    public void setSelectedFormat(Format format) throws F1Exception {
        m_series.setFormat(format);
    }
}
