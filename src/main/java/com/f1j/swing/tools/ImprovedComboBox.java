package com.f1j.swing.tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.text.Document;

/**
 * ImprovedComboBox:
 * extremely hacked  with only several usable functions;
 * provide functionality of combo box and text field depending on number of valid items to choose from;
 * if items are greater than zero, show editable combo box; if editor or all combo alternatives should not be shown, 
 * nor empty text box be shown, special dummy alternatives may be used that will not be shown 
 */
public class ImprovedComboBox extends JComponent {

	/**
	 * constructor
	 *  comboBox.getEditor() will be replaced when items have entries
	 * @param editor
	 * @param comboBox
	 */
	public ImprovedComboBox(javax.swing.JTextField editor, final JComboBox comboBox) {
		//vertical layout choosen, horizontal did no show component correctly
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		//listener needed on text field for editor 
		m_editor = editor;
		// These listeners stay on m_editor in both modes, so notifications keep working after
		// switching between editor and combo.
		m_editor.addKeyListener(new EditorKeyListener());
		m_editor.addFocusListener(new EditorFocusListener());
		m_editor.getDocument().addDocumentListener(new DocumentListener());
		m_comboBox = comboBox;
		m_comboBox.addItemListener(new SelectionListener());
		m_comboBox.setRenderer(new CellRenderer());
		m_comboBox.setVerifyInputWhenFocusTarget(true);
		//begin with box or editor; 
		//a password editor never shows the combo box
		if (!(m_comboBox.getModel().getSize() > 0) || (editor instanceof javax.swing.JPasswordField)) {
			//in case that there are no items, use editor as main component and omit thereby showing combo at all 
			add(m_editor);
			//combo box is only added with selection listener but not shown, if no values are available; 
			//thereby there is less handling with and without combo alternatives
			m_singleMode = true;
		} else {
			add(m_comboBox);
			// RealEditor makes the combo box display m_editor, so the same text field serves both
			// modes.
			m_comboBox.setEditor(new RealEditor());
			m_singleMode = false;
		}
		m_comboBox.addFocusListener(new EditorFocusListener());
		//prepare fonts for editor
		m_originalFont = m_editor.getFont();
		// Used for SpecialValue items whose clearOnEdit is true.
		m_specialFont = m_originalFont.deriveFont(Font.BOLD | Font.ITALIC);
	}

	/**
	 * to be used in contract with editor constructed in constructor
	 * @param item
	 */
	public void addItem(Object item) {
		// A password editor accepts only SpecialValue items, which supply a separate password
		// value and password render value.
		if ((m_editor instanceof javax.swing.JPasswordField) && !(item instanceof SpecialValue)) {
			throw new IllegalStateException("Tried to add selection item to: " + getClass().getName() + " with password editor");
		}
		// Switch before adding, so RealEditor is in place before the combo box can select and show
		// its first item.
		if (m_comboBox.getModel().getSize() == 0) {
			//first item: show the combo box instead of the plain editor
			switchToCombo();
		}
		m_comboBox.addItem(item);
	}

	public void addSelectionListener(ActionListener listener) {
		m_comboBox.addActionListener(listener);
	}

	public void addValueListener(ValueListener listener) {
		m_valueListeners.add(listener);
	}

	/**
	 * document of the text editor
	 */
	public Document getDocument() {
		return m_editor.getDocument();
	}

	public boolean getEditable() {
		return m_editable;
	}

	/**
	 * Returns the combo selection, which may be a SpecialValue, only in combo mode when no typing
	 * has happened since the last selection. Otherwise it returns the editor text as a String.
	 */
	public Object getSelectedItem() {
		Object item;
		//when changed typing in editor delete selection
		//current selection and content of editor are the same only the direct response to selection event
		if (m_comboCurrent && !m_singleMode) {
			item = m_comboBox.getSelectedItem();
		} else {
			item = m_editor.getText();
		}
		return item;
	}

	public void removeItem(Object item) {
		int itemCount = m_comboBox.getModel().getSize();
		m_comboBox.removeItem(item);
		// Switches only on the change from some items to none. Removing from an already empty box
		// leaves the mode alone.
		if ((itemCount != 0) && (m_comboBox.getModel().getSize() == 0)) {
			switchToSingle();
			// no select event follows the deselect of the removed item
			m_userChange = true;
		}
	}

	public void removeSelectionListener(ActionListener listener) {
		m_comboBox.removeActionListener(listener);
	}

	public void removeValueListener(ValueListener listener) {
		m_valueListeners.remove(listener);
	}

	public void removeAllItems() {
		if (m_comboBox.getModel().getSize() != 0) {
			switchToSingle();
			m_comboBox.removeAllItems();
			// no select event follows the deselect of the removed items
			m_userChange = true;
		}
	}

