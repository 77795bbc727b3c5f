/*
 * Each server operation is wrapped in a Call subclass whose call method receives the server to
 * use, and is passed to run. run chooses the thread and turns failures into the interface's
 * checked exceptions. Connect information is kept in fields and read each time a session object is
 * built; a held session is also updated in place. The folder and file operations differ only in
 * which server method their Call invokes.
 */
package com.f1j.deploy;

import com.f1j.deploy.profile.ServerProfile;
import com.f1j.util.Group;
import com.f1j.util.JobListener;
import com.f1j.util.JobPool;
import com.f1j.util.RunnableWithException;
import com.obvivio.server.idapi.IdapiException;
import com.obvivio.server.idapi.impl.AcServerImpl;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.List;

import javax.xml.rpc.ServiceException;

/**
 * The report server, reached through a login session. While an owner holds the session, all
 * calls share its login; otherwise each call logs in anew. With a session listener, each call
 * runs in the background and the listener shows it to the user when it takes long.
 */
public class AcServerSessionImpl implements AcServer
{
    /** milliseconds a call runs before the listener is told of it */
    private static final int kShowDelay = 1000;

    /**
     * The last connect information given; newSession reads these each time it builds a server
     * object.
     */
    private String m_strServer;
    private int m_nPort;
    private String m_strVolume;
    private String m_strUsername;
    private String m_strPassword;

    /**
     * Non-null only from setSessionOwner with an owner until setSessionOwner with null; while
     * null, each call builds a session of its own.
     */
    private com.obvivio.server.idapi.AcServer m_session;
    /**
     * When set, run hands each call to a job pool instead of running it on the caller's thread.
     */
    private JobListener m_listener;

    public void setConnectInfo(ServerProfile profile)
    {
        setConnectInfo(profile.getReportServer(), profile.getReportServerPort(), profile.getVolumeName(),
            profile.getUsername(), profile.getPassword());
    }

    public void setConnectInfo(String serverName, int serverPort, String volume, String username, String pwd)
    {
        m_strServer = serverName;
        m_nPort = serverPort;
        m_strVolume = volume;
        m_strUsername = username;
        m_strPassword = pwd;
        // A held session was built with the old values, so it is updated too; sessions built later
        // read the fields.
        if (m_session != null)
            m_session.setConnectInfo(serverName, serverPort, volume, username, pwd);
    }

    /**
     * Returns the session the owner holds, or null.
     */
    public com.obvivio.server.idapi.AcServer getSession()
    {
        return m_session;
    }

    /**
     * Gives the session to an owner, opening it, or with null closes it.
     */
    public void setSessionOwner(Group owner)
    {
        // Only whether owner is null matters; the owner itself is not kept. A second non-null
        // owner replaces the held session with a newly built one.
        m_session = owner == null ? null : newSession();
    }

    public void setSessionListener(JobListener listener)
    {
        m_listener = listener;
    }

    private com.obvivio.server.idapi.AcServer newSession()
    {
        return new AcServerImpl(m_strServer, m_nPort, m_strVolume, m_strUsername, m_strPassword);
    }

    private com.obvivio.server.idapi.AcServer session()
    {
        // A session built here is not stored, so without an owner every call gets a fresh one.
        return m_session != null ? m_session : newSession();
    }

    /**
     * A call to the server, run through run().
     */
    private abstract class Call<T> implements RunnableWithException, JobPool.Callback
    {
        /**
         * Written by run on whichever thread runs the call, and read back by the outer run.
         */
        T m_result;
        Throwable m_failure;

        abstract T call(com.obvivio.server.idapi.AcServer server) throws Exception;

        public void run() throws Exception
        {
            m_result = call(session());
        }

        /**
         * Both finish and cancel store the throwable so the outer run can rethrow it after the
         * pool is closed.
         */
        public void finish(Throwable e)
        {
            m_failure = e;
        }

