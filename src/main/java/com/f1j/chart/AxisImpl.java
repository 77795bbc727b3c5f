/*
 * Defines the shared state and behaviour of a chart axis. It owns the scale, labels, title, major
 * and minor ticks and grid lines, plus a growable list of extra axis lines, and it reaches the
 * chart, plot and data source through its parent axes group. Subclasses supply the default scale,
 * the axis type, the orientation and the value range. Visibility and other changes go out through
 * invalidate, which fires an axis-changed event on the chart. sharedCopy clones every owned part
 * for a copied chart, and the inner RWAxisImpl class gives a read/write view over the same fields.
 */
package com.f1j.chart;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.ObjectArray;
import com.f1j.util.RWBase;

import java.util.ArrayList;
import java.util.TreeSet;

public abstract class AxisImpl extends LineImpl implements Axis {

    public AxisTitleImpl m_title;

    public LabelImpl m_labels;

    public ScaleImpl m_scale;

    public TickImpl m_majorTick;

    public TickImpl m_minorTick;

    public GridLineImpl m_majorGrid;

    public GridLineImpl m_minorGrid;

    /**
     * Parent axes group. The plot, chart and data source are all reached through it, so it must be
     * set before getChart is called.
     */
    AxesImpl m_axes;

    boolean m_bVisible;

    /**
     * Extra axis lines. getAxisLineImpl grows this list on demand, and init empties it.
     */
    private ObjectArray m_axisLines;

    AxisImpl(AxesImpl axes) {
        // Must come first, because creating the labels calls getChart, which goes through m_axes
        // to the plot.
        m_axes = axes;
        createDefaultScale();
        m_labels = new AxisLabelImpl(getChart());
        m_title = new AxisTitleImpl(this);
        m_majorTick = new TickImpl(this);
        m_minorTick = new TickImpl(this);
        m_majorGrid = new GridLineImpl(this);
        m_minorGrid = new GridLineImpl(this);
        m_axisLines = new ObjectArray(AxisLineImpl.class);
    }

    /**
     * Leaves the owned parts unset; sharedCopy fills them from the source axis.
     */
    protected AxisImpl(AxisImpl from, CopyInfo copyInfo) {
        super(from, copyInfo);
    }

    /**
     * Each owned part is cloned through the copy context rather than shared, so the copy can be
     * edited on its own. The parent axes group is not cloned but mapped to its counterpart in the
     * copy with getDstCopy.
     */
    public void sharedCopy(Const c, CopyInfo ctx) {
        AxisImpl from = (AxisImpl) c;
        m_axisLines = Helpers.clone(from.m_axisLines, ctx);
        m_majorTick = Helpers.clone(from.m_majorTick, ctx);
        m_minorTick = Helpers.clone(from.m_minorTick, ctx);
        m_majorGrid = Helpers.clone(from.m_majorGrid, ctx);
        m_minorGrid = Helpers.clone(from.m_minorGrid, ctx);
        m_title = Helpers.clone(from.m_title, ctx);
        m_labels = (AxisLabelImpl) Helpers.clone(from.m_labels, ctx);
        m_scale = Helpers.clone(from.m_scale, ctx);
        m_bVisible = from.m_bVisible;
        super.sharedCopy(from, ctx);
        m_axes = Helpers.getDstCopy(from.m_axes, ctx);
    }

    public abstract void createDefaultScale();

    public abstract boolean getDefaultScaleReverseOrder();

    public abstract int getIndex();

    public abstract double getValueMax(boolean bEnd);

    public abstract double getValueMin(boolean bEnd);

    public boolean do3Dimensional() {
        return this.getPlot().do3Dimensional();
    }

    public abstract short getType();

    public abstract boolean isVertical();

    public boolean doStockOptions() {
        return m_axes.doStockOptions();
    }

    public AxisLine getAxisLine(int axisLineIndex) {
        return getAxisLineImpl(axisLineIndex);
    }

    public AxisLineImpl getAxisLineImpl(int axisLineIndex) {
        if (axisLineIndex >= getAxisLineCount()) {
            assert (this.actraceSimple("AxisImpl.getAxisLineImpl() creating axisline: Index=" + axisLineIndex));
            setAxisLineCount(axisLineIndex + 1);
        }
        return (AxisLineImpl) m_axisLines.getObject(axisLineIndex);
    }

    public int getAxisLineCount() {
        return m_axisLines.getSize();
    }

    /**
     * Only the slots added by growing get new lines, each made and initialised by
     * createAxisLineImpl. Shrinking just drops the tail, and an equal count does nothing.
     */
    public void setAxisLineCount(int axisLineCount) {
        int currentCount = this.getAxisLineCount();
        if (currentCount != axisLineCount) {
            m_axisLines.setSize(axisLineCount, true);
            for (int iAxisLine = currentCount; iAxisLine < axisLineCount; iAxisLine++)
                m_axisLines.setObject(iAxisLine, createAxisLineImpl());
        }
    }

