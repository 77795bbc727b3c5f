package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Polyline;
import com.f1j.impl.paint.Rectangle;
import com.f1j.util.Array;
import com.f1j.util.F1Exception;

/**
 * Layout, hit-testing and drawing of the plot area for the Painter. It keeps one SeriesInfo per
 * plottable series, in layout order, and the leader lines of the data labels. A subclass serves
 * each family of chart types: it accepts the types it can draw, makes their series infos, lays
 * them out and draws its elements in order.
 * <p>
 * Drawing with a null DC is the selection pass: in API mode the selection is matched by type and
 * indices, otherwise by hit-testing the point in the SelectionInfo.
 */
public abstract class PlotInfo
  extends LocationInfo
{
  /**
   * The SeriesInfo of each plottable series, in layout order.
   */
  protected Array m_seriesInfos;

  /**
   * The category axis runs horizontally; read from the plot at init.
   */
  public boolean m_bVertical;

  /**
   * The leader lines from the data labels to their points.
   */
  public LineArrayInfo m_dataLabelLinesInfo;

  /**
   * Stands for all the data labels of one series when they are selected as a group.
   */
  private SeriesDataLabelInfo m_seriesDataLabelInfo;

  private boolean m_bNeedsInit = true;

  public PlotInfo(final Painter painter)
  {
    super(painter);
    m_seriesInfos = new Array(SeriesInfo.class);
    m_dataLabelLinesInfo = new LineArrayInfo(painter, 1073741838, (short)13, true, false);
    m_seriesDataLabelInfo = new SeriesDataLabelInfo();
  }

  // ---------------------------------------------------------------- subclass

  /**
   * @return true when this plot info draws charts of the given type
   */
  public abstract boolean checkType(short nType);

  public abstract SeriesInfo createSeriesInfo(short nType);

  /**
   * Draws, or with a null DC hit-tests, the parts of the plot in their stacking order.
   */
  public abstract void drawElements(DC dc, SelectionInfo selectionInfo);

  public abstract void layout(DC dc);

  // ---------------------------------------------------------------- init and layout

  /**
   * Rebuilds the series infos from the plot's plottable series, each made for the type of its
   * plot group. A pie of a pie plots only its first visible series, which needs no order.
   */
  public void init()
  {
    final Plot plot = getPlot();
    m_bVertical = plot.isVertical();

    final Array series = plot.getPlottableSeries(!getChart().isBopPop());
    final int size = series.getSize();
    m_seriesInfos.setSize(size, true);
    for (int i = 0; i < size; i++)
    {
      final Series s = (Series)series.getObject(i);
      final SeriesInfo seriesInfo = createSeriesInfo(s.getType());
      seriesInfo.init(s);
      m_seriesInfos.setObject(i, seriesInfo);
    }
  }

  void checkInit()
  {
    if (m_bNeedsInit)
    {
      init();
      m_bNeedsInit = false;
    }
  }

  void invalidateInit()
  {
    m_bNeedsInit = true;
  }

  /**
   * Lays the plot out when the painter marked it as needing it.
   */
  void checkLayout(final DC dc)
  {
    checkInit();
    if (m_painter.m_bPlotNeedsLayout)
    {
      layout(dc);
      layoutDataLabelLines();
      m_painter.m_bPlotNeedsLayout = false;
    }
  }

  /**
   * Auto layout starts the plot on the painter's area less its margins and 144 twips each side;
   * the title and the legend then take their room from it.
   */
  public void preLayoutAutoFirst(final DC dc)
  {
    checkInit();
    setBounds(m_painter);
    grow(-(m_painter.m_iX72 + m_painter.m_iX144), -(m_painter.m_iY72 + m_painter.m_iY144));
  }

  /**
   * Called once the title and legend have taken their room. The base plot needs no more.
   */
  public void preLayoutAutoLast(final DC dc)
  {
    checkInit();
  }

  public boolean isPaintable()
  {
    return getSize() > 0;
  }

  /**
   * Stores the plot's rectangle, relative to the painter, in twips in the plot.
   */
  protected void updatePlotCoordinates(final DC dc)
  {
    final Rectangle twips = getPlot().getTwipsCoordinates();
    twips.setBounds(dc.device2TwipsX(x - m_painter.x), dc.device2TwipsY(y - m_painter.y),
      dc.device2TwipsX(width), dc.device2TwipsY(height));
  }

  protected void layoutSeries(final DC dc)
  {
    for (int i = 0, size = getSize(); i < size; i++)
    {
      final SeriesInfo seriesInfo = getSeriesInfo(i);
      if (seriesInfo.isPaintable())
        seriesInfo.layout(dc);
    }
  }

  /**
   * One segment for each leg of each visible label's leader line, drawn with the plot's data
   * label line style.
   */
  private void layoutDataLabelLines()
  {
    final Plot plot = getPlot();
    m_dataLabelLinesInfo.preInit(plot.getDataLabelLines());
    if (!plot.doDataLabelLines())
    {
      m_dataLabelLinesInfo.clear();
      return;
    }

    int count = 0;
    for (int i = 0, size = getSize(); i < size; i++)
    {
      final SeriesInfo seriesInfo = getSeriesInfo(i);
      for (int j = 0, labels = seriesInfo.getSize(); j < labels; j++)
      {
        final DataLabelInfo labelInfo = seriesInfo.getPointLabelInfo(j);
        if (labelInfo.isVisible() && labelInfo.isPolyline())
          count += Math.max(labelInfo.m_polyline.npoints - 1, 0);
      }
    }

    m_dataLabelLinesInfo.init(count);
    int segment = 0;
    for (int i = 0, size = getSize(); i < size; i++)
    {
      final SeriesInfo seriesInfo = getSeriesInfo(i);
      for (int j = 0, labels = seriesInfo.getSize(); j < labels; j++)
      {
        final DataLabelInfo labelInfo = seriesInfo.getPointLabelInfo(j);
        if (labelInfo.isVisible() && labelInfo.isPolyline())
        {
          final Polyline line = labelInfo.m_polyline;
          for (int p = 1; p < line.npoints; p++)
            m_dataLabelLinesInfo.set(segment++, line.xpoints[p - 1], line.ypoints[p - 1],
              line.xpoints[p], line.ypoints[p]);
        }
      }
    }
  }

  // ---------------------------------------------------------------- drawing

  void draw(final DC dc, final SelectionInfo selectionInfo)
  {
    checkInit();
    if (dc == null)
    {
      // The plot area itself is tried first, so a hit on a series inside it wins.
      if (selectionInfo.isAPIMode())
      {
        if (!selectionInfo.checkAPISelection(this))
          drawElements(null, selectionInfo);
      }
      else if (m_painter.clipIntersects(this))
      {
        checkGUISelection(selectionInfo);
        drawElements(null, selectionInfo);
      }
    }
    else
    {
      checkLayout(dc);
      if (m_painter.clipIntersects(this))
        drawElements(dc, selectionInfo);
    }
  }

  protected void drawSeries(final DC dc, final SelectionInfo selectionInfo)
  {
    if (dc != null)
    {
      for (int i = 0, size = getSize(); i < size; i++)
      {
        final SeriesInfo seriesInfo = getSeriesInfo(i);
        if (seriesInfo.isPaintable())
          seriesInfo.draw(dc);
      }
    }
    else if (selectionInfo.isAPIMode())
      checkSeriesSelectionAPI(selectionInfo);
    else
    {
      // Series drawn last lie on top, so they are tried first.
      for (int i = getSize(); i-- > 0;)
      {
        final SeriesInfo seriesInfo = getSeriesInfo(i);
        if (seriesInfo.isPaintable())
          seriesInfo.checkGUISelection(selectionInfo);
      }
    }
  }

  protected void drawSeriesLines(final DC dc, final SelectionInfo selectionInfo)
  {
    for (int i = 0, size = getSize(); i < size; i++)
    {
      final SeriesInfo seriesInfo = getSeriesInfo(i);
      if (seriesInfo.isPaintable())
        seriesInfo.drawSeriesLines(dc, selectionInfo);
    }
  }

  protected void drawMarkers(final DC dc, final SelectionInfo selectionInfo)
  {
    for (int i = 0, size = getSize(); i < size; i++)
    {
      final SeriesInfo seriesInfo = getSeriesInfo(i);
      if (seriesInfo.isPaintable())
      {
        if (dc != null)
          seriesInfo.drawMarkers(dc);
        else if (!selectionInfo.isAPIMode())
          seriesInfo.checkGUISelectionMarkers(selectionInfo);
      }
    }
  }

  protected void drawDataLabelLines(final DC dc, final SelectionInfo selectionInfo)
  {
    if (dc == null && selectionInfo.isAPIMode())
      checkDataLabelLinesSelectionAPI(selectionInfo);
    else if (getPlot().doDataLabelLines())
      m_dataLabelLinesInfo.draw(dc, selectionInfo);
  }

  protected void drawDataPointLabels(final DC dc, final SelectionInfo selectionInfo)
  {
    if (dc == null)
    {
      if (selectionInfo.isAPIMode())
        checkDataPointLabelsSelectionAPI(selectionInfo);
      else
      {
        for (int i = 0, size = getSize(); i < size; i++)
        {
          final SeriesInfo seriesInfo = getSeriesInfo(i);
          if (seriesInfo.isPaintable())
            seriesInfo.checkGUISelectionDataLabels(selectionInfo);
        }
      }
    }
    else
    {
      for (int i = 0, size = getSize(); i < size; i++)
      {
        final SeriesInfo seriesInfo = getSeriesInfo(i);
        if (seriesInfo.isPaintable())
        {
          for (int j = 0, labels = seriesInfo.getSize(); j < labels; j++)
          {
            final DataLabelInfo labelInfo = seriesInfo.getPointLabelInfo(j);
            if (labelInfo.isVisible())
              labelInfo.draw(dc);
          }
        }
      }
    }
  }

  void add2ImageMap(final DC dc)
  {
    final com.f1j.impl.paint.ImageMapElement element = dc.getImageMap().addChild(ImageMapElement.ePlotElement);
    element.setCoordinates(this);
    dc.setImageMap(element);
    addChildren2ImageMap(dc);
    dc.collapseImageMap();
  }

  protected void addChildren2ImageMap(final DC dc)
  {
    for (int i = 0, size = getSize(); i < size; i++)
    {
      final SeriesInfo seriesInfo = getSeriesInfo(i);
      if (seriesInfo.isPaintable())
        seriesInfo.add2ImageMap(dc);
    }
  }

  // ---------------------------------------------------------------- API selection

  protected void checkSeriesSelectionAPI(final SelectionInfo selectionInfo)
  {
    for (int i = 0, size = getSize(); i < size; i++)
    {
      final SeriesInfo seriesInfo = getSeriesInfo(i);
      if (selectionInfo.checkAPISelection(seriesInfo))
        return;
      for (int j = 0, points = seriesInfo.getSize(); j < points; j++)
      {
        if (selectionInfo.checkAPISelection(seriesInfo.getPointInfo(j)))
          return;
      }
    }
  }

  protected void checkDataLabelLinesSelectionAPI(final SelectionInfo selectionInfo)
  {
    if (getPlot().doDataLabelLines())
      m_dataLabelLinesInfo.checkSelectionAPI(selectionInfo);
  }

  /**
   * A series' labels as a group are tried before each of its single labels.
   */
  protected void checkDataPointLabelsSelectionAPI(final SelectionInfo selectionInfo)
  {
    for (int i = 0, size = getSize(); i < size; i++)
    {
      final SeriesInfo seriesInfo = getSeriesInfo(i);
      m_seriesDataLabelInfo.preInit(seriesInfo);
      seriesInfo.initSeriesDataLabelInfo(m_seriesDataLabelInfo);
      if (selectionInfo.checkAPISelection(m_seriesDataLabelInfo))
        return;
      for (int j = 0, labels = seriesInfo.getSize(); j < labels; j++)
      {
        final DataLabelInfo labelInfo = seriesInfo.getPointLabelInfo(j);
        if (labelInfo.isVisible() && selectionInfo.checkAPISelection(labelInfo))
          return;
      }
    }
  }

  /**
   * Makes all the data labels of the series the new selection.
   */
  void selectSeriesDataLabelInfo(final SelectionInfo selectionInfo, final SeriesInfo seriesInfo)
  {
    m_seriesDataLabelInfo.preInit(seriesInfo);
    seriesInfo.initSeriesDataLabelInfo(m_seriesDataLabelInfo);
    selectionInfo.setNewSelectable(m_seriesDataLabelInfo);
  }

  // ---------------------------------------------------------------- series infos

  public int getSize()
  {
    return m_seriesInfos.getSize();
  }

  public SeriesInfo getSeriesInfo(final int index)
  {
    return (SeriesInfo)m_seriesInfos.getObject(index);
  }

  /**
   * @return the info of the series, or null when the series is not plotted
   */
  SeriesInfo getSeriesInfo(final Series series)
  {
    for (int i = 0, size = getSize(); i < size; i++)
    {
      final SeriesInfo seriesInfo = getSeriesInfo(i);
      if (seriesInfo.m_series == series)
        return seriesInfo;
    }
    return null;
  }

  /**
   * @return the layout index of the series info, or -1
   */
  int find(final SeriesInfo seriesInfo)
  {
    return m_seriesInfos.find(seriesInfo);
  }

  /**
   * The area the series is drawn in: the whole plot unless a subclass splits it.
   */
  Rectangle getPlotArea4Series(final Series series)
  {
    return this;
  }

  /**
   * The plot's area once layout has fitted its parts: the whole plot unless a subclass says
   * otherwise.
   */
  Rectangle getPlotAreaAdjusted()
  {
    return this;
  }

  // ---------------------------------------------------------------- model

  public ChartImpl getChart()
  {
    return (ChartImpl)m_painter.getChart();
  }

  public short getChartType()
  {
    return getChart().getChartType();
  }

  public PlotImpl getPlot()
  {
    return (PlotImpl)m_painter.getPlot();
  }

  public PlotGroup getPrimaryPlotGroup()
  {
    return getPlot().getPrimaryPlotGroup();
  }

  public boolean do3Dimensional()
  {
    return getPlot().do3Dimensional();
  }

  protected BackDrop getBackDrop()
  {
    return getPlot().getBackDrop();
  }

  protected Label getLabel()
  {
    return getPlot().m_label;
  }

  protected Location getModelLocation()
  {
    return getPlot().getLocation();
  }

  // ---------------------------------------------------------------- Selectable

  public Format getSelectedFormat()
  {
    return getPlot().getFormat();
  }

  public Object getSelectedItem()
  {
    return getPlot();
  }

  public String getSelectedTip()
  {
    return m_painter.getRscString(1073741834);
  }

  public short getSelectedType()
  {
    return 3;
  }

  public boolean isSelectionDraggable()
  {
    return true;
  }

  public void setSelectedFormat(final Format format) throws F1Exception
  {
    getPlot().setFormat(format);
  }
}
