/*
 * Carries out the AcServer operations as SOAP calls through Apache Axis. A ServerSession holds the
 * connection details, the generated port proxy and a locator that keeps the auth id. Each remote
 * operation first calls login(), which logs in only when no auth id is set: it builds the port
 * from host and port, then stores the returned id. setConnectInfo clears that id and the proxy, so
 * the next call logs in again. Uploads skip the generated proxy and build a raw Axis Call, so the
 * bytes can travel as a MIME attachment.
 */
package com.obvivio.server.idapi.impl;

import com.obvivio.schemas.v11.ActuateSoapPort;
import com.obvivio.schemas.v11.AdminOperation;
import com.obvivio.schemas.v11.Administrate;
import com.obvivio.schemas.v11.ArrayOfString;
import com.obvivio.schemas.v11.Attachment;
import com.obvivio.schemas.v11.CreateFolder;
import com.obvivio.schemas.v11.DownloadFile;
import com.obvivio.schemas.v11.File;
import com.obvivio.schemas.v11.FileCondition;
import com.obvivio.schemas.v11.FileField;
import com.obvivio.schemas.v11.FileSearch;
import com.obvivio.schemas.v11.GetFileDetails;
import com.obvivio.schemas.v11.GetFolderItems;
import com.obvivio.schemas.v11.Login;
import com.obvivio.schemas.v11.LoginResponse;
import com.obvivio.schemas.v11.MoveFile;
import com.obvivio.schemas.v11.NewFile;
import com.obvivio.schemas.v11.UploadFile;
import com.obvivio.schemas.v11.UploadFileResponse;
import com.obvivio.server.idapi.AcServer;
import com.obvivio.server.idapi.ByteArrayDataSource;
import com.obvivio.server.idapi.IdapiException;
import com.obvivio.server.idapi.Resources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.client.Call;
import org.apache.axis.utils.JavaUtils;
import org.w3c.dom.Element;

public class AcServerImpl implements AcServer
{	
	/**
	 * Only stores the settings. No network traffic happens until the first operation logs in.
	 */
	public AcServerImpl(String serverName, int serverPort, String volume, String username, String pwd)
	{
		m_session = new ServerSession(serverName, serverPort, volume, username, pwd);
	}
	
	public List getSubFolderList(String folderName) throws RemoteException, ServiceException, IdapiException
	{
		login();
		// Get the folder list
		ArrayOfString resultDef = newArrayOfString(new String[] { "FileType", "Name", "ID" });
		// Asks only for latest versions, and the result definition limits each returned item to
		// its type, name and ID.
		GetFolderItems folderItemOps = new GetFolderItems();
		folderItemOps.setFolderName(folderName);
		folderItemOps.setLatestVersionOnly(Boolean.TRUE);
		folderItemOps.setResultDef(resultDef);

		// Fill in the search parameters so it grabs all the folders
		FileSearch search = new FileSearch();
		FileCondition condition = new FileCondition();
		// Matching FileType against "Directory" keeps only subfolders, so plain files in the
		// folder are left out of the result.
		condition.setField(FileField.FileType);
		condition.setMatch("Directory");
		search.setCondition(condition);
		search.setFetchDirection(Boolean.TRUE);
		folderItemOps.setSearch(search);

		// Get the list of subfolders
		File[] files = m_session.proxy.getFolderItems(folderItemOps).getItemList().getFile();
		
		// A null file array counts as no subfolders, which gives an empty list instead of an
		// exception.
		int count = (files != null) ? files.length : 0;
		// The list holds only the bare names from the response, not IDs or full paths.
		List retVal = new ArrayList(count);
		for(int ii = 0; ii < count; ++ii)
			retVal.add(files[ii].getName());

		return retVal;
	}

	public void createFolder(String folderName) throws RemoteException, ServiceException, IdapiException
	{
		login();
		CreateFolder createFolder = new CreateFolder();
		createFolder.setFolderName(folderName);
		// With IgnoreDup set, the request asks the server to accept a folder name that already
		// exists.
		createFolder.setIgnoreDup(Boolean.TRUE);
		AdminOperation operation = new AdminOperation();
		operation.setCreateFolder(createFolder);
		runAdminOperation(operation);
	}
	
