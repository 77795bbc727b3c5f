package com.f1j.chart;

import com.f1j.drawing.ShapeAnchor;
import com.f1j.impl.paint.Rect;

/**
 * Where a shape on a chart stands: its left, top, right and bottom edges in chart units, 4000 to
 * the chart's inner width or height, as its client anchor gives them.
 */
public class ShapeAnchorImpl extends Rect implements ShapeAnchor
{
    public ShapeAnchorImpl(ClientAnchorImpl clientAnchor)
    {
        super(clientAnchor.left, clientAnchor.top, clientAnchor.right, clientAnchor.bottom);
    }
}
