/*
 * Edits a chart's data source through tabs for range, series, titles and, in design mode only,
 * data mapping. Opened on an existing chart, it works on a sample graphic cloned from the chart's
 * graphic frame. Opened as a wizard step, the sample and the edited graphic are one object taken
 * from the wizard's sample model. There, Back, Next and Finish first apply the tabs through
 * okClicked, then open the wizard dialog, open the chart options dialog, or finish the wizard.
 * Showing the dialog installs the data-mapping tab's modal hook for the book, and hiding it
 * removes the hook.
 */
package com.f1j.swing.ui.ss;

import com.f1j.chart.ChartModel;
import com.f1j.chart.DataMapping;
import com.f1j.chart.DataSource;
import com.f1j.drawing.GraphicFrameImpl;
import com.f1j.mvc.ModalHookClient;
import com.f1j.mvc.UndoableEdit;
import com.f1j.ss.ChartGraphicData;
import com.f1j.ss.ChartGraphicImpl;
import com.f1j.ss.ChartGraphicRangeData;
import com.f1j.ss.ChartGraphicReportData;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.DlgModalHook;
import com.f1j.swing.ui.chart.ChartOptionsDlg;
import com.f1j.swing.ui.chart.wizard.WizardDlg;
import com.f1j.swing.ui.chart.wizard.WizardInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidStateException;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * A property dialog for data sources for charts.
 */
public class ChartDataSourceDlg extends TabDialog
{
	/**
	 * Static, so every dialog of this class shares one remembered tab index through
	 * getDefaultIndex and setDefaultIndex.
	 */
	private static int m_iDefaultIndex = 0;

	private ChartGraphicImpl m_chartGraphic;
	/**
	 * In the edit constructor this is a clone made by cloneChartGraphic; in the wizard constructor
	 * it is the same object as m_chartGraphic.
	 */
	private ChartGraphicImpl m_sampleChartGraphic;

	private TabChartDataRange m_tabRange;
	private TabChartDataSeries m_tabSeries;
	private TabChartDataMapping m_tabDataMapping;
	private TabChartDataTitles m_tabTitles;
	/**
	 * Set by tabs through setActiveFormulaTab and compared by identity in isActiveFormulaTab;
	 * afterInit resets it to null.
	 */
	private TabChartDataBase m_tabActiveFormula;
	
	private JButton m_btnBack;
	private JButton m_btnNext;
	private JButton m_btnFinish;

	private WizardInfo m_wizardInfo;

	/**
	 * Changed only through setDataMapped, which also passes the new value to the series tab.
	 */
	private boolean m_isDataMapping = false;
	private boolean m_bReportData;
	
	/**
	 * Null until startModalHook runs; endModalHook sets it back to null, so a later show installs
	 * the hook again.
	 */
	private DlgModalHook m_modalHook;
	private final ModalHookClient m_modalHookClient;
	private final boolean m_isDesign;
	
	/**
	 * Constructor.
	 * 
	 * @param jBook	owning book
	 * @param chartGraphic	graphic to use
	 * @param isDesign	whether the dialog is used in design mode
	 */
	public ChartDataSourceDlg(JBook jBook, ChartGraphicImpl chartGraphic, Boolean isDesign)
	{
		super(jBook, false, 1073741858);
		m_modalHookClient = jBook;
		m_chartGraphic = chartGraphic;
		m_isDesign = isDesign.booleanValue();
		// The clone must exist before addTabs, because addTabs reads the sample range data through
		// m_sampleChartGraphic.
		cloneChartGraphic();
		addTabs();
	}

	/**
	 * Constructor.
	 * 
	 * @param jBook	owning book
	 * @param wizardInfo	wizard values
	 * @param isDesign	whether the dialog is used in design mode
	 */
	public ChartDataSourceDlg(JBook jBook, WizardInfo wizardInfo, Boolean isDesign)
	{
		super(jBook, false, 1073741859, true);
		m_modalHookClient = jBook;
		// The wizard path turns off undo and does no cloning: the graphic comes from the wizard's
		// sample chart model.
		disableUndo();
		m_wizardInfo = wizardInfo;
		m_isDesign = isDesign.booleanValue();

		DataSource dataSource = m_wizardInfo.getSampleChartModel().getDataSource();
		
		if(dataSource instanceof ChartGraphicData)
		{
			// Both fields point to one graphic here, so getLock and releaseLock each act on that
			// chart twice.
			m_sampleChartGraphic = m_chartGraphic = ((ChartGraphicData)dataSource).m_chartGraphic;
		} else
		{
			if(dataSource instanceof ChartGraphicReportData)
			{
				// Report data holds the spreadsheet data object, and the graphic is reached
				// through getActualSSData.
				m_sampleChartGraphic = m_chartGraphic = ((ChartGraphicReportData)dataSource).getActualSSData().m_chartGraphic;
			} else
			{
				assert false;
			}
		}
		addTabs();
	}

