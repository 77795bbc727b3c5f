/*
 * Three-dimensional axis title. It caps its own size from the painter's inner size and the axis
 * length, and takes its offset from the tick labels of the 3D axis info it belongs to. Location
 * offsets are converted in chart units in both directions.
 */
package com.f1j.chart.threed;

import com.f1j.chart.AxisInfoBase;
import com.f1j.chart.Location;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Size;

public class AxisTitleInfo extends com.f1j.chart.AxisTitleInfo
{
	public AxisTitleInfo(AxisInfoBase axisInfo)
    {
        super(axisInfo);
	}

    /**
     * The side across the axis is capped at 18 percent of the inner size, so an inner width of 500
     * gives 90. The side along the axis is the axis length minus both margins, but not below the
     * painter's m_iX360 or m_iY360 value. Both global points are released together.
     */
    public void calculateMaxSize(DC dc, Size size)
    {
    	Point ptInnerSize = m_painter.getGlobalPoint();
    	Point ptMargins = m_painter.getGlobalPoint();

    	m_painter.getInnerSize(ptInnerSize);
    	getMargin(dc, ptMargins);

        int nMaxWidth = 0;
        int nMaxHeight = 0;

        if (m_axisInfo.m_bVerticalForTickLabels)
        {
        	nMaxWidth = (ptInnerSize.x * 18) / 100;
            nMaxHeight = Math.max(getAxisLength() - (ptMargins.y * 2), m_painter.m_iY360);
		}
        else
        {
            nMaxWidth = Math.max(getAxisLength() - (ptMargins.x * 2), m_painter.m_iX360);
        	nMaxHeight = (ptInnerSize.y * 18) / 100;
		}

    	m_painter.releaseGlobalPoints(2);

    	size.cx = nMaxWidth;
    	size.cy = nMaxHeight;
    }

	/**
	 * The cast requires that the title was built for a 3D AxisInfo.
	 */
	private AxisInfo getAxisInfo3D()
    {
    	return (AxisInfo)m_axisInfo;
    }

    public boolean doFontManagerFromLayout()
    {
    	return false;
    }

    public int getOffsetFromLabels(DC dc)
    {
		return getAxisInfo3D().getLabelOffsetFromAxis(dc);
	}

    public void model2ViewXYOffset(Location loc)
    {
    	model2ViewXYOffsetChartUnits(loc);
    }

    public void view2ModelXYOffset(Location loc)
    {
    	view2ModelXYOffsetChartUnits(loc);
    }
}
