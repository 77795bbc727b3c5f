package com.obvivio.reportapi.engine;

import com.obvivio.common.util.FileType;
import com.obvivio.reportapi.enginemanager.ISessionInfo;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.reportapi.enginemanager.ReportEngineManager;
import com.obvivio.repository.file.IInputRepositoryFile;
import com.obvivio.repository.file.IRepositoryFile;
import com.obvivio.transientstore.ITransientFile;
import com.obvivio.transientstore.ITransientItem;
import com.obvivio.transientstore.IWorkspace;
import com.obvivio.transientstore.TransientManager;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base task class, every concrete task inherits from this class. This class
 * provides default implementations for most methods in <code>ITask</code>.
 */
public abstract class Task implements ITask {

	protected static Logger logger = Logger.getLogger(Task.class.getName());

	protected IReportEngine reportEngine; // the IReportEngine reference of engine
	// assigned to this task

	// basic attributes
	protected volatile int taskState = 0; // initial state
	private final Object stateMutex = new Object(); // guards cancel against state changes
	protected int taskType = 0; // task type ID
	protected int taskID;
	protected int duration = 0;
	protected Calendar startupTime; // task startup time
	protected IWorkspace workspace = null; // work space for this task
	protected String workingFolder = null; // work directory for this task
	// (a logical path)
	protected String userName = null; // user who created the task
	protected String requestType = null; // request type
	/**
	 * The locale is English until setLocale is called.
	 */
	protected Locale locale = new Locale("en"); // Locale instance
	protected TimeZone timeZone = null; // TimeZone instance
	protected String serverURI = null;
	protected String dispatcherSOAPURL = null; // SOAP dispatcher URL
	protected String requestID = null;
	protected String soapRequestID;
	protected FileType fileType = null; // the file type of this task
	protected String errorDescription = null;
	protected Exception error = null;
	protected List fileTypeParamList = null; // file type specific parameters
	protected ITaskEventHandler eventHandler = null;
	protected ISessionInfo sessionInfo = null; // session information
	protected Object httpRequest = null; // HTTP request

	private static int idCounter = 0;
	private static Object counterMutex = new Object();

	protected boolean isTaskTimedOut = false;
	protected long taskEntryTime = 0;

	// whether this task is waiting for other task to be completed
	protected boolean hasRequiredTask = false;
	protected long taskRuntimeBegin = 0;
	protected long taskExecExpirationTime = -1;
	protected long taskQueueExpirationTime = -1;
	protected boolean taskRegistered = false;

	protected boolean supportPrepare = false; // whether this task supports prepare
	protected boolean isPrepareCalled = false;
	protected boolean forPrepare = false; // the task will be called for prepare

	// whether the task ignores non-fatal errors
	protected boolean ignoreNonFatalError = false;

	// user's ACL
	protected List<String> userACL = null;

	protected ServerContext serverContext = null;

	protected JREMContext jremContext; // JREM use only

	// usage counts for performance data
	protected long transientCount = 0;
	protected long persistentCount = 0;

	/**
	 * Pass-through stream that counts the bytes written through it. close flushes and then closes
	 * the wrapped stream.
	 */
	protected class CounterOutputStream extends FilterOutputStream {
		private long size = 0;
		private OutputStream out;
		private boolean counted = false;

		public CounterOutputStream(OutputStream out) {
			super(out);
			this.out = out;
		}

		/**
		 * Overrides <code>FilterOutputStream.write</code>.
		 * 
		 * @param b
		 * @throws IOException
		 */
		public void write(byte[] b) throws IOException {
			// Only the outermost write call on this stream adds to size. If the wrapped stream
			// writes back into this same stream while a write is in progress, the nested call sees
			// counted already true and adds nothing, so no byte is counted twice.
			boolean firstTime = false;
			if (counted == false) {
				counted = true;
				firstTime = true;
			}
			try {
				out.write(b);
				if (firstTime) {
					// Bytes are counted only after the wrapped write returns. A write that throws
					// adds nothing, and the finally block still clears the flag so later writes
					// are counted again.
					size += b.length;
				}
			} finally {
				if (firstTime) {
					counted = false;
				}
			}
		}

		/**
		 * Overrides <code>FilterOutputStream.write</code>.
		 * 
		 * @param b
		 * @param off
		 * @param len
		 * @throws IOException
		 */
		public void write(byte[] b, int off, int len) throws IOException {
			boolean firstTime = false;
			if (counted == false) {
				counted = true;
				firstTime = true;
			}
			try {
				out.write(b, off, len);
				if (firstTime) {
					size += len;
				}
			} finally {
				if (firstTime) {
					counted = false;
				}
			}
		}

