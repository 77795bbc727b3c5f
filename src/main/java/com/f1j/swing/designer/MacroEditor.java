package com.f1j.swing.designer;

import com.f1j.stdgui.designer.Resources;
import com.f1j.swing.tools.JTextField;
import com.f1j.swing.tools.OptionPane;
import com.f1j.swing.tools.RscAccelerator;
import com.f1j.swing.tools.layout.JComponentSizeHelper;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.Locale;
import com.f1j.util.StringHelpers;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.beans.PropertyVetoException;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

//##################################################################################################
/** An editor for user-defined macros. */
public class MacroEditor extends Editor
{
	// -------------------------------------------------------------------------------------------
	/**
	 * Gets the one and only editor for the macro passed-in. If an existing editor cannot be found
	 * for the passed-in macro, a new instance is created and initialized. If a previous instance is
	 * found, it is not activated -- the caller decides whether that should be done.
	 */
	public static MacroEditor getMacroEditorFor(
		DesignEditor designEditor,
		String macroName,
		DataExHandlers.Macroater macroater,
		Editor.Listener listener)
	{
		// An existing editor is returned unchanged: listener is added only to a newly created
		// editor, and macroater is not used for it.
		MacroEditor result = findEditor(designEditor, macroName);
		if (result == null)
		{
			result = new MacroEditor(designEditor, macroName, macroater);
			if (listener != null)
			{
				result.addListener(listener);
			}
		}
		return result;
	}

	// -------------------------------------------------------------------------------------------
	/**
	 * Iteration through all editors looking for a macro editor with the selected name. Return the
	 * editor, or null if not found.
	 */
	private static MacroEditor findEditor(DesignEditor designEditor, String name)
	{
		// The first editor in workspace order whose macro name or current template equals name is
		// returned.
		for (Iterator editorIterator = designEditor.getDesignFrame().getWorkspace().getEditorIterator(); editorIterator.hasNext();)
		{
			Editor editor = (Editor)editorIterator.next();
			if (editor instanceof MacroEditor)
			{
				MacroEditor macroEditor = (MacroEditor)editor;
				if (macroEditor.isEditorFor(name))
				{
					return macroEditor;
				}
			}
		}
		return null;
	}

	/** Tracks whether the data as on-screen is different from the last one we applied. */
	private boolean m_modified = false;

	/** The specific control used in this editor. */
	private final MacroControl m_control;

	/** The text area holding the macro script. */
	private UndoableTextArea m_currentEditor;

	/** Pointer to the macro handler this editor relies on for doing real work. */
	private DataExHandlers.Macroater m_mh;

	/** The prefix string for the tab and window titles. */
	private final String m_prefix;

	// -------------------------------------------------------------------------------------------
	/** Private ctor; instances are obtained through getMacroEditorFor(). */
	private MacroEditor(DesignEditor de, String macroTemplate, DataExHandlers.Macroater mh)
	{
		super(de, de.jBook());

		m_macroTemplate = macroTemplate;
		// m_macroName is derived from the template given here and never updated, so isEditorFor
		// keeps matching the original name after renames.
		m_macroName = mh.getNameFromTemplate(macroTemplate);

		m_mh = mh;
		m_control = new MacroControl();
		// init reads m_mh and calls back into setModified, so it runs only after m_mh and
		// m_control are assigned.
		m_control.init();

		m_commandHandlers.add(new CommandMacro(this));

		m_prefix = Resources.lockAndGetResources(de.jBook().getBook().getGroup())
								.getString(1073742381);
	}

	// -------------------------------------------------------------------------------------------
	/** @see Editor */
	@Override
	public String getPickerText()
	{
		return makePrettyTabTitle(m_prefix, m_macroTemplate);
	}

	// -------------------------------------------------------------------------------------------
	/** This editor doesn't get picker icons. */
	@Override
	public Object getPickerIcon()
	{
		return null;
	}

	// -------------------------------------------------------------------------------------------
	/** This editor doesn't get picker tips. */
	@Override
	public String getPickerTip()
	{
		return null;
	}

