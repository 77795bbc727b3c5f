package com.f1j.ooxml.office.sml;

import com.obvivio.io.ZipFileStreamCollection;
import com.f1j.io.ARL;
import com.f1j.ooxml.AbstractRW;
import com.f1j.ooxml.BinaryEngine;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ss.DocumentType;
import com.f1j.ss.RWBook;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the VBA project binary found in a report template as the VBA
 * project binary for the report we're writing now.
 */
public class VBAProjectRW extends AbstractRW<RWBook, InputStream, RWBook, OutputStream, BinaryEngine>
{

	public VBAProjectRW()
	{
		super(BinaryEngine.getInstance());
	}



	/**
	 * The template's project is copied at write time, so nothing is loaded on read.
	 */
	@Override
	protected RWBook read(final RWBook book, final InputStream arlInputStream, 
			final ReaderContext context) throws Throwable
	{
		// We don't need to do anything on read. 
		return book;
	}



	@Override
	protected void write(RWBook book, OutputStream arlOutputStream, 
			WriterContext context) throws Throwable
	{
		final ARL reportTemplateARL = book.getOpenXMLTemplate(true);
		final ZipFileStreamCollection reportTemplateCollection = new ZipFileStreamCollection( reportTemplateARL.getFile() );
		com.obvivio.io.InputStream templateBinInputStream;
		// Any failure to open the entry is taken as no project: nothing is written and no content
		// type is registered.
		try
		{
			templateBinInputStream = reportTemplateCollection.getInputStream( "xl/vbaProject.bin");
		}
		catch( Throwable e )
		{
			// No VBA project in the template.
			return;
		}
		// There is a vbaProject in the report template
		// which we will add to the report we're writing.
		context.getPackageRW().addDefaultContentType("bin", Constants.CONTENT_VBA_PROJECT);
		// Copies in 4 KB blocks until read returns 0 or -1.
		try
		{
			byte buffer[] = new byte[4096];
			for (int readSize = templateBinInputStream.read(buffer, 0, buffer.length);
					readSize > 0;
					readSize = templateBinInputStream.read(buffer, 0, buffer.length)
					)
			{
				arlOutputStream.write(buffer, 0, readSize);
			}
		}
		finally
		{
			// The template stream is released even if copying fails.
			templateBinInputStream.release();
		}
	}



	@Override
	public boolean needsWrite(RWBook book, WriterContext context)
	{
		DocumentType outputDocumentType = context.getPackageRW().getDocumentType();
		// Only the macro-enabled output gets a project.
		if( outputDocumentType != DocumentType.OPEN_XML_MACRO_ENABLED_REPORT_VIEW )
		{
			return false;
		}
		else
		{
			boolean bFound = false;
			final ARL reportTemplateARL = book.getOpenXMLTemplate(true);
			if ( (reportTemplateARL != null) &&
					(reportTemplateARL.getFile() != null) &&
					(reportTemplateARL.getFile().exists()) )
			{
				try
				{
					// This only probes for the entry: the stream is released at once, and any
					// exception means false.
					final ZipFileStreamCollection reportTemplateCollection = new ZipFileStreamCollection( reportTemplateARL.getFile() );
					final com.obvivio.io.InputStream templateBinInputStream = reportTemplateCollection.getInputStream( "xl/vbaProject.bin");
					if( templateBinInputStream != null ){
						templateBinInputStream.release();
						bFound = true;
					}
					return bFound; }
				catch( Throwable e ){ /* no VBA project available */ }
			}
			return bFound;
		}
	}
}