	public void setEditable(boolean editable) {
		m_editable = editable;
		m_comboBox.setEditable(m_editable);
		m_editor.setEnabled(isEnabled() && m_editable);
	}

	public void setEnabled(boolean isEnabled) {
		super.setEnabled(isEnabled);
		// The editor is enabled only when the component is both enabled and editable.
		m_editor.setEnabled(isEnabled && m_editable);
		m_comboBox.setEnabled(isEnabled);
	}

	public void setSelectedItem(Object item) {
		// Suppresses the document-driven notifications while the text is being set. Listeners are
		// then notified exactly once below.
		m_userChange = false;
		if (m_singleMode) {
			if (item == null) {
				item = "";
			}
			assert item instanceof String : "Tried to set non-string value into " + getClass().getName() + " that was in single editor mode";
			m_editor.setText((String) item);
		} else {
			m_comboBox.setSelectedItem(item);
		}
		m_userChange = true;
		//notify listeners
		notifyValueListeners();
	}

	public void setBackground(Color color) {
		super.setBackground(color);
		m_editor.setBackground(color);
	}

	public Color getBackground() {
		return m_editor.getBackground();
	}

	public void setSelectedIndex(int index) {
		if (m_singleMode) {
			throw new IllegalStateException("Tried to set selected index in ImprovedComboBox with no items to select");
		}
		m_comboBox.setSelectedIndex(index);
	}

	/**
	 * Swaps which child is shown. The combo box must get RealEditor back because switchToSingle
	 * replaced it.
	 */
	private void switchToCombo() {
		//toggle flag; add components
		m_singleMode = false;
		remove(m_editor);
		m_comboBox.setEditor(new RealEditor());
		add(m_comboBox);
	}

	private void switchToSingle() {
		//toggle flag; add components
		m_singleMode = true;
		remove(m_comboBox);
		// The dummy editor detaches m_editor from the combo box, because m_editor is now added
		// here directly.
		m_comboBox.setEditor(new DummyEditor());
		add(m_editor);
	}

	private void notifyValueListeners() {
		Iterator iterator = m_valueListeners.iterator();
		while (iterator.hasNext()) {
			((ValueListener) iterator.next()).valueChanged(this);
		}
	}

	/**
	 * item value with special rendering and editing behaviour
	 */
	public interface SpecialValue {

		/**
		 * the value that is used for render the item
		 */
		Object getRenderValue();

		/**
		 * the render value displayed if a password text field is used
		 */
		Object getPasswordRenderValue();

		/**
		 * the value set into a password editor
		 */
		Object getPasswordValue();

		/**
		 * if true, the content is displayed in a special font and cleared when the user starts editing
		 */
		boolean clearOnEdit();

	}

	/**
	 * interface for object to listen changes of value; 
	 * other than the native listener of combo this one is triggered only on textual change 
	 */
	public interface ValueListener {

		/**
		 * handle value change; state of ComboBox may be read but not changed;
		 * not thread safe
		 */
		void valueChanged(ImprovedComboBox comboBox);

	}

	/**
	 * provide interface for cell values tot the needs of this class
	 */
	private class CellRenderer extends BasicComboBoxRenderer {

		public Component getListCellRendererComponent(JList list, Object item, int index, boolean isSelected, boolean hasFocus) {

			Object value = item;
			// Unwraps nested SpecialValues. A render value must eventually be something other than
			// a SpecialValue, or this loop does not end.
			while ((value instanceof SpecialValue)) {
				if (m_editor instanceof javax.swing.JPasswordField) {
					value = ((SpecialValue) value).getPasswordRenderValue();
				} else {
					value = ((SpecialValue) value).getRenderValue();
				}
			}
			return super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
		}

	}

	private class DocumentListener implements javax.swing.event.DocumentListener {

		public void changedUpdate(DocumentEvent event) {
			newValue();
		}

		public void insertUpdate(DocumentEvent event) {
			newValue();
		}

		public void removeUpdate(DocumentEvent event) {
			newValue();
		}

	}

	private class EditorKeyListener implements KeyListener {

		public void keyPressed(KeyEvent event) {

			//hide popup when shown, when used in combo box mode;
			if (!m_singleMode) {
				m_comboBox.hidePopup();
			}
			// Modifier keys on their own do not clear a special value.
			if ((event.getKeyCode() != KeyEvent.VK_ALT) && (event.getKeyCode() != KeyEvent.VK_CONTROL) && (event.getKeyCode() != KeyEvent.VK_SHIFT) && (event.getKeyCode() != KeyEvent.VK_CAPS_LOCK)) {
				Object selectItem = m_comboBox.getSelectedItem();
				//clear from editor content
				if ((selectItem instanceof SpecialValue) && (((SpecialValue) selectItem).clearOnEdit())) {
					//preset combo box selection
					m_userChange = false;
					m_comboBox.setSelectedItem("");
					m_userChange = true;
				}
			}
		}

