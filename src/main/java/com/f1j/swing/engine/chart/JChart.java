package com.f1j.swing.engine.chart;

import com.f1j.chart.Chart;
import com.f1j.chart.ChartModel;
import com.f1j.chart.ChartModelImpl;
import com.f1j.chart.Painter;
import com.f1j.drawing.DrawingModel;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Rectangle;
import com.f1j.swing.common.Adapter;
import com.f1j.swing.common.Panel;
import com.f1j.swing.engine.drawing.DrawingClient;
import com.f1j.util.Group;

import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * Swing component that shows a chart: the panel holds the view and controller of the chart
 * model, and can draw the chart into any device context.
 */
public class JChart extends Panel implements DrawingClient
{
    public static final long serialVersionUID = 1L;

    private transient ChartModel m_chartModel;

    /**
     * Creates a component with a new chart in a new group.
     */
    public JChart()
    {
        this((Group) null);
    }

    /**
     * Creates a component with a new chart in the given group.
     */
    public JChart(Group group)
    {
        this(null, group);
    }

    /**
     * Wraps the model of a chart shown elsewhere, as handed to listeners: the component
     * builds no view of its own.
     */
    public JChart(ChartModel model)
    {
        super(new ChartAdapter());
        m_chartModel = model;
    }

    private JChart(Chart chart, Group group)
    {
        super(new ChartAdapter());
        m_chartModel = new ChartModelImpl(chart, group, adapter);
        view = m_chartModel.getChartView();
    }

    /**
     * Creates a component that shows the given chart.
     */
    public static JChart create(Chart chart)
    {
        return new JChart(chart, null);
    }

    /**
     * Creates a component that shows the given chart at the given size in pixels.
     */
    public static JChart create(Chart chart, int width, int height)
    {
        JChart jChart = create(chart);
        Dimension dimension = new Dimension(width, height);
        jChart.setPreferredSize(dimension);
        jChart.setSize(dimension);
        return jChart;
    }

    public ChartModel getChartModel()
    {
        return m_chartModel;
    }

    public void getLock()
    {
        m_chartModel.getLock();
    }

    public void releaseLock()
    {
        m_chartModel.releaseLock();
    }

    /**
     * Sets the resolution the chart is laid out for; -1 lays it out for the device context.
     */
    public void setLayoutResolution(int resX, int resY)
    {
        m_chartModel.getChartView().getPainter().setLayoutResolution(resX, resY);
    }

    /**
     * Draws the chart into the device context at the size of the component.
     */
    public void encodeDraw(DC dc)
    {
        Painter painter = m_chartModel.getChartView().getPainter();
        painter.setBounds(new Rectangle(0, 0, getWidth(), getHeight()));
        painter.invalidateAll();
        painter.draw(dc);
    }

    // DrawingClient

    public JComponent getComponent()
    {
        return this;
    }

    public DrawingModel getDrawingDrawing()
    {
        return m_chartModel.getDrawing();
    }

    public boolean hasDrawing()
    {
        return m_chartModel.hasDrawing();
    }

    /**
     * The adapter of a chart component.
     */
    static class ChartAdapter extends Adapter
    {
        public static final long serialVersionUID = 1L;
    }
}
