package com.f1j.ooxml;

import com.f1j.drawing.theme.RWTheme;
import com.f1j.ooxml.actuate.DataCache;
import com.f1j.ooxml.actuate.DataCacheRW;
import com.f1j.ooxml.actuate.Design;
import com.f1j.ooxml.actuate.DesignRW;
import com.f1j.ooxml.actuate.Inst;
import com.f1j.ooxml.actuate.InstRW;
import com.f1j.ooxml.actuate.essml.EssWorkbookBinRW;
import com.f1j.ooxml.actuate.essml.ExcelTemplateRW;
import com.f1j.ooxml.actuate.essml.OpenXMLTemplateRW;
import com.f1j.ooxml.office.dml.ThemeManagerRW;
import com.f1j.ooxml.office.dml.ThumbnailRW;
import com.f1j.ooxml.office.sml.WorkbookRW;
import com.f1j.ooxml.pkg.Relationship;
import com.f1j.ooxml.pkg.RelationshipsRW;
import com.f1j.ss.Document;
import com.f1j.ss.DocumentHelper;
import com.f1j.ss.DocumentOpenCallback;
import com.f1j.ss.DocumentRole;
import com.f1j.ss.DocumentSaveCallback;
import com.f1j.ss.DocumentSaveOptionsImpl;
import com.f1j.ss.DocumentType;
import com.f1j.ss.RWBook;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.DisposableWrapper;
import com.f1j.util.GUID;
import com.f1j.util.Group;
import com.f1j.util.InvalidFileException;
import com.f1j.util.Locale;
import com.f1j.util.Reader;
import com.f1j.util.TwoWayMap;
import com.f1j.util.Writer;
import com.f1j.util.ZipInputStreamHandler;
import com.f1j.util.enums.EnumAdapter;
import com.f1j.util.enums.EnumAdapterMap;
import com.f1j.util.xml.XMLReaderFactory;
import com.f1j.util.xml.XMLWriterFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The master reader and writer for OOXML packages including the actuate ess extensions.
 *
 */
public class PackageRW implements Reader, Writer {

  /**
   * Maps each document role to the root relationship type its binary workbook is written under.
   * read() detects the document type from the same four relationship types.
   */
  private static TwoWayMap<DocumentRole, RelationshipType> s_documentRole2RelationshipType =
      new TwoWayMap<DocumentRole, RelationshipType>(
          new DocumentRole[]{
              DocumentRole.DESIGN,
              DocumentRole.EXECUTABLE,
              DocumentRole.INSTANCE,
              DocumentRole.VIEW
          },
          new RelationshipType[]{
              com.f1j.ooxml.actuate.Constants.RELATIONSHIP_REPORT_DESIGN,
              com.f1j.ooxml.actuate.Constants.RELATIONSHIP_REPORT_EXECUTABLE,
              com.f1j.ooxml.actuate.Constants.RELATIONSHIP_REPORT_INSTANCE,
              com.f1j.ooxml.actuate.Constants.RELATIONSHIP_REPORT_VIEW
          }
          );

  /**
   * Answer whether a given path is absolute.
   *
   * @param partName to examine.
   * @return whether the path is absolute.
   */
  private static boolean isAbsolute(String partName) {
    // The name must be non-empty.
    return partName.charAt(0) == '/';
  }

  /**
   * Answer the full path to the relationships part for a non-relationships part.
   *
   * @param partName name of the non-relationships part.
   * @return name of the relationships part.
   */
  static String getRelationshipsPath(String partName) {
    // Example: "/xl/workbook.xml" gives "/xl/_rels/workbook.xml.rels", and the package root "/"
    // gives "/_rels/.rels".
    String nameOnly = partName.substring(partName.lastIndexOf('/') + 1);
    return canonicalize(partName, "_rels/" + nameOnly + ".rels");
  }

  /**
   * The relationships reader and writer.
   */
  private final RelationshipsRW m_relationshipsRW;

  /**
   * A map from the name of a part to its content type.
   */
  private final ContentTypes m_contentTypes;

  /**
   * The enum adapter map associates each enum singleton with a specific enum adapter instance.
   */
  private final EnumAdapterMap m_enumAdapterMap;

  /**
   * A set of all paths seen.
   *
   */
  private final Set<String> m_paths = new HashSet<String>();

  /**
   * When reading from a file, the zip entry cached by the last exists() check. When writing, ignored.
   */
  private ZipEntry m_zipEntry;

  /**
   * Constructor.
   */
  public PackageRW() {
    m_relationshipsRW = new RelationshipsRW();
    m_contentTypes = new ContentTypes();
    m_enumAdapterMap = new EnumAdapterMap();
    m_zipEntry = null;
    m_documentType = DocumentType.OPEN_XML_WORKBOOK;
  }

