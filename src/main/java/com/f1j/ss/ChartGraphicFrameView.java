/*
 * Connects a chart shown in a drawing frame to the sheet view. It builds the chart view and
 * controller for the frame and keeps the chart view's scale and selection in step with the sheet
 * view. It forwards chart-level deletes (titles, axis titles, series, the chart itself) to the
 * chart and its data source, wrapping them in undoable property edits when the controller wants
 * them. The private getters cast the inherited m_view and the frame's graphic to chart types, so
 * most methods rely on the frame holding a chart graphic and a chart view. As a ViewSource it also
 * serves shapes inside the chart: it lazily creates one drawing view and makes form control or
 * field button views for them.
 */
package com.f1j.ss;

import com.f1j.chart.ChartImpl;
import com.f1j.chart.ChartModel;
import com.f1j.chart.DataSource;
import com.f1j.chart.SelectionInfo;
import com.f1j.chart.ViewSource;
import com.f1j.drawing.ClientView;
import com.f1j.drawing.DrawingGroupImpl;
import com.f1j.drawing.GraphicFrameImpl;
import com.f1j.drawing.GroupShapeView;
import com.f1j.drawing.ShapeImpl;
import com.f1j.drawing.ShapeView;
import com.f1j.impl.paint.DC;
import com.f1j.impl.paint.Size;
import com.f1j.mvc.Adapter;
import com.f1j.util.Debug;

/**
 * Implements ViewSource because createView registers this frame as the new chart view's source, so
 * the chart view calls back here for its API object and drawing support.
 */
