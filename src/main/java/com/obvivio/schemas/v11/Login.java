/*
 * Bean holding the user, password and domain strings of a Login request. Each stays null until its
 * setter is called, and each getter returns the stored reference unchanged.
 */
package com.obvivio.schemas.v11;

/**
 * The Login request; the domain is the volume.
 */
public class Login implements java.io.Serializable
{
	private String user;
	private String password;
	private String domain;

	public Login()
	{
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}
}