    private AxisLineImpl createAxisLineImpl() {
        AxisLineImpl axisLine = new AxisLineImpl(this);
        axisLine.init();
        return axisLine;
    }

    public Label getLabels() {
        return m_labels;
    }

    /**
     * Returns a constant 1 and fails the assertion whenever assertions are on, so layout code that
     * reaches this base version counts as an error.
     */
    public int getLengthRatioForLayout() {
        assert false;
        return 1;
    }

    public int getLengthRatio() throws F1Exception {
        return throwF1InvalidObjectTypeInt();
    }

    public Line getMajorGrid() {
        return m_majorGrid;
    }

    public Line getMinorGrid() {
        return m_minorGrid;
    }

    public Tick getMajorTick() {
        return m_majorTick;
    }

    public Tick getMinorTick() {
        return m_minorTick;
    }

    public Scale getScale() {
        return m_scale;
    }

    public short getScaleType() {
        return m_scale.getType();
    }

    /**
     * The four typed accessors cast m_scale without a check, so a caller must first test the kind
     * with isCategoryScale and its siblings or get a ClassCastException.
     */
    public CategoryScaleImpl getCategoryScaleImpl() {
        return (CategoryScaleImpl) m_scale;
    }

    public SeriesScaleImpl getSeriesScaleImpl() {
        return (SeriesScaleImpl) m_scale;
    }

    public TimeScaleImpl getTimeScaleImpl() {
        return (TimeScaleImpl) m_scale;
    }

    public ValueScaleImpl getValueScaleImpl() {
        return (ValueScaleImpl) m_scale;
    }

    public Title getTitle() {
        return m_title;
    }

    /**
     * True only for a visible axis whose line format is automatic.
     */
    public boolean isDefaultLineFormat() {
        return this.isVisible() && m_line.isAuto();
    }

    public boolean isShowAdjacentForLayout() {
        assert false;
        return true;
    }

    public boolean isShowAdjacent() throws F1Exception {
        return throwF1InvalidObjectTypeBool();
    }

    /**
     * Scale type codes used by these tests: 0 is category, 1 is value, 2 is time and 3 is series.
     */
    public boolean isCategoryScale() {
        return this.getScaleType() == 0;
    }

    public boolean isSeriesScale() {
        return this.getScaleType() == 3;
    }

    public boolean isTimeScale() {
        return this.getScaleType() == 2;
    }

    public boolean isValueScale() {
        return this.getScaleType() == 1;
    }

    public boolean isVisible() {
        return m_bVisible;
    }

    /**
     * Making the axis visible gives a null line format the automatic format. Any real change fires
     * an axis-changed event with the immediate-update flag.
     */
    public void setVisible(boolean bVisible) {
        if (m_bVisible != bVisible) {
            m_bVisible = bVisible;
            if (bVisible)
                if (m_line.isNull())
                    m_line.setAuto();
            this.invalidate(true);
        }
    }

    /**
     * Replaces the scale with a fresh one of the requested kind and initialises it, so the old
     * scale's settings are lost. The assertion limits this to axes whose getType is 0.
     */
    public void updateScaleType(short type) {
        if (this.getScaleType() != type) {
            assert this.getType() == 0;
            switch (type) {
                case 0:
                    m_scale = new CategoryScaleImpl(this);
                    break;
                case 1:
                    m_scale = new ValueScaleImpl(this);
                    break;
                case 3:
                    assert false;
                    break;
                case 2:
                    m_scale = new TimeScaleImpl(this);
                    break;
            }
            m_scale.init();
        }
    }

    public void setLengthRatio(int lengthRatio) throws F1Exception {
        throwF1InvalidObjectType();
    }

    public void setScaleType(short scaleType) throws F1Exception {
        throwF1InvalidObjectType();
    }

    public void setShowAdjacent(boolean bShowAdjacent) throws F1Exception {
        throwF1InvalidObjectType();
    }

    public RWAxis getRWAxis(RWBase rwBase) {
        return new RWAxisImpl(rwBase);
    }

    /**
     * Adds one legend item per axis line, in index order. The indices stay below the count, so no
     * lines are created.
     */
    void addLegendItems(ArrayList<LegendItemImpl> list) {
        int axisLineCount = this.getAxisLineCount();
        for (int iAxisLine = 0; iAxisLine < axisLineCount; iAxisLine++) {
            AxisLineImpl axisLine = this.getAxisLineImpl(iAxisLine);
            list.add(axisLine.m_legendItem);
        }
    }

