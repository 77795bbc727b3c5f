package com.obvivio.reportapi.engine.dataType.interfaces;

public interface IBookmark
{
	/**
	 * Returns the bookmark associated with the element.
	 * 
	 * @return
	 */
	public String getBookmark( );
	/**
	 * Returns the name of the element associated with this bookmark.
	 * @return
	 */
	public String getDisplayName( );
	/**
	 * Returns the type of the element associated with this bookmark.
	 * @return
	 */
	public String getElementType( );	
	/**
	 * Returns the type of this bookmark.
	 * @return
	 */	
	public BOOKMARK_TYPE getBookmarkType( );
	/**
	 * This says whether the bookmark value is a fixed attribute or an expression. Bookmark uses
	 * CONSTANT when no type is given.
	 */
	public static enum BOOKMARK_TYPE 
	{
		/**
		 * add constant attribute.
		 */
		CONSTANT, 
		/**
		 * Add expression attribute.
		 */
		EXPRESSION
	}
}
