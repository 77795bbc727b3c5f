package com.obvivio.schemas.v11;

/**
 * The answer to an Administrate request.
 */
public class AdministrateResponse implements java.io.Serializable
{
	public AdministrateResponse()
	{
	}
}