        public void cancel(Throwable e)
        {
            m_failure = e;
        }

        public void cleanup(Throwable e)
        {
        }
    }

    /**
     * Runs the call, in the background if there is a listener, and returns its result.
     */
    private <T> T run(Call<T> call) throws RemoteException, ServiceException, IdapiException
    {
        try
        {
            if (m_listener == null)
            {
                call.run();
            }
            else
            {
                // kShowDelay is passed so that the listener is told only of calls that run longer
                // than that.
                JobPool pool = new JobPool(1, kShowDelay);
                pool.setListener(m_listener);
                pool.open();
                try
                {
                    // The call serves as both the job and its callback.
                    pool.startJob(call, call);
                }
                finally
                {
                    // Closed even when startJob throws.
                    pool.close();
                }
                // A failure recorded by finish or cancel is rethrown here, so it passes through
                // the same catches as one thrown by a direct call.
                if (call.m_failure != null)
                    throw call.m_failure;
            }
            return call.m_result;
        }
        catch (RemoteException e)
        {
            throw e;
        }
        catch (ServiceException e)
        {
            throw e;
        }
        catch (IdapiException e)
        {
            throw e;
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Throwable t)
        {
            // Any other Throwable, such as an Error or another checked exception, becomes a
            // RemoteException that keeps the original as its cause; the catches above let the
            // declared types and unchecked exceptions through unchanged.
            throw new RemoteException(t.getMessage(), t);
        }
    }

    public List getSubFolderList(final String folderName) throws RemoteException, ServiceException, IdapiException
    {
        return run(new Call<List>()
        {
            List call(com.obvivio.server.idapi.AcServer server) throws Exception
            {
                return server.getSubFolderList(folderName);
            }
        });
    }

    public void createFolder(final String folderName) throws RemoteException, ServiceException, IdapiException
    {
        run(new Call<Object>()
        {
            Object call(com.obvivio.server.idapi.AcServer server) throws Exception
            {
                server.createFolder(folderName);
                // Calls without a result return null, which run passes back and the caller
                // ignores.
                return null;
            }
        });
    }

    public void moveFileOrFolder(final String oldName, final String newName) throws RemoteException, ServiceException, IdapiException
    {
        run(new Call<Object>()
        {
            Object call(com.obvivio.server.idapi.AcServer server) throws Exception
            {
                server.moveFileOrFolder(oldName, newName);
                return null;
            }
        });
    }

    public void test() throws RemoteException, ServiceException, IdapiException
    {
        run(new Call<Object>()
        {
            Object call(com.obvivio.server.idapi.AcServer server) throws Exception
            {
                server.test();
                return null;
            }
        });
    }

    public void uploadFile(final String filename, final byte[] content, final boolean replaceExisting,
        final boolean inheritPermissions) throws RemoteException, ServiceException, IdapiException
    {
        run(new Call<Object>()
        {
            Object call(com.obvivio.server.idapi.AcServer server) throws Exception
            {
                server.uploadFile(filename, content, replaceExisting, inheritPermissions);
                return null;
            }
        });
    }

    /**
     * Answered from the stored connect information without contacting the server.
     */
    public String getCurrentVolume()
    {
        return m_strVolume;
    }

    public boolean fileExists(final String fileName) throws RemoteException, ServiceException, IdapiException
    {
        return run(new Call<Boolean>()
        {
            Boolean call(com.obvivio.server.idapi.AcServer server) throws Exception
            {
                // Boxed because Call needs an object type; unboxed again once run returns it.
                return Boolean.valueOf(server.fileExists(fileName));
            }
        }).booleanValue();
    }

    public InputStream downloadFile(final String fileName) throws RemoteException, ServiceException, IdapiException
    {
        return run(new Call<InputStream>()
        {
            InputStream call(com.obvivio.server.idapi.AcServer server) throws Exception
            {
                return server.downloadFile(fileName);
            }
        });
    }
}