    void addFont(TreeSet<Font> fonts) {
        m_labels.addFont(fonts);
        m_title.addFont(fonts);
    }

    void autoScaleFont() {
        m_labels.autoScaleFont();
        m_title.autoScaleFont();
    }

    final ChartImpl getChart() {
        return this.getPlot().m_chart;
    }

    final DataSource getDataSource() {
        return this.getChart().getDataSource();
    }

    final PlotImpl getPlot() {
        return m_axes.getPlot();
    }

    /**
     * Resets the axis to its defaults: visible, default line, label, grid and tick settings, no
     * extra axis lines, and a freshly created default scale. createDefaultScale must run before
     * m_scale.init because it replaces m_scale.
     */
    void init() {
        m_bVisible = true;
        m_line.init(false);
        m_labels.init(true, true);
        m_labels.m_textStyle.setOrientationAuto(true);
        m_majorGrid.init();
        m_minorGrid.init();
        m_majorTick.init();
        m_minorTick.init();
        m_axisLines.setSize(0, true);
        m_title.init(true, true);
        this.createDefaultScale();
        m_scale.init();
    }

    void invalidate() {
        this.invalidate(false);
    }

    /**
     * Plain invalidation uses update mask 3, and invalidateAll uses its own mask. invalidate(int,
     * boolean) ORs in 0x800 when bUpdateNow is set.
     */
    void invalidate(boolean bUpdateNow) {
        this.invalidate(3, bUpdateNow);
    }

    void invalidateAll(boolean bUpdateNow) {
        int update = 1536;
        this.invalidate(update, bUpdateNow);
    }

    void invalidate(int update, boolean bUpdateNow) {
        if (bUpdateNow)
            update |= 0x800;
        this.getChart().fireAxisChanged(update);
    }

    void font2Default() {
        m_labels.font2Default();
        m_title.font2Default();
    }

    void setFontsAsUsed() {
        m_labels.setFontsAsUsed();
        m_title.setFontsAsUsed();
    }

    void setValueFormatsAsUsed() {
        m_labels.setValueFormatsAsUsed();
        m_title.setValueFormatsAsUsed();
    }

    /**
     * Collects the axis format in this order: label values, then the fill marked as unused, then
     * the sample value and the linked value format at index 0 from the scale, then the line values
     * from LineImpl.
     */
    void getFormatValues(FormatImpl format) {
        m_labels.getFormatValues(format);
        format.m_fill.setAllUsed(false);
        format.setValueFormatSampleValue(m_scale.getSampleValue());
        format.checkLinkedValueFormat(m_scale.getLinkedValueFormat(0));
        super.getFormatValues(format);
    }

    void setFormatValues(FormatImpl format) {
        m_labels.setFormatValues(format);
        super.setFormatValues(format);
    }

    /**
     * Acts only when switching to 3D. A value axis drops an outer tick label position back to the
     * default, and any other axis drops a high one. Nothing changes when leaving 3D.
     */
    void update43Dimensional(boolean bTo3D) {
        if (bTo3D)
            if (this.isValueScale()) {
                if (m_majorTick.isLabelPositionOuter())
                    m_majorTick.labelPosition2Default();
            } else if (m_majorTick.isLabelPositionHigh())
                m_majorTick.labelPosition2Default();
    }

    /**
     * Only newType is read, and only types 11 and 12 act. They reset an outer major label position
     * and an in-or-out major or minor tick style to the defaults; every other type leaves the
     * ticks unchanged.
     */
    void update4ChartType(short oldType, short newType, boolean bCombi) {
        switch (newType) {
            case 11:
            case 12:
                if (m_majorTick.isLabelPositionOuter())
                    m_majorTick.labelPosition2Default();
                if (m_majorTick.isStyleInOrOut())
                    m_majorTick.style2Default();
                if (m_minorTick.isStyleInOrOut())
                    m_minorTick.style2Default();
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
            default:
                break;
        }
    }

    public RWLine getRWLine(RWBase rw) {
        return new RWLineImpl(rw);
    }

    /**
     * Read/write view backed by the outer axis's fields. It hands the labels and line to its
     * LabelImpl base, so changes made through it land directly on this axis.
     */
    private final class RWAxisImpl extends LabelImpl.RWChartElementImpl implements RWAxis {

        private RWAxisImpl(RWBase rw) {
            super(AxisImpl.this.m_labels, AxisImpl.this.m_line, rw);
        }

