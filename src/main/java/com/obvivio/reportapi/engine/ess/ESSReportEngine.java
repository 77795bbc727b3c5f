/*
 * Runs spreadsheet-style reports. It wires configuration, temporary directories, a bounded
 * directory cache and the com.f1j document library into an engine that hands out task objects.
 * startup must run first: it reads ESSEngineConfig, sets system properties, builds two application
 * contexts over the workspace and creates the DirectoryCacheManager. createDocumentHelper uses
 * those contexts to open a repository file along one of three paths (VTF stream, cached SOI view,
 * standard open) and wraps the result in a DocumentHelper. The map m_cacheOwners is shared by
 * createDocumentHelper, entryRemoved and shutdown, which each lock it while touching it, so owner
 * documents are released when the cache evicts an entry or the engine stops.
 */
package com.obvivio.reportapi.engine.ess;

import com.obvivio.reportapi.engine.ICubeExtractionTask;
import com.obvivio.reportapi.engine.IDataExtractionTask;
import com.obvivio.reportapi.engine.IDatamartDataExtractionTask;
import com.obvivio.reportapi.engine.IDatasetPreviewTask;
import com.obvivio.reportapi.engine.IGetBookmarkTask;
import com.obvivio.reportapi.engine.IGetDataExtractionFormatsTask;
import com.obvivio.reportapi.engine.IGetDocumentConversionOptionsTask;
import com.obvivio.reportapi.engine.IGetEmbeddedComponentTask;
import com.obvivio.reportapi.engine.IGetInstanceIdTask;
import com.obvivio.reportapi.engine.IGetPageCount;
import com.obvivio.reportapi.engine.IGetPageNumber;
import com.obvivio.reportapi.engine.IGetParameterPickListTask;
import com.obvivio.reportapi.engine.IGetReportDesignTask;
import com.obvivio.reportapi.engine.IGetReportParameterTask;
import com.obvivio.reportapi.engine.IGetReportTOCTask;
import com.obvivio.reportapi.engine.IGetResultSetMetaDataTask;
import com.obvivio.reportapi.engine.IReleaseReportDocumentTask;
import com.obvivio.reportapi.engine.IReportGenerationTask;
import com.obvivio.reportapi.engine.ISaveTransientReportTask;
import com.obvivio.reportapi.engine.ITask;
import com.obvivio.reportapi.engine.IViewReportTask;
import com.obvivio.reportapi.engine.IWaitGadgetGenerationTask;
import com.obvivio.reportapi.engine.ReportEngine;
import com.obvivio.reportapi.engine.TaskInfo;
import com.obvivio.reportapi.enginemanager.ConfigurationChange;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.reportapi.enginemanager.ReportEngineConfig;
import com.obvivio.repository.file.IInputRepositoryFile;
import com.f1j.data.MergeProperties;
import com.f1j.io.ARL;
import com.f1j.ss.Book;
import com.f1j.ss.BookImpl;
import com.f1j.ss.Document;
import com.f1j.ss.DocumentCacheUse;
import com.f1j.ss.DocumentOpenCallback;
import com.f1j.ss.DocumentSaveCallback;
import com.f1j.ss.DocumentSaveOptionsImpl;
import com.f1j.ss.DocumentType;
import com.f1j.ss.PDFOptions;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.StringHelpers;
import com.f1j.util.Trial;
import com.f1j.util.dircache.CacheEntry;
import com.f1j.util.dircache.DirectoryCacheListener;
import com.f1j.util.dircache.DirectoryCacheManager;
import com.f1j.util.dircache.DirectoryCacheReplacementPolicy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

public class ESSReportEngine extends ReportEngine implements DirectoryCacheListener
{
    /**
     * One static logger serves every engine instance and the inner DocumentHelper.
     */
    private static final Logger logger = new Logger();

    /**
     * Stays null when no engine config is supplied; handleConnectionsOverride then reads the
     * override file by path instead of as a servlet resource.
     */
    private ServletContext   m_context = null;

    private TaskHelper       m_taskHelper;
    /**
     * Built in initDirCacheMgr during startup with this engine as its listener, so evictions
     * arrive in entryRemoved.
     */
    private DirectoryCacheManager m_dirCacheMgr;
    /**
     * Starts from ESSEngineConfig and is forced to true in startup if a JBook cannot be created;
     * when true, DocumentHelper builds no JBook.
     */
    private boolean m_isHeadless;
    /**
     * Context for non-cached opens, with the workspace directory as its temp directory.
     */
    private ApplicationContext m_defaultSOXAppContext = null;
    /**
     * Context for SOI view opens, with the workspace's dircache subdirectory as its temp directory
     * and cache root.
     */
    private ReportViewApplicationContext m_reportViewAppContext = null;
    /**
     * Maps a published cache entry id to the owner Document created for it. Every access
     * synchronizes on the map itself, and each removed or cleared value is released through
     * releaseDoc.
     */
    private final Map m_cacheOwners = new HashMap();

