package com.f1j.chart;

import com.f1j.util.F1Exception;

/**
 * Helps the user interface of a chart view: validate reads what is selected, the is..Supported
 * and is..Enabled methods tell which commands apply to it, and the other methods carry those
 * commands out on the selection.
 */
public class UIHelper
{
    public boolean m_bSelChart;
    public boolean m_bSelPlot;

    private final View m_view;
    private short m_sSelType;
    private Object m_selItem;

    /**
     * The series and index of the trend line added last, so it can be removed again.
     */
    private SeriesImpl m_trendLineSeries;
    private int m_iTrendLine = -1;

    UIHelper(View view)
    {
        m_view = view;
    }

    private ChartImpl getChart()
    {
        return m_view.getChart();
    }

    private SelectionInfo getSelectionInfo()
    {
        return m_view.getSelectionInfo();
    }

    /**
     * Reads the current selection; the other methods answer for it.
     */
    public void validate()
    {
        SelectionInfo selectionInfo = getSelectionInfo();
        m_sSelType = selectionInfo.getCurSelectedType();
        m_selItem = selectionInfo.getCurSelectedItem();
        m_bSelChart = m_sSelType == 1;
        m_bSelPlot = m_sSelType == 3;
    }

    public Selection getSelection()
    {
        Selection selection = new Selection();
        selection.info2Selection(getSelectionInfo());
        return selection;
    }

    private SeriesImpl getSelectedSeries()
    {
        if (m_sSelType == 9)
            return (SeriesImpl)m_selItem;
        if (m_sSelType == 11)
            return ((DataPointImpl)m_selItem).m_series;
        return null;
    }

    // ---------------------------------------------------------------- supported and enabled

    public boolean isFormatSupported()
    {
        return m_sSelType != 0;
    }

    public boolean isWizardSupported()
    {
        return !getChart().isPivotGraph();
    }

    /**
     * The data of a pivot graph comes from its pivot table, not from a range of its own.
     */
    public boolean isDataSourceSupported()
    {
        return !getChart().isPivotGraph();
    }

    /**
     * The range can be edited where the chart has a data source to take it.
     */
    public boolean isDataSourceEnabled()
    {
        return isDataSourceSupported() && getChart().getDataSource() != null;
    }

    public boolean isChartTypeSupported()
    {
        return true;
    }

    public boolean isOptionsSupported()
    {
        return true;
    }

    public boolean isOptions3DSupported()
    {
        return getChart().m_plot.do3Dimensional();
    }

    public boolean isAddTrendLineSupported()
    {
        SeriesImpl series = getSelectedSeries();
        return series != null && series.getPlotGroupImpl().usesTrendLines();
    }

    /**
     * A series takes at most 255 trend lines.
     */
    public boolean isAddTrendLineEnabled()
    {
        return isAddTrendLineSupported() && getSelectedSeries().getTrendLineCount() < 255;
    }

    /**
     * Only charts without axes (pies and doughnuts) explode.
     */
    public boolean isUnExplodeSupported()
    {
        return !getChart().usesAxes();
    }

    public boolean isUnExplodeEnabled()
    {
        return isUnExplodeSupported() && getChart().m_plot.isAnyExploded();
    }

    /**
     * A data point can be moved while one is selected.
     */
    public boolean isMoveDataPointSupported()
    {
        return m_sSelType == 11;
    }

    public boolean isResetSupported()
    {
        return true;
    }

    public boolean isAutoLayoutSupported()
    {
        return !getChart().isAutoLayout();
    }

    public boolean isPrintSupported()
    {
        return true;
    }

    /**
     * Everything but the chart itself and the plot can be deleted.
     */
    public boolean isDeleteSupported()
    {
        return !m_bSelChart && !m_bSelPlot;
    }

    public boolean isDeleteEnabled()
    {
        return m_sSelType != 0;
    }

    // ---------------------------------------------------------------- commands

    public void addTrendLine() throws F1Exception
    {
        SeriesImpl series = getSelectedSeries();
        if (series != null)
        {
            m_iTrendLine = series.addTrendLine();
            m_trendLineSeries = m_iTrendLine < 0 ? null : series;
        }
    }

    /**
     * Removes the trend line that addTrendLine added.
     */
    public void removeTrendLine() throws F1Exception
    {
        if (m_trendLineSeries != null)
        {
            m_trendLineSeries.removeTrendLine(m_iTrendLine);
            m_trendLineSeries = null;
            m_iTrendLine = -1;
        }
    }

    /**
     * Pulls every slice of the plot back in.
     */
    public void unexplode()
    {
        PlotImpl plot = getChart().m_plot;
        plot.setExplosion(0);
        for (int i = plot.getSeriesCount(); i-- > 0;)
        {
            SeriesImpl series = plot.getSeriesImpl(i);
            for (int j = series.getDataPointCount(); j-- > 0;)
                series.getDataPointImpl(j).setExplosion(0);
        }
    }

    /**
     * Lets the next press and drag over the view move the selected data point, whatever lies
     * under the mouse, where the point can be dragged (a slice is pulled out of its pie).
     */
    public void moveDataPoint()
    {
        Selectable selectable = getSelectionInfo().getCurSelectable();
        if (isMoveDataPointSupported() && selectable != null && selectable.isSelectionDraggable())
        {
            com.f1j.mvc.Controller controller = m_view.getController();
            controller.beginForcedMouser(new MoveDataPointMouser(controller, selectable));
        }
    }

    /**
     * Drags the data point from the press to the release, then hands the mouse back.
     */
    private static class MoveDataPointMouser extends Mouser
    {
        private final Selectable m_selectable;
        private Draggable m_draggable;

        MoveDataPointMouser(com.f1j.mvc.Controller controller, Selectable selectable)
        {
            super(controller, (short) 0, false);
            m_selectable = selectable;
        }

        public boolean down()
        {
            m_draggable = m_selectable.createSelectionDraggable(this);
            if (m_draggable != null)
                m_draggable.startDrag(getX(), getY());
            return true;
        }

        public boolean move()
        {
            if (m_draggable != null && isMouseDown())
                m_draggable.drag(getX(), getY());
            return true;
        }

        public boolean up()
        {
            if (m_draggable != null)
            {
                m_draggable.endDrag();
                m_draggable = null;
            }
            getController().endForcedMouser();
            return true;
        }
    }

    /**
     * Puts the chart's format back to its defaults.
     */
    public void reset()
    {
        getChart().init(true);
    }

    public void autoLayout()
    {
        getChart().setAutoLayout(true);
    }

    public void delete()
    {
        getSelectionInfo().delete();
    }

    public void print(boolean showDialog) throws F1Exception
    {
        m_view.print(showDialog, null);
    }
}
