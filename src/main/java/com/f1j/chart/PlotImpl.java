package com.f1j.chart;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.paint.Rectangle;
import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.SharedObj;

import java.util.TreeSet;

public class PlotImpl extends SharedObj implements Plot
{
	ChartImpl			m_chart;
	public LabelImpl			m_label;
	public PlotLineImpl		m_dataLabelLines;
	public ThreedImpl			m_threed;
	public WallImpl			m_walls;
	public WallImpl			m_floor;
	public short				m_sSeriesImageTileType;
	public short				m_sEmptyValuesType;
	public int					m_iExplosion;
	public double				m_dPlotGrowthX;
	public double				m_dPlotGrowthY;

	// Does the API enabling option indicate we are 3Dimensional
	private boolean		m_b3Dimensional;

	private Array		m_axes;
	private Array		m_series;

	private Rectangle	m_twipsCoordinates = new Rectangle(-1,-1,-1,-1); 

	PlotImpl(ChartImpl chart)
	{
		m_chart = chart;
		m_label = new PlotLabelImpl(m_chart);
		m_dataLabelLines = new PlotLineImpl(this);
		m_threed = new ThreedImpl(this);
		m_walls = new WallImpl(m_chart);
		m_floor = new WallImpl(m_chart);
		m_series = new Array<SeriesImpl>(SeriesImpl.class);
		m_axes = new Array<AxesImpl>(AxesImpl.class);
	}

	protected Mutable sharedNewInstance(CopyInfo info)
	{
		throw new UnsupportedOperationException();
	}

	protected void sharedCopy(Const o, CopyInfo info)
	{
		// Copy the series
		PlotImpl pb = (PlotImpl)o;
		// Series slots are preallocated before the axes are copied, and the series array itself is
		// copied after the axes. Keep this order when adding steps.
		m_series.preallocateForCopy(pb.m_series, info);
		// axis array
		m_axes.copy(pb.m_axes, info);
		// series array
		m_series.copy(pb.m_series, info);
		// Data Label lines
		m_dataLabelLines.copy(pb.m_dataLabelLines, info);
		// Copy the label info
		m_label.copy(pb.m_label, info);
		// Copy the walls and floor structures
		m_walls.copy(pb.m_walls, info);
		m_floor.copy(pb.m_floor, info);
		// Copy the 3Dimensional stuff
		m_threed.copy(pb.m_threed);
		m_b3Dimensional = pb.m_b3Dimensional;
		// Copy this
		m_sSeriesImageTileType = pb.m_sSeriesImageTileType;
		m_sEmptyValuesType = pb.m_sEmptyValuesType;
		m_iExplosion = pb.m_iExplosion;
		m_dPlotGrowthX = pb.m_dPlotGrowthX;
		m_dPlotGrowthY = pb.m_dPlotGrowthY;
		// The base class copy runs last, after all plot state is in place.
		super.sharedCopy(o, info);
	}

	public SeriesImpl createSeriesImpl(int index)
	{
		SeriesImpl series = new SeriesImpl(m_chart, index);
		series.init();
		return series;
	}

	// Check to see if all of the packages required for 3D.
	public boolean check3Dimensional(boolean b3D)
	{
		// The flag is set before the probe and reset on failure. The assert only fires with
		// assertions enabled; otherwise the call quietly returns false. Turning 3D off always
		// succeeds.
		m_b3Dimensional = b3D;
		if (b3D)
		{
			try
			{
				Class.forName("com.f1j.chart.threed.AxisPlotInfo");
			}
			catch (ClassNotFoundException e)
			{
				assert(false) : "3D package not available.";
				// Reset to false
				m_b3Dimensional = false;
				return(false);
			};
		};
		return(true);
	}

	public AxesImpl createAxesImpl(int axesIndex)
	{
		AxesImpl axes = new AxesImpl(this, axesIndex);
		axes.init();
		return(axes);
	}

	// ****** Plotable Interface

	public void delete()
	{
		// Delete the label
		m_label.delete();
		// Invalidate
		invalidate(false);
	}

	public boolean do3Dimensional()
	{
		// Surface charts are always drawn in 3D, whatever the flag says. Other charts need the
		// flag and chart support for 3D.
		return
				m_chart.isSurface()
			||
				(
					m_b3Dimensional
				&&
					// Chart must also support 3D
					m_chart.uses3Dimensional()
				)
			;
	}

	public boolean doDataLabelLines()
	{
		return(m_dataLabelLines.isVisible() && m_chart.usesDataLabelLines());
	}

	public int getAxesCount()
	{
		return(m_axes.getSize());
	}

	public AxesImpl getAxesImpl(int index)
	{
		return((AxesImpl)m_axes.getObject(index));
	}

	public AxisImpl getAxisImpl(short dimension, int axesIndex)
	{
		AxisImpl axis = null;
		// 0 selects X, 1 selects Y, and any other value selects Z.
		switch (dimension)
		{
			case 0 :
				axis = getXAxisImpl(axesIndex);
				break;
			case 1 :
				axis = getYAxisImpl(axesIndex);
				break;
			default :
				axis = getZAxisImpl(axesIndex);
				break;
		};
		return(axis);
	}

	public Rectangle getAxisLocation(int index)
	{
		return(getAxesImpl(index).getLocation());
	}

	public BackDrop getBackDrop()
	{
		return(m_label);
	}

	public int getBarGapRatio()
	{
		// Getters read only the first plot group, while the matching setters write every group.
		// With no plot groups, the defaults are: bar gap 0, bubble size 100, X gap 100.
		int result = 0;
		Array array = getPlotGroups(false);
		if (0 < array.getSize())
		{
			PlotGroupImpl plotGroup = (PlotGroupImpl)array.getObject(0);
			result = plotGroup.m_iBarGapRatio;
		};
		return(result);
	}

	public int getBubbleSize()
	{
		int result = 100;
		Array array = getPlotGroups(false);
		if (0 < array.getSize())
		{
			PlotGroupImpl plotGroup = (PlotGroupImpl)array.getObject(0);
			result = plotGroup.m_iBubbleSize;
		};
		return(result);
	}

	public int  getDoughnutPercent()
	{
		return(getPrimaryPlotGroupImpl().getDoughnutPercent());
	}

	public short getEmptyValuesType()
	{
		return(m_sEmptyValuesType);
	}

