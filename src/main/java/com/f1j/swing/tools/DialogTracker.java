package com.f1j.swing.tools;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * Keeps the dialogs a frame has open, so that a dialog class asked for again is brought to front
 * rather than opened twice, and all of them can be closed with the frame.
 */
public class DialogTracker
{
	public DialogTracker()
	{
	}

	/**
	 * Shows the dialog and tracks it until it is closed.
	 */
	public void showDialog(final Dialog dlg)
	{
		m_dialogs.add(dlg);
		dlg.addWindowListener(new WindowAdapter()
		{
			public void windowClosed(WindowEvent e)
			{
				m_dialogs.remove(dlg);
			}
		});
		dlg.setVisible(true);
		// a modal dialog is closed once setVisible returns
		if (!dlg.isShowing())
			m_dialogs.remove(dlg);
	}

	/**
	 * Brings the open dialog of the class to front, or builds one on the owner (through the
	 * class's constructor that takes it) and shows it.
	 */
	public void showDialog(Class dialogClass, Object owner) throws Throwable
	{
		for (int i = 0; i < m_dialogs.size(); i++)
		{
			Dialog dlg = m_dialogs.get(i);
			if (dlg.getClass() == dialogClass && dlg.isShowing())
			{
				dlg.toFront();
				return;
			}
		}

		Constructor[] constructors = dialogClass.getConstructors();
		for (int i = 0; i < constructors.length; i++)
		{
			Class[] params = constructors[i].getParameterTypes();
			if (params.length == 1 && params[0].isInstance(owner))
			{
				Dialog dlg;
				try
				{
					dlg = (Dialog)constructors[i].newInstance(new Object[] {owner});
				}
				catch (InvocationTargetException e)
				{
					throw e.getTargetException();
				}
				showDialog(dlg);
				return;
			}
		}
		throw new NoSuchMethodException(dialogClass.getName() + "(" + owner.getClass().getName() + ")");
	}

	/**
	 * Closes every dialog still open.
	 */
	public void closeAll()
	{
		Dialog[] dialogs = m_dialogs.toArray(new Dialog[m_dialogs.size()]);
		m_dialogs.clear();
		for (int i = 0; i < dialogs.length; i++)
			dialogs[i].dispose();
	}

	private final ArrayList<Dialog> m_dialogs = new ArrayList<Dialog>();
}