		/**
		 * Overrides <code>FilterOutputStream.write</code>.
		 * 
		 * @param b
		 * @throws IOException
		 */
		public void write(int b) throws IOException {
			boolean firstTime = false;
			if (counted == false) {
				counted = true;
				firstTime = true;
			}
			try {
				out.write(b);
				if (firstTime) {
					size += 1;
				}
			} finally {
				if (firstTime) {
					counted = false;
				}
			}

		}

		/**
		 * Overrides <code>FilterOutputStream.close</code>.
		 * 
		 * @throws IOException
		 */
		public void close() throws IOException {
			if (out != null) {
				out.flush();
				out.close();
			}
		}

		/**
		 * Returns the size of the output stream.
		 * 
		 * @return size of the stream in bytes.
		 */
		public long getSize() {
			return size;
		}
	}

	private static int generationTaskID() {
		int id;
		synchronized (counterMutex) {
			// IDs run from 1 to Integer.MAX_VALUE and never reach 0 or go negative. After
			// Integer.MAX_VALUE the next ID is 1 again, so IDs are unique only until the counter
			// wraps.
			if (idCounter == Integer.MAX_VALUE) {
				idCounter = 0;
			}
			idCounter++;
			id = idCounter;
		}
		return id;
	}

	/**
	 * Task constructor. Assigns a unique identification number for every Task.
	 * 
	 * @param reportEngine
	 *                reference to report engine assigned to this task
	 * @param taskType
	 *                {@link ITask Task Type}
	 */
	public Task(IReportEngine reportEngine, int taskType) {
		this(reportEngine, taskType, false);
	}

	public Task(IReportEngine reportEngine, int taskType, boolean supportPrepare) {
		this.reportEngine = reportEngine;
		this.taskType = taskType;
		// The ID is fixed at construction and is the key used for unregistering and for events.
		this.taskID = generationTaskID();
		this.supportPrepare = supportPrepare;
	}

	public void setHasRequiredTask(boolean hasRequiredTask) {
		this.hasRequiredTask = hasRequiredTask;
	}

	/* Implements ITask.supportPrepare() */
	public boolean supportPrepare() {
		return supportPrepare;
	}

	/* Implements ITask.disablePrepare() */
	public void disablePrepare() {
		// After this, execute no longer calls doPrepare before doTask.
		supportPrepare = false;
	}
	
	public boolean getForPrepare(){
		return forPrepare;
	}

	/*
	 * Implements ITask.getTaskType()
	 */
	public int getTaskType() {
		return this.taskType;
	}

	/*
	 * Implements ITask.setFileType(FileType fileType)
	 */
	public void setFileType(FileType fileType) {
		this.fileType = fileType;
	}

	/**
	 * Returns the reference to a report engine.
	 * 
	 * @return reference to a report engine
	 */
	public IReportEngine getReportEngine() {
		return reportEngine;
	}

	/**
	 * Returns {@link ITask Task state}.
	 * 
	 * @return the Task state
	 */
	public int getTaskState() {
		return this.taskState;
	}

	/**
	 * Gets the unique identification number for a Task.
	 * 
	 * @return the unique identification number
	 */
	public int getTaskID() {
		return taskID;
	}

	/**
	 * Default implementation for initializing a task.
	 */
	public void initialize() {
		taskState = 1;
		startupTime = Calendar.getInstance();
		jremContext = new JREMContext(taskID, taskType);
	}

