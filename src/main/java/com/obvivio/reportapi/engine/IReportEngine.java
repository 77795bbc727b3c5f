package com.obvivio.reportapi.engine;

import com.obvivio.reportapi.enginemanager.IVolumeManager;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.reportapi.enginemanager.ReportEngineConfig;
import com.obvivio.transientstore.IWorkspace;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A report engine: it tells which tasks it supports and creates them.
 */
public interface IReportEngine
{
	/**
	 * Usage counts of an engine: the bytes its tasks read from persistent and from transient
	 * files.
	 */
	public static class Data
	{
		private final AtomicLong persistentCount = new AtomicLong( );
		private final AtomicLong transientCount = new AtomicLong( );

		/**
		 * Adds to both counts.
		 * 
		 * @return the total of both counts afterwards
		 */
		public long incrementAndGet( long persistent, long transientValue )
		{
			return persistentCount.addAndGet( persistent )
					+ transientCount.addAndGet( transientValue );
		}
	}

	public String getEngineName( );

	public void setReportEngineConfig( ReportEngineConfig reConfig );

	public ReportEngineConfig getReportEngineConfig( );

	public void setEngineRoot( String value );

	public void setWorkspace( IWorkspace workspace );

	public IWorkspace getWorkspace( );

	public IVolumeManager getVolumeManager( );

	/**
	 * Initializes the supported tasks from the report engine configuration.
	 */
	public void initialize( );

	public void startup( ) throws JREMException;

	public void shutdown( );

	public boolean isTaskSupported( TaskInfo info );

	public boolean isFileTypeSupported( String fileType );

	public boolean allowTransientACL( );

	public Data getData( );

	public IMonitorService getMonitorService( );

	public IReportGenerationTask createReportGenerationTask( ) throws JREMException;

	public IViewReportTask createViewReportTask( ) throws JREMException;

	public IGetReportTOCTask createGetTOCTask( ) throws JREMException;

	public IGetReportParameterTask createGetReportParameterTask( ) throws JREMException;

	public IGetParameterPickListTask createGetParameterPickListTask( ) throws JREMException;

	public IDataExtractionTask createDataExtractionTask( ) throws JREMException;

	public IGetEmbeddedComponentTask createGetEmbeddedComponentTask( ) throws JREMException;

	public IGetPageCount createGetPageCountTask( ) throws JREMException;

	public IGetResultSetMetaDataTask createGetResultSetMetaDataTask( ) throws JREMException;

	public IGetReportDesignTask createGetReportDesignTask( ) throws JREMException;

	public IGetDocumentConversionOptionsTask createGetReportConversionOptionsTask( ) throws JREMException;

	public ISaveTransientReportTask createSaveTransientReportTask( ) throws JREMException;

	public IGetDataExtractionFormatsTask createGetDataExtractionFormatsTask( ) throws JREMException;

	public ICubeExtractionTask createCubeExtractionTask( ) throws JREMException;

	public IWaitGadgetGenerationTask createGadgetGenerationTask( ) throws JREMException;

	public IGetBookmarkTask createGetBookmarkTask( ) throws JREMException;

	public IDatamartDataExtractionTask createDatamartDataExtractionTask( ) throws JREMException;

	/**
	 * Creates a task of a type that has no create method of its own.
	 */
	public ITask createTask( TaskInfo taskInfo ) throws JREMException;
}
