/*
 * Holds the settings for viewing a report document, such as design, metadata filter, parameters,
 * output format, page or page range, and viewing and printer options. It also manages where the
 * rendered output goes: a caller's OutputStream or a repository output file. The setters only
 * store values for later use, and the logic sits in the lifecycle hooks. postTask may re-evaluate
 * the output file's logical path and rename it through the engine's volume manager, which replaces
 * outputFile. destroy then records the size of that file and closes the stream if the task owns
 * it, before handing off to the superclass.
 */
package com.obvivio.reportapi.engine;

import com.obvivio.common.util.ExceptionUtil;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.repository.RepositoryException;
import com.obvivio.repository.file.IOutputRepositoryFile;
import com.obvivio.repository.file.RepositoryFileException;
import com.obvivio.transientstore.TransientManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Base abstract class for the View Report Task.
 * 
 */
public abstract class ViewReportTaskBase extends ReportDocumentOperationTask
		implements
			IViewReportTask
{
	/**
	 * Static, so one value is shared by every instance; setMinDuration is static while
	 * getMinDuration reads it per instance.
	 */
	private static long minDuration = 0;

	protected Object reportDesign = null;
	protected Object metaDataFilter = null;
	protected ArrayList parameters = null;
	protected String outputFormat = null;
	protected String pageId = null;
	protected String pageRange = null;
	protected Map viewProperties = null;
	/**
	 * Created eagerly and returned as is by getOutputProperties, so changes a caller makes to the
	 * returned map are seen by the task.
	 */
	protected Map<String, Object> outputProperties = new HashMap<String, Object>( );

	// Required parameters to view a report
	protected OutputStream output = null;
	protected ReportViewHandle handle = null;
	protected String connectionHandle = null;
	protected IOutputRepositoryFile outputFile = null;
	protected com.obvivio.reportapi.engine.ReportJobInfo jobInfo = null;
	/**
	 * When true, destroy flushes and closes output; when false, the stream is left open for
	 * whoever supplied it.
	 */
	protected boolean ownOutputStream = false;

	protected Map<String, Object> printerOptions = null;
	protected String printerName = null;
	
	protected boolean isAsynchronousJob = false;
	
    /** gadget attached to this task */
    protected String gadget = null;
    
	public ViewReportTaskBase( IReportEngine reportEngine )
	{
		// Passes task type code 2 to the superclass; the second constructor does the same and also
		// forwards the client-task flag.
		super( reportEngine, 2 );
	}
	
	public ViewReportTaskBase( IReportEngine reportEngine, boolean isClientTask )
	{
		super( reportEngine, 2, isClientTask );
	}	

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.reportapi.engine.Task#setReportDesign(java.lang.Object)
	 */
	public void setReportDesign( Object design )
	{
		reportDesign = design;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.reportapi.engine.ITask#setMetaDataFilter(java.lang.Object
	 * )
	 */
	public void setMetaDataFilter( Object filter )
	{
		metaDataFilter = filter;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obvivio.reportapi.engine.IViewReportTask#getReportJobInfo()
	 */
	public ReportJobInfo getReportJobInfo( )
	{
		return jobInfo;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.reportapi.engine.Task#setReportJobInfo(com.obvivio.
	 * reportapi.engine.ReportJobInfo)
	 */
	public void setReportJobInfo( com.obvivio.reportapi.engine.ReportJobInfo jobInfo )
	{
		this.jobInfo = jobInfo;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.reportapi.engine.Task#setReportViewHandle(com.obvivio.
	 * reportapi.engine.ReportViewHandle)
	 */
	public void setReportViewHandle( ReportViewHandle handle )
	{
		this.handle = handle;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obvivio.reportapi.engine.IViewReportTask#setOutputFile(com.obvivio
	 * .repository.file.IOutputRepositoryFile)
	 */
	public void setOutputFile( IOutputRepositoryFile outputFile )
	{
		this.outputFile = outputFile;
	}
	
	public IOutputRepositoryFile getOutputFile()
	{
	    return outputFile;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.reportapi.engine.IViewReportTask#setParameters(java.util
	 * .List)
	 */
	public void setParameters( List paramList )
	{
		if ( paramList != null )
		{
			// Copies the list so later changes to the caller's list do not affect this task; a
			// null argument leaves any earlier parameters in place.
			parameters = new ArrayList( paramList );
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.reportapi.engine.IViewReportTask#setOutputFormat(java.
	 * lang.String)
	 */
	public void setOutputFormat( String format )
	{
		outputFormat = format;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.reportapi.engine.IViewReportTask#setPage(java.lang.String
	 * )
	 */
	public void setPage( String page )
	{
		pageId = page;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obvivio.reportapi.engine.IViewReportTask#setPageRange(java.lang.String
	 * )
	 */
	public void setPageRange( String pageRange )
	{
		this.pageRange = pageRange;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.reportapi.engine.IViewReportTask#setViewingProperties()
	 */
	public void setViewingProperties( Map viewingProperties )
	{
		this.viewProperties = viewingProperties;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obvivio.reportapi.engine.IViewReportTask#setOutputStream(java.io.
	 * OutputStream)
	 */
	public void setOutputStream( OutputStream output )
	{
		// Defaults to not owning the stream, so destroy will not close it.
		setOutputStream( output, false );
	}

	public void setOutputStream( OutputStream output, boolean isOwner )
	{
		this.output = output;
		ownOutputStream = isOwner;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obvivio.reportapi.engine.IViewReportTask#getReportViewHandle()
	 */
	public ReportViewHandle getReportViewHandle( )
	{
		return handle;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obvivio.reportapi.engine.IViewReportTask#getOutputProperties()
	 */
	public Map<String, Object> getOutputProperties( )
	{
		return outputProperties;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.reportapi.engine.IViewReportTask#getConnectionHandle()
	 */
	public String getConnectionHandle( )
	{
		return connectionHandle;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.reportapi.engine.Task#setConnectionHandle(java.lang.
	 * String)
	 */
	public void setConnectionHandle( String connHandle )
	{
		connectionHandle = connHandle;
	}

	public static final void setMinDuration( long duration )
	{
		minDuration = duration;
	}

	public long getMinDuration( )
	{
		return minDuration;
	}

	public void setPrinterName( String printerName )
	{
		this.printerName = printerName;
	}
	
	public String getPrinterName()
	{
	    return printerName;
	}

	public void setPrinterOptions( Map<String, Object> printerOptions )
	{
		this.printerOptions = printerOptions;
	}
	
	public Map<String, Object> getPrinterOptions()
	{
	    return printerOptions;
	}	

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.reportapi.engine.ReportDocumentTask#destroy()
	 */
	public void destroy( )
	{
		// Persistent file count for intermediate file
		if ( outputFile != null )
		{
			String physicalPath = null;
			try
			{
				// If the path can't be resolved, the failure is only logged, physicalPath stays
				// null and persistentCount keeps its previous value.
				physicalPath = outputFile.getPhysicalFilePath( );
			}
			catch ( RepositoryFileException re )
			{
				logger.log( Level.WARNING, "Can't get physical path : "
						+ re.getLocalizedMessage( ), re );
			}
			if ( physicalPath != null )
			{
				File outputFilePtr = new File( physicalPath );
				if ( outputFilePtr.exists( ) )
				{
					// The inherited persistentCount takes the file's size in bytes; a missing file
					// leaves it unchanged.
					persistentCount = outputFilePtr.length( );
				}
			}
		}
		if ( output != null )
		{
			if ( ownOutputStream )
			{
				try
				{
					// Nested so that close runs even when flush throws. An IOException from either
					// is logged and not rethrown, so super.destroy still runs.
					try
					{
						output.flush( );
					}
					finally
					{
						output.close( );
					}
				}
				catch ( IOException e )
				{
					logger.severe( ExceptionUtil.encapsulatedExceptionString( e ) );
				}
			}
		}
		super.destroy( );
	}

	public String dumpTask( )
	{
		String lineSep = System.getProperty( "line.separator" );
		// Without a report file the dump is empty; otherwise it has one item per line, joined with
		// the platform line separator.
		if ( reportFile == null )
			return "";
		else
		{
			// A null outputFormat or pageId prints as empty text, while a null pageRange prints as
			// the word null.
			String log = reportFile.getFileInfo( ) + lineSep
					+ dumpTaskGeneralInfo( ) + lineSep + "outputFormat:"
					+ ( outputFormat == null ? "" : outputFormat ) + lineSep
					+ "pageId=" + ( pageId == null ? "" : pageId ) + lineSep
					+ "pageRange:" + pageRange + lineSep
					+ "parameter:" + dumpListData( parameters ) + lineSep
					+ "viewProperties:" + dumpMapData( viewProperties )
					+ lineSep;
			return log;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.reportapi.engine.ReportDocumentTask#postTask()
	 */
	public void postTask( ) throws JREMException
	{
		if ( outputFile != null )
		{
			// Transient outputs are left as they are; only other files go through name evaluation
			// and rename.
			if ( !TransientManager.isTransientFile( outputFile.getLogicalPath( ) ) )
			{
				// Get the correct name if needed and rename
				String oldLogicalPath = outputFile.getLogicalPath( );
				JremUtil.evaluateRepositoryFile( outputFile, locale );
				// evaluateRepositoryFile may change the logical path held by outputFile. Comparing
				// it with the saved path detects that: a differing name triggers a rename, and an
				// unchanged one skips it.
				if ( !outputFile.getLogicalPath( ).equals( oldLogicalPath ) )
				{
					try
					{
						// Without a volume manager nothing is renamed, even though the logical
						// path has changed.
						if ( reportEngine.getVolumeManager( ) != null )
						{
							// Flush the output stream before rename
							if ( output != null )
							{
								try
								{
									// A failed flush is only logged, and the rename still goes
									// ahead.
									output.flush( );
								}
								catch ( IOException e )
								{
									logger.severe( ExceptionUtil.encapsulatedExceptionString( e ) );
								}
							}
							// OutputFile will be a new IOutputRepositoryFile
							// after renaming
							outputFile = reportEngine.getVolumeManager( )
									.renameRepositoryFile( outputFile,
											outputFile.getLogicalPath( ), this );
						}
					}
					catch ( RepositoryException e )
					{
						// Repository failures surface as a JREMException with code 17026, which
						// keeps the original exception as its cause and uses the task locale.
						throw new JREMException(
								17026,
								e.getLocalizedMessage( ), e, locale );
					}
				}
			}
		}
	}
	
	/**
	 * Sets if the task is used as an asynchronous job
	 * 
	 */
	public void setIsAsynchronousJob( boolean asynchronousJob )
	{
		isAsynchronousJob = asynchronousJob;
		
		// Only true clears the expiration time, setting it to -1; passing false keeps whatever
		// expiration was set before.
		if ( isAsynchronousJob )
		{
		    // reset the execution expiration time
		    setTaskExecExpirationTime( -1 );
		}
	}
	
	/**
	 * Return if the task is an asynchronous report job
	 * @return
	 */
	public boolean getIsAsynchronousJob()
	{
	    return isAsynchronousJob;
	}	
	
	/**
	 * Return if the PLS is enabled. Always returns false.
	 * 
	 */	
	public boolean isPLSEnabled()
	{
	    return false;
	}
}