	/**
	 * Executes a task and calls {@link ITask#doTask() doTask} of concrete task.
	 * If the task supports prepare and has not been prepared yet, it prepares
	 * the task at first.
	 * 
	 * @throws JREMException
	 * @see com.obvivio.reportapi.engine.ITask#execute()
	 */
	public synchronized void execute() throws JREMException {
		// task was canceled before it ran
		if (taskState == 4) {
			taskState = 5;
			ReportEngineManager.getInstance().removeTaskFromExecListInThreadpool(
					this);
			onTaskEvent(5);
			destroy();
			return;
		}

		String eol = System.getProperty("line.separator");

		// executing
		synchronized (stateMutex) {
			if (taskState != 4) {
				taskState = 3;
			}
		}
		long absTimeExecBegin = 0;
		long absTimeExecEnd = 0;
		ClassLoader oldClassLoader = null;
		ClassLoader newClassLoader = null;

		try {
			if (eventHandler != null) {
				if (hasRequiredTask) {
					eventHandler.waitForDependentTask();

					// A cancel that arrives while waiting for the dependent task ends execution
					// here. The finally block still runs and, seeing state 5, sends event 5 and
					// destroys the task.
					if (taskState == 4) {
						taskState = 5;
						return;
					}
				}
			}

			if (logger.isLoggable(Level.FINE)) {
				absTimeExecBegin = Calendar.getInstance().getTimeInMillis();
				logger.fine("Start to execute task:" + eol + this.dumpTask());
			}

			// init threadlocal for execution context
			initThreadLocal();

			oldClassLoader = Thread.currentThread().getContextClassLoader();

			// The pooled loader is looked up by volume name and file type. When the pool is
			// disabled or returns null, the loader of the engine class is used instead.
			if (ReportEngineManager.getInstance().classLoaderPoolEnabled()) {
				newClassLoader = ReportEngineManager.getInstance().getClassLoaderPool()
						.getURLClassLoader(getVolumeName(),
								(fileType == null) ? null : fileType.toString());
			}
			if (newClassLoader == null) {
				newClassLoader = reportEngine.getClass().getClassLoader();
			}
			if (newClassLoader != null) {
				Thread.currentThread().setContextClassLoader(newClassLoader);
			}

			// Registration happens once per task, because doSubmit checks the same flag. destroy
			// unregisters only when this flag is set.
			if (taskRegistered == false) {
				ReportEngineManager.getInstance().registerTask(this);
				taskRegistered = true;
			}

			// add task to the execution task list, so it can be found by
			// cancel page
			ReportEngineManager.getInstance().addTaskToExecListInThreadpool(this);

			// prepare the task first when it supports prepare and was not prepared yet
			if (supportPrepare && !isPrepareCalled) {
				doPrepare();
				isPrepareCalled = true;
			}

			doTask();
			postTask();
		} catch (Throwable t) {
			// Moving an executing task to state 6 here keeps the finally block from also sending
			// event 6, so a failure sends only the error event 4.
			synchronized (stateMutex) {
				if (taskState == 3) {
					taskState = 6;
				}
			}
			JREMException e = null;
			if (t instanceof JREMException) {
				e = (JREMException) t;
			} else {
				// Any other throwable, including errors, is wrapped as error 17034, so callers
				// only ever see JREMException. The error is recorded before the event is sent, so
				// a handler can read it.
				e = new JREMException(17034, t, getLocale());
			}
			setError(e);
			onTaskEvent(4);
			throw e;
		} finally {
			// This block runs on success, on failure and on the early cancel return. It always
			// ends with destroy and resetThreadLocal, so a task is torn down after one call to
			// execute.
			ReportEngineManager.getInstance().removeTaskFromExecListInThreadpool(this);
			
			// restore the previous context class loader
			if (newClassLoader != null) {
				// The previous loader is restored only when one was swapped in, so the thread is
				// left as it was found.
				Thread.currentThread().setContextClassLoader(oldClassLoader);
			}

			// State 3 here means doTask and postTask finished without throwing, so the task is
			// marked 6 and event 6 is sent. A cancel requested during the run (state 4) ends as 5.
			synchronized (stateMutex) {
				if (taskState == 3) {
					taskState = 6;
					onTaskEvent(6);
				} else if ((taskState == 4)
						|| (taskState == 5)) {
					taskState = 5;
					onTaskEvent(5);
				}
			}

			if (logger.isLoggable(Level.FINE)) {
				absTimeExecEnd = Calendar.getInstance().getTimeInMillis();
				logger.fine("Task execution stopped." + "\nTask ID: " + taskID + "\n"
						+ "Task state: " + taskStateNames[taskState]);
				logger.fine("task end! total time milliseconds="
						+ (absTimeExecEnd - absTimeExecBegin));
			}
			destroy();
			resetThreadLocal();
		}
	}

