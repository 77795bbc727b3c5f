package com.f1j.chart;

import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Group;
import com.f1j.util.Obj;
import com.f1j.util.RWBase;
import com.f1j.util.Value;
import com.f1j.util.ValueFormat;

/**
 * Base of the scales of an axis: value, category, time and series scales. It holds the order,
 * where the opposite axis crosses, and the scale's levels of values: one array of values a level,
 * the main level first, as the data source hands them over. The properties of another kind of
 * scale (range and units, time units, label and tick frequency) throw a bad argument here; the
 * scales that have them override them.
 */
public abstract class ScaleImpl extends Obj implements Scale {

    public AxisImpl m_axis;

    public boolean m_bReverseOrder;

    public boolean m_bCrossMin;

    public boolean m_bCrossMax;

    public boolean m_bAutoIntersection;

    /**
     * In scale units; used only when neither m_bCrossMin, m_bCrossMax nor m_bAutoIntersection is
     * set.
     */
    public double m_dIntersection;

    /**
     * One Array of Value a level; level 0 is the main level.
     */
    private Array m_levels = new Array(Array.class);

    ScaleImpl(AxisImpl axis) {
        m_axis = axis;
    }

    /**
     * m_axis is not copied; the axis that clones the scale sets it.
     */
    protected ScaleImpl(ScaleImpl template, CopyInfo ci) {
        m_axis = template.m_axis;
    }

    public void copy(Const org, CopyInfo ci) {
        ScaleImpl si = (ScaleImpl)org;

        m_bReverseOrder = si.m_bReverseOrder;
        m_bCrossMin = si.m_bCrossMin;
        m_bCrossMax = si.m_bCrossMax;
        m_bAutoIntersection = si.m_bAutoIntersection;
        m_dIntersection = si.m_dIntersection;
        m_levels = Helpers.clone(si.m_levels, ci);
    }

    public abstract boolean doCrossBetween();

    public abstract short getType();

    /**
     * The index of the value that the label at the given layout index shows.
     */
    public abstract int getLabelIndexFromLayoutIndex(int layoutIndex);

    // ------------------------------------------------------------ Scale

    public short getBaseUnit() throws F1Exception {
        throwF1BadArgument();
        return 0;
    }

    public int getBaseUnitInterval() throws F1Exception {
        throwF1BadArgument();
        return 0;
    }

    public int getLabelFrequency() throws F1Exception {
        throwF1BadArgument();
        return 0;
    }

    public int getLevelCountForLayout() {
        return 1;
    }

    public int getMajorUnitInterval() throws F1Exception {
        throwF1BadArgument();
        return 0;
    }

    public short getMajorUnitType() throws F1Exception {
        throwF1BadArgument();
        return 0;
    }

    public int getMajorDivisions() throws F1Exception {
        throwF1BadArgument();
        return 0;
    }

    public double getMajorUnit() throws F1Exception {
        throwF1BadArgument();
        return 0;
    }

    public double getMaximum() throws F1Exception {
        throwF1BadArgument();
        return 0;
    }

    public double getMinimum() throws F1Exception {
        throwF1BadArgument();
        return 0;
    }

    public int getMinorDivisions() throws F1Exception {
        throwF1BadArgument();
        return 0;
    }

    public double getMinorUnit() throws F1Exception {
        throwF1BadArgument();
        return 0;
    }

    public boolean isAutoMajorUnit() throws F1Exception {
        throwF1BadArgument();
        return false;
    }

    public boolean isAutoMaximum() throws F1Exception {
        throwF1BadArgument();
        return false;
    }

    public boolean isAutoMinimum() throws F1Exception {
        throwF1BadArgument();
        return false;
    }

    public boolean isAutoMinorUnit() throws F1Exception {
        throwF1BadArgument();
        return false;
    }

    public boolean isAutomatic() throws F1Exception {
        throwF1BadArgument();
        return false;
    }

