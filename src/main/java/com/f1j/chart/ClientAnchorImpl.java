package com.f1j.chart;

import com.f1j.drawing.ClientAnchor;
import com.f1j.impl.paint.Rect;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * Where a shape on a chart is anchored: its left, top, right and bottom edges in model
 * coordinates, which run from 0 to 4000 across the chart's inner width or height. So the shapes
 * keep their place when the chart is resized.
 */
public class ClientAnchorImpl extends Rect implements ClientAnchor
{
    /**
     * Kept for the file formats; the shape does not size with the chart.
     */
    public boolean m_bDontSize;

    public ClientAnchorImpl()
    {
    }

    public ClientAnchorImpl(ShapeAnchorImpl shapeAnchor)
    {
        copy(shapeAnchor);
    }

    protected ClientAnchorImpl(ClientAnchorImpl src, CopyInfo copyInfo)
    {
        super(src, copyInfo);
    }

    public Mutable newInstance(CopyInfo copyInfo)
    {
        return new ClientAnchorImpl(this, copyInfo);
    }

    public void copy(Const src, CopyInfo copyInfo)
    {
        super.copy(src, copyInfo);
        m_bDontSize = ((ClientAnchorImpl)src).m_bDontSize;
    }

    public void copy(ShapeAnchorImpl shapeAnchor)
    {
        copy((Rect)shapeAnchor);
    }

    public void union(ClientAnchor anchor)
    {
        union((Rect)(ClientAnchorImpl)anchor);
    }

    /**
     * False for an anchor that holds view coordinates relative to the chart.
     */
    public boolean isModelCoordinates()
    {
        return true;
    }

    /**
     * Scales the anchor by the factors the chart's model coordinates changed by, rounding to the
     * nearest unit.
     */
    public void fixup(double dxScale, double dyScale)
    {
        left = (int)Math.round(left * dxScale);
        right = (int)Math.round(right * dxScale);
        top = (int)Math.round(top * dyScale);
        bottom = (int)Math.round(bottom * dyScale);
    }
}
