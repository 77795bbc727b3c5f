package com.obvivio.reportapi.engine;

/**
 * A report document shared by tasks; it is released when the last task removes its reference.
 */
public interface IJREMReportDocument
{
	/**
	 * @param taskID the task that no longer uses the document
	 */
	public void removeRef( int taskID );
}
