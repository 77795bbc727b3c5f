/*
 * Holds the 3-D view settings of one plot in public fields and shows them three ways: layout reads
 * them through the Threed methods, the public API through the inner API class, and a chart reader
 * or writer through RWThreeDImpl. The constructor fills in the defaults with init, and copy takes
 * every setting from another view. The numeric API setters pass each value through checkRange
 * before storing it, and every API setter except setFloorFormat then invalidates the owning plot.
 * update4ChartType clears clustering whenever the plot's chart is not a bar chart.
 */
package com.f1j.chart;

import com.f1j.util.F1Exception;
import com.f1j.util.ObjConst;
import com.f1j.util.RWBase;

/**
 * The 3-D view settings of a plot. Rotation is 0 to 360 degrees, elevation -90 to 90, distance 0
 * to 100; the height ratio is 5 to 500, the depth ratio 20 to 2000 and the gap ratio
 * 0 to 500 percent.
 */
public class ThreedImpl implements Threed
{
	public int m_iRotation;
	public int m_iElevation;
	public int m_iDistance;
	public int m_iHeightRatio;
	public int m_iDepthRatio;
	public int m_iZGapRatio;
	public boolean m_bUsePerspective;
	public boolean m_bClustered;
	public boolean m_bAutoScaling;
	public boolean m_b2DWallsGridLines;

	/**
	 * The owning plot: its chart decides whether clustering may stay, and its invalidateAll is
	 * what the API setters call after a change.
	 */
	PlotImpl m_plot;

	ThreedImpl(PlotImpl plot)
	{
		m_plot = plot;
		// Defaults are rotation 20, elevation 15, distance 30, all three ratios at 100 percent,
		// right-angled and automatically scaled.
		init();
	}

	/**
	 * m_plot stays the plot this view belongs to.
	 */
	void copy(ThreedImpl that)
	{
		m_iRotation = that.m_iRotation;
		m_iElevation = that.m_iElevation;
		m_iDistance = that.m_iDistance;
		m_iHeightRatio = that.m_iHeightRatio;
		m_iDepthRatio = that.m_iDepthRatio;
		m_iZGapRatio = that.m_iZGapRatio;
		m_bUsePerspective = that.m_bUsePerspective;
		m_bClustered = that.m_bClustered;
		m_bAutoScaling = that.m_bAutoScaling;
		m_b2DWallsGridLines = that.m_b2DWallsGridLines;
	}

	void init()
	{
		m_iRotation = 20;
		m_iElevation = 15;
		m_iDistance = 30;
		m_iHeightRatio = 100;
		m_iDepthRatio = 100;
		m_iZGapRatio = 100;
		m_bUsePerspective = false;
		m_bClustered = false;
		m_bAutoScaling = true;
		m_b2DWallsGridLines = false;
	}

	/**
	 * Clustering is an option of bar and column charts only; another type drops it.
	 */
	void update4ChartType(short oldType, short newType, boolean matchAxes)
	{
		// Only the current type is checked, so the old type and the matchAxes flag make no
		// difference here.
		if (!m_plot.m_chart.isBar())
			m_bClustered = false;
	}

	RWThreeD getRWThreeD(RWBase parent)
	{
		return new RWThreeDImpl(parent);
	}

	public boolean doAutoScaling()
	{
		return m_bAutoScaling;
	}

	public boolean doClustered()
	{
		return m_bClustered;
	}

	public boolean doUsePerspective()
	{
		return m_bUsePerspective;
	}

	/**
	 * A right-angled view that scales itself stretches its world over the whole plot.
	 */
	public boolean doWorldFillPlot()
	{
		// For example, with auto-scaling on and perspective off this is true, and turning
		// perspective on makes it false.
		return m_bAutoScaling && !m_bUsePerspective;
	}

	public ChartModel3D getAPI()
	{
		// A new wrapper is made on each call, but every wrapper reads and writes this view's
		// fields, so a change made through one shows in all of them.
		return new API();
	}

	public int getDepthRatio()
	{
		return m_iDepthRatio;
	}

	public int getDistance()
	{
		return m_iDistance;
	}

	public int getElevation()
	{
		return m_iElevation;
	}

