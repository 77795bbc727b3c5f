package com.obvivio.reportapi.engine;

import com.obvivio.reportapi.enginemanager.ISessionInfo;
import com.obvivio.reportapi.enginemanager.IVolumeManager;
import com.obvivio.transientstore.IWorkspace;

import java.util.List;

/**
 * Holds the server context of a request: volume, user, authentication id,
 * workspace, volume manager, session information and job status.
 */
public class ServerContext implements IServerContext {
	

	/**
	 * Every field starts null; the no-arg constructor relies on the setters to fill them in.
	 */
	protected String volume = null;
	protected String user = null;
	protected String authId = null;
	protected IWorkspace workspace = null;
	protected String userAgentString = null;
	protected String headline = null;
	protected String versionName = null;
	protected StringBuffer jobStatus = null;
	protected IVolumeManager volumeManager = null;
	protected ISessionInfo sessionInfo = null;

	public ServerContext(String volume, String user, IWorkspace workspace,
			String authId, IVolumeManager volumeManager, ISessionInfo sessionInfo) {
		this.volume = volume;
		this.user = user;
		this.workspace = workspace;
		this.authId = authId;
		this.volumeManager = volumeManager;
		this.sessionInfo = sessionInfo;
	}
	
	public ServerContext()
	{		
	}

	/**
	 * Returns the authentication id.
	 * 
	 * @return String
	 */
	public String getAuthenticationId() {
		return authId;
	}

	/**
	 * Returns the server's working directory.
	 * 
	 * @return String
	 */
	public String getServerWorkingDirectory() {
		// Throws NullPointerException if no workspace has been set.
		return this.workspace.getPhysicalPath();
	}

	/**
	 * Returns a user agent string from the client request
	 * 
	 * @return a user agent string from the client request
	 */
	public String getUserAgentString() {
		return this.userAgentString;
	}

	/**
	 * Returns a list of security roles (as strings) that the current user has
	 * been assigned.
	 * 
	 * @return List of security roles
	 */
	public List<String> getUserRoles() {
		// Queries the volume manager on every call with the current user and session, so the
		// volume manager must be set.
		return this.volumeManager.getUserRoles(user, sessionInfo);
	}

	/**
	 * Returns the volume name to be used in this call.
	 * 
	 * @return String
	 */
	public String getVolumeName() {
		return this.volume;
	}
	
	/**
	 * Returns the version to be used for this call.
	 * 
	 * @return String
	 */
	public String getVersionName() {
		return this.versionName;
	}

	/**
	 * Returns a string representation of the status information of a job
	 * returned
	 * by this call.
	 * 
	 * @return String
	 */
	public String getJobStatus() {
		// Returns null, not an empty string, until something has been appended.
		if ( this.jobStatus != null )
		{
			return this.jobStatus.toString( );
		}
		else
		{
			return null;
		}
	}
	
	public String getHeadline() {		
		return this.headline;
	}

	public void setHeadline(String value) {
		this.headline = value;
	}
	
	public void setVersionName(String value)
	{
		this.versionName = value;
	}
	
	public void appendToJobStatus(String message)
	{
		// The buffer is created on the first append. Messages are joined with no separator, so
		// callers must add their own spacing or line breaks.
		if (this.jobStatus == null)
			this.jobStatus = new StringBuffer(); 
		this.jobStatus.append(message); 
	}

	/**
	 * 
	 * @param uAgentStr
	 */
	public void setUserAgentString(String uAgentStr) {
		this.userAgentString = uAgentStr;
	}
	
	@Override
	public String getUserName( )
	{
		return this.user;
	}
	
	@Override
	public void setUserName(String user) {
		// Changes the user that later getUserRoles calls query.
		this.user = user;
	}
	
	public IVolumeManager getVolumeManager( )
	{
		return volumeManager;
	}
	
	public void setVolumeManager( IVolumeManager volumeManager )
	{
		this.volumeManager = volumeManager;
	}
	
	@Override
	public ISessionInfo getSessionInformation( )
	{
		return sessionInfo;
	}
	
	public void setSessionInformation( ISessionInfo sessionInfo )
	{
		this.sessionInfo = sessionInfo;
	}

	public void setVolumeName(String volumeName) {
		this.volume = volumeName;
	}

	public void setAuthenticationId(String authenticationId) {
		this.authId = authenticationId;
	}

	public void setWorkspace(IWorkspace workspace) {
		this.workspace = workspace;
	}

	public IWorkspace getWorkspace() {
		return workspace;
	}
}
