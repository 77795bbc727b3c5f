package com.obvivio.schemas.v11;

/**
 * The answer to a GetFileDetails request.
 */
public class GetFileDetailsResponse implements java.io.Serializable
{
	public GetFileDetailsResponse()
	{
	}
}
