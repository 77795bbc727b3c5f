/*
 * Holds the data-label settings for either a whole series (m_series set) or a single data point
 * (m_dataPoint set), with a fallback from point to series. A point label owns no label storage or
 * style at first; each getter then returns the series label's object, and the create methods make
 * a point override by copying the series values. Format objects carry properties in both
 * directions. A setFormat call on a series label is also applied to every point override that
 * already exists. valueToBuffer builds the auto text from the style's show-type bits. The inner
 * RWDataLabelImpl gives read/write access, and every write goes through the create methods.
 */
package com.f1j.chart;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.paint.Point;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Group;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.SharedObj;
import com.f1j.util.Value;
import com.f1j.util.ValueFormat;

import java.util.TreeSet;

public class DataLabelImpl extends SharedObj implements DataLabel {

    /**
     * Null means this label has no own storage and getLabelImpl falls back to the series label.
     */
    private LabelStorageImpl m_label;
    /**
     * Null means no own style; getStyleImpl then returns the series label's style, and isVisible
     * and the text building read that inherited style.
     */
    private DataLabelStyleImpl m_style;
    /**
     * A non-null value marks this as a series-level label, because isSeriesDataLabel tests only
     * this field.
     */
    SeriesImpl m_series;
    /**
     * The owning point of a point-level label, and the source of the values, percentages and
     * category text written into the label.
     */
    DataPointImpl m_dataPoint;

    /**
     * Creates the label storage and the style at once but sets no owner.
     */
    public DataLabelImpl(ChartImpl chart) {
        m_label = new LabelStorageImpl(chart, (short) 0);
        m_style = new DataLabelStyleImpl(this);
    }

    /**
     * A series label starts with its own label and style, and these are the defaults that its
     * point labels fall back to.
     */
    DataLabelImpl(SeriesImpl series) {
        this(series.getChart());
        m_series = series;
    }

    /**
     * A point label starts with no label or style, so it inherits everything until createLabelImpl
     * or createStyleImpl adds an override.
     */
    DataLabelImpl(DataPointImpl dp) {
        m_dataPoint = dp;
    }

    /**
     * Assigns none of the fields itself; sharedCopy fills them after sharedNewInstance builds the
     * copy.
     */
    protected DataLabelImpl(DataLabelImpl src, CopyInfo ci) {
        super(src, ci);
    }

    @Override
    public Mutable sharedNewInstance(CopyInfo ci) {
        return new DataLabelImpl(this, ci);
    }

    @Override
    public void sharedCopy(Const src, CopyInfo ci) {
        DataLabelImpl csrc = (DataLabelImpl) src;
        // The label and style are cloned, but the series and point are looked up with getDstCopy
        // instead of being cloned.
        m_label = Helpers.clone(csrc.m_label, ci);
        m_style = Helpers.clone(csrc.m_style, ci);
        super.sharedCopy(src, ci);
        m_series = Helpers.getDstCopy(csrc.m_series, ci);
        m_dataPoint = Helpers.getDstCopy(csrc.m_dataPoint, ci);
    }

    /**
     * On a point label, clearing both parts makes it inherit the whole series setup again.
     */
    public void clearAll() {
        clearLabel();
        clearStyle();
    }

    public void clearLabel() {
        m_label = null;
    }

    public void clearStyle() {
        m_style = null;
    }

    @Override
    public Label createLabel() {
        return createLabelImpl();
    }

    /**
     * Copy on write: the new storage is first set from the series label's storage, so the override
     * starts with the same values as the inherited label.
     */
    public LabelImpl createLabelImpl() {
        if (!hasLabel()) {
            m_label = new LabelStorageImpl(getChart(), (short) 0);
            m_label.init(getSeries().m_dataLabel.m_label);
        }

        return m_label;
    }

    @Override
    public DataLabelStyle createStyle() {
        return createStyleImpl();
    }

    /**
     * Works like createLabelImpl: a new style is set from the series label's style before it is
     * returned.
     */
    public DataLabelStyleImpl createStyleImpl() {
        if (!hasStyle()) {
            m_style = new DataLabelStyleImpl(this);
            m_style.init(getSeries().m_dataLabel.m_style);
        }

        return m_style;
    }

    public final boolean hasLabel() {
        return m_label != null;
    }

    public final boolean hasStyle() {
        return m_style != null;
    }

    /**
     * A series label resets its own parts to their defaults and drops the overrides of all its
     * points. A point label just drops its overrides. Both cases then fire a change event.
     */
    @Override
    public void delete() {
        if (isSeriesDataLabel()) {
            init();
            int i = m_series.getDataPointCount();
            // Counts down from the last point to index 0.
            while (i-- > 0) {
                m_series.getDataPointImpl(i).m_dataLabel.clearAll();
            }
        } else {
            clearAll();
        }

        invalidate();
    }

