package com.f1j.swing.tools;

import com.f1j.stdgui.tools.Resources;
import com.f1j.util.Group;
import com.f1j.util.RscBase;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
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

	/**
	 * Asks for the password of a file, with a third button that declines to give one, as for the
	 * password to modify a file that may be opened read only.
	 * @param message the text over the field, where %1 stands for the file name
	 * @param help a second line of text over the field, or null
	 * @param label the label of the field
	 * @param deny the label of the button that declines, and its mnemonic ('\0' for none)
	 * @return the password, "" if the user declined, or null if the user cancelled
	 */
	public static String getPassword(Component parent, Group group, String title, String message, String fileName,
		String help, String label, String deny, char denyMnemonic)
	{
		JPanel text = new JPanel(new GridLayout(0, 1));
		if (message != null)
			text.add(new JLabel(RscBase.formatString(message, fileName)));
		if (help != null)
			text.add(new JLabel(help));
		JPanel panel = new JPanel(new BorderLayout(0, 6));
		panel.add(text, BorderLayout.NORTH);
		JPasswordField field = new JPasswordField(20);
		JLabel lbl = new JLabel(label);
		lbl.setLabelFor(field);
		JPanel row = new JPanel(new BorderLayout(6, 0));
		row.add(lbl, BorderLayout.WEST);
		row.add(field, BorderLayout.CENTER);
		panel.add(row, BorderLayout.CENTER);

		final JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE);
		Resources res = Resources.lockAndGetResources(group);
		JButton ok = new JButton(res.getString(1073741831));
		JButton no = new JButton(deny);
		JButton cancel = new JButton(res.getString(1073741832));
		if (denyMnemonic != '\0')
			no.setMnemonic(denyMnemonic);
		ActionListener choose = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				pane.setValue(e.getSource());
			}
		};
		ok.addActionListener(choose);
		no.addActionListener(choose);
		cancel.addActionListener(choose);
		pane.setOptions(new Object[] { ok, no, cancel });
		pane.setInitialValue(ok);

		int lockCount = group != null && group.hasLock() ? group.unwindLock() : 0;
		Object answer;
		try
		{
			JDialog dialog = pane.createDialog(parent, title);
			dialog.getRootPane().setDefaultButton(ok);
			dialog.setVisible(true);
			dialog.dispose();
			answer = pane.getValue();
		}
		finally
		{
			if (lockCount > 0)
				group.rewindLock(lockCount);
		}
		if (answer == ok)
			return new String(field.getPassword());
		return answer == no ? "" : null;
	}
}
