package com.f1j.chart;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.SharedObj;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * One set of axes of a plot, X, Y and Z, with the plot groups that are drawn against them. Axes 0
 * are the primary axes; a chart with a secondary value axis has a second set. The plot groups are
 * kept sorted by type, so the first is the primary plot group.
 */
public class AxesImpl extends SharedObj
{
	private PlotImpl		m_plot;
	private int				m_iIndex;
	private XAxisImpl		m_xAxis;
	private YAxisImpl		m_yAxis;
	private ZAxisImpl		m_zAxis;
	private Array			m_plotGroups;
	private Location		m_location;

	AxesImpl(PlotImpl plot, int index)
	{
		m_plot = plot;
		m_iIndex = index;
		m_plotGroups = new Array<PlotGroupImpl>(PlotGroupImpl.class);
		m_location = new Location();
		m_xAxis = new XAxisImpl(this);
		m_yAxis = new YAxisImpl(this);
		m_zAxis = new ZAxisImpl(this);
	}

	protected AxesImpl(AxesImpl src, CopyInfo info)
	{
		super(src, info);
	}

	public Mutable sharedNewInstance(CopyInfo info)
	{
		return new AxesImpl(this, info);
	}

	/**
	 * The axes and plot groups are cloned through info; the plot is looked up in it.
	 */
	public void sharedCopy(Const src, CopyInfo info)
	{
		AxesImpl from = (AxesImpl) src;
		m_iIndex = from.m_iIndex;
		m_location = Helpers.clone(from.m_location, info);
		m_xAxis = Helpers.clone(from.m_xAxis, info);
		m_yAxis = Helpers.clone(from.m_yAxis, info);
		m_zAxis = Helpers.clone(from.m_zAxis, info);
		m_plotGroups = Helpers.clone(from.m_plotGroups, info);
		super.sharedCopy(src, info);
		m_plot = Helpers.getDstCopy(from.m_plot, info);
	}

	static AxesImpl fromRWAxes(RWAxes axes)
	{
		// Only views made by getRWAxes are accepted; any other RWAxes fails the cast.
		return ((RWAxesImpl) axes).getAxes();
	}

	final PlotImpl getPlot()
	{
		return m_plot;
	}

	public int getIndex()
	{
		return m_iIndex;
	}

	public Location getLocation()
	{
		return m_location;
	}

	public XAxisImpl getXAxisImpl()
	{
		return m_xAxis;
	}

	public YAxisImpl getYAxisImpl()
	{
		return m_yAxis;
	}

	public ZAxisImpl getZAxisImpl()
	{
		return m_zAxis;
	}

	ScaleImpl getXAxisScale()
	{
		return m_xAxis.m_scale;
	}

	boolean isXValueScale()
	{
		return m_xAxis.isValueScale();
	}

	/*------------------ Plot groups ------------------*/

	Array getPlotGroupArray()
	{
		return m_plotGroups;
	}

	public int getPlotGroupCount()
	{
		return m_plotGroups.getSize();
	}

	public PlotGroupImpl getPlotGroupImpl(int index)
	{
		return (PlotGroupImpl) m_plotGroups.getObject(index);
	}

	public PlotGroupImpl getPrimaryPlotGroup()
	{
		return getPlotGroupCount() > 0 ? getPlotGroupImpl(0) : null;
	}

	public boolean isPlotGroupsEmpty()
	{
		for (int i = getPlotGroupCount(); i-- > 0;)
		{
			if (!getPlotGroupImpl(i).isSeriesEmpty())
				return false;
		}
		return true;
	}

	/**
	 * The plot group of the type, made when there is none yet. The combination type has no
	 * group of its own: it stands for the primary plot group.
	 */
	public PlotGroupImpl makePlotGroup(short type)
	{
		if (type == 5)
		{
			PlotGroupImpl primary = getPrimaryPlotGroup();
			if (primary != null)
				return primary;
			type = 0;
		}
		for (int i = getPlotGroupCount(); i-- > 0;)
		{
			PlotGroupImpl plotGroup = getPlotGroupImpl(i);
			if (plotGroup.getType() == type)
				return plotGroup;
		}
		PlotGroupImpl plotGroup = new PlotGroupImpl(this);
		plotGroup.init();
		plotGroup.setType(type);
		m_plotGroups.add(plotGroup);
		m_plotGroups.sort();
		return plotGroup;
	}

