package com.obvivio.reportapi.engine;

import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.repository.RepositoryException;
import com.obvivio.repository.file.IInputRepositoryFile;
import com.obvivio.repository.file.IOutputRepositoryFile;

import java.util.List;
import java.util.Map;

/**
 * This interface must be implemented for the Java server to run the 
 * "Generate Prepared Report" task.
 * 
 * 
 */
public interface IReportGenerationTask extends ITask
{
	/**
	 * Run a report generation job.
	 * 
	 * Once the generation job completes, a Task server must call
	 * IFinishTaskEventHandler.fireEvent() method.
	 * 
	 * @exception 		JREMException
	 */
	public void generateReport() throws JREMException;
	
	/**
	 * Get the report job info.
	 * 
	 * @return the report job info
	 */
	public ReportJobInfo getReportJobInfo();
	
	/**
	 * Set the report job info.
	 * 
	 * @param info the report job info
	 */
	public void setReportJobInfo( ReportJobInfo info );
	
	/**
	 * Set the report design. This method is for incremental report generation.
	 * 
	 * @param designObject the report design
	 * 
	 */
	public void setReportDesign( Object designObject );
	
	/**
	 * Set the executable file
	 * 
	 * @param document document to set
	 * 
	 */
	public void setExecutableFile( IInputRepositoryFile document );
	
	/**
	 * Set the parameters
	 * 
	 * @param parameters parameters to set
	 * 
	 */
	public void setParameters( List parameters );
	
	/**
	 * Set the output file. This method is for incremental report generation.
	 * 
	 * @param file the output file
	 * 
	 */
	public void setOutputFile( IOutputRepositoryFile file );
	
	/**
	 * Get the output file.
	 * 
	 * @return the output file of the generation job
	 * 
	 */
	public IOutputRepositoryFile getOutputFile( );

	/**
	 * Get the current generated page number. This method is for incremental 
	 * report generation.
	 * 
	 * @return the current page number
	 * 
	 */
	public int getCurrentPageNumber();
	
	/**
	 * Get the execution status. This method is for incremental report 
	 * generation.
	 * 
	 * @return the execution status. Possible values are EXE_STATUS_PENDING, EXE_STATUS_DONE, 
	 * EXE_STATUS_FAILED and EXE_STATUS_CANCELLED.
	 */
	public int getExecutionStatus();
	
	/**
	 * The current execution status is pending. The generation job has not 
	 * started yet. 
	 */
	public static final int EXE_STATUS_BASE = 0;

	/**
	 * The current execution is undergoing. The generation job is still running.
	 */
	public static final int EXE_STATUS_PENDING = 1;

	/**
	 * The current execution has completed. The generation job completes.
	 */
	public static final int EXE_STATUS_DONE = 2;

	/**
	 * The current execution failed. The generation job failed while processing.
	 */
	public static final int EXE_STATUS_FAILED = 3;
	
	/**
	 * The current execution has been cancelled. The generation job was cancelled.
	 */
	public static final int EXE_STATUS_CANCELLED = 4;

	/**
	 * Set this progressive flag of the running task. So engine can know 
	 * this is a progressive viewing
	 * 
	 * @param isProgressive
	 */
	public void setIsProgressive( boolean isProgressive );
	
	/**
	 * Get if this is a progressive viewing.
	 * 
	 * @return the isProgressive flag
	 */
	public boolean getIsProgressive( );
	
	/**
	 * Set this SynchronousJob flag of the running task. So engine can know 
	 * whether to generate synchronous report job for a report viewing.
	 * 
	 * @param isSynchronousJob
	 */
	public void setIsSynchronousJob( boolean isSynchronousJob );
	
	/**
	 * Get if this is a synchronous job.
	 * 
	 * @return the IsSynchronousJob flag
	 */
	public boolean getIsSynchronousJob( );

	/**
	 * Create a temporary report output file. This method acquires an output file object and opens
	 * it for the report generation engine to write output. 
	 * 
	 * The output file may be placed into a temporary folder. The engine should ensure that the 
	 * output file is destroyed when the task ends.
	 * 
	 * @param name name to use for the report output file
	 * @exception RepositoryException if a file cannot be created at the requested location
	 */
	IOutputRepositoryFile createOutputFile( String name ) 
			throws RepositoryException;

