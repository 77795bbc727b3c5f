package com.f1j.ss;

import com.obvivio.io.RandomAccessFile;
import com.obvivio.util.RefCounter;
import com.f1j.io.ARL;
import com.f1j.office.CompatibilityMode;
import com.f1j.office.GroupCompatibilityOptions;
import com.f1j.ss.reports.Report;
import com.f1j.ss.reports.ReportState;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.F1UnsupportedOperationException;
import com.f1j.util.GUID;
import com.f1j.util.Group;
import com.f1j.util.GroupLocal;
import com.f1j.util.Lockable;
import com.f1j.util.Reader;
import com.f1j.util.Trial;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;

/**
 * Represents a document whose data is read into a Book.
 * The DocumentType can be tested with getDocumentType() to determine specific actions to take.
 * @see com.f1j.ss.DocumentType
 */
public class Document implements RefCounter, Lockable {

    private static Logger s_logger = null;

    private static Logger getLogger() {
        if (s_logger == null) {
            s_logger = new Logger();
        }
        return s_logger;
    }

    private int             m_nRefs = 1;
    private boolean         m_isAutoExecuting = false;
    private ARL             m_arl;
    private BookImpl        m_book;
    private RandomAccessFile m_raf;
    private final Status      m_status = new Status();

    private DocumentType    m_documentType;
    private CompatibilityMode m_compatibilityMode;
    private final DocumentSaveOptionsImpl m_documentSaveOptions;
    private final boolean   m_bBorrowedBook;
    private final BookListener m_bookListener = new BookListener.Adapter();
    private final boolean   m_wasCreatedEmpty;
    private final GUID m_instanceGUID = GUID.createRandom();
    private GUID m_fileGUID = null;
    private GUID m_dataCacheGUID = GUID.createRandom();
    private final ApplicationContext m_applicationContext;
    private boolean m_loading;
    private boolean m_closing;
    
    /**
     * Rethrows IOException, F1Exception and unchecked throwables unchanged. Any other checked
     * throwable is wrapped and returned, not thrown. Callers write "throw rethrow(t)" so the
     * compiler sees that every path ends in a throw.
     */
    private static UndeclaredThrowableException rethrow(Throwable t) throws IOException, F1Exception
    {
        if (t instanceof IOException) {
            throw (IOException) t;
        }
        else if (t instanceof F1Exception) {
            throw (F1Exception) t;
        }
        else if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        else if (t instanceof Error) {
            throw (Error)t;
        }
        else {
            return new UndeclaredThrowableException(t);
        }
        
    }


    // CONSTRUCTION...............................................................................

    Document(Group group, ApplicationContext ctx) {
        if (group != null) {
            group.getLock();
        }
        try {
            m_applicationContext = ctx != null ? ctx : new ApplicationContext();
            setDocumentType(DocumentType.CURRENT_FORMAT, false);
            m_bBorrowedBook = false;
            m_book = new BookImpl(this, group, false);
            m_wasCreatedEmpty = true;
            m_book.getLock();
            try {
                m_book.addBookListener(m_bookListener);
                m_book.initBook();

                m_documentSaveOptions = new DocumentSaveOptionsImpl(m_book);

                setNameFromDefault();
            }
            finally { m_book.releaseLock(); }
        }
        finally {
            if (group != null) {
                group.releaseLock();
            }
        }
    }

    public Document(Group group) { this(group, null); }

    /**
     * Wraps a book that was already read. m_nRefs starts at 0, so the owner must addRef before
     * release. close keeps m_book because the book is borrowed.
     */
    Document(BookImpl book) {
        m_bBorrowedBook = true;

        m_nRefs = 0;
        m_wasCreatedEmpty = false;

        m_book = book;
        m_book.getLock();
        try {
            m_applicationContext = new ApplicationContext();
            assert m_book.getDocument() == null;
            setDocumentType(DocumentType.fromOldFileType(m_book.getReadResults().getFileType()), false);
            m_documentSaveOptions = new DocumentSaveOptionsImpl(m_book.getReadResults(),
                                                                m_book.getReadResults().getOpenPassword(),
                                                                null);

        } finally { m_book.releaseLock(); }
    }

    /**
     * Copy constructor. The source book stays locked for the whole copy. The copy shares the
     * source's ARL and application context but opens no file handle and takes no file lock, so
     * isThisDocument is false for it.
     */
    private Document(final Document doc, final com.f1j.util.CopyInfo copyInfo) throws F1Exception {
        doc.m_book.getLock();
        try {
            setDocumentType(doc.m_documentType, false);
            m_fileGUID = doc.m_fileGUID;
            m_applicationContext = doc.m_applicationContext;

            final Group dstGroup = (Group)doc.getBook().getGroup().getDstCopy(copyInfo);

            assert getLogger().fine("Creating document with format locale: " + dstGroup.getFormatLocale());
            assert getLogger().fine("Creating document with ui locale: " + dstGroup.getUILocale());

            m_book = new BookImpl(this, dstGroup, false);
            m_bBorrowedBook = false;
            m_book.getLock();
            try {
                m_book.copyAll(doc.m_book);
                m_arl = doc.m_arl;

                m_documentSaveOptions = new DocumentSaveOptionsImpl(m_book);
                m_documentSaveOptions.set(doc.m_documentSaveOptions);

                m_book.addBookListener(m_bookListener);
                m_wasCreatedEmpty = doc.m_wasCreatedEmpty;
            } finally { m_book.releaseLock(); }
        }
        finally {
            doc.m_book.releaseLock();
        }
    }

    /**
     * Constructs a Document object by reading in the data from the specified file.
     * @param group active Group.
     * @param file the resource to open.
     * @param callback a callback class for displaying messages to the user that the resource might
     * require.  The callback may be null.
     * @throws FileNotFoundException if the file does not exist.
     * @throws IOException when the file could not be opened.
     * @throws F1Exception when the document could not be read.
     */
    public Document(Group group, final File file, DocumentOpenCallback callback)
        throws IOException, F1Exception 
    {
        this(group, file, false, callback);
    }

