package com.obvivio.reportapi.engine;

import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.transientstore.IWorkspace;

import java.util.Locale;

/**
 * A task that a report engine runs. Its task type is the index of its name in taskTypeNames, and
 * its state the index of its name in taskStateNames.
 */
public interface ITask
{
	/**
	 * Task type names. Type 8 serves the page count and the page number tasks alike.
	 */
	public static final String[] taskTypeNames = {
			"Unknown", // 0
			"ReportGeneration", // 1
			"ViewReport", // 2
			"GetReportTOC", // 3
			"GetReportParameter", // 4
			"GetParameterPickList", // 5
			"DataExtraction", // 6
			"GetEmbeddedComponent", // 7
			"GetPage", // 8
			"Unknown", // 9
			"GetResultSetMetaData", // 10
			"GetReportDesign", // 11
			"GetDocumentConversionOptions", // 12
			"SaveTransientReport", // 13
			"GetDataExtractionFormats", // 14
			"CubeExtraction", // 15
			"Unknown", // 16
			"WaitGadgetGeneration", // 17
			"GetBookmark", // 18
			"DatamartDataExtraction", // 19
			"Unknown", "Unknown", "Unknown", "Unknown", "Unknown", // 20 - 24
			"Unknown", "Unknown", "Unknown", "Unknown", "Unknown" // 25 - 29
	};

	/**
	 * Task state names: created, initialized, queued, executing, cancel requested, canceled and
	 * finished (done or failed).
	 */
	public static final String[] taskStateNames = {
			"Created", // 0
			"Initialized", // 1
			"Queued", // 2
			"Executing", // 3
			"Canceling", // 4
			"Canceled", // 5
			"Finished" // 6
	};

	public int getTaskID( );

	public int getTaskType( );

	/**
	 * Initializes the task; the engine manager calls it on every new task.
	 */
	public void initialize( );

	/**
	 * Runs the task in the calling thread: prepares it when needed, then calls doTask.
	 */
	public void execute( ) throws JREMException;

	/**
	 * Does the work of the task.
	 */
	public void doTask( ) throws JREMException;

	/**
	 * Hands the task to the engine manager, which executes it in its thread pool.
	 */
	public void submit( ) throws JREMException;

	public void setHasRequiredTask( boolean hasRequiredTask );

	public void setUserName( String userName );

	public void setRequestID( String requestID );

	public void setWorkspace( IWorkspace workspace );

	public IWorkspace getWorkspace( );

	public IReportEngine getReportEngine( );

	public String getUserName( );

	public String getRequestID( );

	public Locale getLocale( );

	public String getVolumeName( );

	public String getAuthID( );

	public String getServerURI( );

	/**
	 * @return a description of the task for the log
	 */
	public String dumpTask( );
}
