package com.obvivio.reportapi.engine;

/**
 * defines the base class for all getting page count implementation 
 *  
 */
public abstract class GetPageCountBase extends ReportDocumentOperationTask
								   implements IGetPageCount
{
	/**
	 * Both fields keep these starting values, 0 and true, until they are assigned.
	 */
	protected long pageCount = 0;
	protected boolean reportCompleted = true;
	
    /**
     * Constructor
     * @param engine the engine instance 
     */
	public GetPageCountBase( IReportEngine engine )
	{
        super( engine, 8 );
	}

	public long getPageCount( )
	{
		return pageCount;
	}
	
	/**
	 * @return the object presentation of the task 
	 */
	public String dumpTask( )
	{
		// line seperator
		String lineSp = System.getProperty( "line.separator" );
		
		// With no report file the dump is empty.
		if( reportFile == null )
			return "";

		return ( reportFile.getFileInfo( ) + lineSp + dumpTaskGeneralInfo( ) ); 
	}

	public boolean getReportCompleted( )
	{
		return this.reportCompleted;
	}
}
