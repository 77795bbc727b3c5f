/*
 * Bean naming a folder and how to select its items: a FileSearch, a latest-version flag and a
 * string list in resultDef. Each field starts null and is set through its own setter.
 */
package com.obvivio.schemas.v11;

/**
 * The GetFolderItems request: the items of a folder that match the search.
 */
public class GetFolderItems implements java.io.Serializable
{
	private String folderName;
	/**
	 * A Boolean wrapper, so it stays null until set, unlike a primitive flag.
	 */
	private Boolean latestVersionOnly;
	private ArrayOfString resultDef;
	private FileSearch search;

	public GetFolderItems()
	{
	}

	public String getFolderName()
	{
		return folderName;
	}

	public void setFolderName(String folderName)
	{
		this.folderName = folderName;
	}

	public Boolean getLatestVersionOnly()
	{
		return latestVersionOnly;
	}

	public void setLatestVersionOnly(Boolean latestVersionOnly)
	{
		this.latestVersionOnly = latestVersionOnly;
	}

	public ArrayOfString getResultDef()
	{
		return resultDef;
	}

	public void setResultDef(ArrayOfString resultDef)
	{
		this.resultDef = resultDef;
	}

	public FileSearch getSearch()
	{
		return search;
	}

	public void setSearch(FileSearch search)
	{
		this.search = search;
	}
}
