package com.f1j.chart;

/**
 * The host of a chart view: it deletes the chart, its title or one of its series when the user
 * deletes them in the view, since the data behind them is the host's, and tells whether the chart
 * is a drawing client that holds shapes of its own.
 */
public interface ViewSource {

    void deleteChart();

    void deleteSeries(int seriesIndex);

    void deleteTitle();

    boolean isDrawingClient();

    /**
     * The drawing model of the shapes on the chart, served by the chart view.
     */
    com.f1j.drawing.DrawingModelImpl createDrawingModelImpl(com.f1j.drawing.ClientView clientView);

    com.f1j.drawing.ShapeView createShapeView(com.f1j.drawing.ShapeImpl shapeImpl, com.f1j.mvc.Adapter adapter);

    /**
     * The view of the shapes on the chart; its controller is made by the chart controller.
     */
    com.f1j.drawing.View getDrawingView(com.f1j.drawing.DrawingGroupImpl root, com.f1j.drawing.ClientView clientView);

    void getPreferredSize(com.f1j.impl.paint.DC dc, com.f1j.drawing.ShapeImpl shapeImpl, com.f1j.impl.paint.Size size);
}
