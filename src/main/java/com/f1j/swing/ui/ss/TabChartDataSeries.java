/*
 * Edits the series of a sample chart: a list shows the series, and text fields show the name, Y,
 * X, size and category range entries of the selected one. Before a new row is loaded, the fields
 * of the row on show are saved into the sample range data; if they fail to save, the selection is
 * put back. The Add, Delete and sample-data buttons change the sample chart and refill the list.
 * When applied, the sample entries are saved and the target chart graphic's series count and
 * entries are brought in line with the sample.
 */
package com.f1j.swing.ui.ss;

import com.obvivio.util.Debug;
import com.f1j.chart.Chart;
import com.f1j.chart.Plot;
import com.f1j.ss.ChartGraphic;
import com.f1j.ss.ChartGraphicImpl;
import com.f1j.ss.ChartGraphicRangeData;
import com.f1j.ss.InvalidArgumentException;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.DialogResourceManager;
import com.f1j.swing.tools.ScrollList;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidStateException;
import com.f1j.util.RscDialog;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

@SuppressWarnings("serial")
class TabChartDataSeries extends TabChartDataBase
{
	private JTextField m_txtName;
	private JTextField m_txtXValues;
	private JTextField m_txtYValues;
	private JTextField m_txtSizeValues;
	private JTextField m_txtCategories;

	private JButton m_btnAdd;
	private JButton m_btnDelete;
	private JButton m_btnSample;

	private ScrollList<String> m_lstSeries;

	/**
	 * Text shown in the list for a plot series whose name is empty; it is not used for report
	 * data.
	 */
	private String m_strBlankName;


	TabChartDataSeries( TabDialog tabDialog )
	{
		super( tabDialog, 1073741948 );
		m_strBlankName = getImplString( 1073741949 );
	}

	protected void initLayout()
	{
		super.initLayout();

		m_txtName = getJTextField( 1073873057 );
		m_txtXValues = getJTextField( 1073873059 );
		m_txtYValues = getJTextField( 1073873061 );
		m_txtSizeValues = getJTextField( 1073873063 );
		m_txtCategories = getJTextField( 1073873065 );

		m_btnAdd = getJButton( 1073873022 );
		m_btnDelete = getJButton( 1073873023 );
		m_btnSample = getJButton( 1073873054 );

		m_lstSeries = getScrollList( String.class, 1073873053 );

		// Report data hides the title frame and widens the name field; other data hides a label
		// instead.
		if ( isReportData() )
		{
			getTitleFrame( 1073873051 ).setVisible( false );
			m_txtName.setColumns( 30 );
		}
		else
		{
			getLabel( 1073873066 ).setVisible( false );
		}
	}

	protected JComponent getFocusControl()
	{
		return m_lstSeries;
	}

	/**
	 * The chart preview inherited from the base tab is placed where the dialog asks for this
	 * control ID; other IDs go to the base class.
	 */
	public JComponent createCustomControl( RscDialog rsc )
	{
		switch ( rsc.m_nID )
		{
			case 1073873067:
				return m_jChart;
		}

		return super.createCustomControl( rsc );
	}


	public void actionPerformed( ActionEvent event )
	{
		Object source = event.getSource();

		getLock();

		try
		{
			if ( source == m_btnAdd )
			{
				// A series is added only if the fields on show save first. The list is then
				// refilled and its last row selected: with 3 series, the add gives 4 and row 3 is
				// selected.
				if ( updateSeriesFormulas( m_lstSeries.getSelectedIndex() ) )
				{
					getSampleChartGraphic().addSeries();
					getSampleChart().validateData();
					fillSeriesList( getSampleRangeData().getSeriesCount() - 1 );
				}
			}
			else if ( source == m_btnDelete )
			{
				deleteSeries();
			}
			else if ( source == m_btnSample )
			{
				// The dialog works on the API object of the sample chart graphic; if it is
				// accepted, init reloads the list from row 0.
				ChartSampleDataDlg dlg = new ChartSampleDataDlg( getJBook(),
						(ChartGraphic) getSampleChartGraphic().getAPI() );
				dlg.show();

				// If the dialog was canceled, then don't set the values.
				if ( !dlg.wasCanceled() )
				{
					init();
				}
			}

			// Runs after every button so that Add and Delete follow the new series count.
			enableComponents();
		}
		catch ( Throwable t )
		{
			// The failure is logged only when assertions are on; otherwise it is silently dropped.
			assert Debug.logExceptionAndAssert( t );
		}
		finally
		{
			releaseLock();
		}

		// The base handler runs after the lock is released, whether or not the branch above
		// failed.
		super.actionPerformed( event );
	}