public class ChartGraphicFrameView extends GraphicFrameView
    implements ViewSource
{
    // drawing view for the shapes drawn inside the chart, created lazily
    com.f1j.drawing.View m_drawingView;

    public ChartGraphicFrameView(View view, Adapter adapter)
    {
        super(view, adapter);
    }

    /**
     * Clears both chart element selections and selections of drawing shapes inside the chart. Any
     * exception is caught and only logged through an assertion, which runs only when assertions
     * are enabled, so callers never see a failure.
     */
    public void clearPrivateState()
    {
        try
        {
            SelectionInfo selectionInfo = getChartSelection();
            selectionInfo.clearSelections(true);
            selectionInfo.clearDrawingSelections();
        }
        catch (Throwable t)
        {
            assert Debug.logExceptionAndAssert(t);
        }
    }


    /**
     * A chart sheet always counts as private state, and so does any active chart element
     * selection; isPaintOnTop uses the same answer.
     */
    public boolean isPrivateState()
    {
        return getChartGraphic().isChartSheet() || getChartSelection().isSelection();
    }

    public void updatePrivateState()
    {
        // make sure the chart view knows about the selection state
        if (isSingleSelection())
            getChartView().setChartSelection();
    }

    public ChartImpl getChart()
    {
        return getChartGraphic().getChart();
    }

    /**
     * Each call attaches the current chart view to the model when one exists, so the returned
     * model refers to the live view.
     */
    public ChartModel getChartModel()
    {
        ChartModel model = getChartGraphic().getChartModel();
        com.f1j.chart.View chartView = getChartView();
        if (chartView != null)
            model.setChartView(chartView);

        return model;
    }

    public GraphicFrameImpl getChartGraphicFrame()
    {
        return (GraphicFrameImpl)getShape();
    }
    /**
     * The frame's graphic must be a ChartGraphicImpl; if it is not, the cast throws
     * ClassCastException once assertions are off.
     */
    private ChartGraphicImpl getChartGraphic()
    {
        assert(getChartGraphicFrame().getGraphic() instanceof ChartGraphicImpl);
        return (ChartGraphicImpl)getChartGraphicFrame().getGraphic();
    }

    // ----------------------------------------------------------------------------------
    // We change some behavior in charts compared to drawings, particularly in the area of
    // hit detection. The override here for hitSizers(x, y) is an example.
    // ----------------------------------------------------------------------------------

    public short hitSizers(int x, int y)
    {
        if (getChartGraphic().isChartSheet())
            return 0; // hit nothing on a sheet

        // When a chart element is selected, its sizing handles are tested instead of the frame's
        // own handles.
        if (getChartView().isChartSelection())
        {
            // the chart selection works in coordinates relative to the frame
            return getChartSelection().hitSizers(x - getRC().left, y - getRC().top, true);
        }

        // With no chart selection, the frame's ordinary shape handles are tested.
        return super.hitSizers(x, y);
    }

    public boolean isPaintOnTop()
    {
        // drawn on top while the chart holds private state
        return this.isPrivateState();
    }

    /**
     * The client's chart view listener is added only after base initialization. uninit removes the
     * same listener before base teardown, so the two calls must stay paired.
     */
    public void init(ShapeImpl shape, boolean reset, com.f1j.drawing.Painter painter, GroupShapeView parent)
    {
        super.init(shape, reset, painter, parent);

        com.f1j.chart.ViewListener clientListener = getClientAdapter().getChartViewListener();
        if (clientListener != null)
            getChart().addViewListener(clientListener);
    }

    public void uninit()
    {
        com.f1j.chart.ViewListener clientListener = getClientAdapter().getChartViewListener();
        if (clientListener != null)
            getChart().removeViewListener(clientListener);
        super.uninit();
    }

    /**
     * Pushes the sheet view's current scale into the chart view and, once it exists, into the
     * embedded drawing view.
     */
    public void viewScaleChanged()
    {
        int scale = getPainter().m_view.getViewScale();
        assert Debug.actraceSimple("FcChartView.viewScaleChanged() scale=" + scale);
        getChartView().setScale(scale);
        if (m_drawingView != null)
            m_drawingView.viewScaleChanged();
    }

    com.f1j.mvc.Controller createController(GraphicFrameImpl frame)
    {
        assert Debug.actraceSimple("FcChartView.createController()");
        // The controller is built on the frame's current chart view and then set on that same
        // view, so each refers to the other.
        com.f1j.chart.Controller chartController = new com.f1j.chart.Controller(getChartView());
        getChartView().setController(chartController);
        return chartController;
    }

    com.f1j.mvc.View createView(GraphicFrameImpl frame)
    {
        assert Debug.actraceSimple("FcChartView.createView()");
        ChartImpl chart = (ChartImpl)frame.getModel();
        com.f1j.chart.View chartView = new com.f1j.chart.View(chart, m_adapter);
        chartView.setViewSource(this);
        chartView.setScale(getPainter().m_view.getViewScale());
        if (isSingleSelection())
            chartView.setChartSelection();
        // getChartModel may first attach whatever m_view currently holds; the explicit
        // setChartView that follows makes the new view the one the model keeps.
        getChartModel().setChartView(chartView);
        return chartView;
    }

    private SelectionInfo getChartSelection()
    {
        return getChartView().getSelectionInfo();
    }

    private com.f1j.chart.View getChartView()
    {
        return (com.f1j.chart.View)m_view;
    }

    // -----------------------------------------------------------------------------------------------------------
    // ViewSource
    // --APIObject--
    public Object getAPIObject(Object viewClient) {
        // Only the chart controller gets the chart model as its API object; any other client gets
        // null.
        if (viewClient == this.m_controller)
            return this.getChartModel();
        return null;
    }


    // --UndoableEdit--
    private com.f1j.mvc.UndoableEdit createUndoablePropertiesEdit(int editName)
    {
        // Returns null when the controller wants no undo record, and callers pass that null on to
        // fireUndoableEdit unchanged.
        if (m_controller.wantsUndoableEdit())
        {
            com.f1j.mvc.UndoableEdit ue = com.f1j.drawing.UndoableEdit.getPropertiesEdit(getPainter().m_view, editName);
            return ue;
        }
        return null;
    }
    private void fireUndoableEdit(com.f1j.mvc.UndoableEdit ue)
    {
        m_controller.fireUndoableEdit(ue);
    }

    // Return true if this Chart is the only object currently selected
    private boolean isSingleSelection()
    {
        com.f1j.drawing.Selection selection = getPainter().m_view.getSelection();
        // Compares by identity with this frame's shape; an empty selection or one holding several
        // shapes gives false.
        return (selection.getSelectionCount() == 1 && selection.getSelection(0) == getShape());
    }

    public void deleteAxisTitle(short axisType, int index)
    {
        try
        {
            // The properties edit is taken before anything changes and fired only after both the
            // chart and the data source are updated. All three delete methods use the same edit
            // name code.
            com.f1j.mvc.UndoableEdit ue = createUndoablePropertiesEdit(1073741830);
            getChart().getAxisAPI(axisType, index).getTitle().delete();
            getChartGraphic().getDataSource().deleteAxisTitle(axisType, index);
            fireUndoableEdit(ue);
        }
        catch (Throwable t)
        {
            assert Debug.logExceptionAndAssert(t);
        }
    }

    /**
     * Unlike deleteAxisTitle, this does not catch exceptions, so a failure reaches the caller and
     * the edit is not fired.
     */
    public void deleteTitle()
    {
        com.f1j.mvc.UndoableEdit ue = createUndoablePropertiesEdit(1073741830);
        getChart().getTitle().delete();
        getChartGraphic().getDataSource().deleteTitle();
        fireUndoableEdit(ue);
    }

    public void deleteChart()
    {
        try
        {
            // A chart sheet is never deleted here. For an embedded chart, the view's whole current
            // selection is deleted, not only this frame.
            if (!getChartGraphic().isChartSheet())
                getPainter().m_view.deleteSelection();
        }
        catch (Throwable t)
        {
            assert Debug.logExceptionAndAssert(t);
        }
    }

    public void deleteSeries(int seriesIndex)
    {
        ChartGraphicImpl chartGraphic = getChartGraphic();
        DataSource source = chartGraphic.getDataSource();

        // keep at least one series; series of a pivot graph are not deleted here
        if (source.getSeriesCount() > 1 && !chartGraphic.isPivotGraph())
        {
            // Example: with 3 series, deleting index 1 leaves 2. With a single series, or for a
            // pivot graph, nothing happens and no edit is created.
            com.f1j.mvc.UndoableEdit ue = createUndoablePropertiesEdit(1073741830);
            source.deleteSeries(seriesIndex);
            fireUndoableEdit(ue);
        }
    }

    @Override
    public com.f1j.drawing.DrawingModelImpl createDrawingModelImpl(ClientView clientView)
    {
        return new DrawingModelImpl(clientView);
    }

    @Override
    public ShapeView createShapeView(
        ShapeImpl shapeImpl,
        Adapter adapter)
    {
        // Shapes inside the chart must be form controls. Control type 32767 gets a field button
        // view, and every other type gets a plain form control view.
        assert shapeImpl instanceof FormControlImpl;

        FormControlImpl formControlImpl = (FormControlImpl)shapeImpl;

        short eControl = formControlImpl.m_eControl;
        switch (eControl)
        {
        case 32767:
            return new FcFieldButtonView(m_ssView, adapter);

        default:
            break;
        }
        return new FormControlView(m_ssView, adapter);
    }

    @Override
    public com.f1j.drawing.View getDrawingView(DrawingGroupImpl root, ClientView clientView)
    {
        if (m_drawingView == null)
        {
            // The drawing view is built once from the first root and client view; later calls
            // return it even when they pass different ones. The client view's controller must be a
            // chart controller, because it is cast to create the drawing controller.
            m_drawingView = new com.f1j.drawing.View(root, clientView);
            com.f1j.chart.Controller chartController = (com.f1j.chart.Controller)clientView.getClientController();
            m_drawingView.setController(chartController.createDrawingController(m_drawingView));
        }
        return m_drawingView;
    }

    @Override
    public void getPreferredSize(DC dc, ShapeImpl shapeImpl, Size size)
    {
        // The shape must be a field button; any other shape makes the cast throw
        // ClassCastException.
        FcFieldButton fieldButton = (FcFieldButton)shapeImpl;
        fieldButton.getPreferredSize(dc, size);
    }

    /**
     * Determines if the user is allowed to select
     * the chart.
     * @return true if object can be selected.
     */
    public boolean isAllowSelection()
    {
        try
        {
            // throws if selecting the chart is not allowed
            m_ssView.getClientView().checkAllowSelection(getChartGraphicFrame(), (short)0);
            // Any throwable ends in false, not only a refusal from checkAllowSelection.
            return true;
        }
        catch (Throwable t)
        {
        }

        // selection not allowed
        return false;

    }

    @Override
    public boolean isDrawingClient()
    {
        return true;
    }
}
