package com.f1j.deploy;

import com.obvivio.server.idapi.IdapiException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.rpc.ServiceException;

/**
 * The folders of the volume of the report server, read as they are opened.
 */
public class FolderModel
{
    private final AcServer m_server;

    public FolderModel(AcServer server)
    {
        m_server = server;
    }

    /**
     * Returns the root folder of the volume.
     */
    public Folder getRootFolder()
    {
        return new Folder(null, "");
    }

    /**
     * A folder of the volume.
     */
    public class Folder
    {
        private final Folder m_parent;
        private String m_strName;
        private List<Folder> m_subFolders;

        Folder(Folder parent, String strName)
        {
            m_parent = parent;
            m_strName = strName;
        }

        public String getFolderName()
        {
            return m_strName;
        }

        /**
         * Returns the path of the folder from the root, such as /a/b; the root is /.
         */
        public String getCompleteName()
        {
            if (m_parent == null)
                return "/";
            String parent = m_parent.getCompleteName();
            return (parent.endsWith("/") ? parent : parent + "/") + m_strName;
        }

        /**
         * Reads the subfolders from the server, unless they were read and bRefresh is false.
         */
        public Folder getSubFolders(boolean bRefresh) throws RemoteException, ServiceException, IdapiException
        {
            if (m_subFolders == null || bRefresh)
            {
                List<Folder> subFolders = new ArrayList<Folder>();
                for (Object name : m_server.getSubFolderList(getCompleteName()))
                    subFolders.add(new Folder(this, (String) name));
                m_subFolders = subFolders;
            }
            return this;
        }

        public Iterator<Folder> getSubFoldersIterator()
        {
            return m_subFolders == null ? new ArrayList<Folder>().iterator() : m_subFolders.iterator();
        }

        /**
         * Returns the subfolder of that name, or null.
         */
        public Folder findChild(String strName) throws RemoteException, ServiceException, IdapiException
        {
            getSubFolders(false);
            for (Folder folder : m_subFolders)
            {
                if (folder.m_strName.equalsIgnoreCase(strName))
                    return folder;
            }
            return null;
        }

        /**
         * Makes a subfolder of that name on the server.
         */
        public Folder addChild(String strName) throws RemoteException, ServiceException, IdapiException
        {
            Folder folder = new Folder(this, strName);
            m_server.createFolder(folder.getCompleteName());
            getSubFolders(false);
            m_subFolders.add(folder);
            return folder;
        }

        /**
         * Renames the folder on the server.
         */
        public void rename(String strName) throws RemoteException, ServiceException, IdapiException
        {
            String oldPath = getCompleteName();
            String oldName = m_strName;
            m_strName = strName;
            try
            {
                m_server.moveFileOrFolder(oldPath, getCompleteName());
            }
            catch (RemoteException e)
            {
                m_strName = oldName;
                throw e;
            }
        }
    }
}
