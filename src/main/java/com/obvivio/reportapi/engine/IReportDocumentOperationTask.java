package com.obvivio.reportapi.engine;

import com.obvivio.repository.file.IInputRepositoryFile;

/**
 * A task that works on a report document.
 */
public interface IReportDocumentOperationTask extends ITask
{
	/**
	 * Sets the report document the task works on.
	 */
	public void setReportFile( IInputRepositoryFile file );
}
