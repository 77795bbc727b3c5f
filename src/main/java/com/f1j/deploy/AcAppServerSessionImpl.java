package com.f1j.deploy;

import com.f1j.deploy.profile.ServerProfile;

/**
 * The application server, reached through the login session of the report server.
 */
public class AcAppServerSessionImpl implements AcAppServer
{
    private ServerProfile m_profile;
    private com.obvivio.server.idapi.AcServer m_session;

    public void setConnectInfo(ServerProfile profile)
    {
        m_profile = profile;
    }

    /**
     * Sets the login session of the report server that this application server uses.
     */
    public void setSession(com.obvivio.server.idapi.AcServer session)
    {
        m_session = session;
    }
}
