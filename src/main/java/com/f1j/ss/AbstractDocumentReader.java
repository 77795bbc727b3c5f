package com.f1j.ss;

import com.obvivio.io.InputStream;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.Locale;
import com.f1j.util.Reader;

import java.io.IOException;

/**
 * Reads one document container into a book: a compound document, a package or an uncontained
 * file. The reader that recognizes the first bytes of the file is made, read once and closed.
 */
abstract class AbstractDocumentReader implements Reader
{
	/**
	 * The book read into. A reader that makes its own book sets it in read.
	 */
	BookImpl m_book;

	final DocumentOpenCallback m_documentOpenCallback;

	/**
	 * The type of the document, known once read has found it.
	 */
	DocumentType m_documentType;

	AbstractDocumentReader(BookImpl book, DocumentOpenCallback documentOpenCallback)
	{
		m_book = book;
		m_documentOpenCallback = documentOpenCallback;
	}

	/**
	 * Reads the document and returns its type.
	 */
	abstract DocumentType read()
		throws Exception;

	/**
	 * Lets go of the container; called once the read is over, even when it failed.
	 */
	abstract void close()
		throws Exception;

	/**
	 * Returns another element of the container by name, or null when there is none.
	 */
	abstract InputStream getOtherStream(String elementName) throws IOException;

	/**
	 * On a second read after a recoverable failure, the cookie of that failure, which tells the
	 * readers what to pass over; null on a first read.
	 */
	public Object getFileRecoveryCookie()
	{
		return m_documentOpenCallback.getRecoverableFileException() == null ? null
			: m_documentOpenCallback.getRecoverableFileException().getCookie();
	}

	/**
	 * The locale conventions of the book read into; the default ones while there is no book yet.
	 */
	public BasicLocaleInfo getBasicLocaleInfo()
	{
		return m_book == null ? Locale.getDefaultBasicLocaleInfo() : m_book.getGroup().getBasicLocaleInfo();
	}
}