    @Override
    public Label getLabel() {
        return getLabelImpl();
    }

    /**
     * The fallback goes one level only, to the series label's own getLabelImpl.
     */
    public LabelImpl getLabelImpl() {
        return hasLabel() ? m_label : getSeries().m_dataLabel.getLabelImpl();
    }

    @Override
    public DataLabelStyle getStyle() {
        return getStyleImpl();
    }

    public DataLabelStyleImpl getStyleImpl() {
        return hasStyle() ? m_style : getSeries().m_dataLabel.getStyleImpl();
    }

    public SeriesImpl getSeries() {
        return isSeriesDataLabel() ? m_series : m_dataPoint.m_series;
    }

    @Override
    public short getSeriesType() {
        return getSeries().getType();
    }

    @Override
    public Format getFormat() {
        // Returns a new Format built from the effective values, inherited parts included; changing
        // it has no effect until it is passed to setFormat.
        FormatImpl format = new FormatImpl(getChart());
        getFormatValues(format);
        return format;
    }

    /**
     * Resets only the parts that already exist; it does not create a missing label or style.
     */
    public void init() {
        if (hasLabel()) {
            m_label.init(true, true);
        }
        if (hasStyle()) {
            m_style.init();
        }
    }

    /**
     * Makes this label match src part by part. A part that src has is copied into an override, and
     * a part that src lacks is cleared so it is inherited.
     */
    public void init(DataLabelImpl src) {
        if (src.hasLabel()) {
            createLabelImpl().init(src.m_label);
        } else {
            clearLabel();
        }
        if (src.hasStyle()) {
            createStyleImpl().init(src.m_style);
        } else {
            clearStyle();
        }
    }

    @Override
    public boolean isVisible() {
        // A show type of zero means no content bits are set, and the label counts as hidden.
        return getStyleImpl().m_sType != 0;
    }

    @Override
    public void setFormat(Format format) throws F1Exception {
        FormatImpl fImpl = (FormatImpl) format;

        // The values are turned into indexes before any label reads the format.
        fImpl.values2Indexes();

        setFormatValues(fImpl);
        // Points without overrides already inherit the new series values. So only the overrides
        // that exist are updated here, which keeps them in step with the series.
        if (isSeriesDataLabel()) {
            int i = m_series.getDataPointCount();
            while (i-- > 0) {
                DataLabelImpl dataLabel = m_series.getDataPointImpl(i).m_dataLabel;
                if (dataLabel.hasStyle()) {
                    dataLabel.setFormatStyle(fImpl);
                }
                if (dataLabel.hasLabel()) {
                    dataLabel.setFormatLabel(fImpl);
                }
            }
        }
        invalidate();
    }

    @Override
    public FormatBuffer valueToBuffer(FormatBuffer buffer) {
        // Auto text is used when there is no own style or when the own style is marked auto;
        // otherwise the fixed m_strText is copied in.
        if (!hasStyle() || m_style.isAutoText()) {
            DataLabelStyleImpl style = getStyleImpl();

            String separator = style.m_separator;
            short sType = style.m_sType;
            // A show type of 10 (x bit 2 plus percent bit 8) with no separator puts the x text and
            // the percentage on separate lines, joined by CRLF.
            if (separator == null && sType == 10) {
                xToBuffer(buffer);
                buffer.append("\r\n");
                FormatBuffer buffer2 = getChart().getGlobalBuffer2();
                percentToBuffer(buffer2);
                buffer.append(buffer2);
            } else {
                // With no separator set, parts are joined with a comma and a space.
                if (separator == null) {
                    separator = ", ";
                }
                // The parts follow a fixed order: series name (1), x (2), value 0 (4), percent
                // (8), value 2 (0x10). Each part is followed by the separator, and the last
                // separator is removed below. For example, sType 5 gives the series name, then ",
                // ", then the value.
                if ((sType & 1) != 0) {
                    seriesNameToBuffer(buffer);
                    buffer.append(separator);
                }
                if ((sType & 2) != 0) {
                    // The x part is written into the shared second buffer and then appended,
                    // because xToBuffer may call init on the buffer it gets.
                    FormatBuffer buffer2 = getChart().getGlobalBuffer2();
                    xToBuffer(buffer2);
                    buffer.append(buffer2);
                    buffer.append(separator);
                }
                if ((sType & 4) != 0) {
                    FormatBuffer buffer2 = getChart().getGlobalBuffer2();
                    valueToBuffer(getDisplayValue((short) 0), buffer2);
                    buffer.append(buffer2);
                    buffer.append(separator);
                }
                if ((sType & 8) != 0) {
                    FormatBuffer buffer2 = getChart().getGlobalBuffer2();
                    percentToBuffer(buffer2);
                    buffer.append(buffer2);
                    buffer.append(separator);
                }
                if ((sType & 0x10) != 0) {
                    FormatBuffer buffer2 = getChart().getGlobalBuffer2();
                    valueToBuffer(getDisplayValue((short) 2), buffer2);
                    buffer.append(buffer2);
                    buffer.append(separator);
                }
                // The length check keeps the removal from going past the start when no part was
                // written, for example when sType is 0 and the buffer is empty.
                int length = separator.length();
                if (buffer.length() >= length) {
                    buffer.delete(buffer.length() - length, length);
                }
            }
        } else {
            buffer.init(m_style.m_strText);
        }
        return buffer;
    }

