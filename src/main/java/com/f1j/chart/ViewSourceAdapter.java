package com.f1j.chart;

/**
 * The view source of a chart view that has no host: there is nothing to delete the chart or its
 * parts from, and the chart holds no shapes.
 */
public class ViewSourceAdapter implements ViewSource {

    private com.f1j.drawing.View m_drawingView;

    public void deleteChart() {
    }

    public void deleteSeries(int seriesIndex) {
    }

    public void deleteTitle() {
    }

    public boolean isDrawingClient() {
        return false;
    }

    public com.f1j.drawing.DrawingModelImpl createDrawingModelImpl(com.f1j.drawing.ClientView clientView) {
        return new com.f1j.drawing.DrawingModelImpl(clientView);
    }

    /**
     * A chart without a host holds no shapes, so there is none to view.
     */
    public com.f1j.drawing.ShapeView createShapeView(com.f1j.drawing.ShapeImpl shapeImpl, com.f1j.mvc.Adapter adapter) {
        return null;
    }

    /**
     * Made once and kept.
     */
    public com.f1j.drawing.View getDrawingView(com.f1j.drawing.DrawingGroupImpl root, com.f1j.drawing.ClientView clientView) {
        if (m_drawingView == null) {
            m_drawingView = new com.f1j.drawing.View(root, clientView);
            Controller chartController = (Controller) clientView.getClientController();
            m_drawingView.setController(chartController.createDrawingController(m_drawingView));
        }
        return m_drawingView;
    }

    public void getPreferredSize(com.f1j.impl.paint.DC dc, com.f1j.drawing.ShapeImpl shapeImpl, com.f1j.impl.paint.Size size) {
    }
}