    private List m_fontPaths;
    private ESSEngineConfig m_essConfig;

    /**
     * Redirects the library's temp directory to a chosen folder and falls back to the superclass
     * choice when that folder is null.
     */
    private static class ApplicationContext extends com.f1j.ss.ApplicationContext
    {
        private File m_tempDir;
        private ApplicationContext(File tempDir)
        {
            m_tempDir = tempDir;
        }

        protected File getTempDirectory()
        {
            return m_tempDir != null ? m_tempDir : super.getTempDirectory();
        }

        public boolean isActuateServer()
        {
            // Answers true for this context and for its report-view subclass alike.
            return true;
        }

    }

    /**
     * Used for viewed SOI files: documents that share a data cache GUID get the same context id,
     * and the context reports that document resources may not be deleted.
     */
    private static class ReportViewApplicationContext extends ApplicationContext
    {
        private ReportViewApplicationContext(File tempDir)
        {
            super(tempDir);
        }

        protected String getContextId(Document doc)
        {
            return com.f1j.ss.DocumentHelper.getDataCacheGUID(doc).toString();
        }

        protected boolean canDeleteDocumentResources()
        {
            return false;
        }

    }

    /**
     * Each constant pairs a task code with a file extension, and the same extension appears under
     * several codes; initSupportedTasks registers all sixteen.
     */
    static public final TaskInfo SOIParameterTask = new TaskInfo(4, "soi");
    static public final TaskInfo SOXParameterTask = new TaskInfo(4, "sox");
    static public final TaskInfo VTFParameterTask = new TaskInfo(4, "vtf");
    static public final TaskInfo VTXParameterTask = new TaskInfo(4, "vtx");
    static public final TaskInfo SOIPickListTask = new TaskInfo(5, "soi");
    static public final TaskInfo SOXPickListTask = new TaskInfo(5, "sox");
    static public final TaskInfo SOXGenerateTask = new TaskInfo(1, "sox");
    static public final TaskInfo VTFGenerateTask = new TaskInfo(1, "vtf");
    static public final TaskInfo VTXGenerateTask = new TaskInfo(1, "vtx");
    static public final TaskInfo SOIViewTask = new TaskInfo(2, "soi");
    static public final TaskInfo XLSViewTask = new TaskInfo(2, "xls");
    static public final TaskInfo XLSXViewTask = new TaskInfo(2, "xlsx");
    static public final TaskInfo SOIConversionTask = new TaskInfo(12, "soi");
    static public final TaskInfo SOXConversionTask = new TaskInfo(12, "sox");
    static public final TaskInfo VTFConversionTask = new TaskInfo(12, "vtf");
    static public final TaskInfo VTXPConversionTask = new TaskInfo(12, "vtx");

    ////////////////////////////////////////////////////////
    //Engine config
    ////////////////////////////////////////////////////////
    public List getFontPaths()
    {
        // Read from ESSEngineConfig in startup, so it is null before startup; the JBook save
        // callback passes it to PDF options when non-empty.
        return m_fontPaths;
    }


    //Startup and shutdown
    public ESSReportEngine()
    {
        // Only the engine name is set here; all configuration and directory setup waits for
        // startup.
        engineName = "ess";
    }

