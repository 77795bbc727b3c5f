/*
 * Stand-in for the report server that the deployment tool talks to (com.obvivio.server.idapi):
 * the real server is not rebuilt. It answers the SOAP requests the client sends (Login,
 * GetFolderItems, GetFileDetails, DownloadFile, UploadFile and Administrate with CreateFolder and
 * MoveFile) on a folder of this machine, which stands for the volume. Any user name signs in.
 *
 * Run: java standin.reportserver.ReportServer PORT FOLDER, then point the server profile at
 * localhost and PORT.
 */
package standin.reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Iterator;
import java.util.UUID;

import javax.xml.soap.AttachmentPart;

import org.apache.axis.Message;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ReportServer implements HttpHandler
{
	private static final String NS = "http://schemas.obvivio.com/actuate11";
	private static final String FILE_NOT_FOUND = "3072";
	private static final String BAD_AUTH_INFO = "3009";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	private final File volume;
	private HttpServer server;

	public ReportServer(File volume)
	{
		this.volume = volume;
	}

	/**
	 * Starts serving on the port of this machine; port 0 takes a free one.
	 * 
	 * @return the port
	 */
	public int start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		int port = new ReportServer(new File(args[1])).start(Integer.parseInt(args[0]));
		System.out.println("Report server stand-in on port " + port);
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String answer;
		int status = 200;
		try
		{
			Message request = new Message(exchange.getRequestBody(), false,
				exchange.getRequestHeaders().getFirst("Content-Type"), null);
			Element body = request.getSOAPEnvelope().getFirstBody().getAsDOM();
			answer = answer(body, request);
		}
		catch (Fault f)
		{
			status = 500;
			answer = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(f.getMessage())
				+ "</faultstring><detail><ErrorCode>" + f.code + "</ErrorCode></detail></soapenv:Fault>";
		}
		catch (Exception e)
		{
			status = 500;
			answer = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(String.valueOf(e))
				+ "</faultstring></soapenv:Fault>";
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv="
			+ "\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + answer
			+ "</soapenv:Body></soapenv:Envelope>").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static class Fault extends Exception
	{
		final String code;

		Fault(String code, String message)
		{
			super(message);
			this.code = code;
		}
	}

	private String answer(Element request, Message message) throws Exception
	{
		String operation = request.getLocalName();
		if (operation.equals("Login"))
		{
			if (text(request, "user").length() == 0)
				throw new Fault(BAD_AUTH_INFO, "No user name");
			return response("LoginResponse", "<authId>" + UUID.randomUUID() + "</authId>");
		}
		if (operation.equals("GetFolderItems"))
		{
			File folder = existing(text(request, "folderName"));
			boolean foldersOnly = "Directory".equals(text(child(child(request, "search"), "condition"), "match"));
			StringBuffer items = new StringBuffer();
			File[] files = folder.listFiles();
			for (int i = 0; files != null && i < files.length; i++)
			{
				if (!foldersOnly || files[i].isDirectory())
					items.append("<file><name>" + escape(files[i].getName()) + "</name></file>");
			}
			return response("GetFolderItemsResponse", "<itemList>" + items + "</itemList>");
		}
		if (operation.equals("GetFileDetails"))
		{
			existing(text(request, "fileName"));
			return response("GetFileDetailsResponse", "");
		}
		if (operation.equals("DownloadFile"))
		{
			byte[] content = Files.readAllBytes(existing(text(request, "fileName")).toPath());
			return response("DownloadFileResponse", "<content><contentData>"
				+ Base64.getEncoder().encodeToString(content) + "</contentData></content>");
		}
		if (operation.equals("UploadFile"))
		{
			Element newFile = child(request, "newFile");
			File file = file(text(newFile, "name"));
			if (file.exists() && !"true".equals(text(newFile, "replaceExisting")))
				throw new Fault("3073", "File exists: " + file.getName());
			Iterator attachments = message.getAttachments();
			if (!attachments.hasNext())
				throw new Fault("3074", "No content");
			InputStream in = ((AttachmentPart) attachments.next()).getDataHandler().getInputStream();
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
			}
			finally
			{
				out.close();
				in.close();
			}
			return response("UploadFileResponse", "");
		}
		if (operation.equals("Administrate"))
		{
			// The operations come as the items of the adminOperation array.
			Element operations = child(request, "adminOperation");
			for (Node n = (operations == null) ? null : operations.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (!(n instanceof Element))
					continue;
				Element createFolder = child((Element) n, "createFolder");
				Element moveFile = child((Element) n, "moveFile");
				if (createFolder != null)
				{
					File folder = file(text(createFolder, "folderName"));
					if (folder.exists() && !"true".equals(text(createFolder, "ignoreDup")))
						throw new Fault("3073", "Folder exists: " + folder.getName());
					folder.mkdirs();
				}
				if (moveFile != null)
				{
					File from = existing(text(moveFile, "name"));
					if (!from.renameTo(file(text(moveFile, "target"))))
						throw new Fault("3075", "Can't move " + from.getName());
				}
			}
			return response("AdministrateResponse", "");
		}
		throw new Fault("3000", "Unknown operation " + operation);
	}

	private static String response(String name, String content)
	{
		return "<ns:" + name + " xmlns:ns=\"" + NS + "\">" + content + "</ns:" + name + ">";
	}

	/**
	 * A path of the volume; "/" is its root.
	 */
	private File file(String path) throws Fault
	{
		File file = new File(volume, path);
		try
		{
			if (!file.getCanonicalPath().startsWith(volume.getCanonicalPath()))
				throw new Fault(FILE_NOT_FOUND, "Outside the volume: " + path);
		}
		catch (IOException e)
		{
			throw new Fault(FILE_NOT_FOUND, path);
		}
		return file;
	}

	private File existing(String path) throws Fault
	{
		File file = file(path);
		if (!file.exists())
			throw new Fault(FILE_NOT_FOUND, "File not found: " + path);
		return file;
	}

	/**
	 * The child element of that name; one sent as nil (xsi:nil="true") counts as absent.
	 */
	private static Element child(Element parent, String name)
	{
		for (Node n = (parent == null) ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && name.equals(n.getLocalName())
				&& !"true".equals(((Element) n).getAttributeNS(XSI, "nil")))
				return (Element) n;
		}
		return null;
	}

	private static String text(Element parent, String name)
	{
		Element e = child(parent, name);
		return (e == null) ? "" : e.getTextContent().trim();
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