    /**
     * Constructs a Document object by reading in the data from the specified file.
     * @param group active Group.
     * @param file the resource to open.
     * @param ctx optional application context.  May be null.
     * @param forceReadOnly true to force the file to be opened read-only, regardless of its file attributes.
     * @param callback a callback class for displaying messages to the user that the resource might
     * require.  The callback may be null.
     * @throws FileNotFoundException if the file does not exist.
     * @throws IOException when the file could not be opened.
     * @throws F1Exception when the document could not be read.
     */
    protected Document(Group group, final File file, ApplicationContext ctx,
                       boolean forceReadOnly, DocumentOpenCallback callback)
        throws IOException, F1Exception 
    {
        if (group != null) {
            group.getLock();
        }
        m_loading = true;
        try {
            final DocumentOpenCallback _callback = checkDocumentOpenCallback(callback);

            m_bBorrowedBook = false;
            m_wasCreatedEmpty = false;

            m_arl = ARL.getARL(file.getAbsoluteFile());
            m_applicationContext = ctx != null ? ctx : new ApplicationContext();

            final File rwFile = m_arl.getFile();
            if (!rwFile.exists()) {
                throw new FileNotFoundException();
            }
            // Read-write access is tried first. If the file cannot be opened for writing, it is
            // reopened "r", the callback is told, and the document is forced read-only. If the
            // callback throws, the handle is closed before the rethrow.
            try {
                m_raf = RandomAccessFile.create(rwFile, "rw");
            }
            catch (FileNotFoundException e) {
                m_raf = RandomAccessFile.create(rwFile, "r");
                try {
                    _callback.notifyReadOnly();
                    forceReadOnly = true;
                }
                catch (Throwable t) {
                    m_raf.close();
                    throw rethrow(t);
                }
            }
            /*
             * at this point we successfully opened the file in read-only or read-write mode.
             */
            try {
                boolean readOnly = forceReadOnly;
                // Probes whether another process holds the file: a successful exclusive lock is
                // released at once, and a null result from tryLock turns the document read-only.
                // An exclusive lock cannot be taken on a channel that is not writable, so that
                // case is also treated as locked.
                if (!readOnly) {
                    try {
                        m_status.setLock(m_raf.getChannel().tryLock(0, Long.MAX_VALUE, false));
                    }
                    catch (NonWritableChannelException ignore) {
                        assert !m_status.isLocked();
                    }

                    if (!m_status.isLocked()) {
                        readOnly = true;
                        _callback.notifyLockedForEditing("");
                    }
                    else {
                        m_status.release();
                    }
                }

                // This shared lock is kept for the document's lifetime and stops other processes
                // from taking an exclusive lock. It is dropped by setIsReadOnly(true), by a save
                // to a new file and by close.
                if (m_applicationContext.wantExclusiveAccessToDocumentFiles()) {
                    m_status.setLock(m_raf.getChannel().tryLock(0, Long.MAX_VALUE, true));
                }

                m_book = BookImpl.read(this, group, m_raf, m_arl, _callback);

                m_book.getLock();
                try {
                    m_book.addBookListener(m_bookListener);
                    final ReadResults rr = m_book.getReadResults();
                    // The reader may already have set the type through
                    // setDocumentType(DocumentType, Reader). Only when it did not is the type
                    // derived from the file type in the read results.
                    setDocumentType(m_documentType == null ? DocumentType.fromOldFileType(rr.getFileType())
                                                           : m_documentType, false);
                    // read-only document types are reported as obsolete data
                    rr.m_deprecatedDataFlags |= m_documentType.isReadOnly() ? 1 : 0;
                    // Because read-only types add bit 1, notifyObsoleteData runs for every
                    // read-only type even when the file carries no other obsolete-data flags.
                    final int obsoleteDataFlags = rr.m_deprecatedDataFlags;
                    if (obsoleteDataFlags != 0) {
                        _callback.notifyObsoleteData(obsoleteDataFlags, readOnly);
                        if (m_documentType.isReadOnly()) {
                            readOnly = true;
                        }
                    }

                    if (rr.getUnsupportedFeatures() != null &&
                        rr.getUnsupportedFeatures().length > 0) {
                        _callback.notifyUnsupportedFeatures(rr.getUnsupportedFeatures(),
                                                            m_documentType.isReadOnly());
                    }

                    m_documentSaveOptions = new DocumentSaveOptionsImpl(rr, rr.getOpenPassword(), null);

                    // The save password is asked for only while the document is still writable. A
                    // null password from the callback leaves it read-only. testPassword throws
                    // AccessDeniedException on a mismatch, so the callback can retry.
                    if (rr.isSavePasswordProtected() && !readOnly) {
                        final DocumentOpenCallback.Password testPasswordCallback = 
                            new DocumentOpenCallback.Password() {
                                void testPassword(String pass) throws AccessDeniedException  {
                                    if (!rr.testSavePassword(pass)) {
                                        throw new AccessDeniedException();
                                    }
                                }
                            };
                        _callback.getModifyPassword(rr.getSavePasswordUser(), testPasswordCallback);
                        m_documentSaveOptions.getDesignProtection().setModifyPassword(testPasswordCallback.getPassword());

                        readOnly = testPasswordCallback.getPassword() == null;
                    }

                    // Setting read-only also releases any file lock held in m_status, before the
                    // handle below is dropped.
                    m_status.setIsReadOnly(readOnly);
                    if (readOnly) {
                        // release the file if handling a read-only file, so that the file is not locked
                        m_raf.release();
                        m_raf = null;
                    }
                } finally { m_book.releaseLock(); }
            } catch (Throwable e1) {
                m_status.release();
                m_raf.release();
                throw rethrow(e1);
            }

            setNameFromARL();
        }
        finally {
            // Cleared on success and failure alike, so loading() is true only while a read is in
            // progress.
            m_loading = false;
            if (group !=null) {
                group.releaseLock();
            }
        }
    }

    /**
     * Constructs a Document object by reading in the data from the specified file.
     * @param group active Group.
     * @param file the resource to open.
     * @param forceReadOnly true to force the file to be opened read-only, regardless of its file attributes.
     * @param callback a callback class for displaying messages to the user that the resource might
     * require.  The callback may be null.
     * @throws FileNotFoundException if the file does not exist.
     * @throws IOException when the file could not be opened.
     * @throws F1Exception when the document could not be read.
     */
    public Document(Group group, final File file, boolean forceReadOnly, DocumentOpenCallback callback)
            throws IOException, F1Exception 
    {
        this(group, file, null, forceReadOnly, callback);
    }

