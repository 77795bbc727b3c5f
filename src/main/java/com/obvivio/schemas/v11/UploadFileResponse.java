package com.obvivio.schemas.v11;

/**
 * The answer to an UploadFile request.
 */
public class UploadFileResponse implements java.io.Serializable
{
	public UploadFileResponse()
	{
	}
}