    public boolean isLogarithmic() throws F1Exception {
        throwF1BadArgument();
        return false;
    }

    public void setAutoMajorUnit(boolean auto) throws F1Exception {
        throwF1BadArgument();
    }

    public void setAutoMaximum(boolean auto) throws F1Exception {
        throwF1BadArgument();
    }

    public void setAutoMinimum(boolean auto) throws F1Exception {
        throwF1BadArgument();
    }

    public void setAutoMinorUnit(boolean auto) throws F1Exception {
        throwF1BadArgument();
    }

    public void setAutomatic(boolean auto) throws F1Exception {
        throwF1BadArgument();
    }

    public void setLogarithmic(boolean log) throws F1Exception {
        throwF1BadArgument();
    }

    public void setMajorDivisions(int numDivs) throws F1Exception {
        throwF1BadArgument();
    }

    public void setMajorUnit(double unit) throws F1Exception {
        throwF1BadArgument();
    }

    public void setMinAndMax(double min, double max) throws F1Exception {
        throwF1BadArgument();
    }

    public void setMinorDivisions(int numDivs) throws F1Exception {
        throwF1BadArgument();
    }

    public void setMinorUnit(double unit) throws F1Exception {
        throwF1BadArgument();
    }

    public int getMinorUnitInterval() throws F1Exception {
        throwF1BadArgument();
        return 0;
    }

    public short getMinorUnitType() throws F1Exception {
        throwF1BadArgument();
        return 0;
    }

    public int getTickFrequency() throws F1Exception {
        throwF1BadArgument();
        return 0;
    }

    /**
     * The number of values of the main level.
     */
    public int getValueCount() {
        return getBaseValueCount();
    }

    public boolean isAutoBaseUnit() throws F1Exception {
        throwF1BadArgument();
        return false;
    }

    public boolean isAutoIntersection() {
        return m_bAutoIntersection;
    }

    public boolean isAutoLabelFrequency() throws F1Exception {
        throwF1BadArgument();
        return false;
    }

    public boolean isCrossBetween() {
        return doCrossBetween();
    }

    public boolean isCrossMax() {
        return m_bCrossMax;
    }

    public boolean isMultipleLevels() {
        return m_levels.getSize() > 1;
    }

    public boolean isReverseOrder() {
        return m_bReverseOrder;
    }

    public void setAutoBaseUnit(boolean bAuto) throws F1Exception {
        throwF1BadArgument();
    }

    public void setBaseUnitAndInterval(short sUnit, int iInterval) throws F1Exception {
        throwF1BadArgument();
    }

    public void setCrossBetween(boolean bCrossBetween) throws F1Exception {
        throwF1BadArgument();
    }

    /**
     * Crossing at the maximum and at the minimum exclude each other.
     */
    public void setCrossMax(boolean bCrossMax) {
        if (m_bCrossMax != bCrossMax) {
            m_bCrossMax = bCrossMax;
            if (bCrossMax) {
                m_bCrossMin = false;
            }
            invalidateAll(false);
        }
    }

    public void setLabelFrequency(int frequency) throws F1Exception {
        throwF1BadArgument();
    }

    public void setLabelFrequency(int frequency, boolean bAuto) throws F1Exception {
        throwF1BadArgument();
    }

    public void setMajorUnitAndInterval(short sUnit, int iInterval) throws F1Exception {
        throwF1BadArgument();
    }

    public void setMinorUnitAndInterval(short sUnit, int iInterval) throws F1Exception {
        throwF1BadArgument();
    }

    public void setReverseOrder(boolean bReverse) {
        if (m_bReverseOrder != bReverse) {
            m_bReverseOrder = bReverse;
            invalidateAll(false);
        }
    }

    public void setTickFrequency(int frequency) throws F1Exception {
        throwF1BadArgument();
    }

    // ------------------------------------------------------------ values