	/**
	 * List row whose entries are now in the text fields; -1 means no row has been loaded.
	 */
	private int m_iSeriesListIndex = -1;

	public void valueChanged( ListSelectionEvent source )
	{
		getLock();

		try
		{
			int iListIndex = m_lstSeries.getSelectedIndex();

			// Acts only when the selection really moved. Putting the old row back fires this again
			// with equal indexes, so it does nothing the second time.
			if ( m_iSeriesListIndex != iListIndex )
			{
				// With -1 as the old row, orderedIndex2Index gives -1, so nothing is saved and the
				// new row is loaded.
				if ( updateSeriesFormulas( m_iSeriesListIndex ) )
				{
					getSeriesFormulas( iListIndex );
				}
				else
				{
					m_lstSeries.setSelectedIndex( m_iSeriesListIndex );
				}
			}
		}
		catch ( Throwable t )
		{
			assert Debug.logExceptionAndAssert( t );
		}
		finally
		{
			releaseLock();
		}
	}

	protected void enableComponents()
	{
		ChartGraphicImpl chgi = getSampleChartGraphic();
		int count = m_lstSeries.getItemCount();
		boolean bEnable = count > 0;

		// At most 255 series can be added, and Delete needs two or more, so one series always
		// remains.
		m_btnAdd.setEnabled( count < 255 );
		m_btnDelete.setEnabled( count > 1 );
		m_btnSample.setEnabled( !isReportData() );

		DialogResourceManager mgr = getResourceManager();

		enableControls( mgr.getCtl( 1073873056 ), m_txtName, bEnable );
		enableControls( mgr.getCtl( 1073873060 ), m_txtYValues, bEnable );
		// Categories and X values exclude each other by the X value scale; sizes apply only when
		// the chart uses size values.
		enableControls( mgr.getCtl( 1073873064 ), m_txtCategories,
				bEnable && !chgi.isXValueScale() );
		enableControls( mgr.getCtl( 1073873058 ), m_txtXValues,
				bEnable && chgi.isXValueScale() );
		enableControls( mgr.getCtl( 1073873062 ), m_txtSizeValues,
				bEnable && chgi.usesSizeValues() );
	}

	/**
	 * Any change marks this tab as the active formula tab, and set() writes nothing without that
	 * mark.
	 */
	public void setModified( boolean bModified )
	{
		super.setModified( bModified );

		if ( bModified )
		{
			setActiveFormulaTab();
		}
	}

	//	 Trying to change tabs
	protected boolean becomingInActive()
	{
		assert Debug
				.actraceSimple( "TabChartDataSeries.becomingInActive - validating entries" );

		// The tab may be left only if the fields save; the range tab's inited flag is then
		// cleared.
		if ( updateSeriesFormulas( m_iSeriesListIndex ) )
		{
			getTabChartDataRange().setActiveInited( false );
			return true;
		}

		return false;
	}

	public void init()
	{
		// Clearing the displayed row first makes the selection of row 0 count as a change from -1.
		m_iSeriesListIndex = -1;
		fillSeriesList( 0 );
	}

	public void set() throws Throwable
	{
		// Link ranges are cleared on both the sample and the target before the fields are saved
		// and copied.
		if ( isActiveFormulaTab() )
		{
			ChartGraphicRangeData gr = this.getSampleRangeData();
			gr.clearLinkRange();

			gr = this.getChartGraphic().getRangeData();
			gr.clearLinkRange();
			
			int iListIndex = m_lstSeries.getSelectedIndex();
			setSeriesFormulas( iListIndex );
			updateSeriesCountAndValues();
		}
	}