	/*
	 * @see java.awt.Component#setVisible(boolean)
	 */
	public void setVisible(boolean visible)
	{
		// The hook is installed before the window appears and removed before super hides it.
		if(visible)
		{
			startModalHook();
		} else
		{
			endModalHook();
		}
		super.setVisible(visible);
	}
	/**
	 * Starts the modal hook and shows the dialog later on the event thread.
	 */
	public void show()
	{
		// The hook starts at once, while super.show runs on a later event; the null check in
		// startModalHook keeps a repeated start from installing a second hook.
		startModalHook();
		// Show the dialog once the current event has been processed.
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run() 
			{
				superShow();
			}
		});
	}

	/**
	 * Needed because inside the anonymous Runnable, super refers to the Runnable's superclass and
	 * cannot reach this dialog's inherited show.
	 */
	private void superShow()
	{
		super.show();
	}

	private void startModalHook()
	{
		if(m_modalHook == null)
		{
			// use the modal hook from the DataMapping tab
			m_modalHook = m_tabDataMapping.getModalHook();
			m_modalHook.addModalHookClient(m_modalHookClient);
			m_modalHook.install();
			// The hook starts out active only if the data-mapping tab is the selected tab.
			m_modalHook.setActive(isActiveTab(m_tabDataMapping));
		}
	}

	private void endModalHook()
	{
		if(m_modalHook != null)
		{
			m_modalHook.clearModalHookClients();
			m_modalHook.unInstall();
			m_modalHook = null;
		}
	}

	/**
	 * @see com.f1j.swing.ui.ss.TabDialog#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e)
	{
		// In edit mode the three button fields stay null, so only this base handling applies.
		super.actionPerformed(e);
		Object source = e.getSource();
		if(source == m_btnNext)
		{
			// The wizard moves on only if applying the tabs succeeds; the bounds are saved so the
			// next step can be positioned from them.
			if(okClicked())
			{
				getLock();
				try
				{
					m_wizardInfo.setRelativeBounds(getBounds());
					final JBook jBook = getJBook();
					// The next dialog is built on a later event, after this handler has released
					// the locks.
					SwingUtilities.invokeLater(new Runnable() 
					{
						public void run() 
						{
							new ChartOptionsDlg(jBook, m_wizardInfo, m_isDesign ? Boolean.TRUE : Boolean.FALSE).show();
						}
					});
				} finally
				{
					releaseLock();
				}
			}
		} else
		{
			if(source == m_btnBack)
			{
				if(okClicked())
				{
					getLock();
					try
					{
						m_wizardInfo.setRelativeBounds(getBounds());
						final JBook jBook = getJBook();
						SwingUtilities.invokeLater(new Runnable() 
						{
							public void run() 
							{
								new WizardDlg(jBook, m_wizardInfo, m_isDesign).show();
							}
						});
					} finally
					{
						releaseLock();
					}
				}
			} else
			{
				if(source == m_btnFinish)
				{
					if(okClicked())
					{
						try
						{
							m_wizardInfo.finish();
						} catch (F1Exception ex)
						{
							handleException(ex);
						}
					}
				}
			}
		}
	}

	/**
	 * @see com.f1j.swing.ui.DialogBase#getLock()
	 */
	public void getLock()
	{
		super.getLock();
		// When set, both chart models are locked after the dialog lock, and releaseLock frees them
		// in the same order.
		if(m_chartGraphic != null)
		{
			m_chartGraphic.getChart().getLock(); // lock chart model
			m_sampleChartGraphic.getChart().getLock();
		}
	}

	/**
	 * @see com.f1j.swing.ui.DialogBase#releaseLock()
	 */
	public void releaseLock()
	{
		super.releaseLock();
		if(m_chartGraphic != null)
		{
			m_chartGraphic.getChart().releaseLock(); // unlock chart model
			m_sampleChartGraphic.getChart().releaseLock();
		}
	}

	protected void afterSetTabs()
	{
		// In wizard mode, applying the tabs marks the wizard's data source as changed.
		if (isWizard())
			m_wizardInfo.setDataSourceChanged(true);
	}

	protected UndoableEdit createUndoableEdit()
	{
		return com.f1j.drawing.UndoableEdit.getPropertiesEdit(
		
		getJBook().getSSView().getDrawingView(), getResourceString(1073741833));
	}

	protected int getDefaultIndex()
	{
		return m_iDefaultIndex;
	}

	/**
	 * @see com.f1j.swing.ui.ss.TabDialog#initLayout()
	 */
	protected void initLayout()
	{
		super.initLayout();
		if (isWizard())
		{
			m_btnBack = getJButton(1073872975);
			m_btnNext = getJButton(1073872976);
			m_btnFinish = getJButton(1073872977);
		}
	}

	/**
	 * @see com.f1j.swing.ui.ss.TabDialog#afterInit()
	 */
	protected void afterInit()
	{
		super.afterInit();
		setActiveFormulaTab(null);
	}

	/**
	 * Sets the data mapped state from the chart's data mapping.
	 */
	protected void afterInitLayout()
	{
		super.afterInitLayout();
		// Runs after layout because setDataMapped passes the value on to the series tab.
		setDataMapped(isDataMappedFromChart());
	}

	protected void setDefaultIndex(int index)
	{
		m_iDefaultIndex = index;
	}

	/**
	 * Overriden setPosition.
	 */
	protected void setPosition()
	{
		if (isWizard())
			m_wizardInfo.setRelativePosition(this);
		else
			super.setPosition();
	}

	void enableTabs(boolean mapped)
	{
		// Mapped data disables the series and data-mapping tabs; the range and titles tabs stay
		// enabled.
		enableTab(m_tabSeries, !mapped);
		enableTab(m_tabDataMapping, !mapped);
	}

	ChartGraphicImpl getChartGraphic()
	{
		return m_chartGraphic;
	}

	ChartModel getSampleChartModel()
	{
		return m_sampleChartGraphic.getChartModel();
	}

	ChartGraphicImpl getSampleChartGraphic()
	{
		return m_sampleChartGraphic;
	}

	ChartGraphicRangeData getSampleRangeData()
	{
		return getSampleChartGraphic().getRangeData();
	}

	TabChartDataRange getTabChartDataRange()
	{
		return m_tabRange;
	}

	TabChartDataTitles getTabTitles()
	{
		return m_tabTitles;
	}

	TabChartDataSeries getTabChartDataSeries()
	{
		return m_tabSeries;
	}

	boolean isActiveFormulaTab(TabChartDataBase target)
	{
		return m_tabActiveFormula == target;
	}

	void setActiveFormulaTab(TabChartDataBase activeTab)
	{
		m_tabActiveFormula = activeTab;
	}

	boolean isReportData()
	{
		return m_bReportData;
	}

	/**
	 * We consider data mapping something only if a function is typed into
	 * one of the fields.
	 * 
	 * @return true if data mapped else false
	 */
	private boolean isDataMappedFromChart()
	{
		boolean dataMapped = false;
		if (getChartGraphic().isRangeData())
		{
			DataMapping apiDataMapping = getChartGraphic().getDataMapping().getAPI();
			try
			{
				// Example: on an x value scale a categories function alone does not count but an X
				// function does; without that scale it is the reverse. A sizes function counts
				// only when the chart uses size values.
				dataMapped =    
					apiDataMapping.getNameFunction().length() > 0 ||  
					// Can't use the categories field if x value scale
					(!getChartGraphic().isXValueScale() && apiDataMapping.getCategoriesFunction().length() > 0) ||
					apiDataMapping.getYFunction().length() > 0 ||
					// Only use the x field if x value scale
					(getChartGraphic().isXValueScale() && apiDataMapping.getXFunction().length() > 0) ||
					(getChartGraphic().usesSizeValues() && apiDataMapping.getSizesFunction().length() > 0);
			} catch (InvalidStateException e)
			{
				// If the exception is thrown with assertions off, dataMapped stays false.
				assert false : "We checked the state and it shouldn't be invalid!";
			}
		}
		return dataMapped;
	}

	void setDataMapped(boolean newDataMapped)
	{
		// The field starts false, so a first call with false leaves the series tab untouched, and
		// repeated calls with the same value do nothing.
		if (newDataMapped != m_isDataMapping)
		{
			m_isDataMapping = newDataMapped;
			m_tabSeries.setIsSampleData(newDataMapped);
		}
	}

	private void addTabs()
	{
		// All four tabs are created even for report data with a report range, where only series
		// and titles are added; startModalHook still reads the data-mapping tab.
		m_bReportData = m_chartGraphic.isReportDataWithReportRange();
		
		m_tabRange = new TabChartDataRange(this);
		m_tabSeries = new TabChartDataSeries(this);
		m_tabDataMapping = new TabChartDataMapping(this);
		m_tabTitles = new TabChartDataTitles(this);
		if (!m_bReportData)
		{
			// Regular case, add all our tabs
			addTab(m_tabRange);
			addTab(m_tabSeries);
			addTab(m_tabTitles);
			if (m_isDesign)
			{
				// The data-mapping tab is added only in design mode.
				addTab(m_tabDataMapping);
			}
			// Tab enabling follows whether the sample range data persists its link range.
			enableTabs(getSampleRangeData().isPersistLinkRange());
		} else
		{
			addTab(m_tabSeries);
			addTab(m_tabTitles);
		}
	}

	private void cloneChartGraphic()
	{
		// Clones the whole graphic frame with the drawing group's null copy info and takes the
		// chart graphic from the copy.
		m_sampleChartGraphic = (ChartGraphicImpl)((GraphicFrameImpl)(m_chartGraphic.getGraphicFrame()).clone(
			m_chartGraphic.getDrawingGroupImpl().getNullCopyInfo())).getGraphic();
	}

	private boolean isWizard()
	{
		// Only the wizard constructor sets m_wizardInfo, so this tells the two modes apart.
		return m_wizardInfo != null;
	}
}