		public void keyReleased(KeyEvent event) {
			//ignore
		}

		public void keyTyped(KeyEvent event) {
			//ignore
		}

	}

	private class EditorFocusListener implements FocusListener {

		public void focusGained(FocusEvent event) {

			//preset combo box selection depending on the value type
			Object selectItem = m_comboBox.getSelectedItem();
			//clear from editor content
			if ((selectItem instanceof SpecialValue) && (((SpecialValue) selectItem).clearOnEdit())) {
				m_comboBox.setSelectedItem("");
			}
		}

		public void focusLost(FocusEvent event) {
			// After leaving the field, the combo selection counts as the current value again.
			m_comboCurrent = true;
		}

	}

	private class SelectionListener implements ItemListener {

		public void itemStateChanged(ItemEvent event) {
			if (event.getStateChange() == ItemEvent.SELECTED) {
				m_comboCurrent = true;
				m_userChange = true;
			} else if (event.getStateChange() == ItemEvent.DESELECTED) {
				// Text updates between deselecting and selecting the next item are not treated as
				// user changes.
				m_userChange = false;
			}
		}

	}

	/**
	 * from text edits, notify listeners if the change was made by the user
	 */
	private void newValue() {
		//change did not go via our setSelectedItem;
		//the editor text is now the current value
		if (m_userChange) {
			// Typed text now outranks both the selection and the last selected object.
			m_comboCurrent = false;
			m_isSetBySelection = false;
			//notify listeners
			notifyValueListeners();
		}
	}

	/**
	 * editor when the combo box has no items
	 */
	private class DummyEditor extends BasicComboBoxEditor {

		private final JTextArea m_control = new JTextArea();

		public Component getEditorComponent() {
			return m_control;
		}

		public Object getItem() {
			return m_control.getText();
		}

		/**
		 * Ignored, so no text shows up while the combo box is hidden.
		 */
		public void setItem(Object item) {
			//do not set in item form since editor is overridden when items are added to combo box
		}

	}

	/**
	 * real editor
	 */
	private class RealEditor extends BasicComboBoxEditor {

		public Component getEditorComponent() {
			return m_editor;
		}

		/**
		 * the reported value depends on whether last change was triggered by a selection or by typing
		 */
		public Object getItem() {
			// Returns the selected object itself, such as a SpecialValue, rather than its text,
			// unless the user has typed since.
			return m_isSetBySelection ? m_lastSetBySelection : m_editor.getText();
		}

		public void setItem(Object item) {
			//set item text into the editor without treating it as a user change
			m_userChange = false;
			m_isSetBySelection = true;
			m_lastSetBySelection = item;
			if (item != null) {
				if ((m_editor instanceof javax.swing.JPasswordField) && (item instanceof SpecialValue)) {
					// In a password editor a SpecialValue shows its password value, not its
					// toString text.
					m_editor.setText(((SpecialValue) item).getPasswordValue().toString());
				} else {
					m_editor.setText(item.toString());
				}
			} else {
				m_editor.setText("");
			}
			if ((item instanceof SpecialValue) && ((SpecialValue) item).clearOnEdit()) {
				//italicize if special
				if (((SpecialValue) item).clearOnEdit()) {
					m_editor.setFont(m_specialFont);
				}
			} else {
				//select the whole editor content
				if (m_editor.getCaretPosition() != -1) {
					int length = m_editor.getDocument().getLength();
					m_editor.select(0, length);
				}
				//restore normal font
				m_editor.setFont(m_originalFont);
			}
			// Restored last, after every setText above, so those edits were not reported.
			m_userChange = true;
		}

	}

	/**
	 * combo box shown when items are available
	 */
	private final JComboBox m_comboBox;

	/**
	 * editor for the combo box 
	 */
	private final javax.swing.JTextField m_editor;

	/**
	 * listeners to notify when value of own editor or selection has changed 
	 */
	private final List m_valueListeners = new ArrayList();

	/**
	 * used as constant; font styles do not change, thereby no deep copy
	 */
	private final Font m_originalFont;

	/**
	 * used as constant; font styles do not change, thereby no deep copy
	 */
	private final Font m_specialFont;

	/**
	 * This is false until setEditable is called, so setEnabled(true) keeps the editor disabled
	 * until then.
	 */
	private boolean m_editable;

	/**
	 * whether the editor content was last set by a selection
	 */
	private boolean m_isSetBySelection = false;

	/**
	 * last value that was set due to a selection
	 */
	private Object m_lastSetBySelection = null;

	/**
	 * ignore notification on changes of value of text field while set programmatically
	 */
	private boolean m_userChange = true;

	/**
	 * whether the combo box selection, not the editor text, holds the current value
	 */
	private boolean m_comboCurrent = true;

	/**
	 * mode for no combo box entries
	 */
	private boolean m_singleMode;

}