    public synchronized void startup() throws JREMException
    {
        // A second call on an already started engine returns without redoing any setup.
        if(isEngineStarted)
            return;

        final String warning = "";
        Trial.checkTrial(warning);

        // Without an engine config there is no servlet context, and the ODA, BIRT and temp-folder
        // lookups below also fall back to null.
        m_context = reportEngineConfig == null
            ? null
            : reportEngineConfig.getServletContext();

        m_taskHelper = new TaskHelper(this);
        // Holds on a restart because shutdown always clears the owner map in a finally block.
        assert m_cacheOwners.isEmpty();

        // Configuration is read once here; font paths, the headless flag and the view cache size
        // and policy all come from this object.
        m_essConfig = new ESSEngineConfig(this);
        m_fontPaths = m_essConfig.getFontPaths();
        logger.config("Font Paths = " + m_fontPaths);
        m_isHeadless = m_essConfig.isHeadless();

        // A workspace is mandatory: without one startup logs at severe and throws
        // IllegalStateException before the base startup runs.
        if(workspace != null)
        {
            final String workspacePath = workspace.getPhysicalPath();
            File workspaceDir = new File(workspacePath);
            if(!workspaceDir.exists() || !workspaceDir.isDirectory())
                throw new IllegalStateException(workspaceDir.getAbsolutePath() + " does not exist or is not a directory");
            logger.config("Setting temporary directory to: " + workspaceDir);

            try
            {
                // Sets the workspace as the engine temp folder; later in this method an existing
                // ESSEngineTmpFolder replaces this value.
                System.setProperty("ess.engine.tmp.folder", workspacePath);
                File dircache_dir = new File(workspaceDir, "dircache");
                // An existing dircache directory is reused as it is.
                dircache_dir.mkdir();

                m_defaultSOXAppContext = new ApplicationContext(workspaceDir);
                m_reportViewAppContext = new ReportViewApplicationContext(dircache_dir);

                //directory cache manager manages the cache of currently viewed report files
                initDirCacheMgr(m_reportViewAppContext.getCacheRoot());
            }
            catch(IOException ioe)
            {
                throw new RuntimeException(ioe);
            }
            catch(ClassNotFoundException cnfe)
            {
                throw new RuntimeException(cnfe);
            }
            catch(InstantiationException ie)
            {
                throw new RuntimeException(ie);
            }
            catch(IllegalAccessException iae)
            {
                throw new RuntimeException(iae);
            }

            if(!m_isHeadless)
            {
                try
                {
                    // Builds and at once destroys a throwaway JBook as a probe; any Throwable
                    // during the probe switches the engine to headless mode for the rest of its
                    // life.
                    new JBook().destroy();
                    logger.config("Using JBooks for report runs");
                }
                catch(Throwable t)
                {
                    logger.config("Can't create a JBook so we will always run in headless mode: " + t.getMessage());
                    m_isHeadless = true;
                }
            }
            logger.config("Headless mode = " + m_isHeadless);

            //Assign ODA Root
            String odaRoot = reportEngineConfig != null
                                ? reportEngineConfig.getConfigProperties().getProperty("odaPath")
                                : null;
            // oda.home is set only when the odaPath property holds a value; otherwise a warning is
            // logged and the system property is left untouched.
            if (!StringHelpers.isNotNullOrEmpty(odaRoot, true))
            {
                logger.warning("Could not get ODA Root from config properties.  JREMConstants.SERVER_CONFIG_ODA_ROOT returned empty string or null");
            }
            else
            {
                System.setProperty("oda.home", odaRoot);
                logger.config("Setting oda.home to: " + odaRoot);
            }

            //Set the platform directory from the BIRTEngineRoot property.
            String birtPlatformDirectory = reportEngineConfig != null
                    ? reportEngineConfig.getConfigProperties().getProperty("BIRTEngineRoot")
                    : null;
            // The BIRTEngineRoot property is copied to ac.birt.engine.root only when it holds a
            // value.
            if (StringHelpers.isNotNullOrEmpty(birtPlatformDirectory, true))
            {
                System.setProperty("ac.birt.engine.root", birtPlatformDirectory);
                logger.config("Setting ac.birt.engine.root to: " + birtPlatformDirectory);
            }
            else
            {
                logger.warning("Could not get platform directory from config properties.  JREMConstants.AC_JREM_BIRT_ENGINE_ROOT returned empty string or null");
            }

            //Set the engine temp directory from the ESSEngineTmpFolder property, if that folder exists.
            String engineTmpFolder = reportEngineConfig != null
                    ? reportEngineConfig.getConfigProperties().getProperty("ESSEngineTmpFolder")
                    : null;
            // The configured folder must exist on disk to replace the workspace temp folder; a
            // missing or empty setting only logs a warning and the workspace value stays.
            if (StringHelpers.isNotNullOrEmpty(engineTmpFolder, true))
            {
                File ef = new File(engineTmpFolder);
                if (ef.exists())
                {
                    System.setProperty("ess.engine.tmp.folder", engineTmpFolder);
                    logger.config("Setting ess.engine.tmp.folder to: " + engineTmpFolder);
                }
                else
                {
                    logger.warning("Could not get engine temp folder from config properties.  JREMConstants.JREM_ESS_ENGINE_TMP_FOLDER returned empty string or null");
                }
            }
            else
            {
                logger.warning("Could not get engine temp folder from config properties.  JREMConstants.JREM_ESS_ENGINE_TMP_FOLDER returned empty string or null");
            }

            // The base startup runs last, after the contexts, the cache manager and the system
            // properties are in place.
            super.startup();
        }
        else
        {
            logger.severe("Workspace is null");
            throw new IllegalStateException("Workspace is null");
        }
    }

