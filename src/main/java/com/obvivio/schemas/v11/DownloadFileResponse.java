package com.obvivio.schemas.v11;

/**
 * The answer to a DownloadFile request: the file content.
 */
public class DownloadFileResponse implements java.io.Serializable
{
	private Attachment content;

	public DownloadFileResponse()
	{
	}

	public Attachment getContent()
	{
		return content;
	}

	public void setContent(Attachment content)
	{
		this.content = content;
	}
}