	/**
	 * Default implementation for preparing a task, calls {@link ITask#doPrepare
	 * doPrepare} of task object.
	 * 
	 * @throws JREMException
	 * @see com.obvivio.reportapi.engine.ITask#prepare()
	 */
	public synchronized void prepare() throws JREMException {
		// The flag is set before any work, so a second call returns at once even when the first
		// one failed or was canceled.
		if (isPrepareCalled) {
			// return directly
			return;
		}
		isPrepareCalled = true;

		// task was canceled before it ran
		if (taskState == 4) {
			taskState = 5;
			ReportEngineManager.getInstance().removeTaskFromExecListInThreadpool(
					this);
			onTaskEvent(5);
			destroy();
			return;
		}

		String eol = System.getProperty("line.separator");

		// A successful prepare leaves the state at 1 and sends event 2. The task is not destroyed,
		// so it can still be executed.
		taskState = 1;
		long absTimePrepare = 0;
		long absTimePrepareEnd = 0;
		ClassLoader oldClassLoader = null;
		ClassLoader newClassLoader = null;

		// A cancel during this wait is picked up in the finally block, which turns state 4 into 5
		// and destroys the task.
		if (eventHandler != null) {
			if (hasRequiredTask) {
				eventHandler.waitForDependentTask();
			}
		}

		if (logger.isLoggable(Level.FINEST)) {
			absTimePrepare = Calendar.getInstance().getTimeInMillis();
			logger.finest("Start to prepare task:" + eol + this.dumpTask());
		}
		
		// init threadlocal for execution context
		initThreadLocal();
		
		oldClassLoader = Thread.currentThread().getContextClassLoader();
		
		if (ReportEngineManager.getInstance().classLoaderPoolEnabled() == true) {
		  newClassLoader = ReportEngineManager.getInstance().getClassLoaderPool()
				.getURLClassLoader(getVolumeName(),
							(fileType == null) ? null : fileType.toString());
		}  
		if (newClassLoader == null) {
		  newClassLoader = reportEngine.getClass().getClassLoader();
		}		
		if (newClassLoader != null) {
		  Thread.currentThread().setContextClassLoader(newClassLoader);
		}

		try {
			// add task to the execution task list, so it can be found by
			// cancel page
			ReportEngineManager.getInstance().addTaskToExecListInThreadpool(this);

			doPrepare();
		} catch (Throwable t) {
			// Only a task still in state 1 is marked 6. The finally block then destroys it because
			// the state is 6.
			if (taskState == 1) {
				taskState = 6;
			}
			JREMException e = null;
			if (t instanceof JREMException) {
				e = (JREMException) t;
			} else {
				e = new JREMException(17034, t, getLocale());
			}
			setError(e);
			onTaskEvent(4);
			throw e;
		} finally {
			ReportEngineManager.getInstance().removeTaskFromExecListInThreadpool(this);

			if (newClassLoader != null) {
				Thread.currentThread().setContextClassLoader(oldClassLoader);
			}

			if (taskState == 1) {
				onTaskEvent(2);
			} else if (taskState == 4) {
				taskState = 5;
				onTaskEvent(5);
			}

			if (logger.isLoggable(Level.FINEST)) {
				absTimePrepareEnd = Calendar.getInstance().getTimeInMillis();
				logger.finest("Task prepare stopped." + "\nTask ID: " + taskID + "\n"
						+ "Task state: " + taskStateNames[taskState]);
				logger.finest("task end! total time milliseconds="
						+ (absTimePrepareEnd - absTimePrepare));
			}

			// If prepare task failed or was canceled, destroy the task
			if ((taskState == 6)
					|| (taskState == 5)) {
				destroy();
			}
			
			// clean all threadlocal variables
			resetThreadLocal();
			
		}
	}

	/* Implements ITask.doPrepare() */
	public void doPrepare() throws JREMException {
	}
		
	// init threadlocal variables for execution context
	private void initThreadLocal() {
		// set authID
		ExecutionContext.setAuthID(this.getAuthID());

		// set VolumeName
		ExecutionContext.setVolumeName(this.getVolumeName());

		// set working folder
		ExecutionContext.setWorkingFolder(this.workingFolder);
	}

	// reset threadlocal variables for execution context
	private void resetThreadLocal() {
		ExecutionContext.resetAll();
	}

	/**
	 * Submits task for execution.
	 * 
	 * @throws JREMException
	 */
	public void submit() throws JREMException {
		// getForPrepare reports which submit path was taken last.
		forPrepare = false;
		doSubmit();
	}

	/**
	 * Submits task for preparation.
	 * 
	 * @throws JREMException
	 */
	public void submitForPrepare() throws JREMException {
		forPrepare = true;
		doSubmit();
	}

	private void doSubmit() throws JREMException {
		boolean isAssigned = false;
		if (taskRegistered == false) {
			ReportEngineManager.getInstance().registerTask(this);
			taskRegistered = true;
		}

		try {
			isAssigned = ReportEngineManager.getInstance().assignTask(this);

			if (isAssigned == false) {
				throw new JREMException(17006, String
						.valueOf(this.taskID), locale);
			}
		} finally {
			// The task is destroyed both when assignTask returns false and when it throws, since
			// isAssigned is still false in either case.
			if (isAssigned == false) {
				// If task is not added for execution, destroy the task
				destroy();
			}
		}
	}

