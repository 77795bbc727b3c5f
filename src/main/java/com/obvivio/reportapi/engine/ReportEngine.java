/*
 * Provides the common state of a report engine: its name, workspace, root folder, volume manager,
 * configuration, and a table of the file types each task type supports. The expected order is
 * setReportEngineConfig, then initialize, which hands the configuration to the subclass's
 * initSupportedTasks to fill the table through addSupportedTask, then startup. Once the engine is
 * started, addSupportedTask ignores new entries until shutdown clears the flag. isTaskSupported
 * and isFileTypeSupported query the table, and several interface methods return null or do nothing
 * as defaults.
 */
package com.obvivio.reportapi.engine;

import com.obvivio.reportapi.enginemanager.IVolumeManager;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.reportapi.enginemanager.ReportEngineConfig;
import com.obvivio.transientstore.IWorkspace;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Base class for report engine implementations. 
 * 
 */
public abstract class ReportEngine implements IReportEngine
{	
	private static Logger logger = Logger.getLogger(ReportEngine.class.getName());

	protected String engineName = "ReportEngineBase";

	// one set of supported file types per task type
	protected HashSet[] supportedTasks = new HashSet[30];

	/**
	 * Set only by startup and cleared only by shutdown; while true, addSupportedTask leaves the
	 * table unchanged.
	 */
	protected boolean isEngineStarted = false;
	
	protected IWorkspace workspace = null;
	
	protected String rootFolder = null;
	
	protected IVolumeManager classPathManager = null;
	
	protected ReportEngineConfig reportEngineConfig = null;
	
	protected boolean allowTransientACL = false;
	
	public boolean allowTransientACL()
	{
		return allowTransientACL;
	}
	
	public boolean isTaskSupported( TaskInfo info )
	{
		// The task type indexes the array directly, so a type outside 0 to 29 throws
		// ArrayIndexOutOfBoundsException; the file type is compared exactly as given.
		return supportedTasks[ info.getTaskType() ].contains( info.getFileType() );
	}

	public boolean isFileTypeSupported( String fileType )
	{
		int i = 0;
		
		while( i < 30 )
		{
			// The argument is upper-cased before lookup, so only file types registered in upper
			// case match here, and a null argument throws NullPointerException. For example, after
			// XYZ is registered for any task type, xyz is found, but after xyz is registered it is
			// not.
			if ( supportedTasks[ i ].contains( fileType.toUpperCase() ) )
				return true;
			i ++;
		}

		return false;
	}
	
	protected void addSupportedTask( TaskInfo info )
	{
		if ( isEngineStarted )
			return;
		
		if ( info == null )
			return;

		// Type codes must fit the 30 preallocated sets; anything outside 0 to 29 is logged and
		// dropped.
		if ( info.getTaskType() < 0 || info.getTaskType() >= 30 )
		{
			logger.warning( "Invalid task type: " + info.getTaskType() );
			return;
		}
			
		if (info.getFileType() == null || info.getFileType().length() == 0)
		{
			logger.warning( "Empty task file type is not allowed." );
			return;
		}

		// Sets ignore duplicates, so registering the same task type and file type twice is
		// harmless.
		supportedTasks[ info.getTaskType() ].add( info.getFileType() );
	}

	public ReportEngine()
	{
		// Every slot gets an empty set up front, so the lookups never meet a null set.
		for ( int i = 0; i < 30; i++ )
		{
			supportedTasks[ i ] = new HashSet();
		}
	}

	abstract protected void initSupportedTasks( ReportEngineConfig reConfig );

	public String getEngineName()
	{
		return engineName;
	}

	/**
	 * 
	 * @see com.obvivio.reportapi.engine.IReportEngine#setReportEngineConfig(ReportEngineConfig)
	 */
	public void setReportEngineConfig( ReportEngineConfig reConfig )
	{
		this.reportEngineConfig = reConfig;
	}

	public ReportEngineConfig getReportEngineConfig()
	{
		return this.reportEngineConfig;
	}
	
	/**
	 * Initializes the supported tasks from the report engine configuration.
	 */
	public void initialize(){
		// If setReportEngineConfig has not been called, initSupportedTasks receives null.
		initSupportedTasks( reportEngineConfig );
	}

	/**
	 * Prepares the engine for running tasks.
	 * 
	 * @throws JREMException
	 */
	public synchronized void startup( ) throws JREMException
	{		
		// Synchronized, and a second call is a no-op; shutdown is not synchronized and simply
		// clears the flag.
		if ( isEngineStarted )
		{
			return;
		}							
		
		isEngineStarted = true;
	}

	/**
	 * Marks the engine as stopped.
	 */
	public void shutdown( )
	{		
		isEngineStarted = false;
	}
	
	/**
	 * @see com.obvivio.reportapi.engine.IReportEngine#getWorkspace()
	 */
	public IWorkspace getWorkspace()
	{
		return this.workspace;
	}

	/**
	 * Set workspace.
	 * 
	 * @param workspace
	 */
	public void setWorkspace(IWorkspace workspace)
	{
		this.workspace = workspace;
	}
	
	/**
	 * Set engine root.
	 * 
	 * @param value engine root
	 */
	public void setEngineRoot( String value )
	{
		this.rootFolder = value;
	}
	
	/**
	 * Get engine root.
	 */
	public String getEngineRoot( )
	{
		return this.rootFolder;
	}
	
	/**
	 * Set engine ClassPathManager.
	 * 
	 */
	public void setClassPathManager( IVolumeManager value )
	{
		this.classPathManager = value;
	}
	
	/**
	 * Get engine IVolumeManager.
	 */
	public IVolumeManager getVolumeManager( )
	{
		return this.classPathManager;
	}	

	/**
	 * @throws JREMException
	 * @see com.obvivio.reportapi.engine.IReportEngine#createListReportResourcesTask()
	 */
	public IListReportResourcesTask createListReportResourcesTask( )
								throws JREMException{
		return null;
	}
	
	/**
	 * @see com.obvivio.reportapi.engine.IReportEngine#notifyOfflineVolumes(java.util.Set)
	 */
	public void notifyOfflineVolumes( Set<String> volumeNames )
	{
		
	}
	
	/**
	 * @see com.obvivio.reportapi.engine.IReportEngine#isStarted()
	 */
	public boolean isStarted(){
		return this.isEngineStarted;
	}

	/**
	 * @see com.obvivio.reportapi.engine.IReportEngine#getData()
	 */
	public Data getData()
	{
		return null;
	}
	
	public IMonitorService getMonitorService()
	{
		// Throws NullPointerException when no configuration has been set, and ClassCastException
		// if the registered service is not an IMonitorService.
		return (IMonitorService) reportEngineConfig.getService( "com.obvivio.javaserver.monitor" );
	}
}
