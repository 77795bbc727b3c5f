/*
 * Stores and restores a macro-enabled workbook template alongside a book. On read, the incoming
 * stream is copied into template.xlsm inside the book's passthrough resource directory only when
 * the constructor flag is set, but that file's ARL is recorded on the book either way. On write,
 * the recorded file is copied unchanged to the output stream, but only if the target document type
 * stores resources and the file exists. needsWrite and write both go through getTemplateFile, so
 * they apply the same role and ARL checks.
 */
package com.f1j.ooxml.actuate.essml;

import com.f1j.io.ARL;
import com.f1j.ooxml.AbstractRW;
import com.f1j.ooxml.BinaryEngine;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ss.ApplicationContext;
import com.f1j.ss.DocumentHelper;
import com.f1j.ss.RWBook;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class OpenXMLTemplateRW extends AbstractRW<RWBook, InputStream, RWBook, OutputStream, BinaryEngine> {
    private final boolean m_writeTemplate;

    public OpenXMLTemplateRW(boolean writeTemplate) {
        super(BinaryEngine.getInstance(), Constants.CONTENT_ESS_OPEN_XML_MACRO_ENABLED_WORKBOOK);
        m_writeTemplate = writeTemplate;
    }

    @Override
    protected RWBook read(RWBook rwBook, InputStream inputStream, ReaderContext readerContext)
            throws Throwable {
        assert rwBook != null;

        final File excelPassthroughDataDir = ApplicationContext.getExcelPassthroughResources(rwBook.getDocument());
        // Creates the whole directory chain so that the FileOutputStream below can open the file.
        excelPassthroughDataDir.mkdirs();
        final File outFile = new File(excelPassthroughDataDir, "template.xlsm");
        // When the flag is false the input stream is left unread, and any template.xlsm already in
        // the directory is reused.
        if (m_writeTemplate) {
            final OutputStream outputStream = new FileOutputStream(outFile, false);
            try {
                // Read bytes one chunk at a time from the XLSM stream and write them
                // to the template.xlsm file.
                byte[] myChunk = new byte[32768];
                int countRead;
                while ((countRead = inputStream.read(myChunk, 0, myChunk.length)) > 0) {
                    outputStream.write(myChunk, 0, countRead);
                }
            } finally {
                // Only the file stream is closed here; the input stream is left open for the
                // caller.
                outputStream.close();
            }
        }
        // The ARL is set even when nothing was copied, which is why write checks that the file
        // exists before reading it.
        rwBook.setOpenXMLTemplate(ARL.getARL(outFile));
        return rwBook;
    }

    @Override
    public boolean needsWrite(RWBook rwBook, WriterContext writerContext) {
        // Returns true once the role stores resources and an ARL is recorded, even if the file is
        // missing; in that case write emits no bytes.
        return getTemplateFile(rwBook, writerContext) != null;
    }

    private File getTemplateFile(RWBook rwBook, WriterContext writerContext) {
        if (DocumentHelper.storesResources(writerContext.getPackageRW().getDocumentType().getDocumentRole())) {
            final ARL arl = rwBook.getOpenXMLTemplate(true);
            if (arl != null) {
                return arl.getFile();
            }
        }
        return null;
    }

    @Override
    protected void write(RWBook rwBook, OutputStream outputStream, WriterContext writerContext)
            throws Throwable {

        final File templateFile = getTemplateFile(rwBook, writerContext);
        if (templateFile != null && templateFile.exists()) {

            final InputStream inputStream = new FileInputStream(templateFile);
            try {
                byte[] myChunk = new byte[32768];
                int countRead;
                while ((countRead = inputStream.read(myChunk, 0, myChunk.length)) > 0) {
                    outputStream.write(myChunk, 0, countRead);
                }
            } finally {
                inputStream.close();
            }
        }
    }
}