	public int getErrorBarCountTotal()
	{
		int result = 0;
		int seriesCount = getSeriesCount();
		while (0 < seriesCount--)
		{
			SeriesImpl series = getSeriesImpl(seriesCount);
			Array errorBarArray = series.getPlottableErrorBars();
			result += errorBarArray.getSize();
		};
		return(result);
	}

	public int getExplosion()
	{
		return(m_iExplosion);
	}

	/**
	 * Returns a value that can be used to roughly approximate plot area requirements.
	 */
	public int getExplosionForLayout()
	{
		return(com.f1j.math.Math.bound(0, m_iExplosion, 1000));
	}

	public PlotGroup getFirstPlotGroup()
	{
		PlotGroupImpl result = null;
		Array array = getPlotGroups(false);
		int size = array.getSize();
		if (0 < size)
		{
			result = (PlotGroupImpl)array.getObject(0);
		};
		return(result);
	}

	public PlotGroup getFirstStockPlotGroup()
	{
		Array array = getPlotGroups(false);
		for (int index = 0; index < array.getSize(); index++)
		{
			PlotGroupImpl plotGroup = (PlotGroupImpl)array.getObject(index);
			if (plotGroup.usesStockOptions())
			{
				return(plotGroup);
			};
		};
		return(null);
	}

	public Format getFormat()
	{
		FormatImpl format = new FormatImpl(m_chart);
		m_label.getFormatValues(format);
		getFormatDataLabelStyle(format);
		return(format);
	}

	public BackDrop getFloor()
	{
		return(m_floor);
	}

	public Line getDataLabelLines()
	{
		return(m_dataLabelLines);
	}

	public Location getLocation()
	{
		return(m_label.m_location);
	}

	/**
	 *  getPlotGroups(boolean sort) Collates and returns all plot groups
	 * contained on the plot.
	 */
	public Array getPlotGroups(boolean sort)
	{
		// The result is the chart-wide shared array, not a fresh one. A later call writes into the
		// same object, so a caller holding the returned array sees it change.
		Array result = m_chart.getGlobalPlotGroupArray();
		// Get the series count
		int seriesCount = getSeriesCount();
		result.preAllocate(seriesCount);
		// Iterate through each axes
		int axesCount = getAxesCount();
		for (int axesIndex = 0; axesIndex < axesCount; axesIndex++)
		{
			AxesImpl axes = getAxesImpl(axesIndex);
			int plotGroupCount = axes.getPlotGroupCount();
			for (int groupIndex = 0; groupIndex < plotGroupCount; groupIndex++)
			{
				// Get the plot group
				PlotGroupImpl plotGroup = axes.getPlotGroupImpl(groupIndex);
				assert(
					!plotGroup.isSeriesEmpty()
				||
					actraceSimple("PlotImpl.getPlotGroups() found empty plot group." + plotGroup.toString())
				);
				// A plot group may only be empty when the chart has no series
				assert
				(
					!plotGroup.isSeriesEmpty()
				||
					getSeriesCount() == 0
				);
				result.add(plotGroup);
			};
		};
		// Is there any sorting to be performed
		if (sort)
		{
			// Yes, sort
			result.sort();
		};
		return(result);
	}

    public double getPlotGrowthX()
    {
        return(m_dPlotGrowthX);
    }

    public double getPlotGrowthY()
    {
        return(m_dPlotGrowthY);
    }
    
