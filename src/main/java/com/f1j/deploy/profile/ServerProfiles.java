package com.f1j.deploy.profile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The server profiles of the user, each known by its name.
 */
public class ServerProfiles
{
    private final List<ServerProfile> m_profiles = new ArrayList<ServerProfile>();

    /**
     * Makes a new profile, which is not added.
     */
    public ServerProfile createProfile()
    {
        return new ServerProfile();
    }

    public void add(ServerProfile profile)
    {
        m_profiles.add(profile);
    }

    /**
     * Returns the profile of that name, or null.
     */
    public ServerProfile get(String strName)
    {
        for (ServerProfile profile : m_profiles)
        {
            if (profile.getName().equalsIgnoreCase(strName))
                return profile;
        }
        return null;
    }

    public void remove(String strName)
    {
        m_profiles.remove(get(strName));
    }

    /**
     * Tells whether profile may be called strName: the name is not empty and no other profile
     * has it.
     */
    public boolean isValidName(ServerProfile profile, String strName)
    {
        if (strName == null || strName.trim().length() == 0)
            return false;
        ServerProfile other = get(strName);
        return other == null || other == profile;
    }

    public Iterator<ServerProfile> iterator()
    {
        return m_profiles.iterator();
    }
}
