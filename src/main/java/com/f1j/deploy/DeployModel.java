package com.f1j.deploy;

import com.obvivio.server.idapi.IdapiException;

import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

/**
 * Deploys reports to the report server.
 */
public class DeployModel
{
    /** the deploy mode bit of the report server */
    private static final int kReportServer = 1;

    private final AcServer m_server;
    private final AcAppServer m_appServer;

    public DeployModel(AcServer server, AcAppServer appServer)
    {
        m_server = server;
        m_appServer = appServer;
    }

    /**
     * Logs in to the report server, to see that the connect information is right.
     */
    public void test() throws RemoteException, ServiceException, IdapiException
    {
        m_server.test();
    }

    /**
     * Tells whether the report is in the folder on the report server.
     */
    public boolean fileExists(String strFolder, String strName) throws RemoteException, ServiceException, IdapiException
    {
        return m_server.fileExists(getPath(strFolder, strName));
    }

    /**
     * Uploads the report to the folder, replacing the one there or adding a new version, and
     * with bCopyPermissions taking the permissions of the version before. Only the report server
     * mode is supported.
     * @throws IllegalArgumentException for another mode
     */
    public void deploy(String strFolder, String strName, byte[] content, boolean bReplace, boolean bCopyPermissions,
        String strLocale, int nMode) throws RemoteException, ServiceException, IdapiException
    {
        if ((nMode & kReportServer) == 0)
            throw new IllegalArgumentException(Integer.toString(nMode));
        m_server.uploadFile(getPath(strFolder, strName), content, bReplace, bCopyPermissions);
    }

    private static String getPath(String strFolder, String strName)
    {
        if (strFolder == null || strFolder.length() == 0)
            return "/" + strName;
        return strFolder.endsWith("/") ? strFolder + strName : strFolder + "/" + strName;
    }
}
