package com.obvivio.data.design;

import com.obvivio.util.Debug;
import com.obvivio.util.FileHelper;
import com.f1j.xml.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/** Represents a driver from the ODA directory.
 * 
 * The ODA directory is a major unit of organization in the ODA framework. It contains the driver's
 * odaconfig.xml file and all dependencies. Typically, each driver lives in its own directory.
 */
public class OdaDriver 
{	
	/** Constructor.
	 * 
	 * @param strOdaFolderPath The new driver's folder. That is, the driver's ODA directory.
	 * @throws IOException If an I/O error occurs.
	 * @throws ParserConfigurationException Passed through.
	 * @throws SAXException Passed though.
	 */
	public OdaDriver(String strOdaFolderPath)
	throws IOException, ParserConfigurationException, SAXException {
		// The folder path must be non-null and non-empty. Otherwise this throws
		// IllegalArgumentException before any file access.
		if (strOdaFolderPath == null || strOdaFolderPath.length() == 0)
			throw new IllegalArgumentException();
		m_driverFolder = new File(strOdaFolderPath);
		m_xPathEvaluator = new XPathEvaluator();
		// The configuration is loaded here, so a missing or malformed odaconfig.xml makes the
		// constructor throw and no driver object is returned.
		refresh();
	}
	
	/** Refresh the driver.
	 * 
	 * This refreshes the driver from its "odaconfig.xml" file.
	 * @throws IOException If an I/O error occurs.
	 * @throws ParserConfigurationException Passed through.
	 * @throws SAXException Passed though.
	 */
	public void refresh()
	throws IOException, ParserConfigurationException, SAXException {
		File configFile = new File(m_driverFolder, "odaconfig.xml");		
		
		// A missing, non-regular, unreadable or zero-length config file is reported as
		// FileNotFoundException carrying its absolute path.
		if (   !configFile.exists() || !configFile.isFile() || !configFile.canRead()
			|| configFile.length() == 0)
			throw new FileNotFoundException(configFile.getAbsolutePath());
		
		// Check whether the underlying file has been modified. This is not quite thread-safe.
		long lastModified = configFile.lastModified();
		long fileSize = configFile.length();
		
		// The file is reparsed only when its timestamp or its size differs from the last
		// successful load. When both match, every field keeps its current value.
		if (   lastModified == m_lConfigLastModified 
			&& fileSize == m_lConfigLastFileSize)
			return;
				
		// clear() resets both stamps to -1, so if parsing below throws, the next refresh cannot
		// match and will reparse.
		clear();

		DocumentBuilder documentBuilder = 
			Helper.getDocumentBuilderFactory().newDocumentBuilder();
		
		org.w3c.dom.Document document = documentBuilder.parse(configFile);		
		m_xPathEvaluator.setContextNode(document.getDocumentElement());
		
		// Runs some quick integrity checks.
		m_name = m_xPathEvaluator.evalStringExpr("DriverName");
		// DriverName must equal the folder's name. OdaDrivers relies on this, because it looks
		// drivers up by folder name but stores them by getName().
		if (!m_name.equals(m_driverFolder.getName()))
			throw new IOException();
		
		
		// The version number is narrowed to float.
		m_odaVersion = (float)m_xPathEvaluator.evalNumberExpr("OdaInterfaceVersion");
		m_designTimeExe = m_xPathEvaluator.evalStringExpr("DesignTimeInterface/Executable");
		m_designTimeExeArgs = m_xPathEvaluator.evalStringExpr("DesignTimeInterface/Arguments");
		m_driverInitEntryPoint = m_xPathEvaluator.evalStringExpr("RunTimeInterface/DriverInitEntryPoint");
		
		// If running IOQueryBuilder.exe, supply the path to the JVM jvm.dll.
		updateCommandLineArgs();
		
		// Connection properties come from the single Connection child element.
		m_conn = new NamedPropertiesContainer(m_xPathEvaluator.evalElementExpr("Connection"));
		
		// Each DataSource is keyed by its name. If two share a name, the later one replaces the
		// earlier one.
		Iterator iterator = m_xPathEvaluator.evalNodeIterator("DataSources/DataSource");
		
		while (iterator.hasNext()) {
			OdaDataSource dataSource = new OdaDataSource(this, (Element)iterator.next());
			m_dataSources.put(dataSource.getName(), dataSource);
		}
		
		// The stamps are recorded only after every step above has succeeded.
		m_lConfigLastModified = lastModified;
		m_lConfigLastFileSize = fileSize;
	}

