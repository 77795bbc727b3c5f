/*
 * Builds Axis calls that send the report server's requests as literal, document-style SOAP
 * messages. createCall registers a bean serializer and deserializer for each class in BEANS, and
 * an enum mapping for FileField, each named by NAMESPACE plus its simple class name.
 * getActuateSoapPort wraps a server address in a SoapBinding, and all of that binding's operations
 * go through invoke. invoke takes a fresh call from createCall for every request, names the
 * operation after the request class and reads the answer as the type named after the response
 * class.
 */
package com.obvivio.schemas.v11;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.encoding.ser.EnumDeserializerFactory;
import org.apache.axis.encoding.ser.EnumSerializerFactory;
import org.apache.axis.utils.JavaUtils;

/**
 * The Axis service of the report server. Its calls know the types of the schema, which travel in
 * document style under the namespace NAMESPACE, each named as its class.
 */
public class ActuateAPILocator extends org.apache.axis.client.Service
{
	/**
	 * Every QName below pairs this namespace with a simple class name, so a Login request travels
	 * as the element Login in this namespace.
	 */
	public static final String NAMESPACE = "http://schemas.obvivio.com/actuate11";

	/**
	 * createCall maps each class here as a bean; FileField is left out because it is an enum and
	 * gets an enum mapping of its own.
	 */
	private static final Class[] BEANS = {
		AdminOperation.class, Administrate.class, AdministrateResponse.class, ArrayOfFile.class,
		ArrayOfString.class, Attachment.class, CreateFolder.class, DownloadFile.class,
		DownloadFileResponse.class, File.class, FileCondition.class, FileSearch.class,
		GetFileDetails.class, GetFileDetailsResponse.class, GetFolderItems.class,
		GetFolderItemsResponse.class, Login.class, LoginResponse.class, MoveFile.class,
		NewFile.class, UploadFile.class, UploadFileResponse.class };

	public ActuateAPILocator()
	{
	}

	/**
	 * Creates a literal call that serializes the schema's types.
	 */
	public Call createCall() throws ServiceException
	{
		// The cast reaches Axis's own Call, which has the registerTypeMapping method that the
		// standard javax.xml.rpc.Call lacks.
		org.apache.axis.client.Call call = (org.apache.axis.client.Call) super.createCall();
		// The messages are literal, so the types are mapped for the literal encoding.
		call.setEncodingStyle(null);
		for (int i = 0; i < BEANS.length; i++)
		{
			// For example, com.obvivio.schemas.v11.Login is mapped under the QName NAMESPACE plus
			// Login.
			QName qname = new QName(NAMESPACE, shortName(BEANS[i]));
			call.registerTypeMapping(BEANS[i], qname,
				new BeanSerializerFactory(BEANS[i], qname),
				new BeanDeserializerFactory(BEANS[i], qname));
		}
		QName fieldName = new QName(NAMESPACE, "FileField");
		call.registerTypeMapping(FileField.class, fieldName,
			new EnumSerializerFactory(FileField.class, fieldName),
			new EnumDeserializerFactory(FileField.class, fieldName));
		return call;
	}

	/**
	 * @param portAddress the address of the server
	 * @return the port whose operations are sent to that address
	 */
	public ActuateSoapPort getActuateSoapPort(URL portAddress) throws ServiceException
	{
		// Each call builds a new binding, which holds only the address and takes its calls from
		// this locator.
		return new SoapBinding(portAddress);
	}

	private static String shortName(Class c)
	{
		String name = c.getName();
		// The name is cut after the last dot, so com.obvivio.schemas.v11.GetFileDetails gives
		// GetFileDetails; a name with no dot gives index -1 and is kept whole.
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * Sends each operation as a call of this service.
	 */
	private class SoapBinding implements ActuateSoapPort
	{
		private final URL address;

		private SoapBinding(URL address)
		{
			this.address = address;
		}

		/**
		 * Sends one request and returns its answer as responseClass, or null when the call gives
		 * no answer.
		 */
		private Object invoke(Object request, Class responseClass) throws RemoteException
		{
			org.apache.axis.client.Call call;
			try
			{
				call = (org.apache.axis.client.Call) createCall();
			}
			catch (ServiceException e)
			{
				// AxisFault is a RemoteException, so a failed createCall still fits the port's
				// throws clause.
				throw AxisFault.makeFault(e);
			}
			call.setTargetEndpointAddress(address);
			// The operation is named after the request class, so a DownloadFile request calls the
			// operation DownloadFile.
			String operation = shortName(request.getClass());
			QName operationName = new QName(NAMESPACE, operation);
			// The request is the single IN parameter, named and typed by the operation QName,
			// which in document style makes it the body element.
			call.addParameter(operationName, operationName, request.getClass(), ParameterMode.IN);
			// The answer is read as the type named after responseClass, such as
			// DownloadFileResponse, through the mapping that createCall registered.
			call.setReturnType(new QName(NAMESPACE, shortName(responseClass)), responseClass);
			call.setUseSOAPAction(true);
			call.setSOAPActionURI("");
			call.setEncodingStyle(null);
			// With no multi-refs and no xsi:type attributes, the body stays plain literal XML and
			// each object is written inline.
			call.setProperty("sendMultiRefs", Boolean.FALSE);
			call.setProperty("sendXsiTypes", Boolean.FALSE);
			call.setOperationStyle("document");
			call.setOperationName(operationName);

			// An exception object that comes back as the result is rethrown here, so callers see
			// it as the failure.
			Object response = call.invoke(new Object[] { request });
			if (response instanceof RemoteException)
				throw (RemoteException) response;
			// A result of another class is converted by JavaUtils to responseClass, so the cast in
			// each operation holds.
			if (response != null && !responseClass.isInstance(response))
				response = JavaUtils.convert(response, responseClass);
			return response;
		}

		public LoginResponse login(Login parameters) throws RemoteException
		{
			return (LoginResponse) invoke(parameters, LoginResponse.class);
		}

		public GetFolderItemsResponse getFolderItems(GetFolderItems parameters) throws RemoteException
		{
			return (GetFolderItemsResponse) invoke(parameters, GetFolderItemsResponse.class);
		}

		public GetFileDetailsResponse getFileDetails(GetFileDetails parameters) throws RemoteException
		{
			return (GetFileDetailsResponse) invoke(parameters, GetFileDetailsResponse.class);
		}

		public DownloadFileResponse downloadFile(DownloadFile parameters) throws RemoteException
		{
			return (DownloadFileResponse) invoke(parameters, DownloadFileResponse.class);
		}

		public AdministrateResponse administrate(Administrate parameters) throws RemoteException
		{
			return (AdministrateResponse) invoke(parameters, AdministrateResponse.class);
		}
	}
}
