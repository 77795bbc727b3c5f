/*
 * Reads and writes the binary workbook part together with its related parts. On read, styles,
 * theme and data cache are loaded from their related parts first. The main stream is then parsed
 * by BifBookReader, which receives the open callback's cache stream and the package's recovery
 * cookie. On write, the book and its style sheet are prepared and the main stream is written by
 * BifBookWriter. Styles, theme and data cache are then queued as related writes under fixed part
 * names. Every stream wrapper is released in a finally block, inner reader or writer first.
 */
package com.f1j.ooxml.actuate.essml;

import com.obvivio.io.ISInputStream;
import com.obvivio.io.OSOutputStream;
import com.f1j.drawing.theme.RWTheme;
import com.f1j.ooxml.AbstractRW;
import com.f1j.ooxml.BinaryEngine;
import com.f1j.ooxml.PackageRW;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ooxml.office.dml.ThemeRW;
import com.f1j.ooxml.office.sml.StylesRW;
import com.f1j.ss.BifBookReader;
import com.f1j.ss.BifBookWriter;
import com.f1j.ss.BookImpl;
import com.f1j.ss.DocumentOpenCallback;
import com.f1j.ss.DocumentType;
import com.f1j.ss.RWBook;

import java.io.InputStream;
import java.io.OutputStream;

public class EssWorkbookBinRW extends AbstractRW<RWBook, InputStream, RWBook, OutputStream, BinaryEngine> {

     public EssWorkbookBinRW() {
          super(BinaryEngine.getInstance(), Constants.CONTENT_ESS_BINARY_WORKBOOK);
     }

     @Override protected RWBook read(RWBook rwBook, InputStream inputStream, ReaderContext context) throws Throwable {
          assert (rwBook != null);
          StylesRW stylesReader = new StylesRW();
          // Styles are read before the theme and the binary stream, and the theme reader is built
          // from the style sheet's palette source.
          stylesReader.read(rwBook.getStyleSheet(), context.getRelatedContext(com.f1j.ooxml.office.Constants.RELATIONSHIP_STYLES));
          RWTheme theme = rwBook.getStyleSheet().createTheme();
          ThemeRW themeRW = new ThemeRW(rwBook.getStyleSheet().getPaletteSource());
          themeRW.read(theme, context.getRelatedContext(Constants.RELATIONSHIP_THEME));
          DataCacheRW dataCacheRW = new DataCacheRW(rwBook);
          // The data cache is restored before the workbook records are parsed.
          dataCacheRW.read(rwBook.getDataCache(), context.getRelatedContext(Constants.RELATIONSHIP_INSTANCE_CACHE));

          ISInputStream stream = new ISInputStream(inputStream);
          try {
               DocumentOpenCallback callback = context.getPackageRW().getDocumentOpenCallback();
               BookImpl impl = BookImpl.fromRWBook(rwBook);
               // The callback supplies the cache stream, and the package supplies the document
               // type and file recovery cookie.
               BifBookReader reader = new BifBookReader(impl, stream, callback.getCacheStream(), false, context.getPackageRW().getDocumentType(), callback, null, context.getPackageRW().getFileRecoveryCookie());
               try {
                    reader.read();
               } finally {
                    // The reader releases its stream in this inner finally, before the wrapper
                    // itself is released in the outer one.
                    reader.releaseStream();
               }
          } finally {
               stream.release();
          }
          return rwBook;
     }

     @Override protected void write(RWBook rwBook, OutputStream outputStream, WriterContext context) throws Throwable {
          PackageRW packageRW = context.getPackageRW();
          DocumentType documentType = packageRW.getDocumentType();
          rwBook.prepareForWrite();
          StylesRW stylesRW = new StylesRW();
          // The same StylesRW instance that was prepared here is queued below as the styles
          // writer.
          stylesRW.prepareForWrite(rwBook.getStyleSheet());
          OSOutputStream stream = new OSOutputStream(outputStream);
          try {
               BifBookWriter writer = new BifBookWriter(BookImpl.fromRWBook(rwBook), null,
                     stream, false, documentType, false, false, packageRW.getDocumentSaveOptions(), packageRW.getDocumentSaveCallback());
               try {
                    writer.writeExcel(documentType);
               } finally {
                    writer.releaseStream();
               }
          } finally {
               stream.release();
          }
          // Related parts are queued only after the main stream has been written successfully,
          // since an exception above skips these lines.
          context.addRelatedWrite(stylesRW, rwBook.getStyleSheet(), Constants.RELATIONSHIP_STYLES, "styles.xml");
          context.addRelatedWrite(new ThemeRW(rwBook.getStyleSheet().getPaletteSource()), rwBook.getStyleSheet().createTheme(),
                com.f1j.ooxml.office.dml.Constants.RELATIONSHIP_THEME, "theme/theme1.xml");
          context.addRelatedWrite(new DataCacheRW(rwBook), rwBook.getDataCache(), Constants.RELATIONSHIP_INSTANCE_CACHE, "datacache.bin");
     }
}
