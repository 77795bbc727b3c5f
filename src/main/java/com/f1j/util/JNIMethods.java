package com.f1j.util;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.SystemColor;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls into the platform: the Windows registry, the Windows system colors and opening documents
 * with the application the desktop associates with them. The registry is reached through the
 * reg command; away from Windows there is no registry, and the registry methods find nothing and
 * change nothing.
 */
public final class JNIMethods
{
    /** the registry key under which the current user's settings are kept */
    private static final String kCurrentUserKey = "HKEY_CURRENT_USER\\Software\\f1j";

    /** the registry key under which the help location of the installation is kept */
    private static final String kLocalMachineKey = "HKEY_LOCAL_MACHINE\\Software\\f1j";

    /** the Java system colors, by Windows system color index; null where Java has none */
    private static final SystemColor[] s_systemColors = {
        SystemColor.scrollbar, SystemColor.desktop, SystemColor.activeCaption,
        SystemColor.inactiveCaption, SystemColor.menu, SystemColor.window,
        SystemColor.windowBorder, SystemColor.menuText, SystemColor.windowText,
        SystemColor.activeCaptionText, SystemColor.activeCaptionBorder,
        SystemColor.inactiveCaptionBorder, null, SystemColor.textHighlight,
        SystemColor.textHighlightText, SystemColor.control, SystemColor.controlShadow,
        SystemColor.textInactiveText, SystemColor.controlText, SystemColor.inactiveCaptionText,
        SystemColor.controlHighlight, SystemColor.controlDkShadow, SystemColor.controlLtHighlight,
        SystemColor.infoText, SystemColor.info
    };

    private JNIMethods()
    {
    }

    /**
     * Returns the Windows system color of the given index, or null when it is not known, or
     * when not on Windows.
     */
    public static Color getWindowsSystemColor(int index)
    {
        if (!OsUtils.isWindows() || index < 0 || index >= s_systemColors.length || s_systemColors[index] == null)
            return null;
        return new Color(s_systemColors[index].getRGB());
    }

    /**
     * Opens the file with the application associated with it. Returns false if it could not.
     */
    public static boolean openDocument(File file)
    {
        try
        {
            if (!Desktop.isDesktopSupported())
                return false;
            Desktop.getDesktop().open(file);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Returns the key under which the current user's settings are kept.
     */
    public static String getCurrentUserRegKey()
    {
        return kCurrentUserKey;
    }

    /**
     * Returns the folder of the installed help, or null.
     */
    public static String getLocalMachineBaseHelpLocation()
    {
        return getRegistryString(kLocalMachineKey, "HelpLocation");
    }

    /**
     * Returns the string value of the registry key, the default value for an empty name, or
     * null if there is none.
     */
    public static String getRegistryString(String key, String name)
    {
        if (!OsUtils.isWindows())
            return null;
        List<String> command = new ArrayList<String>();
        command.add("reg");
        command.add("query");
        command.add(key);
        if (name == null || name.length() == 0)
            command.add("/ve");
        else
        {
            command.add("/v");
            command.add(name);
        }
        try
        {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String value = null;
            for (String line; (line = in.readLine()) != null; )
            {
                int i = line.indexOf("REG_SZ");
                if (i < 0)
                    i = line.indexOf("REG_EXPAND_SZ");
                if (i >= 0 && value == null)
                    value = line.substring(line.indexOf("SZ", i) + 2).trim();
            }
            return process.waitFor() == 0 ? value : null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Makes the key subKey under key. Returns false if it could not.
     */
    public static boolean createKey(String key, String subKey)
    {
        return runReg("add", key + "\\" + subKey, null, null);
    }

    /**
     * Sets a string value of the registry key; an empty name sets the default value. Returns
     * false if it could not.
     */
    public static boolean setRegStringValue(String key, String name, String value)
    {
        return runReg("add", key, name, value);
    }

    private static boolean runReg(String verb, String key, String name, String value)
    {
        if (!OsUtils.isWindows())
            return false;
        List<String> command = new ArrayList<String>();
        command.add("reg");
        command.add(verb);
        command.add(key);
        if (value != null)
        {
            if (name == null || name.length() == 0)
                command.add("/ve");
            else
            {
                command.add("/v");
                command.add(name);
            }
            command.add("/t");
            command.add("REG_SZ");
            command.add("/d");
            command.add(value);
        }
        command.add("/f");
        try
        {
            return new ProcessBuilder(command).redirectErrorStream(true).start().waitFor() == 0;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