	// -------------------------------------------------------------------------------------------
	@Override
	public boolean isSelected()
	{
		// Selection follows keyboard focus on the control; setSelected(false) does nothing.
		return m_control.hasFocus();
	}

	// -------------------------------------------------------------------------------------------
	/**
	 * Is this editor for the passed-in macroName so we don't have two for the same thing? Since
	 * macro templates can change and be renamed, the names may be different. But the fact
	 * remains that we're representing the same elements even though the name is different. So if
	 * they match, or if the template matches, claim we're good.
	 */
	@Override
	public boolean isEditorFor(Object o)
	{
		// Matching either value lets a renamed template still find this editor. equals is
		// case-sensitive here, unlike the rename check in applyChanges.
		return (m_macroName.equals(o) || m_macroTemplate.equals(o));
	}

	// -------------------------------------------------------------------------------------------
	/** The macro template currently being edited. */
	private String m_macroTemplate;

	// -------------------------------------------------------------------------------------------
	/**
	 * The macro name. This name will stay the same as we edit while the
	 * 'template' may be changed, so keep this cached to avoid recalculating each time we're asked.
	 */
	private String m_macroName;

	// -------------------------------------------------------------------------------------------
	/** @see Editor */
	@Override
	public void setSelected(boolean selected) throws PropertyVetoException
	{
		if (selected)
		{
			m_control.requestFocus();
		}
	}

	// -------------------------------------------------------------------------------------------
	/** @see Editor */
	@Override
	public boolean wantsExclusive()
	{
		return false;
	}

	// -------------------------------------------------------------------------------------------
	/** Doesn't change. */
	@Override
	public RscAccelerator getDynamicAccelerators()
	{
		return null;
	}

	// -------------------------------------------------------------------------------------------
	/** Doesn't do work. */
	@Override
	public void stop()
	{
	}

	// -------------------------------------------------------------------------------------------
	/** We need to check for modification that's not been saved. */
	@Override
	boolean close()
	{
		return m_control.close();
	}

	// -------------------------------------------------------------------------------------------
	/** @see Editor */
	@Override
	protected boolean isClosable()
	{
		return true;
	}

	// -------------------------------------------------------------------------------------------
	/** @see Editor */
	@Override
	protected Object getControl()
	{
		return m_control;
	}

	// -------------------------------------------------------------------------------------------
	protected synchronized void cut()
	{
		if (m_currentEditor != null)
        {
            m_currentEditor.cut();
        }
	}

	// -------------------------------------------------------------------------------------------
	protected synchronized void copy()
	{
		if (m_currentEditor != null)
        {
            m_currentEditor.copy();
        }
	}

	// -------------------------------------------------------------------------------------------
	protected synchronized void paste()
	{
		if (m_currentEditor != null)
        {
            m_currentEditor.paste();
        }
	}

	// -------------------------------------------------------------------------------------------
	protected synchronized void undo()
	{
		if (m_currentEditor == null)
        {
            // Unlike cut, copy and paste, undo and redo do not silently do nothing without a text
            // area; callers are expected to check canUndo and canRedo first.
            throw new IllegalStateException();
        }
		m_currentEditor.undo();
	}

	// -------------------------------------------------------------------------------------------
	protected synchronized void redo()
	{
		if (m_currentEditor == null)
        {
            throw new IllegalStateException();
        }
		m_currentEditor.redo();
	}

	// -------------------------------------------------------------------------------------------
	protected boolean canCut()
	{
		// True only with a non-empty selection; canCopy uses the same rule.
		return m_currentEditor != null
			&& m_currentEditor.getSelectionStart() != m_currentEditor.getSelectionEnd();
	}

	// -------------------------------------------------------------------------------------------
	protected boolean canCopy()
	{
		return canCut();
	}

	// -------------------------------------------------------------------------------------------
	protected boolean canPaste()
	{
		return m_currentEditor != null;
	}

	// -------------------------------------------------------------------------------------------
	protected boolean canUndo()
	{
		return m_currentEditor != null && m_currentEditor.canUndo();
	}

	// -------------------------------------------------------------------------------------------
	protected boolean canRedo()
	{
		return m_currentEditor != null && m_currentEditor.canRedo();
	}