	void addSeriesToPlotGroup(SeriesImpl series, short type)
	{
		makePlotGroup(type).addSeries(series);
	}

	/**
	 * The primary axes keep one plot group even when it is empty.
	 */
	void removeEmptyPlotGroups()
	{
		int keep = m_iIndex == 0 ? 1 : 0;
		for (int i = getPlotGroupCount(); i-- > 0 && getPlotGroupCount() > keep;)
		{
			if (getPlotGroupImpl(i).isSeriesEmpty())
			{
				m_plotGroups.delete(i, 1);
			}
		}
		m_plotGroups.shrink();
	}

	/*------------------ State of the plot groups ------------------*/

	boolean doPercent()
	{
		for (int i = getPlotGroupCount(); i-- > 0;)
		{
			if (getPlotGroupImpl(i).doPercent())
				return true;
		}
		return false;
	}

	boolean doStack()
	{
		for (int i = getPlotGroupCount(); i-- > 0;)
		{
			if (getPlotGroupImpl(i).doStack())
				return true;
		}
		return false;
	}

	boolean doStockOptions()
	{
		for (int i = getPlotGroupCount(); i-- > 0;)
		{
			if (getPlotGroupImpl(i).doStockOptions())
				return true;
		}
		return false;
	}

	void invalidatePlotValues(boolean xValue)
	{
		for (int i = getPlotGroupCount(); i-- > 0;)
			getPlotGroupImpl(i).invalidatePlotValues(xValue);
	}

	/*------------------ Layout ------------------*/

	boolean isAutoLayout()
	{
		return m_location.isAuto();
	}

	void setAutoLayout(boolean bAutoLayout)
	{
		m_location.setAuto(bAutoLayout);
	}

	/*------------------ Initialization and updates ------------------*/

	/**
	 * Default axes with no plot group.
	 */
	void init()
	{
		m_plotGroups.setSize(0, true);
		m_location.init(false);
		m_xAxis.init();
		m_yAxis.init();
		m_zAxis.init();
	}

	void updateData()
	{
		m_xAxis.m_scale.updateData();
		m_yAxis.m_scale.updateData();
		m_zAxis.m_scale.updateData();
	}

	void updateValueScales()
	{
		if (m_xAxis.isValueScale())
			m_xAxis.m_scale.updateValues();
		if (m_yAxis.isValueScale())
			m_yAxis.m_scale.updateValues();
	}

	void update43Dimensional(boolean bTo3D)
	{
		m_xAxis.update43Dimensional(bTo3D);
		m_yAxis.update43Dimensional(bTo3D);
		m_zAxis.update43Dimensional(bTo3D);
	}

	/**
	 * A chart of one type draws all its series in one plot group of that type; a combination
	 * keeps its groups. Scatter (8) and bubble (9) charts take X values, the others categories.
	 */
	void update4ChartType(short oldChartType, short newChartType, boolean matchAxes, boolean isYTemplate)
	{
		boolean bCombi = newChartType == 5;
		if (!bCombi && getPlotGroupCount() > 0)
		{
			PlotGroupImpl primary = getPlotGroupImpl(0);
			for (int i = getPlotGroupCount(); i-- > 1;)
			{
				PlotGroupImpl plotGroup = getPlotGroupImpl(i);
				while (plotGroup.getSeriesCount() > 0)
				{
					SeriesImpl series = plotGroup.getSeriesImpl(0);
					plotGroup.removeSeries(series);
					primary.addSeries(series);
				}
				m_plotGroups.delete(i, 1);
			}
			m_plotGroups.shrink();
			primary.setType(newChartType);
		}
		if (!bCombi && m_xAxis.getScaleType() != 2)
		{
			boolean bXValues = newChartType == 8 || newChartType == 9;
			m_xAxis.updateScaleType(bXValues ? (short) 1 : (short) 0);
		}
		m_xAxis.update4ChartType(oldChartType, newChartType, bCombi);
		m_yAxis.update4ChartType(oldChartType, newChartType, bCombi);
		m_zAxis.update4ChartType(oldChartType, newChartType, bCombi);
	}

