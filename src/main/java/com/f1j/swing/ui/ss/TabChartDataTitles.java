/*
 * Edits the chart's main title, X and Y axis titles, and the titles of extra Y axes picked from a
 * combo box. The fields are loaded from the sample range data. Changing the combo saves the
 * extra-axis title on show before loading the one picked. Applying writes the same text to the
 * sample and then to the target range data, as formula entries or as plain text depending on the
 * book's compatibility mode.
 */
package com.f1j.swing.ui.ss;

import com.obvivio.util.Debug;
import com.f1j.chart.Chart;
import com.f1j.chart.Compatibility;
import com.f1j.ss.ChartGraphicRangeData;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.util.F1Exception;
import com.f1j.util.RscDialog;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

@SuppressWarnings("serial")
class TabChartDataTitles extends TabChartDataBase
{
	private JTextField m_txtMain;
	private JTextField m_txtXAxis;
	private JTextField m_txtYAxis;
	private JTextField m_txtYAxis2;

	private JComboBox m_cboYAxis2;

	TabChartDataTitles( TabDialog tabDialog )
	{
		super( tabDialog, 1073741961 );
	}
	
	protected void initLayout()
	{
		super.initLayout();

		m_txtMain = getJTextField( 1073873080 );
		m_txtXAxis = getJTextField( 1073873082 );
		m_txtYAxis = getJTextField( 1073873084 );
		m_txtYAxis2 = getJTextField( 1073873086 );

		m_cboYAxis2 = getJComboBox( 1073873085 );

		if ( isReportData() )
		{
			getTitleFrame( 1073873051 ).setVisible( false );
		}
	}
	
	protected void enableComponents()
	{
		// The extra-axis panel shows only when the plot has more than one Y axis.
		getJPanel( 1073872992 ).setVisible( isMultipleYAxes() );
	}

	protected JComponent getFocusControl()
	{
		return m_txtMain;
	}

