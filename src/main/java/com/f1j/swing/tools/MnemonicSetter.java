package com.f1j.swing.tools;

import com.f1j.util.Group;

import java.util.HashSet;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Gives the labels and buttons of a dialog mnemonics that differ from each other: each takes the
 * first letter or digit of its text that no control before it in the array has taken. A control
 * that has a mnemonic already keeps it.
 */
public class MnemonicSetter
{
	/**
	 * @param context the name of the dialog, told of in the log when a control gets none
	 * @param components the controls, in the order they choose
	 * @param group the group whose language decides which letters are the same
	 */
	public static void setAllInArray(String context, JComponent[] components, Group group)
	{
		java.util.Locale locale = group.getJavaUILocale();
		HashSet<String> used = new HashSet<String>();
		for (int i = 0; i < components.length; i++)
		{
			int mnemonic = getMnemonic(components[i]);
			if (mnemonic != 0)
				used.add(String.valueOf((char)mnemonic).toUpperCase(locale));
		}
		for (int i = 0; i < components.length; i++)
		{
			JComponent comp = components[i];
			String text = getText(comp);
			if (text == null || getMnemonic(comp) != 0)
				continue;
			boolean bSet = false;
			for (int j = 0; j < text.length() && !bSet; j++)
			{
				char ch = text.charAt(j);
				String key = String.valueOf(ch).toUpperCase(locale);
				if (Character.isLetterOrDigit(ch) && !used.contains(key))
				{
					used.add(key);
					setMnemonic(comp, key.charAt(0), j);
					bSet = true;
				}
			}
			assert bSet || com.f1j.util.Debug.actrace(context + ": no mnemonic left for \"" + text + "\"");
		}
	}

	private static String getText(JComponent comp)
	{
		if (comp instanceof JLabel)
			return ((JLabel)comp).getText();
		if (comp instanceof AbstractButton)
			return ((AbstractButton)comp).getText();
		return null;
	}

	private static int getMnemonic(JComponent comp)
	{
		if (comp instanceof JLabel)
			return ((JLabel)comp).getDisplayedMnemonic();
		if (comp instanceof AbstractButton)
			return ((AbstractButton)comp).getMnemonic();
		return 0;
	}

	private static void setMnemonic(JComponent comp, char ch, int index)
	{
		if (comp instanceof JLabel)
		{
			((JLabel)comp).setDisplayedMnemonic(ch);
			((JLabel)comp).setDisplayedMnemonicIndex(index);
		}
		else if (comp instanceof AbstractButton)
		{
			((AbstractButton)comp).setMnemonic(ch);
			((AbstractButton)comp).setDisplayedMnemonicIndex(index);
		}
	}
}
