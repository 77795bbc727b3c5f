/*
 * Shows accumulated messages in a non-modal, resizable dialog owned by a DesignFrame. Callers
 * either append one message with updateMessages or replace them all with resetMessages. Both
 * format into a shared character buffer under that buffer's lock, then call showMessageText, which
 * copies the buffer into the read-only text area on the event dispatch thread. Closing saves the
 * dialog's bounds to preferences, and dispose tells the frame to release this dialog.
 */
package com.f1j.swing.designer;

import com.f1j.swing.tools.ScrollText;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

class MessagesDlg extends JDialog implements ActionListener,
		java.awt.event.WindowListener {
	private ScrollText m_txtMessages;
	private JButton m_btnClear;
	private JButton m_btnClose;
	private DesignFrame m_designFrame = null;

	public MessagesDlg(DesignFrame designFrame) {
		super(designFrame, designFrame.getRscString(1073742011), false);
		m_designFrame = designFrame;
		Container panel = getContentPane();
		m_txtMessages = new ScrollText(8, 40);
		m_txtMessages.getTextArea().setEditable(false);
		panel.add("Center", m_txtMessages);
		JPanel buttonPanel = new JPanel();
		m_btnClose = addButton(buttonPanel,
				designFrame.getRscString(1073742013));
		m_btnClose.setMnemonic(Designer.getInstance().ensureResources()
				.getChar(1073742013));
		m_btnClear = addButton(buttonPanel,
				designFrame.getRscString(1073742012));
		m_btnClear.setMnemonic(Designer.getInstance().ensureResources()
				.getChar(1073742012));
		panel.add("South", buttonPanel);
		setResizable(true);
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		Rectangle dlgRect = Designer.getInstance().ensurePreferences()
				.getMessageDlgRect();
		// A stored width of zero means no saved rectangle, so a 400x300 dialog is centred on the
		// frame and kept at non-negative coordinates. For example, a frame at x=0 with width 300
		// gives 0+150-200 = -50, which is clamped to 0.
		if (dlgRect.width == 0) {
			Rectangle bounds = designFrame.getBounds();
			setBounds(Math.max(bounds.x + (bounds.width / 2) - 200, 0),
					Math.max(bounds.y + (bounds.height / 2) - 150, 0), 400, 300);
		} else {
			setBounds(dlgRect);
		}
		// windowClosing also saves the bounds, so closing from the title bar keeps the size and
		// position just as the Close button does.
		addWindowListener((java.awt.event.WindowListener) this);
	}

	JButton addButton(Container panel, String name) {
		JButton button = new JButton(name);
		button.addActionListener(this);
		panel.add("East", button);
		return button;
	}

	public void actionPerformed(ActionEvent event) {
		// The bounds are stored before dispose, so the next dialog built by the constructor
		// reopens at this size and position.
		if (event.getSource() == m_btnClose) {
			// save size and position
			Designer.getInstance().ensurePreferences()
					.setMessageDlgRect(this.getBounds());
			dispose();
		} else if (event.getSource() == m_btnClear) {
			clearMessages();
		}
	}

	private com.f1j.util.CharBuffer m_message = new com.f1j.util.CharBuffer();

	private com.f1j.util.CharBuffer m_temp = new com.f1j.util.CharBuffer();

	/*
	 * update with only one message
	 */
	public void updateMessages(com.f1j.util.Message message) {
		// m_message holds the text and also serves as the lock. m_temp is reused scratch space and
		// is only touched while the lock is held, so concurrent callers cannot interleave their
		// lines.
		synchronized (m_message) {
			m_temp.clear();
			buildMessage(m_temp, message);
			m_temp.append('\n');
			m_message.append(m_temp);
		}
		showMessageText();
	}

	public void show() {
		super.show();
		doDialogRepaint();
	}

	public void doDialogRepaint() {
		java.awt.Graphics g = getGraphics();
		if (g != null) {
			try {
				paintAll(g);
			} finally {
				g.dispose();
			}
		}
	}

	/**
	 * The text is read under the lock but set on the component outside it. The update runs at once
	 * on the event dispatch thread and is otherwise queued with invokeLater.
	 */
	protected void showMessageText() {
		Runnable requestFocus = new Runnable() {
			public void run() {
				String text;
				synchronized (m_message) {
					text = m_message.toString();
				}
				m_txtMessages.setText(text);
				doDialogRepaint();
			}
		};

		if (SwingUtilities.isEventDispatchThread())
			requestFocus.run();
		else
			SwingUtilities.invokeLater(requestFocus);
	}

	/*
	 * reset all messages
	 */
	public void resetMessages(java.util.Vector messageVector) {
		synchronized (m_message) {
			m_message.clear();
			if (messageVector != null) {
				for (int i = 0; i < messageVector.size(); i++) {
					buildMessage(m_message, (com.f1j.util.Message) messageVector
							.elementAt(i));
					m_message.append('\n');
				}
			}
		}
		showMessageText();
	}

	/**
	 * This runs for the Close button and for window closing, because DISPOSE_ON_CLOSE routes
	 * through dispose.
	 */
	public void dispose() {
		super.dispose();
		if (m_designFrame != null) {
			m_designFrame.releaseMessageDlg();
		}
	}

	/**
	 * The message type indexes the rscIDs table to give a bracketed label. Type 0 adds a labelled
	 * ": " prefix and a separator line, type 1 puts a label directly before the text, and other
	 * types append the text only.
	 */
	private void buildMessage(com.f1j.util.CharBuffer messageText,
			com.f1j.util.Message message) {
		messageText.append('[');
		messageText.append(m_designFrame
				.getRscString(com.f1j.util.Message.rscIDs[message.getType()]));
		messageText.append(']');
		messageText.append(' ');
		if (message.getType() == 0) {
			messageText.append(m_designFrame.getRscString(1073742014));
			messageText.append(':');
			messageText.append(' ');
			messageText.append(message.getString());
			messageText.append("\n==========================");
		} else if (message.getType() == 1) {
			messageText.append(m_designFrame.getRscString(1073742015));
			messageText.append(message.getString());
		} else {
			messageText.append(message.getString());
		}
	}

	/**
	 * Clears the local buffer, the visible text and the active editor's own message list.
	 */
	private void clearMessages() {
		synchronized (m_message) {
			m_message.clear();
		}
		m_txtMessages.setText("");
		m_designFrame.getActiveEditor().clearMessages();
		showMessageText();
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {
		// save size and position
		Designer.getInstance().ensurePreferences()
				.setMessageDlgRect(this.getBounds());
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}
}
