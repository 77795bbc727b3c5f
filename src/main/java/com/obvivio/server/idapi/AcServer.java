/*
 * Declares the report-server volume operations: listing, creating and moving folders; uploading,
 * downloading and checking files; and setting the connection. Callers supply connection details,
 * then call operations, which can fail with remote, service or IdapiException errors.
 */
package com.obvivio.server.idapi;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.List;

import javax.xml.rpc.ServiceException;

/**
 * Abstracts Actuate encyclopedia operations we need.
 */
public interface AcServer
{
	public List getSubFolderList(String folderName) throws RemoteException, ServiceException, IdapiException;
	public void createFolder(String folderName) throws RemoteException, ServiceException, IdapiException;
	public void moveFileOrFolder(String old_name, String new_name) throws RemoteException, ServiceException, IdapiException;
	/**
	 * Replaces server, port, volume and credentials. In AcServerImpl this also drops any earlier
	 * login, so the next operation logs in again.
	 */
	public void setConnectInfo(String serverName, int serverPort, String volume, String username, String pwd);
	public void test() throws RemoteException, ServiceException, IdapiException;
	public void uploadFile(String filename, byte[] content, boolean replace_existing, boolean inherit_permissions) throws RemoteException, ServiceException, IdapiException;
	public String getCurrentVolume();
	public boolean fileExists( String fileName) throws RemoteException, ServiceException, IdapiException;
	public InputStream downloadFile( String fileName) throws RemoteException, ServiceException, IdapiException;
}
