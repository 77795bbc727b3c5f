package com.obvivio.reportapi.enginemanager;

/**
 * The session of the request that a task runs for.
 */
public interface ISessionInfo
{
	public String getVolumeName();

	public String getAuthID();

	public String getSoapRequestId();

	public void setWorkingFolder(String workingFolder);
}
