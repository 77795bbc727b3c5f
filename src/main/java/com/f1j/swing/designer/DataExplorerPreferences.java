/*
 * Holds one process-wide DataPipesGuiPreferences object in static state, together with a
 * properties file path computed once from the user home directory, a ".f1j" folder and the major
 * version number. readPreferences loads the object from that file, falling back to a previous
 * preferences file when the current one is missing. writePreferences stores the object back only
 * when persistence is on and a path is set. Persistence is off by default, so writes do nothing
 * until setPersistPreferences(true) is called.
 */
package com.f1j.swing.designer;

import com.obvivio.util.Debug;
import com.f1j.swing.ui.ss.report.DataPipesGuiPreferences;
import com.f1j.util.F1Exception;
import com.f1j.util.ObjConst;
import com.f1j.util.StringHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DataExplorerPreferences extends com.f1j.util.Preferences
{
    public static final String EXTENSIONS_DIR = "extensions";
    /**
     * Off by default, so writePreferences is a no-op until this is set.
     */
    private static boolean m_bPersistPrefs = false;
    private static String m_strPrefsFilename = null;
    private static DataPipesGuiPreferences m_prefs = new DataPipesGuiPreferences();

    static
    {
        try
        {
            // With a major version N and a home directory /home/u, this gives
            // /home/u/.f1j/f1j.N.data.properties, using the platform separator.
            m_strPrefsFilename =    getUserHomeDirectory() + File.separator
                                    + ".f1j" + File.separator
                                    + "f1j." + ObjConst.getMajorVersionNumber()+ ".data.properties";
        }
        catch (Throwable e)
        {
            // If building the path fails, the name stays null, so reading and writing do nothing.
            // The exception is logged only when assertions are enabled.
            assert Debug.logException(e);
        }
    }

    public DataExplorerPreferences()
    {
        super();
    }

    /**
     * Get the current DataPipesGuiPreferences
     */
    public static DataPipesGuiPreferences getPreferences()
    {
        return m_prefs;
    }

    public static String getPreferencesFilename()
    {
        return m_strPrefsFilename;
    }

    public static boolean isPersistPreferences()
    {
        return m_bPersistPrefs;
    }

    public static void setPersistPreferences(boolean bPersist)
    {
        m_bPersistPrefs = bPersist;
    }


    public static void setPreferencesFilename(String strPrefsFilename)
    {
        // A value that toNullIfPossible turns into null switches reading and writing off entirely.
        m_strPrefsFilename = StringHelpers.toNullIfPossible(strPrefsFilename);
    }


    /**
     * Reads in preferences from the preferences file, if one exists.
     *
     *
     * @throws F1Exception
     * @throws IOException
     */
    public static void readPreferences() throws F1Exception, IOException
    {
        // With no path, nothing is read and m_prefs keeps its current values.
        File file = null;
        if(m_strPrefsFilename != null)
        {
            file = new File(m_strPrefsFilename);
            // for upgrading, see if we have a properties file in the old default location
            if(!file.exists())
                file = getPreviousPreferencesFile(".data.properties", "f1j.datapipes.properties");
            // The fallback lookup may return null or a file that does not exist; both are skipped
            // without an error.
            if(file != null)
                if(file.exists())
                {
                    // The stream is closed in finally, so a load failure propagates without
                    // leaking the file handle.
                    FileInputStream in = new FileInputStream(file);
                    try
                    {
                        m_prefs.load(in);
                    }
                    finally
                    {
                        in.close();
                    }
                }
        }
    }

    /**
     * Writes preferences if isPersistPreferences() == true
     * @throws F1Exception
     * @throws IOException
     */
    public static void writePreferences() throws F1Exception, IOException
    {
        if(isPersistPreferences())
            if(m_strPrefsFilename != null)
            {
                // FileOutputStream replaces any existing file. The .f1j directory is not created
                // here, so if it is missing the constructor throws a FileNotFoundException.
                FileOutputStream out = new FileOutputStream(m_strPrefsFilename);
                try
                {
                    m_prefs.store(out);
                }
                finally
                {
                    out.close();
                }
            }
    }

}