	public int getPlottableSeriesCount()
	{
		int result = 0;
		int seriesCount  = getSeriesCount();
		result = seriesCount;
		for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++)
		{
			SeriesImpl series = getSeriesImpl(seriesIndex);
			if (!series.m_bVisible)
			{
				result--;
			};
		};
		// A bop/pop chart plots at most one series
		return(m_chart.isBopPop() ? Math.min(result, 1) : result);
	}

	/**
	 * The result is the chart-wide shared series array and is emptied first. Bop/pop charts yield
	 * just one series and must not ask for sorting. Other charts walk the plot groups in sorted
	 * order, keeping only visible series.
	 */
	public Array getPlottableSeries(boolean sort)
	{
		Array result = m_chart.getGlobalSeriesArray();
		// Clear out the result
		result.setSize(0, false);
		// Do we need to order the series
		if (m_chart.isBopPop())
		{
			// Add the first visible series
			result.add(getFirstVisibleSeries());
			assert(!sort);
		}
		else
		{
			Array plotGroups = getPlotGroups(true);
			int plotGroupCount = plotGroups.getSize();
			for (int plotGroupIndex = 0; plotGroupIndex < plotGroupCount; plotGroupIndex++)
			{
				PlotGroupImpl plotGroup = (PlotGroupImpl)plotGroups.getObject(plotGroupIndex);
				// Figure out iteration direction
				int plotGroupSeriesCount = plotGroup.getSeriesCount();
				// Begin at the end and work back to the beginning.
				boolean reverseIteration = false;
				// Direction only matters when sorting and a group has at least two series.
				// Vertical charts reverse stacked groups. Horizontal charts reverse unless the
				// group is stacked or the primary X axis scale runs in reverse order.
				if (sort && 1 < plotGroupSeriesCount)
				{
					// Does this chart have to start at the top and work down ?
					boolean seriesReversed = plotGroup.doStack();
					// What direction does the chart begin plotting from
					if (isVertical())
					{
						reverseIteration = seriesReversed;
					}
					else
					{
						// Horizontal charts iterate in reverse unless the x axis
						// is in reverse order or the plot group is stacked.
						XAxisImpl reverseAxis = getXAxisImpl(0);
						reverseIteration = !reverseAxis.m_scale.isReverseOrder() && !seriesReversed;
					};
				};
				// Does the series need to be reversed ?
				if (reverseIteration)
				{
					// Yes, reverse the iteration
					for (int index= plotGroupSeriesCount; 0 < index--;)
					{
						SeriesImpl series = plotGroup.getSeriesImpl(index);
						if (series.m_bVisible)
						{
							result.add(series);
						};
					};
				}
				else
				{
					// Iterate from 0 to < plotGroupSeriesCount
					for (int index= 0; index < plotGroupSeriesCount; index++)
					{
						SeriesImpl series = plotGroup.getSeriesImpl(index);
						if (series.m_bVisible)
						{
							result.add(series);
						};
					};
				}
			};
			assert
			(
				result.getSize() == getSeriesCount()
			||
				actraceSimple("PlotImpl.getPlottableSeries() Actual Series Count=" + getSeriesCount() + " Plottable Series Count=" + result.getSize())
			);
		};
		return(result);
	}

	public AxesImpl getPrimaryAxes()
	{
		return(getAxesImpl(0));
	}

	public PlotGroup getPrimaryPlotGroup()
	{
		return(getPrimaryPlotGroupImpl());
	}

	public PlotGroupImpl getPrimaryPlotGroupImpl()
	{
		AxesImpl primaryAxes = getPrimaryAxes();
		return(primaryAxes.getPrimaryPlotGroup());
	}

	public Array getSeriesArray()
	{
		return(m_series);
	}

	/**
	 * Returns the number of series of the plot.
	 * @return the number of series
	 */
	public int getSeriesCount()
	{
		return(m_series.getSize());
	}

	public Series getSeries(int seriesIndex)
	{
		return(getSeriesImpl(seriesIndex));
	}

	public Series getSeriesFromID(int id)
	{
		return(getSeriesImplFromID(id));
	}

	public SeriesImpl getSeriesImpl(int seriesIndex)
	{
		return((SeriesImpl)m_series.getObject(seriesIndex));
	}

	public short getSeriesImageTileType()
	{
		return(m_sSeriesImageTileType);
	}

	/**
	 * Names come out in series-index order, because each slot is looked up by id rather than by
	 * array position.
	 */
	public String[] getSeriesNames()
	{
	    // Call from API only
		assert(actraceSimple("PlotImpl.getSeriesNames() - Call from API only"));
		int seriesCount = getSeriesCount();
		String[] names = new String[seriesCount];
		for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++)
		{
			SeriesImpl series = getSeriesImplFromID(seriesIndex);
			String name = series.getName();
			names[seriesIndex] = name;
		};
		return(names);
	}

	public int getStartAngle()
	{
		return(getPrimaryPlotGroupImpl().getStartAngle());
	}

	public Array getStockPlotGroups()
	{
	    // Exposed for the api.
		assert
		(	actraceSimple("PlotImpl.getStockPlotGroups() only call from API.")
		);
		Array result = new Array<PlotGroupImpl>(PlotGroupImpl.class);
		// Traverse plot groups
		Array plotGroups = getPlotGroups(false);
		for (int plotGroupIndex = 0; plotGroupIndex < plotGroups.getSize(); plotGroupIndex++)
		{
			PlotGroupImpl plotGroup = (PlotGroupImpl)plotGroups.getObject(plotGroupIndex);
			if (plotGroup.usesStockOptions())
			{
				result.add(plotGroup);
			};
		};
		return(result);
	}

	public Threed getThreed()
	{
		return(m_threed);
	}

	public int getTrendLineCountTotal()
	{
		int result = 0;
		int seriesCount = getSeriesCount();
		while (0 < seriesCount--)
		{
			SeriesImpl series = getSeriesImpl(seriesCount);
			result += series.getTrendLineCount();
		};
		return(result);
	}

	public BackDrop getWalls()
	{
		return(m_walls);
	}

	public int getXGapRatio()
	{
		int result = 100;
		Array array = getPlotGroups(false);
		if (0 < array.getSize())
		{
			PlotGroupImpl plotGroup = (PlotGroupImpl)array.getObject(0);
			result = plotGroup.m_iXGapRatio;
		};
		return(result);
	}

	public Axis getXAxis(int axesIndex)
	{
		return(getXAxisImpl(axesIndex));
	}

	public XAxisImpl getXAxisImpl(int axesIndex)
	{
		return(getAxesImpl(axesIndex).getXAxisImpl());
	}

	public Axis getYAxis(int axesIndex)
	{
		return(getYAxisImpl(axesIndex));
	}

	public YAxisImpl getYAxisImpl(int axesIndex)
	{
		return(getAxesImpl(axesIndex).getYAxisImpl());
	}

	public int getYAxisCount()
	{
		return(getAxesCount());
	}

	public Axis getZAxis(int axisIndex)
	{
		return(getAxesImpl(axisIndex).getZAxisImpl());
	}

	public ZAxisImpl getZAxisImpl(int axisIndex)
	{
		return( getAxesImpl(axisIndex).getZAxisImpl());
	}

	public boolean is3Dimensional()
	{
		return(m_b3Dimensional);
	}

	public boolean isAnyExploded()
	{
		// A positive plot-wide explosion answers at once. Zero or negative values count as not
		// exploded, both here and per data point.
		if (0 < m_iExplosion)
		{
			// Whole pie is exploded
			return(true);
		};
		int seriesCount = getSeriesCount();
		for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++)
		{
			SeriesImpl series = getSeriesImpl(seriesIndex);
			int pointCount = series.getDataPointCount();
			assert(pointCount < 1000);
			for (int pointIndex = 0; pointIndex < pointCount; pointIndex++)
			{
				DataPointImpl dataPoint = series.getDataPointImpl(pointIndex);
				if (0 < dataPoint.getExplosion())
				{
					// This dataPoint is exploded
					return(true);
				};
			};
		};
		return(false);
	}

	public boolean isPercent()
	{
		// With no plot groups this reports true. isStacked and isVaryColors behave the same way.
		boolean result = true;
		Array plotGroups = getPlotGroups(false);
		for (int plotGroupIndex = 0; plotGroupIndex < plotGroups.getSize(); plotGroupIndex++)
		{
			PlotGroupImpl plotGroup = (PlotGroupImpl)plotGroups.getObject(plotGroupIndex);
			if (!plotGroup.m_bPercent)
			{
				result = false;
				break;
			};
		};
		return(result);
	}

	public boolean isPieWeighting()
	{
		return(getPrimaryPlotGroupImpl().isPieWeighting());
	}

	public boolean isStacked()
	{
		boolean result = true;
		Array plotGroups = getPlotGroups(false);
		for (int plotGroupIndex = 0; plotGroupIndex < plotGroups.getSize(); plotGroupIndex++)
		{
			PlotGroupImpl plotGroup = (PlotGroupImpl)plotGroups.getObject(plotGroupIndex);
			if (!plotGroup.m_bStacked)
			{
				result = false;
				break;
			};
		};
		return(result);
	}

	public boolean isVaryColors()
	{
		boolean result = true;
		Array plotGroups = getPlotGroups(false);
		for (int plotGroupIndex = 0; plotGroupIndex < plotGroups.getSize(); plotGroupIndex++)
		{
			PlotGroupImpl plotGroup = (PlotGroupImpl)plotGroups.getObject(plotGroupIndex);
			if (!plotGroup.m_bVaryColors)
			{
				result = false;
				break;
			};
		};
		return(result);
	}

	public boolean isVertical()
	{
		// Every chart type except 4 counts as vertical.
		return(m_chart.getChartType() != 4);
	}

	/**
	 * The order is: detach from the plot group, drop groups that became empty, remove from the
	 * array, then renumber. With indexes 0, 1 and 2, removing id 1 leaves the old 2 renumbered as
	 * 1.
	 */
	public void removeSeriesFromID(int id)
	{
		SeriesImpl series = getSeriesImplFromID(id);
		series.removeFromPlotGroup();
		removeEmptyPlotGroups();
		// Remove from the parent container
		m_series.remove(series);
		m_series.shrink();
		reorderSeriesIndexes();
	}

	// Renumbers the series indexes in their sorted order.
	public void reorderSeriesIndexes()
	{
		Array array = new Array<SeriesImpl>(SeriesImpl.class);
		int seriesCount = getSeriesCount();
		array.setSize(seriesCount, true);
		for (int index = 0; index < seriesCount; index++)
		{
			array.setObject(index, getSeriesImpl(index));
		};
		// Sort by index
		CollateInfo info = new CollateInfo();
		info.setSortSeriesByIndex();
		array.sort(info);
		for (int index = 0; index < seriesCount; index++)
		{
			SeriesImpl series = (SeriesImpl)array.getObject(index);
			series.setIndex(index);
		};
	}

	public void set3Dimensional(boolean bValue, boolean repaint)
	{
		if (m_b3Dimensional != bValue)
		{
			// Do a prior look at the state of the back drop elements
			boolean defaultBackDrop = isDefaultBackDrop();
			// Perform the actual check
			if (check3Dimensional(bValue))
			{
				if (defaultBackDrop)
				{
					// MUST use the default backdrop
					setDefaultBackDrop();
				};
				// MUST update the axes
				update43Dimensional();
				// Legend may have to be removed or added.
				updateLegend();
				// Invalidate the whole thang
				if (repaint)
				{
					invalidateAll(true);
				};
			};
		};
	}

	public void setAxesCount(int axesCount)
	{
		int currentCount = getAxesCount();
		// Is there a difference
		if (currentCount != axesCount)
		{
			// Perform the array surgery
			m_axes.setSize(axesCount, true);
			// Initialize all added axes
			for (int index = currentCount; index < axesCount; index++)
			{
				AxesImpl axes = createAxesImpl(index);
				m_axes.setObject(index, axes);
			};
		};
	}

	public void setAxesCountExtended(int axesCount, boolean isAPI)
	{
		int currentCount = getAxesCount();
		if (currentCount != axesCount)
		{
			// From the API, a chart without multiple-axes support ignores the request. Internal
			// callers pass false to get past this.
			if (isAPI && !m_chart.usesMultipleAxes())
			{
				assert(actraceSimple("PlotImpl.setYAxisCountExtended() not doing anything."));
				return;
			};
			// Only series whose axes index is at or above the new count are moved to axes 0.
			// Shrinking to 2 moves series on axes 2 and 3.
			if (axesCount < currentCount)
			{
				// The series swap must occur before the plot group is actually deleted
				int seriesCount = getSeriesCount();
				for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++)
				{
					SeriesImpl series = getSeriesImpl(seriesIndex);
					// If the series has a plot group and the axis index
					// results in the removal of that plot group, than
					// the series has to be swapped.
					if (series.hasPlotGroup() && (axesCount <= series.getAxesIndex()))
					{
						series.swapAxes(0, isAPI);
					};
				};
			};
			// Perform the actual array surgery
			setAxesCount(axesCount);
			AxesImpl primaryAxes = getPrimaryAxes();
			AxisImpl primaryYAxis = primaryAxes.getYAxisImpl();
			// Cascade the primary Y axis attributes to the added axes, except the secondary one
			for (int axesIndex = currentCount; axesIndex < axesCount; axesIndex++)
			{
				if (axesIndex != 1)
				{
					AxisImpl sourceAxis= getAxesImpl(axesIndex).getYAxisImpl();
					sourceAxis.m_majorGrid.init(primaryYAxis.m_majorGrid);
					sourceAxis.m_majorTick.init(primaryYAxis.m_majorTick);
					sourceAxis.m_minorGrid.init(primaryYAxis.m_minorGrid);
					sourceAxis.m_minorTick.init(primaryYAxis.m_minorTick);
				};
			};
			// Only API calls refresh the legend, rescale and repaint. Internal callers do that
			// themselves.
			if (isAPI)
			{
				// Update the legend
				updateLegend();
				updateAllValueScales();
				invalidateAll(true);
			};
		};
	}

	public void setBarGapRatio(int gapRatio)
	{
		Array array = getPlotGroups(false);
		for (int index = 0; index < array.getSize(); index++)
		{
			PlotGroupImpl plotGroup = (PlotGroupImpl)array.getObject(index);
			plotGroup.setBarGapRatio(gapRatio);
		};
	}

	public void setBubbleSize(int percent)
	{
		Array array = getPlotGroups(false);
		for (int index = 0; index < array.getSize(); index++)
		{
			PlotGroupImpl plotGroup = (PlotGroupImpl)array.getObject(index);
			plotGroup.setBubbleSize(percent);
		};
	}

	public void setDoughnutPercent(int doughnutPercent)
	{
		getPrimaryPlotGroupImpl().setDoughnutPercent(doughnutPercent);
	}

	public void setEmptyValuesType(short emptyValuesType)
	{
		if (m_sEmptyValuesType != emptyValuesType)
		{
			m_sEmptyValuesType = emptyValuesType;
			// A different empty-values rule changes how data is read, so the data source is
			// revalidated.
			m_chart.m_bDataSourceNeedsValidated = true;
			invalidate(true);
		};
	}

	public void setExplosion(int explodeRatio)
	{
		if (m_iExplosion != explodeRatio)
		{
			m_iExplosion = explodeRatio;
			invalidate(false);
		};
	}

	public void setFormat(Format format) throws F1Exception
	{
		FormatImpl formatValues = (FormatImpl)format;
    	// Values are converted to indexes before the label and data labels consume the format.
    	formatValues.values2Indexes();
		m_label.setFormatValues((FormatImpl)format);
		// Perform data label format setting
		setFormatDataLabelStyle((FormatImpl)format);
		// Invalidate
		invalidateAll(false);
	}

	public void setLocation(Location value)
	{
		m_label.m_location.init(value);
		m_label.m_location.syncAuto();
		invalidateAll(false);
	}

	public void setPercent(boolean percent)
	{
		Array array = getPlotGroups(false);
		for (int index = 0; index < array.getSize(); index++)
		{
			PlotGroupImpl plotGroup = (PlotGroupImpl)array.getObject(index);
			plotGroup.setPercent(percent);
		};
	}

	public void setPieWeighting(boolean pieWeighting)
	{
		getPrimaryPlotGroupImpl().setPieWeighting(pieWeighting);
	}

	public void setPlotGrowth(double dPlotGrowthX, double dPlotGrowthY)
	{
		if ((m_dPlotGrowthX != dPlotGrowthX) || (m_dPlotGrowthY != dPlotGrowthY))
		{
			assert(actraceSimple("PlotImpl.setPlotGrowth() x=" + dPlotGrowthX + " y=" + dPlotGrowthY));
			m_dPlotGrowthX = dPlotGrowthX;
			m_dPlotGrowthY = dPlotGrowthY;
			// Specify scale of next repaint
			m_chart.m_bFontScaleNeedsValidated = true;
		};
		// Always auto scale font.
		m_chart.autoScaleFont();
	}

	public void setSeriesCount(int seriesCount)
	{
		int initialCount = getSeriesCount();
		if (seriesCount != initialCount)
		{
			// Check counts
			assert
			(	0 <= seriesCount
			&&
				seriesCount <= 255
			);
			assert(1 <= seriesCount || actraceSimple("Chart creating 0 series"));
			assert(seriesCount <= 50 || actraceSimple("Chart creating more than 50 series: Count=" + seriesCount));
			// Shrinking works on array positions seriesCount and above. Those series are detached
			// from their plot groups, and emptied groups are dropped, before setSize releases
			// them.
			if (seriesCount < initialCount)
			{
				// Remove references to series indexes that are about to go away.
				for (int seriesIndex = seriesCount; seriesIndex < initialCount; seriesIndex++)
				{
					// Get the plot group associated with this series
					SeriesImpl series = getSeriesImpl(seriesIndex);
					series.removeFromPlotGroup();
				};
				removeEmptyPlotGroups();
			};
			// Now perform the series array surgery
			m_series.setSize(seriesCount, true);
			// Reset all the series indexes if the series count decreased
			if (seriesCount < initialCount)
			{
				reorderSeriesIndexes();
			};
			// Now create the added series
			for (int index = initialCount; index < seriesCount; index++)
			{
				// Create the new series
				SeriesImpl series = createSeriesImpl(index);
				m_series.setObject(index, series);
				// Add this series to a plot group of the primary axes
				AxesImpl primaryAxes = getPrimaryAxes();
				primaryAxes.addSeriesToPlotGroup(series, m_chart.getChartType());
			};
		};
	}

	public void setSeriesImageTileType(short seriesImageTileType)
	{
		if (m_sSeriesImageTileType != seriesImageTileType)
		{
			m_sSeriesImageTileType = seriesImageTileType;
			invalidateAll(false);
		};
	}

	public void setStacked(boolean bStacked)
	{
		Array array = getPlotGroups(false);
		for (int index = 0; index < array.getSize(); index++)
		{
			PlotGroupImpl plotGroup = (PlotGroupImpl)array.getObject(index);
			plotGroup.setStacked(bStacked);
		};
	}

	public void setStartAngle(int angle)
	{
		getPrimaryPlotGroupImpl().setStartAngle(angle);
	}

	public void setVaryColors(boolean bVaryColors)
	{
		Array array = getPlotGroups(false);
		for (int index = 0; index < array.getSize(); index++)
		{
			PlotGroupImpl plotGroup = (PlotGroupImpl)array.getObject(index);
			plotGroup.setVaryColors(bVaryColors);
		}
	}

	public void setXGapRatio(int gapRatio)
	{
		Array array = getPlotGroups(false);
		for (int index = 0; index < array.getSize(); index++)
		{
			PlotGroupImpl plotGroup = (PlotGroupImpl)array.getObject(index);
			plotGroup.setXGapRatio(gapRatio);
		}
	}

	public void unexplode()
	{
		// Reset the explosion factor to no explosion
		m_iExplosion = 0;
		// Iterate through all series and dataPoints to clear explosion factor
		int seriesCount = getSeriesCount();
		for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++)
		{
			SeriesImpl series = getSeriesImpl(seriesIndex);
			// Tell all the data points to clear their explosion values
			for (int pointIndex = 0, pointCount = series.getDataPointCount(); pointIndex < pointCount; pointIndex++)
			{
				DataPointImpl dataPoint = series.getDataPointImpl(pointIndex);
				// Clear the explosion factor
				dataPoint.clearExplosion();
			};
		};
		invalidate(false);
	}

	// *** Default Package Interface

	void alternateSeriesType(boolean sameAxes)
	{
		// Only odd array positions (1, 3, 5, ...) are switched. The type is 2 when sameAxes is
		// true, else 1.
		int alternateType = sameAxes ? 2 : 1;
		int seriesCount = getSeriesCount();
		for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++)
		{
			int index = seriesIndex & 1;
			if (0 != index)
			{
				// Change every other series type to the alternating type
				getSeriesImpl(seriesIndex).swapType((short)alternateType, true);
			};
		};
	}

	/**
	 * Add a font used by the plot to the table.
	 */
	void addFont(TreeSet<Font> fontTable)
	{
        m_label.addFont(fontTable);
        // Iterate through the axes
		int axesCount = getAxesCount();
		for (int axesIndex = 0; axesIndex < axesCount; axesIndex++)
		{
			AxesImpl axes = getAxesImpl(axesIndex);
			axes.addFont(fontTable);
		};
		// Iterate through the series
		int seriesCount = getSeriesCount();
		for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++)
		{
			SeriesImpl series = getSeriesImpl(seriesIndex);
			series.addFont(fontTable);
		};
	}

	// Scale the fonts for the plot group elements
	void autoScaleFont()
	{
        m_label.autoScaleFont();
        int axesCount = getAxesCount();
		// Scale the fonts of every axes
		for (int axesIndex = 0; axesIndex < axesCount; axesIndex++)
		{
			AxesImpl axes = getAxesImpl(axesIndex);
			// Autoscale the font for this axes
			axes.autoScaleFont();
		};
		// Iterate through the series
		int seriesCount = getSeriesCount();
		for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++)
		{
			SeriesImpl series = getSeriesImpl(seriesIndex);
			series.autoScaleFont();
		};
	}

	/**
	 * This passes isAPI false so the multiple-axes guard in setAxesCountExtended does not skip the
	 * collapse to one axes. It also avoids the legend refresh and repaint.
	 */
	private void checkAxesCount()
	{
		// Does the chart allow for more than one Y axis
		if (!m_chart.usesMultipleAxes())
		{
			// No, axes cannot be greater than one
			setAxesCountExtended(1, false);
		};
	}

	void font2Default()
	{
		m_label.font2Default();
	    // Iterate through the Y axes
	    int axesCount = getAxesCount();
	    for (int index = 0; index < axesCount; index++)
	    {
	        AxesImpl axes = getAxesImpl(index);
	        axes.font2Default();
	    };
	    int seriesCount = getSeriesCount();
		for (int index = 0; index < seriesCount; index++)
		{
			SeriesImpl series = getSeriesImpl(index);
			series.font2Default();
		};
	}

	private DataSource getDataSource()
	{
		return(m_chart.getDataSource());
	}

    // Use this instead of a hard coded index to the series array
    SeriesImpl getFirstSeries()
    {
    	return(getSeriesImpl(0));
    }

    // Use this instead of a hard coded index to the series array
    SeriesImpl getFirstSeriesFromID()
    {
    	return(getSeriesImplFromID(0));
    }
 
    private SeriesImpl getFirstVisibleSeries()
    {
    	SeriesImpl result = null;
    	int seriesCount = getSeriesCount();
    	for (int index =0; index < seriesCount; index++)
    	{
    		SeriesImpl series = getSeriesImpl(index);
    		if (series.m_bVisible)
    		{
    			result = series;
    			break;
    		};
    	};
    	// If no series is visible, the first series is used anyway.
    	if (null == result)
    	{
    		result = getFirstSeries();
    	};
    	return(result);
    }

    /**
     * The first match in array order wins; the result is null when no name matches.
     */
    Series getSeriesFromName(String name)
    {
    	Series result = null;
    	int seriesCount = getSeriesCount();
    	for (int index = 0; index < seriesCount; index++)
    	{
    		SeriesImpl series = getSeriesImpl(index);
    		String seriesName = series.getName();
    		// Does this match the name
    		if (seriesName.equals(name))
    		{
    			result = series;
    			break;
    		};
    	};
    	return(result);
    }

	/**
	 * Lookup by id has a side effect: an id at or past the series count first grows the plot to id
	 * + 1 series. For example, with 3 series, id 5 creates series 3, 4 and 5 and puts them in
	 * primary-axes plot groups. The match is on each series' own index, not its array position.
	 * The result is null when no series carries id.
	 */
	SeriesImpl getSeriesImplFromID(int id)
	{
		// First check to see of the series count needs to be extended
		if (id >= getSeriesCount())
		{
			// Extend the series count to include id
			setSeriesCount(id + 1);
		};
		SeriesImpl result = null;
		int seriesCount = getSeriesCount();
		for (int index = 0; index < seriesCount; index++)
		{
			SeriesImpl series = getSeriesImpl(index);
			// Get the index of the series
			int seriesIndex = series.getIndex();
			if (seriesIndex == id)
			{
				result = series;
				break;
			};
		};
		assert(result != null);
		return(result);
	}

	double getTrendLineMaxForecast(boolean forward)
	{
		// Starting at 0.0 means the result is never negative, and it is 0.0 when there are no
		// trend lines.
		double dValue = 0.0;
		// Loop through all series and all trend lines looking for max
		int seriesCount = getSeriesCount();
		while (0 < seriesCount--)
		{
			SeriesImpl series = getSeriesImpl(seriesCount);
			int trendLineCount = series.getTrendLineCount();
			for (int trendIndex = 0; trendIndex < trendLineCount; trendIndex++)
			{
				TrendLineImpl trendLine = series.getTrendLineImpl(trendIndex);
				dValue = Math.max(dValue, trendLine.getUsedForecast(forward));
			};
		};
		return(dValue);
	}

	void init()
	{
		m_sSeriesImageTileType = 0;
		m_sEmptyValuesType = 0;
		m_iExplosion = 0;
		// Assume 2D
		m_b3Dimensional = false;
			m_dPlotGrowthX = 1.0;
			m_dPlotGrowthY = 1.0;
		// Release the series
		m_series.clear();
		// At least one axes MUST be created
		setAxesCount(1);
		// Init the primary axes
		AxesImpl primaryAxes = getPrimaryAxes();
		primaryAxes.init();
		// *** Init the state of the label
		m_label.init(true, false);
		m_label.m_location.setBounds(100,100, 3800, 3800);
		// Init the data label lines
		m_dataLabelLines.init();
		m_dataLabelLines.m_line.setStyle(1);
		// Init the 3Dimensional stuff
		m_threed.init();
		// Init walls and floor
		m_walls.init(false);
		m_floor.init(false);
	}

	void initLegendItems()
	{
		int seriesCount = getSeriesCount();
		for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++)
		{
			SeriesImpl series = getSeriesImpl(seriesIndex);
			series.initLegendItems();
		};
	}

	void invalidate(boolean bLoadParent)
	{
		invalidate
		(
        	3
        ,
        	bLoadParent
        );
	}

	void invalidateAll(boolean bLoadParent)
	{
		invalidate
		(
        	1536
        ,
        	bLoadParent
        );
	}

	private void invalidate(int flags, boolean bLoadParent)
	{
		int invalidate = flags;
		// bLoadParent adds 0x800 to whichever flags are passed. For example, invalidate(true)
		// fires 3 | 0x800 = 0x803, and invalidateAll(true) fires 1536 | 2048 = 3584.
		if (bLoadParent)
		{
			invalidate |= 0x800;
		};
		m_chart.firePlotChanged(invalidate);
	}

	boolean isAutoLayout()
	{
		// Are we are offset layout mode.
		boolean result = m_label.m_location.isAuto();
		// For cartesian charts, all axes must use auto layout as well
      	if (result && m_chart.usesAxesCartesian())
      	{
      		int axesCount = getAxesCount();
      		// Cartesian charts need every axes in auto layout too. The loop stops at the first
      		// axes that is not.
      		for (int axesIndex = 0; axesIndex < axesCount; axesIndex++)
      		{
      			AxesImpl axes = getAxesImpl(axesIndex);
      			result = axes.isAutoLayout();
      			if (!result)
      			{
      				// If the result is false, then there is no need
      				// to continue iterating through additional axes.
      				break;
      			};
      		};
      	};
		return(result);
	}

	boolean isCombinationAreaLineOnly()
	{
		boolean result = true;
		// Traverse plot groups
		Array plotGroups = getPlotGroups(false);
		for (int index = 0; index < plotGroups.getSize(); index++)
		{
			PlotGroupImpl plotGroup = (PlotGroupImpl)plotGroups.getObject(index);
			if (!plotGroup.isAreaOrLine())
			{
				// NOT A LINE OR AREA, BAIL
				result = false;
				break;
			};
		};
		return(result);
	}

	boolean isDefaultBackDrop()
	{
		// Get the fill and line styles
		LineStyle lineStyle = m_label.m_line;
		Fill fill = m_label.m_fill;
		// Is the label fill set to none and the line to no border
		boolean result = (fill.isNone() && lineStyle.isNone());
		if (do3Dimensional())
		{
			// Floor is set to auto and walls to gray
			result =
				result
			&& 
				m_floor.m_fill.isAuto()
			&&
				m_floor.m_line.isAuto()
			&&
				isDefaultGrayFill(m_walls.m_fill)
			&&
				isDefaultGrayLineStyle(m_walls.m_line);
		}
		else if (m_chart.usesAxesCartesian())
		{
			// Fill and line must be grey for 2D cartesian
			result = isDefaultGrayFill(fill) && isDefaultGrayLineStyle(lineStyle);
		};
		return(result);
	}

	private boolean isDefaultGrayFill(Fill fill)
	{
		return
		(
			!fill.isAuto()
		&&
			fill.isSolid()
		&&
			(fill.getForeColor() == 22)
		);
	}

	private boolean isDefaultGrayLineStyle(LineStyle lineStyle)
	{
		// Is the line set to grey
		return(
				!lineStyle.isAuto()
			&&
				lineStyle.isSolid()
			&&
				(lineStyle.getColor() == 23)
			&&
				(lineStyle.getWeight() == 15)
			&&
				!lineStyle.isAuto()
		);
	}

	void setDefaultBackDrop()
	{
		if (do3Dimensional())
		{
			// Make the label line and fill invisible.
			m_label.m_fill.setNone();
			m_label.m_line.setNone();
			// Make the walls fill and line grey
			setDefaultGrayFill(m_walls.m_fill);
			setDefaultGrayLineStyle(m_walls.m_line);
			// Set the floor to auto
			m_floor.setAuto();
		}
		else if (m_chart.usesAxesCartesian())
		{
			// Make the background fill and line grey only
			setDefaultGrayFill(m_label.m_fill);
			setDefaultGrayLineStyle(m_label.m_line);
		}
		else
		{
			m_label.m_fill.setNone();
			m_label.m_line.setNone();
		};
	}

	private void setDefaultGrayFill(Fill fill)
	{
		fill.setSolid(22, 8);
	}

	private void setDefaultGrayLineStyle(LineStyle line)
	{
		line.set(1, 23, 15, false);
	}

	PlotGroupImpl makePlotGroup(int axesIndex, short type)
	{
		AxesImpl axes = getAxesImpl(axesIndex);
		PlotGroupImpl result = axes.makePlotGroup(type);
		return(result);
	}

	void removeEmptyPlotGroups()
	{
		int axesCount = getAxesCount();
		for (int axesIndex = 0; axesIndex < axesCount; axesIndex++)
		{
			AxesImpl axes = getAxesImpl(axesIndex);
			axes.removeEmptyPlotGroups();
		};
	}

	void repaint(boolean immediate)
	{
		// The same 0x800 bit as invalidate is used here to request an immediate repaint.
		int invalidate = 1;
		if (immediate)
		{
			invalidate |= 0x800;
		};
		m_chart.firePlotChanged(invalidate);
	}

	void setAutoLayout(boolean bAutoLayout)
	{
		m_label.m_location.setAuto(bAutoLayout);
		// Set the children of this object as well
		int axesCount = getAxesCount();
		for (int axesIndex = 0; axesIndex < axesCount; axesIndex++)
		{
			AxesImpl axes = getAxesImpl(axesIndex);
			axes.setAutoLayout(bAutoLayout);
		};
	}

	void setFontsAsUsed()
	{
        // Perform the label
		m_label.setFontsAsUsed();
		// Iterate through the Y axes
    	int axesCount = getAxesCount();
		for (int axesIndex = 0; axesIndex < axesCount; axesIndex++)
		{
			AxesImpl axes = getAxesImpl(axesIndex);
			axes.setFontsAsUsed();
		};
        // Traverse the series
		int seriesCount = getSeriesCount();
		for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++)
		{
			SeriesImpl series = getSeriesImpl(seriesIndex);
			series.setFontsAsUsed();
		};
	}

	void getFormatDataLabelStyle(FormatImpl format)
	{
		int seriesCount = getSeriesCount();
		for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++)
		{
			SeriesImpl series = getSeriesImpl(seriesIndex);
			series.addFormatDataLabelStyle(format);
		};
	}

	void setFormatDataLabelStyle(FormatImpl format)
	{
		int seriesCount = getSeriesCount();
		while (0 < seriesCount--)
		{
			SeriesImpl series = getSeriesImpl(seriesCount);
			series.setFormatDataLabelStyle(format);
		};
	}

	void setFormatMarker(FormatImpl format)
	{
		int seriesCount = getSeriesCount();
		while (0 < seriesCount--)
		{
			SeriesImpl series = getSeriesImpl(seriesCount);
			series.setFormatMarker(format);
		};
	}

	void setFormatBackDropSeries(FormatImpl formatValues)
	{
		int seriesCount = getSeriesCount();
		while (0 < seriesCount--)
		{
			SeriesImpl series = getSeriesImpl(seriesCount);
			series.setFormatBackDrop(formatValues);
		};
	}

	void setFormatLegendItems(FormatImpl format)
	{
		int seriesCount = getSeriesCount();
		while (0 < seriesCount--)
		{
			SeriesImpl series = getSeriesImpl(seriesCount);
			series.setFormatLegendItems(format);
		};
	}

	void setValueFormatsAsUsed()
	{
        // Iterate through the Y axes
    	int axesCount = getAxesCount();
		for (int axesIndex = 0; axesIndex < axesCount; axesIndex++)
		{
			AxesImpl axes = getAxesImpl(axesIndex);
			axes.setValueFormatsAsUsed();
		};
        // Traverse the series
		int seriesCount = getSeriesCount();
		for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++)
		{
			SeriesImpl series = getSeriesImpl(seriesIndex);
			series.setValueFormatsAsUsed();
		};
	}

	void updateData()
	{
	    // Structural changes to the data source apply to the series
		int seriesCount = getDataSource().getSeriesCount();
		setSeriesCount(seriesCount);
	    // Inform all series objects that their data has been updated.
		int seriesIndex = seriesCount;
		while (0 < seriesIndex--)
		{
			SeriesImpl series = getSeriesImpl(seriesIndex);
			series.updateData();
		};
		// Now tell any axes objects on this plot that their data has been updated.
		int axesCount = getAxesCount();
		for (int axesIndex = 0; axesIndex < axesCount; axesIndex++)
		{
			AxesImpl axes = getAxesImpl(axesIndex);
			axes.updateData();
		};
	}

	void updateLegend()
	{
		LegendImpl legend = m_chart.m_legend;
		legend.invalidateItems();
	}

	// Single series legend checking
	void updateLegendForSingleSeries()
	{
    	// The legend is refreshed only when there is exactly one series.
    	if (getSeriesCount() == 1)
  		{
  			updateLegend();
  		};
	}

	void updateAllValueScales()
	{
	    if (m_chart.usesAxes())
	    {
	        int axesCount = getAxesCount();
	        for (int index = 0; index < axesCount; index++)
	        {
	        	getAxesImpl(index).updateValueScales();
	        };
	    };
	}

	private void update43Dimensional()
	{
		// Make sure that only one axes group exists
		checkAxesCount();
		// Now tell the primary axes that there has been a change in dimensionality
		getPrimaryAxes().update43Dimensional(m_b3Dimensional);
		// Something has happened
		m_chart.m_bDataSourceNeedsValidated = true;
	}

	void update4ChartType(short oldChartType, short newChartType, boolean matchAxes, boolean isYTemplate)
	{
		if (matchAxes)
		{
			checkAxesCount();
		};
		int axesCount = getAxesCount();
		for (int axesIndex = 0; axesIndex < axesCount; axesIndex++)
		{
			AxesImpl axes = getAxesImpl(axesIndex);
			axes.update4ChartType(oldChartType, newChartType, matchAxes, isYTemplate);
		};
		// This method must update the data point values array
		updateDataPointValueCount();
		// Iterate through and update all of the series
		int seriesCount = getSeriesCount();
		for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++)
		{
			SeriesImpl series = getSeriesImpl(seriesIndex);
			series.update4ChartType(oldChartType, newChartType, matchAxes);
		};
		m_threed.update4ChartType(oldChartType, newChartType, matchAxes);
	}

	void updateDataPointValueCount()
	{
		int seriesCount = getSeriesCount();
		while (0 < seriesCount--)
		{
			SeriesImpl series = getSeriesImpl(seriesCount);
			series.updateDataPointValueCount();
		};
	}

	public Rectangle getTwipsCoordinates()
	{
		return(m_twipsCoordinates);
	}


	// ***** RoboJ Interface

	private final class RWPlotImpl extends LabelImpl.RWChartElementImpl implements RWPlot
	{
		private RWPlotImpl(RWBase parent)
		{
			super(PlotImpl.this.m_label, parent);
		}

		public RWPlotGroup getPlotGroup(int axesIndex, short type)
		{
			PlotGroupImpl result = PlotImpl.this.makePlotGroup(axesIndex, type);
			return (result.getRWPlotGroup(this));
		}

		public RWSeries createSeries()
		{
			// This appends one series; its index equals the old count.
			int seriesIndex = PlotImpl.this.getSeriesCount();
			PlotImpl.this.setSeriesCount(seriesIndex + 1);
			// Get the new series
			SeriesImpl newSeries = PlotImpl.this.getSeriesImpl(seriesIndex);
			return newSeries.createRWSeries(this);
		}

		public void reorderSeriesIndexes()
		{
			PlotImpl.this.reorderSeriesIndexes();
		}
		
		public RWDataSource getDataSource()
		{
			return(PlotImpl.this.getDataSource().getRWDataSource(this));
		}

		public int getPlotGroupCount()
		{
			return PlotImpl.this.getPlotGroups(false).getSize();
		}

		public RWPlotGroup getPlotGroup(int index)
		{
			Array plotGroups = PlotImpl.this.getPlotGroups(false);
			PlotGroupImpl plotGroup = (PlotGroupImpl)plotGroups.getObject(index);
			return plotGroup.getRWPlotGroup(this);
		}

    	public RWAxes createAxes()
    	{
    		// The axes is created with index 0 and is not stored in the plot; setAxes attaches it.
    		AxesImpl axes = PlotImpl.this.createAxesImpl(0);
    		return(axes.getRWAxes(this));
    	}

    	public void setAxes(RWAxes axes, int axesIndex)
    	{
    		// This grows the axes count to axesIndex + 1 if needed, then replaces that slot with
    		// the given axes.
    		if (PlotImpl.this.getAxesCount() <= axesIndex)
    		{
    			PlotImpl.this.setAxesCount(axesIndex + 1);
    		};
    		PlotImpl.this.m_axes.setObject(axesIndex, AxesImpl.fromRWAxes(axes));
    	}

		public RWAxes getAxes(int axesIndex)
		{
			assert(PlotImpl.this.getAxesCount() > axesIndex);
			AxesImpl axes = PlotImpl.this.getAxesImpl(axesIndex);
			return(axes.getRWAxes(this));
		}

		public int getAxesCount()
		{
			return(PlotImpl.this.getAxesCount());
		}

		public RWThreeD getThreeD()
		{
			return (PlotImpl.this.m_threed.getRWThreeD(this));
		}

		public short getType()
		{
			return(PlotImpl.this.m_chart.getChartType());
		}

        public boolean is3D()
        {
            return(PlotImpl.this.do3Dimensional());
        }

        public void setFontToDefault()
        {
            this.getLabel().font2Default();
        }

		// Compute % coordinates for each axes
		protected void computePercentCoordinates()
		{
			Location.PercentCoordinates bounds = PlotImpl.this.m_label.getLocation().getPercentCoordinates();
			// Expose the inner location on the box
			bounds.setInner(true);
			// Compute first set for axes 0.
			AxesImpl axes = PlotImpl.this.getAxesImpl(0);
			Location axesLocation = axes.getLocation();
			computePercentCoordinates(axesLocation, bounds);
		}
	}

	public RWPlot getRWPlot(RWBase parent)
	{
		return(new RWPlotImpl(parent));
	}
}