	public JComponent createCustomControl( RscDialog rsc )
	{
		switch ( rsc.m_nID )
		{
			case 1073873087:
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
			if ( source == m_cboYAxis2 )
			{
				assert isMultipleYAxes();

				int iSelected = m_cboYAxis2.getSelectedIndex();

				// The row on show changes only after the new title loads. If the save or the load
				// fails, the combo is put back, and that event finds equal indexes and does
				// nothing.
				if ( m_iListIndex != iSelected )
				{
					if ( updateY2Formula( m_iListIndex ) )
					{
						try
						{
							getY2Formula( iSelected );
							m_iListIndex = iSelected;
						}
						catch ( F1Exception e )
						{
							m_cboYAxis2.setSelectedIndex( m_iListIndex );
							throw e;
						}
					}
					else
					{
						m_cboYAxis2.setSelectedIndex( m_iListIndex );
					}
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

		super.actionPerformed( event );
	}

	//	Trying to change tabs
	protected boolean becomingInActive()
	{
		assert Debug
				.actraceSimple( "TabChartDataTitles.becomingInActive - validating entries" );

		// The extra-axis title is tried only if the main titles saved.
		return updateMainFormulas() && updateY2Formula( m_iListIndex );
	}

	public void init()
	{
		m_iListIndex = -1;
		getMainFormulas();
		fillY2List( 0 );
	}

	/**
	 * A failure on the sample data stops the method before the target is written.
	 */
	public void set() throws Throwable
	{
		ChartGraphicRangeData range = this.getSampleRangeData();
		setMainFormulas( range );
		
		setY2Formula( m_cboYAxis2.getSelectedIndex(), range );
		
		range = this.getChartGraphic().getRangeData();
		setMainFormulas( range );
		
		setY2Formula( m_cboYAxis2.getSelectedIndex(), range );
		
	}

	////////////////////////////////////////////////////////////////////////
	// Private interface
	////////////////////////////////////////////////////////////////////////

	private void fillY2List( int index )
	{
		if ( isMultipleYAxes() )
		{
			if ( m_cboYAxis2.getItemCount() > 0 )
				m_cboYAxis2.removeAllItems();

			int count = getSampleChart().getPlot().getYAxisCount();

			// One item for each Y axis after the first, so combo row k stands for axis number k+1.
			for ( int i = 1; i < count; ++i )
			{
				if ( i == 1 )
				{
					m_cboYAxis2.addItem( getResources().formatString( 1073741962, String.valueOf( 2 ) ) );
				}
				else
				{
					m_cboYAxis2.addItem( getResources().formatString( 1073741963, String.valueOf( i - 1 ) ) );
				}
			}

			m_cboYAxis2.setSelectedIndex( index );
		}
	}

	/**
	 * Combo row whose title is now in the extra-axis field; -1 means none.
	 */
	private int m_iListIndex = -1;

	private void getMainFormulas()
	{
		try
		{
			ChartGraphicRangeData rv = getSampleRangeData();
			
			m_txtMain.setText( rv.getTitleEntry() );
			// Axis type 0 is paired with the X field and type 1 with the Y field, both at axis
			// number 0, the primary axis.
			m_txtXAxis.setText( rv.getAxisTitleEntry( (short) 0, 0 ) );
			m_txtYAxis.setText( rv.getAxisTitleEntry( (short) 1, 0 ) );
		}
		catch ( Exception e )
		{
			// A load failure is only logged, and only when assertions are on.
			assert Debug.logExceptionAndAssert( e );
		}
	}

	private void getY2Formula( int index ) throws F1Exception
	{
		if ( isMultipleYAxes() && index != -1 )
		{
			ChartGraphicRangeData rv = getSampleRangeData();
			
			m_txtYAxis2.setText( rv.getAxisTitleEntry( (short) 1, index + 1 ) );
		}
	}

	private boolean isMultipleYAxes()
	{
		Chart chart = getSampleChart();
		return ( chart.getPlot().getYAxisCount() > 1 );
	}

	private void setMainFormulas( ChartGraphicRangeData rv ) throws Throwable
	{
		// Tracks the field being written, so the wrapped exception points at the field that
		// failed.
		JTextField error = null;

		try
		{
			error = m_txtMain;
			if ( canUseFormulasInTitle() )
			{
				rv.setTitleEntry( m_txtMain.getText() );
			}
			else
			{
				rv.setTitleAsText( m_txtMain.getText() );
			}

			error = m_txtXAxis;
			if ( canUseFormulasInTitle() )
			{
				rv.setAxisTitleEntry( (short) 0, 0, m_txtXAxis.getText() );
			}
			else
			{
				rv.setAxisTitleAsText( (short) 0, 0, m_txtXAxis.getText() );
			}

			error = m_txtYAxis;
			if ( canUseFormulasInTitle() )
			{
				rv.setAxisTitleEntry( (short) 1, 0, m_txtYAxis.getText() );
			}
			else
			{
				rv.setAxisTitleAsText( (short) 1, 0, m_txtYAxis.getText() );
			}
		}
		catch ( Exception e )
		{
			DialogDataException fe = createDialogDataException();
			fe.init( error, e );
			throw fe;
		}
	}

	private void setY2Formula( int index, ChartGraphicRangeData rv )
     throws Throwable
	{
		// Does nothing with a single Y axis or no combo row; axis number index+1 skips the primary
		// Y axis.
		if ( isMultipleYAxes() && index != -1 )
		{
			try
			{
				if ( canUseFormulasInTitle() )
				{
					rv.setAxisTitleEntry( (short) 1, index + 1, m_txtYAxis2.getText() );
				}
				else
				{
					rv.setAxisTitleAsText( (short) 1, index + 1, m_txtYAxis2.getText() );
				}
			}
			catch ( Exception e )
			{
				DialogDataException fe = createDialogDataException();
				fe.init( m_txtYAxis2, e );
				throw fe;
			}
		}
	}

	private boolean updateMainFormulas()
	{
		try
		{
			setMainFormulas( getSampleRangeData() );
			return true;
		}
		catch ( Throwable e )
		{
			handleException( e );
			return false;
		}
	}

	private boolean updateY2Formula( int index )
	{
		try
		{
			setY2Formula( index, getSampleRangeData() );
			return true;
		}
		catch ( Throwable e )
		{
			handleException( e );
			return false;
		}
	}

	private boolean canUseFormulasInTitle()
	{
		// The book's compatibility mode decides whether titles are stored as formula entries or as
		// literal text.
		return Compatibility.usesFormulasInTitle( getBookModel().getCompatibilityMode() );
	}
}
