package com.obvivio.repository.file;

import com.obvivio.repository.RepositoryException;

import java.util.Locale;

/**
 * A repository error raised by a repository file or folder.
 */
public class RepositoryFileException extends RepositoryException {
	private static final long serialVersionUID = 1L;

	public RepositoryFileException(int errorCode, Throwable cause, Locale userLocale) {
		super(errorCode, cause, userLocale);
	}
}