	public void moveFileOrFolder(String old_name, String new_name) throws RemoteException, ServiceException, IdapiException
	{
		login();
		MoveFile moveFile = new MoveFile();
		moveFile.setName(old_name);
		// The same MoveFile request serves both files and folders. The target is the new name the
		// server applies to old_name.
		moveFile.setTarget(new_name);
		AdminOperation operation = new AdminOperation();
		operation.setMoveFile(moveFile);
		runAdminOperation(operation);
	}


	/**
	 * Only logs in. If the session is already authenticated, nothing is sent. Otherwise bad
	 * credentials or an unreachable server surface as the exceptions mapped in login.
	 */
	public void test() throws RemoteException, ServiceException, IdapiException
	{
		login();
	}
	
	public void uploadFile(String filename, byte[] content, boolean replace_existing, boolean inherit_permissions)
		throws 
			RemoteException, 
			ServiceException,
			IdapiException
	{	
		login();
		// Set up the upload file data structure
		NewFile newFile = new NewFile();
		newFile.setName(filename);
		// When replace_existing is false, an existing file of that name is not requested to be
		// overwritten.
		newFile.setReplaceExisting(replace_existing);

		// The bytes are wrapped as an octet-stream data source. Its fixed name from
		// ByteArrayDataSource.getName becomes the content id.
		DataHandler dataHandler = new DataHandler(
			new ByteArrayDataSource(content, "application/octet-stream"));
		Attachment attachment = new Attachment();
		attachment.setContentId(dataHandler.getName());
		attachment.setContentType("application/octet-stream");

		UploadFile uploadFile = new UploadFile();
		uploadFile.setNewFile(newFile);
		// When inherit_permissions is set, the next step asks the server to copy description,
		// archive rules and permissions from the file's latest existing version.
		uploadFile.setContent(attachment);

		// Set up the copy properties list
		if (inherit_permissions)
			uploadFile.setCopyFromLatestVersion(newArrayOfString(new String[] { "Description", "ArchiveRules", "Permissions" }));

		AttachmentPart attachPart = new AttachmentPart();
		attachPart.setDataHandler(dataHandler);
		// The attachment part uses the same content id as the Attachment element in the request
		// body, which is how the body refers to the MIME part.
		attachPart.setContentId(dataHandler.getName());
		attachPart.setContentType("application/octet-stream");
		
		// Upload the file
		uploadFile(uploadFile, attachPart);
	}
	
	
	protected UploadFileResponse uploadFile( UploadFile parameters, AttachmentPart attachmentPart )
		throws java.rmi.RemoteException, ServiceException
	{
		// Needs an earlier login. The session's locator gives the call its endpoint and its
		// AuthId, Locale and TargetVolume headers, and createCall throws IllegalStateException
		// while the proxy is null.
		Call call = createCall(); 

		QName objectNameService = new QName("http://schemas.obvivio.com/actuate11", "UploadFile");
		QName objectName = new QName("http://schemas.obvivio.com/actuate11", "UploadFile");
		// The request body is a single UploadFile element in the service namespace, sent as an
		// input parameter.
		call.addParameter(objectNameService, objectName, UploadFile.class, ParameterMode.IN);

		objectNameService = new QName("http://schemas.obvivio.com/actuate11", "UploadFileResponse");
		call.setReturnType(objectNameService);

		// These settings produce a document-style message: empty SOAPAction, no encoding style, no
		// multi-ref elements and no xsi type attributes.
		call.setUseSOAPAction(true);
		call.setSOAPActionURI("");
		call.setEncodingStyle(null);
		call.setProperty("sendMultiRefs", Boolean.FALSE);
		call.setProperty("sendXsiTypes", Boolean.FALSE);
		call.setOperationStyle("document");

		QName operationName = new QName("http://schemas.obvivio.com/actuate11", "UploadFile"); 
		call.setOperationName(operationName);

		call.addAttachmentPart(attachmentPart);

		Object resp = call.invoke(new Object[]{ parameters });

		//If the binding returns faults as exceptions, we want
		//to unwrap them (the exceptions) so we can preserve it.
		if (resp instanceof RemoteException)
			throw (RemoteException)resp;
		else
		{
			// If the deserialized response is not already an UploadFileResponse, the cast fails
			// and JavaUtils.convert tries to coerce it to that type.
			try
			{
				return (UploadFileResponse)resp;
			}
			catch( Exception e )
			{
				return (UploadFileResponse)JavaUtils.convert(resp, UploadFileResponse.class);
			}
		}
	}
	