    /**
     * The value of the given level, formatted with the axis labels' format, or the linked format
     * when the labels follow the data.
     */
    public FormatBuffer valueToBuffer(int levelIndex, int valueIndex, FormatBuffer buffer) {
        LabelImpl labels = m_axis.m_labels;
        ValueFormat vf = labels.m_bValueFormatLinked ? getLinkedValueFormat(levelIndex) : labels.m_valueFormat;
        return getChart().valueToBuffer(getDisplayValue(levelIndex, valueIndex), vf, buffer);
    }

    /**
     * The text of a label as the layout shows it; a scale whose labels are not its values says
     * which.
     */
    public FormatBuffer valueToBufferForLayout(int levelIndex, int valueIndex, FormatBuffer buffer) {
        return valueToBuffer(levelIndex, valueIndex, buffer);
    }

    /**
     * The data's own value at the index, in the linked format of that data point.
     */
    public FormatBuffer baseValueToBuffer(int levelIndex, int valueIndex, FormatBuffer buffer) {
        return getChart().valueToBuffer(getBaseValue(levelIndex, valueIndex), getLinkedBaseValueFormat(valueIndex), buffer);
    }

    /**
     * The category position of the data point: the same index on a plain category scale.
     */
    int dataPointIndex2ScaleIndex(int index) {
        return index;
    }

    /**
     * The x value of the data point on the scale; categories count from 1.
     */
    double dataPointIndex2ScaleValue(int index) {
        return index + 1;
    }

    /**
     * Null when the level or the index holds no value.
     */
    public Value getBaseValue(int levelIndex, int valueIndex) {
        if (levelIndex < 0 || levelIndex >= m_levels.getSize()) {
            return null;
        }
        Array level = (Array)m_levels.getObject(levelIndex);
        if (level == null || valueIndex < 0 || valueIndex >= level.getSize()) {
            return null;
        }
        return (Value)level.getObject(valueIndex);
    }

    public int getBaseValueCount() {
        Array level = getMainLevel();
        return level == null ? 0 : level.getSize();
    }

    public boolean getDefaultCrossMax() {
        return false;
    }

    public boolean getDefaultCrossMin() {
        return false;
    }

    /**
     * The categories that have a label but no data point in any series.
     */
    public int getExtendedValueCount() {
        return Math.max(0, getBaseValueCount() - getChart().getMaxDataPointCount());
    }

    /**
     * The levels of values, main level first; each an Array of Value.
     */
    public Array getLabelLevelsArray() {
        return m_levels;
    }

    /**
     * The format of the x value of the first series' data point at the index, or null when there
     * is no such point.
     */
    ValueFormat getLinkedBaseValueFormat(int index) {
        PlotImpl plot = getPlot();
        if (plot.getSeriesCount() > 0) {
            SeriesImpl series = plot.getFirstSeriesFromID();
            if (index >= 0 && index < series.getDataPointCount()) {
                return series.getDataPointImpl(index).getXValueFormat();
            }
        }
        return null;
    }

    ValueFormat getLinkedValueFormat(int levelIndex) {
        return getLinkedBaseValueFormat(0);
    }

    /**
     * A trend line's backward forecast may reach as far as the scale allows; a plain scale sets no
     * bound.
     */
    double getMaxAllowableForecastBackward() {
        return Double.MAX_VALUE;
    }

    double getMaxAllowableForecastForward() {
        return Double.MAX_VALUE;
    }

    /**
     * The first value, which the format dialog shows as its sample; null on an empty scale.
     */
    public Value getSampleValue() {
        return getValueCount() > 0 ? getDisplayValue(0, 0) : null;
    }

    public RWScale getRWScale(RWBase parent) {
        return new RWScaleImpl(parent);
    }

    boolean isDataPointPlottable(int index) {
        return true;
    }

    /**
     * Crossing is at its default when it is automatic and neither end is forced other than by
     * default.
     */
    public boolean isDefaultCross() {
        return m_bAutoIntersection && m_bCrossMin == getDefaultCrossMin() && m_bCrossMax == getDefaultCrossMax();
    }

