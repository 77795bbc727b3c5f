package com.f1j.chart;

import com.f1j.drawing.RWShapeProperties;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.SharedObj;

/**
 * The fill and the outline of a chart part. Series and data points use it as it is; labels, the
 * legend, walls and the up and down bars build on it.
 */
public class BackDropImpl
    extends SharedObj
    implements BackDrop
{
    public final ChartImpl m_chart;
    public Fill m_fill;
    public LineStyle m_line;

    BackDropImpl(ChartImpl chart)
    {
        m_chart = chart;
        m_fill = new Fill(chart);
        m_line = new LineStyle();
    }

    protected BackDropImpl(BackDropImpl rhs, CopyInfo copyInfo)
    {
        super(rhs, copyInfo);
        m_chart = Helpers.getDstCopy(rhs.m_chart, copyInfo);
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new BackDropImpl(this, copyInfo);
    }

    public void sharedCopy(Const rhs, CopyInfo copyInfo)
    {
        final BackDropImpl rRhs = (BackDropImpl)rhs;
        m_fill = Helpers.clone(rRhs.m_fill, copyInfo);
        m_line = Helpers.clone(rRhs.m_line, copyInfo);
        super.sharedCopy(rhs, copyInfo);
    }

    /**
     * This overloads equals rather than overriding Object.equals.
     */
    public boolean equals(BackDropImpl rhs)
    {
        return(m_fill.equals(rhs.m_fill) && m_line.equals(rhs.m_line));
    }

    /**
     * With bNone the part has neither fill nor outline, else both are automatic.
     */
    public void init(boolean bNone)
    {
        m_fill.init(bNone);
        m_line.init(bNone);
    }

    public void init(BackDropImpl rhs)
    {
        m_fill.init(rhs.m_fill);
        m_line.init(rhs.m_line);
    }

    public void setAuto()
    {
        m_fill.setAuto();
        m_line.setAuto();
    }

    /**
     * True while the fill and the outline are as init(bNone) left them.
     */
    public boolean isDefaultBackDropFormat(boolean bNone)
    {
        if (m_fill.isInvertNegative() || m_line.isShadow())
            return false;
        if (bNone)
            return(m_fill.isNone() && m_line.isNone());
        return(m_fill.isAuto() && m_line.isAuto());
    }

    public void delete()
    {
        m_fill.setNone();
        m_line.setNone();
        invalidate();
    }

    PlotImpl getPlot()
    {
        return m_chart.m_plot;
    }

    public Fill getFill()
    {
        return m_fill;
    }

    public LineStyle getLineStyle()
    {
        return m_line;
    }

    /**
     * The palette indexes an automatic fill stands for in the file formats.
     */
    public int getAutoPaletteForeColorIndex()
    {
        return Fill.kAutoForeColor;
    }

    public int getAutoPaletteBackColorIndex()
    {
        return Fill.kAutoBackColor;
    }

    public Format getFormat()
    {
        return getFormatImpl();
    }

    FormatImpl getFormatImpl()
    {
        FormatImpl format = new FormatImpl(m_chart);
        getFormatValues(format);
        return format;
    }

    public void setFormat(Format format)
        throws F1Exception
    {
        // Only FormatImpl is accepted. Values are converted to indexes before they are copied in.
        FormatImpl fmt = (FormatImpl)format;
        fmt.values2Indexes();
        setFormatValues(fmt);
        invalidate();
    }

    void getFormatValues(FormatImpl format)
    {
        getFormatBackDrop(format);
    }

    void setFormatValues(FormatImpl format)
    {
        setFormatBackDrop(format);
    }

    void getFormatBackDrop(FormatImpl format)
    {
        format.m_fill.set(m_fill);
        format.m_line.set(m_line);
    }

    /**
     * An automatic fill or line shows in the format as the colors and weight passed in.
     */
    void getFormatBackDrop(FormatImpl format, int iAutoForeColor, int iAutoBackColor,
        int iAutoLineColor, int iAutoLineWeight)
    {
        getFormatBackDrop(format);
        format.m_fill.setAutoValues(iAutoForeColor, iAutoBackColor);
        format.m_line.setAutoValues(iAutoLineColor, iAutoLineWeight);
    }

    /**
     * Only the parts the format defines are taken.
     */
    void setFormatBackDrop(FormatImpl format)
    {
        if (format.m_fill.isDefined())
            format.m_fill.get(m_fill);
        if (format.m_line.isDefined())
            format.m_line.get(m_line);
    }

    /**
     * Parts that are drawn on their own fire their change here.
     */
    void invalidate()
    {
        getPlot().invalidate(false);
    }

    public RWShapeProperties getRWShapeProperties(RWBase rwBase)
    {
        return new RWBackDropImpl(rwBase);
    }

    /**
     * A reader sets the shape properties from the automatic state.
     */
    public RWShapeProperties createRWShapeProperties(RWBase rwBase)
    {
        setAuto();
        return getRWShapeProperties(rwBase);
    }

    protected class RWBackDropImpl
        extends RWShapePropertiesImpl
    {
        protected RWBackDropImpl(RWBase rwBase)
        {
            super(BackDropImpl.this.m_chart, BackDropImpl.this.m_fill, BackDropImpl.this.m_line,
                rwBase);
        }
    }
}