  /**
   * @return the document type that we detected or will be saving
   */
  public DocumentType getDocumentType() {
    return m_documentType;
  }

  // region Path manipulation

  /**
   * Answer with a clean version of a path.
   *
   * Note: This code assumes that the path is not garbage
   *
   * @param parentPartName absolute path the relative path is resolved against
   * @param relativePartName path to clean
   * @return a clean path
   */
  public static String canonicalize(String parentPartName, String relativePartName) {
    assert isAbsolute(parentPartName);

    String partName = relativePartName;
    if (!isAbsolute(partName)) {
      // A parent ending in a slash is already a directory. Otherwise its last segment is dropped,
      // so "/xl/workbook.xml" resolves against "/xl/".
      String directoryPartName = parentPartName.charAt(parentPartName.length() - 1) == '/' ?
          parentPartName : parentPartName.substring(0, parentPartName.lastIndexOf('/') + 1);
      partName = directoryPartName + partName;
    }
    assert isAbsolute(partName);

    // This test also matches "../", so either kind of dot segment triggers the rewrite. Paths
    // without one are returned exactly as built.
    if (partName.indexOf("./") >= 0) {
      List<String> pieces = getPieces(partName);
      // Removing at the current index and stepping back keeps the loop on the element that slid
      // into that slot. For "../" both it and the piece before it are removed, so the index steps
      // back twice and the next ++ lands on the piece after the removed pair. Example: parent
      // "/xl/workbook.xml" with "../docProps/app.xml" gives "/xl/../docProps/app.xml", pieces "/",
      // "xl/", "../", "docProps/", "app.xml", and the result "/docProps/app.xml".
      for (int piece = 0; piece < pieces.size(); ++piece) {
        String s = pieces.get(piece);
        if (s.equals("./")) {
          pieces.remove(piece--);
        } else if (s.equals("../") && piece > 0 && !pieces.get(piece - 1).equals("../")) {
          pieces.remove(piece--);
          pieces.remove(piece--);
        }
      }

      partName = getWhole(pieces);
    }
    return partName;
  }

  /**
   * Answer a path relative to one path to another.
   *
   * @param parentPartName to make relative to.
   * @param partName to make relative.
   * @return the relativized path.
   */
  public static String relativize(String parentPartName, String partName) {
    assert isAbsolute(parentPartName);
    assert isAbsolute(partName);

    // The parent's last segment is omitted, so the result is relative to the parent's directory.
    // Example: from "/xl/workbook.xml" to "/docProps/app.xml" the common "/" is dropped, "xl/"
    // remains against "docProps/" and "app.xml", and the result is "../docProps/app.xml". To
    // "/xl/worksheets/sheet1.xml" the result is "worksheets/sheet1.xml".
    List<String> pieces = getPieces(parentPartName, true);
    List<String> pieces2 = getPieces(partName);

    while (!pieces.isEmpty() && pieces.get(0).equals(pieces2.get(0))) {
      pieces.remove(0);
      pieces2.remove(0);
    }

    // Each remaining directory of the parent becomes one "../" in front of what is left of the
    // target.
    while (!pieces.isEmpty()) {
      pieces.remove(0);
      pieces2.add(0, "../");
    }

    return getWhole(pieces2);
  }

  /**
   * Answer a list of the pieces of the path, each ending with a slash except possibly the last.
   *
   * For example, if path is /foo/./bar/baz, the list contains the strings "/", "foo/", "./", "bar/",
   * and "baz".
   *
   * @param path to break up
   * @return broken of path.
   */
  private static List<String> getPieces(String path) {
    return getPieces(path, false);
  }

  /**
   * Answer a list of the pieces of the path, each ending with a slash. If omit last is false and
   * the path does not end with a slash, the trailing remainder appears in the list as a last piece.
   *
   * For example, if path is /foo/./bar/baz, and omit last is false then the list contains the
   * strings "/", "foo/", "./", "bar/", and "baz".
   *
   * For example, if path is /foo/./bar/baz, and omit last is true then the list contains the
   * strings "/", "foo/", "./", and "bar/".
   *
   * @param path to break up.
   * @param omitLast whether to omit a trailing piece that does not end with a slash.
   * @return broken of path.
   */
  private static List<String> getPieces(String path, boolean omitLast) {
    List<String> result = new ArrayList<String>();
    int start = 0;
    int stop;
    // indexOf returns -1 when no slash remains, so adding one makes the test fail exactly then.
    // Otherwise stop is the index just past the slash, so each piece keeps its trailing slash.
    while ((stop = path.indexOf('/', start) + 1) > 0) {
      result.add(path.substring(start, stop));
      start = stop;
    }

    if (!omitLast && start < path.length()) {
      result.add(path.substring(start));
    }
    return result;
  }