	/*------------------ Fonts, formats and legend ------------------*/

	void addFont(TreeSet<Font> fonts)
	{
		m_xAxis.addFont(fonts);
		m_yAxis.addFont(fonts);
		m_zAxis.addFont(fonts);
	}

	void autoScaleFont()
	{
		m_xAxis.autoScaleFont();
		m_yAxis.autoScaleFont();
		m_zAxis.autoScaleFont();
	}

	void font2Default()
	{
		m_xAxis.font2Default();
		m_yAxis.font2Default();
		m_zAxis.font2Default();
	}

	void setFontsAsUsed()
	{
		m_xAxis.setFontsAsUsed();
		m_yAxis.setFontsAsUsed();
		m_zAxis.setFontsAsUsed();
	}

	void setValueFormatsAsUsed()
	{
		m_xAxis.setValueFormatsAsUsed();
		m_yAxis.setValueFormatsAsUsed();
		m_zAxis.setValueFormatsAsUsed();
	}

	void addLegendItems(ArrayList<LegendItemImpl> items)
	{
		m_xAxis.addLegendItems(items);
		m_yAxis.addLegendItems(items);
		m_zAxis.addLegendItems(items);
	}

	/*------------------ Read and write access ------------------*/

	public RWAxes getRWAxes(RWBase parent)
	{
		return new RWAxesImpl(parent);
	}

	private final class RWAxesImpl extends RWBase implements RWAxes
	{
		private RWAxesImpl(RWBase parent)
		{
			super(parent);
		}

		AxesImpl getAxes()
		{
			return AxesImpl.this;
		}

		public RWAxis getXAxis()
		{
			return m_xAxis.getRWAxis(this);
		}

		public RWAxis getYAxis()
		{
			return m_yAxis.getRWAxis(this);
		}

		public RWAxis getZAxis()
		{
			return m_zAxis.getRWAxis(this);
		}

		/**
		 * The value axes change places; each stays bound to the axes it now belongs to.
		 */
		public void swapValueAxis(RWAxes pSecondary)
		{
			AxesImpl secondary = fromRWAxes(pSecondary);
			YAxisImpl yAxis = m_yAxis;
			m_yAxis = secondary.m_yAxis;
			secondary.m_yAxis = yAxis;
			m_yAxis.m_axes = AxesImpl.this;
			secondary.m_yAxis.m_axes = secondary;
		}

		public boolean isPrimary()
		{
			return m_iIndex == 0;
		}

		public void setPrimary(boolean isPrim)
		{
			m_iIndex = isPrim ? 0 : 1;
		}

		public RWPlotGroup createPlotGroup(short dwType)
		{
			return makePlotGroup(dwType).getRWPlotGroup(this);
		}

		/**
		 * The group moves to these axes.
		 */
		public void addPlotGroup(RWPlotGroup rwPlotGroup)
		{
			PlotGroupImpl plotGroup = PlotGroupImpl.fromRWPlotGroup(rwPlotGroup);
			rwPlotGroup.setAxes(this);
			if (m_plotGroups.find(plotGroup) == -1)
			{
				m_plotGroups.add(plotGroup);
				m_plotGroups.sort();
			}
		}

		/**
		 * A 3-D chart with axes that does not cluster its series lays them out along the Z axis.
		 */
		public boolean usesZAxis()
		{
			return m_plot.do3Dimensional() && !m_plot.m_threed.m_bClustered
				&& m_plot.m_chart.usesAxesCartesian();
		}
	}
}
