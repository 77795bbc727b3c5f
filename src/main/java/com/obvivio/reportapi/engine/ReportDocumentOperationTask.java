/*
 * Binds a report file to a task and manages what the task holds on it. setReportFile stores the
 * file, locks it as a transient file and sets the working folder from it. Documents opened for the
 * task are tracked in the task's JREM context through addJREMDocument and removeJREMDocumentRef.
 * destroy releases those document references and unlocks the report file before Task's own
 * teardown.
 */
package com.obvivio.reportapi.engine;

import com.obvivio.repository.file.IInputRepositoryFile;

/**
 * Base class for "Report Document Operation" task implementations.
 * For example, the "Get Report Parameter" task is a "Report Document Operation".
 * 
 * 
 */
public abstract class ReportDocumentOperationTask extends Task
			implements IReportDocumentOperationTask
{
	protected IInputRepositoryFile reportFile = null;
	protected String referencePath = null;

	public ReportDocumentOperationTask( IReportEngine engine, int taskType )
	{
		super( engine, taskType );
	}
	
	public ReportDocumentOperationTask( IReportEngine engine, int taskType, boolean multiThread )
	{
		// Same as the two-argument constructor, but passes the multi-thread flag through to Task.
		super( engine, taskType, multiThread );
	}

	/**
	 * @see com.obvivio.reportapi.engine.IReportDocumentOperationTask#setReportFile(IInputRepositoryFile)
	 */
	public void setReportFile( IInputRepositoryFile file )
	{
		this.reportFile = file;
		lockTransientFile( file );
		setWorkingFolder( file );		
	}
	
	/**
	 * @see com.obvivio.reportapi.engine.IReportDocumentOperationTask#getReportFile()
	 */
	public IInputRepositoryFile getReportFile()
	{
		return reportFile;
	}
	
	/**
	 * @see com.obvivio.reportapi.engine.IReportDocumentOperationTask#setReferencePath(String)
	 */
	public void setReferencePath( String referencePath )
	{
		this.referencePath = referencePath;
	}
	
	/**
	 * @see com.obvivio.reportapi.engine.IReportDocumentOperationTask#getReferencePath()
	 */
	public String getReferencePath()
	{
		return this.referencePath;
	}	
	
	public void addJREMDocument(IJREMReportDocument docRef)
	{
		jremContext.addJREMDocument(docRef);
	}
	
	public void removeJREMDocumentRef(IJREMReportDocument docRef)
	{
		jremContext.removeJREMDocumentRef(docRef);
	}
	
	public void destroy()
	{
		// Releases the document references and the lock taken in setReportFile before handing over
		// to Task's destroy.
		jremContext.destroyDocRefs();
		unlockTransientFile( reportFile );
		super.destroy();
	}		
}
