package com.obvivio.schemas.v11;

/**
 * The Administrate request: runs its operations in turn.
 */
public class Administrate implements java.io.Serializable
{
	private AdminOperation[] adminOperation;

	public Administrate()
	{
	}

	public AdminOperation[] getAdminOperation()
	{
		return adminOperation;
	}

	public void setAdminOperation(AdminOperation[] adminOperation)
	{
		this.adminOperation = adminOperation;
	}
}