  /**
   * Answer a string which is the concatenation of the elements of the collection.
   *
   * @param strings to concatenate.
   * @return concatenation of the collection.
   */
  private static String getWhole(Collection<String> strings) {
      StringBuilder builder = new StringBuilder();
      for (String string : strings) {
        builder.append(string);
      }
      return builder.toString();
  }

  // endregion

  // region EnumAdapters

  public <E extends Enum> EnumAdapter<E> getEnumAdapter(Class<E> enumClass, int version) {
    return m_enumAdapterMap.getAdapter(enumClass,  version);
  }

  public <E extends Enum> EnumAdapter<E> getEnumAdapter(Class<E> enumClass, String defaultValue) {
    return m_enumAdapterMap.getAdapter(enumClass,  defaultValue);
  }

  public <E extends Enum> EnumAdapter<E> getEnumAdapter(E instance) {
    return m_enumAdapterMap.getAdapter(instance);
  }

  // endregion

  // region read

  /**
   * The Basic Locale Info for events that occur during read(). Provided for use by
   * sub-decoder objects, so that they can lock the group without locking the book.
   * This way, they can trigger warnings for invalid input which is detected during
   * the reading process.
   */
  private BasicLocaleInfo m_bli;

  @Override
  public BasicLocaleInfo getBasicLocaleInfo() {
    return m_bli;
  }

  /**
   * A ZIP file object to use to get file entries. Used only when reading from a file.
   */
  private ZipFile m_zipFile;

  /**
   * The handler for the entries of a ZIP stream. Used only when reading from a stream.
   */
  private ZipInputStreamHandler m_zipHandler;

  /**
   * The XMLReaderFactory for creating XML readers. Used only when importing.
   */
  private XMLReaderFactory m_xmlReaderFactory;

  /**
   * The callback for the open process.  Used only when importing.
   */
  private DocumentOpenCallback m_documentOpenCallback;
  
  /**
   * The document type of the file. 
   */
  private DocumentType m_documentType = DocumentType.OPEN_XML_WORKBOOK;

