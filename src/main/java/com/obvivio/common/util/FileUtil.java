package com.obvivio.common.util;

import java.io.File;

/**
 * File system helpers.
 */
public class FileUtil
{
	/**
	 * Deletes a directory with everything in it. What cannot be deleted stays.
	 *
	 * @param directory the directory to delete
	 * @return true if the directory is gone
	 */
	public static boolean removeDirectory( File directory )
	{
		File[] entries = directory.listFiles();
		if ( entries != null )
		{
			for ( File entry : entries )
			{
				if ( entry.isDirectory() )
					removeDirectory( entry );
				else
					entry.delete();
			}
		}
		return directory.delete() || !directory.exists();
	}
}
