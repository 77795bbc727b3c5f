/*
 * Prepares a working folder and starts the embedded OSGi framework. startOsgi takes the platform
 * from findServerOSGiPlatform or the Eclipse directory, picks an unused folder through
 * createUniqueFolderName, creates the configuration and workspace subfolders named after its
 * argument, copies the bundled config.ini there and passes everything to EclipseOsgiFramework.
 */
package com.obvivio.data.oda3;

import com.obvivio.common.localization.LocalizedException;
import com.obvivio.common.osgi.EclipseOsgiFramework;
import com.obvivio.common.util.FileUtil;
import com.obvivio.util.Debug;
import com.obvivio.util.FileHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Is responsible for starting osgi
 */
class OsgiStarter {

    void startOsgi(String essDefaultRBName) throws LocalizedException {

		// Find the server OSGi platform directory
		String osgiPlatform = findServerOSGiPlatform( );
		// Fall back to the Eclipse directory if no server platform is found.
		if (osgiPlatform == null) {
		    osgiPlatform = EclipseRuntime.getEclipseDirectory( ).getAbsolutePath( );
		}
		Logger.getDefaultLogger().info("OsgiPlaform : " + osgiPlatform); //$NON-NLS-1$
		// Get the temporary directory to use as the base directory for the OSGi
		// working folder.
		File baseTempDir = FileHelper.getTempDirectory( );
		// Without a usable temp directory, a .f1j folder under the user's home is created and
		// used.
		if (baseTempDir == null || !baseTempDir.exists( )) {
			baseTempDir = new File(System.getProperty("user.home") + File.separator + ".f1j"); //$NON-NLS-1$ //$NON-NLS-2$
			baseTempDir.mkdirs();
		}
		
	    String osgiWorkingFolder = createUniqueFolderName( baseTempDir, "ess_osgi" );  //$NON-NLS-1$
	    Logger.getDefaultLogger().info("OsgiWorkingFolder : " + osgiWorkingFolder); //$NON-NLS-1$
	    // Remove leftovers from the working folder
		OsgiStarter.cleanOSGiWorkingFolder(essDefaultRBName, osgiWorkingFolder);
		File folder = new File(osgiWorkingFolder);
		folder.mkdirs();
		folder.deleteOnExit();
	
		String configurationFolderName = "configuration." + essDefaultRBName; //$NON-NLS-1$
		String workspaceFolderName = "workspace." + essDefaultRBName; //$NON-NLS-1$
	
		File configurationFolder = new File(osgiWorkingFolder, configurationFolderName);
		configurationFolder.mkdirs();
		configurationFolder.deleteOnExit();
	
		File workspaceFolder = new File(osgiWorkingFolder, workspaceFolderName);
		workspaceFolder.mkdirs();
		workspaceFolder.deleteOnExit();
	
		File configIniFile = new File(configurationFolder, "config.ini"); //$NON-NLS-1$
	
		InputStream inStream = null;
		try {
			inStream = getClass().getClassLoader().getResourceAsStream("com/obvivio/data/oda3/essodaconfig.ini"); //$NON-NLS-1$
		    FileHelper.copy(inStream, configIniFile);
		} catch (IOException e) {
		    throw new LocalizedException("osgi.frwk.Error", e, new String[] { e.getLocalizedMessage( ) }); //$NON-NLS-1$
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
				    // A failed close is only logged, so it does not abort startup once the copy
				    // has succeeded.
				    Debug.logException( e );
				}
			}
		}
		// Deletion on exit runs in reverse order of registration, so config.ini goes before its
		// folder and the subfolders go before the working folder.
		configIniFile.deleteOnExit();
		
	    EclipseOsgiFramework.getInstance().startup( osgiPlatform, osgiWorkingFolder, configurationFolderName, workspaceFolderName );
    }
    
    
	/**
	 * Removes old OSGi working folders.
	 */
	static void cleanOSGiWorkingFolder(String prefixName, String workingDir) {
		// list() returns null when workingDir is not an existing, readable directory, and then
		// nothing is removed.
		File file = new File(workingDir);
		String[] entries = file.list();
		if (entries == null) {
			return;
	    } else {
			for (String entryName : entries) {
				// Any entry whose name contains prefixName is deleted, e.g. configuration.X and
				// workspace.X for prefix X.
				if (entryName.indexOf(prefixName) >= 0) {
					File tempFile = new File(file, entryName);
					if (tempFile.isFile()) {
						tempFile.delete();
					} else {
						FileUtil.removeDirectory(tempFile);
						tempFile.delete();
					}
		    	}
			}
			// This only succeeds if the directory is now empty, since File.delete does not remove
			// a directory that still has contents.
			file.delete();
	    }
	}
	
    /**
     * Example: if ess_osgi and ess_osgi_0 exist, the loop finds ess_osgi_1 free and returns its
     * absolute path.
     */
    private String createUniqueFolderName( File baseDir, String baseName ) {
		File file = new File(baseDir, baseName );
		if ( !file.exists( )) {
	    	return file.getAbsolutePath( );
		}
		File f;
		int i = 0;
		while ( true ) {
			f = new File(baseDir, baseName + '_' + (i++));
			if ( !f.exists( )) {
		    	return f.getAbsolutePath( );
			}
		}
    }

	/**
	 * Returns null when the property is unset or names a missing path, which makes startOsgi fall
	 * back to the Eclipse directory.
	 */
	private String findServerOSGiPlatform( ) {
		final String AC_BIRT_ENGINE_ROOT = "ac.birt.engine.root"; //$NON-NLS-1$
		String property = System.getProperty(AC_BIRT_ENGINE_ROOT);
		if (property != null) {
		    File file = new File(property);
		    if (file.exists( )) {
		    	return file.getAbsolutePath( );
		    }
		}
		return null;
	}

}
