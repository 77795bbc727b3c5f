package com.obvivio.schemas.v11;

/**
 * The answer to a Login request: the id of the session.
 */
public class LoginResponse implements java.io.Serializable
{
	private String authId;

	public LoginResponse()
	{
	}

	public String getAuthId()
	{
		return authId;
	}

	public void setAuthId(String authId)
	{
		this.authId = authId;
	}
}
