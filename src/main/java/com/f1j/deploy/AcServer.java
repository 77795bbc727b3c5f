package com.f1j.deploy;

import com.f1j.deploy.profile.ServerProfile;

/**
 * The report server that reports are deployed to, reached with the connect information of a
 * server profile.
 */
public interface AcServer extends com.obvivio.server.idapi.AcServer
{
    /**
     * Connects to the report server of the profile, with its volume, user and password.
     */
    void setConnectInfo(ServerProfile profile);
}