	/**
	 * Passes straight to the session, which clears the auth id and proxy, so the next operation
	 * logs in with the new details.
	 */
	public void setConnectInfo(String serverName, int serverPort, String volume,  String username, String pwd)
	{
		m_session.setConnectInfo(serverName, serverPort, volume, username, pwd);
	}
	
	public String getCurrentVolume()
	{
		// Returns the stored volume name. The server is not asked.
		return m_session.getVolume();
	}
	

	public boolean fileExists( String fileName) throws RemoteException, ServiceException, IdapiException
	{
		login();
		GetFileDetails details = new GetFileDetails();
		details.setFileName(fileName);
		try
		{
			// Returns true as soon as the details call completes without a fault.
			m_session.proxy.getFileDetails(details);
		}
		catch( AxisFault axisFault)
		{
			// A fault counts as "not found" only when its details hold an ErrorCode element whose
			// text is 3072. Any other fault is rethrown unchanged.
			Element[] detailsEls = axisFault.getFaultDetails();
		    for( int i=0; i < detailsEls.length; i++ )
		    {
		    	Element detailEl = detailsEls[i];
		    	if( detailEl.getLocalName().equals("ErrorCode"))
		    	{
		    		String errorCode = detailEl.getFirstChild().getNodeValue();
		    		if( errorCode.equals("3072")) // File not found
		    			return false;
		    	}
		    }
		    throw axisFault;
		}
		return true;
	}
	
	public InputStream downloadFile( String fileName) throws RemoteException, ServiceException, IdapiException
	{
		login();
		DownloadFile downloadFileParms = new DownloadFile();
		downloadFileParms.setDownloadEmbedded(Boolean.TRUE);
		downloadFileParms.setFileName(fileName);
		// The content arrives as a byte array in the response, so the whole file sits in memory
		// before the stream wraps it.
		byte[] contentData = m_session.proxy.downloadFile( downloadFileParms).getContent().getContentData();
		
		return new ByteArrayInputStream(contentData);
	}
	
	/**
	 * Keeps the per-connection state shared by every operation of the enclosing object: settings,
	 * port proxy and the locator holding the auth id.
	 */
	protected class ServerSession
	{
		
		/**
		 * Leaves serverName null, so login ends in IllegalStateException from establishSoapPort
		 * until setConnectInfo supplies a host.
		 */
		ServerSession()
		{
			this(null, -1, null, null, null);		}
		
		ServerSession(String serverName, int serverPort, String volume, String username, String pwd)
		{
			setConnectInfo(serverName, serverPort, volume, username, pwd);
		}
		
		boolean isAuthenticated()
		{
			return m_api.isAuthenticated();
		}
		
		public void setConnectInfo(String serverName, int serverPort, String volume, String username, String pwd)
		{
			this.serverName = serverName;
			this.port = serverPort;
			this.volume = volume;
			this.username = username;
			this.pwd = pwd;
			// Clearing the auth id makes isAuthenticated false, which forces a fresh login. The
			// volume goes to the locator, which sends it as the TargetVolume header.
			m_api.setAuthId(null);
			m_api.setTargetVolume(this.volume);
			// With a null proxy, createCall throws until the next login rebuilds the port.
			this.proxy = null;
		}
		
		protected void establishSoapPort() throws ServiceException
		{
			try
			{
				if( serverName == null )
					throw new IllegalStateException();
				URL serverUrl = new URL("http", serverName,port, "");
				// The locator also remembers this URL, and createCall later uses it as the raw
				// call's endpoint.
				proxy = m_api.getActuateSoapPort(serverUrl);
			}
			catch( MalformedURLException badUrle)
			{
				throw new ServiceException(badUrle);
			}
		}
		