	/**
	 * Adds series to the target, or removes them from its front, until its count matches the
	 * sample. With 5 sample and 3 target series it adds 2; with 2 and 4 it removes index 0 twice.
	 * Entries are then copied unless the target keeps its link range, and a null name becomes an
	 * empty string.
	 */
	private void updateSeriesCountAndValues()
     throws InvalidStateException, InvalidArgumentException
	{
		ChartGraphicImpl graphicSample = this.getSampleChartGraphic();
		ChartGraphicImpl graphicTarget = this.getChartGraphic();

		int seriescount = graphicSample.getDataSource().getSeriesCount();
		int seriescount1 = graphicTarget.getDataSource().getSeriesCount();

        if(seriescount > seriescount1)
        {
       		int diff = seriescount - seriescount1;        	
			for(int i = 0; i < diff; i++)
            {
                graphicTarget.addSeries();
            }
        }
        else
        if(seriescount1 > seriescount)
        {
       		int diff = seriescount1 - seriescount;        	
       		for(int i = 0; i < diff; i++)
            {
                graphicTarget.removeSeries(0);                
            }
        }
		
		ChartGraphicRangeData graphicTargetRange = graphicTarget.getRangeData();
		ChartGraphicRangeData graphicSampleRange = graphicSample.getRangeData();
		
		if ( !graphicTargetRange.isPersistLinkRange() )
		{
			// The category entry is copied only when the target does not use an X value scale.
			if ( !graphicTarget.isXValueScale() )
			{
				String sSR = graphicSampleRange.getCategoryEntry();
				graphicTargetRange.setCategoryEntry( sSR );
			}
			
			for ( int index = 0; index < seriescount; ++index )
			{
				String sSS = graphicSampleRange.getSeriesNameEntry( index );
				if ( sSS == null )
				{
					sSS = "";
				}
				graphicTargetRange.setSeriesNameEntry( index, sSS );
				
				sSS = graphicSampleRange.getSeriesYValueEntry( index );
				graphicTargetRange.setSeriesYValueEntry( index, sSS );
				
				if ( graphicTarget.isXValueScale() )
				{
					sSS = graphicSampleRange.getSeriesXValueEntry( index );
					graphicTargetRange.setSeriesXValueEntry( index, sSS );
				}
				
				if ( graphicTarget.usesSizeValues() )
				{
					sSS = graphicSampleRange.getSeriesSizeValueEntry( index );
					graphicTargetRange.setSeriesSizeValueEntry( index, sSS );
				}
			}
		}
	}
	
	/**
	 * Selection moves to the row above, or stays at 0: deleting row 2 selects row 1, and deleting
	 * row 0 keeps row 0. The flag set below makes the next update skip saving the fields of the
	 * removed series.
	 */
	private void deleteSeries() throws F1Exception
	{
		int iListIndex = m_lstSeries.getSelectedIndex();
		int iSelect = Math.max( 0, iListIndex - 1 );

		int index = orderedIndex2Index( iListIndex );
		getSampleChartGraphic().removeSeries( index );

		m_bValidateSeriesFormulas = false;

		fillSeriesList( iSelect );

		// Only when row 0 is deleted does the index stay the same, so no change event loads the
		// new row 0.
		if ( iListIndex == iSelect )
		{
			// iSelect did not change so need to manually update
			getSeriesFormulas( iListIndex );
		}
	}

	/**
	 * Data is validated first so the count is current. Report data lists default names, while
	 * other data lists plot series names. iSelect is applied only if it is below the count.
	 */
	private void fillSeriesList( int iSelect )
	{
		Chart chart = getSampleChart();
		String sSeriesName;
		int count;

		chart.validateData();
		count = getSampleRangeData().getSeriesCount();

		// The name is not support for any of the report series
		Vector<String> vector = new Vector<String>( count );
		for ( int i = 0; i < count; ++i )
		{
			if ( isReportData() )
			{
				sSeriesName = chart.getDefaultSeriesName( i ).toString();
			}
			else
			{
				sSeriesName = chart.getPlot().getSeries( i ).getName();
				if ( sSeriesName.length() == 0 )
					sSeriesName = m_strBlankName;
			}
			vector.addElement( sSeriesName );
		}

		m_lstSeries.setItems( vector );

		if ( count > 0 )
		{
			if ( iSelect < count )
				m_lstSeries.setSelectedIndex( iSelect );
		}
	}


