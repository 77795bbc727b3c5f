package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Rectangle;

/**
 * The data label of a bar or column: placed beyond the end of the bar, inside its end, in its
 * centre, or inside its base. The end is the side away from the axis, which for a bar that runs
 * against the usual direction is the other side.
 */
class BarDataLabelInfo extends DataLabelInfo
{
    BarDataLabelInfo(final Painter painter, final DataPointInfo dataPointInfo)
    {
        super(painter, dataPointInfo);
    }

    /**
     * @param rect the bar
     * @param vertical true for columns, which grow up from the axis
     */
    void layout(final DC dc, final Rectangle rect, final boolean vertical)
    {
        if (!isVisible())
            return;

        computeSize(dc);
        final boolean bReverse = ((BarDataPointInfo)m_dataPointInfo).m_bReverseLayout;
        final int gap = m_painter.m_iX36;
        int xCenter = rect.midX();
        int yCenter = rect.midY();

        switch (getCurrentPosition())
        {
        case 3: // centre
            break;
        case 2: // inside end
            if (vertical)
                yCenter = bReverse ? rect.bottom() - gap - halfHeight() : rect.y + gap + halfHeight();
            else
                xCenter = bReverse ? rect.x + gap + halfWidth() : rect.right() - gap - halfWidth();
            break;
        case 4: // inside base
            if (vertical)
                yCenter = bReverse ? rect.y + gap + halfHeight() : rect.bottom() - gap - halfHeight();
            else
                xCenter = bReverse ? rect.right() - gap - halfWidth() : rect.x + gap + halfWidth();
            break;
        default: // outside end
            if (vertical)
                yCenter = bReverse ? rect.bottom() + gap + halfHeight() : rect.y - gap - halfHeight();
            else
                xCenter = bReverse ? rect.x - gap - halfWidth() : rect.right() + gap + halfWidth();
            break;
        }

        x = xCenter - halfWidth();
        y = yCenter - halfHeight();
        m_iDefaultX = midX();
        m_iDefaultY = midY();
        if (isAutoLocation())
            view2Model(false);
        else
            model2View();
        layoutLine(rect.midX(), vertical ? (bReverse ? rect.bottom() : rect.y) : rect.midY());
    }
}
