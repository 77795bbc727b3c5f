/*
 * Names the file that a DownloadFile request fetches, with downloadEmbedded as a Boolean that
 * stays null until it is set.
 */
package com.obvivio.schemas.v11;

/**
 * The DownloadFile request.
 */
public class DownloadFile implements java.io.Serializable
{
	private String fileName;
	private Boolean downloadEmbedded;

	public DownloadFile()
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

	public Boolean getDownloadEmbedded()
	{
		return downloadEmbedded;
	}

	public void setDownloadEmbedded(Boolean downloadEmbedded)
	{
		this.downloadEmbedded = downloadEmbedded;
	}
}
