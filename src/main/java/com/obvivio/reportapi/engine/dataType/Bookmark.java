/*
 * Value holder for a bookmark: its value, display name, element type and bookmark type. Each is
 * set once in a constructor and returned unchanged by its getter.
 */
package com.obvivio.reportapi.engine.dataType;

import com.obvivio.reportapi.engine.dataType.interfaces.IBookmark;

public class Bookmark implements IBookmark
{
	private String bookmarkValue = null;
	private String displayName = null;
	private String elementType = null;
	private IBookmark.BOOKMARK_TYPE bookmarkType;

	public Bookmark( String bookmark, String name, String type )
	{
		// The three-argument form defaults the bookmark type to CONSTANT.
		this( bookmark, name, type, IBookmark.BOOKMARK_TYPE.CONSTANT );
	}

	public Bookmark( String bookmark, String name, String type,
			IBookmark.BOOKMARK_TYPE bmtype )
	{
		bookmarkValue = bookmark;
		displayName = name;
		elementType = type;
		this.bookmarkType = bmtype;
	}

	public String getBookmark( )
	{
		return bookmarkValue;
	}

	public String getDisplayName( )
	{
		return displayName;
	}

	public String getElementType( )
	{
		return elementType;
	}

	public IBookmark.BOOKMARK_TYPE getBookmarkType( )
	{
		return bookmarkType;
	}
}