    /**
     * Stops the cache manager first. The finally block still releases every owner Document even if
     * that stop throws. Failures on single documents are logged so the loop continues, and the map
     * is cleared in any case, leaving it empty for a later startup.
     */
    public void shutdown()
    {
        try
        {
            m_dirCacheMgr.shutdown();
            m_dirCacheMgr = null;
        }
        finally
        {
            synchronized(m_cacheOwners)
            {
                try
                {
                    for(Iterator ii = m_cacheOwners.values().iterator(); ii.hasNext();)
                    {
                        try
                        {
                            releaseDoc((Document)ii.next());
                        }
                        catch(Throwable t)
                        {
                            logger.logException(t);
                        }
                    }
                }
                finally
                {
                    m_cacheOwners.clear();
                }
            }
        }

        super.shutdown();
    }


    ////////////////////////////////////////////////////////
    //Directory cache manager for currently viewed report files
    ////////////////////////////////////////////////////////
    private void initDirCacheMgr(File dirCacheRoot)
        throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        // The configured view cache size is in megabytes; for example 512 becomes 512 * 1024 *
        // 1024 = 536870912 bytes, and the long multiplier keeps the product from overflowing an
        // int.
        long maxViewCacheSize = m_essConfig.getViewCacheSize() * 1024L * 1024L;
        String replacementPolicyClassname = m_essConfig.getViewCacheReplacementPolicyClass();
        // The replacement policy is loaded by class name and needs an accessible no-argument
        // constructor; a class that is not a DirectoryCacheReplacementPolicy fails with
        // ClassCastException.
        DirectoryCacheReplacementPolicy rpl = (DirectoryCacheReplacementPolicy)Class.forName(replacementPolicyClassname).newInstance();
        // The policy receives the same byte limit that the manager is built with below.
        rpl.initialize(m_essConfig.getViewCacheReplacementPolicyProperties(), maxViewCacheSize);