	/**
	 * Cancels a task, sets the task state to canceled.
	 */
	public void cancel() {
		// Only the state changes here. A running task notices it at the start of execute or
		// prepare, after the dependent-task wait in execute, and in their finally blocks. A task
		// that has already ended keeps its state.
		synchronized (stateMutex) {
			if ((taskState != 5) && (taskState != 6)) {
				taskState = 4;
			}
		}
	}

	/**
	 * Destroys a task: unregisters it, expires its work space and records its
	 * usage data.
	 */
	public void destroy() {
		if (taskRegistered == true) {
			ReportEngineManager.getInstance().unregisterTask(this.taskID, soapRequestID);
		}

		// Destroy work space
		if (workspace != null) {
			workspace.expireIn(0);
		}
		
		JremUtil.logTimeOfTask(getClass().getName() + " is destroyed.");

		IReportEngine.Data data = reportEngine.getData();
		IMonitorService monitorService = reportEngine.getMonitorService();

		if (monitorService != null) {
			// getTrasientLog reads startupTime, which only initialize() sets, so destroying an
			// uninitialized task while a monitor service is present fails.
			String transientLog = getTrasientLog();
			monitorService.update("com.obvivio.iserver.data", transientLog);
		}

		// data design and data files are not counted
		// An engine without usage data (the base engine's getData gives null) counts nothing.
		if (data != null && (fileType == null
				|| (!fileType.equals(FileType.DATADESIGN) && !fileType.equals(FileType.DATA)))) {
			// The counts are added to the engine data on each call to destroy.
			data.incrementAndGet(this.persistentCount, this.transientCount);
		}
	}

	/**
	 * Default implementation for setting a user name.
	 * 
	 * @param userName
	 *                name of user
	 */
	public void setUserName(String userName) {
		this.userName = userName;
		// jremContext is created in initialize(), so setUserName and setLocale must be called
		// after it.
		jremContext.setUserName(userName);
	}

	/**
	 * Default implementation for getting user name.
	 * 
	 * @return user name
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Default implementation for setting a request type.
	 * 
	 * @param requestType
	 *                request type
	 */
	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	/**
	 * Default implementation for getting a request type.
	 * 
	 * @return request type
	 */
	public String getRequestType() {
		return requestType;
	}

	/**
	 * Default implementation for setting a locale.
	 * 
	 * @param locale
	 *                instance
	 */
	public void setLocale(Locale locale) {
		assert locale != null : "locale is null";

		// With assertions disabled, a null locale is only logged and is still stored, so getLocale
		// can return null. dumpTaskGeneralInfo falls back to the default locale in that case.
		if (locale == null) {
			logger.warning("locale is null");
		}

		this.locale = locale;
		jremContext.setLocale(locale);
	}

	/**
	 * Default implementation for getting a locale.
	 * 
	 * @return locale instance
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * Default implementation for getting a Volume name.
	 * 
	 * @return Volume name
	 */
	public String getVolumeName() {
		if (sessionInfo != null) {
			return sessionInfo.getVolumeName();
		}
		return null;
	}

	/**
	 * Default implementation for setting a session information.
	 * 
	 * @param sessionInfo
	 *                session information
	 */
	public void setSessionInfo(ISessionInfo sessionInfo) {
		// sessionInfo must not be null. A working folder set earlier is pushed into the new
		// session, and the session's SOAP request ID replaces any value set through
		// setSoapRequestID.
		this.sessionInfo = sessionInfo;
		if (workingFolder != null) {
			sessionInfo.setWorkingFolder(workingFolder);
		}
		this.soapRequestID = sessionInfo.getSoapRequestId();
	}

	/**
	 * Default implementation for getting session information.
	 * 
	 * @return the session information
	 */
	public ISessionInfo getSessionInfo() {
		return sessionInfo;
	}

	/**
	 * Default implementation for setting server URI.
	 * 
	 * @param serverURI
	 *                the server URI
	 */
	public void setServerURI(String serverURI) {
		this.serverURI = serverURI;
	}

	/**
	 * Default implementation for getting server URI.
	 * 
	 * @return the server URI
	 */
	public String getServerURI() {
		return serverURI;
	}
	
	/**
	 * Default implementation for getting the SOAP dispatcher URL.
	 * 
	 * @return the dispatcher URL
	 */
	public String getSOAPDispatcherURL() {
		return dispatcherSOAPURL;
	}

	/**
	 * Default implementation for setting the SOAP dispatcher URL.
	 * 
	 * @param dispatcherSOAPURL
	 *                the dispatcher URL
	 */
	public void setSOAPDispatcherURL(String dispatcherSOAPURL) {
		this.dispatcherSOAPURL = dispatcherSOAPURL;
	}