    public void setIntersection(double value, boolean auto) throws F1Exception {
        m_bAutoIntersection = auto;
        if (!auto) {
            m_dIntersection = value;
            m_bCrossMin = false;
            m_bCrossMax = false;
        }
        invalidateAll(false);
    }

    // ------------------------------------------------------------ package

    void init() {
        m_bReverseOrder = m_axis.getDefaultScaleReverseOrder();
        m_bCrossMin = getDefaultCrossMin();
        m_bCrossMax = getDefaultCrossMax();
        m_bAutoIntersection = true;
        m_dIntersection = 0;
        m_levels.setSize(0, true);
    }

    /**
     * With destroyOnly only the scale's derived state is dropped and the chart is not told.
     */
    void invalidate(boolean destroyOnly) {
        if (!destroyOnly) {
            m_axis.invalidate(false);
        }
    }

    void invalidateAll(boolean destroyOnly) {
        if (!destroyOnly) {
            m_axis.invalidateAll(false);
        }
    }

    /**
     * Reads the levels of values again from the data source.
     */
    void updateData() {
        getDataSource().getAxisScaleValues(getAxisType(), getAxisIndex(), m_levels);
        invalidate(true);
    }

    Value getDisplayValue(int levelIndex, int valueIndex) {
        return getBaseValue(levelIndex, valueIndex);
    }

    public Value getValue(int levelIndex, int valueIndex) {
        return getBaseValue(levelIndex, valueIndex);
    }

    /**
     * Makes the scale hold count levels, adding empty ones as needed.
     */
    void setBaseLevelCount(int count) {
        m_levels.setSize(count, true);
        for (int i = 0; i < count; i++) {
            if (m_levels.getObject(i) == null) {
                m_levels.setObject(i, new Array<Value>(Value.class));
            }
        }
    }

    Array getMainLevel() {
        return m_levels.getSize() > 0 ? (Array)m_levels.getObject(0) : null;
    }

    /**
     * Sizes the array to count values; a count of 0 empties it.
     */
    static void assureValueCount(Array values, int count) {
        values.setSize(count, true);
    }

    static void addValue(Array values, double value) {
        values.add(new Value(Value.eNumber, value));
    }

    boolean do3Dimensional() {
        return m_axis.do3Dimensional();
    }

    AxesImpl getAxes() {
        return m_axis.m_axes;
    }

    int getAxisIndex() {
        return m_axis.getIndex();
    }

    short getAxisType() {
        return m_axis.getType();
    }

    ChartImpl getChart() {
        return m_axis.getChart();
    }

    DataSource getDataSource() {
        return m_axis.getDataSource();
    }

    Group getGroup() {
        return getChart().getGroup();
    }

    PlotImpl getPlot() {
        return m_axis.getPlot();
    }

    /**
     * Read and write access to the order and the crossing of the scale.
     */
    protected class RWScaleImpl extends RWBase implements RWScale {

        protected RWScaleImpl(RWBase parent) {
            super(parent);
        }

        public void setReverseOrder(boolean cfg) {
            m_bReverseOrder = cfg;
        }

        public boolean isReverseOrder() {
            return m_bReverseOrder;
        }

        public void setCrosses(Crosses cross) {
            m_bCrossMin = cross == Crosses.min;
            m_bCrossMax = cross == Crosses.max;
        }

        public Crosses getCrosses() {
            return m_bCrossMin ? Crosses.min : (m_bCrossMax ? Crosses.max : Crosses.auto);
        }

        public void setCrossesAt(double value) {
            m_bAutoIntersection = false;
            m_dIntersection = value;
        }

        public double getCrossesAt() {
            return m_dIntersection;
        }

        public short getType() {
            return ScaleImpl.this.getType();
        }

        public void finish() {
        }
    }
}
