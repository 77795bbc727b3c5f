package com.obvivio.schemas.v11;

/**
 * A list of files.
 */
public class ArrayOfFile implements java.io.Serializable
{
	private File[] file;

	public ArrayOfFile()
	{
	}

	public File[] getFile()
	{
		return file;
	}

	public void setFile(File[] file)
	{
		this.file = file;
	}

	/**
	 * The indexed form lets Axis read the files as repeated elements.
	 */
	public File getFile(int i)
	{
		return file[i];
	}

	public void setFile(int i, File value)
	{
		file[i] = value;
	}
}