	/** Returns an iterator on all data sources from this driver.
	 * 
	 * @return An iterator on all data sources from this driver.
	 */
	public Iterator getDataSourceIterator() {
		// refresh() swaps in a new map rather than emptying the old one, so an iterator taken
		// earlier keeps walking the previous set.
		return m_dataSources.values().iterator();
	}
	
	/** Returns a data source's information from this driver.
	 * 
	 * @param dataSourceName The data source's name. 
	 * @return The data source from this driver. Returns null if the named data source does not
	 * exist.
	 */
	public OdaDataSource getDataSource(String dataSourceName) {
		// Returns null when no data source has that name.
		return (OdaDataSource)m_dataSources.get(dataSourceName);
	}
	
	/** The driver's name. */
	public String getName() { return m_name; }
	
	/** The display name of the connection supported by this driver. */
	public String getConnectionDisplayName() {
		return m_conn.getDisplayName();
	}
	
	/**
	 * The name of the Connection element read from the configuration.
	 */
	public String getConnectionName() {
		return m_conn.getName();
	}
	

	/** The DriverInitEntryPoint attribute. */
	public String getDriverInitEntryPoint() {
		return m_driverInitEntryPoint;
	}
	
	/**
	 * 
	 * @return The ODA interface version implemented by this driver.
	 */
	public float getOdaVersion() { return m_odaVersion; }
	
	/** The properties required to connect to this data source.
	 * @return The properties.
	 */ 
	public Properties getConnectionProperties() {return m_conn.getProperties(); }
	
	/**
	 * @return The driver's ODA directory.
	 */
	public File getFolder() { return m_driverFolder; }
	
	/** Invokes this driver's standalone dialog for a given data source and returns the data source 
	 * definition returned from that dialog.
	 * 
	 * @param request The design session request to send to the standalone program.
	 * @return The response returned by the standalone program. Returns null in case of error.
	 */
	public OdaDesignSessionResponse invokeDataSourceBuilder(OdaDesignSessionRequest request) { 
		OdaDesignSessionResponse response = null;
		File requestFile = null;
		File responseFile = null;
		
		try {
			// The request path and the response path are passed to the design-time program as its
			// last two arguments.
			requestFile = FileHelper.createTempFile("oda", ".xml");
			responseFile = FileHelper.createTempFile("oda", ".xml");

			serializeDom(request.toXml(), requestFile);

			resolveDesignTimeExePath();
			
			// The whole command is one string with single spaces between the parts. Executable
			// arguments are inserted only when non-empty. For example, the executable x.exe with
			// no arguments gives "x.exe <request> <response>".
			String[] command = new String[] {
				getSuitablePathForCmdLineExecution(m_designTimeExe)
				+ (m_designTimeExeArgs.length() == 0 ? "" : ' ' + m_designTimeExeArgs)  
				+ ' ' + getSuitablePathForCmdLineExecution(getPath(requestFile))
				+ ' ' + getSuitablePathForCmdLineExecution(getPath(responseFile))
			};
			
			// The driver folder is the working directory, so relative paths used by the program
			// resolve against it.
			Process process = Runtime.getRuntime().exec(command[0], null, m_driverFolder);
			
			// Make sure the input stream does not block.
			Thread outputReader = startReader(process.getInputStream());
			// Standard output and standard error are each drained on their own thread, so the
			// child cannot stall on a full pipe.
			Thread errorReader = startReader(process.getErrorStream());
			
			// The code waits for the process to exit, then for both readers, before it looks at
			// the response file.
			process.waitFor();
			
			outputReader.join();
			errorReader.join();

			// A response is built only from an existing, non-empty file. The process exit code is
			// not consulted.
			if (responseFile.exists() && responseFile.length() > 0) {
				 response = new OdaDesignSessionResponse(request.getDataStreamDefinition() == null ? null
				 		: request.getDataStreamDefinition().getDataSource(), responseFile);
			}
		} catch (Throwable throwable) {
			// Any failure, including one inside the response parsing, yields null and is logged.
			response = null;
			Debug.logException(throwable);
		} finally {
			// Setting the system property oda.debug to true keeps both temporary files for
			// inspection.
			if (!Boolean.getBoolean("oda.debug")) {
				if (requestFile != null)
					requestFile.delete();
				if (responseFile != null)
					responseFile.delete();
			}
		}
		
		return response;
	}
	