	@Override
	protected void setGuiOwner(Object guiOwner)
	{
		// The key listener is removed from the frame held before super.setGuiOwner and added to
		// the one held after, so keys never go to both frames.
		if (m_currentEditor != null && m_designFrame != null)
		{
			m_currentEditor.removeKeyListener(m_designFrame);
		}
		super.setGuiOwner(guiOwner);
		if (m_currentEditor != null && m_designFrame != null)
		{
			m_currentEditor.addKeyListener(m_designFrame);
		}
	}

	// -------------------------------------------------------------------------------------------
	/** @see Editor */
	@Override
	public void changed()
	{
		setModified(true);
		super.changed();
	}

	// -------------------------------------------------------------------------------------------
	private boolean isModified()
	{
		return m_modified;
	}

	// -------------------------------------------------------------------------------------------
	private void setModified(boolean m)
	{
		m_modified = m;
		updateControls();
	}

	// -------------------------------------------------------------------------------------------
	private void updateControls()
	{
		// Apply and Reset are enabled exactly while the editor holds unapplied changes. The null
		// check covers calls made before m_control is assigned.
		if (m_control != null)
		{
			m_control.m_applyButton.setEnabled(isModified());
			m_control.m_resetButton.setEnabled(isModified());
		}
	}

	// ==============================================================================================
	/** Inner class implements the control. */
	private class MacroControl extends Box implements ActionListener
	{

		Box m_scriptHolder = Box.createVerticalBox();
		JComponent m_scriptScrollPane;
		boolean m_clearOnFocus;

		javax.swing.JTextField m_templateTextField = new JTextField(30);

		JButton m_resetButton =
			new JButton(
				Resources.lockAndGetResources(Designer.getInstance().ensureGroup())
								.getString(1073742371));

		JButton m_applyButton =
			new JButton(
				Resources.lockAndGetResources(Designer.getInstance().ensureGroup())
								.getString(1073742378));

		private final JButton m_closeButton =
			LafHelper.getInstance().createTabCloseButton(
				new EditorCloseToggle(this));

		JComponent m_tools = LafHelper.getInstance().createHorizontalFixedToolbar();

		javax.swing.event.DocumentListener m_documentListener = new DocumentListener();
		java.awt.event.FocusListener m_focusListener = new FocusListener();

		// we keep the prompt string around so we know whether to clear the contents
		final String m_expressionPrompt =
			Resources.lockAndGetResources(Designer.getInstance().ensureGroup())
							.getString(1073742379);

		// ---------------------------------------------------------------------------------------
		/** Set up and basic initialization. */
		protected MacroControl()
		{
			super(BoxLayout.Y_AXIS);
			setupComponents();

			m_applyButton.addActionListener(this);
			m_resetButton.addActionListener(this);
		}

		// ---------------------------------------------------------------------------------------
		/** {@inheritDoc} */
		public void actionPerformed(ActionEvent e)
		{
			if (e.getSource() == m_applyButton)
            {
                applyChanges();
            }
            else if (e.getSource() == m_resetButton)
            {
                reset();
            }
		}

		// ---------------------------------------------------------------------------------------
		/**
		 * Called when we're being closed, which can be because this editor is going away or
		 * because we're closing the whole program. If we have any modified information, bring
		 * up a dialog asking whether to apply the changes.
		 *
		 * @return true if ok to close, false if the close was cancelled
		 */
		private boolean close()
		{
			boolean result = true;

			if (isModified())
			{
				// Yes applies and closes, No closes without applying, Cancel keeps the editor
				// open.
				switch (JOptionPane.showConfirmDialog(
									this,
									Resources.lockAndGetResources(
													Designer.getInstance().ensureGroup())
													.getString(1073742382),
									getDesignEditor().m_jBook.getApplicationName(),
									JOptionPane.YES_NO_CANCEL_OPTION))
				{
					case JOptionPane.YES_OPTION :
						applyChanges();
						result = !isModified();
						break;

					case JOptionPane.NO_OPTION :
						result = true;
						break;

					case JOptionPane.CANCEL_OPTION :
						result = false;
						break;

					default :
						// not allowed
						assert false : "Unexpected return value from option pane";
						break;

				}
			}

			return result;
		}