		public Call createCall() throws ServiceException
		{
			if( proxy == null)
				throw new IllegalStateException();
			return (Call)this.m_api.createCall();
		}
		
		public void login() throws ServiceException, RemoteException, IdapiException
		{
			if( !isAuthenticated() )
			{
				// The port is rebuilt before each login attempt, so settings changed since the
				// last login take effect.
				establishSoapPort();
				Login login = new Login();
				login.setUser(this.username);
				login.setPassword(this.pwd);
				// The volume name is sent as the login domain.
				login.setDomain(this.volume);
				try
				{
					LoginResponse response = proxy.login(login);
					// Storing the auth id marks the session authenticated. From then on createCall
					// adds it as the AuthId header.
					m_api.setAuthId(response.getAuthId());
				}
				catch( RemoteException re)
				{
					// throwBetterException always throws, so a failed login never stores an auth
					// id and the next operation tries again.
					throwBetterException(re);
				}
			}
		}
		public String getVolume()
		{
			return volume;
		}
		/**
		 * Turns a login fault into a readable IdapiException where it can. A RemoteException that
		 * is not an AxisFault, or a fault matching no known case, is rethrown unchanged.
		 */
		private void throwBetterException(RemoteException re) throws RemoteException, IdapiException
		{
			if( !( re instanceof AxisFault ) ) throw re;
		    AxisFault axisFault = (AxisFault) re;
		    // A fault whose detail is an IOException is reported as a connection failure to
		    // serverName and port, e.g. "rs1" and "8000".
		    if( axisFault.detail != null && ( axisFault.detail instanceof IOException) )
		    	throw new IdapiException( Resources.rscAppServerConnectionTestFailedReportServer, serverName, Integer.toString(port));
		    // Map known server error codes to readable messages.
		    Element[] detailsEls = axisFault.getFaultDetails();
		    for( int i=0; i < detailsEls.length; i++ )
		    {
		    	Element detailEl = detailsEls[i];
		    	if( detailEl.getLocalName().equals("ErrorCode"))
		    	{
		    		// The ErrorCode text is parsed as a decimal number and compared with the two
		    		// codes below.
		    		long errorCode = Long.parseLong(detailEl.getChildNodes().item(0).getNodeValue(),10);
		    		if(errorCode==BAD_VOLUME_NAME)
		    		{
		    			throw new IdapiException( Resources.rscAppServerConnectionTestFailedVolume, volume, serverName);
		    		}
		    		if( errorCode==BAD_AUTH_INFO)
		    		{
		    			throw new IdapiException( Resources.rscAppServerConnectionTestFailedAuth, username);
		    		}
		    	}
		    }
		    throw re;
		}
		
	    /**
	     * Null until establishSoapPort runs; setConnectInfo sets it back to null.
	     */
	    ActuateSoapPort proxy;
		String serverName;
		int port;
		String volume;
		String username;
		String pwd;
		/**
		 * Holds the auth id, target volume, locale and endpoint that every raw call takes its
		 * headers from.
		 */
		protected ActuateAPILocatorEx m_api = new ActuateAPILocatorEx();
		
		/**
		 * Server ErrorCode values that throwBetterException maps to the volume and the
		 * username/password messages.
		 */
		private static final int BAD_VOLUME_NAME = 8007;
		private static final int BAD_AUTH_INFO 	 = 3009;
	}
	
	protected void login() throws ServiceException, RemoteException, IdapiException
	{
		m_session.login();
	}
	protected Call createCall() throws ServiceException
	{
		return m_session.createCall();
	}

	private static ArrayOfString newArrayOfString(String[] items)
	{
		ArrayOfString arrOfStr = new ArrayOfString();
		arrOfStr.setString(items);
		return arrOfStr;
	}
	
	/**
	 * Wraps one operation in a one-element Administrate request and sends it through the generated
	 * proxy. Callers log in first, and faults pass up without mapping.
	 */
	protected void runAdminOperation(AdminOperation adminOperation) throws RemoteException
	{
		Administrate administrate = new Administrate();
		administrate.setAdminOperation(new AdminOperation[] { adminOperation });
		m_session.proxy.administrate(administrate);
	}
	
	protected ServerSession m_session;
}
