/*
 * Plain values with getters and setters, taking part in the copy framework of CopyableImpl:
 * newInstance builds a copy through the protected constructor, and copy overwrites every field of
 * this profile from another. Fields start as empty strings, with report server port 8000 and
 * application server port 8900, the same defaults the profile file reader uses for missing keys.
 */
package com.f1j.deploy.profile;

import com.f1j.util.CopyInfo;
import com.f1j.util.CopyableImpl;

/**
 * A named set of what it takes to deploy reports: the report server, its port, volume, folder,
 * user and password, and the application server with its port and context path.
 */
public class ServerProfile extends CopyableImpl<ServerProfile>
{
    private String m_strName = "";
    private String m_strReportServer = "";
    private int m_nReportServerPort = 8000;
    private String m_strReportServerPath = "";
    private String m_strVolumeName = "";
    private String m_strUsername = "";
    /**
     * Kept in memory and copied, but ServerProfilesFactory neither writes nor reads it, so a
     * profile read back from the file has an empty password.
     */
    private String m_strPassword = "";
    private String m_strAppServer = "";
    private int m_nAppServerPort = 8900;
    private String m_strAppServerCtxPath = "";

    public ServerProfile()
    {
    }

    protected ServerProfile(ServerProfile src, CopyInfo info)
    {
        // This constructor itself sets no fields; they keep their defaults unless the superclass
        // constructor copies them.
        super(src, info);
    }

    @Override
    public ServerProfile newInstance(CopyInfo info)
    {
        // Passes this as the source, so the new instance is built from this profile with the same
        // copy info.
        return new ServerProfile(this, info);
    }

    @Override
    public void copy(ServerProfile src, CopyInfo info)
    {
        // The superclass state is copied first, then all ten fields; strings are shared, which is
        // harmless because they are immutable.
        super.copy(src, info);
        m_strName = src.m_strName;
        m_strReportServer = src.m_strReportServer;
        m_nReportServerPort = src.m_nReportServerPort;
        m_strReportServerPath = src.m_strReportServerPath;
        m_strVolumeName = src.m_strVolumeName;
        m_strUsername = src.m_strUsername;
        m_strPassword = src.m_strPassword;
        m_strAppServer = src.m_strAppServer;
        m_nAppServerPort = src.m_nAppServerPort;
        m_strAppServerCtxPath = src.m_strAppServerCtxPath;
    }

    public String getName() { return m_strName; }
    /**
     * No null or duplicate check here; ServerProfiles.isValidName is where a name is checked for
     * being empty or taken.
     */
    public void setName(String strName) { m_strName = strName; }

    public String getReportServer() { return m_strReportServer; }
    public void setReportServer(String strServer) { m_strReportServer = strServer; }

    public int getReportServerPort() { return m_nReportServerPort; }
    public void setReportServerPort(int nPort) { m_nReportServerPort = nPort; }

    /** the folder reports are deployed to by default */
    public String getReportServerPath() { return m_strReportServerPath; }
    public void setReportServerPath(String strPath) { m_strReportServerPath = strPath; }

    public String getVolumeName() { return m_strVolumeName; }
    public void setVolumeName(String strVolume) { m_strVolumeName = strVolume; }

    public String getUsername() { return m_strUsername; }
    public void setUsername(String strUsername) { m_strUsername = strUsername; }

    public String getPassword() { return m_strPassword; }
    public void setPassword(String strPassword) { m_strPassword = strPassword; }

    public String getAppServer() { return m_strAppServer; }
    public void setAppServer(String strServer) { m_strAppServer = strServer; }

    public int getAppServerPort() { return m_nAppServerPort; }
    public void setAppServerPort(int nPort) { m_nAppServerPort = nPort; }

    public String getAppServerCtxPath() { return m_strAppServerCtxPath; }
    public void setAppServerCtxPath(String strPath) { m_strAppServerCtxPath = strPath; }
}
