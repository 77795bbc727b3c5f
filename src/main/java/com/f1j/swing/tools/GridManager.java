/*
 * Adds components to containers in a GridBagLayout and wires a shared event listener into each one
 * according to its component type. insert sets the grid constraints, adds the component and
 * attaches listeners through addListener; remove and removeAll undo this through removeListener.
 * One constraints object and one layout are reused across every call on an instance. removeAll
 * finds the listener for each child by walking up the parents to the nearest Tab or Dialog, so
 * children must be detached with the same listener they were given.
 */
package com.f1j.swing.tools;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.util.EventListener;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionListener;

/**
 * Helper to create dialogs.
 */
public class GridManager {

	private GridBagLayout gridbag = new GridBagLayout();

	/**
	 * Reused for every insert; each call overwrites all the fields it sets, so no values carry
	 * over from a previous component.
	 */
	private GridBagConstraints gbc = new GridBagConstraints();

	/**
	 * A listener that lacks an interface the component's type needs, such as ActionListener for a
	 * button, fails with ClassCastException in addListener. This happens after the component has
	 * already been added to the container.
	 */
	public void insert(EventListener listener, java.awt.Container container, Component component, int gridx, int gridy, int gridwidth, int gridheight, int weightX, int weightY, int ipadx, int ipady, Insets insets, int fill, int anchor) {
		gbc.gridx = gridx;
		gbc.gridy = gridy;
		gbc.gridwidth = gridwidth;
		gbc.gridheight = gridheight;
		gbc.weightx = weightX;
		gbc.weighty = weightY;
		gbc.ipadx = ipadx;
		gbc.ipady = ipady;
		gbc.insets = insets;
		gbc.fill = fill;
		gbc.anchor = anchor;
		// GridBagLayout stores a copy of the constraints, so the later changes to gbc do not
		// affect this component.
		gridbag.setConstraints(component, gbc);
		// The same layout instance is installed on every container passed in, not only on the
		// first one.
		container.setLayout(gridbag);
		container.add(component);
		// A KeyListener is attached only when addListener recognised the component type. JLabel,
		// TitleFrame and unknown types get no listeners at all.
		if (addListener(listener, component)) {
			if (listener instanceof KeyListener) {
				component.addKeyListener((KeyListener) listener);
			}
		}
	}

	public void remove(EventListener listener, java.awt.Container container, Component component) {
		container.remove(component);
		// The key listener is removed under the same condition that added it in insert.
		if (removeListener(listener, component)) {
			if (listener instanceof KeyListener) {
				component.removeKeyListener((KeyListener) listener);
			}
		}
	}

	/**
	 * Example: gridwidth and gridheight 1, weights 0, no padding, fill NONE. The component keeps
	 * its preferred size and sits at the left of its cell.
	 */
	public void insertWest(EventListener listener, java.awt.Container container, Component component, int gridx, int gridy) {
		//when weightX and weightY are 0 grid is sticked into the corner
		//when weightX and weightY is 1 grid is expanded on whole container
		//so use weight 0 for labels
		insert(listener, container, component, gridx, gridy, 1, 1, 0, 0, 0, 0, new Insets(0, 0, 0, 0), GridBagConstraints.NONE, GridBagConstraints.WEST);
	}

	/**
	 * recursive removal of all child components and their listeners
	 */
	protected void removeAll(java.awt.Container container) {
		int indexComponent = container.getComponentCount();
		// Iterates from the highest index down to 0, so removing a child does not shift the
		// indices that are still to be visited.
		while (indexComponent-- > 0) {
			Component component = container.getComponent(indexComponent);
			if (component != null) {
				// Nested containers are emptied first, so their descendants lose their listeners
				// before the parent is detached.
				if (component instanceof java.awt.Container) {
					removeAll((java.awt.Container) component);
				}
				// The lookup runs before the removal, while the component's parents are still
				// attached.
				remove(getEventListener(component), container, component);
			}
		}
	}

