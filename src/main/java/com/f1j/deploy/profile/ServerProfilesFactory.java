/*
 * Maps a ServerProfiles list to and from one properties file. setServerProfiles numbers the
 * profiles from 0 in iteration order and then stores the count. getServerProfiles reads that count
 * and rebuilds each profile from keys such as profile.0.reportServerPort, with a default for any
 * missing key. Both find the file through getFile. Passwords never reach the file, so profiles
 * read back have empty passwords.
 */
package com.f1j.deploy.profile;

import com.f1j.util.F1Exception;
import com.f1j.util.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * Reads and writes the server profiles of the user, kept as properties in the preferences
 * folder: profile.count, and for each profile n its fields under profile.n.
 */
public class ServerProfilesFactory
{
    private static final String kFileName = "deploy.profiles.properties";
    private static final String kCount = "profile.count";

    /**
     * Only static methods; no instances are made.
     */
    private ServerProfilesFactory()
    {
    }

    /**
     * Returns no profiles yet.
     */
    public static ServerProfiles createServerProfiles()
    {
        return new ServerProfiles();
    }

    /**
     * Reads the profiles; there are none if they were never written.
     * @throws F1Exception if the file holds no valid profiles
     */
    public static ServerProfiles getServerProfiles() throws IOException, F1Exception
    {
        ServerProfiles profiles = createServerProfiles();
        File file = getFile();
        // No file yet means an empty list, not an error.
        if (!file.isFile())
            return profiles;
        Properties properties = new Properties();
        InputStream in = new FileInputStream(file);
        try
        {
            properties.load(in);
        }
        finally
        {
            // Closed even when load fails; its IOException then propagates.
            in.close();
        }
        try
        {
            // A missing count reads as 0, and a negative count also gives no profiles because the
            // loop does not run.
            int nCount = Integer.parseInt(properties.getProperty(kCount, "0"));
            for (int i = 0; i < nCount; i++)
            {
                String prefix = "profile." + i + ".";
                ServerProfile profile = profiles.createProfile();
                profile.setName(properties.getProperty(prefix + "name", ""));
                profile.setReportServer(properties.getProperty(prefix + "reportServer", ""));
                // A non-numeric port throws NumberFormatException, which is caught below.
                profile.setReportServerPort(Integer.parseInt(properties.getProperty(prefix + "reportServerPort", "8000")));
                profile.setReportServerPath(properties.getProperty(prefix + "reportServerPath", ""));
                profile.setVolumeName(properties.getProperty(prefix + "volume", ""));
                profile.setUsername(properties.getProperty(prefix + "username", ""));
                profile.setAppServer(properties.getProperty(prefix + "appServer", ""));
                profile.setAppServerPort(Integer.parseInt(properties.getProperty(prefix + "appServerPort", "8900")));
                profile.setAppServerCtxPath(properties.getProperty(prefix + "appServerCtxPath", ""));
                profiles.add(profile);
            }
        }
        catch (NumberFormatException e)
        {
            // Profiles parsed before the bad number are discarded; the caller gets an F1Exception
            // wrapping the parse error.
            throw new F1Exception(e);
        }
        return profiles;
    }

    /**
     * Writes the profiles. Passwords are not written.
     */
    public static void setServerProfiles(ServerProfiles profiles) throws IOException, F1Exception
    {
        // Null writes nothing and leaves any existing file as it was.
        if (profiles == null)
            return;
        Properties properties = new Properties();
        int n = 0;
        // n is incremented after each profile, so after the loop it equals the profile count; for
        // example, three profiles use the prefixes profile.0. to profile.2. and store a count of
        // 3.
        for (Iterator<ServerProfile> it = profiles.iterator(); it.hasNext(); n++)
        {
            ServerProfile profile = it.next();
            String prefix = "profile." + n + ".";
            // Properties rejects null values with NullPointerException, so every string field
            // written here must be non-null.
            properties.setProperty(prefix + "name", profile.getName());
            properties.setProperty(prefix + "reportServer", profile.getReportServer());
            properties.setProperty(prefix + "reportServerPort", Integer.toString(profile.getReportServerPort()));
            properties.setProperty(prefix + "reportServerPath", profile.getReportServerPath());
            properties.setProperty(prefix + "volume", profile.getVolumeName());
            properties.setProperty(prefix + "username", profile.getUsername());
            properties.setProperty(prefix + "appServer", profile.getAppServer());
            properties.setProperty(prefix + "appServerPort", Integer.toString(profile.getAppServerPort()));
            properties.setProperty(prefix + "appServerCtxPath", profile.getAppServerCtxPath());
        }
        // A fresh Properties object is stored whole, so keys of profiles beyond the new count are
        // not carried over.
        properties.setProperty(kCount, Integer.toString(n));
        File file = getFile();
        // Creates the preferences folder if it does not exist yet.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try
        {
            properties.store(out, null);
        }
        finally
        {
            // Closed even when store fails.
            out.close();
        }
    }

    private static File getFile()
    {
        return new File(Preferences.getPreferencesPath(), kFileName);
    }
}