        m_dirCacheMgr = new DirectoryCacheManager(dirCacheRoot, maxViewCacheSize, rpl, this);
    }

    public void entryRemoved(CacheEntry entry)
    {
        Document doc;
        synchronized(m_cacheOwners)
        {
            // The owner is removed under the map lock, and the release runs after the lock is
            // dropped, so a slow release does not block other cache users.
            doc = (Document)m_cacheOwners.remove(entry.getId());
        }
        releaseDoc(doc);
    }

    private void releaseDoc(Document doc)
    {
        // releaseDoc expects a document, so an evicted entry id must have an owner in the map.
        assert doc != null;
        try
        {
            // An IOException from release is logged and not rethrown, so the shutdown loop and
            // eviction callbacks keep going.
            doc.release();
        }
        catch(IOException ioe)
        {
            logger.logException(ioe);
        }
    }

    ////////////////////////////////////////////////////////
    //Supported tasks
    ////////////////////////////////////////////////////////
    /**
    * Initializes the supported tasks
    */
    public void initSupportedTasks(ReportEngineConfig config)
    {
        // Registers all sixteen TaskInfo constants, grouped by task code; a constant left out here
        // is not registered by this method.
        logger.finest("ESS initSupportedTasks");

        // Add in the base task handlers that engine supports.
        addSupportedTask(SOIParameterTask);
        addSupportedTask(SOXParameterTask);
        addSupportedTask(VTFParameterTask);
        addSupportedTask(VTXParameterTask);

        addSupportedTask(SOIPickListTask);
        addSupportedTask(SOXPickListTask);

        addSupportedTask(SOXGenerateTask);
        addSupportedTask(VTFGenerateTask);
        addSupportedTask(VTXGenerateTask);

        addSupportedTask(SOIViewTask);
        addSupportedTask(XLSViewTask);
        addSupportedTask(XLSXViewTask);

        addSupportedTask(SOIConversionTask);
        addSupportedTask(SOXConversionTask);
        addSupportedTask(VTFConversionTask);
        addSupportedTask(VTXPConversionTask);
    }


    ////////////////////////////////////////////////////////
    //Document
    ////////////////////////////////////////////////////////
    DocumentHelper createDocumentHelper(final Group locale, IInputRepositoryFile inpRepFile, final Collection securityIDs, final int DocTask, final DocumentOpenCallback docOpenCB, com.f1j.ss.ApplicationContext appContext) throws Exception
    {
        if(logger.isFine())
        {
            // The security ID list is joined only when fine logging is on; ids A and B give "A | B
            // | ", and the trailing separator is then cut to give "A | B".
            String sSecIDList = "";
            if(securityIDs != null)
            {
                for(Iterator iter = securityIDs.iterator(); iter.hasNext();)
                {
                    Object secID = iter.next();
                    sSecIDList += secID.toString() + " | ";
                }
                int lastSep = sSecIDList.lastIndexOf(" | ");
                if(lastSep > 0)
                    sSecIDList = sSecIDList.substring(0, lastSep);
            }
            logger.fine("createDocumentHelper(" + inpRepFile.getLogicalPath() + ", " + sSecIDList + ", " + DocTask + ")");
        }

        final String fileType = inpRepFile.getFileType();
        // VTF files take this path whatever DocTask is. The whole stream is parsed by VtfFile, the
        // stream is closed in finally, and no cache entry is attached.
        if("vtf".equalsIgnoreCase(fileType))
        {
            //VTF
            final InputStream is = inpRepFile.getInputStream();
            try
            {
                final Document vtfDoc = VtfFile.create(is).getVTSDocument();
                return new DocumentHelper(vtfDoc, m_isHeadless, securityIDs, getReportEngineConfig(), null);
            }
            finally
            {
                is.close();
            }
        }
        else
        {
            //Standard open
            Document doc = null;
            DocumentHelper result = null;

            // Only a task code matching SOIViewTask on an soi file goes through the directory
            // cache; every other case opens normally below.
            if(DocTask == 2 && "soi".equalsIgnoreCase(fileType))
            {   //SOI check out - take from (and go to) the directory cache
                final String physicalPath = inpRepFile.getPhysicalFilePath();
                long byteSize = inpRepFile.getSize();
                // When the repository reports a size of zero or less, the size is taken from the
                // physical file, which also gives 0 if the file is missing; the callback receives
                // this byte count.
                if( byteSize <= 0 && physicalPath != null )
                    byteSize = (new File(physicalPath)).length();

                // The callback gathers the cache entry produced while the document opens;
                // takeCacheEntry hands it over so either this method or the cleanup below releases
                // it.
                DirCacheAwareDocumentOpenCallback dirCacheCallback = new DirCacheAwareDocumentOpenCallback(m_dirCacheMgr, byteSize);
                CacheEntry cacheEntry = null;
                try
                {
                    if(physicalPath != null)
                    {
                        doc = com.f1j.ss.DocumentHelper.create(locale, new File(physicalPath), m_reportViewAppContext, true, dirCacheCallback);
                    }
                    else
                    {
                        InputStream is = inpRepFile.getInputStream();
                        try
                        {
                            doc = com.f1j.ss.DocumentHelper.create(locale, is, m_reportViewAppContext, dirCacheCallback);
                        }
                        finally
                        {
                            is.close();
                        }
                    }

                    BookImpl book = (BookImpl)doc.getBook();
                    // The viewing book's data cache is marked as not owning its database.
                    book.getDataSourceCollectionImpl().getDataCache().setOwnsDatabase(false);
                    cacheEntry = dirCacheCallback.takeCacheEntry();

                    // Before an unpublished entry is published, an owner document with its own
                    // context is registered under the entry id; the owner's context id is the
                    // entry id and its temp directory is the report view temp directory.
                    if(!cacheEntry.isPublished())
                    {
                        final String cacheEntryId = cacheEntry.getId();
                        synchronized(m_cacheOwners)
                        {
                            class CacheOwnerAppContext extends com.f1j.ss.ApplicationContext
                            {
                                protected File getTempDirectory()
                                {
                                    return m_reportViewAppContext.getTempDirectory();
                                }

                                protected String getContextId(Document doc)
                                {
                                    return cacheEntryId;
                                }
                            }

                            m_cacheOwners.put(cacheEntryId, com.f1j.ss.DocumentHelper.create(locale, new CacheOwnerAppContext()));
                        }

                        // Publishing comes after the owner is in the map, so an eviction that
                        // follows at once finds an owner in entryRemoved.
                        cacheEntry.publish();
                        //cacheEntry is now owned by the directory cache
                    }


                    // The cache entry travels with the helper so that DocumentHelper.release frees
                    // it together with the document.
                    result = new DocumentHelper(doc, m_isHeadless, securityIDs, getReportEngineConfig(), cacheEntry);
                }
                finally
                {
                    // On any failure before a helper exists, the opened document is released, and
                    // the cache entry is taken from the callback if it was not yet taken and then
                    // released; the exception still propagates.
                    if(doc == null || result == null)
                    {
                        if(doc != null)
                        {
                            doc.release();
                            doc = null;
                        }
                        if(cacheEntry == null)
                            cacheEntry = dirCacheCallback.takeCacheEntry();
                        if(cacheEntry != null)
                            cacheEntry.release();
                    }
                }

            }
            else
            {   //standard open
                final String physicalPath = inpRepFile.getPhysicalFilePath();
                logger.fine("Opening a SOX - " + physicalPath);

                // A SOX file with a physical path is opened from the file, and anything else is
                // opened from the repository stream; a non-null appContext argument replaces the
                // default SOX context in both cases.
                if("sox".equalsIgnoreCase(fileType) && StringHelpers.isNotNullOrEmpty(physicalPath))
                {
                    if(appContext != null)
                    {
                        doc = com.f1j.ss.DocumentHelper.create(locale, new File(physicalPath), appContext, true, docOpenCB);
                    }
                    else
                    {
                        doc = com.f1j.ss.DocumentHelper.create(locale, new File(physicalPath), m_defaultSOXAppContext, true, docOpenCB);
                    }
                }
                else
                {
                    InputStream is = inpRepFile.getInputStream();
                    try
                    {
                        if(appContext != null)
                        {
                            doc = com.f1j.ss.DocumentHelper.create(locale, is, appContext, docOpenCB);
                        }
                        else
                        {
                            doc = com.f1j.ss.DocumentHelper.create(locale, is, m_defaultSOXAppContext, docOpenCB);
                        }
                    }
                    finally
                    {
                        is.close();
                    }
                }
                try
                {
                    result = new DocumentHelper(doc, m_isHeadless, securityIDs, getReportEngineConfig(), null);
                }
                finally
                {
                    // If the DocumentHelper constructor throws, the document is released here and
                    // the exception propagates to the caller.
                    if(result == null)
                    {
                        doc.release();
                        doc = null;
                    }
                }
            }




            // Both non-VTF paths reach this point with an open document; the book's working file
            // is set from the physical path only when the book has none yet.
            final String workingFilePath = inpRepFile.getPhysicalFilePath();
            if(StringHelpers.isNotNullOrEmpty(workingFilePath))
            {
                BookImpl book = (BookImpl)doc.getBook();
                if(book.getWorkingFile() == null)
                    book.setWorkingFile(ARL.getARL(new File(workingFilePath)));
            }

            return result;
        }
    }

     /**
     * Gets the task helper
     *
     * @return the task helper
     */
    public TaskHelper getTaskHelper()
    {
        // Created in startup, so it is null until the engine has started.
        return m_taskHelper;
    }


    ServletContext getServletContext()
    {
        // Null when the engine was started without a config that supplies a servlet context.
        return m_context;
    }

    /**
     * Takes no action; values read during startup stay in force after a configuration change.
     */
    public void onConfigurationChange(ConfigurationChange configChange)
    {}

    public IReportGenerationTask createReportGenerationTask() throws JREMException
    {
        // Each call returns a new task bound to this engine; the view, parameter, pick-list and
        // conversion factories below follow the same rule.
        return new ReportGenerationTask(this);
    }

    public IViewReportTask createViewReportTask() throws JREMException
    {
        return new ViewReportTask(this);
    }

    public IGetReportTOCTask createGetTOCTask() throws JREMException
    {
        // Task types this engine does not create throw JREMException with code 17031 and the
        // requested interface name; the factory methods after this one that throw do the same.
        throw new JREMException( 17031,
                                 IGetReportTOCTask.class.getName(),
                                 null
                               );
    }

    public IGetReportParameterTask createGetReportParameterTask()
    {
        return new GetReportParameterTask(this);
    }

    public IGetParameterPickListTask createGetParameterPickListTask() throws JREMException
    {
        return new GetParameterPickListTask(this);
    }

    public IDataExtractionTask createDataExtractionTask() throws JREMException
    {
        throw new JREMException( 17031,
                                 IDataExtractionTask.class.getName(),
                                 null
                               );
    }

    public IGetEmbeddedComponentTask createGetEmbeddedComponentTask() throws JREMException
    {
        throw new JREMException( 17031,
                                 IGetEmbeddedComponentTask.class.getName(),
                                 null
                               );
    }

    public IGetPageCount createGetPageCountTask() throws JREMException
    {
        throw new JREMException( 17031,
                                 IGetPageCount.class.getName(),
                                 null
                               );
    }

    public IGetPageNumber createGetPageNumberTask() throws JREMException
    {
        throw new JREMException( 17031,
                                 IGetPageNumber.class.getName(),
                                 null
                               );
    }

    public IGetReportDesignTask createGetReportDesignTask() throws JREMException
    {
        throw new JREMException( 17031,
                                 IGetReportDesignTask.class.getName(),
                                 null
                               );
    }

    public IGetResultSetMetaDataTask createGetResultSetMetaDataTask() throws JREMException
    {
        throw new JREMException( 17031,
                                 IGetResultSetMetaDataTask.class.getName(),
                                 null
                               );
    }

    public IGetDocumentConversionOptionsTask createGetReportConversionOptionsTask()
    {
        return new GetDocumentConversionOptionsTask(this);
    }



    /**
     * A non-static inner class, so it reads m_essConfig, m_context and getFontPaths from the
     * engine that created it.
     */
    class DocumentHelper
    {
        private final Document m_document;
        private final CacheEntry m_cacheEntry;
        private JBook m_jBook;

        private DocumentHelper(Document doc, boolean headlessMode, Collection securityIDs, ReportEngineConfig config, CacheEntry cacheEntry)
        {
            m_document = doc;
            m_cacheEntry = cacheEntry;
            // A JBook is attached only outside headless mode, and its presence later selects the
            // JBook save callback.
            if ( ! headlessMode )
            {
                assert doc != null: "Document is null";
                assert doc.getBook() != null: "Document has null book";
                m_jBook = new JBook(doc);
            }

            // The caller's security IDs go into the book's grant expressions before connection
            // overrides are applied.
            doc.getBook().getDataSourceCollection().getGrantExpressions().setSecurityIds(securityIDs);

            handleConnectionsOverride(doc.getBook(), config);

            //disable the document cache for documents older than Actuate 9
            if (!com.f1j.ss.DocumentHelper.isActuate9OrLater(doc))
            {
                DocumentSaveOptionsImpl docSaveOpts = DocumentSaveOptionsImpl.fromAPI(doc.getDocumentSaveOptions());
                docSaveOpts.setDocumentCacheUse(DocumentCacheUse.USE_NEVER);
            }
        }

        /**
         * The ConnConfigFile property takes precedence over the ESS config location. Under a
         * servlet context the file is read as a web resource; otherwise it is read by path. Every
         * Throwable is logged and swallowed, so a bad override file never stops a document from
         * opening.
         */
        private void handleConnectionsOverride(Book book, ReportEngineConfig config)
        {
            try
            {
                String connectionsOverrideFile = config != null? config.getProperty("ConnConfigFile") : null;
                if(connectionsOverrideFile == null)
                    connectionsOverrideFile = m_essConfig.getConnectionsOverrideFileLocation();

                if(connectionsOverrideFile != null)
                {
                    if(m_context == null)
                    {
                        MergeProperties.updateConnectionsOverride(connectionsOverrideFile);
                    }
                    else
                    {
                        java.io.InputStream overrideReader = m_context.getResourceAsStream(connectionsOverrideFile);
                        MergeProperties.updateConnectionsOverride(connectionsOverrideFile, overrideReader);
                    }

                    // The override returns log lines, which are written only at fine level, with
                    // separate messages for a null and an empty log.
                    final String [] connOverrideLog = MergeProperties.doConnectionsOverride(book);
                    if(logger.isFine())
                    {
                        if(connOverrideLog == null)
                        {
                            logger.fine("Connections Override log is null.");
                        }
                        else if(connOverrideLog.length == 0)
                        {
                            logger.fine("Connections Override log is empty.");
                        }
                        else
                        {
                            for(int i = 0; i < connOverrideLog.length; i++)
                            {
                                logger.fine(connOverrideLog[i]);
                            }
                        }
                    }
                }
                else
                {
                    logger.fine("There is no connections override file.");

                }
            }
            catch(Throwable t)
            {
                logger.logException(t);
            }
        }


        Document getDocument()
        {
            return m_document;
        }

        /**
         * Releases in a fixed order (JBook, then document, then cache entry), and the nested
         * finally blocks make each later step run even when an earlier one throws.
         */
        void release() throws IOException
        {
            try
            {
                if(m_jBook != null)
                {
                    m_jBook.destroy();
                    m_jBook = null;
                }
            }
            finally
            {
                try
                {
                    m_document.release();
                }
                finally
                {
                    if(m_cacheEntry != null)
                    {
                        m_cacheEntry.release();
                    }
                }
            }
        }

        DocumentSaveCallback getDocumentSaveCallback()
        {
            // Both callbacks fail when no Excel template is present; only the JBook variant also
            // sets PDF font directories.
            if(m_jBook == null)
            {
                logger.finest("Using BookModelImpl in DocumentSaveCallback()");
                return new DocumentSaveCallback()
                {
                    public boolean isFailIfNoExcelTemplate()
                    {
                        return true;
                    }
                };
            }

            logger.finest("Using JBook in DocumentSaveCallback()");
            return new DocumentSaveCallback(m_jBook)
            {
                public boolean isFailIfNoExcelTemplate()
                {
                    return true;
                }

                public PDFOptions getPDFOptions()
                {
                    // Configured font paths are applied only when the list is non-null and
                    // non-empty, so the library default font directories stay otherwise.
                    PDFOptions result = super.getPDFOptions();
                    List fontPaths = getFontPaths();
                    if(fontPaths != null && !fontPaths.isEmpty())
                    {
                        result.setFontDirectories(fontPaths);
                    }

                    return result;
                }

            };
        }

        void printPDF(final OutputStream out) throws F1Exception, IOException
        {
            // Writes the report view as PDF to the caller's stream using the save callback chosen
            // above; the stream is not closed here.
            m_document.fileSaveAs(out, DocumentType.PDF_REPORT_VIEW, getDocumentSaveCallback());
        }
    }

    //Unsupported tasks

    public ISaveTransientReportTask createSaveTransientReportTask() throws JREMException
    {
        // Saving transient reports is not offered by this engine, so the call throws the same
        // JREMException code with this interface's name.
        throw new JREMException( 17031,
                                 ISaveTransientReportTask.class.getName(),
                                 null
                               );
    }

    public IGetDataExtractionFormatsTask createGetDataExtractionFormatsTask() throws JREMException
    {
        throw new JREMException( 17031,
                                 IGetDataExtractionFormatsTask.class.getName(),
                                 null
                               );
    }

     /**
     * Creates task for getting result set meta data for cube extract task
     *
     * @return task
     * @exception JREMException
     */
     public IGetResultSetMetaDataTask createGetCubeResultSetMetaDataTask() throws JREMException
     {
        // The code and name match the plain result-set metadata factory, because both report the
        // IGetResultSetMetaDataTask interface.
        throw new JREMException( 17031,
                                 IGetResultSetMetaDataTask.class.getName(),
                                 null
                               );
     }

     /**
     * Creates a task to extract a cube
     *
     * @return task
     * @exception JREMException
     */
     public ICubeExtractionTask createCubeExtractionTask() throws JREMException
     {
        throw new JREMException( 17031,
                                 ICubeExtractionTask.class.getName(),
                                 null
                               );
     }

    /**
     * Creates an IWaitGadgetGenerationTask
     *
     * @return task
     * @exception JREMException
     */
    public IWaitGadgetGenerationTask createGadgetGenerationTask() throws JREMException
    {
        // This factory and the five after it return null rather than a task or an exception, so
        // callers must check the result.
        return null;
    }

    /**
     * Creates an IGetBookmarkTask
     *
     * @return task
     * @exception JREMException
     */
    public IGetBookmarkTask createGetBookmarkTask() throws JREMException
    {
        return null;
    }


    /**
     * Creates an IDatamartDataExtractionTask
     *
     * @return task
     * @exception JREMException
     */
    public IDatamartDataExtractionTask createDatamartDataExtractionTask() throws JREMException
    {
        return null;
    }


    /**
     * Creates an IReleaseReportDocumentTask
     *
     * @return task
     * @exception JREMException
     */
    public IReleaseReportDocumentTask createReleaseReportDocumentTask() throws JREMException
    {
        return null;
    }

    /**
     * Creates an IGetInstanceIdTask
     *
     * @return task
     * @exception JREMException
     */
    public IGetInstanceIdTask createGetInstanceIdTask() throws JREMException
    {
        return null;
    }


    /**
     * Creates an IDatasetPreviewTask
     *
     * @return task
     * @exception JREMException
     */
    public IDatasetPreviewTask createDatasetPreviewTask() throws JREMException
    {
        return null;
    }


    /**
    * Creates task with the specified task info.
    *
    * @param taskInfo the specified task into.
    * @return task
    * @exception JREMException
    */
    public ITask createTask( TaskInfo taskInfo ) throws JREMException
    {
        // Returns null for every TaskInfo, including the registered ones; tasks come only from the
        // specific create methods.
        return null;
    }


}