    /**
     * This and the font and value-format helpers below act only on this label's own storage and do
     * nothing while it inherits.
     */
    void addFont(TreeSet<Font> fonts) {
        if (hasLabel()) {
            m_label.addFont(fonts);
        }
    }

    void autoScaleFont() {
        if (hasLabel()) {
            m_label.autoScaleFont();
        }
    }

    void font2Default() {
        if (hasLabel()) {
            m_label.font2Default();
        }
    }

    void setFontsAsUsed() {
        if (hasLabel()) {
            m_label.setFontsAsUsed();
        }
    }

    void setValueFormatsAsUsed() {
        if (hasLabel()) {
            m_label.setValueFormatsAsUsed();
        }
    }

    ChartImpl getChart() {
        // With own storage the chart comes from the label; otherwise it comes through the series.
        return hasLabel() ? m_label.m_chart : getSeries().getChart();
    }

    PlotImpl getPlot() {
        return getChart().m_plot;
    }

    PlotGroupImpl getPlotGroupImpl() {
        return isSeriesDataLabel() ? m_series.getPlotGroupImpl() : m_dataPoint.getPlotGroupImpl();
    }

    /**
     * A series label raises a series change with the series index, and a point label raises a
     * point change with its series and point indexes.
     */
    void invalidate() {
        if (isSeriesDataLabel()) {
            getChart().fireSeriesChanged(48, m_series.getIndex());
        } else {
            getChart().fireDataPointChanged(192, m_dataPoint.getSeriesIndex(), m_dataPoint.getIndex());
        }
    }

    void getFormatStyle(FormatImpl format) {
        try {
            if (isSeriesDataLabel()) {
                m_series.addFormatDataLabelStyle(format);
            } else {
                format.m_dataLabel.add(getStyleImpl());
                // An inherited label counts as having an automatic position.
                format.m_dataLabel.setDefineProp(DataLabelFormat.ePosition, hasLabel() ? m_label.m_location.isAuto() : true);
            }
        } catch (InvalidArgumentException e) {
            // The assert line runs only when assertions are enabled, so the exception is otherwise
            // ignored.
            assert logExceptionAndAssert(e);
        }

    }

    final boolean isSeriesDataLabel() {
        return m_series != null;
    }

    /*  Extracts properties from DataLabel and place them into Format.
     *
     */
    private void getFormatValues(FormatImpl format) {
        getLabelImpl().getFormatValues(format);
        // A series label uses its first data point to get the sample value and the linked value
        // format.
        DataPointImpl dpImpl = isSeriesDataLabel() ? m_series.getFirstDataPoint() : m_dataPoint;
        DataLabelStyleImpl style = getStyleImpl();
        format.setValueFormatSampleValue(dpImpl.getSampleValue(style.m_sType));
        format.checkLinkedValueFormat(dpImpl.getLinkedValueFormat(style.m_sType));
        getFormatStyle(format);
    }

    /**
     * The format is written into a style override. If the label stays visible and a point's new
     * style equals the series style, the override is dropped again. A hidden series label is
     * reset, and a hidden point label loses both overrides.
     */
    void setFormatStyle(FormatImpl format) {
        DataLabelStyleImpl newStyle = createStyleImpl();
        format.m_dataLabel.get(newStyle);

        if (isVisible()) {
            if (!isSeriesDataLabel() && newStyle.equals(getSeries().m_dataLabel.getStyleImpl())) {
                clearStyle();
            }
        } else {
            if (isSeriesDataLabel()) {
                init();
            } else {
                clearAll();
            }
        }
    }

