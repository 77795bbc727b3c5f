/*
 * Keeps lazily created, process-wide instances of the deployment server session, the application
 * server session and the server profiles. The application server always reuses the server's single
 * session, both when it is first created and again in activateSession. Work is bracketed by
 * activateSession and releaseSession. Job listeners nest through setSessionListener and
 * releaseSessionListener, which act as a push/pop pair on a static stack whose top is the listener
 * installed on the server.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.deploy.AcAppServer;
import com.f1j.deploy.AcAppServerSessionImpl;
import com.f1j.deploy.AcServer;
import com.f1j.deploy.AcServerSessionImpl;
import com.f1j.deploy.profile.ServerProfile;
import com.f1j.deploy.profile.ServerProfiles;
import com.f1j.deploy.profile.ServerProfilesFactory;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.JobListener;

import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Stack;

public class DeployReportTool {
    private static AcServer s_server = null;
    private static AcAppServer s_appServer = null;
    /**
     * Holds listeners with the innermost active call on top; only the top one is installed on the
     * server session at any time.
     */
    private static Stack s_listeners = new Stack();
    private static ServerProfiles s_profiles = null;

    /**
     * Loads through the factory only when nothing is cached; afterwards it returns the cached set,
     * including one made by createServerProfiles.
     */
    public static ServerProfiles getServerProfiles() throws IOException, F1Exception {
        if (s_profiles == null)
            s_profiles = ServerProfilesFactory.getServerProfiles();
        return s_profiles;
    }

    /**
     * Makes a new set only when none is cached, so after getServerProfiles this returns the loaded
     * set rather than an empty one.
     */
    public static ServerProfiles createServerProfiles() {
        if (s_profiles == null)
            s_profiles = ServerProfilesFactory.createServerProfiles();
        return s_profiles;
    }

    /**
     * Hands the cached set back to the factory; before either getter has run, the value passed is
     * null.
     */
    public static void setServerProfiles() throws IOException, F1Exception {
        ServerProfilesFactory.setServerProfiles(s_profiles);
    }

    public static AcServer getServer() {
        if (s_server == null) {
            s_server = new AcServerSessionImpl();
        }
        return s_server;
    }

    public static AcAppServer getAppServer() {
        if (s_appServer == null) {
            // Calling getServer here creates the server first if needed, so its session exists to
            // be shared.
            s_appServer = new AcAppServerSessionImpl();
            // Use the AcServer single session for all AcAppServer
            AcServerSessionImpl server = (AcServerSessionImpl)getServer();
            ((AcAppServerSessionImpl)s_appServer).setSession(server.getSession());
        }
        return s_appServer;
    }


    /**
     * Clears the owner and drops every stacked listener, but does not change the listener
     * currently set on the server session.
     */
    public static void releaseSession() {
        AcServerSessionImpl server = (AcServerSessionImpl)getServer();
        server.setSessionOwner(null);
        s_listeners.clear();
    }

    /**
     * The assert requires that no session exists yet, for example after releaseSession. After the
     * owner is set, whatever session the server now holds is copied to the app server.
     */
    public static void activateSession(Group internalGroup) {
        AcServerSessionImpl server = (AcServerSessionImpl)getServer();
        AcAppServerSessionImpl appServer = (AcAppServerSessionImpl)getAppServer();

        assert server.getSession() == null;
        server.setSessionOwner(internalGroup);
        // Use the AcServer single session for all AcAppServer
        appServer.setSession(server.getSession());
    }

    /**
     * Example: push A, push B, then release pops B, peeks A and reinstalls A; a second release
     * pops A, peek throws, and null is installed. With an already empty stack, pop itself throws
     * and null is installed.
     */
    public static void releaseSessionListener() {
        JobListener listener;
        try {
            // Remove the current listener
            s_listeners.pop();
            // For functions which are "inside" other functions, this will assume that the
            // "JobListener" of the outer function is now used once again.
            listener = (JobListener)s_listeners.peek();
        }
        catch (EmptyStackException e) {
            // If the top-level function is exiting, remove the listener
            listener = null;
        }
        ((AcServerSessionImpl)getServer()).setSessionListener(listener);
    }

    /**
     * Each call must be matched by one releaseSessionListener, or the outer listener is not
     * restored.
     */
    public static void setSessionListener(JobListener listener) {
        s_listeners.push(listener);
        ((AcServerSessionImpl)getServer()).setSessionListener(listener);
    }

    /**
     * Both servers get the same profile so they connect to the same target.
     */
    public static void setConnectInfo(ServerProfile atp) {
        getServer().setConnectInfo(atp);
        getAppServer().setConnectInfo(atp);
    }
}
