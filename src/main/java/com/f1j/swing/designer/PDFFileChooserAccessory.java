package com.f1j.swing.designer;

import com.obvivio.util.Desktop;
import com.f1j.ss.PDFOptions;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.UIManager;

/**
 * Implements the accessory element for PDF file chooser dialogs. This class
 * consists of options and buttons.
 * 
 */
class PDFFileChooserAccessory extends Box implements ActionListener {
	// interface
	// /////////////////////////////////////////////////////////////////////////
	/**
	 * Constructor
	 */
	public PDFFileChooserAccessory(JFileChooser fc) {
		super(BoxLayout.X_AXIS);
		m_fc = fc;
	}

	/**
	 * Initialization method
	 * 
	 * @param viewResult
	 *            Initial state of the 'View result' check box
	 * @param options
	 *            PDF options
	 */
	public void init(boolean viewResult, PDFOptions options) {
		// build 'Options' button
		m_btnOptions = new JButton("Options"); // Options
		m_btnOptions.addActionListener(this);
		// Starts disabled.
		m_btnOptions.setEnabled(false);
		JButton btnSavAs = getSaveButton();
		// The approve button may not be found. The Options button then keeps its own size;
		// otherwise it matches the approve button so the two line up.
		if (btnSavAs != null) {
			m_btnOptions.setPreferredSize(btnSavAs.getPreferredSize());
			m_btnOptions.setMinimumSize(btnSavAs.getMinimumSize());
			m_btnOptions.setMaximumSize(btnSavAs.getMaximumSize());
		}
		// build 'View result' check box
		m_chkViewResult = new JCheckBox("View result"); // View result
		// Enabled only where the desktop can open files. The viewResult selection is applied only
		// then, so elsewhere getViewResult stays false.
		m_chkViewResult.setEnabled(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN));
		if (m_chkViewResult.isEnabled())
			m_chkViewResult.setSelected(viewResult); // set the check

		// With an XP style button border, drop the check box's left margin
		final Object objButtonBorder = UIManager.get("Button.border");
		if (objButtonBorder != null) {
			final Class borderClass = objButtonBorder.getClass();
			// XP look is detected by the border class name, so a differently named border class
			// keeps the default margin.
			if (borderClass.getName().contains("XPStyle")) {
				final Insets margin = m_chkViewResult.getMargin();
				margin.left = 0;
				m_chkViewResult.setMargin(margin);
			}
		}

		// Layout
		add(Box.createHorizontalStrut(10));

		Box optionsBtnBox = new Box(BoxLayout.Y_AXIS);
		// Glue above the pair pushes the check box and button to the bottom of the column.
		optionsBtnBox.add(Box.createVerticalGlue());
		optionsBtnBox.add(m_chkViewResult);
		optionsBtnBox.add(m_btnOptions);
		add(optionsBtnBox);

	}

	/**
	 * @return Whether we have to view the result
	 */
	public boolean getViewResult() {
		return m_chkViewResult.isSelected();
	}

	// helpers
	// /////////////////////////////////////////////////////////////////////////
	/**
	 * Gets the approve (save/export) button
	 */
	private JButton getSaveButton() {
		// The approve button is found by its text, so another button with the same text that comes
		// earlier in the search is returned instead.
		final String text = m_fc.getUI().getApproveButtonText(m_fc);
		assert (text != null);
		return findJButtonWithText(m_fc.getComponents(), text);
	}

	/**
	 * Gets the button with the given name from the given array of components,
	 * or the array's descendants
	 * 
	 * @param components
	 *            Array of components
	 * @param name
	 *            Button name (text)
	 * @return Button or null if no such
	 */
	private static JButton findJButtonWithText(Component[] components,
			String name) {
		assert (name != null);
		// Depth-first search returning the first match. Children of a JButton are never searched;
		// null when nothing matches.
		for (Component c : components) {
			if (c instanceof JButton) {
				JButton b = (JButton) c;
				if (name.equals(b.getText()))
					return b;
			} else if (c instanceof Container) {
				final JButton b = findJButtonWithText(((Container) c)
						.getComponents(), name);
				if (b != null)
					return b;
			}
		}

		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == m_btnOptions)
			;
	}

	// data
	// members//////////////////////////////////////////////////////////////////////
	private JFileChooser m_fc;;

	/**
	 * 'Options' button
	 */
	private JButton m_btnOptions;

	/**
	 * 'View' check box
	 */
	private JCheckBox m_chkViewResult;
}