		// ---------------------------------------------------------------------------------------
		/** Apply our changes into template/macro. */
		private void applyChanges()
		{
			try
			{
				// The prompt text is never stored: a script that still equals the prompt is
				// applied as empty, so an untouched new macro saves no text.
				String macroScript =
					(m_currentEditor.getText().equals(m_expressionPrompt)) ? "" : m_currentEditor.getText();
				String templateName = m_templateTextField.getText().trim();
				String oldName = m_mh.getNameFromTemplate(m_macroTemplate);
				String newName = m_mh.getNameFromTemplate(templateName);

				// oldName comes from the template held before this apply, so the macro stored
				// under the previous name is the one replaced.
				m_mh.replaceMacro(oldName, templateName, macroScript);

				// if the macro was renamed, the tabs and command info need refreshing
				if (!m_macroTemplate.equals(templateName))
				{
					// Reached whenever the template text differs, including a case-only rename, so
					// m_macroTemplate and the tabs follow the stored spelling.
					m_macroTemplate = templateName;

					m_designFrame.invalidateCommandUIInfoAndTabs();
				}

				fireApplyEvent();
				// Cleared only after a successful replace, which disables Apply and Reset.
				setModified(false);
			}
			catch (InvalidArgumentException e)
			{
				// If a name lookup or replaceMacro throws, the later steps are skipped: the editor
				// stays modified, keeps its template and fires no apply event.
				showError(e);
			}

		}

