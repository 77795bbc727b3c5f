package com.f1j.swing.designer;

import com.obvivio.common.util.LocaleManager;
import com.obvivio.reportapi.engine.IReportGenerationTask;
import com.obvivio.reportapi.engine.ITask;
import com.obvivio.reportapi.engine.IViewReportTask;
import com.obvivio.reportapi.engine.ess.ESSReportEngine;
import com.obvivio.reportapi.engine.ess.ReportGenerationTask;
import com.obvivio.reportapi.engine.ess.ViewReportTask;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.reportapi.enginemanager.ReportEngineConfig;
import com.obvivio.reportapi.enginemanager.ReportEngineManager;
import com.obvivio.repository.file.IInputRepositoryFile;
import com.obvivio.repository.file.IOutputRepositoryFile;
import com.obvivio.repository.file.IRepositoryFolder;
import com.obvivio.repository.file.RepositoryFileException;
import com.obvivio.transientstore.ITransientItemEventHandler;
import com.obvivio.transientstore.IWorkspace;
import com.obvivio.transientstore.TransientConfigurationException;
import com.obvivio.transientstore.TransientManager;
import com.f1j.ss.ApplicationContext;
import com.f1j.ss.DocumentOpenCallback;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.ss.report.ReportParameterImpl;
import com.f1j.util.Group;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A helper class for generating reports with the ESS report engine.
 */
public class ReportTaskHelper {
    /**
     * Shared by the nested file wrappers, whose close methods log stream failures here instead of
     * throwing them.
     */
    private static final Logger s_logger = new Logger();

    /**
     * Started once in the constructor. Every view and instance task this helper creates runs on
     * this manager.
     */
    private final ReportEngineManager m_engineManager;
    private final Group m_group;

    /**
     * @param directory
     *            a directory where we should store report temporary files (transient, JREM).
     * @throws JREMException
     * @throws IOException
     */
    public static ReportTaskHelper getInstance(Group group, File directory) throws JREMException,
            IOException {
        // Each call builds a new helper, which rewrites the JREM files under the directory and
        // reruns the whole engine setup.
        return new ReportTaskHelper(group, directory);
    }

    /**
     * @param directory
     *            a directory where we should store report temporary files (transient, JREM).
     * @throws JREMException
     * @throws IOException
     */
    private ReportTaskHelper(Group group, File directory) throws JREMException, IOException {
        m_group = group;
        // If engine setup throws, construction fails and the caller gets no helper.
        m_engineManager = getEngineManager(directory);
    }

    /**
     * @param directory
     *            a directory where we should store report temporary files (transient, JREM).
     * @return the root directory we created.
     * @throws IOException
     */
    private static File createJREMDir(File directory) throws IOException {
        // Builds directory/JREM/engines/ess/lib. class.properties and essconfig.xml go into ess,
        // and locale.xml goes into JREM.
        File jremDir = new File(directory, "JREM");
        File enginesDir = new File(jremDir, "engines");
        File essDir = new File(enginesDir, "ess");
        File ignore = new File(essDir, "lib");
        // The "lib" File exists only so mkdirs creates the whole chain. Its result is ignored, so
        // a failure shows up later as a FileNotFoundException from the FileOutputStream below.
        ignore.mkdirs();

        // the ESS engine is used for local reporting.
        final String engineString = "class=com.obvivio.reportapi.engine.ess.ESSReportEngine";
        // FileOutputStream truncates any existing file, so each helper rewrites these files from
        // scratch.
        final File essClassPropertiesFile = new File(essDir, "class.properties");
        // Closed in a finally block so the handle is released even when the write throws.
        final OutputStream writeOut = new FileOutputStream(essClassPropertiesFile);
        try {
            // The string is plain ASCII, so its byte count equals its character count and the
            // whole text is written.
            writeOut.write(engineString.getBytes(), 0, engineString.length());
        } finally {
            writeOut.close();
        }

        // Several lines have no trailing newline. The XML still parses, because whitespace between
        // elements is not significant.
        final String essConfigString = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
                "<ESSConfig>\n" +
                "    <ViewCacheSize>5000</ViewCacheSize>\n" +
                "    <Headless>False</Headless>\n" +
                "    <ViewCacheReplacementPolicy class=\"com.f1j.util.dircache.GreedyDualStar\">\n" +
                "        <property name=\"beta\" value=\"0.5\"/>" +
                "        <property name=\"lowCutoff\" value=\"25M\"/>" +
                "        <property name=\"lowCutoffFactor\" value=\"10%\"/>" +
                "        <property name=\"highCutoff\" value=\"20%\"/>" +
                "        <property name=\"highCutoffFactor\" value=\"95%\"/>" +
                "        <property name=\"maxFrequencyHistoryCount\" value=\"100\"/>\n" +
                "    </ViewCacheReplacementPolicy>" +
                "    <font-paths/>\n" +
                "</ESSConfig>";
        final File essConfigFile = new File(essDir, "essconfig.xml");
        final OutputStream writeOut2 = new FileOutputStream(essConfigFile);
        try {
            // Also ASCII only, so length() matches the number of bytes written.
            writeOut2.write(essConfigString.getBytes(), 0, essConfigString.length());
        } finally {
            writeOut2.close();
        }

        // LocaleManager.initialize reads this file in getEngineManager, so it must be written
        // before that call.
        final String localesString = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
                "<SystemLocales name=\"Standard\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/>";
        final File localesFile = new File(jremDir, "locale.xml");
        final OutputStream writeOut3 = new FileOutputStream(localesFile);
        try {
            writeOut3.write(localesString.getBytes(), 0, localesString.length());
        } finally {
            writeOut3.close();
        }

        // This root is passed to the engine manager as its JREM root and also holds the transient
        // folder.
        return jremDir;
    }

