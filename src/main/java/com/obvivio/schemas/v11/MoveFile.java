/*
 * Bean pairing the name of the item to move with its target. Both strings stay null until their
 * setters are called.
 */
package com.obvivio.schemas.v11;

/**
 * Moves or renames a file or folder.
 */
public class MoveFile implements java.io.Serializable
{
	private String name;
	private String target;

	public MoveFile()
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

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}
}