  /**
   * Read the whole package for an import process.
   *
   * @param file to read the parts from.
   * @param document the document the book belongs to.
   * @param group to use, or null to take the book's group or to create one from the design properties.
   * @param book to write to or null when importing.
   * @param documentOpenCallback the callback for the open process.
   * @return the book that was read.
   *
   * @throws IOException from within classes.
   * @throws AccessDeniedException AccessDeniedException from within classes.
   * @throws InvalidFileException InvalidFileException from within classes.
   */
  public RWBook read(File file, Document document, Group group, RWBook book, DocumentOpenCallback documentOpenCallback)
      throws IOException, AccessDeniedException, InvalidFileException {
    if (group == null && book != null) {
      group = book.getGroup();
    }

    initRead(file, group, documentOpenCallback);
    try {

      readContentTypes();

      boolean readWorkbookData = false;

      ReaderContext readerContext = new PartReaderContext(this, "/");
      Relationship[] relationships = null;

      // Detect the document type from the first root relationship type that is present.
      if ((relationships = readerContext.getRelationships(com.f1j.ooxml.actuate.Constants.RELATIONSHIP_REPORT_DESIGN)).length > 0) {
        m_documentType = DocumentType.ACTUATE_10_WORKBOOK;
      } else if ((relationships = readerContext.getRelationships(com.f1j.ooxml.actuate.Constants.RELATIONSHIP_REPORT_EXECUTABLE)).length > 0) {
        m_documentType = DocumentType.ACTUATE_10_REPORT_EXECUTABLE;
      } else if ((relationships = readerContext.getRelationships(com.f1j.ooxml.actuate.Constants.RELATIONSHIP_REPORT_INSTANCE)).length > 0) {
          m_documentType = DocumentType.ACTUATE_10_REPORT_INSTANCE;
      } else if ((relationships = readerContext.getRelationships(com.f1j.ooxml.actuate.Constants.RELATIONSHIP_REPORT_VIEW)).length > 0) {
          m_documentType = DocumentType.ACTUATE_10_REPORT_VIEW;
      } else if ((relationships = readerContext.getRelationships(com.f1j.ooxml.office.Constants.RELATIONSHIP_OFFICE_DOCUMENT)).length > 0) {
        m_documentType = DocumentType.OPEN_XML_WORKBOOK;
      }
         
      // When no known root relationship exists, relationships holds the empty array from the last
      // query, nothing is read, and InvalidFileException is thrown below. Only the first
      // relationship of the detected type is used.
      if (relationships.length > 0) {
        Relationship workbookRelationship = relationships[0];
        ContentType ct = m_contentTypes.getContentType(workbookRelationship.getTarget());

        // A workbook target of any other content type leaves this null, which also ends in
        // InvalidFileException.
        AbstractRW workbookRW = null;
        if (ct.equals(com.f1j.ooxml.office.sml.Constants.CONTENT_SML_SHEET_MAIN_XML)) {
          workbookRW = new WorkbookRW();
        } else if (ct.equals(com.f1j.ooxml.actuate.Constants.CONTENT_ESS_BINARY_WORKBOOK)) {
          // fast binary workbook
          workbookRW = new EssWorkbookBinRW();
        }

        // Read the property parts for the document's GUIDs, locales, and view passwords.
        if (workbookRW != null) {
          boolean needNewDataCacheGUID = DocumentHelper.needNewDataCacheGUID(documentOpenCallback,
                                                                             m_documentType);

          ReaderContext inst = readerContext.getRelatedContext(com.f1j.ooxml.actuate.Constants.RELATIONSHIP_DATACACHE_PROPERTIES);
          DataCache dataCache = new DataCacheRW().read(new DataCache(), inst);
          // A null here, whether a new GUID was requested or the part held none, makes a report
          // instance fall back to its file GUID below.
          GUID dataCacheGUID = needNewDataCacheGUID ? null : dataCache.getGUID();

          inst = readerContext.getRelatedContext(com.f1j.ooxml.actuate.Constants.RELATIONSHIP_INSTANCE_PROPERTIES);
          Inst instance = new InstRW().read(new Inst(), inst);

          GUID documentFileGUID = instance.getGUID();
          // The data cache GUID is set and reported only when the instance part supplies a file
          // GUID. Otherwise neither GUID is set here.
          if (documentFileGUID != null) {
            DocumentHelper.notifyFileGUID(documentOpenCallback, documentFileGUID.toString());
            DocumentHelper.setFileGUID(document, documentFileGUID);

            if (dataCacheGUID == null) {
              if (m_documentType == DocumentType.ACTUATE_10_REPORT_INSTANCE) {
                // assume version corresponds to initial implementations
                assert instance.getWriterVersion().getMajor() ==10;
                assert instance.getWriterVersion().getMinor()==0;
                assert instance.getWriterVersion().getMicro()==0;
                // fall back to the file GUID
                dataCacheGUID = documentFileGUID;
              }
            }

            DocumentHelper.setDataCacheGUID(document, dataCacheGUID, this);
            DocumentHelper.notifyDataCacheGUID(documentOpenCallback, DocumentHelper.getDataCacheGUID(document).toString());
          }

          inst = readerContext.getRelatedContext(com.f1j.ooxml.actuate.Constants.RELATIONSHIP_DESIGN_PROPERTIES);
          Design design = new DesignRW().read(new Design(), inst);

          // With neither a group nor a book supplied, the group is built from the locales stored
          // in the design part. That part must therefore be read before the book is created.
          if (group == null) {
            group = new Group(design.getEssUILocale().intValue(), design.getEssFormatLocale().intValue());
            DocumentHelper.notifyGroup(m_documentOpenCallback, group);
          }

          // The group lock covers creating the book, applying the view passwords and reading the
          // workbook and templates. It is released even if a read fails.
          group.getLock();
          try {

            if (book == null) {
              book = RWBook.Factory.newInstance(document, group, this);
            }
            assert book.getDocument() == document && book.getGroup() == group;

            book.setOpenPasswordForView(design.getOpenPassword());
            book.setModifyPasswordForView(design.getModifyPassword());
            // only used by instances and views
            book.setEncryptionForView(design.getEssEncryption());

            ReaderContext contentsStream = readerContext.getRelatedContext(relationships[0]);
            try {
              workbookRW.read(book, contentsStream);
              readWorkbookData = true;
            } finally {
              contentsStream.dispose();
            }

            // import passed through templates
            boolean readTemplates = !DocumentHelper.attachToExistingCache(m_documentOpenCallback);

            // Read the xls template
            ExcelTemplateRW excelTemplateRW= new ExcelTemplateRW(readTemplates);
            inst = readerContext.getRelatedContext(com.f1j.ooxml.actuate.Constants.RELATIONSHIP_PASSTHROUGH_TEMPLATE);
            excelTemplateRW.read(book, inst);

            OpenXMLTemplateRW openXMLTemplateRW = new OpenXMLTemplateRW(readTemplates);
            inst = readerContext.getRelatedContext(com.f1j.ooxml.actuate.Constants.RELATIONSHIP_PASSTHROUGH_XLSM_TEMPLATE);
            openXMLTemplateRW.read(book, inst);

          } finally {
            group.releaseLock();
          }
        }
      }

      if (!readWorkbookData) {
        // no workbook part could be read
        throw new InvalidFileException();
      }

      // Document type and data source info are set under a second lock, after the workbook has
      // been read and the first lock released.
      group.getLock();
      try {
        DocumentHelper.setDocumentType(book.getDocument(), m_documentType, this);
        book.finishDataSourceInfo();
      } finally {
        group.releaseLock();
      }
      return book;
    } finally {
      // Closes the zip file whether reading succeeded or not.
      finishRead();
    }
  }

