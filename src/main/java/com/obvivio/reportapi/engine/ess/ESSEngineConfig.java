/*
 * Loads engine settings from essconfig.xml in the engine root and exposes them through getters.
 * The file is read through the servlet context when one exists and from the file system otherwise.
 * Each field starts at its default and is overwritten only by a matching child element of the
 * document root, so a missing or unreadable file leaves every default in place. The constructor
 * catches any exception from reading and only logs it, so construction itself does not fail and
 * settings parsed before the error are kept.
 */
package com.obvivio.reportapi.engine.ess;

import com.f1j.util.F1Exception;
import com.f1j.util.dircache.GreedyDualStar;
import com.f1j.xml.XMLBase;
import com.f1j.xml.dom.Node;
import com.f1j.xml.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;

final class ESSEngineConfig extends XMLBase 
{

	private static final Logger logger = new Logger( );

	private static final String	kConfigFile = "essconfig.xml";
	private static final String kViewCacheSize = "ViewCacheSize";
	private static final String kViewCacheReplacementPolicy = "ViewCacheReplacementPolicy";
	private static final String kHeadless = "Headless";
	private static final String kFontPaths = "font-paths";
	private static final String kConnectionsOverrideFileLocation = "ConnectionsOverrideFileLocation";

	/**
	 * Used when the file omits the element, and also passed to getIntegerCheckRange as its
	 * fallback.
	 */
	private static final int kDefaultViewCacheSize = 5000; // 5000 MB = 5 GB
	private static final String kDefaultViewCacheReplacementPolicy = GreedyDualStar.class.getName();

	private static final boolean kDefaultHeadless = false;

	private int m_viewCacheSize = kDefaultViewCacheSize;
	private boolean m_headless = kDefaultHeadless;
	private String m_viewCacheReplacementPolicyClass = kDefaultViewCacheReplacementPolicy;
	private final Properties m_viewCacheReplacementPolicyProperties
	= new Properties( );
	/**
	 * Returned directly by getFontPaths, as the policy properties are by their getter, so changes
	 * made through them alter this configuration.
	 */
	private ArrayList m_fontPaths = new ArrayList( );
	
	/** Undefined if null */
	private String m_connectionsOverrideFileLocation;
	
	ESSEngineConfig( ESSReportEngine engine )
	{

		try {
			String engine_root = engine.getEngineRoot();
			readESSConfig( engine.getServletContext(), engine_root );
		} catch( Exception e ) {
			logger.throwing( e );
		}

	}

	public List getFontPaths( )
	{
		return m_fontPaths;
	}

	public String getViewCacheReplacementPolicyClass( )
	{
		return m_viewCacheReplacementPolicyClass;
	}

	public Properties getViewCacheReplacementPolicyProperties( )
	{
		return m_viewCacheReplacementPolicyProperties;
	}

	public int getViewCacheSize( )
	{
		return m_viewCacheSize;
	}

	public boolean isHeadless( )
	{
		return m_headless;
	}

	public String getConnectionsOverrideFileLocation( )
	{
		return m_connectionsOverrideFileLocation;
	}

	private void readESSConfig( ServletContext servletContext, String engineRootDir ) throws F1Exception
	{
		String configPath = kConfigFile;
		if( engineRootDir != null ) {
			// For example, an engine root of /opt/engine gives /opt/engine/essconfig.xml; with no
			// root, the bare file name is used.
			configPath = engineRootDir + File.separatorChar + configPath;
		}
		InputStream is = null;
		try {
			// Without a servlet context the path is opened as a plain file. Any failure to open is
			// logged and leaves is null, so every default stays.
			if( servletContext == null ) {
				is = new FileInputStream( configPath );
			} else {
				is = servletContext.getResourceAsStream( configPath );
			}
		} catch( Throwable e ) {
			logger.throwing( e );
			logger.fine( "Couldn't find file " + configPath + " so using defaults." );
		}
		if( is != null ) {
			// If initDocument returns false, the document is skipped and the defaults remain.
			if( initDocument( is ) ) {
				NodeList nodes = this.getDocumentElement( ).getChildNodes( );
				int size = nodes.getLength();
				for( int i=0; i<size; ++i ) {
					Node node = nodes.item(i);
					String name = node.getNodeName();
					// Element names match without regard to case, and unknown ones are ignored. A
					// repeated element overwrites earlier scalar values, while font paths from
					// each font-paths element accumulate.
					if( name.equalsIgnoreCase( kViewCacheSize ) ) {
						readViewCacheSize( node );
					} else if( name.equalsIgnoreCase( kHeadless ) ) {
						readHeadless( node );
					} else if( name.equalsIgnoreCase( kConnectionsOverrideFileLocation ) ) {
						readConnectionsOverrideFileLocation( node );
					} else if( name.equalsIgnoreCase( kViewCacheReplacementPolicy ) ) {
						readViewCacheReplacementPolicy( node );
					} else if( name.equalsIgnoreCase( kFontPaths ) ) {
						readFontPaths( node );
					}
				}
			}
		}
	}	

