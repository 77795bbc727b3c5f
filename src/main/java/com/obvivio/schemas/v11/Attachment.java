/*
 * Carries a file's content as a bean: its bytes, their content type and an id naming the
 * attachment. DownloadFileResponse returns a downloaded file's content in this form.
 */
package com.obvivio.schemas.v11;

/**
 * A file content that travels as a message attachment.
 */
public class Attachment implements java.io.Serializable
{
	private String contentId;
	private String contentType;
	private byte[] contentData;

	public Attachment()
	{
	}

	public String getContentId()
	{
		return contentId;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public byte[] getContentData()
	{
		return contentData;
	}

	public void setContentData(byte[] contentData)
	{
		this.contentData = contentData;
	}
}
