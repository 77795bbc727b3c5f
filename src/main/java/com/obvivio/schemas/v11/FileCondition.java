package com.obvivio.schemas.v11;

/**
 * A condition on a field of the files searched.
 */
public class FileCondition implements java.io.Serializable
{
	private FileField field;
	private String match;

	public FileCondition()
	{
	}

	public FileField getField()
	{
		return field;
	}

	public void setField(FileField field)
	{
		this.field = field;
	}

	public String getMatch()
	{
		return match;
	}

	public void setMatch(String match)
	{
		this.match = match;
	}
}