    /**
     * @param group Current Group.
     * @param is opened inputstream for reading.
     * @param app APlication context.
     * @param callback callback class for displaying messages to the user that a resource might
     * require.  The callback may be null.
     * @throws IOException when the file could not be opened.
     * @throws F1Exception when the document could not be read.
     */
    protected Document(Group group, InputStream is, ApplicationContext app, DocumentOpenCallback callback)
        throws IOException, F1Exception {
        this(group, is, null, app, callback);
    }

    /**
     * @param group Current Group.
     * @param is opened inputstream for reading.
     * @param callback callback class for displaying messages to the user that a resource might
     * require.  The callback may be null.
     * @throws IOException when the file could not be opened.
     * @throws F1Exception when the document could not be read.
     */
    public Document(Group group, InputStream is, DocumentOpenCallback callback)
        throws IOException, F1Exception {
        this(group, is, null, callback);
    }

    /**
     * @param group active Group.
     * @param url the resource to open.
     * @param callback callback class for displaying messages to the user that the resource might
     * require.  The callback may be null.
     * @throws IOException when the file could not be opened.
     * @throws F1Exception when the document could not be read.
     */
    public Document(Group group, final URL url, DocumentOpenCallback callback)
        throws IOException, F1Exception {
        // The ARL derived from the URL supplies the document name.
        this(group, readURL(url), ARL.getARL(url), null, callback);
    }

    private static InputStream readURL(URL url) throws IOException {
        try (InputStream is = url.openStream()) {
            return new ByteArrayInputStream(is.readAllBytes());
        }
    }

    /**
     * Constructs a Document object by reading in the data from the specified array of bytes.
     * @param group active Group.
     * @param bytes array of bytes to read in.
     * @param callback callback class for displaying messages to the user that the resource might
     * require.  The callback may be null.
     * @throws IOException when the file could not be opened.
     * @throws F1Exception when the document could not be read.
     */
    public Document(Group group, byte[] bytes, DocumentOpenCallback callback)
        throws IOException, F1Exception {
        this(group, new ByteArrayInputStream(bytes), null, callback);
    }

    /**
     * @param group Current Group.
     * @param is opened inputstream for reading.
     * @param url location from which we opened the resource.  May be null.
     * @param app APlication context.
     * @param callback callback class for displaying messages to the user that a resource might
     * require.  The callback may be null.
     * @throws IOException when the file could not be opened.
     * @throws F1Exception when the document could not be read.
     */
    private Document(
        Group                   group,
        InputStream             is,
        ARL                     url,
        ApplicationContext      app,
        DocumentOpenCallback    callback
        )   throws IOException,
                   F1Exception {

        // Stream reads hold no file handle and no lock. Obsolete data is always reported as
        // read-only, and the name comes from the ARL only when one is given.
        if (group != null) {
            group.getLock();
        }
        m_loading = true;
        try {
            final DocumentOpenCallback _callback = checkDocumentOpenCallback(callback);
            m_bBorrowedBook = false;
            m_wasCreatedEmpty = false;

            m_arl = url;
            m_applicationContext = app != null ? app : new ApplicationContext();
            m_raf = null;
            // Checked exceptions other than IOException and F1Exception reach the caller wrapped
            // in UndeclaredThrowableException.
            try {
                m_book = BookImpl.read(this, group, is, m_arl, _callback);
            }
            catch (Exception e) {
                throw rethrow(e);
            }

            m_book.getLock();
            try {
                m_book.addBookListener(m_bookListener);
                final ReadResults rr = m_book.getReadResults();

                setDocumentType(m_documentType == null ? DocumentType.fromOldFileType(rr.getFileType())
                                                       : m_documentType, false);
                rr.m_deprecatedDataFlags |= m_documentType.isReadOnly() ? 1 : 0;
                final int obsoleteDataFlags = rr.m_deprecatedDataFlags;
                if (obsoleteDataFlags != 0) {
                    _callback.notifyObsoleteData(obsoleteDataFlags, true);
                }

                m_documentSaveOptions = new DocumentSaveOptionsImpl(rr, rr.getOpenPassword(), null);

            } finally { m_book.releaseLock(); }


            if (m_arl != null) {
                setNameFromARL();
            }
        }
        finally {
            m_loading = false;
            if (group != null) {
                group.releaseLock();
            }
        }
    }

    /**
     * close deletes resource directories only when this returns true.
     */
    protected boolean ownsResources() { return true; }

    /**
     * Obtain a copy of this document.
     * @param copyInfo object which specifies how and which parts of the source
     *                 group are copied to the the new copy.  May be null.
     * @param copyGroup true to clone the group before copying
     * @return a copy of this Document
     * @exception F1Exception if the document could not be copied
     */
    protected Document getCopy(final com.f1j.util.CopyInfo copyInfo, boolean copyGroup) throws F1Exception {
        final com.f1j.util.CopyInfo _copyInfo = copyInfo != null ? copyInfo : new com.f1j.util.CopyInfo();
        // Cloning fills _copyInfo with the group mapping that the copy constructor resolves
        // through getDstCopy.
        if (copyGroup) {
            this.getBook().getGroup().clone(_copyInfo);
        }
        final File originalBookRoot = ApplicationContext.getBookRoot(this);
        // The copy owns its resource directories only when its book root differs from the
        // source's. Otherwise, closing the copy would delete directories the original still uses.
        return new Document(this, _copyInfo) {
            protected boolean ownsResources() {
                return !ApplicationContext.getBookRoot(this).equals(originalBookRoot);
            }
        };
    }

    protected Document getCopy(final com.f1j.util.CopyInfo copyInfo) throws F1Exception {
        return getCopy(copyInfo, true);
    }

    ARL getARL() {
        return m_arl;
    }

    private void setNameFromARL() {
        assert m_arl != null;
        m_book.setName(m_arl.getNativePath());
    }

    void forceReadOnly() throws IOException {
        m_status.setIsReadOnly(true);
    }

    /**
     * When suppressDocTypeMapping is true, only the type changes and m_compatibilityMode keeps its
     * previous value.
     */
    private void setDocumentType(DocumentType documentType, boolean suppressDocTypeMapping) {
        m_documentType = documentType;
        if (!suppressDocTypeMapping) {
            m_compatibilityMode = m_documentType.getCompatibilityMode();
        }
    }

