/*
 * Stores a workbook template as a binary package part. On read, it copies the part into
 * template.xls under the document's passthrough resources directory, but only when m_writeTemplate
 * is set. It always points the book at that file afterwards. On write, it copies the file back
 * when the document role stores resources and the book returns a template location. needsWrite
 * uses the same lookup as write.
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

public class ExcelTemplateRW extends AbstractRW<RWBook, InputStream, RWBook, OutputStream, BinaryEngine> {

     /**
      * When false, read does not copy anything, but it still links the book to template.xls.
      */
     private final boolean m_writeTemplate;

     public ExcelTemplateRW(boolean writeTemplate) {
          super(BinaryEngine.getInstance(), Constants.CONTENT_ESS_EXCEL_97_WORKBOOK);
          m_writeTemplate = writeTemplate;
     }

     @Override
     protected RWBook read(RWBook rwBook, InputStream inputStream, ReaderContext context) throws Throwable {
          assert rwBook != null;
          File excelPassthruDir = ApplicationContext.getExcelPassthroughResources(rwBook.getDocument());
          // The directory is created even when no template is copied.
          excelPassthruDir.mkdirs();
          File templateFile = new File(excelPassthruDir, "template.xls");
          if (m_writeTemplate) {
               // Opens with append false, so an existing template.xls is replaced.
               FileOutputStream fos = new FileOutputStream(templateFile, false);
               try {
                    int bytes;
                    byte[] buffer = new byte[32768];
                    // Copies in 32 KB chunks until read returns -1 at the end of the stream.
                    while ((bytes = inputStream.read(buffer, 0, buffer.length)) > 0) {
                         fos.write(buffer, 0, bytes);
                    }
               } finally {
                    fos.close();
               }
          }
          // Set whether or not this read wrote the file.
          rwBook.setExcelTemplate(ARL.getARL(templateFile));
          return rwBook;
     }

     /**
      * Returns null when the document role does not store resources or the book has no template
      * location.
      */
     private File getTemplateFile(RWBook rwBook, WriterContext context) {
          if (DocumentHelper.storesResources(context.getPackageRW().getDocumentType().getDocumentRole())) {
               ARL arl = rwBook.getExcelTemplate(true);
               if (arl != null) {
                    return arl.getFile();
               }
          }
          return null;
     }

     @Override
     protected void write(RWBook rwBook, OutputStream outputStream, WriterContext context) throws Throwable {
          File templateFile = getTemplateFile(rwBook, context);
          // If the file no longer exists, nothing is copied into the output.
          if (templateFile != null && templateFile.exists()) {
               FileInputStream fis = new FileInputStream(templateFile);
               try {
                    int bytes;
                    byte[] buffer = new byte[32768];
                    while ((bytes = fis.read(buffer, 0, buffer.length)) > 0) {
                         outputStream.write(buffer, 0, bytes);
                    }
               } finally {
                    fis.close();
               }
          }
     }

     @Override
     public boolean needsWrite(RWBook rwBook, WriterContext context) {
          // Decided by getTemplateFile alone, without checking that the file exists.
          return getTemplateFile(rwBook, context) != null;
     }
}
