/*
 * Opens a compound-document storage over the input, picks its workbook stream and parses it into
 * the book with a BifBookReader. The constructor opens the storage, read() does the parse and
 * close() releases the storage, so close() must come after read() has finished with any stream.
 */
package com.f1j.ss;

import com.obvivio.io.InputStream;
import com.f1j.io.Storage;
import com.f1j.io.ole.CompoundDoc;
import com.f1j.util.F1Exception;

import java.io.IOException;

class CompoundDocReader extends AbstractDocumentReader 
	implements com.f1j.io.Constants
{
	final Storage m_storage;

	public CompoundDocReader(BookImpl book, InputStream is,
		DocumentOpenCallback docOpenCallback)
		throws Exception
	{
		super(book, docOpenCallback);
		// Rewinds the input so the storage header is parsed from the first byte, whatever was read
		// from the stream before.
		is.seek(0);

		m_storage = CompoundDoc.openStorage(is, 16);
	}

	DocumentType read()
		throws Exception
	{
		// Set before getWorkbookStream() runs, because that method overwrites it with
		// EXCEL_97_WORKBOOK when it falls back to the "Workbook" stream.
		m_documentType = DocumentType.ACTUATE_9_WORKBOOK;
		// Stays true until parsing succeeds; on any exception the finally block re-initialises the
		// book so a partial load is not left behind.
		boolean release = true;
		InputStream is = getWorkbookStream();
		try
		{
			m_book.init(false,true);
			BifBookReader bifBookReader = new BifBookReader(m_book, is, null, 
				false, m_documentType, m_documentOpenCallback, m_storage,
				getFileRecoveryCookie());
			try
			{
				m_documentType = bifBookReader.read();
				m_book.invalidateAll();
				release = false;				
				
				// Set the Excel template file on the book.
				if(m_book.m_excelTemplate == null && bifBookReader.isExcelFile())
					m_book.m_excelTemplate = m_book.getWorkingFile();
				return m_documentType;
			}
			finally
			{
				bifBookReader.releaseStream();
			}
		}
		finally
		{
			if(release)
				m_book.init(true,false);
			is.release();
		}
	}	

	/**
	 * Tries "AcWorkbook" first and then "Workbook", returning the first stream that opens; if
	 * neither opens it ends in an F1Exception with code 12.
	 */
	InputStream getWorkbookStream()
		throws Exception
	{
		try
		{
			// See if it's X9...
			return m_storage.openStream("AcWorkbook", 16);
		}
		catch(Exception e)
		{
			// First probe the Excel 97 stream name, then 
			// the Excel 5 stream name.
			try
			{
				m_documentType = DocumentType.EXCEL_97_WORKBOOK;
				return m_storage.openStream("Workbook", 16);
			}
			catch(Exception ex)
			{
				try
				{
					// If there's a Book stream, assume Excel 5.
					m_storage.openStream("Book", 16).release();

					throw new F1Exception((short) 12,
						Resources.getResources(m_book.getGroup()).getString(1073741829)); 
				}
				catch(Exception ex2)
				{
					throw new F1Exception((short) 12, ex);
				}
			}
		}
	}

	void close()
		throws Exception
	{
		m_storage.release();
	}

	InputStream getOtherStream(String elementName) throws IOException
	{
		// No other streams are exposed from this storage; every name yields null.
		return null;
	}
	
	
}
