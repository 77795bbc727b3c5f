/*
 * Wraps a string array in a bean that createCall maps under the name ArrayOfString.
 */
package com.obvivio.schemas.v11;

/**
 * A list of strings.
 */
public class ArrayOfString implements java.io.Serializable
{
	private String[] string;

	public ArrayOfString()
	{
	}

	public String[] getString()
	{
		return string;
	}

	public void setString(String[] string)
	{
		this.string = string;
	}
}