	/**
	 * Default implementation for getting the auth id.
	 * 
	 * @return the auth id
	 */
	public String getAuthID() {
		if (sessionInfo != null) {
			return sessionInfo.getAuthID();
		}
		return null;
	}

	public void setSoapRequestID(String soapRequestID) {
		this.soapRequestID = soapRequestID;
	}

	public String getSoapRequestID() {
		return soapRequestID;
	}

	/**
	 * Default implementation for setting a request ID.
	 * 
	 * @param requestID
	 */
	public void setRequestID(String requestID) {
		this.requestID = requestID;
	}

	/**
	 * Default implementation for getting request ID.
	 * 
	 * @return the request ID.
	 */
	public String getRequestID() {
		return requestID;
	}

	/**
	 * Default implementation for getting the task state.
	 * 
	 * @return task state
	 */
	public int getState() {
		return taskState;
	}

	/**
	 * Default implementation for setting a task state.
	 * 
	 * @param state
	 *                task state
	 */
	public void setState(int state) {
		taskState = state;
	}

	/**
	 * Default implementation for setting the duration a task needs to run.
	 * 
	 * @param maxDuration
	 *                the duration
	 */
	public void setMaxDuration(int maxDuration) {
		duration = maxDuration;
	}

	/**
	 * Default implementation for getting the duration a task needs to run.
	 * 
	 * @return duration
	 */
	public int getMaxDuration() {
		return duration;
	}

	public void onExpiration() {
	}

	/**
	 * Default implementation for getting the minimal suggested duration for a task
	 * to run.
	 * 
	 * @return 0
	 */
	public long getMinDuration(){
		return 0;
	}


	/**
	 * Default implementation for getting the user's ACL.
	 * 
	 * @return User's ACL
	 */
	public List<String> getUserACL() {

		// When the engine allows transient ACLs, the TransientSecurityID system property replaces
		// the ACL set through setUserACL. An unset property gives null.
		if (reportEngine.allowTransientACL()) {
			return convertACLStringToList(System.getProperty("TransientSecurityID"));
		}
		return userACL;
	}

	/**
	 * Helper method to convert the comma separated security ACL string to a list
	 * of strings.
	 * 
	 * @param aclString
	 *                --ACL String
	 * @return list of security IDs
	 */
	protected List<String> convertACLStringToList(String aclString) {
		// Empty entries are dropped and whitespace is kept: "a,,b," gives [a, b], ",x" gives [x],
		// "a, b" gives [a, " b"], and "" gives an empty list.
		if (aclString == null) {
			return null;
		} else
		{
			List list = new ArrayList();
			int index = aclString.indexOf(',');
			for (; index != -1; index = aclString.indexOf(',')) {
				if (index != 0){
					list.add(aclString.substring(0, index));
				}
				aclString = aclString.substring(index + 1);
			}

			if (aclString.length() > 0){
				list.add(aclString);
			}
			
			return list;
		}
		
	}

	/**
	 * Default implementation for setting the user's ACL.
	 * 
	 * @param userACL
	 *                user ACL
	 */
	public void setUserACL(List userACL) {
		this.userACL = userACL;
	}

	public void setWorkingFolder(String folder) {
		workingFolder = folder;
	}
	
	protected void setWorkingFolder(IRepositoryFile repositoryFile) {
		if ((repositoryFile != null) && (repositoryFile.getLogicalPath() != null)) {
			// The folder is the parent of the logical path, so "/reports/sales.rpt" gives
			// "/reports". java.io.File renders it with the platform separator and gives null for a
			// path with no parent.
			workingFolder = new File(repositoryFile.getLogicalPath()).getParent();
			if (getSessionInfo() != null) {
				getSessionInfo().setWorkingFolder(workingFolder);
			}
		}
	}

	/**
	 * Default implementation for setting a work space.
	 * 
	 * @param workspace
	 *                work space
	 */
	public void setWorkspace(IWorkspace workspace) {
		this.workspace = workspace;
	}

	/**
	 * Default implementation for getting a work space.
	 * 
	 * @return work space
	 */
	public IWorkspace getWorkspace() {
		return workspace;
	}