    // package for reader
    void setDocumentType(DocumentType documentType, Reader reader) {
        // ensure post-read
        assert Reader.Auditor.verify(reader, Document.class);
        setDocumentType(documentType, false);
    }

    protected ApplicationContext getApplicationContext() {
        assert m_applicationContext != null;
        return m_applicationContext;
    }

    protected boolean isDesigning() {
        return m_applicationContext.isDesigning(this);
    }

    boolean loading() {
        return m_loading;
    }

    /**
     * Save the current Document in the specified file format to the specified
     * OutputStream.
     *
     * @param oStream Where to put the data.
     * @param docType The format in which to save the data.
     * @param docSaveCallback Information from which is used 
     *             to step through callbacks during saves.
     * @throws IOException
     * @throws F1Exception if the document could not be saved.
     */
    public void fileSaveAs(final OutputStream oStream, final DocumentType docType,
                           final DocumentSaveCallback docSaveCallback)
        throws IOException, F1Exception 
    {
        // A pending cancel skips each stage that has not started. The finally block resets the
        // flag, so a cancel applies only to the current save.
        if (m_bCanceled) { m_bCanceled = false; return; }
        validateTargetType(docType);
        assert getLogger().entering("vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv");
        try {
            if (docType == DocumentType.PDF || docType == DocumentType.PDF_REPORT_VIEW) {
                if (m_bCanceled) { return; }
                writePDF(oStream, docType.getDocumentRole(), checkDocumentSaveCallback(docSaveCallback));
                return;
            }
            if (!m_bCanceled) {
                m_book.restrictAPI();
                try {
                    final DocumentSaveCallback _callback = checkDocumentSaveCallback(docSaveCallback);
                    new RoleManager(docType.getDocumentRole(), _callback) {
                        void callback(BookView bookView)
                                throws Throwable
                        {
                            if (!m_bCanceled) {
                                final DocumentSaveOptionsImpl impl = updateFileProtection(m_documentSaveOptions, docType);
                                m_book.write(pickSheet(_callback, bookView), oStream, docType, impl, _callback);
                            }
                        }
                    };
                    // After a stream save, the document is detached from any file: its handle and
                    // lock are dropped, and it is renamed, for example "bookstream" followed by
                    // its identity hash such as "bookstream12345678".
                    if (m_raf != null) {
                        m_raf.release();
                        m_raf = null;
                    }
                    m_status.release();
                    if (!m_bCanceled) {
                        // reset the working file
                        m_book.setWorkingFile(null);

                        // Passing true keeps the current compatibility mode instead of remapping
                        // it from the new type.
                        setDocumentType(docType, true);
                        m_book.setName("bookstream" + System.identityHashCode(this));
                    }
                }
                finally { m_book.unrestrictAPI(); }
            }
        } finally {
            assert getLogger().exiting("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
            m_bCanceled = false;
        }
    }

    private boolean m_bCanceled = false;

    /**
     * Treat subsequent operation as a cancel on the underlying connection pool
     */
    public void cancelSave() {
        if (!m_bCanceled) {
            m_bCanceled = true;
            m_book.getQueryPool().cancel();
        }
    }

    /**
     * Trial builds allow only the three Excel formats listed here.
     */
    private void checkTrialForOutputType(DocumentType outputType) {
        if (outputType != DocumentType.EXCEL_5_WORKBOOK &&
            outputType != DocumentType.EXCEL_97_WORKBOOK &&
            outputType != DocumentType.OPEN_XML_WORKBOOK) {
            Trial.checkTrial("Non-Excel file types are not supported in the free API");
        }
    }

    /**
     * A design from a product version between 0.0 and 9.0 exclusive cannot be saved as an
     * instance. For example, version 8.0 DESIGN to INSTANCE throws, while 9.0 passes.
     */
    private void validateTargetType(DocumentType targetType) throws F1UnsupportedOperationException {
        checkTrialForOutputType(targetType);
        final DocumentType sourceType = getDocumentType();
        if (sourceType.getActuateVersion() > 0.0 && sourceType.getActuateVersion() < 9.0 &&
            sourceType.getDocumentRole() == DocumentRole.DESIGN &&
            targetType.getDocumentRole() == DocumentRole.INSTANCE) {
            throw new F1UnsupportedOperationException(F1UnsupportedOperationException.eGeneric);
        }
    }

    /**
     * Saves the Document.
     *
     * @param saveCallback Information from which is used 
     *             to step through callbacks during saves.
     * @throws IOException
     * @throws F1Exception if the document could not be saved.
     */
    public void fileSave(DocumentSaveCallback saveCallback) throws IOException, F1Exception {
        validateTargetType(m_documentType);
        m_book.restrictAPI();
        try {
            final DocumentSaveCallback _callback = checkDocumentSaveCallback(saveCallback);
            if (m_arl == null) {
                throw new FileNotFoundException();
            }
            // Read-only documents cannot be saved in place. Use fileSaveAs to save them under
            // another file.
            if (m_status.isReadOnly()) {
                Resources res = Resources.getResources(m_book.getGroup());
                throw new IOException(res.formatString(1073741828, m_arl.toString()));
            }
            _fileSaveAs(m_arl.getFile(), m_documentType, _callback);
        }
        finally { m_book.unrestrictAPI(); }
    }

    /**
     * Save an existing Document as a new Document.
     *
     * @param file Where to store the data.
     * @param docType The format in which to save the data.
     * @param docSaveCallback Information from which is used 
     *             to step through callbacks during saves.
     * @throws IOException
     * @throws F1Exception if the document could not be saved.
     */
    public void fileSaveAs(
        final File                  file,
        final DocumentType          docType,
              DocumentSaveCallback  docSaveCallback
        )   throws IOException, F1Exception {
        validateTargetType(docType);
        m_book.restrictAPI();
        try {
            final DocumentSaveCallback _callback = checkDocumentSaveCallback(docSaveCallback);
            if (docType == DocumentType.HTML || docType == DocumentType.HTML_DATA_ONLY) {
                fileSaveCopyAs(file, docType, _callback);
            }
            else {
                // The overwrite prompt is skipped only when the target is the file this document
                // holds open.
                if (m_raf == null || m_arl == null || !file.getAbsoluteFile().equals(m_arl.getFile())) {
                    if (file.exists()) {
                        _callback.fileExists(!file.canWrite());
                    }
                }

                _fileSaveAs(file, docType, _callback);
            }
        }
        finally { m_book.unrestrictAPI(); }
    } 

    /**
     * True only while the document holds an open handle on that same absolute path.
     */
    private boolean isThisDocument(File file) {
        return m_raf != null && m_arl!= null&& file.getAbsoluteFile().equals(m_arl.getFile());
    }

    private void _fileSaveAs(final File file, final DocumentType docType, final DocumentSaveCallback docSaveCallback)
                    throws IOException, F1Exception {
        validateTargetType(docType);
        if (docType == DocumentType.PDF || docType == DocumentType.PDF_REPORT_VIEW) {

            // Writing a PDF over the file this document holds open is refused.
            if (isThisDocument(file)) {
                final Resources res = Resources.getResources(m_book.getGroup());
                throw new IOException(res.formatString(1073741828, file.getPath()));
            }

            writePDF(file, docType.getDocumentRole(), docSaveCallback);
        }
        else if (docType == DocumentType.HTML || docType == DocumentType.HTML_DATA_ONLY) {
            // HTML is never written here. The public entry points route HTML through
            // fileSaveCopyAs and writeHTML.
            final Resources res = Resources.getResources(m_book.getGroup());
            throw new IOException(res.formatString(1073741828, file.getPath()));
        }
        else {
            // The new content goes to a temp file first. The handle and lock on the current file
            // are released before applyTemp, because applyTemp deletes the target, which may be
            // the open file itself.
            final File tempFile = writeTemp(file, docType, docSaveCallback);
            if (m_raf != null) {
                m_status.release();
                m_raf.release();
            }
            applyTemp(file, tempFile);
            // set name and file
            m_arl = ARL.getARL(file.getAbsoluteFile());
            // Only design-role saves become the book's working file.
            if (docType.getDocumentRole() == DocumentRole.DESIGN) {
                m_book.setWorkingFile(m_arl);
            }
            setDocumentType(docType, true);
            // The document is relinked to the saved file. lock() blocks until the shared lock is
            // granted, and the document is marked writable.
            m_raf = RandomAccessFile.create(m_arl.getFile(), "rw");
            // take lock
            final boolean sharedLock = true;
            m_status.setLock(m_raf.getChannel().lock(0, Long.MAX_VALUE, sharedLock));

            m_status.setIsReadOnly(false);
            setNameFromARL();
        }
    }

    private File writeTemp(final File file, final DocumentType docType,
                              final DocumentSaveCallback docSaveCallback) 
        throws IOException, F1Exception {
        validateTargetType(docType);

        final File tempFile = m_book.getTempFileForWrite(file);
        try {
            new RoleManager(docType.getDocumentRole(), docSaveCallback) {
                void callback(BookView bookView)
                        throws Throwable {
                    final DocumentSaveOptionsImpl impl = updateFileProtection(m_documentSaveOptions, docType);
                    final RandomAccessFile tempRAF = RandomAccessFile.create(tempFile, "rw");
                    try {
                        m_book.writeX(pickSheet(docSaveCallback, bookView), tempRAF, docType, impl, docSaveCallback);
                    }
                    finally { tempRAF.release(); }
                }
            };
            return tempFile;
        }
        catch (Throwable t) {
            tempFile.delete();
            throw rethrow(t);
        }
    }

    private void applyTemp(final File file, final File tempFile) throws IOException, F1Exception {
        // An existing target is deleted before the rename, because File.renameTo can fail when the
        // destination exists. If the target is gone but the rename failed, the temp file is kept
        // as the only copy of the data.
        final boolean done = (!file.exists() || file.delete()) && tempFile.renameTo(file);

        if (!done) {
            if (file.exists() && tempFile.exists()) {
                try {
                    tempFile.delete();
                }
                catch(Throwable ignore) {
                    assert Debug.printStackTrace(ignore);
                }
            }
            // Raised whenever deletion or rename failed.
            throw new F1Exception((short) 19);
        }
    }

    private void writeHTML(final File htmlFile, final DocumentType docType, final DocumentSaveCallback docSaveCallback) throws IOException, F1Exception {

        new RoleManager(docType.getDocumentRole(), docSaveCallback) {
            void callback(BookView bookView)
                    throws Throwable
            {
                final HTMLWriter htmlWriter = new HTMLWriter();
                // HTML gets flag value 509, HTML_DATA_ONLY gets 0.
                final int flags = docType == DocumentType.HTML ? 509 : 0;
                htmlWriter.setFlags(flags);
                FileWriter outFile = new FileWriter(htmlFile, java.nio.charset.StandardCharsets.UTF_8);
                try {
                    htmlWriter.write(m_book, outFile);
                }
                finally { outFile.close(); }
            }
        };            

    }

    private void writePDF(File file, DocumentRole role, DocumentSaveCallback docSaveCallback)
        throws IOException, F1Exception {
        final OutputStream oStream = new BufferedOutputStream(new FileOutputStream(file));
        try {
            writePDF(oStream, role, docSaveCallback);
        } finally { oStream.close(); }
    }

    /**
     * Reuses the model behind the given view when it belongs to this book. Otherwise, it creates a
     * temporary model that destroy() disposes of. The constructor takes the model lock, so
     * destroy() must be called in a finally block.
     */
    private static class DocBookModelImpl {

        private final BookModelImpl m_bmi;
        private final boolean      m_bDestroy;

        DocBookModelImpl(BookView bv, Book book) {
            BookModel bm = BookModelImpl.fromBookView(bv);
            if (bm == null || bm.getBook() != book) {
                bm = BookModel.Factory.create(book);
                m_bDestroy = true;
            } else {
                m_bDestroy = false;
            }

            m_bmi = BookModelImpl.fromBookModel(bm);
            m_bmi.getLock();
        }
        BookModel getBookModel() {
            return m_bmi;
        }
        BookModelImpl getBookModelImpl() {
            return m_bmi;
        }
        void destroy() {
            m_bmi.releaseLock();
            if (m_bDestroy) {
                m_bmi.destroy();
            }
        }
   }

    private void writePDF(final OutputStream oStream, final DocumentRole role, final DocumentSaveCallback docSaveCallback)
        throws IOException, F1Exception {

        new RoleManager(role, docSaveCallback) {
            void callback(BookView bookView)
                    throws Throwable
            {
                m_book.restrictAPI();
                try {
                    DocBookModelImpl impl = new DocBookModelImpl(bookView, m_book);
                    try {
                        final Object pdfPrintJob = impl.getBookModel().getSSView().getAdapter().createPDFPrintJob(oStream, 
                                                                                                                  docSaveCallback.getPDFOptions());

                        final BookPrinter bookPrinter;

                        if (docSaveCallback.getPDFOptions().getPrintWhat() == PDFOptions.PrintWhat.ActiveSheet) {
                            bookPrinter = new BookPrinter(impl.getBookModel(), pdfPrintJob, BookPrinter.PrintWhat.ActiveSheets);
                        }
                        else {
                            assert docSaveCallback.getPDFOptions().getPrintWhat() == PDFOptions.PrintWhat.EntireWorkbook;
                            bookPrinter = new BookPrinter(impl.getBookModel(), pdfPrintJob, BookPrinter.PrintWhat.EntireWorkbook);
                        }
                        bookPrinter.filePrint(null);

                    } finally { impl.destroy(); }
                } finally { m_book.unrestrictAPI(); }
            }
        };
    }

    /**
     * Returns true only when the roles differ, except for DESIGN to EXECUTABLE and VIEW to DESIGN.
     * For example, DESIGN to VIEW returns true, and any same-role save returns false.
     */
    private boolean saveWillRunReport(DocumentType targetDocType) throws InvalidArgumentException {
        final DocumentType sourceDocType = getDocumentType();
        boolean _ret = true;
        if (sourceDocType == targetDocType ||
            sourceDocType.getDocumentRole() == targetDocType.getDocumentRole()) {
            _ret = false;
        }
        else if (sourceDocType.getDocumentRole() == DocumentRole.DESIGN &&
                 targetDocType.getDocumentRole() == DocumentRole.EXECUTABLE) {
            _ret = false;
        }
        else if(sourceDocType.getDocumentRole() == DocumentRole.VIEW &&
                targetDocType.getDocumentRole() == DocumentRole.DESIGN) {
            _ret = false;
        }

        return _ret;
    }

    private void _fileSaveCopyAs(final File destFile, final DocumentType targetType, final DocumentSaveCallback docSaveCallback)
            throws IOException, F1Exception {
        validateTargetType(targetType);

        if (isThisDocument(destFile)) {
            // prevent multiple opens of same
            _fileSaveAs(destFile, targetType, docSaveCallback);
        } else if (targetType == DocumentType.HTML || targetType == DocumentType.HTML_DATA_ONLY) {
            writeHTML(destFile, targetType, docSaveCallback);
        } else if (targetType == DocumentType.PDF) {
            writePDF(destFile, targetType.getDocumentRole(), docSaveCallback);
        } else if (targetType == DocumentType.PDF_REPORT_VIEW) {
            // The report-view PDF is produced from a copy for the same reason.
            final Document copyDoc = getCopy(getCopyInfo(targetType));
            try {
                copyDoc.writePDF(destFile, targetType.getDocumentRole(), docSaveCallback);
            } finally { copyDoc.release(); }
        } else {
            // Saves that run the report do so on a copy, so this document's data and state stay
            // unchanged. The copy is released even on failure.
            if (saveWillRunReport(targetType)) {
                    final Document copyDoc = getCopy(getCopyInfo(targetType));
                    try {
                        copyDoc.applyTemp(destFile,
                                            copyDoc.writeTemp(destFile, targetType, docSaveCallback));
                    } finally { copyDoc.release(); }
                } else {
                    applyTemp(destFile, writeTemp(destFile, targetType, docSaveCallback));
                }
        }

    }

    /**
     * Saves a Copy of the Document without relinking.
     *
     * @param file Where to store the data.
     * @param targetType The format in which to save the data.
     * @param docSaveCallback Information from which is used 
     *             to step through callbacks during saves.
     *
     * @throws java.io.IOException
     * @throws F1Exception
     */
    public void fileSaveCopyAs(final File file, final DocumentType targetType, final DocumentSaveCallback docSaveCallback)
            throws IOException, F1Exception 
    {
        validateTargetType(targetType);
        m_book.restrictAPI();
        try {
            final DocumentSaveCallback _callback = checkDocumentSaveCallback(docSaveCallback);
            if (isThisDocument(file)) {
                    _fileSaveAs(file, targetType, _callback);
            }
            else {
                if (_callback != null) {
                    if (file.exists()) {
                        _callback.fileExists(!file.canWrite());
                    }
                }
                _fileSaveCopyAs(file, targetType, _callback);
            }
        }
        finally { m_book.unrestrictAPI(); }
    }

    /**
     * Saves a Copy of the Document without relinking.
     *
     * @param oStream Where to put the data.
     * @param docType The format in which to save the data.
     * @param docSaveCallback Information from which is used 
     *             to step through callbacks during saves.
     *
     * @throws java.io.IOException
     * @throws F1Exception
     */
    public void fileSaveCopyAs(final OutputStream oStream, final DocumentType docType, final DocumentSaveCallback docSaveCallback)
        throws IOException, F1Exception 
    {
        validateTargetType(docType);
        if (docType == DocumentType.PDF) {
            writePDF(oStream, docType.getDocumentRole(), checkDocumentSaveCallback(docSaveCallback));
        }
        else if (saveWillRunReport(docType)) {

            // The copy's group stays locked for the whole save. The copy is released inside that
            // lock.
            final Document copy = getCopy(getCopyInfo(docType));
            final Group group = copy.m_book.getGroup();
            group.getLock();
            try {
                try {
                    copy.fileSaveAs(oStream, docType, docSaveCallback);
                } finally { copy.release(); }            
            }
            finally {
                group.releaseLock();
            }
        }
        else {
            final DocumentSaveCallback _callback = checkDocumentSaveCallback(docSaveCallback);
            new RoleManager(docType.getDocumentRole(), _callback) {
                void callback(BookView bookView)
                        throws Throwable
                {
                    m_book.write(pickSheet(_callback, bookView), oStream, docType, m_documentSaveOptions, _callback);
                }
            };
        }
    }

    /**
     * Saves a Document Copy to a byte array
     *
     * @param type target document type
     * @param docSaveCallback Information from which is used 
     *             to step through callbacks during saves.
     * @return byte[] document copy
     *
     * @throws java.io.IOException
     * @throws F1Exception format exception
     */
    public byte[] fileSaveCopyAsByteArray(DocumentType type, DocumentSaveCallback docSaveCallback) throws IOException, F1Exception {
        validateTargetType(type);
        ByteArrayOutputStream saveCopy = new ByteArrayOutputStream();
        this.fileSaveCopyAs(saveCopy, type, docSaveCallback);
        return saveCopy.toByteArray();
    }

    /**
     * Returns the top-level object being managed.
     */
    public Book getBook() {
        return m_book;
    }

    BookImpl getBookImpl() {
        return m_book;
    }

    /**
     * Returns the File that this Document represents.
     *
     * @return The File associated with this object.
     */
    public File getFile() {
        return m_arl == null ? null : m_arl.getFile();
    }

    /**
     * Tells whether a loaded document is read only or not.
     *
     * @return false if document is not read only, true otherwise.
     */
    public boolean isReadOnly() {
        // Newly created empty documents are never reported as read-only.
        return m_status.isReadOnly() && !m_wasCreatedEmpty;
    }
    
    /**
     * Returns the DocumentType of this Document.
     *
     * @return The DocumentType of this object.
     */
    public DocumentType getDocumentType() {
        return m_documentType;    
    }

    public DocumentSaveOptions getDocumentSaveOptions() {
        m_book.getLock();
        try {
            // Returns a copy, so edits to the result take effect only through
            // setDocumentSaveOptions.
            final DocumentSaveOptionsImpl _ret = new DocumentSaveOptionsImpl(m_book.getGroup(), m_documentSaveOptions);
            return _ret.getAPI();
        }
        finally {
            m_book.releaseLock();
        }
    }

    public void setDocumentSaveOptions(DocumentSaveOptions opts) {
        m_book.getLock();
        try {
            // Lock order is book, then options.
            opts.getLock();
            try {
                m_documentSaveOptions.set(DocumentSaveOptionsImpl.fromAPI(opts));
            }
            finally {
                opts.releaseLock();
            }
        }
        finally {
            m_book.releaseLock();
        }
    }

    private DocumentSaveOptionsImpl updateFileProtection(DocumentSaveOptionsImpl dsoi, DocumentType newType) {
        assert m_book != null;
        assert m_documentSaveOptions != null;

        // The stored options stay unchanged. Protection is adjusted on a copy for the change from
        // the current role to the new one.
        final DocumentSaveOptionsImpl _ret = new DocumentSaveOptionsImpl(m_book);
        _ret.set(m_documentSaveOptions);
        _ret.checkUpdateFileProtection(getDocumentType().getDocumentRole(), newType.getDocumentRole());
        return _ret;
    }

    // IMPLEMENTATION OF RefCounter............................................................

    public int addRef() { return ++m_nRefs; }
    
    /**
     * close runs only on the transition from one reference to zero. The count is decremented after
     * close returns.
     */
    public int release() throws IOException {

        assert getLogger().entering("m_nRefs=" + m_nRefs);
        try {
            if(m_nRefs == 1) {
                close();
            }
            return--m_nRefs;
        }
        finally {
            assert getLogger().exiting("m_nRefs=" + m_nRefs);
        }
    }

    public String getInstanceGUID() {
        return m_instanceGUID.toString();
    }

    public String getFileGUID() {
        return m_fileGUID == null ? null : m_fileGUID.toString();
    }

    void setFileGUID(GUID fileId) {
        m_fileGUID = fileId;
    }

    GUID getDataCacheGUID() {
        return m_dataCacheGUID;
    }

    /**
     * Ignored when there is no book or while a report is auto-executing, so a report run cannot
     * replace the cache identity. A null value yields a fresh random GUID.
     */
    void setDataCacheGUID(GUID uuid) {
        if (m_book != null) {
            if (!m_isAutoExecuting) {
                m_dataCacheGUID = uuid == null ? GUID.createRandom() : uuid;
            }
        }
    }

    /**
     * Read-time variant. It applies even during auto-execution.
     */
    void setDataCacheGUID(GUID uuid, Reader reader) {
        assert reader != null : "Who called me when it wasn't read time?";
        m_dataCacheGUID = uuid == null ? GUID.createRandom() : uuid;
    }

    /**
     * The stricter of the document's mode and the group's mode applies.
     */
    CompatibilityMode getCompatibilityMode() {
        return CompatibilityMode.mostRestrictive(m_compatibilityMode,
                                                 GroupCompatibilityOptions.getInstance(m_book.getGroup()).getCompatibilityMode());
    }

    /**
     * Order matters: data sources and external resources are released before the file lock and
     * handle. The book is detached only if this document created it.
     */
    private void close() throws IOException {

        m_bCanceled = false;;

        assert getLogger().entering();
        m_closing = true;
        final Group group = m_book.getGroup();
        group.getLock();
        try {
            m_book.closeDataSourceConnections();
            m_book.releaseExternalResources();
            m_status.release();
            if (m_raf != null) {
                m_raf.release();
            }
            m_raf = null;

            if (!m_bBorrowedBook) {
                m_book.removeBookListener(m_bookListener);
                m_book = null;
            }
            m_arl = null;

            // Resource directories are deleted only by the owning document, and the book and cache
            // roots only when the context permits it. A SecurityException here is logged and does
            // not fail the close.
            if (ownsResources()) {
                try {
                    com.obvivio.io.Helpers.delete(ApplicationContext.getDefaultRoot(this));
                    if (m_applicationContext.canDeleteDocumentResources()) {
                        com.obvivio.io.Helpers.delete(ApplicationContext.getBookRoot(this));
                        com.obvivio.io.Helpers.delete(ApplicationContext.getCacheRoot(this).getParentFile());
                    }
                } catch (SecurityException e) {
                    assert getLogger().logException(e);
                }
            }

        }
        finally {
            group.releaseLock();
        }

        assert getLogger().exiting();
    }

    public boolean isClosing() {
        return m_closing;
    }

    // IMPLEMENTATION OF Lockable...............................................................

    public void getLock() { m_book.getLock(); }
    public void releaseLock() { m_book.releaseLock(); }

//-------------------------------------------------------------------

    private CopyInfo getCopyInfo(DocumentType documentType) {
        CopyInfo ret = null;
        if (documentType.getDocumentRole() == DocumentRole.EXECUTABLE) {
            ret = new CopyInfo();
            ret.setCopyQueryCache(false);
        }
        return ret;
    }

    /**
     * Precedence: the callback's sheet if it belongs to this book, then the given view, then the
     * callback's view, then the headless view's active sheet.
     */
    private Sheet pickSheet(DocumentSaveCallback callback, BookView view) {
        Sheet cbackSheet = callback.getSheet();
        if (cbackSheet != null && cbackSheet.getBook() == m_book) {
            return cbackSheet;
        }
        if (view == null || BookViewInfo.fromAPI(view).getBook() != m_book) {
            view = callback.getBookView();
        }
        final BookViewInfo vi = BookViewInfo.fromAPI(view);
        if (vi != null && vi.getBook() == m_book) {
            return vi.getActiveSheet();
        }
        return m_book.getHeadlessBookViewInfo().getActiveSheet();
    }

    /**
     * Default names are numbered per group. The first new document in a group gets 1, the next 2.
     */
    private void setNameFromDefault() {
        m_book.setName(com.f1j.ss.pvt.Resources.getResources(m_book.getGroup()).formatString(1073741824,
                                                                  Integer.toString(getBookCounter().getNext())));
    }

    private DocumentOpenCallback checkDocumentOpenCallback(DocumentOpenCallback docOpenCallback) {
        return docOpenCallback == null ? new DocumentOpenCallback() : docOpenCallback;
    }

    private DocumentSaveCallback checkDocumentSaveCallback(DocumentSaveCallback docSaveCallback) {
        return docSaveCallback == null ? new DocumentSaveCallback() : docSaveCallback;
    }

    /**
     * Starts at 1. Each call returns the current value, then increments it.
     */
    private static class BookCounter {
        private int m_nCounter = 1;
        int getNext() { return m_nCounter++; }
    }

    private BookCounter getBookCounter() {
        return (BookCounter)s_bookCounterFactory.get(m_book.getGroup());
    }

    private static GroupLocal s_bookCounterFactory = new GroupLocal() {
        protected Object initialValue(Group group) {
            return new BookCounter();
        }
    };

    /**
     * All work happens in the constructor, under the document lock, so creating an anonymous
     * subclass performs the save. For VIEW or INSTANCE roles with auto-execute on, the report runs
     * first and the callback receives the report's view. Otherwise, the callback gets the save
     * callback's view.
     */
    private  abstract class RoleManager {
   
         RoleManager (DocumentRole role, DocumentSaveCallback callback)
                 throws F1Exception, IOException {
             getLock();
             try {
                 final BookView bv = callback.getBookView();
                 if ((role == DocumentRole.VIEW || role == DocumentRole.INSTANCE) &&
                     m_documentSaveOptions.isAutoExecute()) {
    
                     DocBookModelImpl impl = new DocBookModelImpl(bv, m_book);
                     try {
                          // Runs before m_isAutoExecuting is set. Otherwise, setDataCacheGUID
                          // would ignore this call.
                          if (role == DocumentRole.INSTANCE &&
                              getDocumentType() == DocumentType.ACTUATE_9_REPORT_EXECUTABLE) {
                              // always refresh data for instance type
                              setDataCacheGUID(null);
                          }
                          m_isAutoExecuting = true;
                          try {
                              new ReportRunner(impl.getBookModelImpl()) {
                                 void setBookViewInfo(BookViewInfo bvi) {
                                     m_book.propagateViewInfo(bvi);
                                 }
                                 void callback(BookView bookView)
                                         throws Throwable
                                 {
                                     RoleManager.this.callback(bookView);
                                 }
                             }.runReport(role, m_documentSaveOptions.getDocumentCacheUse());
                          } finally { m_isAutoExecuting = false; }
                      }
                      finally {
                          impl.destroy();
                      }
                  } else {
                     callback(bv);
                  }
              } catch(Throwable t) {
                  throw rethrow(t);
              }
              finally { releaseLock(); }
         }
   
         abstract void callback(BookView bookView)
                 throws Throwable;
   
    }

    /**
     * Runs the report while the model is locked, then the callback. View info is propagated before
     * the callback and again afterwards, even if the callback throws.
     */
    abstract static class ReportRunner {

        private final BookModelImpl m_bookModelImpl;

        public ReportRunner (BookModelImpl bookModelImpl) {
            m_bookModelImpl = bookModelImpl;
        }
        private BookImpl getBook() { return m_bookModelImpl.bookImpl(); }
        void runReport(DocumentRole docRole, DocumentCacheUse docCacheUse)
                throws Throwable {
            final Report report = new Report(getBook(), docRole);
            final ReportState reportState = m_bookModelImpl.getReportState(report, docCacheUse);
            assert m_bookModelImpl.hasLock();
            reportState.run(m_bookModelImpl);
            assert getBook().assertValid();

            try {
                setBookViewInfo(getBookViewInfo());
                callback(getBookView());
            }
            finally {
                setBookViewInfo(getBookViewInfo());
            }
        }
        BookView getBookView() {
            return m_bookModelImpl.getBookView();
        }
        BookViewInfo getBookViewInfo() {
            return m_bookModelImpl.getBookViewInfo();
        }
        abstract void setBookViewInfo(BookViewInfo bvi);
        abstract void callback(BookView bookView)
                throws Throwable;
    }

    /**
     * Holds the read-only flag and the optional file lock. Marking the document read-only drops
     * the lock. release is a no-op when no lock is held.
     */
    private class Status {
        private boolean     m_isReadOnly;
        private FileLock    m_fileLock;

        private Status() {}

        private void setLock(FileLock fileLock) {
            m_fileLock = fileLock;
        }

        private void setIsReadOnly(boolean isReadOnly) throws IOException {
            m_isReadOnly = isReadOnly;
            if (isReadOnly) {
                release();
            }
        }

        private boolean isLocked() { return m_fileLock != null; }

        private void release() throws IOException {
            if (m_fileLock != null) {
                m_fileLock.release();
                m_fileLock = null;
            }
        }
        private boolean isReadOnly() { return m_isReadOnly; }
    }
}