  public void read(File file, RWTheme theme) throws IOException, InvalidFileException, AccessDeniedException {
    initRead(file, null, new DocumentOpenCallback());
    read(theme);
  }

  public void read(InputStream inputStream, RWTheme theme) throws IOException, InvalidFileException, AccessDeniedException {
    initRead(inputStream, null, new DocumentOpenCallback());
    read(theme);
  }

  private void read(RWTheme theme)
      throws IOException, AccessDeniedException, InvalidFileException {
    // initRead opens the package before this try, so finishRead here closes it on every outcome of
    // the theme read.
    try {
      readContentTypes();

      boolean readTheme = false;
      Map<String, Relationship> relationships
        = readRelationships("/");
      // Any office-document relationship whose target is a theme manager part counts as a
      // successful read, and so does any thumbnail relationship. A package with neither is
      // rejected.
      for (Relationship relationship : relationships.values()) {
        if (relationship.getType().equals(com.f1j.ooxml.office.Constants.RELATIONSHIP_OFFICE_DOCUMENT)) {
          String path = relationship.getTarget();
          ContentType ct = m_contentTypes.getContentType(path);
          if (ct.equals(com.f1j.ooxml.office.dml.Constants.CONTENT_THEME_MANAGER_XML)) {
            ThemeManagerRW themeManagerRW = new ThemeManagerRW();
            ReaderContext readerContext = new PartReaderContext(this, path);
            try {
              themeManagerRW.read(theme, readerContext);
              readTheme = true;
            } finally {
              readerContext.dispose();
            }
         }
        } else  if (relationship.getType().equals(com.f1j.ooxml.office.Constants.RELATIONSHIP_THUMBNAIL)) {
          String path = relationship.getTarget();
          ThumbnailRW thumbnailRW = new ThumbnailRW();
          ReaderContext thumbnailReaderContext = new PartReaderContext(this, path);
          try {
            thumbnailRW.read(theme, thumbnailReaderContext);
            readTheme= true;
          } finally {
            thumbnailReaderContext.dispose();
          }
       }
      }

      if (!readTheme) {
        throw new InvalidFileException();
      }
     } finally {
      finishRead();
    }
   }

  /**
   * Prepare to import a package from a file.
   *
   * @param file to import from.
   * @param group to pass to the factory or null if only book not null.
   * @param documentOpenCallback the callback for the open process.
   *
   * @throws IOException from classes.
   */
  protected void initRead(File file, Group group, DocumentOpenCallback documentOpenCallback) throws IOException {
    initRead(group, documentOpenCallback);
    // Exactly one of m_zipFile and m_zipHandler is set. finishRead, exists and getInputStream rely
    // on this to pick the source.
    m_zipFile = new ZipFile(file, ZipFile.OPEN_READ);
    m_zipHandler = null;
  }

  /**
   * Prepare to import a package from a stream.
   *
   * @param inputStream to import from.
   * @param group to pass to the factory or null if only book not null.
   * @param documentOpenCallback the callback for the open process.
   *
   * @throws IOException from classes.
   */
  void initRead(InputStream inputStream, Group group, DocumentOpenCallback documentOpenCallback) throws IOException {
    initRead(group, documentOpenCallback);
    m_zipFile = null;
    m_zipHandler = new ZipInputStreamHandler(inputStream);
  }

  private void initRead(Group group, DocumentOpenCallback documentOpenCallback) {
    assert documentOpenCallback != null;
    // This is the same locale-info code that write() uses.
    m_bli = Locale.getBasicLocaleInfo(group, 1073741828);
    m_xmlReaderFactory = XMLReaderFactory.getInstance();
    m_documentOpenCallback = documentOpenCallback;
  }

  /**
   * Cleanup after closing the package.
   *
   * @throws IOException while improting data.
   */
  void finishRead() throws IOException {
    assert (m_zipFile == null) != (m_zipHandler == null):
      "Exactly one of zip file or zip entry manager must be non-null";
    // This closes only the zip file. Nothing here closes the stream handler or its input stream.
    if (m_zipFile != null) {
      m_zipFile.close();
    }
  }

