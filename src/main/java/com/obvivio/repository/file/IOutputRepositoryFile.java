package com.obvivio.repository.file;

import java.io.OutputStream;

/**
 * A repository file that is written.
 */
public interface IOutputRepositoryFile extends IRepositoryFile {

	public OutputStream getOutputStream() throws RepositoryFileException;

	public String getPhysicalFilePath() throws RepositoryFileException;

	public String getVersionName();

	/**
	 * Closes the stream that getOutputStream opened.
	 */
	public void close();
}
