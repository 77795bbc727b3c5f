package com.f1j.ss;

import com.obvivio.io.InputStream;
import com.obvivio.io.OutputStream;
import com.obvivio.io.Stream;
import com.f1j.io.ARL;
import com.f1j.io.ByteArrayStream;
import com.f1j.io.Storage;
import com.f1j.io.ole.CompoundDoc;

public class CompoundDocWriter extends AbstractDocumentWriter
{
	final Storage m_storage;
	final Stream m_stream;

	/** Writes a CompoundDoc */
	public CompoundDocWriter(BookImpl book, OutputStream os, 
		DocumentType documentType, 
		DocumentSaveOptionsImpl documentSaveOptions,
		DocumentSaveCallback docSaveCallback)
		throws Exception
	{
		super(book, documentType, documentSaveOptions, docSaveCallback);

		assert documentType.isExcelSpreadsheet();


		// The compound storage needs a seekable Stream. Any other output is wrapped in a
		// ByteArrayStream over os.
		Stream ss = (os.isSeekable() && os instanceof Stream ? (Stream)os :
				// Buffer non-seekable output in memory.
				(Stream)new ByteArrayStream(os));

		m_storage = CompoundDoc.createStorage(ss, 18); 
		// Holds only the buffer this writer created, so close() releases it. A Stream passed in by
		// the caller is left to the caller.
		m_stream = (ss == os ? null : ss);
	}

	public boolean write() throws Exception
	{
		// The result from the base writer is kept only when no template or working file is opened
		// below.
		final boolean baseSaveVBA = super.write();
		boolean saveVBA = baseSaveVBA;

		// If an Excel Template book has been used, include non-BIF
		// elements from that book in result file.
		if(m_book.m_excelTemplate != null || m_book.getWorkingFile() != null)
		{
			try
			{
                InputStream stream = ARL.getSeekableInputStream(m_book.getWorkingFile(),
                        m_book.getExcelTemplate(true));
                try
                {
                    Storage storage = CompoundDoc.openStorage(stream, 16);
                    try
                    {
						// Once a template storage is open, VBA is saved unless the matching VBA
						// storage turns out to be missing.
						saveVBA = true;

						if(m_documentType.isExcel97Spreadsheet())
						{
							// If this is an Excel 97 Spreadsheet, test to make sure 
							// that it includes a Workbook stream.

							storage.openStream("Workbook",16).release();

							try 
							{
								storage.openStorage("_VBA_PROJECT_CUR",16).release();
							}
							catch(Exception ex)
							{
								saveVBA = false;
							}

						}

						if(m_documentType == DocumentType.EXCEL_5_WORKBOOK)
						{
							// If this is an Excel 5 Workbook, test to make sure 
							// that it includes a Book stream.

							storage.openStream("Book",16).release();

							try 
							{
								storage.openStorage("_VBA_PROJECT",16).release();
							}
							catch (Exception ex)
							{
								saveVBA = false;
							}
						}

						// Copy all streams and substorages from the template, 
						// except the "Book", "Workbook", "_SX_DB" and "_SX_DB_CUR" elements.
						String elementNames[] = storage.getElementNames();
						// Every element except the BIF streams and the "_SX_DB" storages is moved
						// into the new file. Names are compared ignoring case. The BIF stream is
						// rewritten afterwards.
						for(int i=0;i<elementNames.length;i++)
						{
							String name = elementNames[i];

							if(!name.equalsIgnoreCase("Book") && !name.equalsIgnoreCase("Workbook") && !name.equalsIgnoreCase("_SX_DB") && !name.equalsIgnoreCase("_SX_DB_CUR"))
								storage.moveElementTo(name,m_storage,name,1);
						}
					}
					finally
					{
						storage.release();
					}
				}
				finally
				{
					stream.release();
				}
			}
			catch(Exception ex)
			{
				saveVBA = baseSaveVBA;
				// If we couldn't include the non-BIF persistence from the original input file.
				if(m_documentSaveCallback.isFailIfNoExcelTemplate() && 
					m_book.m_excelTemplate != null)
					throw new com.f1j.ss.InvalidFileException(com.f1j.ss.InvalidFileException.eBadOrMissingExcelTemplate, ex);
			}
		}

		
		// Excel 97 types get a "Workbook" stream and all other types get "Book", matching the
		// names the reader probes.
		Stream stream = m_storage.createStream(m_documentType.isExcel97Spreadsheet() ?
			"Workbook" : "Book", 18);
		boolean success;
		try
		{
			BifBookWriter bifBookWriter = new BifBookWriter(m_book, m_storage, 
				stream, false, m_documentType, false, saveVBA, 
				m_documentSaveOptions, m_documentSaveCallback);
			try
			{
				bifBookWriter.writeExcel(m_documentType);
				// Reports failure when the BIF writer says data could not be represented.
				success = !bifBookWriter.lostData();
			}
			finally
			{
				bifBookWriter.releaseStream();
			}
		}
		finally 
		{
			stream.release();
		}

		return success;
	}

	public void close() throws Exception
	{
		// The storage was created on m_stream, so it is released before that buffer.
		m_storage.release();
		if(m_stream != null)
			m_stream.release();
	}
}