	/**
	 * The row is recorded as on show even if it maps to -1. Only the fields that suit the chart
	 * type are reloaded; the others keep their old text.
	 */
	private void getSeriesFormulas( int index ) throws F1Exception
	{
		m_iSeriesListIndex = index;
		index = orderedIndex2Index( index );

		if ( index != -1 )
		{
			ChartGraphicImpl cgi = getSampleChartGraphic();
			ChartGraphicRangeData rv = getSampleRangeData();

			setTextQuiet( m_txtName, rv.getSeriesNameEntry( index ) );
			setTextQuiet( m_txtYValues, rv.getSeriesYValueEntry( index ) );

			if ( cgi.isXValueScale() )
				setTextQuiet( m_txtXValues, rv.getSeriesXValueEntry( index ) );
			else
				setTextQuiet( m_txtCategories, rv.getCategoryEntry() );

			if ( cgi.usesSizeValues() )
				setTextQuiet( m_txtSizeValues, rv
						.getSeriesSizeValueEntry( index ) );
		}
	}

	// a series was selected and the formulas need to be saved
	private void setSeriesFormulas( int index ) throws Throwable
	{
		ChartGraphicImpl cgi = getSampleChartGraphic();
		ChartGraphicRangeData rv = cgi.getRangeData();
		
		if ( rv.isPersistLinkRange() )
			return;
		
		index = orderedIndex2Index( index );
		if ( index != -1 )
		{
			DialogDataException e = createDialogDataException();

			try
			{
				e.setComponent( m_txtName );
				rv.setSeriesNameEntry( index, m_txtName.getText() );

				e.setComponent( m_txtYValues );
				rv.setSeriesYValueEntry( index, m_txtYValues.getText() );

				if ( cgi.isXValueScale() )
				{
					e.setComponent( m_txtXValues );
					rv.setSeriesXValueEntry( index, m_txtXValues.getText() );
				}
				else
				{
					e.setComponent( m_txtCategories );
					rv.setCategoryEntry( m_txtCategories.getText() );
				}

				if ( cgi.usesSizeValues() )
				{
					e.setComponent( m_txtSizeValues );
					rv.setSeriesSizeValueEntry( index, m_txtSizeValues
							.getText() );
				}
			}
			catch ( Exception ex )
			{
				e.init( e.getComponent(), ex );
				throw e;
			}
		}
	}

	/**
	 * One-shot flag: when false, the next update skips the save and sets it back to true.
	 */
	private boolean m_bValidateSeriesFormulas = true;

	/**
	 * Returns false after handleException reports the error, so callers can put the selection back
	 * or stay on the tab.
	 */
	private boolean updateSeriesFormulas( int index )
	{
		try
		{
			if ( m_bValidateSeriesFormulas )
				setSeriesFormulas( index );

			m_bValidateSeriesFormulas = true;

			return true;
		}
		catch ( Throwable e )
		{
			handleException( e );
			return false;
		}
	}

	/**
	 * Maps a list row, in plot order, to a series index in the range data. It gives -1 outside
	 * 0..count-1 and returns the row itself if the plot has fewer series. Row 1 whose plot series
	 * reports index 3 maps to 3.
	 */
	private int orderedIndex2Index( int index )
	{
		int iRet = -1;
		if ( index >= 0 && index < getSampleRangeData().getSeriesCount() )
		{
			iRet = index;
			Plot plot = getSampleChart().getPlot();

			if ( plot.getSeriesCount() > index )
			{
				iRet = plot.getSeries( index ).getIndex();
			}
		}
		return iRet;
	}

	/**
	 * The tab title is one of two resource strings, chosen by whether sample data is active.
	 */
	void setIsSampleData( boolean bSampleActive )
	{
		int res = bSampleActive ? 1073741951 : 1073741950;
		setTitle( getImplString( res ) );
	}
}
