package com.f1j.util;

import java.io.File;

/**
 * Base of the preferences of the applications, which are kept in properties files in the
 * preferences folder in the user's home folder, one file for each major version.
 */
public class Preferences
{
    /** the name of the preferences folder */
    private static final String kFolder = ".f1j";

    /** the start of the names of the files of a version, before the major version number */
    private static final String kPrefix = "f1j.";

    /**
     * Returns the user's home folder.
     */
    public static String getUserHomeDirectory()
    {
        return System.getProperty("user.home");
    }

    /**
     * Returns the folder the preferences are kept in.
     */
    public static File getPreferencesPath()
    {
        return new File(getUserHomeDirectory(), kFolder);
    }

    /**
     * Returns the file of that name in the folder, or null if there is none.
     */
    public static File getPreferencesFile(File folder, String strName)
    {
        File file = new File(folder, strName);
        return file.isFile() ? file : null;
    }

    /**
     * Returns the preferences file an earlier version left: the one ending in strSuffix with the
     * highest major version below this one, else the file of the old name in the home folder;
     * null if there is none.
     */
    public static File getPreviousPreferencesFile(String strSuffix, String strOldName)
    {
        for (int nVersion = ObjConst.getMajorVersionNumber() - 1; nVersion > 0; nVersion--)
        {
            File file = getPreferencesFile(getPreferencesPath(), kPrefix + nVersion + strSuffix);
            if (file != null)
                return file;
        }
        return getPreferencesFile(new File(getUserHomeDirectory()), strOldName);
    }
}
