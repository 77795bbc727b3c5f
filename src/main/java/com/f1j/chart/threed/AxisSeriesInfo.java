/*
 * Base for three-dimensional series drawn on an AxisPlotInfo. It resolves the series' X, Y and Z
 * axis infos through the owning plot info and computes the Z range each series occupies from the Z
 * axis divisions and the gap ratio. It also picks which facet or device polygon of a solid faces
 * the viewer, based on elevation or rotation quadrant, and lays out area data labels and adds them
 * to the plot's draw order.
 */
package com.f1j.chart.threed;

import com.f1j.chart.Painter;
import com.f1j.chart.PlotGroup;
import com.f1j.chart.Threed;
import com.f1j.chart.threed.paint.DC;
import com.f1j.chart.threed.paint.Facet;
import com.f1j.chart.threed.paint.Point;
import com.f1j.chart.threed.paint.Solid;
import com.f1j.impl.paint.Polygon;

abstract class AxisSeriesInfo extends SeriesInfo
{
	AxisSeriesInfo(Painter painter)
	{
		super(painter);
	}

	AxisPlotInfo getAxisPlotInfo()
	{
		return (AxisPlotInfo)getPlotInfo();
	}

    /**
     * Returns the bottom polygon when the elevation is below nLowerBound and the top polygon when
     * it is above nUpperBound, in each case only if that facet is visible. Example: with bounds 0
     * and 10 and elevation -5 the bottom is chosen. Inside the bounds, or with the facet hidden,
     * it returns null.
     */
    Polygon getElevationPolygon(Solid solid, int nLowerBound, int nUpperBound)
	{
		Polygon polygon = null;
		final int NELEVATION = getElevation();

		if (NELEVATION < nLowerBound)
		{
			if (solid.getBottomFacet().isViewable())
				polygon = solid.getBottomDevicePolygon(true);
		}
		else if (NELEVATION > nUpperBound)
		{
			if (solid.getTopFacet().isViewable())
				polygon = solid.getTopDevicePolygon(true);
		}

		return polygon;
	}

	/**
	 * Quadrants 2, 3 and 4 select the right, back and left facets; every other quadrant selects
	 * the front. getRotationPolygon90 uses the same mapping and must stay in step with it.
	 */
	Facet getRotationFacet90(Solid solid)
	{
		Facet facet = null;

		switch (getRotationQuadrant(false))
		{
			case 2:
				facet = solid.getRightFacet();
				break;

			case 3:
				facet = solid.getBackFacet();
				break;

			case 4:
				facet = solid.getLeftFacet();
				break;

			default:
				facet = solid.getFrontFacet();
				break;
		}

		return facet;
	}

	Polygon getRotationPolygon90(Solid solid)
	{
		Polygon polygon = null;

		switch (getRotationQuadrant(false))
		{
			case 2:
				polygon = solid.getRightDevicePolygon(true);
				break;

			case 3:
				polygon = solid.getBackDevicePolygon(true);
				break;

			case 4:
				polygon = solid.getLeftDevicePolygon(true);
				break;

			default:
				polygon = solid.getFrontDevicePolygon(true);
				break;
		}

		return polygon;
	}

	AxisInfo getXAxisInfo()
	{
		return getAxisPlotInfo().getXAxisInfo4Series(m_series);
	}

	AxisInfo getYAxisInfo()
	{
		return getAxisPlotInfo().getYAxisInfo4Series(m_series);
	}

	AxisInfo getZAxisInfo()
	{
		return getAxisPlotInfo().getZAxisInfo4Series(m_series);
	}

    /**
     * Returns the Z range through pRet: x holds zMin and y holds zMax. The slot is shrunk by the
     * gap ratio, and the spare space is split evenly on both sides. Example: a division length of
     * 0.4 with a gap of 100 gives a size of 0.2 and a space of 0.1; at point p this yields zMin
     * p-0.1 and zMax p-0.3, or p+0.3 and p+0.1 when the axis is reversed.
     */
    void computeZCoordinates(Point pRet)
    {
		Threed threed = getThreed();
		PlotGroup plotGroup = getPlotGroup();
		AxisPlotInfo plotInfo = getAxisPlotInfo();
        AxisInfo axisInfoZ = getZAxisInfo();

        final boolean bGrouped = plotInfo.m_bClustered || plotGroup.doStack();
        final int NINDEX = bGrouped ? 0 : getLayoutIndex();

        float dLengthOfDivision =
        	bGrouped ? axisInfoZ.getLength3D() : axisInfoZ.getLengthOfDivision(NINDEX);

		float dWorldPoint = axisInfoZ.getPointOfDivision(NINDEX);

        float dDivisionSize = dLengthOfDivision / (1 + threed.getZGapRatio() / 100f);
        float dSpace = (dLengthOfDivision - dDivisionSize) / 2;

        float zMin = axisInfoZ.m_bReversed ? dWorldPoint + dSpace + dDivisionSize: dWorldPoint - dSpace;
        float zMax = zMin - dDivisionSize;

        pRet.x = zMin;
        pRet.y = zMax;
	}

	/**
	 * pMiddle carries two z values in x and y, as filled by computeZCoordinates. With perspective
	 * the label is centred on the one with the smaller view distance; otherwise x is used. Returns
	 * true only when the label is visible.
	 */
	boolean layoutAreaLabel(DC dc, Point pMiddle, float x, float y, int nPoint)
	{
		boolean bPainted = false;

        DataLabelInfo dataLabelInfo = getPointLabelInfo3D(nPoint);

		if (dataLabelInfo.isVisible())
		{
		    float zCenter;

			if (isUsePerspective())
			{
			    float z1 = pMiddle.x;
			    float z2 = pMiddle.y;
			    float d1 = dc.viewDistance(x, y, z1);
			    float d2 = dc.viewDistance(x, y, z2);

			    zCenter = (d1 < d2) ? z1 : z2;
			}
			else
				zCenter = pMiddle.x;

            dataLabelInfo.layoutCentered(dc, x, y, zCenter);

            bPainted=true;
		}

		return (bPainted);
	}

	void finishLayoutAreaLabels(Solid solid, boolean bVisibleLabels)
	{
		if (bVisibleLabels)
		{
			AxisPlotInfo plotInfo = getAxisPlotInfo();
			// Labels get a view distance just below the solid's, so they sort beside it in the
			// draw order without tying with it.
			float dFudge = solid.getViewDistance() - 1e-07F;

			final int NSIZE = getSize();

			for (int nSample=0; nSample < NSIZE; ++nSample)
			{
				DataLabelInfo dataLabelInfo = getPointLabelInfo3D(nSample);

				if (dataLabelInfo.isVisible())
				{
					dataLabelInfo.setViewDistance(dFudge);
					plotInfo.addToDrawOrder(dataLabelInfo);
				}
			}
		}
	}
}
