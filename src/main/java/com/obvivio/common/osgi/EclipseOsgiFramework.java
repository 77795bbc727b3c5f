package com.obvivio.common.osgi;

import com.obvivio.common.localization.LocalizedException;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the OSGi framework of an Eclipse platform directory once per process: the EclipseStarter
 * of the org.eclipse.osgi jar in the platform's plugins folder, which the program's class path
 * holds too, is started with the given configuration and workspace folders.
 */
public class EclipseOsgiFramework
{
	private static final EclipseOsgiFramework s_instance = new EclipseOsgiFramework();

	private boolean m_started;

	private EclipseOsgiFramework()
	{
	}

	public static EclipseOsgiFramework getInstance()
	{
		return s_instance;
	}

	/**
	 * Starts the framework; later calls do nothing.
	 *
	 * @param platform the Eclipse platform directory
	 * @param workingFolder the folder holding the configuration and workspace folders
	 * @param configurationFolderName the configuration folder, relative to the working folder
	 * @param workspaceFolderName the workspace folder, relative to the working folder
	 * @throws LocalizedException if the platform has no OSGi framework or it fails to start
	 */
	public synchronized void startup( String platform, String workingFolder, String configurationFolderName,
			String workspaceFolderName ) throws LocalizedException
	{
		if ( m_started )
			return;

		File[] jars = new File( platform, "plugins" ).listFiles( new FilenameFilter()
		{
			public boolean accept( File dir, String name )
			{
				return name.startsWith( "org.eclipse.osgi_" ) && name.endsWith( ".jar" );
			}
		} );
		if ( jars == null || jars.length == 0 )
			throw new LocalizedException( "osgi.frwk.Error", null, new String[] { "No OSGi framework in " + platform } ); //$NON-NLS-1$

		try
		{
			URL framework = jars[0].toURI().toURL();
			// The framework runs in the program's class space, where its jar and the bundles' are on
			// the class path, so that the program sees the platform its bundles start.
			Class starter = Class.forName( "org.eclipse.core.runtime.adaptor.EclipseStarter" ); //$NON-NLS-1$

			Map<String, String> props = new HashMap<String, String>();
			props.put( "osgi.install.area", new File( platform ).toURI().toString() ); //$NON-NLS-1$
			props.put( "osgi.framework", framework.toString() ); //$NON-NLS-1$
			props.put( "osgi.configuration.area", new File( workingFolder, configurationFolderName ).toURI().toString() ); //$NON-NLS-1$
			props.put( "osgi.instance.area", new File( workingFolder, workspaceFolderName ).toURI().toString() ); //$NON-NLS-1$
			starter.getMethod( "setInitialProperties", Map.class ).invoke( null, props ); //$NON-NLS-1$
			starter.getMethod( "startup", String[].class, Runnable.class ).invoke( null, new String[0], null ); //$NON-NLS-1$
			m_started = true;
		}
		catch ( Exception e )
		{
			throw new LocalizedException( "osgi.frwk.Error", e, new String[] { e.toString() } ); //$NON-NLS-1$
		}
	}
}