	/**
	 * Rename the output file of the last job. 
	 * 
	 * @param newName new file name to replace the old one
	 * @exception RepositoryException if the file cannot be renamed at the requested location
	 */
	void renameOutputFile( String newName ) 
			throws RepositoryException;

	/**
	 * Register an output file whose ownership has not yet been registered 
	 * with the ReportEngine. 
	 * 
	 * This method is expected to be called by a report engine implementation during report
	 * generation. 
	 * 
	 * Once registered, the file is expected to be closed by the caller. 
	 * 
	 * @param file to register
	 * @exception RepositoryException if the file was not created at the requested location
	 */
	void registerOutputFile( IOutputRepositoryFile file )
			throws RepositoryException;
	
	/**
	 * Set value for bookmark parameter "__bookmark".
	 * 
	 * @param bookmark
	 */
	void setBookmark( String bookmark );
	
	/**
	 * Get ServerContext for the task generate report.
	 * 
	 * @return ServerContext
	 */
	public ServerContext getServerContext();
	
	/**
	 * Set the flag of memory dataset cache.
	 * 
	 * <code>support*</code> : enable cache.
	 * <code>unsupport*</code> : disable cache.
	 * <code>other</code> : default, that is, depends on cubeRowLimit.
	 * 
	 * @param flag memory dataset cache flag, it can be "support", "support-nofilter", "support-defaultfilter", "unsupport", "unsupport-nofilter", "unsupport-defaultfilter", "default"
	 */
	public void setMemoryDataSetCache( String flag );
	
	/**
	 * If the row count is less than the value, no data set cache; greater than the value, use data set cache.
	 * 
	 * @param limit
	 */
	public void setDataSetCacheRowLimit( String limit );
	
	/**
	 * Set limit of cube member count on each edge.
	 * 
	 * @param limit
	 */
	public void setCubeFetchRowLimit( Integer limit );
	
	/**
	 * Set the limit of fact table data rows for virtual cube query.
	 * 
	 * @param limit
	 */
	public void setCubeFetchColumnLimit( Integer limit );
	
	/**
	 * Set the session id for query execution session.
	 * 
	 * @param sessionId
	 */
	public void setQueryExecutionSessionID( String sessionId );
	
	/**
	 * If enabled, run query without aggregation function and return sample rows.
	 * 
	 * @param enable
	 */
	public void setEnableSampleDataPreview( Boolean enable );
	
	/**
	 * Set dashboard gadget id list used to filter gadget in dashboard to run job, and set the dashboard id.
	 * 
	 * @param gadgetIdList gadget id list. if null, no filter by gadget id.
	 * @param dashboardid dashboard id
	 */
	public void setDashboardGadgets( String[] gadgetIdList, String dashboardid );
	
	/**
	 * If needs to refresh dashboard gadget data.
	 * 
	 * @param refresh refresh dashboard gadget data
	 */
	public void setDashboardRefreshData( boolean refresh );
	
	/**
	 * If needs to refresh document data.
	 * 
	 * @param refresh refresh document data
	 */
	public void setDocumentRefreshData( Boolean refresh );
	
	/**
	 * If set, job runs with the data object name as "RunReportRequest" to bypass the "RunReportUsingObjectRequest". 
	 */
	public void setRunRequestUsingObject( );
	
	/**
	 * Cancel background job of the gadget specified by gadget id list.
	 * 
	 * @param gadgetIdList gadget id list
	 */
	public void cancelGadgetGeneration( String[] gadgetIdList );
	
	/**
	 * Set the connection handle string, used to add the connection to FlexChartData object. 
	 * 
	 * @param connectionHandle the connection handle
	 */
	public void setConnectionHandle( String connectionHandle );
		
	/**
	 * Keys are strings and values can be of any type, so callers must cast each value to the type
	 * they expect.
	 */
	public Map<String, Object> getOutputProperties();
}
