package com.f1j.swing.tools;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Keeps the place and size of a window between runs, in the dialog preferences under a key of
 * the window's: a managed window opens where it was left, and with the size it had. After the
 * screen layout has changed the windows open at their default places and sizes instead.
 */
public class WindowSizePersister extends ComponentAdapter
{
	private static final String s_strLocation = ".Location";
	private static final String s_strSize = ".Size";

	/**
	 * Makes the persisters; it knows whether the screen layout changed since the last run.
	 */
	public static class Factory
	{
		private final boolean m_bDisplayBoundsChanged;

		public Factory(boolean bDisplayBoundsChanged)
		{
			m_bDisplayBoundsChanged = bDisplayBoundsChanged;
		}

		WindowSizePersister create(String key, Window window)
		{
			return new WindowSizePersister(key, window, !m_bDisplayBoundsChanged);
		}
	}

	private static Factory s_factory = new Factory(false);

	private final String m_key;
	private final boolean m_bRestore;

	private WindowSizePersister(String key, Window window, boolean bRestore)
	{
		m_key = key;
		m_bRestore = bRestore;
	}

	public static void setFactory(Factory factory)
	{
		s_factory = factory;
	}

	/**
	 * Places and sizes the window as it was left, or at the defaults, and keeps its place and
	 * size from now on.
	 */
	public static void manage(String key, Window window, Point defaultLocation, Dimension defaultSize)
	{
		WindowSizePersister persister = s_factory.create(key, window);
		Point location = persister.m_bRestore ? DialogPreferences.getPoint(key + s_strLocation) : null;
		Dimension size = persister.m_bRestore ? DialogPreferences.getDimensionTypeOnly(key + s_strSize) : null;
		window.setLocation(location != null ? location : defaultLocation);
		window.setSize(size != null ? size : defaultSize);
		window.addComponentListener(persister);
	}

	public void componentMoved(ComponentEvent e)
	{
		DialogPreferences.putPoint(m_key + s_strLocation, e.getComponent().getLocation());
	}

	public void componentResized(ComponentEvent e)
	{
		DialogPreferences.putDimensionTypeOnly(m_key + s_strSize, e.getComponent().getSize());
	}
}