        // Axes of group n get the IDs 10 + 3n (X), 11 + 3n (Y) and 12 + 3n (Z).
        public int getID() {
            // When there is no plot, or no axes group holds this axis as X, Y or Z, the ID falls
            // back to the axis's hashCode. For example, the Y axis of group 2 gets 11 + 6 = 17.
            PlotImpl plot = AxisImpl.this.m_axes.getPlot();
            if ((plot != null)) {
                for (int iAxes = 0; iAxes < plot.getAxesCount(); iAxes++) {
                    AxesImpl axes = plot.getAxesImpl(iAxes);
                    if ((axes != null)) {
                        if ((axes.getXAxisImpl() == AxisImpl.this)) {
                            return 10 + iAxes * 3;
                        }
                        if ((axes.getYAxisImpl() == AxisImpl.this)) {
                            return 11 + iAxes * 3;
                        }
                        if ((axes.getZAxisImpl() == AxisImpl.this)) {
                            return 12 + iAxes * 3;
                        }
                    }
                }
            }
            return AxisImpl.this.hashCode();
        }

        public RWScale getScale() {
            return AxisImpl.this.m_scale.getRWScale(this);
        }

        public RWSeriesScale getSeriesScale() {
            return AxisImpl.this.getSeriesScaleImpl().getRWSeriesScale(this);
        }

        public RWCategoryScale getCategoryScale() {
            return AxisImpl.this.getCategoryScaleImpl().getRWCategoryScale(this);
        }

        public RWValueScale getValueScale() {
            return AxisImpl.this.getValueScaleImpl().getRWValueScale(this);
        }

        public RWTimeScale getTimeScale() {
            return AxisImpl.this.getTimeScaleImpl().getRWTimeScale(this);
        }

        /**
         * Only a different kind replaces the scale, and the new scale starts from its defaults.
         */
        public void setScaleType(short scaleType) {
            if (scaleType != AxisImpl.this.getScaleType())
                AxisImpl.this.updateScaleType(scaleType);
        }

        public boolean isVertical() {
            return AxisImpl.this.isVertical();
        }

        public RWLine getMajorGridlines() {
            return AxisImpl.this.m_majorGrid.getRWLine(this);
        }

        public RWLine getMinorGridlines() {
            return AxisImpl.this.m_minorGrid.getRWLine(this);
        }

        /**
         * The tick setters write the style and label position fields straight into the outer
         * ticks, with no invalidation.
         */
        public void setMajorTickStyle(short majorTickStyle) {
            AxisImpl.this.m_majorTick.m_sStyle = majorTickStyle;
        }

        public short getMajorTickStyle() {
            return AxisImpl.this.m_majorTick.m_sStyle;
        }

        public void setMinorTickStyle(short minorTickStyle) {
            AxisImpl.this.m_minorTick.m_sStyle = minorTickStyle;
        }

        public short getMinorTickStyle() {
            return AxisImpl.this.m_minorTick.m_sStyle;
        }

        public void setTickLabelPosition(short tickLabelPosition) {
            AxisImpl.this.m_majorTick.m_sLabelPosition = tickLabelPosition;
        }

        public short getTickLabelPosition() {
            return AxisImpl.this.m_majorTick.m_sLabelPosition;
        }

        public RWAxes getAxes() {
            return AxisImpl.this.m_axes.getRWAxes(this);
        }

        public RWTitle getTitle() {
            return AxisImpl.this.m_title.getRWTitle(this);
        }

        public short getType() {
            return AxisImpl.this.getType();
        }

        public boolean isDefaultMajorTickStyle() {
            return AxisImpl.this.m_majorTick.isDefaultStyle();
        }

        public boolean isDefaultMinorTickStyle() {
            return AxisImpl.this.m_minorTick.isDefaultStyle();
        }

        public boolean isDefaultTickLabelPosition() {
            return AxisImpl.this.m_majorTick.isDefaultLabelPosition();
        }

        public String getAutoTitleText() {
            return AxisImpl.this.m_axes.getPlot().m_chart.getRscString(1073741850);
        }

        public boolean isVisible() {
            return AxisImpl.this.m_bVisible;
        }

        /**
         * Writes the flag directly, so unlike AxisImpl.setVisible it neither sets an automatic
         * line format nor fires an axis-changed event.
         */
        public void setVisible(boolean bVisible) {
            AxisImpl.this.m_bVisible = bVisible;
        }

        /**
         * Sets major tick style 2, then applies the line defaults through a new RWLineImpl, whose
         * default colour is the grey given below.
         */
        public void setExcel2007ShapePropertiesDefaults() {
            setMajorTickStyle((short) 2);
            AxisImpl.this.getRWLine(this).setExcel2007ShapePropertiesDefaults();
        }
    }

    /**
     * Line view for the axis line. It differs from the LineImpl view only in its default colour.
     */
    private class RWLineImpl extends LineImpl.RWLineImpl implements RWLine {

        protected RWLineImpl(RWBase rw) {
            super(rw);
        }

        // Grey (0x808080).
        protected int getDefaultColor() {
            return 8421504;
        }
    }
}