  public File getFile() {
    // Valid only while reading from a file, not from a stream.
    assert m_zipFile != null: "Must not call getFile() when not reading from the filesystem";
    return new File(m_zipFile.getName());
  }

  /**
   * Answer the reader and writer of the relationships parts.
   *
   * @return the relationships reader and writer.
   */
  RelationshipsRW getRelationshipsRW() {
    return m_relationshipsRW;
  }

  /**
   * Read the content types stream.
   *
   * @throws AccessDeniedException if the user does not have the appropriate access rights
   * @throws InvalidFileException if there is no content type.
   * @throws IOException from within classes.
   */
  void readContentTypes()
      throws AccessDeniedException, InvalidFileException, IOException {
    // Cleared first so entries from an earlier read or write on this instance do not carry over.
    m_contentTypes.clear();
    String partName = "/[Content_Types].xml";
    ReaderContext readerContext = new PartReaderContext(this, partName);
    try {
      new ContentTypesRW().read(m_contentTypes, readerContext);
    } finally {
      readerContext.dispose();
    }
  }

  /**
   * Answer with the content type mapping.
   *
   * @return the content type mapping.
   */
  ContentTypes getContentTypes() {
    return m_contentTypes;
  }

  /**
   * Read the relationships for a part.
   *
   * @param partName path to the part.
   * @return the relationships given to the part or an empty map if there is no relationships part.
   *
   * @throws IOException from within classes.
   * @throws AccessDeniedException if the user does not have the appropriate access rights
   * @throws InvalidFileException from within classes.
   */
  public Map<String, Relationship> readRelationships(String partName)
      throws IOException, AccessDeniedException, InvalidFileException {
    String relationshipsPartName = getRelationshipsPath(partName);
    if (exists(relationshipsPartName)) {
      ReaderContext readerContext = new PartReaderContext(this, relationshipsPartName);
      try {
        // The relationships reader hands back its map inside a DisposableWrapper.
        return
          (Map<String, Relationship>)
            ((DisposableWrapper) m_relationshipsRW.read(null,  readerContext)).value ;
      } finally {
        readerContext.dispose();
      }
    } else {
      return new HashMap<String, Relationship>();
    }
  }

  /**
   * Test for the existence of a part, but does not save the InputStream.
   *
   * @param partName path to test.
   * @return whether the existence can be confirmed.
   */
  private boolean exists(String partName) {
    assert isAbsolute(partName);
    // Zip entry names carry no leading slash, so it is stripped before the lookup.
    partName = partName.substring(1);
    return
        m_zipFile != null
          ? getZipEntry(partName, true) != null
          : m_zipHandler.exists(partName);

  }

  /**
   * Return the ZipEntry of a part with a given name, or null if there is none.
   *
   * @param partName of the part to get.
   * @param save whether to cache the entry for the next lookup.
   * @return zipentry for the part.
   */
  private ZipEntry getZipEntry(String partName, boolean save) {
    assert m_zipFile != null: "Cannot call getZipEntry when not reading from a file";
    ZipEntry result;
    if (m_zipEntry != null && m_zipEntry.getName().equals(partName)) {
      result = m_zipEntry;
    } else {
      result = m_zipFile.getEntry(partName);
    }
    // With save true the entry is cached for the next lookup of the same name; with save false the
    // cache is cleared. So exists() followed by getInputStream() for one part looks the entry up
    // only once.
    m_zipEntry = save ? result : null;
    return result;
  }

  public InputStream getInputStream(String partName)
      throws InvalidFileException, IOException {
    assert (m_zipFile != null) != (m_zipHandler != null);
    assert isAbsolute(partName);
    partName = partName.substring(1);

    InputStream result;
    if (m_zipFile != null) {
      ZipEntry entry = getZipEntry(partName, false);
      // A part missing from a zip file raises InvalidFileException rather than returning a null
      // stream.
      if (entry == null) {
        throw new InvalidFileException();
      }
      result = m_zipFile.getInputStream(entry);
    } else {
      result = m_zipHandler.getInputStream(partName);
    }
    return result;
  }

  public XMLReaderFactory getXMLReaderFactory() {
    return m_xmlReaderFactory;
  }

  public DocumentOpenCallback getDocumentOpenCallback() throws IOException {
    return m_documentOpenCallback;
  }

  @Override
  public Object getFileRecoveryCookie() {
    // Null when the open callback holds no recoverable file exception.
    return m_documentOpenCallback.getRecoverableFileException() == null ? null
        : m_documentOpenCallback.getRecoverableFileException().getCookie();
  }

  // endregion

  // region Write

