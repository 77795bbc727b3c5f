package com.obvivio.repository.file;

import java.io.InputStream;

/**
 * A repository file that is read.
 */
public interface IInputRepositoryFile extends IRepositoryFile {

	public InputStream getInputStream() throws RepositoryFileException;

	public String getPhysicalFilePath() throws RepositoryFileException;

	public long getSize();

	/**
	 * Closes the stream that getInputStream opened.
	 */
	public void close();
}
