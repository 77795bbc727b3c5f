package com.f1j.swing.ui.ss.report;

import com.obvivio.util.Debug;
import com.f1j.data.DataQueryCollection;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.handler.Handler;
import com.f1j.data.handler.Text;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.FileQuery;
import com.f1j.data.query.MetaDataMapper;
import com.f1j.data.query.MetaDataMappingInfo;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.RowSource;
import com.f1j.data.source.File;
import com.f1j.data.source.Source;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CopyInfo;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;
import com.f1j.util.Locale;

import java.awt.Component;
import java.awt.Dimension;

public class DataQueryDlg extends TabDialog
{
	private Source m_source;

	private DataQuery m_query;
	
	private final Sample m_sample = new Sample();
	private boolean m_bIsDataQueryCreated;

	public DataQueryDlg(Component parent, JBook jb, Source source, DataQuery dataQuery, int tabResourceId)
	{
		super(parent, jb, tabResourceId);

		// Save the data source
		m_source = source;
	
		// Create the query if one wasn't passed in
		if (dataQuery == null)
		{
			// Create a new data query
			DataQueryCollection queryCollection = m_source.getDataQueryCollection();
			String generatedQueryName = queryCollection.generateName();
			try
			{
				m_query = queryCollection.factory(generatedQueryName);
			}
			catch (Exception e)
			{
				// Logged only when assertions are enabled; on failure m_query stays null while the
				// created flag is still set, which cancelClicked checks for.
				assert Debug.logException(e);
			}
			m_bIsDataQueryCreated = true;
		}
		else
		{
			// Use the query that was passed in
			m_query = dataQuery;
			m_bIsDataQueryCreated = false;
		}
	}
	
	Sample getSample()
	{
		return m_sample;
	}

	DataQuery getDataQuery()
	{
		return m_query;
	}

	Source getDataSource()
	{
		return m_source;
	}

	boolean isDataQueryCreated()
	{
		return m_bIsDataQueryCreated;
	}

	protected boolean applyClicked()
	{
		boolean applied = super.applyClicked();
		if (applied)
		{
			DataQuery query = getDataQuery();
			// Reached only after the base apply succeeded; only file queries are notified of the
			// handler change.
			if (query instanceof FileQuery)
			{
				FileQuery fileQuery = (FileQuery)query;
				fileQuery.onHandlerChange();
			}
		}
		return applied;
	}

	protected void cancelClicked()
	{
		// Only a query this dialog created is deleted; a query passed in is left alone. Afterwards
		// getDataQuery returns null.
		if (m_query != null && m_bIsDataQueryCreated)
		{
			// If this is a new data query that we created, and the
			// user escaped out of the dialog with out applying it,
			// get rid of the data query
			DataQueryCollection queryCollection = m_source.getDataQueryCollection();
			queryCollection.delete(m_query);
		}

		m_bIsDataQueryCreated = false;
		m_query = null;

		super.cancelClicked();
	}

	protected void afterInit()
	{
		super.afterInit();

		// If we're creating a new Data Query, then make sure that all of the
		// tab wizard panels are "initialized" with the new query object that
		// has been provided.
		if (m_bIsDataQueryCreated)
		{
			int nTabs = getTabCount();
			for (int i = 0; i < nTabs; i++)
			{
				getTab(i).initTab();
				getTab(i).setActiveInited(true);
			}

			// Set all the tabs as being modified for the new query.
			setTabsModified(true);
		}
	}

	/**
	 * Lazily built preview: a sample book plus a data source and query both named "Results",
	 * created once and reused.
	 */
	class Sample
	{
		private static final String EXAMPLE_NAME = "Results";	//$NON-NLS-1$		

		private Source m_dataDS;
		private DataQuery m_dataDQ;
		static final int kMaxRowsToDisplay = 50;

		private JBook m_dataJBook;
		private MetaDataMapper m_mapper;
		private MetaDataMappingInfo m_mappingInfo;

		JBook getSampleJBook()
		{
			if (m_dataJBook == null)
			{
				m_dataJBook = new JBook();
				BookImpl sampleBook = (BookImpl)m_dataJBook.getBook();
				BookImpl dataQueryBook = (BookImpl)getJBook().getBook();
				sampleBook.setWorkingFile(dataQueryBook.getWorkingFile());
			}
			return m_dataJBook;
		}

		protected Source getSampleDataSource() throws F1Exception
		{
			if (m_dataDS != null)
				return m_dataDS;

			DataSourceCollection dsColl = getSampleJBook().getDataSourceCollection();
			// An existing "Results" source in the sample book is reused; otherwise one of the same
			// type is created and, for a File source, copied from the real one.
			m_dataDS = dsColl.find(EXAMPLE_NAME);
			if (m_dataDS == null)
			{
				m_dataDS = dsColl.factory(EXAMPLE_NAME, m_source.getType());
				if (m_dataDS instanceof File)
				{
					((File)m_dataDS).copy(m_source, new CopyInfo());

					((File)m_dataDS).setExampleBook((BookImpl)getJBook().getBook());
				}
			}

			return m_dataDS;
		}

