package com.f1j.chart;

import com.f1j.drawing.RWShapeProperties;
import com.f1j.impl.paint.RWFill;
import com.f1j.impl.paint.RWPen;
import com.f1j.util.RWBase;

/**
 * Read and write access to the fill and line of a chart part, for the file readers and writers.
 * Colors go through the chart's palette. A part without a fill (a line) or without a line has
 * null there and reports it as unused. The shadow is the line style's.
 */
public abstract class RWShapePropertiesImpl
    extends RWBase
    implements RWShapeProperties
{
    protected final ChartImpl m_chart;

    private final Fill m_fill;

    private final LineStyle m_line;

    protected RWShapePropertiesImpl(ChartImpl chart, Fill fill, LineStyle line, RWBase parent)
    {
        super(parent);
        m_chart = chart;
        m_fill = fill;
        m_line = line;
    }

    public boolean isFillUsed()
    {
        return m_fill != null;
    }

    public boolean isLineUsed()
    {
        return m_line != null;
    }

    public RWFill getFill()
    {
        return m_fill.getRWFill(m_chart, this);
    }

    public RWPen getPen()
    {
        return m_line.getRWPen(m_chart, this);
    }

    /**
     * Default when the line has its automatic color and width and the fill, if any, is
     * automatic.
     */
    public boolean isDefaultFormat()
    {
        if (isLineUsed())
        {
            RWPen pen = getPen();
            if (!pen.isDefaultColor() || !pen.isDefaultWidth())
                return false;
        }
        return !isFillUsed() || getFill().isAuto();
    }

    /**
     * The parts whose Excel 2007 defaults differ from their own override this; the others keep
     * the defaults they were initialised with.
     */
    public void setExcel2007ShapePropertiesDefaults()
    {
    }

    public boolean isShadow()
    {
        return isLineUsed() && m_line.isShadow();
    }

    public void setShadow(boolean bShadow)
    {
        if (isLineUsed())
            m_line.setShadow(bShadow);
    }
}
