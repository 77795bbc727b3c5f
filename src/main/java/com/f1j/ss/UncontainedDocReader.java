package com.f1j.ss;

import com.obvivio.io.InputStream;
import com.f1j.io.ARL;

import java.io.IOException;

/**
 * Reads a Formula One workbook whose records stand in the file itself rather than in a
 * container. Its first record is BOF: written plainly, with the BIFF version in the record, or,
 * in the compressed layout of the older files, by its index 0 in the record table followed by
 * its length.
 */
class UncontainedDocReader extends AbstractDocumentReader
{
	private final InputStream m_stream;
	private final boolean m_bCompressed;

	private UncontainedDocReader(BookImpl book, InputStream is, DocumentType documentType,
		boolean bCompressed, DocumentOpenCallback documentOpenCallback)
	{
		super(book, documentOpenCallback);
		m_stream = is;
		m_documentType = documentType;
		m_bCompressed = bCompressed;
	}

	/**
	 * Returns the reader of the file whose first nRead bytes are in buf, or null when the file
	 * does not start with a BOF record. The reader owns the stream it is given, rewound.
	 */
	static AbstractDocumentReader getReader(BookImpl book, byte[] buf, int nRead, InputStream is,
		ARL workingFile, DocumentOpenCallback documentOpenCallback)
		throws Exception
	{
		DocumentType documentType;
		boolean bCompressed;
		if (nRead >= 6 && buf[0] == 0x09 && buf[1] == 0x08)
		{
			// The BOF's version word: 0x0600 for BIFF 8, 0x0500 before it. A Formula One 6 file
			// says so in its version record.
			documentType = buf[5] >= 0x06 ? DocumentType.FORMULA_ONE_7_WORKBOOK
				: DocumentType.FORMULA_ONE_3_WORKBOOK;
			bCompressed = false;
		}
		else if (nRead >= 2 && buf[0] == 0x00 && buf[1] != 0x00)
		{
			documentType = DocumentType.FORMULA_ONE_3_WORKBOOK;
			bCompressed = true;
		}
		else
			return null;
		// The caller keeps its own reference to is; the reader releases the one it is given.
		return new UncontainedDocReader(book, com.obvivio.io.Helpers.rewind(is, buf, nRead, false, false),
			documentType, bCompressed, documentOpenCallback);
	}

	DocumentType read()
		throws Exception
	{
		// Any exception before the read is over resets the book.
		boolean bReset = true;
		try
		{
			m_book.init(false, true);
			BifBookReader reader = new BifBookReader(m_book, m_stream, null, m_bCompressed,
				m_documentType, m_documentOpenCallback, null, getFileRecoveryCookie());
			try
			{
				m_documentType = reader.read();
				m_book.invalidateAll();
				bReset = false;
				return m_documentType;
			}
			finally
			{
				reader.releaseStream();
			}
		}
		finally
		{
			if (bReset)
				m_book.init(true, false);
		}
	}

	void close()
		throws Exception
	{
		m_stream.release();
	}

	InputStream getOtherStream(String elementName) throws IOException
	{
		// The file holds the workbook alone.
		return null;
	}
}
