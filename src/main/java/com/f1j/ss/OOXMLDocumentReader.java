package com.f1j.ss;

import com.obvivio.io.InputStream;
import com.f1j.io.ARL;
import com.f1j.ooxml.PackageRW;
import com.f1j.util.Group;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Reads a zip package: an Open XML workbook or a workbook, report design or report of the
 * Actuate 10 formats. The package is read from a file, so a stream is first copied to a temporary
 * file, which close removes.
 */
class OOXMLDocumentReader extends AbstractDocumentReader
{
	private final Document m_document;
	private final Group m_group;
	private final File m_file;

	/**
	 * Reads into a new book of the document. With no group, the group is made from the locales
	 * the package records.
	 */
	OOXMLDocumentReader(Document document, Group group, InputStream is, ARL workingFile,
		DocumentOpenCallback documentOpenCallback)
		throws Exception
	{
		super((BookImpl) null, documentOpenCallback);
		m_document = document;
		m_group = group;
		m_file = copyToTempFile(is);
	}

	/**
	 * Reads into the given book.
	 */
	OOXMLDocumentReader(BookImpl book, InputStream is, ARL workingFile,
		DocumentOpenCallback documentOpenCallback)
		throws Exception
	{
		super(book, documentOpenCallback);
		m_document = book.getDocument();
		m_group = book.getGroup();
		m_file = copyToTempFile(is);
	}

	private static File copyToTempFile(InputStream is)
		throws IOException
	{
		File file = Files.createTempFile("ooxml", ".zip");
		OutputStream os = new FileOutputStream(file);
		try
		{
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf, 0, buf.length)) > 0)
				os.write(buf, 0, n);
		}
		finally
		{
			os.close();
		}
		return file;
	}

	DocumentType read()
		throws Exception
	{
		PackageRW packageRW = new PackageRW();
		RWBook rwBook = packageRW.read(m_file, m_document, m_group,
			m_book == null ? null : m_book.getRWBook((com.f1j.util.Reader) packageRW), m_documentOpenCallback);
		// A package always holds at least one sheet, and its book is the one read into.
		if (m_book == null)
			m_book = SheetImpl.fromRWSheet(rwBook.getSheet(0)).m_book;
		// The reader's bridges are done with, so that a later write makes its own.
		rwBook.getStyleSheet().dispose();
		rwBook.dispose();
		m_documentType = packageRW.getDocumentType();
		return m_documentType;
	}

	void close()
		throws Exception
	{
		m_file.delete();
	}

	InputStream getOtherStream(String elementName) throws IOException
	{
		// The package is read whole by read; no other stream is offered.
		return null;
	}
}
