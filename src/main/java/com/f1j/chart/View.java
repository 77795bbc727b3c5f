package com.f1j.chart;

import com.f1j.drawing.ClientController;
import com.f1j.drawing.ClientPainter;
import com.f1j.drawing.ClientView;
import com.f1j.drawing.DrawingClient;
import com.f1j.drawing.DrawingImpl;
import com.f1j.drawing.DrawingModel;
import com.f1j.drawing.DrawingModelImpl;
import com.f1j.drawing.ShapeImpl;
import com.f1j.drawing.ShapeView;
import com.f1j.drawing.UndoableObject;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.drawing.theme.ThemeImpl;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.mvc.Adapter;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;

/**
 * The view of a chart. It paints the chart through its Painter, holds the selection, listens to
 * the chart so the painter lays out and repaints what changed, and tells the chart's view
 * listeners when the selection changes. Its host, the view source, deletes what the user deletes.
 */
public class View extends com.f1j.mvc.View<DC> implements ChartListener, ClientView<DC>
{
	/**
	 * The device context while a paint is started; null otherwise.
	 */
	public DC m_dc;

	private final ChartImpl m_chart;
	private final Painter m_painter;
	private final SelectionInfo m_selectionInfo;
	private ViewSource m_viewSource;
	private UIHelper m_uiHelper;

	/**
	 * Nesting depth of startPaint; only the outermost call gets and releases the DC.
	 */
	private int m_iPaintCount;
	private boolean m_bReleaseDC;

	/**
	 * What the next GUI update must do: 2 shows a changed selection, 4 repaints what the chart's
	 * changes invalidated.
	 */
	private int m_iUpdateGUI;

	private final Rectangle m_rect = new Rectangle();

	/**
	 * The model of the shapes placed on the chart, made by the view source when first asked for.
	 */
	private DrawingModelImpl m_drawingModel;

	/**
	 * The chart must be a ChartImpl.
	 */
	public View(Chart chart, Adapter adapter)
	{
		super((ChartImpl)chart, adapter);
		m_chart = (ChartImpl)chart;
		m_painter = new Painter(m_chart, this);
		m_selectionInfo = new SelectionInfo(this);
		m_chart.addChartListener(this);
	}

	/**
	 * A chart view is never copied.
	 */
	protected Mutable sharedNewInstance(CopyInfo copyInfo)
	{
		throw new UnsupportedOperationException();
	}

	public ChartImpl getChart()
	{
		return m_chart;
	}

	public Painter getPainter()
	{
		return m_painter;
	}

	public SelectionInfo getSelectionInfo()
	{
		return m_selectionInfo;
	}

	public ViewSource getViewSource()
	{
		return m_viewSource;
	}

	public void setViewSource(ViewSource viewSource)
	{
		m_viewSource = viewSource;
	}

	public UIHelper getUIHelper()
	{
		if (m_uiHelper == null)
			m_uiHelper = new UIHelper(this);
		return m_uiHelper;
	}

	public PaletteImpl getPalette()
	{
		return m_chart.getPalette();
	}

	/**
	 * The drawing of the shapes placed on the chart, or null when the chart has no host to hold
	 * them.
	 */
	public DrawingImpl getActiveDrawing()
	{
		return m_chart.getDrawingImpl();
	}

	public boolean isChartSelection()
	{
		return m_selectionInfo.isChartSelection();
	}

	public void setChartSelection()
	{
		m_selectionInfo.setChartSelection();
	}

	/**
	 * The zoom in percent; the chart is laid out again for it.
	 */
	public void setScale(int scale)
	{
		m_painter.setScale(scale);
		m_painter.invalidateAll();
	}

	public void print(boolean showDialog, Object event) throws F1Exception
	{
		new Printer(m_chart, getAdapter(), this, event).filePrint(showDialog, true, null);
	}

	// ---------------------------------------------------------------- painting

	/**
	 * Starts a paint outside of paint itself, such as to lay out or to show the selection. A
	 * true return must be matched by endPaint; while it lasts m_dc is the device context.
	 */
	boolean startPaint()
	{
		if (m_iPaintCount++ == 0)
		{
			DC dc = getDC();
			if (dc == null)
			{
				m_iPaintCount--;
				return false;
			}
			m_bReleaseDC = true;
			m_dc = dc;
		}
		return true;
	}

	void endPaint()
	{
		assert m_iPaintCount > 0;
		if (--m_iPaintCount == 0)
		{
			if (m_bReleaseDC)
			{
				release(m_dc);
				m_bReleaseDC = false;
			}
			m_dc = null;
		}
	}

	/**
	 * The chart fills the client area; a change of size lays it out again.
	 */
	public void paint(DC dc, int x, int y, int cx, int cy)
	{
		getClientRect(m_rect);
		if (m_painter.x != m_rect.x || m_painter.y != m_rect.y || m_painter.width != m_rect.width
			|| m_painter.height != m_rect.height)
		{
			m_painter.setBounds(m_rect);
			m_painter.invalidate();
		}

		assert m_iPaintCount == 0;
		m_iPaintCount++;
		m_dc = dc;
		try
		{
			m_painter.draw(dc);
		}
		finally
		{
			m_dc = null;
			m_iPaintCount--;
		}
		super.paint(dc, x, y, cx, cy);
	}

