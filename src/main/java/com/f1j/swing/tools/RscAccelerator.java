package com.f1j.swing.tools;

import com.f1j.util.Group;
import com.f1j.util.RscBase;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.KeyStroke;

/**
 * The keyboard accelerators of a window, read from an accelerator resource: each line of the
 * resource string names a key stroke, as KeyStroke.getKeyStroke reads it, and the command it
 * runs, as in "ctrl pressed C 1073741840". A key event matching an accelerator runs the command
 * through the command listener.
 */
public class RscAccelerator
{
	private final CommandListener m_listener;
	private final HashMap<KeyStroke, Integer> m_commands = new HashMap<KeyStroke, Integer>();

	public RscAccelerator(Group group, CommandListener listener, RscBase rsc, int nRsc)
	{

		m_listener = listener;
		String[] lines = rsc.getStringArray(nRsc);
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i].trim();
			int last = line.lastIndexOf(' ');
			if (last < 0)
				continue;
			KeyStroke ks = KeyStroke.getKeyStroke(line.substring(0, last));
			StringTokenizer id = new StringTokenizer(line.substring(last + 1));
			if (ks != null && id.hasMoreTokens())
			{
				try
				{
					m_commands.put(ks, Integer.valueOf(id.nextToken()));
				}
				catch (NumberFormatException e)
				{
					assert com.f1j.util.Debug.logException(e);
				}
			}
		}
	}

	/**
	 * Runs the command of the key, if it has one; returns whether the event was used.
	 */
	public boolean processKeyEvent(KeyEvent e)
	{
		Integer id = m_commands.get(KeyStroke.getKeyStrokeForEvent(e));
		if (id == null)
			return false;
		Component source = e.getComponent();
		if (!m_listener.onCommand(id.intValue(), 0, source))
			return false;
		e.consume();
		return true;
	}
}