	private void readViewCacheSize( Node node ) 
	{
		String value = findNodeText( node, true );

		if( value != null ) {
			// Asks for a value between 1 and Integer.MAX_VALUE megabytes, with the default of 5000
			// as fallback.
			m_viewCacheSize = getIntegerCheckRange( value, kDefaultViewCacheSize, 1, Integer.MAX_VALUE);
			logger.finest( "Setting view cache size to: " + m_viewCacheSize + " MB" );
		}
		else
		{
			logger.finest( "View cache size not in essconfig.xml.  " +
			"Using default: " + m_viewCacheSize + " MB" );
		}
	}

	private void readViewCacheReplacementPolicy( Node fontPathsNode ) 
	{
		String className = fontPathsNode.getAttribute( "class" );
		// An empty class attribute keeps the default policy and also skips any property children.
		if( className.length( ) > 0 )
		{
			m_viewCacheReplacementPolicyClass = className;
			logger.finest( "View cache replacement policy is: " +
					m_viewCacheReplacementPolicyClass );

			NodeList children = fontPathsNode.getChildNodes( );
			int numChildren = children.getLength( );
			for( int i = 0; i < numChildren; ++i )
			{
				Node child = children.item( i );
				String childName = child.getNodeName( );

				if( childName.equalsIgnoreCase( "property" ) )
				{
					String name = child.getAttribute( "name" );
					String value = child.getAttribute( "value" );
					
					// A property name seen twice keeps the later value.
					m_viewCacheReplacementPolicyProperties.setProperty( name, value );
					logger.finest( "Setting view cache replacement policy property: " +
							name + "=" + value );
				}
			}
		}
		else
		{
			logger.finest( "View cache replacement policy not in " +
					"essconfig.xml.  " + "Using default: " +
					m_viewCacheReplacementPolicyClass);
		}
	}

	private void readFontPaths( Node fontPathsNode ) 
	{
		NodeList children = fontPathsNode.getChildNodes( );
		int numChildren = children.getLength( );
		for( int i = 0; i < numChildren; ++i )
		{
			Node child = children.item( i );
			String childName = child.getNodeName( );

			if( childName.equalsIgnoreCase( "path" ) )
			{
				// Only children named path contribute, each through its path attribute; other
				// children are ignored.
				String path = child.getAttribute( "path" );
				m_fontPaths.add( path );
				logger.finest( "Adding font path to list: " + path );
			}
		}
	}

	private void readHeadless( Node node ) 
	{
		String value = findNodeText( node, true );
		if( value != null ) {
			// getBoolean converts the text; without text, the default of false stays.
			m_headless = getBoolean( value );
			logger.finest( "Setting headless to: " + m_headless );
		} else {
			logger.finest( "Headless not in essconfig.xml.  " +
			"Using default: " + m_headless );
		}
	}
	
	private void readConnectionsOverrideFileLocation( Node node ) 
	{
		String location = findNodeText( node, true );

		if( location != null ) {
		    // Left null unless the element has text.
		    m_connectionsOverrideFileLocation = location;
			logger.finest( "Setting location of connections override file to: " + m_connectionsOverrideFileLocation );
		}
		else
		{
			logger.finest( "Location of connections override file not in essconfig.xml.  " + "Using null." );
		}
	}
}
