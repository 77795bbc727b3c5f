/*
 * Builds a report instance (.soi) and then a view (.sov) from an executable file for a design
 * frame, as a job that a JobPool runs and can cancel. run calls primeTheCache,
 * createInstanceDocument and createViewDocument in that order. Each step returns at once if a
 * failure is already recorded. Each step writes to a temporary file that is renamed into place,
 * under this object's monitor, only while no failure is set. The first Throwable, or a
 * CanceledException from cancel, is kept for getFailure. Instance documents open in an
 * InstanceApplicationContext keyed by the executable's data cache GUID, which the frame also
 * records as its last GUID.
 */
package com.f1j.swing.designer;

import com.obvivio.io.Helpers;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.repository.file.RepositoryFileException;
import com.obvivio.util.Collections;
import com.f1j.ss.ApplicationContext;
import com.f1j.ss.BookImpl;
import com.f1j.ss.Document;
import com.f1j.ss.DocumentHelper;
import com.f1j.ss.DocumentOpenCallbackPvt;
import com.f1j.util.CanceledException;
import com.f1j.util.F1Exception;
import com.f1j.util.JobPool;
import com.f1j.util.RunnableWithException;

import java.io.File;
import java.io.IOException;
import java.util.List;

class ReportRunner implements RunnableWithException, JobPool.Callback
{
    private static final Logger s_logger = new Logger();

    private final DesignFrame m_designFrame;
    private final File m_executableFile;
    private final File m_viewFile;
    private final File m_instanceFile;
    /**
     * These GUIDs are read from the executable and from any existing instance file; when they
     * match, soiIsCurrent lets the instance's cached query data be reused.
     */
    private final String m_executableDataCacheGUID;
    private final String m_instanceDataCacheGUID;
    private final List<String> m_securityIDs;
    private final ApplicationContext m_applicationContext;
    /**
     * The failure is read and written only through synchronized methods, because cancel and the
     * job's steps both touch it.
     */
    private Throwable m_failure;

    ReportRunner(DesignFrame designFrame, File executableFile) throws IOException, F1Exception
    {
        m_applicationContext = new InstanceApplicationContext();
        m_designFrame = designFrame;

        File viewFile = m_designFrame.getWorkspace().getViewFile(true);
        m_executableFile = executableFile;
        // Both output files sit beside the workspace view file under fixed names, so each run
        // replaces the previous run's files.
        m_viewFile = new File(viewFile.getParentFile(), "ess_view.sov");
        m_instanceFile = new File(viewFile.getParentFile(), "run.soi");

        m_executableDataCacheGUID = DesignFrame.getDataCacheGUID(m_executableFile);

        assert m_executableDataCacheGUID != null;
        assert m_executableDataCacheGUID.length() > 0;

        // soiIsCurrent treats a null GUID here as not current.
        m_instanceDataCacheGUID = DesignFrame.getDataCacheGUID(m_instanceFile);

        m_securityIDs = Collections.makeList(m_designFrame.getDesign().jBook().getBook().getDataSourceCollection().getGrantExpressions().getSecurityIds());

        // The old view is removed before anything runs, so a failed run cannot leave an older view
        // in place; if the deletion fails, the constructor throws.
        if (m_viewFile.exists() && !m_viewFile.delete())
            throwUnableToWriteException();
    }

    private void throwUnableToWriteException() throws F1Exception
    {
        throw new F1Exception((short) 19);
    }

    private void primeTheCache() throws IOException, F1Exception
    {
        if (hasFailure())
            return;

        final Document document = m_designFrame.getDesign().jBook().getDocument();

        final String currentGUID = DocumentHelper.getDataCacheGUID(document).toString();
        final String lastDataCacheGUID = m_designFrame.getLastDataCacheGUID();

        // When the document's cache GUID has changed since the last run, the cache directory named
        // after the old GUID is deleted from the parent of the context root.
        if (lastDataCacheGUID != null && !lastDataCacheGUID.equals(currentGUID))
        {
            final File contextRoot = ApplicationContext.getCacheRoot(document).getParentFile();
            final File cacheFile = new File(contextRoot.getParentFile(), lastDataCacheGUID);
            Helpers.delete(cacheFile);
        }

        // This happens only on the frame's first run, and only when the existing instance was
        // built for the same executable GUID: the instance is opened to read its query cache, and
        // a view is made from it right away.
        if (lastDataCacheGUID == null && soiIsCurrent())
        {
            // Open the current instance in the instance context, reading its query cache
            final Document instance = DocumentHelper.create(null, m_instanceFile, m_applicationContext, true,
                    new DocumentOpenCallbackPvt()
                    {
                        protected boolean isReadQueryCache()
                        {
                            return true;
                        }
                    });

            // We don't own the instance context database, so don't delete it, ever.
            ((BookImpl) instance.getBook()).getDataSourceCollectionImpl().getDataCache().setOwnsDatabase(false);

            // The instance is released only after ownership is cleared, so releasing it leaves the
            // shared cache database in place.
            instance.release();

            createViewDocument();

            m_designFrame.setLastDataCacheGUID(m_executableDataCacheGUID);
        }
    }

