package com.f1j.swing.ui.chart.wizard;

import com.obvivio.util.Debug;
import com.f1j.chart.Chart;
import com.f1j.chart.ChartModel;
import com.f1j.util.F1Exception;

import java.awt.Rectangle;

/**
 * Holds info related to the progress of the Chart wizard
 */
public class WizardInfo
	{
	private ChartModel m_chartModel;			// the chart model
	private ChartModel m_sampleChartModel;		// the sample chart model
	private Rectangle m_rBounds;				// dialog bounds
	/**
	 * Decides in finish whether the sample's model source is copied along with the chart.
	 */
	private boolean m_bDataSourceChanged;		// if data source changed by ChartDataSourceDlg
	private int m_typeIndex;					// chart type index
	private int m_subTypeIndex;					// chart sub type index
	private int m_iLocNewSheetIndex;			// chart location new sheet index
	private boolean m_bLocChartSheet;			// chart location is chart sheet
	private String m_strLocChartSheet;			// chart location chart sheet
	private boolean m_bLocationChanged;			// if chart location changed by ChartLocationDlg
	private final ChartFinisher m_finisher;		// know how to finish the chart in a given medium 
	
	/**
	 * create a new wizzard info object.
	 * @param chartModel chart model to hold the user selections made in the wizzard
	 * @param sampleChartModel sample chart model to show a sample of the chart the developer is highly likely to choose
	 * @param finisher knows how to finish the chart model
	 */
	public WizardInfo(ChartModel chartModel, ChartModel sampleChartModel, ChartFinisher finisher)
		{
		m_chartModel = chartModel;
		m_sampleChartModel = sampleChartModel;
		m_finisher = finisher;
		}

	/**
	 * copy the sample chart into the chart and let the finisher complete it.
	 * @throws F1Exception if the finisher fails
	 */
	public void finish() throws F1Exception
		{
		// The model stays locked across both the copy and the finisher call. Any exception is
		// logged when assertions are enabled and thrown on; the copy may already be applied when
		// it fails.
		m_chartModel.getLock();
		try
			{
			// copy the sample chart, with its model source if the data source was changed
			Chart chart = m_chartModel.getChart();
			Chart sampleChart = m_sampleChartModel.getChart();
			if (m_bDataSourceChanged)
				chart.copyWithModelSource(sampleChart);
			else
				chart.copy(sampleChart);
			// With no finisher, finishing is just the copy.
			if (m_finisher != null)
				{
				m_finisher.finishChart(this);
				}
			}
		catch (Exception exc)
			{
			assert Debug.logException(exc);
			throw exc;
			}
		finally
			{
			m_chartModel.releaseLock();
			}
		}

	// return the location chart sheet name
	public String getLocationChartSheetName()
		{
		return m_strLocChartSheet;
		}

	// return the location new sheet index
	public int getLocationNewSheetIndex()
		{
		return m_iLocNewSheetIndex;
		}

	// return the sample chart model
	public ChartModel getSampleChartModel()
		{
		return m_sampleChartModel;
		}

	// return chart sub type index defined by user
	public int getSubTypeIndex()
		{
		return m_subTypeIndex;
		}

	// return chart type index defined by user
	public int getTypeIndex()
		{
		return m_typeIndex;
		}

	// if user already used the wizard and has info on dialog placement and sizing
	public boolean hasRelativeBounds()
		{
		return m_rBounds != null;
		}

	// if the chart location was changed by ChartLocationDlg
	public boolean isLocationChanged()
		{
		return m_bLocationChanged;
		}

	// if the current location of chart is on a chart sheet
	public boolean isLocationChartSheet()
		{
		return m_bLocChartSheet;
		}

	// set if data source changed, i.e. if ChartDataSourceDlg made changes
	public void setDataSourceChanged(boolean bDataSourceChanged)
		{
		m_bDataSourceChanged = bDataSourceChanged;
		}

	// set the location info for when location changed by ChartLocationDlg
	public void setLocationInfo(int iLocNewSheetIndex, boolean bLocIsChartSheet, String strLocChartSheet)
		{
		m_iLocNewSheetIndex = iLocNewSheetIndex;
		m_bLocChartSheet = bLocIsChartSheet;
		m_strLocChartSheet = strLocChartSheet;
		// Any call marks the location as changed, whatever values are passed.
		m_bLocationChanged = true;
		}

	// set the bounds of the dialog from the last time the wizard was used by this user
	public void setRelativeBounds(Rectangle bounds)
		{
		m_rBounds = bounds;
		}

	// set the position of the dialog approximately where the rest of the wizard dialogs have been placed
	public void setRelativePosition(com.f1j.swing.tools.Dialog dlg)
		{
		// this method is to be called only when there was previously a wizard dialog
		dlg.pack();
		double dWidth = dlg.getBounds().getWidth();
		double dHeight = dlg.getBounds().getHeight();

		// set the bottom right corner of the dialog to the bottom right corner
		// of the dialog in the previous wizard dialog
		int endX = (int) (m_rBounds.getX() + m_rBounds.getWidth() - dWidth);
		int endY = (int) (m_rBounds.getY() + m_rBounds.getHeight() - dHeight);

		// set dialog position
		dlg.setLocation(Math.max(endX, 0), Math.max(endY, 0));

		// we need to set the ContentPane layout manager to null so that the
		// dialog creates its components in the location that it has been set
		dlg.getContentPane().setLayout(null);
		}

	// set the type indexes chosen by the user
	public void setTypeIndexes(int typeIndex, int subTypeIndex)
		{
		m_typeIndex = typeIndex;
		m_subTypeIndex = subTypeIndex;
		}

	/**
	 * Called by finish while the chart model is locked, after the sample is copied. Its
	 * F1Exception is thrown on from there.
	 */
	public interface ChartFinisher
		{
		public void finishChart(WizardInfo wizInfo) throws F1Exception;
		}
	}
