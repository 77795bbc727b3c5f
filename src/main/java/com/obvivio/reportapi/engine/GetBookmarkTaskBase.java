/*
 * Keeps the report design and the chosen bookmark source for a subclass that fills the bookmarks
 * list, and reports how many bookmarks the list holds.
 */
package com.obvivio.reportapi.engine;

import com.obvivio.reportapi.engine.dataType.interfaces.IBookmark;

import java.util.ArrayList;
import java.util.List;

/**
 * this class is the base of getting bookmark from report design 
 *  
 */
public abstract class GetBookmarkTaskBase 
							extends ReportDocumentOperationTask 
							implements IGetBookmarkTask
{
	protected Object reportDesign = null;
	protected int bookmarkSource = -1;
	protected List<IBookmark> bookmarks = new ArrayList<IBookmark>( );
	
	public GetBookmarkTaskBase( IReportEngine engine )
	{
		super( engine, 18 );
	}
	
	public void setReportDesign( Object reportDesign )
	{
		this.reportDesign = reportDesign;
	}
	
	public String dumpTask( )
	{
		// line seperator
		String lineSp = System.getProperty( "line.separator" );
		return bookmarks.size( ) + " bookmarks has been retrieved";
	}
	
	public void setBookmarkSourceType( int bookmarkSource )
	{
		// Only 1 is kept as given; any other value, for example 5 or -1, becomes 0. Before this
		// call the field is -1.
		if( bookmarkSource == 1 )
			this.bookmarkSource = 1;
		else
			// default is design bookmark
			this.bookmarkSource = 0;
	}
	
	public List<IBookmark> getBookmarkList( )
	{
		return this.bookmarks;
	}
}