		protected DataQuery getSampleDataQuery() throws F1Exception
		{
			if (m_dataDQ != null)
				return m_dataDQ;

			if (m_dataDS == null)
				m_dataDS = getSampleDataSource();

			DataQueryCollection dqColl = m_dataDS.getDataQueryCollection();
			m_dataDQ = dqColl.find(EXAMPLE_NAME);
			// The real query is copied only when the sample query is first created; later changes
			// reach it only through the tabs' explicit writes.
			if (m_dataDQ == null)
			{
				m_dataDQ = dqColl.factory(EXAMPLE_NAME);

				// m_dataJBook is non-null here because getSampleDataSource created it through
				// getSampleJBook.
				m_dataJBook.getLock();
				try
				{
					m_dataDQ.copy(getDataQuery(), getDataSource().getBook().getNullCopyInfo());
				}
				finally
				{
					m_dataJBook.releaseLock();
				}
			}

			return m_dataDQ;
		}

		/*// Sample.refresh() ////////////////////////////////////////////////////
		//
		// Refresh sampleJBook.
		//
		*/
		public void refresh()
		{
			JBook sampleJBook = getSampleJBook();

			sampleJBook.getLock();
			
			try
			{
				// Initialize the SampleJBook
				formatJBook();
	
				// Bring up the sample data
				refreshSample();
			}
			catch (Exception e)
			{
				assert Debug.logException(e);
				showError(e);
			}
			finally
			{
				sampleJBook.releaseLock();
			}
		}

		/*// Sample.readSample() ///////////////////////////////////////////////
		//
		// Return the sample
		//
		*/
		public String readSample()
		{
			// The text holds at most kMaxRowsToDisplay rows, with field values joined with no
			// separator and each row ending in '\n'; on error the rows read so far are returned.
			StringBuffer sb = new StringBuffer();
			JBook sampleJBook = getSampleJBook();

			sampleJBook.getLock();

			try
			{
				// Only read in the specified number of rows
				setRowLimit();
				
				// Get an iterator over the rows from the query.
				RowSource rowSource = getSampleDataQuery().getRowSource();
				
				// Read the number of fields from the database meta data.
				int numFields = getSampleDataQuery().getMetaData(true).getFieldCount();

				try
				{
					// Loop through the first few rows and append them
					// to the sample text
					for (int i = 0; i < kMaxRowsToDisplay; i++)
					{
						// Move to the next row in the data source
						if (rowSource.next() == false)
							break;
		
						// Now read in the value of each field for the
						// current columns.
						for (int j = 0; j < numFields; j++)
							sb.append(rowSource.getFieldValue(j).getString());
		
						// Add an "end-of-line" character
						sb.append('\n');
					}
				}
				finally
				{
					// Make sure we close the data source
					rowSource.close();
				}
			}
			catch (Exception e)
			{
				assert Debug.logException(e);
				showError(e);
			}
			finally
			{
				sampleJBook.releaseLock();
			}
			
			return sb.toString();
		}


		/**
		 * Exceptions propagate to the caller; refresh catches them and shows them.
		 */
		protected void refreshSample() throws Exception
		{
			// Retrieve the meta data for the recordset - this is just the names and
			// types of the columns returned by the query.
			QueryMetaData meta = getSampleDataQuery().getMetaData(false);

			// Only read in the specified number of rows
			setRowLimit();
			
			// Get an iterator over the rows from the query.
			RowSource rowSource = getSampleDataQuery().getRowSource();

			try
			{
				// The SampleJBook is initialized and have the current
				// column data source connected.
				JBook sampleJBook = getSampleJBook();

				// Loop through the first few rows and put them into the
				// sample book
				int fieldCount = meta.getFieldCount();

				// Increase the size of the SampleJBook if necessary
				sampleJBook.setMaxCol(fieldCount - 1);

				// Clear any existing data in the range
				sampleJBook.clearRange(0, 0, kMaxRowsToDisplay, sampleJBook.getMaxCol(), (short)7);

				// First write out the column headings
				for (int i = 0; i < fieldCount; i++)
				{
					sampleJBook.setColText(i, meta.getFieldName(i));
				}

				for (int i = 0; i < kMaxRowsToDisplay; i++)
				{
					// Move to the next row in the data source
					if (rowSource.next() == false)
						break;

					// Iterate across all the fields of the current row.
					for (int j = 0; j < fieldCount; j++)
					{
						// Display the value of the current field in its column.
						sampleJBook.setText(i, j, rowSource.getFieldValue(j).getString());
					}
				}

				// Now resize the columns so they look their best
				sampleJBook.setColWidthAuto(0, 0, 1073741823, sampleJBook.getLastCol(), false);
			}
			finally
			{
				// Make sure we close the data source
				rowSource.close();
			}
		}

