package com.obvivio.data.design;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/** Represents the contents of the ODA directory.
 * 
 * The ODA directory contains ODA drivers, each in its own subdirectory.
 */
public class OdaDrivers 
{
	/** Returns this product's singleton for OdaDrivers. */
	public static OdaDrivers get() {return s_drivers == null ? s_drivers = 
		new OdaDrivers(System.getProperty("oda.home")) : s_drivers; }

	
	/** Returns a driver
	 * 
	 * @param strDriverName The driver name.
	 * @return The named driver. Returns null if there is no such driver.
	 */
	public OdaDriver getDriver(String strDriverName) { 
		// Returns null if no driver has this name. Keys are DriverName values, which OdaDriver
		// requires to match the folder name.
		return (OdaDriver)m_drivers.get(strDriverName); 
	}


	/**
	 * @return An iterator on the ODA driver collection cached by this object.
	 */
	public Iterator iterator() { return m_drivers.values().iterator(); }

	
	/** Refreshes the driver collection.
		
	 * This reads the driver list from the ODA directory.
	 */
	public void refresh() {
		// Without a usable ODA folder, the current collection is left as it is. After construction
		// it is empty.
		if (m_odaFolder == null || !m_odaFolder.exists() || !m_odaFolder.isDirectory())
			return;
		
		// Drivers already loaded are kept so they can be refreshed in place rather than rebuilt,
		// which skips reparsing unchanged configs.
		HashMap previousDrivers = (HashMap)m_drivers.clone();
		m_drivers.clear();
		
		// Only subdirectories are considered drivers. Plain files in the ODA folder are ignored.
		String strFolders[] = m_odaFolder.list(
			new FilenameFilter() { public boolean accept(File dir, String name) { 
				return new File(dir, name).isDirectory(); }});
		if (strFolders == null) {
			m_drivers.putAll(previousDrivers);
			return;
		}
		
		for (int i = 0; i < strFolders.length; i++) {
			try {
				String strDriverName = strFolders[i];
				String strDriverPath = new File(m_odaFolder, strDriverName).getCanonicalPath();
				
				// This lookup by folder name finds the previous driver, because drivers are stored
				// under DriverName, which equals the folder name.
				OdaDriver newDriver = (OdaDriver)previousDrivers.get(strDriverName);
				
				if (newDriver != null)
					newDriver.refresh();
				else
					newDriver = new OdaDriver(strDriverPath);
				
				// A folder whose refresh or construction throws never reaches this line, so that
				// driver is dropped from the collection.
				m_drivers.put(newDriver.getName(), newDriver);
			} catch (Throwable throwable) { 
				// Skip folders that aren't valid driver directories.
			}
		}		
	}
	
	/**
	 * @return True if this collection contains no drivers; returns false otherwise.
	 */
	public boolean isEmpty() { return m_drivers.isEmpty(); }
	
	/**
	 * @return The number of drivers in this collection.
	 */
	public int getSize() { return m_drivers.size(); }
	
	/**
	 * @return The canonical path of the folder underpinning this object. Returns null if this 
	 * object has no usable ODA folder.
	 */
	public String getOdaFolderPath() {
		// Falls back to the absolute path if canonicalization fails. Null means no usable folder.
		String strOdaFolder = null;
		
		if (m_odaFolder != null)
			try {
				strOdaFolder = m_odaFolder.getCanonicalPath();
			} catch (IOException e) {
				strOdaFolder = m_odaFolder.getAbsolutePath();
			}
		
		return strOdaFolder;
	}

	public OdaDrivers(String strOdaFolderPath) throws IllegalArgumentException {
		m_drivers = new HashMap();

		File odaFolder;
		if (strOdaFolderPath != null)
			odaFolder = new File(strOdaFolderPath);
		else
			odaFolder = null;
		
		// A null, missing, unreadable or non-directory path leaves the collection without a folder
		// and empty. No exception is thrown.
		if (odaFolder == null || !odaFolder.exists() || !odaFolder.canRead() || !odaFolder.isDirectory())
			odaFolder = null;
		
		m_odaFolder = odaFolder;
		
		refresh();
	}
	
	private final HashMap m_drivers;
	private final File m_odaFolder;
	
	/**
	 * Created lazily by get() from the oda.home system property. A later change to that property
	 * has no effect.
	 */
	private static OdaDrivers s_drivers = null;
}
