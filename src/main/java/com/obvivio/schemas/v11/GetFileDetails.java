package com.obvivio.schemas.v11;

/**
 * The GetFileDetails request; it fails for a file that does not exist.
 */
public class GetFileDetails implements java.io.Serializable
{
	private String fileName;

	public GetFileDetails()
	{
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}
}