	/**
	 * This applies only when the executable is exactly "bin/IOQueryBuilder.exe". The jvm.dll path
	 * is resolved against this JVM's working directory, not the driver folder. Because the
	 * arguments are reread from XML on every reparse, -vm is not appended twice.
	 */
	private void updateCommandLineArgs() {
		if ("bin/IOQueryBuilder.exe".equals(m_designTimeExe)) {
			File executable = new File("jre" + File.separator + "bin" + File.separator + "client" + File.separator + "jvm.dll");
						
			if (executable.exists()) {
				String strPrefix = m_designTimeExeArgs != null && m_designTimeExeArgs.length() != 0 ? " " : "";
				
				// Note the space before the "-vm".
				String strVm = strPrefix + "-vm \"" + executable.getAbsolutePath() + "\"";
				m_designTimeExeArgs += strVm;
			}
		}
	}
	
	// If m_designTimeExe has no parent in it, then assume that it is local to the driver directory.
	private void resolveDesignTimeExePath() {
		// Only an executable string with no path-list separator is resolved against the driver
		// folder. The field is replaced only if that file exists, and the replacement is its
		// canonical path.
		if (m_designTimeExe.indexOf(File.pathSeparatorChar) == -1) {
			File designTimeExe = new File(m_driverFolder, m_designTimeExe);
			
			if (designTimeExe.exists())
				m_designTimeExe = getPath(designTimeExe);
		}
	}
	
	private void serializeDom(org.w3c.dom.Document document, File serializationTarget)
	throws TransformerException, IOException {
		// Create the DOM serializer.
		Transformer transformer = Helper.getTransformerFactory().newTransformer();
		
		// Serialize from the document's element.
		DOMSource domSource = new DOMSource(document.getDocumentElement());
	
		// The root element is written to the target file in its entirety, replacing any earlier
		// content.
		OutputStream outStream = new FileOutputStream(serializationTarget);
		try {
			transformer.transform(domSource, new StreamResult(outStream));
			
			outStream.flush();
		} finally {
			outStream.close();
		}
	
	}
	
	/**
	 * The stream is read line by line and discarded until end of stream. Read and close errors are
	 * ignored, so the thread always finishes once the stream ends.
	 */
	private Thread startReader(final InputStream in) {
		Thread inputReader = new Thread(new Runnable() {
			public void run() {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				
				try {				
					while (reader.readLine() != null) 
						;
				} catch (IOException e) {
					;
				}
				
				try {
					in.close();
				} catch (IOException e) {
					;
				}
			}
		});

		inputReader.start();

		return inputReader;
	}
	
	// Returns the canonical path of the passed file; if that for some reason fails, it returns the
	// absolute path.
	private static String getPath(File file) {
		String strPath = null;
		
		try {
			strPath = file.getCanonicalPath();
		} catch (IOException e) {
			strPath = file.getAbsolutePath();
		}
		
		return strPath ;
	}
	
	// If the path passed contains a space, it's enclosed in quotations. Otherwise, the path is 
	// returned unmolested.
	private static String getSuitablePathForCmdLineExecution(String strPath) {
		// Only a plain space triggers quoting. For example, a b.xml becomes "a b.xml", while
		// ab.xml is returned as is.
		return strPath.indexOf(' ') == -1 ? strPath : '\"' + strPath + '\"';
	}
		
	private void clear() {
		// Set all the members to reasonable, blank initial values.
		m_name = null;
		// A -1 stamp never equals a real file length, so the next refresh after clear() always
		// reparses.
		m_lConfigLastModified = m_lConfigLastFileSize = (long)-1;
		m_odaVersion = -1.0f;
		m_designTimeExe = m_designTimeExeArgs = null;
		m_conn = null;
		// A new map is used rather than clearing the old one, so iterators already handed out are
		// unaffected.
		m_dataSources = new HashMap();
	}

	private String m_name;
	private float m_odaVersion;
	private String m_designTimeExe, m_designTimeExeArgs, m_driverInitEntryPoint;
	private NamedPropertiesContainer m_conn;
	private Map m_dataSources;
	
	// These keep track of the file's modification state. They're used to avoid rereading an
	// unchanged configuration.
	private long m_lConfigLastModified, m_lConfigLastFileSize;
	private final File m_driverFolder;
	private final XPathEvaluator m_xPathEvaluator;
}