    private boolean soiIsCurrent()
    {
        return m_instanceDataCacheGUID != null && m_instanceDataCacheGUID.equals(m_executableDataCacheGUID);
    }

    private void renameFile(File temp, File file) throws F1Exception
    {
        // The target is deleted first because File.renameTo does not replace an existing file on
        // every platform; either failure throws the unable-to-write F1Exception.
        if (file.exists() && !file.delete())
            throwUnableToWriteException();

        if (!temp.renameTo(file))
            throwUnableToWriteException();
    }

    private void createInstanceDocument() throws IOException, F1Exception
    {
        if (hasFailure())
            return;

        // The temporary file sits in the same directory as run.soi, so the final step is a rename
        // within one directory.
        final File instanceTempFile = new File(m_instanceFile.getParentFile(), 
                m_designFrame.getTempFileName("soi"));

        try
        {
            Designer.getInstance().getReportTaskHelper().createInstance(
                    m_executableFile,
                    instanceTempFile,
                    m_applicationContext,
                    m_securityIDs,
                    m_designFrame.getDesign().jBook().getBook().getReportParameterCollection(),
                    new DocumentOpenCallbackPvt()
                    {
                        // An instance already current for this executable is built with its
                        // existing cache; otherwise the existing cache is not used.
                        protected boolean useExistingCache()     { return soiIsCurrent(); }
                        protected boolean isReadQueryCache()     { return soiIsCurrent(); }
                    });

            // The check and the rename run under the same monitor as setFailure, so a cancellation
            // recorded before this point keeps the new file from replacing run.soi.
            synchronized (this)
            {
                if (!hasFailure())
                    renameFile(instanceTempFile, m_instanceFile);
            }
        }
        catch (JREMException e)
        {
            // A JREMException whose cause is an F1Exception is rewrapped around that cause;
            // otherwise the JREMException itself is wrapped.
            throw new F1Exception(e.getCause() instanceof F1Exception ? e.getCause() : e);
        }
        finally
        {
            // Removes the temporary file whenever it was not renamed, whether because of a
            // failure, a cancellation or an exception.
            if (instanceTempFile.exists())
                instanceTempFile.delete();
        }
    }

    private void createViewDocument() throws F1Exception, IOException
    {
        if (hasFailure())
            return;

        File viewFile = new File(m_viewFile.getParentFile(), 
                m_designFrame.getTempFileName("sov"));

        try
        {
            // The view is built from whatever run.soi is on disk: in primeTheCache that is the
            // existing instance, and in run it is the one just written.
            Designer.getInstance().getReportTaskHelper().createView(
                    m_instanceFile,
                    viewFile,
                    m_securityIDs,
                    this.m_designFrame.getDesign().jBook().getBook().getReportParameterCollection());

            synchronized (this)
            {
                if (!hasFailure())
                    renameFile(viewFile, m_viewFile);
            }
        }
        catch (JREMException e)
        {
            throw new F1Exception(e.getCause() instanceof F1Exception ? e.getCause() : e);
        }
        catch (RepositoryFileException e)
        {
            throw new F1Exception(e);
        }
        finally
        {
            if (viewFile.exists())
                viewFile.delete();
        }
    }

    private synchronized boolean hasFailure()
    {
        return m_failure != null;
    }

    synchronized Throwable getFailure()
    {
        return m_failure;
    }

    private synchronized void setFailure(Throwable failure)
    {
        m_failure = failure;
    }

    public void run()
    {
        try
        {
            primeTheCache();
            createInstanceDocument();
            createViewDocument();
            // This line is also reached when steps returned early because a cancellation was
            // recorded, since those steps do not throw.
            m_designFrame.setLastDataCacheGUID(m_executableDataCacheGUID);
        }
        catch (Throwable e)
        {
            // Only the first failure is kept; a later exception, such as one after a cancellation,
            // is logged only when assertions are enabled.
            if (hasFailure())
                assert s_logger.logException(e);
            else
                setFailure(e);
        }
    }

    /**
     * Nothing is done on finish; the outcome stays available through getFailure.
     */
    public void finish(Throwable e) throws Exception
    {
    }

    /**
     * Records the cancellation as this runner's failure.
     *
     * @param e the exception that caused the cancellation
     * @throws Exception as declared by JobPool.Callback
     */
    public void cancel(Throwable e) throws Exception
    {
        // Steps not yet started then return early, and a finished temporary file is no longer
        // renamed into place.
        setFailure(new CanceledException());
    }

    public void cleanup(Throwable e) throws Exception
    {
    }

    private class InstanceApplicationContext extends ApplicationContext
    {
        protected boolean canDeleteDocumentResources()
        {
            // Returning false stops this context from deleting resources of documents opened in
            // it.
            return false;
        }

        protected String getContextId(Document document)
        {
            // Every document opened here uses the executable's cache GUID as its context id, tying
            // the instance's cache to that executable.
            return m_executableDataCacheGUID;
        }
    }
}