	public String getTaskLogInfo() {
		String eol = System.getProperty("line.separator");
		return "TaskID: " + String.valueOf(taskID) + eol + "Task type: "
				+ taskTypeNames[taskType] + eol + "Task state: "
				+ taskStateNames[taskState] + eol + "Task startup time: "
				+ ((startupTime == null) ? "" : startupTime.getTime().toString()) + eol
				+ "User name: " + ((userName == null) ? "" : userName) + eol
				+ "Request type: " + ((requestType == null) ? "" : requestType) + eol
				+ "Request ID: " + ((requestID == null) ? "" : requestID) + eol
				+ "Volume name: " + ((getVolumeName() == null) ? "" : getVolumeName())
				+ eol + "authid:" + ((getAuthID() == null) ? "" : getAuthID()) + eol
				+ "serverURI:" + ((serverURI == null) ? "" : serverURI) + eol + "MaxDuration:" + duration;
	}

	public String getTrasientLog() {
		// format: ||user||soapRequestID||taskType||fileType||volume||data flow count||duration
		String prl = "||";
		long flowCount = this.transientCount;

		// use the persistent count when there is no transient count
		if (transientCount < 1) {
			flowCount = this.persistentCount;
		}

		return prl + ((userName == null) ? "-" : userName) + prl
				+ ((soapRequestID == null) ? "" : soapRequestID) + prl
				+ taskTypeNames[this.taskType] + prl
				+ ((fileType == null) ? "" : this.fileType) + prl
				+ ((getVolumeName() == null) ? "" : this.getVolumeName()) + prl
				+ String.valueOf(flowCount) + prl
				+ (System.currentTimeMillis() - startupTime.getTimeInMillis());
	}

	/**
	 * Default implementation for getting an error description.
	 * 
	 * @return the error description
	 */
	public String getErrorDescription() {
		// A recorded exception takes precedence over a description set through
		// setErrorDescription.
		if (error != null) {
			return error.getLocalizedMessage();
		} else {
			return errorDescription;
		}
	}

