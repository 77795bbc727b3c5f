package com.obvivio.reportapi.enginemanager;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * The configuration that the engine manager hands to a report engine: the server's configuration
 * properties, its services and, when it runs in a web application, the servlet context. A new
 * configuration has no properties, services or servlet context.
 */
public class ReportEngineConfig
{
	private final Properties configProperties = new Properties();
	private final Map services = new HashMap();
	private ServletContext servletContext = null;

	public ReportEngineConfig()
	{
	}

	public Properties getConfigProperties()
	{
		return configProperties;
	}

	/**
	 * @return the configuration property, or null
	 */
	public String getProperty(String name)
	{
		return configProperties.getProperty(name);
	}

	/**
	 * @return the server service of that name, or null
	 */
	public Object getService(String name)
	{
		return services.get(name);
	}

	public ServletContext getServletContext()
	{
		return servletContext;
	}
}
