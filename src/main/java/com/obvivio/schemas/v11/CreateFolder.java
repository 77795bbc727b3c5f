package com.obvivio.schemas.v11;

/**
 * Creates a folder; with ignoreDup an existing folder is no error.
 */
public class CreateFolder implements java.io.Serializable
{
	private String folderName;
	private Boolean ignoreDup;

	public CreateFolder()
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

	public Boolean getIgnoreDup()
	{
		return ignoreDup;
	}

	public void setIgnoreDup(Boolean ignoreDup)
	{
		this.ignoreDup = ignoreDup;
	}
}