    private void setFormatLabel(FormatImpl format) {
        // A hidden label keeps no label override. A point override that equals the series label is
        // dropped, just as in setFormatStyle.
        if (isVisible()) {
            LabelImpl newLabel = createLabelImpl();
            newLabel.setFormatValues(format);
            if (!isSeriesDataLabel() && newLabel.equals(getSeries().m_dataLabel.getLabelImpl())) {
                clearLabel();
            }
        }
    }

    /*  Applies the Format's properties to the DataLabel.  */
    private void setFormatValues(FormatImpl format) {
        // The style is set first because setFormatLabel checks isVisible, which reads the style.
        setFormatStyle(format);
        setFormatLabel(format);
    }

    /* Updates properties in DataLabel due to changed the chart type
     *
     */
    void update4ChartType(final short fromChartType, final short toChartType, boolean twoAxes) {
        if (hasStyle()) {
            m_style.update4ChartType(fromChartType, toChartType, twoAxes);
        }
        // When the label shows a percentage on an axes chart, the value format is forced to follow
        // the linked format.
        if (hasLabel() && getStyleImpl().isPercentTypeOnAxesChart()) {
            m_label.m_bValueFormatLinked = true;
        }

    }

    private void percentToBuffer(FormatBuffer buffer) {
        ChartImpl chart = getChart();
        boolean bPercValueFormatLinked;
        ValueFormat valueFormat;
        LabelImpl label = getLabelImpl();
        // A linked format uses the chart's global percent format. Otherwise the label's own format
        // is unparsed into the buffer and compared with the chart's local percent format text, and
        // that result decides the linked flag passed to getYValuePercent.
        if (label.m_bValueFormatLinked) {
            bPercValueFormatLinked = true;
            valueFormat = chart.getGlobalPercentValueFormat();
        } else {
            valueFormat = label.m_valueFormat;
            Group group = chart.getGroup();
            valueFormat.unparse(group, group.getBasicLocaleInfo(), buffer);
            bPercValueFormatLinked = buffer.equalsString(chart.getPercentValueFormatLocal());
        }

        Value value = chart.getGlobalValue(m_dataPoint.getYValuePercent(bPercValueFormatLinked));
        chart.valueToBuffer(value, valueFormat, buffer);
    }

    private void seriesNameToBuffer(FormatBuffer buffer) {
        getSeries().valueToBuffer(buffer);
    }

    private void valueToBuffer(Value value, FormatBuffer buffer) {
        // When the percent bit is set, values are formatted with a null format instead of the
        // label's own format.
        if ((getStyleImpl().m_sType & 8) != 0) {
            getChart().valueToBuffer(value, null, buffer);
        } else {
            LabelImpl label = getLabelImpl();
            getChart().valueToBuffer(value, label.m_bValueFormatLinked ? null : label.m_valueFormat, buffer);
        }
    }

    private void xToBuffer(FormatBuffer buffer) {
        XAxisImpl axis = getPlot().getXAxisImpl(0);
        // A value axis shows the point's value at index 1. A category axis uses the scale's base
        // value for the point's index. In a BopPop chart, the last point gets a resource string
        // instead.
        if (axis.isValueScale()) {
            valueToBuffer(getDisplayValue((short) 1), buffer);
        } else {
            ChartImpl chart = getChart();
            if (chart.isBopPop() && m_dataPoint.getIndex() == m_dataPoint.m_series.getDataPointCount() - 1) {
                buffer.init(chart.getRscString(1073741864));
            } else {
                valueToBuffer(axis.m_scale.getBaseValue(0, m_dataPoint.getIndex()), buffer);
            }
        }
    }

    private Value getDisplayValue(short valueIndex) {
        DataPointValue dpValue = m_dataPoint.getDataPointValue(valueIndex);
        // A missing value is shown as 0.0 when the plot's empty-values type is 1; otherwise the
        // stored value is passed through even if it is empty.
        return (dpValue.isEmptyValue() && getPlot().getEmptyValuesType() == 1)
                ? getChart().getGlobalValue(0.0) : dpValue.getValue();
    }

    /**
     * Unlike getRWDataLabel, this makes sure the label has its own storage first.
     */
    public RWDataLabel createRWDataLabel(RWBase manipulator) {
        return new RWDataLabelImpl(manipulator, true);
    }

    public RWDataLabel getRWDataLabel(RWBase manipulator) {
        return new RWDataLabelImpl(manipulator);
    }

    /**
     * Writes made through this view call createStyleImpl, so changing a point label gives that
     * point its own style.
     */
    private final class RWDataLabelImpl extends LabelImpl.RWChartElementImpl implements RWDataLabel {
        /**
         * Becomes false once computePercentCoordinates has run on a chart without axes;
         * getLocation then forces the location to auto.
         */
        private boolean m_laidOut = true;

