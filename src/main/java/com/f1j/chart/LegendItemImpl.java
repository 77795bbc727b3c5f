package com.f1j.chart;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.RWBase;

import java.util.TreeSet;

/**
 * Base of a legend entry of a series, a data point or a trend line. The entry can be hidden, and
 * it can have a label of its own; without one it shows in the legend's label. Its key (fill,
 * line, marker) and text come from the part it stands for.
 */
public abstract class LegendItemImpl
    extends com.f1j.util.SharedObj
    implements LegendItem
{
    static final short eTypeSeries = Helpers.eLegendTypeSeries;
    static final short eTypeDataPoint = Helpers.eLegendTypeDataPoint;
    static final short eTypeTrendLine = Helpers.eLegendTypeTrendLine;
    static final short eTypeAxisLine = Helpers.eLegendTypeAxisLine;

    public boolean m_bVisible;

    /**
     * Null while the entry follows the legend's label.
     */
    private LabelStorageImpl m_label;

    protected LegendItemImpl()
    {
        m_bVisible = true;
    }

    protected LegendItemImpl(LegendItemImpl rhs, CopyInfo copyInfo)
    {
        super(rhs, copyInfo);
    }

    public void sharedCopy(Const rhs, CopyInfo copyInfo)
    {
        LegendItemImpl rRhs = (LegendItemImpl) rhs;
        m_bVisible = rRhs.m_bVisible;
        m_label = rRhs.m_label == null ? null : Helpers.clone(rRhs.m_label, copyInfo);
        super.sharedCopy(rhs, copyInfo);
    }

    abstract ChartImpl getChart();

    /**
     * The index written for the entry in a chart file: the data point's index, or -1 for a series
     * or a trend line.
     */
    public abstract int getIndexForFile();

    // ------------------------------------------------------------ LegendItem

    /**
     * Deleting an entry hides it in the legend.
     */
    public void delete()
    {
        m_bVisible = false;
        invalidate();
    }

    public Label getLabel()
    {
        return getLabelImpl();
    }

    public MFTextStyle getTextStyle()
    {
        return getLabelImpl().getTextStyle();
    }

    public boolean isKeyWide()
    {
        return isKeyLine();
    }

    // ------------------------------------------------------------ label

    public final boolean hasLabel()
    {
        return m_label != null;
    }

    /**
     * A new label starts as a copy of the legend's, so creating it changes nothing visible.
     */
    public LabelImpl createLabelImpl()
    {
        if (!hasLabel())
        {
            m_label = new LabelStorageImpl(getChart(), LabelStorageImpl.eParentTypeLegend);
            m_label.init(getChart().m_legend);
        }
        return m_label;
    }

    public LabelImpl getLabelImpl()
    {
        return hasLabel() ? m_label : getChart().m_legend;
    }

    public boolean isVisible()
    {
        return m_bVisible;
    }

    /**
     * An entry is written to a file only when it is hidden or has a label of its own.
     */
    public boolean isDefaultFormat()
    {
        return m_bVisible && !hasLabel();
    }

    void init()
    {
        m_bVisible = true;
        m_label = null;
    }

    void invalidate()
    {
        getChart().m_legend.invalidateItems();
        getChart().m_legend.invalidate();
    }

    // ------------------------------------------------------------ fonts

    void addFont(TreeSet<Font> setFont)
    {
        if (hasLabel())
            m_label.addFont(setFont);
    }

    void autoScaleFont()
    {
        if (hasLabel())
            m_label.autoScaleFont();
    }

    void clearFontBasis()
    {
        if (hasLabel())
            m_label.clearFontBasis();
    }

    void font2Default()
    {
        if (hasLabel())
            m_label.font2Default();
    }

    void setFontsAsUsed()
    {
        if (hasLabel())
            m_label.setFontsAsUsed();
    }

    /**
     * A label of the entry's own takes the legend's new format; with bFontOnly only its font.
     */
    void setFormatValues(FormatImpl format, boolean bFontOnly)
    {
        if (hasLabel())
        {
            if (bFontOnly)
                m_label.setFormatFont(format);
            else
                m_label.setFormatValues(format);
        }
    }

    // ------------------------------------------------------------ RW

    RWLegendItem getRWLegendItem(RWBase parent)
    {
        return new RWLegendItemImpl(parent);
    }

    private final class RWLegendItemImpl
        extends LabelImpl.RWChartElementImpl
        implements RWLegendItem
    {
        private RWLegendItemImpl(RWBase parent)
        {
            super(LegendItemImpl.this.getLabelImpl(), parent);
        }

        public void setVisible(boolean cfg)
        {
            m_bVisible = cfg;
        }

        public boolean isVisible()
        {
            return m_bVisible;
        }

        public void createLabel()
        {
            setLabel(LegendItemImpl.this.createLabelImpl());
        }

        public boolean hasLabel()
        {
            return LegendItemImpl.this.hasLabel();
        }
    }
}