	public int getHeightRatio()
	{
		return m_iHeightRatio;
	}

	public int getRotation()
	{
		return m_iRotation;
	}

	public int getZGapRatio()
	{
		return m_iZGapRatio;
	}

	private void invalidate()
	{
		m_plot.invalidateAll(false);
	}

	private static int checkRange(int value, int min, int max)
		throws F1Exception
	{
		// Both bounds are inclusive: an elevation of -90 or 90 passes, but -91 goes to
		// throwF1BadArgument. The setters store only the value this returns.
		if (value < min || value > max)
			ObjConst.throwF1BadArgument();
		return value;
	}

	/**
	 * The API view of the settings. Setters check their range and redraw the plot.
	 */
	private final class API implements ChartModel3D
	{
		public int getDepthRatio()
		{
			return m_iDepthRatio;
		}

		public int getDistance()
		{
			return m_iDistance;
		}

		public int getElevation()
		{
			return m_iElevation;
		}

		public int getHeightRatio()
		{
			return m_iHeightRatio;
		}

		public int getRotation()
		{
			return m_iRotation;
		}

		public int getZGapRatio()
		{
			return m_iZGapRatio;
		}

		public boolean isAutoScaling()
		{
			return m_bAutoScaling;
		}

		public boolean isClustered()
		{
			return m_bClustered;
		}

		public boolean isPerspective()
		{
			return m_bUsePerspective;
		}

		public void setAutoScaling(boolean bAutoScaling)
		{
			m_bAutoScaling = bAutoScaling;
			invalidate();
		}

		public void setClustered(boolean bClustered)
		{
			m_bClustered = bClustered;
			invalidate();
		}

		public void setDepthRatio(int nDepthRatio)
			throws F1Exception
		{
			m_iDepthRatio = checkRange(nDepthRatio, 20, 2000);
			invalidate();
		}

		public void setDistance(int nDistance)
			throws F1Exception
		{
			m_iDistance = checkRange(nDistance, 0, 100);
			invalidate();
		}

		public void setElevation(int nElevation)
			throws F1Exception
		{
			m_iElevation = checkRange(nElevation, -90, 90);
			invalidate();
		}

		public void setFloorFormat(Format format)
			throws F1Exception
		{
			// The format goes to the plot's floor and is not kept in this view.
			m_plot.m_floor.setFormat(format);
		}

		public void setHeightRatio(int nHeightRatio)
			throws F1Exception
		{
			m_iHeightRatio = checkRange(nHeightRatio, 5, 500);
			invalidate();
		}

		public void setPerspective(boolean bPerspective)
		{
			m_bUsePerspective = bPerspective;
			invalidate();
		}

		public void setRotation(int nRotation)
			throws F1Exception
		{
			m_iRotation = checkRange(nRotation, 0, 360);
			invalidate();
		}

		public void setZGapRatio(int nZGapRatio)
			throws F1Exception
		{
			m_iZGapRatio = checkRange(nZGapRatio, 0, 500);
			invalidate();
		}

		public void toDefaults()
		{
			// init resets every setting, the 2-D walls gridline flag included, while m_plot stays
			// the same.
			init();
			invalidate();
		}

		public boolean usesAutoScaling()
		{
			return doAutoScaling();
		}

		public boolean usesPerspective()
		{
			return doUsePerspective();
		}
	}

	private final class RWThreeDImpl extends RWBase implements RWThreeD
	{
		private RWThreeDImpl(RWBase parent)
		{
			super(parent);
		}

		public int getDepthPercent()
		{
			return m_iDepthRatio;
		}

		public int getHeightPercent()
		{
			return m_iHeightRatio;
		}

		public int getPerspective()
		{
			// The reader and writer use their own names: distance is read as the perspective,
			// elevation as the X rotation and rotation as the Y rotation.
			return m_iDistance;
		}

		public int getXRotation()
		{
			return m_iElevation;
		}

		public int getYRotation()
		{
			return m_iRotation;
		}

		public boolean isRightAngle()
		{
			// A right-angled view is simply one without perspective, so this always returns the
			// opposite of doUsePerspective.
			return !m_bUsePerspective;
		}
	}
}
