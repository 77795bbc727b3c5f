/*
 * A polygon for one pie slice that also keeps its start angle, sweep angle and the rectangle its
 * wedge is built from; copy() carries all three along with the base polygon state.
 */
package com.f1j.chart;

import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rectangle;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

public class PieSlice extends Polygon {

    double m_dStartAngle;
    double m_dAngle;
    Rectangle m_rect;

    public PieSlice() {
        m_rect = new Rectangle();
    }

    @Override
    public Mutable newInstance(CopyInfo copyInfo) {
        return new PieSlice();
    }

    @Override
    public void copy(Const src, CopyInfo copyInfo) {
        super.copy(src, copyInfo);

        PieSlice pieSlice = (PieSlice) src;

        m_dStartAngle = pieSlice.m_dStartAngle;
        m_dAngle = pieSlice.m_dAngle;
        // Copied into this slice's own rectangle, since the field is not reassigned.
        m_rect.copy(pieSlice.m_rect, copyInfo);
    }
}