	/**
	 * Asks for a GUI update that also does what is given.
	 */
	public void updateGUILater(int what)
	{
		m_iUpdateGUI |= what;
		updateGUILater();
	}

	public void updateGUI()
	{
		int what = m_iUpdateGUI;
		m_iUpdateGUI = 0;
		if ((what & 4) != 0)
			m_painter.checkInvalidView();
		if ((what & 2) != 0)
			invalidate();
		super.updateGUI();
	}

	// ---------------------------------------------------------------- ClientView

	/**
	 * The model of the shapes placed on the chart, through which they are edited.
	 */
	public DrawingModel getDrawingModel()
	{
		if (m_drawingModel == null)
			m_drawingModel = m_viewSource.createDrawingModelImpl(this);
		return m_drawingModel.getAPI();
	}

	/**
	 * Shapes can be pasted only where the chart holds them.
	 */
	public boolean canEditPasteShapes()
	{
		return hasActiveDrawing();
	}

	public void checkAllowSelection(ShapeImpl shape, short selectionFlag) throws AccessDeniedException
	{
		m_chart.checkAllowSelection(shape, selectionFlag);
	}

	public com.f1j.drawing.Selection getDrawingSelection()
	{
		return m_selectionInfo.getDrawingSelection();
	}

	/**
	 * The chart's painter paints for the drawing; it is laid out first where that is pending.
	 */
	public ClientPainter<DC> getClientPainter(int dwFlags)
	{
		m_painter.checkLayoutForClientPainter(this);
		return m_painter;
	}

	/**
	 * A chart view keeps no state of its own beyond its selection, which its host restores.
	 */
	public Object saveViewState()
	{
		return null;
	}

	public void restoreViewState(Object viewState)
	{
	}

	/**
	 * The chart is the client of its shapes.
	 */
	public DrawingClient getActiveDrawingClient()
	{
		return hasActiveDrawing() ? m_chart : null;
	}

	public void release(ShapeView shapeView)
	{
	}

	/**
	 * A chart view has one pane, the whole chart.
	 */
	public int getPane(int row, int col, boolean bBiasMerged)
	{
		return 0;
	}

	public int getPane(int row, int col)
	{
		return 0;
	}

	public void getPaneBounds(int nPane, Rect bounds)
	{
		getClientRect(m_rect);
		bounds.set(m_rect.x, m_rect.y, m_rect.right(), m_rect.bottom());
	}

	public boolean isVisiblePane(int nPane)
	{
		return nPane == 0;
	}

	public boolean isHSplit()
	{
		return false;
	}

	public boolean isVSplit()
	{
		return false;
	}

	public void setActivePane(int nPane)
	{
	}

	public int getActivePane()
	{
		return 0;
	}

	/**
	 * The view of the shapes on the chart, as the view source makes it for the chart's drawing.
	 */
	public com.f1j.drawing.View getDrawingView()
	{
		DrawingImpl drawing = getActiveDrawing();
		return m_viewSource.getDrawingView(drawing != null ? drawing.getDrawingGroup() : null, this);
	}

	public UndoableObject getUndoableObject()
	{
		return m_chart.getUndoableObject();
	}

	public ClientController getClientController()
	{
		return (ClientController)getController();
	}

	public ShapeView newShapeView(ShapeImpl shape, Adapter adapter)
	{
		return m_viewSource.createShapeView(shape, adapter);
	}

	/**
	 * Only a chart whose host holds shapes has a drawing.
	 */
	public boolean hasActiveDrawing()
	{
		return m_viewSource != null && m_viewSource.isDrawingClient() && getActiveDrawing() != null;
	}

	public int getViewScale()
	{
		return m_painter.getScale();
	}

	/**
	 * The chart fills its view; there is nothing to scroll to.
	 */
	public boolean isScrollable()
	{
		return false;
	}

	public ThemeImpl getTheme()
	{
		return m_chart.getTheme();
	}

	public ColorSchemeImpl getColorScheme()
	{
		return m_chart.getColorScheme();
	}

	// ---------------------------------------------------------------- view listeners

	void fireSelectionChanged()
	{
		int count = m_chart.getViewListenerCount();
		if (count > 0)
		{
			ViewEvent event = new ViewEvent(this);
			for (int i = 0; i < count; i++)
				m_chart.getViewListener(i).selectionChanged(event);
		}
	}

	// ---------------------------------------------------------------- ChartListener

	public void axisChanged(ChartEvent e)
	{
		m_painter.checkEvent(e);
	}

	public void chartChanged(ChartEvent e)
	{
		m_painter.checkEvent(e);
	}

	public void dataChanged(ChartEvent e)
	{
		m_painter.checkEvent(e);
	}

	public void dataPointChanged(ChartEvent e)
	{
		m_painter.checkEvent(e);
	}

	public void legendChanged(ChartEvent e)
	{
		m_painter.checkEvent(e);
	}

	public void modified()
	{
	}

	public void plotChanged(ChartEvent e)
	{
		m_painter.checkEvent(e);
	}

	public void seriesChanged(ChartEvent e)
	{
		m_painter.checkEvent(e);
	}

	public void titleChanged(ChartEvent e)
	{
		m_painter.checkEvent(e);
	}
}
