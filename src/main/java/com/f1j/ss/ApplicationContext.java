package com.f1j.ss;

import com.obvivio.util.FileHelper;
import com.f1j.util.FileManager;

import java.io.File;

/**
 * Context for setting application-level options such as logging and temporary directory locations.
 */
public class ApplicationContext
{
    public static Logger s_logger; // shared logger for all instances

    private static final String AC_ESS = "eSpreadsheet";
    private static final String DATA = "DATA";
    private static final String CACHE_INFO = "CACHE_INFO";
    private static final String PACKAGED_RESOURCES = "PACKAGED_RESOURCES";
    private static final String EXCEL_PASSTHROUGH_RESOURCES = "EXCEL_PASSTHROUGH_RESOURCES";

    /**
     * The logger singleton for the application.
     * 
     * @return the logger singleton for the application.
     */

    public static synchronized com.f1j.ss.Logger getLogger()
    {
        // Created on first use and shared by every context afterwards.
        return s_logger == null ? (s_logger = new com.f1j.ss.Logger())
                                        : s_logger;
    }

    /**
     * Remembers the application root it last cleaned, so a root is swept only once until the root
     * changes.
     */
    private class Sweeper
    {
        private File m_lastRoomSwept;

        protected void run()
        {
            assert (m_lastRoomSwept == null) : "How'd we get a file already?";
            // The root is recorded before the lock attempt. A root whose lock was refused counts
            // as swept and is not retried.
            m_lastRoomSwept = getApplicationRoot();
            
            // Cleanup runs only when FileManager.lock returns non-null. The DATA cache under the
            // root is cleaned before the root itself.
            final boolean gotLock = (FileManager.lock(getApplicationRoot()) != null);
            
            if (gotLock)
            {
                FileManager.cleanupDirectory(getCacheRoot());
                FileManager.cleanupDirectory(getApplicationRoot());
            }
        }

        protected boolean needsToSweep()
        {
            // Compared against the current root, which a subclass can move by overriding
            // getTempDirectory.
            return m_lastRoomSwept == null || 
                          !(m_lastRoomSwept.equals(getApplicationRoot()));
        }
    }

    private static Sweeper s_sweeper;
    private static final Object SWEEPER_LOCK = new Object();

    /**
     * Cleans up the application root once for each distinct root directory.
     */
    public void init()
    {
        // The lock is static because s_sweeper is static. Sweeping is serialized across all
        // contexts, not per instance.
        synchronized(SWEEPER_LOCK)
        {
            // Gated on the Java temp directory even when getTempDirectory is overridden. With no
            // Java temp directory nothing is swept.
            File r = getJavaTemp();
            if (r != null && (s_sweeper == null ||
                    s_sweeper.needsToSweep()))
            {
                s_sweeper = new Sweeper();
                s_sweeper.run();
            }
        }
    }
    
    // Runs init() and hands the given file back to the caller.
    private File init(File toReturn)
    {
        // Sweeping happens before the path is handed out, so cleanup of a newly seen root cannot
        // follow the caller's use of it.
        init();
        return toReturn;
    }

    private static File getJavaTemp()
    {
        return FileHelper.getTempDirectory();
    }

    final public File getApplicationRoot()
    {
        File jt = getTempDirectory();
        File ac = new File(jt, AC_ESS);
        
        return ac;
    }
    
    final public File getCacheRoot()
    {
        File toReturn = new File(getApplicationRoot(), DATA);
        return toReturn;
    }
    
    /**
     * allow derivers to decide if they are design time or not.
     * 
     * @param doc Current document.
     * 
     * @return true if the document is being used in an ONLINE designer, false
     *         otherwise.
     */
    public boolean isDesigning(Document doc)
    {
        return false;
    }

    /**
     * allow derivers to decide if they are on the server or not.
     * 
     * @return true if the document is being used on an Actuate server, false
     *         otherwise.
     */
    public boolean isActuateServer()
    {
        return false;
    }

    /**
     * allow derivers to set the temp directory
     * 
     * @return File object representing the temp directory.
     */
    protected File getTempDirectory()
    {
        return getJavaTemp();
    }

    /**
     * allow derivers to use an id of their creation (i.e., global instance id on the device
     * vs. process unique).
     * 
     * @param doc Current document.
     * 
     * @return appropriate id for this method
     */
    protected String getContextId(Document doc)
    {
        // The default id is the instance GUID, so getBookRoot and getDefaultRoot name the same
        // directory unless this is overridden.
        return doc.getInstanceGUID();
    }

    /**
     * allow derivers to prevent deletion of document resources -- WARNING: if you return false
     * then you are responsible for the deletion of the resources created for a given document.
     * 
     * @return whether eSpreadsheet is allowed to 'clean-up' after itself
     */
    protected boolean canDeleteDocumentResources()
    {
        return true;
    }

    /**
     * state whether you want an exclusive lock on the files used by this doc. 
     * @return exclusive access desired?
     */
    public boolean wantExclusiveAccessToDocumentFiles()
    {
        return false;
    }
    
    /**
     * gets the default data directory
     * 
     * @param doc
     * @return path of the default data directory
     */
    public static File getDefaultRoot(Document doc)
    {
        ApplicationContext temp = doc.getApplicationContext();
        
        // Uses the GUID directly and ignores any getContextId override.
        return temp.init(new File(temp.getApplicationRoot(), doc.getInstanceGUID()));
    }

    /**
     * Returns the root directory for the book
     * 
     * @param doc
     * @return the root directory of the book
     */
    public static File getBookRoot(Document doc)
    {
        ApplicationContext temp = doc.getApplicationContext();
        
        return temp.init(new File(temp.getApplicationRoot(), temp.getContextId(doc)));
    }
    
    /**
     * returns the cache root directory for the book
     * 
     * @param doc
     * @return the cache root directory for the book
     */
    public static File getCacheRoot(Document doc)
    {
        ApplicationContext temp = doc.getApplicationContext();
        
        // Gives <temp>/eSpreadsheet/DATA/<id>/DATA. The inner DATA is a subfolder of the
        // per-document folder, not the shared cache root.
        return temp.init(new File(temp.getCacheRoot(),
                              temp.getContextId(doc) + File.separator + DATA));

        
    }

    public static File getCacheInfoRoot(Document doc)
    {
        ApplicationContext temp = doc.getApplicationContext();
        
        return temp.init(new File(temp.getCacheRoot(), 
                                  temp.getContextId(doc) + File.separator + CACHE_INFO));
    }
    
    public static File getPackagedResourcesRoot(Document doc)
    {
        ApplicationContext temp = doc.getApplicationContext();
        
        // getBookRoot already ran init. The second init only sweeps if the root changed between
        // the two calls.
        File bookRoot = getBookRoot(doc);

        return temp.init(new File(bookRoot, PACKAGED_RESOURCES));        
    }

    public static File getExcelPassthroughResources(Document doc)
    {
        ApplicationContext temp = doc.getApplicationContext();
        File bookRoot = getBookRoot(doc);

        return temp.init(new File(bookRoot, EXCEL_PASSTHROUGH_RESOURCES));            
    }
}
