package com.f1j.swing.tools;

import com.f1j.util.Group;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Asks the user for a password, in a modal box with a message, a labelled password field, and
 * OK and Cancel. The group's lock is given up while the box is open.
 */
public class PasswordDlg
{
	/**
	 * @param message the text over the field, or null
	 * @param label the label of the field
	 * @return the password, or null if the user cancelled
	 */
	public static String getPassword(Component parent, Group group, String title, String message, String label)
	{
		JPanel panel = new JPanel(new BorderLayout(0, 6));
		if (message != null)
			panel.add(new JLabel(message), BorderLayout.NORTH);
		JPasswordField field = new JPasswordField(20);
		JLabel lbl = new JLabel(label);
		lbl.setLabelFor(field);
		JPanel row = new JPanel(new BorderLayout(6, 0));
		row.add(lbl, BorderLayout.WEST);
		row.add(field, BorderLayout.CENTER);
		panel.add(row, BorderLayout.CENTER);

		int lockCount = group != null && group.hasLock() ? group.unwindLock() : 0;
		int answer;
		try
		{
			answer = OptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		}
		finally
		{
			if (lockCount > 0)
				group.rewindLock(lockCount);
		}
		return answer == JOptionPane.OK_OPTION ? new String(field.getPassword()) : null;
	}
}
