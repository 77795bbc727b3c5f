/*
 * Builds a modal dialog with one message per unsupported feature, each resolved through the
 * Designer's group, and records whether the user pressed OK. The constructor lays out the list and
 * both buttons, actionPerformed sets the flag and disposes the dialog, and the caller reads
 * wasCanceled once showing the dialog returns.
 */
package com.f1j.swing.designer;

import com.f1j.ss.EUnsupportedFeature;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Modal dialog that lists the features of a file being opened that the Designer does not support.
 * The user continues with OK, or cancels the open; closing the window cancels too.
 */
class UnsupportedFeatureDlg extends JDialog implements ActionListener {
	private final JButton m_btnOK;
	private final JButton m_btnCancel;
	/**
	 * Starts true because closing by the window's close box disposes without reaching
	 * actionPerformed.
	 */
	private boolean m_canceled = true;

	public UnsupportedFeatureDlg(DesignFrame designFrame, EUnsupportedFeature[] features) {
		// Modal, so showing the dialog blocks the caller until dispose.
		super(designFrame, designFrame.getApplicationName(), true);
		final String[] messages = new String[features.length];
		for (int i = 0; i < features.length; i += 1)
			messages[i] = features[i].getMessage(Designer.getInstance().ensureGroup());
		final JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		panel.add(new JScrollPane(new JList(messages)), BorderLayout.CENTER);
		final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		m_btnOK = addButton(buttonPanel, UIManager.getString("OptionPane.okButtonText"));
		m_btnCancel = addButton(buttonPanel, UIManager.getString("OptionPane.cancelButtonText"));
		panel.add(buttonPanel, BorderLayout.SOUTH);
		setContentPane(panel);
		// Enter presses OK.
		getRootPane().setDefaultButton(m_btnOK);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(designFrame);
	}

	private JButton addButton(JPanel panel, String name) {
		final JButton button = new JButton(name);
		button.addActionListener(this);
		panel.add(button);
		return button;
	}

	public void actionPerformed(ActionEvent event) {
		// Both buttons share this listener, so any source other than OK, here Cancel, counts as
		// canceled.
		m_canceled = event.getSource() != m_btnOK;
		dispose();
	}

	/**
	 * True unless the user chose OK.
	 */
	public boolean wasCanceled() {
		return m_canceled;
	}
}
