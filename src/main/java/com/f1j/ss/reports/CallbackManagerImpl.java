package com.f1j.ss.reports;

import com.f1j.ss.BookImpl;
import com.f1j.ss.BookModel;
import com.f1j.ss.BookModelCallback;
import com.f1j.ss.CallbackManager;
import com.f1j.ss.Sheet;
import com.f1j.ss.report.PersistentReportCallback;
import com.f1j.ss.report.ReportCallback;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.SharedObj;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class CallbackManagerImpl extends SharedObj
{ 
    private String m_strDirectory;
    private BookModel m_bookModel;
    private final Callback m_userSpecified;
    private Callback m_matrixScript;
    private final BookImpl m_book;
    private API m_api;

    /**
     * @param book the book owning this manager
     */
    CallbackManagerImpl(BookImpl book)
    {
        m_book = book;
        m_userSpecified = new Callback();
        setMatrixScriptEnabled(false);
    }

    /**
     * Copies the directory, run count and call-back settings of the source
     * before the shared copy.
     * 
     * @param source a Const and CallbackManagerImpl to be copied
     * @param copyInfo any special instructions or copy specific data
     */
    protected void sharedCopy( final Const source, final CopyInfo copyInfo)
    {
        final CallbackManagerImpl cmi = (CallbackManagerImpl)source;
        m_strDirectory = cmi.m_strDirectory;
        m_nCallbackRunCount = cmi.m_nCallbackRunCount;
        setUserSpecifiedCallback(cmi.getUserSpecifiedCallback());
        setMatrixScriptEnabled(cmi.isMatrixScriptEnabled());
        
        super.sharedCopy(source, copyInfo);
    }
    
    protected String getCallbackName()
    {
        return m_userSpecified.getName();
    }
    
    /**
     * @param name the call-back class name; the matrixscript class is rejected
     * @throws F1Exception if the class is not a valid call-back
     */
    protected void setCallbackName(String name) throws F1Exception
    {
        if ((null != name) && 
            name.equals(MatrixScript.kClassName)) { 
            throw new F1Exception((short) 2);
        }
        m_userSpecified.setName(name);
    }
    
    public String getDirectory()
    {
        return m_strDirectory;
    }
    
    public void setDirectory(String strDirectory)
    {
        m_strDirectory = trim(strDirectory);
        m_book.modified(false);
    }
    
    protected BookModel getBookModel()
    {
        return m_bookModel;
    }
    
    public void setBookModel(BookModel bookModel)
    {
        m_bookModel = bookModel;
    }
     
    public boolean isMatrixScriptEnabled()
    {
        return m_matrixScript != null;
    }
    
    public void setMatrixScriptEnabled(final boolean isEnabled)
    {
        if (isMatrixScriptEnabled() != isEnabled) {
            m_matrixScript = isEnabled ? new MatrixScript() : null;
            m_book.modified(false);
        }
    }
    
    public void clear()
    {
        m_userSpecified.clear();
        m_strDirectory = null;
        m_nCallbackRunCount = 0;
    }
    
    protected void start() throws F1Exception
    {
        if (m_bookModel != null) {
            m_userSpecified.run(true, false, m_bookModel);
            if (m_matrixScript != null) {
                m_matrixScript.run(true, false, m_bookModel);
            }
        }
    }
  
    /**
     * @param force true to drop persistent call-back instances as well
     * @throws F1Exception
     */
    protected void end(boolean force) throws F1Exception
    {
        if (m_bookModel != null) {
            if (m_matrixScript != null) {
                m_matrixScript.run(false, force, m_bookModel);
            }
            m_userSpecified.run(false, force, m_bookModel);
        }
    }
    
    public void setUserSpecifiedCallback(String callbackName)
    {
        m_userSpecified.setNameDirect(trim(callbackName));
    }
    
    public String getUserSpecifiedCallback()
    {
        return m_userSpecified.getName();
    }
    
    /**
     * Indicates that we're currently running a call-back method.  This may
     * be due to the user register call-back class or the matrixscript.
     * 
     * @return true if a call-back method is running, false otherwise.
     */
    public boolean isDoingCallback()
    {
        return m_nCallbackRunCount > 0;
    }
    
    /**
     * Number of call-backs currently running.
     */
    private int m_nCallbackRunCount;
    
    private void beginCallback()
    {
        ++m_nCallbackRunCount;
    }
    
    private void endCallback()
    {
        assert m_nCallbackRunCount > 0;
        --m_nCallbackRunCount;
    }
    
    /**
     * trim and return null if we get back null string.
     */
    private static String trim(String str)
    {
        if (str != null) {
            str = str.trim();
            if (str.length() < 1) {
                str = null;
            }
        }
        return str;
    }
    
    private class Callback
    {
        private String m_name;
        protected Object m_object;

        public void clear()
        {
            m_name = null;
            m_object = null;
        }
        
        public boolean isEmpty()
        {
            return m_name == null || m_name.length() < 1;
        }

        private String getName()
        {
            return m_name;
        }

        protected void handleReportCallback(boolean isStart, BookModel book)
            throws F1Exception
        {
            ReportCallback callback = (ReportCallback) m_object;
            
            if (isStart) {
                m_book.getDataSourceCollection().setAlwaysRefresh(true);
                callback.start(book, null);
            }
            else {
                callback.end(book, null);
            }
        }
        
        /**
         * @param isStart true for the start call, false for the end call
         * @param force true to drop the instance even if it is persistent
         * @param model the book model passed to the call-back
         * @throws F1Exception
         */
        private void run(boolean isStart, boolean force, BookModel model)
          throws F1Exception
        {
            if (doCallback()) {
                try {
                    // Load the call-back class.
                    if (!isInstance()) {
                        final URL[] directories = getDirectoryURLs();
                        
                        ClassLoader parent = Thread.currentThread().getContextClassLoader();
                        ClassLoader loader = directories != null ?
                            new URLClassLoader(directories, parent) :
                                parent;
                            
                        m_object = loader.loadClass(m_name).newInstance();
                    }
                    
                    beginCallback();
                    try {
                        // Invoke its start() or end() method.
                        if (isBookModelCallback()) {
                            BookModelCallback callback = (BookModelCallback) m_object;
                            
                            if (isStart) {
                                callback.callback(model);
                            }
                        }
                        else if (isReportCallback()) {
                            handleReportCallback(isStart, model);
                        }
                        else {
                            throw new Exception();
                        }
                    }
                    finally {
                        endCallback();
                        
                        if (force || !isPersistentCallback()) {
                            m_object = null;
                        }
                    }
                }
                catch (F1Exception t) {
                    throw t;
                }
                catch (Throwable t) {
                    com.obvivio.util.Debug.logException(t);
                    throw new F1Exception((short) 99, t.toString(), t);
                }
            }
        }
        
        /**
         * @param name the call-back class name, which must implement
         * BookModelCallback or ReportCallback
         * @throws F1Exception if the class cannot be loaded or is no call-back
         */
        protected void setName(String name) throws F1Exception
        {
            name = trim(name);
            try {
                if (name != null && name.length() != 0) {
                    URL[] dir = getDirectoryURLs();
                    if (dir == null) {
                        dir = new URL[0];
                    }
                    URLClassLoader loader = new URLClassLoader(dir);

                    Class cls;
                    try {
                        cls = loader.loadClass(name);
                    }
                    finally {
                        loader.close();
                    }
                    boolean found = BookModelCallback.class.isAssignableFrom(cls) ||
                        ReportCallback.class.isAssignableFrom(cls);
                    
                    if (!found) {
                        throw new Exception();
                    }

                    setNameDirect(name);
                }
                else {
                    setNameDirect(null);
                }
                m_book.modified(false);
            }
            catch (Throwable t) {
                assert Debug.dumpDebugInfo(t, "Invalid call back");
                throw new F1Exception((short) 2, t);
            }
        }

        /**
         * Sets the name without validation, dropping the loaded instance
         * when the name changes.
         */
        protected void setNameDirect(String name)
        {
            if ((m_name == null) ||
                (name == null) ||
                !m_name.equals(name))
            {
                m_object = null;
            }
            m_name = name;
        }
                
        private boolean isBookModelCallback()
        {
            return m_object instanceof BookModelCallback;
        }
        
        private boolean isReportCallback()
        {
            return m_object instanceof ReportCallback;
        }
                
        private boolean isPersistentCallback()
        {
            return m_object instanceof PersistentReportCallback;
        }
        
        private boolean isInstance()
        {
            return m_object != null;
        }
        
        /**
         * Indicates whether or not the individual callback or matrixscript 
         * should run.
         * 
         * @return true if the call back should run.
         */
        protected boolean doCallback()
        {
            return !isEmpty();
        }
        
        /**
         * Returns an array of one URL representing the directory where
         * the callback class resides.
         * @return an URL[], or null if no directory is set.
         * @throws MalformedURLException if the directory is not an URL.
         */
        private URL[] getDirectoryURLs() throws MalformedURLException
        {
            URL[] urls = null;
            
            if (m_strDirectory != null && m_strDirectory.length() != 0) {
                urls = new URL[1];
                
                if (m_strDirectory.startsWith("http:") ||
                    m_strDirectory.startsWith("https:") ||
                    m_strDirectory.startsWith("file:"))
                {
                    urls[0] = new URL(m_strDirectory);
                }
                else {
                    urls[0] = new File(m_strDirectory).toURL();
                }
            }
            
            return urls;
        }
    }
    
    /**
     * A template sheet name starts with '#' followed by at least one character.
     */
    private static boolean isTemplateSheet(String name)
    {
        return name.startsWith("#") && name.length() > 1;
    }
    
    private class MatrixScript extends Callback
    {
        private static final String kClassName =
            "com.f1j.ss.matrixscript.MatrixScript";
        
        private MatrixScript()
        {
            super();
            setNameDirect(kClassName);
        }

        /**
         * The matrixscript name is fixed and cannot be changed.
         */
        protected void setName(String name) throws F1Exception
        {
            assert Debug.actrace("Who's trying to change my name???");
        }
        
        protected void setNameDirect(String name)
        {
            assert name.equals(kClassName) : "Who's trying to change my name???";
            super.setNameDirect(name);
        }
        
        /**
         * Runs only when the book contains a template sheet.
         */
        protected boolean doCallback()
        {
            return super.doCallback() && findFirstMatrixRangeSheet() != null;
        }
        
        private Sheet findFirstMatrixRangeSheet()
        {
            for (int i = 0; i < m_book.getSheetCount(); ++i) {
                final Sheet sheet = m_book.getSheet(i);
                
                if (isTemplateSheet(sheet.getName())) {
                    return sheet;
                }
            }
            
            return null;
        }

        protected void handleReportCallback(boolean isStart, BookModel book)
                throws F1Exception
        {
            try {
                super.handleReportCallback(isStart, book);
            }
            catch (Throwable t) {
                throw new InvalidDataException(
                    InvalidDataException.eMatrixScriptError,
                    t.getLocalizedMessage(), t);
            }
        }
    }
    
    public CallbackManager getAPI()
    {
        return m_api == null ? (m_api = new API()) : m_api;
    }
    
    private class API implements CallbackManager
    {
        /**
         * @see com.f1j.ss.CallbackManager#getCallbackName()
         */
        public String getCallbackName()
        {
            return CallbackManagerImpl.this.getCallbackName();
        }

        /**
         * @see com.f1j.ss.CallbackManager#getDirectory()
         */
        public String getDirectory()
        {
            return CallbackManagerImpl.this.getDirectory();
        }

        /**
         * @see com.f1j.ss.CallbackManager#setCallbackName(java.lang.String)
         */
        public void setCallbackName(String name) throws F1Exception
        {
            CallbackManagerImpl.this.setCallbackName(name);
        }

        /**
         * @see com.f1j.ss.CallbackManager#setDirectory(java.lang.String)
         */
        public void setDirectory(String directory)
        {
            CallbackManagerImpl.this.setDirectory(directory);
        }

        /**
         * @see com.f1j.ss.CallbackManager#setMatrixScriptEnabled()
         */
        public void setMatrixScriptEnabled()
        {
            CallbackManagerImpl.this.setMatrixScriptEnabled(true);
        }
    }
}