    /**
     * @param directory
     *            a directory where we should store report temporary files (transient, JREM).
     * @return The Engine for this context
     * @throws JREMException
     * @throws IOException
     */
    private static ReportEngineManager getEngineManager(File directory) throws JREMException, IOException {

        // Must run first, because the transient manager, LocaleManager and engine manager below
        // all use the files and folders it creates.
        File jremDir = createJREMDir(directory);
        // Create our ReportEngineManager

        TransientManager tm = TransientManager.getInstance();

        File transDir = new File(jremDir, "transient");
        transDir.mkdirs();
        try {
            // The transient store lives under JREM/transient. IO and configuration failures are
            // rethrown unchecked, so they escape the declared throws clause.
            tm.initTransientManager(transDir.getCanonicalPath(), 10000, Integer.MAX_VALUE);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (TransientConfigurationException e) {
            throw new RuntimeException(e);
        }

        // Uses getPath rather than the canonical path, so a relative directory is resolved against
        // the working directory.
        LocaleManager.initialize(new File(jremDir, "locale.xml").getPath(), null);

        List<ReportEngineConfig> engineConfigs = new ArrayList<ReportEngineConfig>();
        // A single default-constructed engine config is passed to startup.
        engineConfigs.add(new ReportEngineConfig());

        ReportEngineManager engineManager = ReportEngineManager.getInstance();
        try {
            // A canonical path failure is wrapped as a RuntimeException, not thrown as the
            // declared IOException.
            engineManager.setJREMRoot(jremDir.getCanonicalPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Set before startup, so it is in effect while the engines start.
        engineManager.SetInitLog(false);
        // Runs last, after the JREM root, transient store and locales are in place.
        engineManager.startup(engineConfigs);
        return engineManager;
    }

    /**
     * Returns the text after the last dot, with case kept. "report.soi" gives "soi". "README" has
     * no dot, so lastIndexOf gives -1, the start becomes 0 and the whole name "README" is
     * returned. "a.b." gives "".
     */
    private static String getFileType(File file) {
        final String filename = file.getName();
        final String extension = filename.substring(filename.lastIndexOf('.') + 1);
        return extension;
    }

    /**
     * Read our report file and generate a view.
     * 
     * @param reportFile
     *            the report file, expected to be a .soi.
     * @param viewFile
     *            the file where the view should be stored.
     * @param securityIDs
     *            the security IDs that make up the user ACL.
     * @param systemParameters
     *            system report parameters such as user.
     * @throws JREMException
     * @throws RepositoryFileException
     */
    public void createView(File reportFile, File viewFile, List securityIDs,
            ReportParameterCollection systemParameters) throws JREMException, RepositoryFileException {

        // create a view
        final IViewReportTask viewtask = ViewReportTask.create(m_engineManager, ESSReportEngine.SOIViewTask, m_group,
                securityIDs);

        // Copied before any file is attached. A parameter that is missing or has no value leaves
        // the task's own setting unchanged.
        updateSystemParameters(viewtask, systemParameters);

        final String extension = getFileType(reportFile);
        // Runs only when assertions are enabled; otherwise any extension is accepted. The check
        // ignores case, so "SOI" also passes.
        assert (extension.toLowerCase().equals("soi")) : "It's a really bad idea to lie about your file type.";

        // The input stream is not opened here. InputFile opens it only when the engine first asks
        // for it.
        IInputRepositoryFile inReportFile = new InputFile(reportFile);
        try {
            viewtask.setReportFile(inReportFile);

            // create our output stream
            IOutputRepositoryFile outputFile = new OutputFile(viewFile);
            try {
                viewtask.setOutputFile(outputFile);

                // Asking the OutputFile for its stream creates or truncates the view file now. The
                // same stream is later closed by outputFile.close().
                viewtask.setOutputStream(viewtask.getOutputFile().getOutputStream());

                // This stub workspace creates no temporary files or folders.
                IWorkspace workspace = new Workspace();
                viewtask.setWorkspace(workspace);

                viewtask.doTask();
            } finally {
                // The nested finally blocks close the output before the input, and both run even
                // when doTask throws.
                outputFile.close();
            }

        } finally {
            // Releases the report stream if the engine opened one. If it never did, this does
            // nothing.
            inReportFile.close();
        }
    }

    /**
     * Given a set of general system parameters, copy them to our report engine..
     * 
     * @param task
     * @param parameters
     */
    private static void updateSystemParameters(ITask task, ReportParameterCollection parameters) {
        // parameters must not be null. Each value is applied only when the parameter, its impl and
        // its value are all non-null.
        ReportParameter param = parameters.get("AC_USER");
        if (param != null) {
            ReportParameterImpl impl = param.getImpl();
            if (impl != null) {
                String userString = impl.getValue();
                if (userString != null) {
                    task.setUserName(userString);
                }
            }
        }

        // Same three-level null check as AC_USER. A missing request id leaves the task unchanged.
        param = parameters.get("AC_REQUEST_ID");
        if (param != null) {
            ReportParameterImpl impl = param.getImpl();
            if (impl != null) {
                String reqString = impl.getValue();
                if (reqString != null) {
                    task.setRequestID(reqString);
                }
            }
        }
    }

    /**
     * Read a view report and generate an instance.
     * 
     * @param viewFile
     *            the file representing a .soi.
     * @param outFile
     *            the file where the .sox instance should be stored.
     * @param applicationContext
     *            the application context to write onto.
     * @param securityIDs
     *            the security IDs that make up the user ACL.
     * @param systemParameters
     *            system report parameters such as user.
     * @param designfc
     *            the callback.
     * @throws JREMException
     */
    public void createInstance(File viewFile, File outFile, ApplicationContext applicationContext,
            List securityIDs, ReportParameterCollection systemParameters,
            DocumentOpenCallback designfc) throws JREMException {

        // Unlike createView, this task also gets the callback and the application context. No
        // output stream is set on it; only the OutputFile is handed over.
        final IReportGenerationTask instaceTask = ReportGenerationTask.create(m_engineManager,
                ESSReportEngine.SOXGenerateTask, m_group, designfc, applicationContext, securityIDs);

        updateSystemParameters(instaceTask, systemParameters);

        IInputRepositoryFile inFile = new InputFile(viewFile);
        try {
            // The view file is passed as the executable file, not as a report file as in
            // createView.
            instaceTask.setExecutableFile(inFile);

            // create our output stream
            IOutputRepositoryFile outputFile = new OutputFile(outFile);

            try {
                instaceTask.setOutputFile(outputFile);

                IWorkspace workspace = new Workspace();
                instaceTask.setWorkspace(workspace);

                instaceTask.doTask();
            } finally {
                // Closing output before input matches createView, and both close even if doTask
                // throws.
                outputFile.close();
            }
        } finally {
            inFile.close();
        }
    }

    /**
     * Tie our input file form to the engine.
     */
    private static class InputFile implements IInputRepositoryFile {
        /**
         * Fixed at construction. setLogicalPath refuses to change it.
         */
        private final File m_file;
        /**
         * Opened lazily by getInputStream and reset to null by close, so a later call opens a
         * fresh stream.
         */
        private InputStream m_stream;

        public InputFile(File file) {
            assert (file != null);
            assert (file.exists());

            // store it.
            m_file = file;

            // Type and size are captured once, here. Later changes to the file on disk are not
            // seen, though setSize and setFileType can overwrite the values.
            m_fileType = ReportTaskHelper.getFileType(m_file);
            m_size = m_file.length();
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IInputStreamAccessor#getInputStream()
         */
        public InputStream getInputStream() throws RepositoryFileException {
            // One stream is handed to every caller until close() clears it.
            if (m_stream == null) {
                try {
                    m_stream = new BufferedInputStream(new FileInputStream(m_file));
                } catch (FileNotFoundException e) {
                    // A missing file surfaces as a RepositoryFileException with code 0 and the
                    // default locale.
                    throw new RepositoryFileException(0, e, Locale.getDefault());
                }
            }
            return m_stream;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IInputRepositoryFile#edit()
         */
        public IOutputRepositoryFile edit(boolean arg0) throws RepositoryFileException {
            // Input files cannot be edited, so callers get null instead of an output file.
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IInputRepositoryFile#checkPermission(java.lang.String)
         */
        public void checkPermission(String arg0) throws RepositoryFileException {}

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IInputRepositoryFile#getPhysicalFilePath()
         */
        public String getPhysicalFilePath() throws RepositoryFileException {
            // getCanonicalPath resolves "." and ".." and, where the platform supports it, symbolic
            // links. getLogicalPath returns only the absolute path.
            assert (m_file != null);
            assert (m_file.exists());
            try {
                return m_file.getCanonicalPath();
            } catch (IOException e) {
                throw new RepositoryFileException(0, e, Locale.getDefault());
            }
        }

        public IOutputRepositoryFile edit() throws RepositoryFileException {
            return null;
        }

        /**
         * Starts as the extension from the constructor and can be replaced by setFileType.
         */
        private String m_fileType;

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryFile#getFileType()
         */
        public String getFileType() {
            return m_fileType;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryFile#setFileType(java.lang.String)
         */
        public void setFileType(String arg0) {
            m_fileType = arg0;
        }

        /**
         * Null until setVersionName is called.
         */
        private String m_strVersion;

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryFile#getVersionName()
         */
        public String getVersionName() {
            return m_strVersion;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryFile#setVersionName(java.lang.String)
         */
        public void setVersionName(String arg0) {
            m_strVersion = arg0;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryFile#getVersion()
         */
        public long getVersion() {
            // versioning is left unimplemented:
            return 0;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryFile#getBaseName()
         */
        public String getBaseName() {
            // not repository objects.
            return null;
        }

        /**
         * Starts as the file length at construction.
         */
        private long m_size;

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryFile#getSize()
         */
        public long getSize() {
            return m_size;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryFile#setSize(long)
         */
        public void setSize(long arg0) {
            m_size = arg0;
        }

        /**
         * Stays 0 unless the engine sets it.
         */
        private long m_lPageCount = 0;

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryFile#getPageCount()
         */
        public long getPageCount() {
            return m_lPageCount;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryFile#setPageCount(long)
         */
        public void setPageCount(long arg0) {
            m_lPageCount = arg0;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryFile#isTransient()
         */
        public boolean isTransient() {
            // no.
            return false;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#getObjectName()
         */
        public String getObjectName() {
            // these are files, not repository objects.
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#getObjectID()
         */
        public String getObjectID() {
            // Null until setObjectID is called.
            return m_strObjectID;
        }

        private String m_strDesc;

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#getDescription()
         */
        public String getDescription() {
            return m_strDesc;
        }

        private String m_strOwnerID;

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#getOwnerID()
         */
        public String getOwnerID() {
            return m_strOwnerID;
        }

        private Calendar m_calLastMod;

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#getLastModificationTime()
         */
        public Calendar getLastModificationTime() {
            return m_calLastMod;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#setLogicalPath(java.lang.String)
         */
        public void setLogicalPath(String arg0) {
            // The location is fixed at construction. Any attempt to move it throws.
            throw new UnsupportedOperationException("Why are we changing our input files location?");
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#getLogicalPath()
         */
        public String getLogicalPath() {
            // Absolute path, not canonical, so it can differ from getPhysicalFilePath.
            return m_file.getAbsolutePath();
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#getParent()
         */
        public IRepositoryFolder getParent() {
            // these are files, not repository objects.
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#delete()
         */
        public void delete() throws RepositoryFileException {
            // The stream is closed first so it does not hold the file open during the delete. The
            // delete result is ignored.
            if (m_file != null) {
                close();
                m_file.delete();
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#save()
         */
        public void save() throws RepositoryFileException {
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#getUserPermissions()
         */
        public String getUserPermissions() {
            // none.
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#getFileInfo()
         */
        public String getFileInfo() {
            // Gives the literal text "null" rather than a null reference.
            return m_file == null ? "null" : m_file.toString();
        }

        public void close() {
            try {
                // Cleared after a successful close so getInputStream can reopen. If close throws,
                // the error is only logged and the field stays set.
                if (m_stream != null) {
                    m_stream.close();
                    m_stream = null;
                }
            } catch (IOException e) {
                s_logger.logException(e);
            }
        }

        private String m_strObjectID;

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#setObjectID(java.lang.String)
         */
        public void setObjectID(String arg0) {
            m_strObjectID = arg0;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#setDescription(java.lang.String)
         */
        public void setDescription(String arg0) {
            m_strDesc = arg0;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#setOwnerID(java.lang.String)
         */
        public void setOwnerID(String arg0) {
            m_strOwnerID = arg0;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#setLastModificationTime(java.util.Calendar)
         */
        public void setLastModificationTime(Calendar arg0) {
            m_calLastMod = arg0;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#hasPermission(java.lang.String)
         */
        public boolean hasPermission(String arg0) {
            // Every permission check passes.
            return true;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IPermissionRoleVector#getUserACL()
         */
        public List<String> getUserACL() {
            // no.
            return null;
        }
    }

    /**
     * Tie our OutputFile to the engine.
     */
    private static class OutputFile implements IOutputRepositoryFile {
        private final File m_file;
        /**
         * Opened lazily by getOutputStream, so the file is not touched until the engine or the
         * helper asks for the stream.
         */
        private OutputStream m_stream;
        /**
         * Taken from the name at construction. setFileType does not change it.
         */
        private final String m_fileType;


        public OutputFile(File file) {
            assert (file != null);
            // we want to create or overwrite here, so no check for existing files.
            m_file = file;
            // The extension comes from the target name, e.g. "view.soi" gives "soi".
            m_fileType = ReportTaskHelper.getFileType(file);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IOutputStreamAccessor#getOutputStream()
         */
        public OutputStream getOutputStream() throws RepositoryFileException {
            if (m_stream == null) {
                try {
                    // Creates the file or truncates an existing one. The parent directory must
                    // already exist.
                    m_stream = new FileOutputStream(m_file);
                } catch (FileNotFoundException e) {
                    throw new RepositoryFileException(0, e, Locale.getDefault());
                }
            }
            return m_stream;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IOutputStreamAccessor#setInputStream(java.io.InputStream)
         */
        public void setInputStream(InputStream arg0) {
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryFile#getFileType()
         */
        public String getFileType() {
            return m_fileType;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryFile#setFileType(java.lang.String)
         */
        public void setFileType(String arg0) {
        // we don't care.
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryFile#getPageCount()
         */
        public long getPageCount() {
            return 0;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryFile#setPageCount(long)
         */
        public void setPageCount(long arg0) {
        // no. we don't do pages.
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryFile#getVersionName()
         */
        public String getVersionName() {
            // versioning is unimplemented
            return "";
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryFile#setVersionName(java.lang.String)
         */
        public void setVersionName(String arg0) {
        // versioning is unimplemented
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryFile#getVersion()
         */
        public long getVersion() {
            // versioning is unimplemented
            return 0;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryFile#getBaseName()
         */
        public String getBaseName() {
            // no base names here.
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryFile#getSize()
         */
        public long getSize() {
            // we have no idea.
            return 0;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryFile#setSize(long)
         */
        public void setSize(long arg0) {
        // we have no idea.
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryFile#isTransient()
         */
        public boolean isTransient() {
            return false;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#getObjectName()
         */
        public String getObjectName() {
            // we don't do object names.
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#getObjectID()
         */
        public String getObjectID() {
            // we don't do object names.
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#getDescription()
         */
        public String getDescription() {
            // we don't do object names.
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#getOwnerID()
         */
        public String getOwnerID() {
            // we don't do object names.
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#getLastModificationTime()
         */
        public Calendar getLastModificationTime() {
            // we don't do object names.
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#getLogicalPath()
         */
        public String getLogicalPath() {
            // Same absolute path as getPhysicalFilePath.
            return m_file.getAbsolutePath();
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#setLogicalPath(java.lang.String)
         */
        public void setLogicalPath(String arg0) {
            // we *always* know our path.
            throw new UnsupportedOperationException("We always know our destination");
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#getParent()
         */
        public IRepositoryFolder getParent() {
            // we don't do object names.
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#setDescription(java.lang.String)
         */
        public void setDescription(String arg0) {
            // nope.
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#setObjectID(java.lang.String)
         */
        public void setObjectID(String arg0) {
            // nope.
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#setOwnerID(java.lang.String)
         */
        public void setOwnerID(String arg0) {
            // nope.
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#setLastModificationTime(java.util.Calendar)
         */
        public void setLastModificationTime(Calendar arg0) {
        // nope.
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#delete()
         */
        public void delete() throws RepositoryFileException {
            // close our streams before deleting the file.
            close();
            // The delete result is ignored, so a file that cannot be removed stays without an
            // error.
            if (m_file != null && m_file.exists()) {
                m_file.delete();
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#save()
         */
        public void save() throws RepositoryFileException {}

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#getUserPermissions()
         */
        public String getUserPermissions() {
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryObject#getFileInfo()
         */
        public String getFileInfo() {
            return m_file == null ? "null" : m_file.toString();
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.repository.file.IRepositoryFile#getPhysicalFilePath()
         */
        public String getPhysicalFilePath() throws RepositoryFileException {
            // Absolute, not canonical, unlike InputFile.getPhysicalFilePath.
            return m_file == null ? null : m_file.getAbsolutePath();
        }

        /* (non-Javadoc)
         * @see com.obvivio.repository.file.IStreamAccessor#close()
         */
        public void close() {
            // Close failures are logged, not thrown, so the helper's finally blocks do not replace
            // an exception thrown by doTask.
            if (m_stream != null) {
                try {
                    m_stream.close();
                } catch (IOException e) {
                    s_logger.logException(e);
                }
            }
        }
    }

    /**
     * An IWorkspace implementation.
     */
    private static class Workspace implements IWorkspace {
        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.transientstore.ITransientItem#getId()
         */
        public String getId() {
            // This workspace has no id.
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.transientstore.ITransientItem#expireIn(int)
         */
        public void expireIn(int arg0) {

        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.transientstore.ITransientItem#forceExpired(int)
         */
        public boolean forceExpired(int arg0) {
            return false;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.transientstore.ITransientItem#getExpirationTime()
         */
        public int getExpirationTime() {
            // Reports -1 as its expiration time, and isExpired is always false.
            return -1;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.transientstore.ITransientItem#getPhysicalPath()
         */
        public String getPhysicalPath() {
            return "";
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.transientstore.ITransientItem#getSize()
         */
        public long getSize() {
            return 0;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.transientstore.ITransientItem#isExpired()
         */
        public boolean isExpired() {
            return false;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.transientstore.ITransientItem#markAsModified()
         */
        public void markAsModified() {}

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.transientstore.ITransientItem#noExpiration()
         */
        public void noExpiration() {}

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.transientstore.ITransientItem#setEventHandler(com.obvivio.transientstore.ITransientItemEventHandler)
         */
        public void setEventHandler(ITransientItemEventHandler arg0) {

        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.transientstore.ITransientItem#touch()
         */
        public void touch() {}

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.transientstore.IWorkspace#cleanUp()
         */
        public boolean cleanUp() {
            return false;
        }

        /**
         * Only stored and returned; cleanUp never acts on it.
         */
        private boolean m_bRecurringCleanUp = false;

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.transientstore.IWorkspace#isRecurringCleanUp()
         */
        public boolean isRecurringCleanUp() {
            return m_bRecurringCleanUp;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.transientstore.IWorkspace#setRecurringCleanUp(boolean)
         */
        public void setRecurringCleanUp(boolean arg0) {
            m_bRecurringCleanUp = arg0;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.transientstore.IWorkspace#createTemporaryFile(java.lang.String)
         */
        public File createTemporaryFile(String arg0) throws IOException {
            // Both temporary factories return null and create nothing on disk.
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.obvivio.transientstore.IWorkspace#createTemporaryFolder(java.lang.String)
         */
        public File createTemporaryFolder(String arg0) {
            return null;
        }

    }

}
