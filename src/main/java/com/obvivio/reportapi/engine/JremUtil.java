package com.obvivio.reportapi.engine;

import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.repository.file.IOutputRepositoryFile;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers shared by the tasks of the report engine manager.
 */
public class JremUtil
{
	private static Logger logger = Logger.getLogger( JremUtil.class.getName( ) );

	/**
	 * Gives the output file its correct name: a logical path that does not end with the file's
	 * type gets the type as its extension.
	 * 
	 * @param file the output file, may be null
	 * @param locale the locale of errors
	 * @throws JREMException when the file has no logical path
	 */
	public static void evaluateRepositoryFile( IOutputRepositoryFile file, Locale locale )
			throws JREMException
	{
		if ( file == null )
			return;
		String logicalPath = file.getLogicalPath( );
		if ( logicalPath == null || logicalPath.length( ) == 0 )
			throw new JREMException( 17026, "Output file has no name", locale );
		String fileType = file.getFileType( );
		if ( fileType != null && fileType.length( ) > 0
				&& !logicalPath.toLowerCase( ).endsWith( "." + fileType.toLowerCase( ) ) )
		{
			file.setLogicalPath( logicalPath + "." + fileType );
		}
	}

	/**
	 * Logs the message with the current time.
	 */
	public static void logTimeOfTask( String message )
	{
		if ( logger.isLoggable( Level.FINE ) )
			logger.fine( System.currentTimeMillis( ) + " ms: " + message );
	}

	/**
	 * @return the strings joined by commas; an empty string for null
	 */
	public static String convertArrayOfStringToCommaSeperatedString( String[] values )
	{
		StringBuffer buffer = new StringBuffer( );
		for ( int i = 0; values != null && i < values.length; i++ )
		{
			if ( i > 0 )
				buffer.append( ',' );
			buffer.append( values[i] );
		}
		return buffer.toString( );
	}
}