  /**
   * Add a content types to the map.
   *
   * @param extension of file whose content type is to be added.
   * @param contentType content type to add.
   */
  public void addDefaultContentType(String extension, ContentType contentType) {
    // The first type registered for an extension wins. A later, different type only trips the
    // assertion when assertions are enabled, and is otherwise ignored.
    ContentType oldContentType = m_contentTypes.getDefault(extension);
    if (oldContentType == null) {
      m_contentTypes.addDefault(extension, contentType);
    } else {
      assert oldContentType.equals(contentType);
    }
  }

  /**
   * Add an override for a specific part to the content type map.
   *
   * @param partName of the part whose content type is to be added.
   * @param newContentType content type to add.
   */
  void addOverrideContentType(String partName, ContentType newContentType) {
    // Same rule as for defaults: the first override registered for a part wins.
    ContentType oldContentType = m_contentTypes.getOverride(partName);

    if (oldContentType == null) {
      m_contentTypes.addOverride(partName, newContentType);
    } else {
      assert oldContentType.equals(newContentType);
    }
  }

  /**
   * A shim for the Errors thrown from write().
   *
   * @param e error thrown.
   * @throws IOException rethrown if a shim.
   * @return never.
   * @throws UndeclaredThrowableException rethrown if nether an Error nor a RuntimeException
   *                                      nor an IOException.
   */
  private UndeclaredThrowableException rethrowWrite(Throwable e) throws IOException {
    // Always throws. The return type lets callers write "throw rethrowWrite(e)" so the compiler
    // sees the path end. Errors, runtime exceptions and IOExceptions pass through unchanged; any
    // other checked exception is wrapped.
    if (e instanceof Error) {
      throw (Error) e;
    } if (e instanceof RuntimeException) {
      throw (RuntimeException) e;
    } if (e instanceof IOException) {
      throw (IOException) e;
    } else {
      throw new UndeclaredThrowableException(e);
    }
  }

  /**
   * The output stream to which the packages must be written.
   */
  private ZipOutputStream m_zipOutputStream;

  /**
   * The XMLWriterFactory for creating XML writers.  Used only when writing.
   */
  private XMLWriterFactory m_xmlWriterFactory;

  /**
   * The callback for the save process.  Used only when writing.
   */
  private DocumentSaveCallback m_documentSaveCallback;

  private DocumentSaveOptionsImpl m_documentSaveOptions;
  
  /**
   * Write the package.
   * 
   * @param stream the stream to which the data must be written.
   * @param book the source for the data
   * @param documentType the type of document to write
   * @param documentSaveCallback the callback for the save process
   * @param compatibility the save options
   * @throws IOException
   */
  public void write(OutputStream stream, RWBook book, DocumentType documentType,
          DocumentSaveCallback documentSaveCallback,
          DocumentSaveOptionsImpl compatibility)
          throws IOException {
    m_bli = book.getGroup().getBasicLocaleInfo(1073741828);

    m_xmlWriterFactory = XMLWriterFactory.forGroup(book.getGroup());
    m_zipOutputStream = new ZipOutputStream(stream);
    
    // Set up for callbacks during the write process
    m_documentSaveCallback = documentSaveCallback;
    m_documentSaveOptions = compatibility;

    WriterContext writerContext = new PartWriterContext(this, "/");
    try {
      // Cleared so types from an earlier read or write on this instance are not written. "xml" is
      // then registered as the default for every XML part.
      m_contentTypes.clear();
      addDefaultContentType("xml", com.f1j.ooxml.office.Constants.CONTENT_XML);
      assert documentType.isOpenXML();
      this.m_documentType = documentType;      
      
      DocumentRole documentRole = documentType.getDocumentRole();

      // Native documents get the instance, data cache and design property parts, the binary
      // workbook and both pass-through templates. Other types get a SpreadsheetML workbook and app
      // properties.
      if (m_documentType.isNative()) {
        Inst instance = new Inst();
        DataCache dataCache = new DataCache();
        dataCache.setGUID(DocumentHelper.getDataCacheGUID(book.getDocument()));
        Design design = new Design();

        Group group = book.getGroup();
        DocumentSaveOptionsImpl.ProtectionImpl protection = m_documentSaveOptions.getViewProtection();
        design.initEss(group.getUILocale(), group.getFormatLocale(), protection.getOpenPassword(),
                       protection.getModifyPassword(), protection.getDocumentEncryption());

        writerContext.addRelatedWrite(new InstRW(), instance,
                com.f1j.ooxml.actuate.Constants.RELATIONSHIP_INSTANCE_PROPERTIES, "/docProps/inst.xml");

        writerContext.addRelatedWrite(new DataCacheRW(), dataCache,
                com.f1j.ooxml.actuate.Constants.RELATIONSHIP_DATACACHE_PROPERTIES, "/docProps/dataCache.xml");

        writerContext.addRelatedWrite(new DesignRW(), design,
                com.f1j.ooxml.actuate.Constants.RELATIONSHIP_DESIGN_PROPERTIES, "/docProps/design.xml");

        // The binary workbook is related under the relationship type for the document's role. That
        // role must be one of the four keys of s_documentRole2RelationshipType.
        writerContext.addRelatedWrite(new EssWorkbookBinRW(), book, s_documentRole2RelationshipType.get(documentRole),
                "/ess/workbook.bin");

        writerContext.addRelatedWrite(new ExcelTemplateRW(true), book,
                com.f1j.ooxml.actuate.Constants.RELATIONSHIP_PASSTHROUGH_TEMPLATE, "/ess/template.xls");

        writerContext.addRelatedWrite(new OpenXMLTemplateRW(true), book,
                com.f1j.ooxml.actuate.Constants.RELATIONSHIP_PASSTHROUGH_XLSM_TEMPLATE,
                "/ess/template.xlsm");

        // The document's file GUID is set from the Inst queued above.
        DocumentHelper.setFileGUID(book.getDocument(), instance.getGUID());

      } else {
        boolean isMacroEnabled = 
            (m_documentType == DocumentType.OPEN_XML_MACRO_ENABLED_REPORT_VIEW) ;

        WorkbookRW workbookRW = new WorkbookRW(isMacroEnabled);
        writerContext.addRelatedWrite(workbookRW, book,
                com.f1j.ooxml.office.Constants.RELATIONSHIP_OFFICE_DOCUMENT, "/xl/workbook.xml");
        
        writerContext.addRelatedWrite(new AppRW(), new Inst(),
               com.f1j.ooxml.Constants.RELATIONSHIP_APP, "/docProps/app.xml");
      }

      // Content types are written after every part, so any type or override added while the parts
      // are written is listed.
      writerContext.finishRelatedWrites();

      WriterContext contentTypesWriterContext = new PartWriterContext(this, "/[Content_Types].xml");
      try {
        new ContentTypesRW().write(m_contentTypes, contentTypesWriterContext);
      } finally {
        contentTypesWriterContext.dispose();
      }
    } catch (Throwable e) {
      throw rethrowWrite(e);
    } finally {
      writerContext.dispose();
      // finish() completes the zip without closing the caller's stream. It runs even when writing
      // failed.
      m_zipOutputStream.finish();
    }
  }

