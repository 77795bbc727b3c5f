package com.f1j.swing.tools;

import com.f1j.util.ObjConst;
import com.f1j.util.Preferences;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * What the dialogs remember between runs, such as their sizes and places and the entries of
 * their lists, kept as properties in a file of the preferences folder. The file is read once by
 * loadProperties and written by storeProperties.
 */
public class DialogPreferences extends Preferences
{
	private static final String kFileName = "f1j." + ObjConst.getMajorVersionNumber() + ".dialogs.properties";

	private static Properties s_properties;

	/**
	 * Reads the file, unless it was read already; a file that cannot be read leaves the
	 * preferences empty.
	 */
	public static synchronized void loadProperties()
	{
		if (s_properties != null)
			return;
		s_properties = new Properties();
		File file = getPreferencesFile(getPreferencesPath(), kFileName);
		if (file == null)
			return;
		try
		{
			InputStream in = new FileInputStream(file);
			try
			{
				s_properties.load(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			assert com.f1j.util.Debug.logException(e);
		}
	}

	public static synchronized void storeProperties()
	{
		if (s_properties == null)
			return;
		try
		{
			File folder = getPreferencesPath();
			folder.mkdirs();
			OutputStream out = new FileOutputStream(new File(folder, kFileName));
			try
			{
				s_properties.store(out, null);
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			assert com.f1j.util.Debug.logException(e);
		}
	}

	public static synchronized String getProperty(String key)
	{
		loadProperties();
		return s_properties.getProperty(key);
	}

	public static synchronized void putProperty(String key, String value)
	{
		loadProperties();
		if (value == null)
			s_properties.remove(key);
		else
			s_properties.setProperty(key, value);
	}

	/**
	 * Two numbers kept as "a,b", or null if the key has none.
	 */
	private static int[] getPair(String key)
	{
		String value = getProperty(key);
		if (value == null)
			return null;
		int comma = value.indexOf(',');
		try
		{
			return comma < 0 ? null : new int[] {
				Integer.parseInt(value.substring(0, comma).trim()),
				Integer.parseInt(value.substring(comma + 1).trim()) };
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public static Point getPoint(String key)
	{
		int[] pair = getPair(key);
		return pair == null ? null : new Point(pair[0], pair[1]);
	}

	public static void putPoint(String key, Point point)
	{
		putProperty(key, point == null ? null : point.x + "," + point.y);
	}

	/**
	 * The size kept for a kind of dialog, or null.
	 */
	public static Dimension getDimensionTypeOnly(String key)
	{
		int[] pair = getPair(key);
		return pair == null ? null : new Dimension(pair[0], pair[1]);
	}

	public static void putDimensionTypeOnly(String key, Dimension size)
	{
		putProperty(key, size == null ? null : size.width + "," + size.height);
	}
}
