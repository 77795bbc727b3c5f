/*
 * Bean assembling an upload from three parts: a NewFile with the name and replace flag, the
 * content Attachment, and a string list in copyFromLatestVersion. Each field is null until set.
 */
package com.obvivio.schemas.v11;

/**
 * The UploadFile request; its content travels as an attachment.
 */
public class UploadFile implements java.io.Serializable
{
	/**
	 * The replaceExisting choice is read through this object.
	 */
	private NewFile newFile;
	private Attachment content;
	private ArrayOfString copyFromLatestVersion;

	public UploadFile()
	{
	}

	public NewFile getNewFile()
	{
		return newFile;
	}

	public void setNewFile(NewFile newFile)
	{
		this.newFile = newFile;
	}

	public Attachment getContent()
	{
		return content;
	}

	public void setContent(Attachment content)
	{
		this.content = content;
	}

	public ArrayOfString getCopyFromLatestVersion()
	{
		return copyFromLatestVersion;
	}

	public void setCopyFromLatestVersion(ArrayOfString copyFromLatestVersion)
	{
		this.copyFromLatestVersion = copyFromLatestVersion;
	}
}
