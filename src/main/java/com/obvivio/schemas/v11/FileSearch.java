/*
 * Bean holding the condition and fetch direction of a folder search; GetFolderItems carries one as
 * its search.
 */
package com.obvivio.schemas.v11;

/**
 * The search that selects the files of a folder.
 */
public class FileSearch implements java.io.Serializable
{
	private FileCondition condition;
	/**
	 * A Boolean rather than a boolean, so it stays null until setFetchDirection is called.
	 */
	private Boolean fetchDirection;

	public FileSearch()
	{
	}

	public FileCondition getCondition()
	{
		return condition;
	}

	public void setCondition(FileCondition condition)
	{
		this.condition = condition;
	}

	public Boolean getFetchDirection()
	{
		return fetchDirection;
	}

	public void setFetchDirection(Boolean fetchDirection)
	{
		this.fetchDirection = fetchDirection;
	}
}
