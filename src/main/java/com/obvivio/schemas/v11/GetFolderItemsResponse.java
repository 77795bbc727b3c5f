/*
 * Bean carrying the items of a GetFolderItems answer as one ArrayOfFile; itemList stays null until
 * setItemList is called.
 */
package com.obvivio.schemas.v11;

/**
 * The answer to a GetFolderItems request.
 */
public class GetFolderItemsResponse implements java.io.Serializable
{
	private ArrayOfFile itemList;

	public GetFolderItemsResponse()
	{
	}

	public ArrayOfFile getItemList()
	{
		return itemList;
	}

	public void setItemList(ArrayOfFile itemList)
	{
		this.itemList = itemList;
	}
}