	/**
	 * Default implementation for setting an error description.
	 * 
	 * @param errorDescription the error description
	 */
	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}

	/**
	 * Default implementation for getting an error.
	 * 
	 * @return the error
	 */
	public Exception getError() {
		return error;
	}

	/**
	 * Default implementation for setting an error.
	 * 
	 * @param error the error
	 */
	public void setError(Exception error) {
		this.error = error;
	}

	/**
	 * Default implementation for setting the eventHandler instance.
	 * 
	 * @param handler the eventHandler instance
	 */
	public void setTaskEventHandler(ITaskEventHandler handler) {
		eventHandler = handler;
	}

	/**
	 * Default implementation for getting the eventHandler instance.
	 * 
	 * @return the {@link ITaskEventHandler eventHandler}
	 */
	public ITaskEventHandler getTaskEventHandler() {
		return eventHandler;
	}

	public void onTaskEvent(int eventID) {
		if (eventHandler != null) {
			eventHandler.onEvent(eventID, taskID);
		}
	}

	public void setFileTypeParameter(List fileTypeParamList) {
		this.fileTypeParamList = fileTypeParamList;
	}

	public String dumpTaskGeneralInfo() {
		String infoString = this.getTaskLogInfo();
		String eol = System.getProperty("line.separator");
		String localeString = "";
		if (locale == null) {
			localeString = "Default locale language=" + Locale.getDefault().getLanguage()
					+ " country=" + Locale.getDefault().getCountry();
		} else {
			localeString = "language=" + locale.getLanguage() + " country="
					+ locale.getCountry();
		}
		String workSpaceString = "work space="
				+ ((workspace == null) ? "" : workspace.getPhysicalPath());
		StringBuffer aclInfo = new StringBuffer();
		aclInfo.append("userACL: ");

		// getUserACL may read the TransientSecurityID system property instead of the stored ACL.
		List lsACL = getUserACL();
		if (lsACL != null) {
			aclInfo.append(JremUtil.convertArrayOfStringToCommaSeperatedString((String[]) (lsACL
					.toArray(new String[] {}))));
		} else {
			aclInfo.append("");
		}

		return infoString + eol + localeString + eol + workSpaceString + eol
				+ aclInfo;
	}

	public String dumpListData(List listData) {
		if ((listData == null) || (listData.size() == 0)) {
			return "";
		} else {

			StringBuffer listStr = new StringBuffer();

			String eol = System.getProperty("line.separator");

			if (!listData.isEmpty()) {
				for (int i = 0; i < listData.size(); i++) {
					// Each element is preceded by a line separator, so the result starts with one.
					// An empty or null list gives "".
					listStr.append(eol);
					listStr.append(listData.get(i).toString());
				}
			}

			return listStr.toString();
		}
	}

	public String dumpMapData(Map mapData) {
		if ((mapData == null) || (mapData.size() == 0)) {
			return "";
		} else {
			return mapData.toString();
		}
	}

	public void setTaskEntryTime(long entryTime) {
		taskEntryTime = entryTime;
	}

	public long getTaskEntryTime() {
		return taskEntryTime;
	}

	public void setTaskTimedOut(boolean timeOut) {
		isTaskTimedOut = timeOut;
	}

	public boolean getTaskTimedOut() {
		return isTaskTimedOut;
	}

	public void setTaskExecutionStartTime(long execStartTime) {
		taskRuntimeBegin = execStartTime;
	}

	public long getTaskExecutionStartTime() {
		return taskRuntimeBegin;
	}

	public void setTaskExecExpirationTime(long expirationTime) {
		taskExecExpirationTime = expirationTime;
	}

	public long getTaskExecExpirationTime() {
		return taskExecExpirationTime;
	}

	public void setTaskQueueExpirationTime(long expirationTime) {
		taskQueueExpirationTime = expirationTime;
	}

	public long getTaskQueueExpirationTime() {
		return taskQueueExpirationTime;
	}

	public boolean isIgnoreNonFatalError() {
		return ignoreNonFatalError;
	}

	public void setIgnoreNonFatalError(boolean ignore) {
		ignoreNonFatalError = ignore;
	}

	public void postTask() throws JREMException {
		// default implementation
	}

	public ServerContext getServerContext() {
		return this.serverContext;
	}

	// just for JREM use
	public IJREMContext getJREMContext() {
		return jremContext;
	}

	public void setTimeZone(TimeZone timeZone) {
		assert timeZone != null : "TimeZone is null";
		// As with setLocale, a null time zone is logged and stored when assertions are off, and
		// getTimeZoneID then returns null.
		if (timeZone == null) {
			logger.warning("TimeZone is null");
		}
		this.timeZone = timeZone;
	}

	public String getTimeZoneID() {
		if (timeZone == null) {
			return null;
		}
		else {
			return timeZone.getID();
		}
	}	

	/**
	 * Gets the HTTP servlet request for this task.
	 * 
	 * @return request
	 */
	public Object getHttpServletRequest() {
		return httpRequest;
	}

	/**
	 * Sets the HTTP servlet request for this task.
	 * 
	 * @param httpRequest
	 *                request information
	 */
	public void setHttpServletRequest(Object httpRequest) {
		this.httpRequest = httpRequest;
	}

	/**
	 * Makes a logical path absolute.
	 * 
	 * @param inputFile
	 *                input file
	 */
	protected void toAbsolutePath(IInputRepositoryFile inputFile) {
		if (inputFile != null) {
			String logicalPath = inputFile.getLogicalPath();
			// Logical paths that do not start with "/" or "~" get a leading slash, so "a/b"
			// becomes "/a/b". A null path is written back unchanged.
			if ((logicalPath != null) && (logicalPath.startsWith("/") == false)
					&& (logicalPath.startsWith("~") == false)) {
				logicalPath = "/" + logicalPath;
			}
			inputFile.setLogicalPath(logicalPath);
		}
	}

	/**
	 * Increases the reference count of a transient file.
	 * 
	 * @param repositoryFile
	 *                transient file
	 */
	protected void lockTransientFile(IRepositoryFile repositoryFile) {
		// Each call to lockTransientFile should be matched by unlockTransientFile on the same
		// file, so the reference count returns to its earlier value.
		ITransientFile transientFile = getTransientFile(repositoryFile);
		if (transientFile != null) {
			transientFile.addReference();
		}
	}

	/**
	 * Decreases the reference count of a transient file.
	 * 
	 * @param repositoryFile
	 *                transient file
	 */
	protected void unlockTransientFile(IRepositoryFile repositoryFile) {
		ITransientFile transientFile = getTransientFile(repositoryFile);
		if (transientFile != null) {
			transientFile.removeReference();
		}
	}

	/**
	 * Gets the transient file from the repository file.
	 * 
	 * @param repositoryFile
	 *                repository file
	 * @return transient file
	 */
	private ITransientFile getTransientFile(IRepositoryFile repositoryFile) {
		ITransientFile transientFile = null;
		if (repositoryFile != null) {
			String logicalPath = repositoryFile.getLogicalPath();
			// Only a transient repository file whose logical path maps to an ITransientFile in the
			// TransientManager gives a result. Everything else gives null, and the lock and unlock
			// methods then do nothing.
			if (repositoryFile.isTransient() && (logicalPath != null)) {
				TransientManager transientManager = TransientManager.getInstance();

				ITransientItem transientItem = transientManager
						.getTransientItem(logicalPath);
				if (transientItem instanceof ITransientFile) {
					transientFile = (ITransientFile) transientItem;
				}
			}
		}
		return transientFile;
	}
}
