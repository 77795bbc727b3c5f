/*
 * Holds the settings for one report generation run and drives it through doTask. The settings are
 * the design, executable input, parameters, output file, paging, job info, cache and cube limits.
 * doTask first records the output file's logical path. It then fires task event 3, evaluates the
 * output file, calls the subclass's generateReport and maps the resulting task state into
 * executionStatus. postTask evaluates the output file again and renames it through the volume
 * manager if its logical path changed since doTask. So setOutputFile and setReportJobInfo must
 * come before doTask, and doTask before postTask. Failures are logged, their message kept in
 * errorDescription, and rethrown as JREMException.
 */
package com.obvivio.reportapi.engine;

import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.repository.RepositoryException;
import com.obvivio.repository.file.IInputRepositoryFile;
import com.obvivio.repository.file.IOutputRepositoryFile;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ReportGenerationTaskBase extends Task implements
		IReportGenerationTask {
	protected Object reportDesign = null;
	protected IInputRepositoryFile executableFile = null;
	protected ArrayList parameters = null;
	protected IOutputRepositoryFile outputFile = null;
	protected int currentPageNumber = 0;
	/**
	 * Both stay null until SetBlockingPageNumber is called, and dumpReportGenerationInfo prints an
	 * empty value while blockingPageNumber is null.
	 */
	protected Integer blockingPageNumber = null;
	protected Integer timeout = null;
	/**
	 * doTask sets 1 while running and 2 after a normal finish. It sets 3 on a throwable or a
	 * timed-out state 4, and 4 when the task ends in state 5.
	 */
	protected int executionStatus = 0;
	// Progressive flag
	protected boolean isProgressive = false;
	// External synchronous job
	protected boolean isSynchronousJob = false;
	// Job information
	protected ReportJobInfo jobInfo = null;
	protected String bookmark = null;
	protected String origLogicalPath = null;
	// Memory data set cache report
	protected String memoryDataSetCache = null;
	// Data set cache row limit
	protected String dataSetCacheRowLimit = null;
	protected String connectionHandle = null;
	protected String[] dashboardGadgetsArray = null;
	protected boolean isRunRequestUsingObject = false;
	protected Integer cubeFetchRowLimit = -1;
	protected Integer cubeFetchColumnLimit = -1;
	protected String queryExecutionSessionID = null;
	protected Boolean documentRefreshData = false;

	// engine output properties
	protected Map<String, Object> outputProperties = new HashMap<String, Object>( );

	public ReportGenerationTaskBase(IReportEngine engine) {
		super(engine, 1);
	}

	public ReportJobInfo getReportJobInfo() {
		return jobInfo;
	}

	public void setReportJobInfo(ReportJobInfo jobInfo) {
		this.jobInfo = jobInfo;
	}

	private static Logger logger = Logger
			.getLogger(ReportGenerationTaskBase.class.getName());

	/**
	 * Sets the report design object on the task.
	 * 
	 * @param reportDesign
	 *            the report design object
	 */
	public void setReportDesign(Object reportDesign) {
		this.reportDesign = reportDesign;
	}

	/**
	 * Sets the executable file of the task and uses it as the working folder.
	 * 
	 * @param executableRepositoryFile
	 */
	public void setExecutableFile(
			IInputRepositoryFile executableRepositoryFile) {
		this.executableFile = executableRepositoryFile;
		// The working folder always follows the executable file passed here.
		setWorkingFolder(executableRepositoryFile);
	}

	public void setParameters(List parameters) {
		// Copies the list so later changes to the caller's list do not reach the task; a null
		// argument makes the ArrayList constructor throw NullPointerException.
		this.parameters = new ArrayList(parameters);
	}

	/**
	 * 
	 * @param outputFile
	 */
	public void setOutputFile(IOutputRepositoryFile outputFile) {
		this.outputFile = outputFile;
		lockTransientFile(outputFile);
	}

	public IOutputRepositoryFile getOutputFile() {
		return outputFile;
	}

	/**
	 * 
	 * @return int
	 */
	public int getCurrentPageNumber() {
		return currentPageNumber;
	}

	/**
	 * 
	 * @param pageNumber
	 * @param timeout
	 */
	public void SetBlockingPageNumber(int pageNumber, int timeout) {
		// Boxed into Integer so that null can mean no blocking page was requested.
		this.blockingPageNumber = new Integer(pageNumber);
		this.timeout = new Integer(timeout);
	}

	/**
	 * @return int
	 */
	public int getExecutionStatus() {
		return executionStatus;
	}

	public void setState(int state) {
		// State 5 sets the status to 4 at once; doTask also sets 4 if
		// generateReport returns normally.
		if (state == 5) {
			executionStatus = 4;
		}
		super.setState(state);
	}

	/**
	 * Static, so setMinDuration changes the value returned by getMinDuration on every task of this
	 * class and its subclasses.
	 */
	private static long minDuration = 0l;

	public final static void setMinDuration(long duration) {
		minDuration = duration;
	}

	public long getMinDuration() {
		return minDuration;
	}

	public void doTask() throws JREMException {
		// Set before the try block, so if reading the logical path throws (for example with a null
		// outputFile) the status already shows 3 and that exception leaves unwrapped.
		executionStatus = 3;
		// Saved so postTask can tell whether generation changed the output file's logical path.
		this.origLogicalPath = outputFile.getLogicalPath();
		try {
			executionStatus = 1;
			this.onTaskEvent(3);
			preReportGeneration();
			generateReport();
			// The state left by generateReport decides the status. For example, state 4 with
			// isTaskTimedOut true gives 3, and state 4 without a timeout gives 2. State 5 gives 4,
			// and any other state gives 2.
			if (this.taskState == 4) {
				if (isTaskTimedOut) {
					executionStatus = 3;
				} else {
					executionStatus = 2;
				}
			} else if (this.taskState == 5) {
				executionStatus = 4;
			} else {
				executionStatus = 2;
			}
		} catch (Throwable throwable) {
			executionStatus = 3;
			errorDescription = throwable.getLocalizedMessage();
			logger.log(Level.WARNING,
					"An error occurred when generating report.", throwable);
			// A JREMException is rethrown as is to keep its own code; anything else is wrapped
			// with code 17026 and the task locale.
			if (throwable instanceof JREMException) {
				throw (JREMException) throwable;
			}
			throw new JREMException(17026,
					throwable, locale);
		}
	}

	public void cancelGadgetGeneration(String[] listOfSelectedGadgets) {
		return;
	}

	public void setIsProgressive(boolean isProgressive) {
		this.isProgressive = isProgressive;
	}

	public boolean getIsProgressive() {
		return this.isProgressive;
	}

	/**
	 * Set the flag that indicates that this is an external synchronous job.
	 * Jobs that are not synchronous get no execution expiration time.
	 * 
	 * @param isSynchronousJob
	 */
	public void setIsSynchronousJob(boolean isSynchronousJob) {
		this.isSynchronousJob = isSynchronousJob;
		// Only false changes the expiration time, to -1; passing true leaves any earlier
		// expiration time in place.
		if (false == isSynchronousJob) {
			setTaskExecExpirationTime(-1L);
		}
	}

	/**
	 * Return the flag that indicates if this is an external synchronous job.
	 * 
	 * @return boolean
	 */
	public boolean getIsSynchronousJob() {
		return this.isSynchronousJob;
	}

	public void logException(Exception e) {
		if (e == null) {
			logger.info("Exception is null!  Do not need to log to status file!");
			return;
		}

		// Renders the full stack trace into a string so it can go both to the log and to the job
		// status.
		StringWriter sWriter = new StringWriter();
		e.printStackTrace(new PrintWriter(sWriter));
		// Remove leading and trailing whitespace to avoid including unneeded
		// blank lines in output
		String msg = sWriter.getBuffer().toString().trim();
		logger.severe(e.getLocalizedMessage() + " " + e.getCause() + " " + msg);

		// Without a server context the error only reaches the log. With one, the message and the
		// trace are appended one after the other with no separator between them.
		if (this.serverContext != null) {
			// Append the error message to the job status.
			this.serverContext.appendToJobStatus(e.getLocalizedMessage());
			this.serverContext.appendToJobStatus(msg);
		}
	}

	/**
	 * 
	 * @param fileName
	 * @throws RepositoryException
	 * @return IOutputRepositoryFile
	 */
	public IOutputRepositoryFile createOutputFile(String fileName)
			throws RepositoryException {
		IOutputRepositoryFile file = null;
		// Returns null when the engine has no volume manager.
		if (this.reportEngine.getVolumeManager() != null) {
			file = this.reportEngine.getVolumeManager().createRepositoryFile(
					fileName, this.sessionInfo);
		}
		return file;
	}

	/**
	 * Rename the output file.
	 * @param fileName
	 * @throws RepositoryException
	 */
	public void renameOutputFile(String fileName) throws RepositoryException {
		if (this.reportEngine.getVolumeManager() != null) {
			// The field is replaced by the file the volume manager returns; with no volume manager
			// nothing is renamed and outputFile is unchanged.
			this.outputFile = this.reportEngine.getVolumeManager()
					.renameRepositoryFile(outputFile, fileName, this);
		}
	}

	public void registerOutputFile(IOutputRepositoryFile newFile)
			throws RepositoryException {
		if (this.reportEngine.getVolumeManager() != null) {
			this.reportEngine.getVolumeManager()
					.registerBurstRepositoryFile(newFile, this);
		}
	}

	/**
	 * dump the task info
	 */
	public String dumpTask() {
		String newLine = System.getProperty("line.separator");
		// Without an executable file the dump is empty, even if other settings are present.
		if (executableFile == null)
			return "";
		return executableFile.getFileInfo() + newLine + dumpTaskGeneralInfo()
				+ newLine + dumpReportGenerationInfo(this);
	}

	/**
	 * dump the report JREM task info
	 */
	protected String dumpReportGenerationInfo(ITask task) {
		// jobInfo itself is dereferenced without a check, so it must be set before dumping; only
		// its string fields and blockingPageNumber fall back to "".
		String infoStr = " blockingpageNumber="
				+ ((blockingPageNumber == null) ? "" : blockingPageNumber
						.toString()) + " headline="
				+ ((jobInfo.getHeadline() == null) ? "" : jobInfo.getHeadline())
				+ " maximumVersion=" + jobInfo.getMaximumVersion() + " jobId="
				+ ((jobInfo.getJobID() == null) ? "" : jobInfo.getJobID())
				+ " jobName="
				+ ((jobInfo.getJobName() == null) ? "" : jobInfo.getJobName())
				+ " isPersistent=" + jobInfo.getIsPersistent()
				+ " isProgressive=" + isProgressive;

		return infoStr;
	}

	private void preReportGeneration() throws JREMException {
		// External synchronous job
		if ((!this.isSynchronousJob) || (jobInfo.getIsPersistent())) {
			JremUtil.evaluateRepositoryFile(outputFile, locale);
		}
	}

	/**
	 * Evaluates the output file and renames it if its logical path changed
	 * while the report was generated.
	 */
	public void postTask() throws JREMException {

		// External synchronous job
		if ((!this.isSynchronousJob) || (jobInfo.getIsPersistent())) {
			JremUtil.evaluateRepositoryFile(this.outputFile, locale);

			// origLogicalPath comes from doTask, so calling postTask without doTask compares
			// against null; equals then returns false and a rename is attempted.
			if (!this.outputFile.getLogicalPath().equals(this.origLogicalPath)) {
				try {
					renameOutputFile(this.outputFile.getLogicalPath());
				} catch (RepositoryException re) {
					// Wraps the repository failure with the same 17026 code doTask uses, keeping
					// its localized message.
					throw new JREMException(
							17026, re
									.getLocalizedMessage(), re, locale);
				}
			}
		}

	}

	public void setBookmark(String Bookmark) {
		this.bookmark = Bookmark;
	}
	public void setMemoryDataSetCache(String MemoryDataSetCache) {
		this.memoryDataSetCache = MemoryDataSetCache;
	}
	public void setConnectionHandle(String ConnectionHandleId){
		this.connectionHandle = ConnectionHandleId;
	}
	public void setDataSetCacheRowLimit(String DataSetCacheRowLimit) {
		this.dataSetCacheRowLimit = DataSetCacheRowLimit;
	}

	@Override
	public void setCubeFetchRowLimit(Integer cubeFetchRowLimit) {
		this.cubeFetchRowLimit = cubeFetchRowLimit;
	}

	@Override
	public void setCubeFetchColumnLimit(Integer cubeFetchColumnLimit) {
		this.cubeFetchColumnLimit = cubeFetchColumnLimit;
	}
	
	@Override
	public void setQueryExecutionSessionID(String queryExecutionSessionID) {
		this.queryExecutionSessionID = queryExecutionSessionID;
	}
	
	@Override
	public void setDocumentRefreshData(Boolean documentRefreshData) {
		this.documentRefreshData = documentRefreshData;
	}
	@Override
	public void setRunRequestUsingObject() {
		// One-way flag: nothing in this class sets it back to false.
		this.isRunRequestUsingObject = true;
	}
	
	@Override
	public Map<String, Object> getOutputProperties( )
	{
		return this.outputProperties;
	}
}
