package com.obvivio.schemas.v11;

/**
 * A file or folder of a volume.
 */
public class File implements java.io.Serializable
{
	private String name;

	public File()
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
}
