package com.f1j.impl.drawing.theme;

import com.f1j.io.Constants;
import com.f1j.ooxml.PackageRW;

import java.io.File;
import java.io.InputStream;

/** This class can use java.io File to open a .thmx(ooxml) file and load
 * it into a ThemeImpl.  */

class OOXMLThemeFileReader implements Constants
{
	/**
	 * Exactly one of the file and the stream is set, depending on the constructor used.
	 */
	private final File m_fileToRead;
	private final InputStream m_inputStream;
	private final ThemeImpl m_theme;
	
	/** Create a new OOXMLThemeFileReader that will read the file from the given
	 * path into theme, when read() is called.  
	 * 
	 * @param theme The theme that is to be loaded from the file. Cannot be null.
	 * @param fileToRead The path of the .thmx file to read from.  You must
	 * call read() after construction to actually read the file.  Cannot be null.
	 */
	public OOXMLThemeFileReader(ThemeImpl theme, File fileToRead)
	{
		assert theme != null && fileToRead != null;
		m_theme = theme;
		m_fileToRead = fileToRead;
		m_inputStream = null;
	}
	
	/** Creates a new OOXMLThemeFileReader that will read the zipped file
	 * from the given inputstream.  You must call read() after construction
	 * to actually read the file.  
	 * 
	 * @param theme The theme that will be loaded from the inputstream.  
	 * Cannot be null.
	 * @param inputStream An inputstream to the input zip file
	 */
	public OOXMLThemeFileReader(ThemeImpl theme, InputStream inputStream)
	{
		assert theme != null && inputStream != null;
		m_theme = theme;
		m_fileToRead = null;
		m_inputStream = inputStream;
	}	
	
	/** Read the file which was given to the constructor of this OOXMLThemeFileReader
	 * into the ThemeImpl given.  If the file cannot be properly opened or parsed,
	 * the errors will appear as an exception.  
	 * 
	 * @throws Exception 
	 */
	void read() throws Exception
	{	
		assert (m_fileToRead != null) != (m_inputStream != null) : "Either the file or input stream must be non-null, but not both";
		
		//Create a new PackageRW to read this file.
		PackageRW packageRW = new PackageRW();
		
		// There is an overloaded read() for files and for input streams.
		if(m_fileToRead != null)
		{
			// The theme's reader is created against this same PackageRW before the read begins.
			packageRW.read(m_fileToRead, m_theme.getRWTheme(packageRW));
		}
		else
		{
			packageRW.read(m_inputStream, m_theme.getRWTheme(packageRW));
		}
	}
	
	/**
	 * Holds nothing to release, and it does not close the input stream; that stays with whoever
	 * supplied it.
	 */
	void close()
	{	
	}
}
