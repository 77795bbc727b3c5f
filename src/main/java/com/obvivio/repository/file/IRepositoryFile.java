package com.obvivio.repository.file;

/**
 * A file of the repository, found by its logical path.
 */
public interface IRepositoryFile {

	public String getLogicalPath();

	public void setLogicalPath(String logicalPath);

	public String getFileType();

	/**
	 * @return true for a file of the transient store
	 */
	public boolean isTransient();

	/**
	 * @return a description of the file for the log
	 */
	public String getFileInfo();
}
