package com.f1j.ss;

import com.obvivio.io.OutputStream;
import com.f1j.ooxml.PackageRW;
import com.f1j.util.UnsupportedFeatureException;

import java.io.IOException;

/**
 * Writes a book as one document container. createDocumentWriter makes the writer for a document
 * type: a compound document for the Excel 97 and Excel 5 types and a package for the Open XML and
 * native types. write is called once and close after it, even when it failed.
 */
public abstract class AbstractDocumentWriter
{
	protected final BookImpl m_book;
	protected final DocumentType m_documentType;
	protected final DocumentSaveOptionsImpl m_documentSaveOptions;
	protected final DocumentSaveCallback m_documentSaveCallback;

	protected AbstractDocumentWriter(BookImpl book, DocumentType documentType,
		DocumentSaveOptionsImpl documentSaveOptions, DocumentSaveCallback documentSaveCallback)
	{
		m_book = book;
		m_documentType = documentType;
		m_documentSaveOptions = documentSaveOptions;
		m_documentSaveCallback = documentSaveCallback;
	}

	/**
	 * Makes the writer of documentType on os. Types that cannot be written, such as the read-only
	 * ones, are refused.
	 */
	public static AbstractDocumentWriter createDocumentWriter(BookImpl book, OutputStream os,
		DocumentType documentType, DocumentSaveOptionsImpl documentSaveOptions,
		DocumentSaveCallback documentSaveCallback)
		throws Exception
	{
		// The Open XML types are Excel spreadsheets too, so they are picked first.
		if (documentType.isOpenXML())
			return new PackageWriter(book, os, documentType, documentSaveOptions, documentSaveCallback);
		if (documentType.isExcelSpreadsheet())
			return new CompoundDocWriter(book, os, documentType, documentSaveOptions, documentSaveCallback);
		throw new UnsupportedFeatureException();
	}

	/**
	 * Subclasses write the document and return whether it was written without losing data. The
	 * base result tells them whether a VBA project is carried over; that takes a template, and the
	 * base has none.
	 */
	public boolean write() throws Exception
	{
		return false;
	}

	public abstract void close() throws Exception;

	/**
	 * Writes the book as a package of parts.
	 */
	private static final class PackageWriter extends AbstractDocumentWriter
	{
		private final OutputStream m_outputStream;

		PackageWriter(BookImpl book, OutputStream os, DocumentType documentType,
			DocumentSaveOptionsImpl documentSaveOptions, DocumentSaveCallback documentSaveCallback)
		{
			super(book, documentType, documentSaveOptions, documentSaveCallback);
			m_outputStream = os;
		}

		public boolean write() throws Exception
		{
			PackageRW packageRW = new PackageRW();
			packageRW.write(new java.io.OutputStream()
				{
					public void write(int b) throws IOException
					{
						m_outputStream.write(new byte[] { (byte) b }, 0, 1);
					}

					public void write(byte[] b, int off, int len) throws IOException
					{
						m_outputStream.write(b, off, len);
					}

					public void flush() throws IOException
					{
						m_outputStream.flush();
					}
				},
				m_book.getRWBook((com.f1j.util.Writer) packageRW), m_documentType,
				m_documentSaveCallback, m_documentSaveOptions);
			return true;
		}

		/**
		 * The stream is the caller's and stays open.
		 */
		public void close()
		{
		}
	}
}
