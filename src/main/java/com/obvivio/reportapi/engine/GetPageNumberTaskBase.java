/*
 * Stores page properties and a page number result for a subclass, and builds a text summary of the
 * bookmark and object id found in those properties.
 */
package com.obvivio.reportapi.engine;

import java.util.HashMap;

/**
 * defines the base class for all getting page number tasks 
 *  
 */
public abstract class GetPageNumberTaskBase extends ReportDocumentOperationTask 
												implements IGetPageNumber
{
	protected String pageNumber = null;
	protected HashMap properties = null;
	
	public GetPageNumberTaskBase( IReportEngine engine )
	{
		super( engine, 8 );
	}

	public void setPageProperties( HashMap properties )
	{
		this.properties = properties;
	}

	public String getPageNumber( )
	{
		return this.pageNumber;
	}
	
	/**
	 * @return the object presentation of the task 
	 */
	public String dumpTask( )
	{
		// line seperator
		String lineSp = System.getProperty( "line.separator" );
		String bookmark = "";
		String objectId = "";
		
		if( properties != null )
		{
			// Both lookups cast to String, so a non-String value throws ClassCastException; a
			// missing key gives null, which prints as "null" in the summary.
			bookmark = (String)properties.get( "bookMark" );
			objectId = (String)properties.get( "objectId" );
		}
		
		if( reportFile == null )
			return "";

		return ( reportFile.getFileInfo( ) + lineSp + 
				 "bookmark=" + bookmark + lineSp + 
				 "objectId=" + objectId + lineSp +
				 dumpTaskGeneralInfo( ) ); 
	}
}
