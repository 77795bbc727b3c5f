package com.obvivio.common.util;

/**
 * The file types of the repository, by file extension. toString() gives the extension.
 */
public enum FileType
{
	SOX, SOI, VTF, VTX, XLS, XLSX, PDF, DATADESIGN, DATA;

	/**
	 * @param extension a file extension such as "xls", in any case
	 * @return the file type, or null if the extension is none of them
	 */
	public static FileType getFileType( String extension )
	{
		if ( extension != null )
		{
			for ( FileType type : values() )
			{
				if ( type.name().equalsIgnoreCase( extension ) )
					return type;
			}
		}
		return null;
	}

	public String toString()
	{
		return name().toLowerCase();
	}
}
