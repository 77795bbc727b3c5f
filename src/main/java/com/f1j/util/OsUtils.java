package com.f1j.util;

import java.io.File;

/**
 * Facts about the operating system.
 */
public final class OsUtils
{
    private OsUtils()
    {
    }

    /**
     * Tells whether this is Windows.
     */
    public static boolean isWindows()
    {
        String name = System.getProperty("os.name");
        return name != null && name.startsWith("Windows");
    }

    /**
     * Returns the folder where the user keeps documents: Documents in the home folder if there
     * is one, else the home folder.
     */
    public static String getUserDocumentDirectory()
    {
        String home = System.getProperty("user.home");
        File documents = new File(home, isWindows() ? "My Documents" : "Documents");
        if (!documents.isDirectory())
            documents = new File(home, "Documents");
        return documents.isDirectory() ? documents.getPath() : home;
    }
}
