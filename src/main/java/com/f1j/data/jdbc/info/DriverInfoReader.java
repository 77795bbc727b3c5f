package com.f1j.data.jdbc.info;

import com.f1j.data.jdbc.Logger;
import com.f1j.xml.Helper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the template information for different drivers.  This information is read from a single XML file.
 */
public class DriverInfoReader
{
	private static final String DRIVER_TEMPLATE_PROPERTY = "com.obvivio.ess.drivertemplatefile";
	private static final String DRIVERS_FILE_NAME = "drivers.xml";
	
	// XML Element and Attribute Names
	// Connection parsing fields
	private static final String ELEMENT_CONNECTION = "driver.template";
	private static final String ELEMENT_PROMPT = "prompt";

	// Connection Elements
	private static final String ATTRIB_CONN_DRIVER = "driver";
	private static final String ATTRIB_CONN_NAME = "name";
	private static final String ATTRIB_CONN_TEMPLATE = "template";
	
	// Prompt Elements
	private static final String ATTRIB_PROMPT_NAME = "name";
	private static final String ATTRIB_PROMPT_PROMPT = "prompt";
	
	// Loggers
	private static final Logger s_logger = new Logger();
	
	// Private data
	private final File m_file;
	
	/**
	 * Creates a new DriverInfoReader that reads the driver templates from the given XML file.
	 * @param filepath Non-null path of an XML file containing the driver templates.
	 */
	public DriverInfoReader(String filepath)
	{
		m_file = new File(filepath);
	}
	
	/**
	 * Creates a new DriverInfoReader that reads the driver templates from the file named by the installation properties.
	 */
	public DriverInfoReader()
	{
		// A relative file name from the property, or the default "drivers.xml", is resolved
		// against the working directory.
		File base = new File(System.getProperty("user.dir"));
		// A relative file is resolved against the user's directory; an absolute one is used as is.
		String path = System.getProperty(DRIVER_TEMPLATE_PROPERTY, DRIVERS_FILE_NAME);
		m_file = new File(path).isAbsolute() ? new File(path) : new File(base, path);
	}
	
	/**
	 * Parses the XML file and returns the driver templates found in it.
	 * @return the driver templates, or an empty array if the file could not be read or parsed.
	 */
	public DriverURLTemplateInfo[] getDriverInfo()
	{
		try
		{
			DocumentBuilder documentBuilder = Helper.getDocumentBuilderFactory().newDocumentBuilder();
			Document document = documentBuilder.parse(m_file);
			Element xml = document.getDocumentElement();
			NodeList connections = xml.getElementsByTagName(ELEMENT_CONNECTION);
			List list = processConnections(connections);
			return (DriverURLTemplateInfo[]) list.toArray(new DriverURLTemplateInfo[list.size()]);
		}
		catch (IOException e)
		{
			s_logger.warning("Could not open the driver template xml file");
		}
		catch (SAXException e)
		{
			s_logger.logException(e);
		}
		catch (ParserConfigurationException e)
		{
			s_logger.logException(e);
		}
		return new DriverURLTemplateInfo[0];
	}
	
	/**
	 * Entries whose parseConnection returns null are skipped, so one bad element does not stop the
	 * others.
	 */
	private List<DriverURLTemplateInfo> processConnections(NodeList list)
	{
		List<DriverURLTemplateInfo> connections = new ArrayList<DriverURLTemplateInfo>();
		int length = list.getLength();
		for (int idx = 0; idx < length; idx++)
		{
			Node node = list.item(idx);

			String nodeName = node.getNodeName();
			// Make sure that we are only looking at connections, not other 
			// stuff that isn't supposed to be in this document.
			if (ELEMENT_CONNECTION.equals(nodeName))
			{
				DriverURLTemplateInfo info = parseConnection(node);
				if (info != null)
					connections.add(info);
			}
		}
		
		return connections;
	}
	
	/**
	 * Returns null when driver, name or template is missing. It also returns null when the
	 * template has no {...} blocks, so a template without parameters is never listed.
	 */
	private DriverURLTemplateInfo parseConnection(Node connection)
	{
		NamedNodeMap nnm = connection.getAttributes();
		// Required. Driver
		Node node = nnm.getNamedItem(ATTRIB_CONN_DRIVER);
		if (node == null)
		{
			s_logger.severe("The '" + ATTRIB_CONN_DRIVER + "' attribute is required for '" + ELEMENT_CONNECTION + "' elements");
			return null;
		}
		String driver = node.getNodeValue();
		
		// Required. Name
		node = nnm.getNamedItem(ATTRIB_CONN_NAME);
		if (node == null)
		{
			s_logger.severe("The '" + ATTRIB_CONN_NAME + "' attribute is required for '" + ELEMENT_CONNECTION + "' elements");
			return null;
		}
		String name = node.getNodeValue();
		
		// Required. Template
		node = nnm.getNamedItem(ATTRIB_CONN_TEMPLATE);
		if (node == null)
		{
			s_logger.severe("The '" + ATTRIB_CONN_TEMPLATE + "' attribute is required for '" + ELEMENT_CONNECTION + "' elements");
			return null;
		}
		String template = node.getNodeValue();
		
		// Get prompts
		DriverParameter[] parameters = DatabaseURLTemplateParser.getDriverParameters(template, getPrompts(connection.getChildNodes()));
		if (parameters != null && parameters.length > 0)
			return new DriverURLTemplateInfo(driver, name, template, parameters);
		
		return null;
	}
	
	/**
	 * Maps each prompt name to its text. Text and other child nodes are ignored. If a name appears
	 * twice, the later prompt wins.
	 */
	private Map<String, String> getPrompts(NodeList prompts)
	{
		Map<String, String> s = new HashMap<String, String>();
		if (prompts != null)
		{
			int length = prompts.getLength();
			for (int idx = 0; idx < length; idx++)
			{
				Node node = prompts.item(idx);

				String nodeName = node.getNodeName();
				// Make sure that we are only looking at prompts, not other 
				// child nodes of the connection.
				if (ELEMENT_PROMPT.equals(nodeName))
				{
					NamedNodeMap nnm = node.getAttributes();

					Node nameNode = nnm.getNamedItem(ATTRIB_PROMPT_NAME);
					Node promptNode = nnm.getNamedItem(ATTRIB_PROMPT_PROMPT);
					if (nameNode == null || promptNode == null)
					{
						s_logger.severe("The '" + ATTRIB_PROMPT_NAME + "' and '" + ATTRIB_PROMPT_PROMPT + "' attributes are required for '" + ELEMENT_PROMPT + "' elements");
						continue;
					}
					String name = nameNode.getNodeValue();
					String prompt = promptNode.getNodeValue();
					s.put(name, prompt);
				}
			}
		}
		return s;
	}
}