		// ---------------------------------------------------------------------------------------
		 /** Drop our text controls back onto source text. */
		private void reset()
		{
			if (OptionPane.showConfirmDialog(
						this,
						Resources.lockAndGetResources(
										Designer.getInstance().ensureGroup())
										.getString(1073742375),
						Resources.lockAndGetResources(
										Designer.getInstance().ensureGroup())
										.getString(1073742374), JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
			{
				// Reloads the script stored under the current template, which after a successful
				// rename is the new one. An empty stored script leaves the area empty, without the
				// prompt.
				m_currentEditor.setText(m_mh.getMacro(m_macroTemplate));
				m_templateTextField.setText(m_macroTemplate);
				// Must follow both setText calls, whose document events mark the editor modified
				// again.
				setModified(false);
			}
		}

		// ---------------------------------------------------------------------------------------
		// Complete all the dirty, ugly work of making ourselves be a component
		private void setupComponents()
		{
			JComponentSizeHelper.fixSizeToPreferred(m_templateTextField);

			// Top controls
			m_tools.setBorder(
				BorderFactory.createMatteBorder(1, 1, 0, 1, Colors.borderColor()));
			m_tools.add(createHorizontalStrut(4));
			m_tools.add(
				new JLabel(
					Resources.lockAndGetResources(Designer.getInstance().ensureGroup())
									.getString(1073742380)));

			m_tools.add(m_templateTextField);
			m_tools.add(Box.createHorizontalGlue());

			// Apply and Reset cannot take focus, so clicking them does not pull keyboard focus out
			// of the script or template field.
			m_resetButton.setFocusable(false);
			m_tools.add(m_resetButton);

			m_tools.add(LafHelper.getInstance().createVerticalSeparator());

			m_applyButton.setFocusable(false);
			m_tools.add(m_applyButton);

			m_tools.add(LafHelper.getInstance().createVerticalSeparator());

			m_closeButton.setBackground(Colors.toolbarBackgroundColor());
			m_closeButton.setFocusable(false);
			m_tools.add(m_closeButton);

			JComponentSizeHelper.fixHeight(
				26,
				m_tools);
			m_tools.setFocusable(false);

			add(m_tools);
			add(m_scriptHolder);

		}

		// ------------------------------------------------------------------------------------
		private void setSource()
		{
			changed();
		}

		// ---------------------------------------------------------------------------------------
		/** Fills in the template and script text and hooks up the listeners. */
		public void init()
		{
			setSource();

			m_templateTextField.setText(m_macroTemplate);
			m_templateTextField.getDocument().addDocumentListener(m_documentListener);

			// m_currentEditor is null until this point, which is why the edit commands check it.
			m_currentEditor = new UndoableTextArea();
			m_currentEditor.setFont(getMonospacedFont());

			// An empty or null script shows the prompt instead, and m_clearOnFocus makes the first
			// focus remove it.
			if (StringHelpers.isNotNullOrEmpty(m_mh.getMacro(m_macroTemplate)))
			{
				m_clearOnFocus = false;
				m_currentEditor.setText(m_mh.getMacro(m_macroTemplate));
			}
			else
			{
				m_clearOnFocus = true;
				m_currentEditor.setText(m_expressionPrompt);
			}

			// Listeners are attached only after the initial text is set, so loading the script is
			// not counted as an edit.
			m_currentEditor.getDocument().addDocumentListener(m_documentListener);
			m_currentEditor.addFocusListener(m_focusListener);
			m_currentEditor.addKeyListener(m_designFrame);

			m_scriptScrollPane = new JScrollPane(m_currentEditor);
			m_scriptHolder.add(m_scriptScrollPane);
			m_scriptScrollPane.setBorder(LafHelper.getInstance().createLightBorder(true, true, true, true));

			changed();
			// Must stay last: setSource and the text loading above set the modified flag, and this
			// leaves Apply and Reset disabled for the freshly loaded macro.
			setModified(false);
		}

		// ==============================================================================================
		private class FocusListener implements java.awt.event.FocusListener
		{

			// ------------------------------------------------------------------------------------
			public void focusGained(FocusEvent e)
			{
				if (m_clearOnFocus)
				{
					m_clearOnFocus = false;
					// The flag is dropped first, so the prompt is cleared only once. Clearing it
					// fires removeUpdate, so the first focus on an empty macro already marks the
					// editor modified.
					m_currentEditor.setText("");
				}
			}

			// ------------------------------------------------------------------------------------
			public void focusLost(FocusEvent e)
			{
			}
		}

		// ==============================================================================================
		private class DocumentListener implements javax.swing.event.DocumentListener {

			// ------------------------------------------------------------------------------------
			public void changedUpdate(DocumentEvent e)
			{
				// Shared by the template field and the script area: any insert, removal or
				// attribute change in either one marks the editor modified.
				setSource();
			}

			// ------------------------------------------------------------------------------------
			public void insertUpdate(DocumentEvent e)
			{
				setSource();
			}

			// ------------------------------------------------------------------------------------
			public void removeUpdate(DocumentEvent e)
			{
				setSource();
			}
		}

	}

	// ==============================================================================================
	private static class UndoableTextArea extends JTextArea implements UndoableEditListener
	{

		javax.swing.undo.UndoManager m_undoManager = new javax.swing.undo.UndoManager();


		// ------------------------------------------------------------------------------------
		UndoableTextArea()
		{
			getDocument().addUndoableEditListener(this);
		}


		// ------------------------------------------------------------------------------------
		public void undoableEditHappened(UndoableEditEvent e)
		{
			// Every document edit is recorded, including those from setText in reset and when the
			// prompt is cleared, so undo can step back across them.
			m_undoManager.addEdit(e.getEdit());
		}


		// ------------------------------------------------------------------------------------
		boolean canUndo()
		{
			return m_undoManager.canUndo();
		}


		// ------------------------------------------------------------------------------------
		boolean canRedo()
		{
			return m_undoManager.canRedo();
		}


		// ------------------------------------------------------------------------------------
		void undo()
		{
			// UndoManager.undo throws CannotUndoException when there is nothing to undo, so check
			// canUndo first.
			m_undoManager.undo();
		}


		// ------------------------------------------------------------------------------------
		void redo()
		{
			m_undoManager.redo();
		}

	}


	// ===============================================================================================
	/** @return the built-in monospace font for use in this control. */
	private static Font getMonospacedFont()
	{
		// Plain 14-point font whose family depends on the designer's UI locale.
		return new Font(
					Locale.getFixedCharWidthFont(
							Designer.getInstance().ensureGroup().getUILocale()),
					Font.PLAIN,
					14);
	}
}