        private RWDataLabelImpl(RWBase manipulator, boolean isCreate) {
            super((isCreate ? DataLabelImpl.this.createLabelImpl() : DataLabelImpl.this.getLabelImpl()), manipulator);
        }

        private RWDataLabelImpl(RWBase manipulator) {
            this(manipulator, false);
        }

        @Override
        public void delete() {
            // Resets the label like the outer delete, but it leaves the point overrides alone and
            // fires no change.
            if (DataLabelImpl.this.isSeriesDataLabel()) {
                DataLabelImpl.this.init();
            } else {
                DataLabelImpl.this.clearAll();
            }
        }

        @Override
        public RWLine getLeaderLines() {
            return DataLabelImpl.this.getPlot().m_dataLabelLines.getRWLine(this);
        }

        @Override
        public void setPosition(short position) {
            DataLabelImpl.this.createStyleImpl().m_sPosition = position;
        }

        @Override
        public short getPosition() {
            return DataLabelImpl.this.getStyleImpl().getPosition();
        }

        @Override
        public short getDefaultPosition() {
            return DataLabelImpl.this.getStyleImpl().getDefaultPosition();
        }

        @Override
        public void setSeparator(String separator) {
            DataLabelImpl.this.createStyleImpl().m_separator = separator;
        }

        @Override
        public String getSeparator() {
            return DataLabelImpl.this.getStyleImpl().m_separator;
        }

        @Override
        public void addShowType(short showType) {
            // Bits can only be added here; none of the members here clears a bit.
            DataLabelImpl.this.createStyleImpl().m_sType |= showType;
        }

        @Override
        public short getShowTypes() {
            return DataLabelImpl.this.getStyleImpl().m_sType;
        }

        @Override
        public void appendText(String text) {
            // concatenates text to the current text used
            DataLabelStyleImpl style = DataLabelImpl.this.createStyleImpl();
            String currentText = style.m_strText;
            // Text that is null is treated as empty, so the first append sets the text to the
            // given string.
            style.setTextDirect(((currentText == null) ? "" : currentText) + text, false);
        }

        @Override
        public void setFormula(String formula) {
            // Appends the formula to the current text instead of replacing it.
            appendText(formula);
        }

        @Override
        public String getText() {
            // Returns null in auto mode, because the text is then built by valueToBuffer.
            return isAutoText() ? null : DataLabelImpl.this.getStyleImpl().getText();
        }

        @Override
        public boolean isAutoText() {
            return DataLabelImpl.this.getStyleImpl().isAutoText();
        }

        @Override
        public boolean hasLabel() {
            return DataLabelImpl.this.hasLabel();
        }

        @Override
        public boolean hasStyle() {
            return DataLabelImpl.this.hasStyle();
        }

        @Override
        public RWLocation getLocation() {
            RWLocation result = super.getLocation();
            if (!result.isAutoLocation()) {
                PlotImpl plot = DataLabelImpl.this.getPlot();
                // A manual location is reported as auto when an axes chart has empty plot
                // coordinates, or when no layout happened.
                if (DataLabelImpl.this.getChart().usesAxes() && plot.getTwipsCoordinates().isEmpty()
                        || !m_laidOut) {
                    result.forceAuto();
                }
            }
            return result;
        }

        @Override
        protected void computePercentCoordinates(Location location, Location.PercentCoordinates pointsP) {
            if (DataLabelImpl.this.getChart().usesAxes()) {
                Point offset = location.getOffset();

                // The offset is treated as thousandths of the plot size and turned into twips with
                // a bias of plus or minus 500. For example, an x offset of 100 with a plot width
                // of 5000 gives 500.5. Dividing by a chart width of 10000 then gives 0.05005.
                double xOffset = (offset.x * DataLabelImpl.this.getPlot().getTwipsCoordinates().width + (offset.x < 0 ? -1000 : 1000) / 2) / 1000.0;

                pointsP.setXOffset(xOffset / DataLabelImpl.this.getChart().getTwipsCoordinates().width);

                double yOffset = (offset.y * DataLabelImpl.this.getPlot().getTwipsCoordinates().height + (offset.y < 0 ? -1000 : 1000) / 2) / 1000.0;

                pointsP.setYOffset(yOffset / DataLabelImpl.this.getChart().getTwipsCoordinates().height);
            } else {
                // A chart without axes gets no offsets; the flag is cleared so getLocation reports
                // auto.
                m_laidOut = false;
            }
        }

    }

}
