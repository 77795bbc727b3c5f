package com.f1j.deploy;

import com.f1j.deploy.profile.ServerProfile;

/**
 * The application server that reports are deployed to, reached with the connect information of
 * a server profile.
 */
public interface AcAppServer
{
    void setConnectInfo(ServerProfile profile);
}