	/**
	 * The first matching branch wins, so the order of these instanceof tests decides which
	 * listeners a component gets. The return value tells insert whether to also add a key
	 * listener.
	 */
	public static boolean addListener(EventListener listener, Component component) {
		if (component instanceof AbstractButton) {
			((AbstractButton) component).addActionListener((ActionListener) listener);
		} else if (component instanceof javax.swing.JTextField) {
			javax.swing.JTextField field = (javax.swing.JTextField) component;
			field.addFocusListener((FocusListener) listener);
			field.getDocument().addDocumentListener((DocumentListener) listener);
		} else if (component instanceof JLabel) {
			return false;
		} else if (component instanceof TitleFrame) {
			return false;
		} else if (component instanceof JComboBox<?>) {
			JComboBox comboBox = (JComboBox) component;
			comboBox.addActionListener((ActionListener) listener);
			// For a combo box with a text editor, the listener also receives focus, document and
			// key events from that editor.
			javax.swing.JTextField textField = Dialog.getJTextField(comboBox);
			if (textField != null) {
				textField.addFocusListener((FocusListener) listener);
				textField.getDocument().addDocumentListener((DocumentListener) listener);
				if (listener instanceof KeyListener) {
					textField.addKeyListener((KeyListener) listener);
				}
			}
		} else if (component instanceof ScrollList) {
			((ScrollList) component).addListSelectionListener((ListSelectionListener) listener);
		} else if (component instanceof ScrollListCheckBox) {
			((ScrollListCheckBox) component).addActionListener((ActionListener) listener);
		} else if (component instanceof ScrollText) {
			ScrollText scrollText = (ScrollText) component;
			scrollText.getTextArea().addFocusListener((FocusListener) listener);
			scrollText.addDocumentListener(listener);
		} else if (component instanceof NumberWheel) {
			((NumberWheel) component).addActionListener((ActionListener) listener);
		} else if (component instanceof Container) {
			((Container) component).addListener(listener);
		} else if (component instanceof JTabbedPane) {
			((JTabbedPane) component).addChangeListener((ChangeListener) listener);
		} else if (component instanceof JSlider) {
			((JSlider) component).addChangeListener((ChangeListener) listener);
		} else if (component instanceof Picker) {
			((Picker) component).addActionListener((ActionListener) listener);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Mirrors addListener branch for branch, so any new component type must be added to both
	 * methods.
	 */
	public static boolean removeListener(EventListener listener, Component component) {
		if (component instanceof AbstractButton) {
			((AbstractButton) component).removeActionListener((ActionListener) listener);
		} else if (component instanceof javax.swing.JTextField) {
			javax.swing.JTextField field = (javax.swing.JTextField) component;
			field.removeFocusListener((FocusListener) listener);
			field.getDocument().removeDocumentListener((DocumentListener) listener);
		} else if (component instanceof JLabel) {
			return false;
		} else if (component instanceof TitleFrame) {
			return false;
		} else if (component instanceof JComboBox) {
			JComboBox comboBox = (JComboBox) component;
			comboBox.removeActionListener((ActionListener) listener);
			javax.swing.JTextField textField = Dialog.getJTextField(comboBox);
			if (textField != null) {
				textField.removeFocusListener((FocusListener) listener);
				textField.getDocument().removeDocumentListener((DocumentListener) listener);
				if (listener instanceof KeyListener) {
					textField.removeKeyListener((KeyListener) listener);
				}
			}
		} else if (component instanceof ScrollList) {
			((ScrollList) component).removeListSelectionListener((ListSelectionListener) listener);
		} else if (component instanceof ScrollListCheckBox) {
			((ScrollListCheckBox) component).removeActionListener((ActionListener) listener);
		} else if (component instanceof ScrollText) {
			ScrollText scrollText = (ScrollText) component;
			scrollText.getTextArea().removeFocusListener((FocusListener) listener);
			scrollText.removeDocumentListener(listener);
		} else if (component instanceof NumberWheel) {
			((NumberWheel) component).removeActionListener((ActionListener) listener);
		} else if (component instanceof Container) {
			((Container) component).removeListener(listener);
		} else if (component instanceof JTabbedPane) {
			((JTabbedPane) component).removeChangeListener((ChangeListener) listener);
		} else if (component instanceof JSlider) {
			((JSlider) component).removeChangeListener((ChangeListener) listener);
		} else if (component instanceof Picker) {
			((Picker) component).removeActionListener((ActionListener) listener);
		} else {
			return false;
		}
		return true;
	}

	protected EventListener getEventListener(Component component) {
		// The walk starts at the component itself, so a Tab or Dialog is its own listener. It
		// returns null when no such ancestor exists.
		while ((component != null) && (!(component instanceof Tab)) && (!(component instanceof Dialog))) {
			component = component.getParent();
		}
		return (EventListener) component;
	}

}
