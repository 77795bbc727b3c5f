package com.obvivio.schemas.v11;

import java.rmi.RemoteException;

/**
 * The SOAP port of the report server: each request type has an operation of the same name.
 */
public interface ActuateSoapPort extends java.rmi.Remote
{
	public LoginResponse login(Login parameters) throws RemoteException;

	public GetFolderItemsResponse getFolderItems(GetFolderItems parameters) throws RemoteException;

	public GetFileDetailsResponse getFileDetails(GetFileDetails parameters) throws RemoteException;

	public DownloadFileResponse downloadFile(DownloadFile parameters) throws RemoteException;

	public AdministrateResponse administrate(Administrate parameters) throws RemoteException;
}
