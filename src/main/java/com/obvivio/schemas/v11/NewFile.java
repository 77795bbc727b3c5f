package com.obvivio.schemas.v11;

/**
 * The name of an uploaded file and whether it replaces an existing one.
 */
public class NewFile implements java.io.Serializable
{
	private String name;
	private boolean replaceExisting;

	public NewFile()
	{
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean getReplaceExisting()
	{
		return replaceExisting;
	}

	public void setReplaceExisting(boolean replaceExisting)
	{
		this.replaceExisting = replaceExisting;
	}
}
