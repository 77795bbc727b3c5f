package com.f1j.chart;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

/**
 * What a data label shows, where it stands and how its parts are separated, or the text that
 * stands in for its automatic text.
 *
 * m_sType is a bit mask of the parts shown: 1 series name, 2 X value, 4 value, 8 percentage, 0x10
 * bubble size; 0 hides the label. m_sPosition is 0 for the default of the chart type, 1 outside,
 * 2 inside, 3 center, 4 axis, 5 above, 6 below, 7 left, 8 right, 9 auto or 11 stacked.
 */
public class DataLabelStyleImpl extends Obj implements DataLabelStyle {

    public short m_sType;
    public short m_sPosition;
    /**
     * Null stands for the default separator.
     */
    public String m_separator;
    /**
     * Null while the label shows its automatic text.
     */
    public String m_strText;

    private DataLabelImpl m_dataLabel;

    public DataLabelStyleImpl(DataLabelImpl dataLabel) {
        m_dataLabel = dataLabel;
    }

    protected DataLabelStyleImpl(DataLabelStyleImpl source, CopyInfo copyInfo) {
        super(source, copyInfo);
    }

    @Override
    public Mutable newInstance(CopyInfo copyInfo) {
        return new DataLabelStyleImpl(this, copyInfo);
    }

    @Override
    public void copy(Const source, CopyInfo copyInfo) {
        DataLabelStyleImpl style = (DataLabelStyleImpl) source;
        m_sType = style.m_sType;
        m_sPosition = style.m_sPosition;
        m_separator = style.m_separator;
        m_strText = style.m_strText;
        super.copy(source, copyInfo);
        m_dataLabel = Helpers.getDstCopy(style.m_dataLabel, copyInfo);
    }

    /**
     * Equal styles show the same parts at the same place with the same separator and text.
     */
    public boolean equals(DataLabelStyleImpl other) {
        return m_sType == other.m_sType && m_sPosition == other.m_sPosition && equals(m_separator, other.m_separator)
            && equals(m_strText, other.m_strText);
    }

    /**
     * Returns the position that the default stands for with the chart type of the label's
     * series: auto for pies, doughnuts and bar of pies, outside for columns and bars, right for
     * lines, scatters and radars, and center for the others.
     */
    public short getDefaultPosition() {
        switch (m_dataLabel.getSeriesType()) {
        case 6:
        case 7:
        case 10:
            return 9;
        case 0:
        case 4:
            return 1;
        case 1:
        case 8:
        case 11:
            return 8;
        default:
            return 3;
        }
    }

    /**
     * Returns the position, with the default resolved for the chart type.
     */
    public short getPosition() {
        return m_sPosition == 0 ? getDefaultPosition() : m_sPosition;
    }

    @Override
    public String getText() {
        return m_strText;
    }

    /**
     * Shows no part, at the default position, with the default separator and automatic text.
     */
    public void init() {
        m_sType = 0;
        m_sPosition = 0;
        m_separator = null;
        m_strText = null;
    }

    public void init(DataLabelStyleImpl source) {
        m_sType = source.m_sType;
        m_sPosition = source.m_sPosition;
        m_separator = source.m_separator;
        m_strText = source.m_strText;
    }

    @Override
    public boolean isAutoText() {
        return m_strText == null;
    }

    /**
     * Returns true if the label shows a percentage on a chart with axes, where the percentage
     * takes the value format.
     */
    public boolean isPercentTypeOnAxesChart() {
        return (m_sType & 8) != 0 && m_dataLabel.getChart().usesAxes();
    }

    /**
     * Sets the text and tells the chart.
     */
    @Override
    public void setText(String text, boolean bAuto) {
        setTextDirect(text, bAuto);
        m_dataLabel.invalidate();
    }

    /**
     * Sets the parts the label shows, a bit mask as m_sType holds it; 0 hides the label. The
     * layout uses it to drop labels that do not fit, so it does not tell the chart.
     */
    @Override
    public void setType(short type) {
        m_sType = type;
    }

    /**
     * Sets the text that stands in for the automatic text; with bAuto, or a null text, the label
     * goes back to its automatic text.
     */
    public void setTextDirect(String text, boolean bAuto) {
        m_strText = bAuto ? null : text;
    }

    /**
     * A position belongs to the kind of chart it was chosen for: on a change between a chart with
     * axes and one without, the label goes back to the default position of the new type. The
     * number of axes does not matter to the style.
     */
    public void update4ChartType(short fromChartType, short toChartType, boolean twoAxes) {
        if (usesAxes(fromChartType) != usesAxes(toChartType)) {
            m_sPosition = 0;
        }
    }

    private static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static boolean usesAxes(short chartType) {
        return chartType != 6 && chartType != 7 && chartType != 10;
    }
}