  public XMLWriterFactory getXMLWriterFactory() {
    return m_xmlWriterFactory;
  }

  public OutputStream getOutputStream(String partName) throws IOException {
    assert isAbsolute(partName);
    partName = partName.substring(1);
    // Starting a new entry ends the previous one, so parts are written one at a time through the
    // same shared wrapper.
    m_zipOutputStream.putNextEntry(new ZipEntry(partName));
    if (m_outputStreamWrapper == null) {
      m_outputStreamWrapper = new OutputStreamWrapper();
    }
    return m_outputStreamWrapper;
  }
  
  private OutputStreamWrapper m_outputStreamWrapper;
  
  /**
   * Forwards every call to the zip stream. close() ends only the current entry, so a part writer
   * may close its stream without closing the package.
   */
  private final class OutputStreamWrapper extends OutputStream {

    @Override
    public void write(int b) throws IOException {
      m_zipOutputStream.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
      m_zipOutputStream.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      m_zipOutputStream.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
      m_zipOutputStream.flush();
    }

    @Override
    public void close() throws IOException {
      m_zipOutputStream.closeEntry();
    }
  }

  public DocumentSaveCallback getDocumentSaveCallback() {
    return m_documentSaveCallback;
  }
  
  public DocumentSaveOptionsImpl getDocumentSaveOptions() {
      return m_documentSaveOptions;
  }

  /**
   * Test for whether a path has been seen by the writers.
   *
   * @param partName to be tested.
   * @return whether the path has been seen by the writers.
   */
  boolean hasPath(String partName) {
    return m_paths.contains(partName);
  }

  /**
   * Record a path as having been seen.
   *
   * @param partName to be recorded.
   */
  void addPath(String partName) {
    m_paths.add(partName);
  }

  /**
   * Whether the client has already been warned that its data is likely to be lost.
   */
  private boolean m_hasSetLostData = false;
  
  /**
   * Set this flag when its detected that data may have been lost saving the workbook.
   * This will also warn the client only once.
   */
  public final void setLostData() throws IOException {
    // Warns at most once per PackageRW. With no save callback, nothing is reported and the flag
    // stays unset.
    if (m_documentSaveCallback != null && !m_hasSetLostData) {
      DocumentHelper.foreignFileFormatLosesData(m_documentSaveCallback);
      m_hasSetLostData = true;
    }
  }

  // endregion
}
