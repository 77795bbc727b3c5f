/*
 * Packs a query data cache's directory tree into one binary package part and rebuilds it on read.
 * Writing walks the parent directory shared by the cache-info root and the cache root, depth
 * first. For each file it emits the relative path (writeUTF), the length (writeLong) and the raw
 * bytes, then ends with a "__EOF__" name. Reading takes records in that same format until the
 * marker, recreates each file under the same parent, and then adds a log control file under the
 * cache root. needsWrite decides from the document role, the cached data and the save callback
 * whether the part is written at all.
 */
package com.f1j.ooxml.actuate.essml;

import com.f1j.data.query.RWDataCache;
import com.f1j.ooxml.AbstractRW;
import com.f1j.ooxml.BinaryEngine;
import com.f1j.ooxml.PackageRW;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ss.ApplicationContext;
import com.f1j.ss.DocumentHelper;
import com.f1j.ss.DocumentSaveCallback;
import com.f1j.ss.DocumentType;
import com.f1j.ss.RWBook;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataCacheRW extends AbstractRW<RWDataCache, InputStream, RWDataCache, OutputStream, BinaryEngine> {

     /**
      * The book whose document is used on read to find the cache-info and cache directories
      * already on disk.
      */
     private final RWBook m_book;

     public DataCacheRW(RWBook book) {
          super(BinaryEngine.getInstance(), Constants.CONTENT_ESS_INSTANCE_CACHE);
          m_book = book;
     }

     /**
      * Also the largest chunk streamCopy moves per read, so the buffers below must be at least
      * this long.
      */
     private static final int BUFFER_SIZE = 1024;

     /**
      * Copies exactly bytesToRead bytes and leaves the rest of the input unread, so several
      * records can share one stream. A read may return fewer bytes than asked, and the loop keeps
      * going until the total is reached; for 2500 bytes the requests are 1024, 1024 and then 452.
      */
     private static void streamCopy(InputStream inputStream, OutputStream outputStream, final long bytesToRead, final byte[] buffer) throws IOException {
          int inBytes;
          int totalBytes = 0;
          while (bytesToRead > totalBytes) {
               // The int cast cannot overflow, because the request is capped at BUFFER_SIZE.
               inBytes = inputStream.read(buffer, 0, (int)Math.min(BUFFER_SIZE, bytesToRead - totalBytes));
               assert inBytes != -1;
               outputStream.write(buffer, 0, inBytes);
               totalBytes += inBytes;
          }
          assert totalBytes == bytesToRead;
     }

     /**
      * Fixed 48-byte content written as log.ctrl by addLogInfo.
      */
     private static final byte[] CONTROL_FILE = {
                   0,0,0,(byte)128,0,0,0,0,0,0,0,0,0,0,0,0,
                   0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
                   0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0
                   };

     /**
      * Does nothing if the directory is missing. Otherwise it creates AC_CACHE/log/log.ctrl only
      * when that file is absent, so a control file that already exists is never overwritten.
      */
     private static void addLogInfo(final File dataCacheDirectory) throws IOException {
          if (dataCacheDirectory.exists()) {
               File acCache = new File(dataCacheDirectory, "AC_CACHE");
               File logDir = new File(acCache, "log");
               File logCtrl = new File(logDir, "log.ctrl");
               if (!logCtrl.exists()) {
                    // Creates AC_CACHE and log as needed before the file is opened.
                    logDir.mkdirs();

                    OutputStream os = new FileOutputStream(logCtrl);

                    os.write(CONTROL_FILE);
                    os.close();
               }
          }
     }

     /**
      * Restores files from the record stream that DirectoryWriter produces, with every path
      * resolved relative to m_root.
      */
     private class DirectoryReader {

          private final byte[] m_buffer = new byte[BUFFER_SIZE];

          private final File m_root;

          private final DataInputStream m_inputStream;

          private final File m_cacheDataRoot;

          private DirectoryReader(File root, InputStream inputStream, File cacheDataRoot) {
               m_root = root;
               m_inputStream = new DataInputStream(inputStream);
               m_cacheDataRoot = cacheDataRoot;
          }

          protected void read() throws IOException {
               String fileName;
               long fileDataSize;
               // Each loop turn reads one record name. If the stream ends before "__EOF__",
               // readUTF throws EOFException.
               for (fileName = m_inputStream.readUTF(); !fileName.equals("__EOF__"); fileName = m_inputStream.readUTF()) {
                    File f = new File(m_root, fileName);
                    // entry names come from the document; keep them inside the cache root
                    if (!f.getCanonicalPath().startsWith(m_root.getCanonicalPath() + File.separator)) {
                         throw new IOException("Invalid cache entry: " + fileName);
                    }
                    // The length is read only after the path check, so a rejected entry stops the
                    // restore before any of its bytes are consumed.
                    fileDataSize = m_inputStream.readLong();

                    // Entry names can hold subdirectories, for example "info/a.dat", so the parent
                    // directories are created first.
                    f.getParentFile().mkdirs();
                    OutputStream outputStream = new FileOutputStream(f);

                    try {
                         // The finally closes the file even when the copy fails, but a partly
                         // written file stays on disk.
                         streamCopy(m_inputStream, outputStream, fileDataSize, m_buffer);
                    } finally {
                         outputStream.close();
                    }
               }

               // Runs only after every record has been restored, and targets the cache root passed
               // in by read.
               addLogInfo(m_cacheDataRoot);
          }
     }

     /**
      * True when the directory is missing, or when it exists and lists zero entries. If list()
      * returns null for a path that exists, the result is false.
      */
     private static boolean doesntExistOrIsEmpty(File dir) {
          String[] entries = dir.list();
          return !dir.exists() || (entries != null && entries.length == 0);
     }

     @Override
     protected RWDataCache read(RWDataCache dataCache, InputStream inputStream, ReaderContext context) throws Throwable {
          assert dataCache != null;

          final File cacheInfoRoot = ApplicationContext.getCacheInfoRoot(m_book.getDocument());
          final File cacheRoot = ApplicationContext.getCacheRoot(m_book.getDocument());

          if (!DocumentHelper.attachToExistingCache(context.getPackageRW().getDocumentOpenCallback()) || (doesntExistOrIsEmpty(cacheInfoRoot) && doesntExistOrIsEmpty(cacheRoot))) {
               // Both roots share a parent, and entry paths are relative to that parent, matching
               // what write produces.
               assert dataCache.getCacheInfoRoot().getParentFile().equals(dataCache.getCacheRoot().getParentFile());
               final File cacheDataRoot = dataCache.getCacheInfoRoot().getParentFile();

               new DirectoryReader(cacheDataRoot, inputStream, dataCache.getCacheRoot()).read();
          }
          return dataCache;
     }

     /**
      * Writes the record stream that DirectoryReader consumes, for every file under m_root.
      */
     private class DirectoryWriter {

          private final byte[] m_buffer = new byte[BUFFER_SIZE];

          private final File m_root;

          private final int m_rootPathLength;

          private final DataOutputStream m_outputStream;

          private DirectoryWriter(File root, OutputStream outputStream) {
               m_root = root;
               // Used to cut the root prefix from each path. With root "/tmp/c" (6 chars), the
               // file "/tmp/c/info/a.dat" gives substring(7), which is "info/a.dat".
               m_rootPathLength = m_root.getPath().length();
               m_outputStream = new DataOutputStream(outputStream);
          }

          protected void write() throws IOException {
               writeDirectory(m_root);

               // The marker comes after all files and tells the reader to stop.
               m_outputStream.writeUTF("__EOF__");
          }

          /**
           * Recurses depth first. An empty directory produces no record, so it is not recreated on
           * read.
           */
          private void writeDirectory(File directory) throws IOException {
               assert directory.isDirectory();

               for (File file : directory.listFiles()) {
                    if (file.isDirectory()) {
                         writeDirectory(file);
                    } else {
                         writeFile(file);
                    }
               }
          }

          private void writeFile(File file) throws IOException {
               assert file.isFile();

               final String fileName = file.getPath().substring(m_rootPathLength + 1);

               final long fileDateLength = file.length();

               m_outputStream.writeUTF(fileName);
               // The length is captured before copying, and streamCopy then moves exactly that
               // many bytes, matching the count the reader expects.
               m_outputStream.writeLong(fileDateLength);

               InputStream inputStream = new FileInputStream(file);

               try {
                    streamCopy(inputStream, m_outputStream, fileDateLength, m_buffer);
               }
               finally {
                    inputStream.close();
               }
          }
     }

     @Override
     protected void write(RWDataCache dataCache, OutputStream outputStream, WriterContext context) throws Throwable {
          assert dataCache.getCacheInfoRoot().getParentFile().equals(dataCache.getCacheRoot().getParentFile());

          // prepareForWrite runs before the directory is walked, so the walk sees the cache in
          // whatever state it leaves.
          dataCache.prepareForWrite();
          final File cacheDataRoot = dataCache.getCacheInfoRoot().getParentFile();

          new DirectoryWriter(cacheDataRoot, outputStream).write();
     }

     @Override
     public boolean needsWrite(RWDataCache dataCache, WriterContext context) {
          final PackageRW packageRW = context.getPackageRW();
          final DocumentSaveCallback callback = packageRW.getDocumentSaveCallback();
          final DocumentType type = packageRW.getDocumentType();

          try
          {
               return DocumentHelper.storesCache(type.getDocumentRole()) && dataCache.hasCachedData() &&
                     DocumentHelper.isWriteQueryCache(callback) && callback.getCacheStream() == null;
          }
          catch (Exception e)
          {
               e.printStackTrace();
               return false;
          }
     }
}
