package com.f1j.chart;

import com.f1j.drawing.DrawingImpl;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Rectangle;
import com.f1j.mvc.Adapter;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;

/**
 * The view of a chart. It paints the chart through its Painter, holds the selection, listens to
 * the chart so the painter lays out and repaints what changed, and tells the chart's view
 * listeners when the selection changes. Its host, the view source, deletes what the user deletes.
 */
public class View extends com.f1j.mvc.View<DC> implements ChartListener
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
		new Printer(m_chart, getAdapter(), this, event).filePrint(false, showDialog, null);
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
