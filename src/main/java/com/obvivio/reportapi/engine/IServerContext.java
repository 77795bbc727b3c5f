package com.obvivio.reportapi.engine;

import com.obvivio.reportapi.enginemanager.ISessionInfo;

/**
 * The server context of a request.
 */
public interface IServerContext {

	public String getUserName( );

	public void setUserName( String user );

	public ISessionInfo getSessionInformation( );
}
