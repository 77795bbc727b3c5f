/*
 * Base for the task that returns a report design, passing its fixed type code to the
 * document-operation task; getReportViewHandle returns designRunnable, which nothing here assigns,
 * and dumpTask yields an empty string until a report file is set.
 */
package com.obvivio.reportapi.engine;

/**
 * Base class for "Get Report Design" task implementations.
 * 
 * 
 */
public abstract class GetReportDesignTaskBase extends ReportDocumentOperationTask
									implements IGetReportDesignTask
{
	protected Object designRunnable = null;
	
	public GetReportDesignTaskBase( IReportEngine engine )
	{
		super( engine, 11 );
	}

	public Object getReportViewHandle()
	{
		return designRunnable;
	}
	
	public String dumpTask()
	{
		String endl = System.getProperty("line.separator");		
		
		return this.reportFile == null ? "" : ( this.reportFile.getFileInfo() 
								+ endl + this.dumpTaskGeneralInfo() );		
	}	
}