		/**
		 * Cached after the first success; on failure the error is shown, null is returned and the
		 * next call tries again.
		 */
		MetaDataMappingInfo getMappingInfo()
		{
			if (m_mappingInfo == null)
			{
				try
				{
					m_mappingInfo = getSampleDataQuery().getMetaDataMappingInfo();
				}
				catch (Exception e)
				{
					Debug.logException(e);
					showError(e);
				}
			}
			return m_mappingInfo;
		}

		MetaDataMapper getMapper()
		{
			if (m_mapper == null)
			{
				try
				{
					m_mapper = getSampleDataQuery().getMapper(0, true);
				}
				catch (Throwable t)
				{
					Debug.logException(t);
					showError(t);
				}
			}
			return m_mapper;
		}

		/**
		 * Works on the real query, not the sample; errors are shown, not thrown.
		 */
		protected void updateMapper()
		{
			try
			{
				DataQuery query = getDataQuery();
				if (query.getMapper() != null)
				{
					query.getMapper().syncMap(query.getRawMetaData(true));
				}
			}
			catch (Throwable t)
			{
				assert Debug.logException(t);
				showError(t);
			}
		}

		/**
		 * A negative limit or one above kMaxRowsToDisplay becomes 50, so 10 stays 10 and -1 or 200
		 * become 50. Only Text handlers are changed.
		 */
		private void setRowLimit() throws F1Exception
		{
			Handler handler = getSampleDataQuery().getDataHandler();
			if (handler instanceof Text)
			{
				Text text = (Text)handler;

				// Only read in the specified number of rows
				if (text.getLineLimit() < 0 || text.getLineLimit() > kMaxRowsToDisplay)
				{
					text.setLineLimit(kMaxRowsToDisplay);
				}
			}
		}

		private void formatJBook()
		{				
			
			int i;
			final int nMaxDisplayableRows = kMaxRowsToDisplay;
			final int nMaxDisplayableColumns = 100;
			
			JBook sampleJBook = getSampleJBook();
			
			final int nPreferredWidthInPoints = 300;
			final int nPreferredHeightInPoints = 150;
			
			sampleJBook.getLock();
			try
			{
				// Initialize the SampleJBook
				sampleJBook.setGroup("wizard");				//$NON-NLS-1$
				sampleJBook.setShowEditBar(false);			// Hide the edit bar
				sampleJBook.setShowEditBarCellRef(false);	// Hide the cell references
				sampleJBook.setShowTabs((short)0);
				sampleJBook.setShowTypeMarkers(false);		// Hide the data type markers
				sampleJBook.setShowRowHeading(false);		// Hide the row headings
				sampleJBook.setAllowEditHeaders(false);		// Disable editing of the column/row headings
				sampleJBook.setAllowShortcutMenus(false);	// Disable shortcut menus
				sampleJBook.setAllowLockedCellsErrMsg(false);
	
				// Now expand the SampleJBook to make sure we have our maximum number of rows
				sampleJBook.setMaxRow(nMaxDisplayableRows);
				sampleJBook.setMaxCol(nMaxDisplayableColumns);
	
				// Clear the column headings in preparation for the SampleJBook
				for (i = 0; i < nMaxDisplayableColumns; i++)
					sampleJBook.setColText(i, ""); //$NON-NLS-1$
	
				// Set the preferred size of the control
				int 			nPixelsPerInch = sampleJBook.getToolkit().getScreenResolution();
				Dimension 		dimPreferred;
				// Pixels = screen dpi × value / 100, multiplying first to keep precision; at 96
				// dpi this gives 288 × 144.
				dimPreferred = new Dimension(nPixelsPerInch * nPreferredWidthInPoints / 100, nPixelsPerInch * nPreferredHeightInPoints / 100);
				sampleJBook.setPreferredSize(dimPreferred);
	
				// Use a fixed-width font of the UI locale as the default font.
				sampleJBook.setDefaultFont(Locale.getFixedCharWidthFont(sampleJBook.getBook().getGroup().getUILocale()), 200);				
				
				// Auto fit all columns to align the data nicely
				sampleJBook.setColWidthAuto(0,0,nMaxDisplayableColumns, 50, true);
	
				// Make it read-only for good measure.
				sampleJBook.getBook().getSheet(0).setProtection(true, null, 0);
	
				// Show the scroll bars for this sample.
				sampleJBook.setShowHScrollBar((short)2);
				sampleJBook.setShowVScrollBar((short)2);
				
				// Now show the sample book
				sampleJBook.setVisible(true);
			}
			catch (F1Exception e)
			{
				// Logged only when assertions are enabled; formatting errors do not stop the
				// refresh that follows.
				assert Debug.logException(e, "Error displaying SampleJBook " + e); //$NON-NLS-1$
			}
			finally
			{
				sampleJBook.releaseLock();
			}
		}
	}
}
