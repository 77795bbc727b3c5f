package com.f1j.swing.tools;

import com.f1j.stdgui.tools.Resources;
import com.f1j.swing.common.RscImageFactory;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.ListenerList;
import com.f1j.util.RscBase;
import com.f1j.util.StringArray;
import com.f1j.util.StringHelpers;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.Document;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A scroll-pane for properties to be set/changed by user. All items are
 * displayed as a tree, nodes are parsed property-names (<code>name.sub1.sub2</code>).
 * A property can be a simple text, a number-field, a checkbox
 * (<code>JCheckBox</code>), a <code>JComboBox</code>, radio-buttons or a button.
 * <p>
 * Example:<br>
 * <code>Button.Rect.Left</code><br>
 * <code>Button.Rect.Right</code><br>
 * <code>Button.Rect.Top</code><br>
 * <code>Button.Rect.Bottom</code><br>
 * shown as<br>
 * - Button<br>
 * -- Rect<br>
 * ---- Left<br>
 * ---- Right<br>
 * ---- Top<br>
 * ---- Bottom<br>
 * </p>
 * Methods as <code>getItemX()</code> via <code>String name</code> or
 * <code>int row</code> can be used to access items directly.
 */
public class PropertiesPanel extends JScrollPane
    implements ActionListener, FocusListener, DocumentListener, ChangeListener {
    // members
    private final ItemList m_lstItems = new ItemList();
    private final JBook m_jBook;

    /**
     * Create a properties-panel
     * 
     * @param jBook
     * @param strHeadings
     *            {"Property", "Value"}
     */
    public PropertiesPanel(JBook jBook, String[] strHeadings) {
        this(jBook, strHeadings, null, null);
    }

    /**
     * Create a properties-panel.
     * 
     * @param strHeadings    {"Property", "Value"}
     * @param showEditIcons  implementation of showEditIcon(Property, row). To show the edit-icon for cell simply return <code>true</code>, <code>false</code> otherwise.
     */
    public PropertiesPanel(JBook jBook, String[] strHeadings, PropertyIconsToShow showEditIcons) {
        this(jBook, strHeadings, null, showEditIcons);
    }

    /**
     * Create a properties-panel.
     * 
     * @param strHeadings
     *            {"Property", "Value"}
     * @param comparator
     *            if given a {@link SortingTreeNode} is used to keep properties sorted
     * @param iconsToShow
     *            decides which edit-icons are shown, may be null
     */
    public PropertiesPanel(JBook jBook, String[] strHeadings, Comparator comparator, PropertyIconsToShow iconsToShow) {
        // The Tree becomes the viewport's view, and getTree relies on that cast. Without a
        // caller's icon chooser, a default one that never shows an edit icon is used.
        super(
            new Tree(
                new TreeModel(strHeadings, comparator),
                jBook.getBook().getGroup(),
                iconsToShow != null ? iconsToShow : new PropertyIconsToShow() {
                    public void setPropertiesPanel(PropertiesPanel panel) {
                        //
                    }

                    public boolean showEditIcon(String strProperty, int row) {
                        return false;
                    }
                }));
        m_jBook = jBook;
        // Only a caller-supplied chooser is told its panel.
        if (iconsToShow != null) {
            iconsToShow.setPropertiesPanel(this);
        }
    }

    /**
     * @param rowCount
     */
    public void setVisibleRowCount(int rowCount) {
        getTree().setVisibleRowCount(rowCount);
    }

    private Tree getTree() {
        // Fails if the viewport's view is replaced by anything but the Tree.
        return (Tree) getViewport().getView();
    }

    /**
     * @return the {@link TreeModel}
     */
    public TreeModel getTreeModel() {
        return (TreeModel) getTree().getTreeTableModel();
    }

    /**
     * @return the number of properties
     */
    public int getPropertyCount() {
        return m_lstItems.getItemCount();
    }

    /**
     * get the text of the value-column at given row
     * 
     * @param row
     * @return String
     */
    public String getValueAt(int row) {
        // Column 1 is the first value column. Nodes without a property show "".
        Object value = getTree().getValueAt(row, 1);
        return value == null ? null : value.toString();
    }

    /**
     * Builds an array of TableCellEditor from given JComponents.
     * 
     * @param components JComponents
     * @param edts TableCellEditor
     * @return TableCellEditor
     */
    private static TableCellEditor[] getTableCellEditors(JComponent[] components, TableCellEditor[] edts) {
        // When edts is given, only its null slots are filled and the loop runs over edts.length,
        // so edts must not be longer than components. A component of any other type, or beyond
        // edts.length, keeps a null editor and Tree.getCellEditor falls back to the default one.
        if (edts == null)
            edts = new TableCellEditor[components.length];
        for (int x = 0; x < edts.length; x++)
            if (edts[x] == null)
                if (components[x] instanceof JCheckBox)
                    edts[x] = new DefaultCellEditor((JCheckBox) components[x]);
                else if (components[x] instanceof JComboBox)
                    edts[x] = new DefaultCellEditor((JComboBox) components[x]);
                else if (components[x] instanceof JTextField)
                    edts[x] = new DefaultCellEditor((JTextField) components[x]);
                else if (components[x] instanceof EPropertyEditorType.RadioButtons)
                    edts[x] = new RadioButtonsCellEditor((EPropertyEditorType.RadioButtons) components[x]);
                else if (components[x] instanceof JButton)
                    edts[x] = new ButtonCellEditor((JButton) components[x]);
        return edts;
    }

    /**
     * Add action-listeners or change-listeners to given components.
     * 
     * @param components
     *            to add listeners to
     */
    private void addListeners(JComponent[] components) {
        // Radio buttons get an action listener directly. Every other component is handed to
        // GridManager.
        for (int x = 0; x < components.length; x++)
            if (components[x] instanceof EPropertyEditorType.RadioButtons)
                ((EPropertyEditorType.RadioButtons) components[x]).addActionListener(this);
            else
                GridManager.addListener(this, components[x]);
    }

    /**
     * Must mirror addListeners type by type, or clear leaves listeners attached.
     */
    private void removeListeners(JComponent[] components) {
        for (int x = 0; x < components.length; x++)
            if (components[x] instanceof EPropertyEditorType.RadioButtons)
                ((EPropertyEditorType.RadioButtons) components[x]).removeActionListener(this);
            else
                GridManager.removeListener(this, components[x]);
    }

    /**
     * @return whether properties containing dots are split or expanded
     */
    public boolean getExpandDottedNames() {
        return m_lstItems.getExpandDottedNames();
    }

    /**
     * If set properties names containing dots are split and expanded, eg:
     * <code>"x.left"</code> or <code>"x.top"</code> are shown as nodes:<br>
     * - x <br>
     * -- left <br>
     * -- top
     */
    public void setExpandDottedNames(boolean bExpand) {
        m_lstItems.setExpandDottedNames(bExpand);
    }

    /**
     * Add a property.
     * 
     * @param strNode
     *            the properties name, may contain dots, eg x.left
     * @param components
     *            the editor components of the property
     * @param edts
     *            table cell editors for each component
     * @param bExpand
     *            whether to expand nodes created
     * @return int the index of the added item.
     */
    public int addProperty(String strNode, JComponent[] components, TableCellEditor[] edts, boolean bExpand) {
        // addToTree runs first, so the editors it fills in are the ones stored with the item. The
        // returned index is the position in m_lstItems, not a tree row.
        return m_lstItems.addItem(strNode, components, addToTree(getNodeStrs(strNode, getExpandDottedNames()), components, edts, bExpand));
    }

    /**
     * Add a property with node-string as an array of nodes. A property-name
     * consisting of "A.Bc" e.g. can be specified as <br>
     * &lt;String[]&gt;{"A", "Bc" } <br>
     * this will create 2 nodes A and Bc and a value associated with Bc.
     * 
     * @param nodes
     *            the nodes of the property
     * @param components
     *            the editor components of the property
     * @param edts
     *            table cell editors for each component
     * @param strValueNode
     *            name of property to associate with components
     * @param bExpand
     *            whether to expand nodes created
     * @return int the index of the added item.
     */
    public int addProperty(String[] nodes, JComponent[] components, TableCellEditor[] edts, String strValueNode, boolean bExpand) {
        return m_lstItems.addItem(nodes, components, addToTree(nodes, components, edts, bExpand), strValueNode);
    }
    /**
     * record expansions of the tree so they are restored after changes of the tree-structure,
     * until releaseExpansionState is called.
     */
    public void lockExpansionState() {
        getTree().lockExpansionState();
    }
    /**
     * stop recording expanded nodes.
     */
    public void releaseExpansionState() {
        getTree().releaseExpansionState();
    }

    /**
     * Add nodes to the tree, the TreeModel lookup for duplicate nodes and create
     * the properties.
     * 
     * @param nodes
     * @param components
     * @param edts
     * @param bExpand
     * @return edts
     */
    private TableCellEditor[] addToTree(String[] nodes, JComponent[] components, TableCellEditor[] edts, boolean bExpand) {
        edts = getTableCellEditors(components, edts);
        // With an empty nodes array no tree node is made and null comes back, so bExpand must be
        // false. A TreePath built from a null array throws IllegalArgumentException. The item and
        // its listeners are still recorded.
        DefaultMutableTreeNode[] n = getTreeModel().addProperty(nodes, components, edts);
        if (bExpand)
            getTree().expandPath(new TreePath(n));
        // Listeners are attached only after the node is in the tree, so any event they report can
        // be resolved to its nodes by fireModifiedEvent.
        addListeners(components);
        return edts;
    }

    /**
     * remove all properties and nodes from the list
     */
    public void clear() {
        // Listeners are detached before m_lstItems is cleared, because the components are reached
        // only through the items. Only components recorded in items are detached.
        for (int x = m_lstItems.size() - 1; x >= 0; x--)
            removeListeners(m_lstItems.getItem(x).m_components);
        // Fires a structure change, so a locked expansion state is restored on the emptied tree.
        getTreeModel().clear();
        m_lstItems.clear();
    }

    /**
     * return the node strings, i.e. node-string "A.Bc" will return {"A", "Bc"},
     * node-string "A" will return {"A"} also even if bExpand==true.
     */
    private static String[] getNodeStrs(String strNode, boolean bExpand) {
        // "A.Bc" gives {"A","Bc"}, "A..B" gives {"A","","B"} and ".A" gives {"","A"}. A trailing
        // dot is dropped, so "A." gives {"A"}. An empty name gives an empty array.
        if (!bExpand) {
            String[] s = new String[1];
            s[0] = strNode;
            return s;
        } else {
            StringArray n = new StringArray();
            while (strNode.length() > 0) {
                int i = strNode.indexOf('.');
                if (i < 0) {
                    n.add(strNode);
                    strNode = "";
                } else {
                    n.add(strNode.substring(0, i));
                    strNode = strNode.substring(i + 1);
                }
            }
            return n.getArray();
        }
    }

    /**
     * Add a property with the given name. If a dot (.) is contained in the name
     * it will be separated into nodes with given JComponent at the last
     * element.
     * 
     * @param strNode
     * @param c
     * @param bExpand
     * @return int
     */
    private int addProperty(String strNode, JComponent c, boolean bExpand) {
        JComponent[] components = new JComponent[1];
        components[0] = c;
        return addProperty(strNode, components, null, bExpand);
    }

    /**
     * Add a property with the given nodes, putting the JComponent into the
     * value of the last node.
     * 
     * @param nodes
     * @param c
     * @param strValueNode
     * @param bExpand
     * @return int
     */
    private int addProperty(String[] nodes, JComponent c, String strValueNode, boolean bExpand) {
        JComponent[] components = new JComponent[1];
        components[0] = c;
        return addProperty(nodes, components, null, strValueNode, bExpand);
    }

    /**
     * create TRUE or FALSE from given item
     * 
     * @param str
     * @return TRUE or FALSE
     */
    private static boolean getBoolean(String str) {
        // Only "true" (any case) or a nonzero number counts as true. "2" is true, "0.0" is false,
        // "yes" is false. " 1" fails Integer.parseInt but passes Double.parseDouble, which trims
        // spaces, so it is true. "NaN" parses to NaN, which is not equal to 0.0, so it is true.
        if (str == null)
            return false;
        if (str.equalsIgnoreCase("true"))
            return true;
        try {
            return Integer.parseInt(str) != 0;
        } catch (NumberFormatException e) {
            //ignore
        }
        try {
            return Double.parseDouble(str) != 0.0;
        } catch (NumberFormatException e) {
            // ignore
        }
        return false;
    }

    /**
     * Add a property with an editor of given {@link EPropertyEditorType}.
     * 
     * @param strProperty
     *            the property, e.g. "Frame.Rect"
     * @param enumType
     *            the type of editor to create
     * @param strValue
     *            the initial value or null
     * @param s
     *            choices for the editor
     * @return index of property
     */
    public int addItem(String strProperty, EPropertyEditorType enumType, String strValue, String[] s) {
        return addProperty(strProperty, enumType.getEditorComponent(m_jBook, strValue, s), false);
    }

    /**
     * Add a property with an editor of given {@link EPropertyEditorType}.
     * 
     * @param strProperty the property, e.g. "Frame.Rect"
     * @param enumType the type of editor to create
     * @param strValue the initial value or null
     * @param s choices for the editor
     * @param bExpand expand the parent
     * @return index of property
     * 
     */
    public int addItem(String strProperty, EPropertyEditorType enumType, String strValue, String[] s, boolean bExpand) {
        return addProperty(strProperty, enumType.getEditorComponent(m_jBook, strValue, s),
            bExpand);
    }

    /**
     * Add a property from a JComponent.
     * @param strNode the nodes of the property
     * @param c a JComponent
     * @param bExpand expand the parent
     * @return index of property
     * 
     */
    public int addItem(String[] strNode, JComponent c, boolean bExpand) {
        return addProperty(strNode, c, null, bExpand);
    }

    /**
     * Add a property with an editor of given {@link EPropertyEditorType}.
     * 
     * @param nodes the nodes of the property
     * @param enumType the type of editor to create
     * @param strValue the initial value or null, also used as name of node to associate with the component
     * @param s choices for the editor
     * @return index of property
     */
    public int addItem(String[] nodes, EPropertyEditorType enumType, String strValue, String[] s) {
        // strValue serves both as the initial value and as the value node name.
        return addProperty(
            nodes,
            enumType.getEditorComponent(m_jBook, strValue,
                s),
            strValue,
            false);
    }

    /**
     * Add a property with an editor of given {@link EPropertyEditorType}.
     * 
     * @param nodes the nodes of the property
     * @param enumType the type of editor to create
     * @param strValue the initial value or null
     * @param strValueNode name of node to associate with components
     * @param s choices for the editor
     * @param bExpand expand parent
     * @return index of property
     */
    public int addItem(String[] nodes, EPropertyEditorType enumType, String strValue, String strValueNode,
        String[] s, boolean bExpand) {
        return addProperty(
            nodes,
            enumType.getEditorComponent(m_jBook, strValue,
                s),
            strValueNode,
            bExpand);
    }

    public Item findItem(String[] nodes) {
        return m_lstItems.getItem(nodes);
    }

    private JComponent getCtrl(String node, int offs) {
        // The property must exist and offs must be below its component count, otherwise this
        // throws.
        return m_lstItems.getItem(node).m_components[offs];
    }

    public JComponent getCtrl(String node) {
        return getCtrl(node, 0);
    }

    private JComponent getCtrl(String[] nodes, int offs) {
        return m_lstItems.getItem(nodes).m_components[offs];
    }

    private JComponent getCtrl(String[] nodes) {
        return getCtrl(nodes, 0);
    }

    private JComponent getCtrl(int index, int offs) {
        return m_lstItems.getItem(index).m_components[offs];
    }

    public JComponent getCtrl(int index) {
        return getCtrl(index, 0);
    }

    /**
     * @param node property to retrieve text from
     * @param offs offset for properties in a group, e.g. Frame.Rect{0-3}
     * @return value (text or combo-box) or null
     */
    public String getItemText(String node, int offs) {
        return getText(getCtrl(node, offs));
    }

    /**
     * @param node property to retrieve text from
     * @return value (text or combo-box) or null
     */
    public String getItemText(String node) {
        return getText(getCtrl(node));
    }

    public String getItemText(String[] nodes, int offs) {
        return getText(getCtrl(nodes, offs));
    }

    public String getItemText(String[] nodes) {
        return getText(getCtrl(nodes));
    }

    public String getItemText(int index) {
        return getText(getCtrl(index));
    }

    public String getItemText(int index, int offs) {
        return getText(getCtrl(index, offs));
    }

    private static String getText(JComponent c) {
        if (c != null) {
            // A check box reads as "1" or "0". A combo box's selected item must be a String. Other
            // component types, such as a JButton, give null.
            if (c instanceof JTextField)
                return ((JTextField) c).getText();
            else if (c instanceof JComboBox)
                return (String) ((JComboBox) c).getSelectedItem();
            else if (c instanceof JCheckBox)
                return ((JCheckBox) c).isSelected() ? "1" : "0";
            else if (c instanceof EPropertyEditorType.RadioButtons)
                return ((EPropertyEditorType.RadioButtons) c).getSelectedItem();
        }
        return null;
    }

    /**
     * set text of JComponent (text-field, combo box, check box or radio buttons)
     * 
     * @param c
     * @param s
     */
    public static void setText(JComponent c, String s) {
        if (c != null) {
            // A check box accepts any text getBoolean understands. Unknown component types,
            // including JButton, ignore the value.
            if (c instanceof JTextField)
                ((JTextField) c).setText(s);
            else if (c instanceof JComboBox)
                ((JComboBox) c).setSelectedItem(s);
            else if (c instanceof JCheckBox)
                ((JCheckBox) c).setSelected(getBoolean(s));
            else if (c instanceof EPropertyEditorType.RadioButtons)
                ((EPropertyEditorType.RadioButtons) c).setSelectedItem(s);
        }
    }

    /**
     * @param node property to retrieve boolean from
     * @param offs offset for properties in a group, e.g. Frame.Rect{0-3}
     * @return boolean or <code>false</code>
     */
    public boolean getItemBoolean(String node, int offs) {
        return getBoolean(getCtrl(node, offs));
    }

    /**
     * @param node property to retrieve boolean from
     * @return boolean or <code>false</code>
     */
    public boolean getItemBoolean(String node) {
        return getBoolean(getCtrl(node));
    }

    public boolean getItemBoolean(String[] nodes, int offs) {
        return getBoolean(getCtrl(nodes, offs));
    }

    public boolean getItemBoolean(String[] nodes) {
        return getBoolean(getCtrl(nodes));
    }

    public boolean getItemBoolean(int index) {
        return getBoolean(getCtrl(index));
    }

    public boolean getItemBoolean(int index, int offs) {
        return getBoolean(getCtrl(index, offs));
    }

    /**
     * A check box is read directly. Other components go through their text, so a combo box showing
     * "1" is true. Null and unknown types give false.
     */
    private static boolean getBoolean(JComponent c) {
        if (c != null) {
            if (c instanceof JCheckBox)
                return ((JCheckBox) c).isSelected();
            return getBoolean(getText(c));
        }
        return false;
    }

    /**
     * @param node property to retrieve int from
     * @param offs offset for properties in a group, e.g. Frame.Rect{0-3}
     * @return an int or Integer.MIN_VALUE if not set
     */
    public int getItemInt(String node, int offs) throws DialogDataException {
        return getInt(getCtrl(node, offs));
    }

    /**
     * @param node property to retrieve int from
     * @return an int or Integer.MIN_VALUE if not set
     */
    public int getItemInt(String node) throws DialogDataException {
        return getInt(getCtrl(node));
    }

    public int getItemInt(String[] nodes, int offs) throws DialogDataException {
        return getInt(getCtrl(nodes, offs));
    }

    public int getItemInt(String[] nodes) throws DialogDataException {
        return getInt(getCtrl(nodes));
    }

    public int getItemInt(int index, int offs) throws DialogDataException {
        return getInt(getCtrl(index, offs));
    }

    public int getItemInt(int index) throws DialogDataException {
        return getInt(getCtrl(index));
    }

    /**
     * NumberTextField, check box, combo box and radio buttons are tested before the generic text
     * path, so combo boxes and radio buttons yield their selected index, not their text. A plain
     * text field must hold an integer literal: "12" gives 12, while "12.0" throws.
     */
    private int getInt(JComponent c) throws DialogDataException {
        if (c != null) {
            if (c instanceof NumberTextField)
                return ((NumberTextField) c).getInt();
            else if (c instanceof JCheckBox)
                return ((JCheckBox) c).isSelected() ? 1 : 0;
            else if (c instanceof JComboBox)
                return ((JComboBox) c).getSelectedIndex();
            else if (c instanceof EPropertyEditorType.RadioButtons)
                return ((EPropertyEditorType.RadioButtons) c).getSelectedIndex();
            String s = getText(c);
            if (s != null) {
                try {
                    return Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
            // Reached for unparsable text and for components without text, such as a JButton.
            throw new DialogDataException(this, Resources.class, 1073741864);
        } else
            return Integer.MIN_VALUE;
    }

    /**
     * @param node property to retrieve double from
     * @param offs offset for properties in a group, e.g. Frame.Rect{0-3}
     * @return a double or Double.NaN if not set
     */
    public double getItemDouble(String node, int offs) throws DialogDataException {
        return getDouble(getCtrl(node, offs));
    }

    /**
     * @param node property to retrieve double from
     * @return a double or Double.NaN if not set
     */
    public double getItemDouble(String node) throws DialogDataException {
        return getDouble(getCtrl(node));
    }

    public double getItemDouble(String[] nodes, int offs) throws DialogDataException {
        return getDouble(getCtrl(nodes, offs));
    }

    public double getItemDouble(String[] nodes) throws DialogDataException {
        return getDouble(getCtrl(nodes));
    }

    public double getItemDouble(int index, int offs) throws DialogDataException {
        return getDouble(getCtrl(index, offs));
    }

    public double getItemDouble(int index) throws DialogDataException {
        return getDouble(getCtrl(index));
    }

    /**
     * Same order as getInt. Combo boxes and radio buttons give their selected index as a double,
     * and plain text goes through Double.parseDouble, so "1e3" gives 1000.0.
     */
    private double getDouble(JComponent c) throws DialogDataException {
        if (c != null) {
            if (c instanceof NumberTextField)
                return ((NumberTextField) c).getDouble();
            else if (c instanceof JCheckBox)
                return ((JCheckBox) c).isSelected() ? 1.0 : 0.0;
            else if (c instanceof JComboBox)
                return ((JComboBox) c).getSelectedIndex();
            else if (c instanceof EPropertyEditorType.RadioButtons)
                return ((EPropertyEditorType.RadioButtons) c).getSelectedIndex();
            String s = getText(c);
            if (s != null) {
                try {
                    return Double.parseDouble(s);
                } catch (NumberFormatException e) {
                    //ignore
                }
            }
            throw new DialogDataException(this, Resources.class, 1073741864);
        } else
            return Double.NaN;
    }

    /**
     * Decides for which properties an edit-icon is shown.
     */
    public static interface PropertyIconsToShow {
        /**
         * @return whether to show the edit-icon for given property and row
         */
        public boolean showEditIcon(String strProperty, int row);

        /**
         * @param panel the panel the showEditIcon refers to
         */
        public void setPropertiesPanel(PropertiesPanel panel);
    }

    // members for handling modification
    private boolean m_bModified = false;

    /**
     * Say if a property was changed, i.e. an action-, document- or
     * change-event of an editor occurred
     * 
     * @return boolean
     */
    public boolean isModified() {
        return m_bModified;
    }

    /**
     * Manually set true or false. Setting true notifies the modified-listeners.
     * 
     * @param bModified
     */
    public void setModified(boolean bModified) {
        setModified(bModified, null);
    }

    /**
     * internal method for notifying listeners if event occurs
     * 
     * @param bModified
     * @param src
     *            the event having caused the change
     */
    private void setModified(boolean bModified, Object src) {
        // Clearing never notifies. Setting true notifies every time, even when already modified,
        // so listeners see each keystroke.
        m_bModified = bModified;
        if (bModified)
            fireModifiedEvent(src);
    }

    /*
     * -----------------------------------------------------------------------------------------
     */
    /* Listener Handling                                      */
    /*
     * -----------------------------------------------------------------------------------------
     */

    // event handler for handling focus
    public void focusGained(FocusEvent e) {//
    }

    public void focusLost(FocusEvent e) {//
    }

    /**
     * Any action from a registered component, including radio buttons and buttons, marks the panel
     * modified.
     */
    public void actionPerformed(ActionEvent e) {
        setModified(true, e);
    }

    // event handler for altering in text-field
    public void changedUpdate(DocumentEvent e) {
        setModified(true, e);
    }

    // called by documentListener
    public void insertUpdate(DocumentEvent e) {
        setModified(true, e);
    }

    // called by documentListener
    public void removeUpdate(DocumentEvent e) {
        setModified(true, e);
    }

    // called by change-listeners
    public void stateChanged(ChangeEvent e) {
        setModified(true, e);
    }

    /**
     * A TreeTable to show the properties (nodes) and their cell-editor and
     * cell-renderer.
     */
    private static class Tree extends TreeTable implements TreeTable.OffsetCalculator, TreeModelListener {
        /**
         * Create a tree-table
         * 
         * @param tm
         */
        private Tree(TreeModel tm, Group grpColors, PropertyIconsToShow iconsToShow) {
            // The renderer needs the table for getCellRect. Its back reference is only set after
            // super returns, so no tree row can be painted before the next two lines run.
            super(tm, new Renderer(grpColors, iconsToShow), false);
            // set callback
            setOffsetCalculator(this);
            ((Renderer) getTree().getCellRenderer()).setTreeTable(this);
            setRowHeight(0); // defaults
        }
        
        private TreeExpansionState m_treeExpansionState = null;
                
        /**
         * record expansions of the tree so they are restored after changes of the tree-structure,
         * until releaseExpansionState is called.
         */
        public void lockExpansionState() {
            // The expansion state captured here is restored after each structure change until it
            // is released.
            m_treeExpansionState = new TreeExpansionState(getTree());
        }
        /**
         * stop recording expanded nodes.
         */
        public void releaseExpansionState() {
            m_treeExpansionState = null;
        }

        /**
         * expand all from root to path, if an intermediate node is set to collapsed it is set expanded
         * @param path
         */
        public void expandPath(TreePath path) {
            // A leaf cannot be expanded, so its parent is expanded instead, which makes the leaf
            // visible. The path is also recorded so that a locked expansion state re-expands it
            // after later structure changes.
            path = stripLeaf(path);
            if (m_treeExpansionState != null) {
                m_treeExpansionState.addPath(path);
            }
            getTree().expandPath(path);
        }
        /**
         * strip leaf if it is one
         * @param path
         * @return stripped path
         */
        private static TreePath stripLeaf(TreePath path) {
            // If the last component is a childless root, the parent path is null.
            return ((TreeNode) path.getLastPathComponent()).isLeaf() ? path.getParentPath() : path;
        }

        /**
         * @param row
         * @param column
         * @return TableCellEditor
         */
        public TableCellEditor getCellEditor(int row, int column) {
            // Only column 1 asks the node for an editor. Further value columns use the default
            // editor, although the renderer serves them from the node.
            TableCellEditor edt = null;
            if (column == 1) {
                edt = ((TreeModel) getTreeTableModel()).getCellEditor(nodeForRow(row), column);
            }
            return edt == null ? super.getCellEditor(row, column) : edt;
        }

        /**
         * adapt height of row for displaying components
         * 
         * @param row
         * @param column
         * @return TableCellRenderer
         */
        public TableCellRenderer getCellRenderer(int row, int column) {
            // Row heights are fixed lazily while painting. A row is resized only when its height
            // differs from the preferred one, so after the first pass no further update is
            // triggered.
            TableCellRenderer tcr = null;
            int nRowHeight = getPreferredRowHeight(row);
            if (getRowHeight(row) != nRowHeight) {
                setRowHeight(row, getPreferredRowHeight(row));
                updateTree();
            }
            if (column >= 1) {
                tcr = ((TreeModel) getTreeTableModel()).getCellRenderer(nodeForRow(row));
            }
            return tcr == null ? super.getCellRenderer(row, column) : tcr;
        }

        /**
         * @param row
         * @return the preferred row height
         */
        int getPreferredRowHeight(int row) {
            // Nodes without a PropertyNode, and properties whose components are smaller, get at
            // least 16 pixels.
            int h = 0;
            Object nd = nodeForRow(row);
            if (nd instanceof DefaultMutableTreeNode) {
                Object node = ((DefaultMutableTreeNode) nd).getUserObject();
                if (node instanceof PropertyNode)
                    h = ((PropertyNode) node).getHeight();
            }
            return h > 16 ? h : 16;
        }

        // sum of the preferred heights of all rows above rowIndex
        public int getOffset(int rowIndex) {
            // The offset uses preferred heights, not the current ones. With rows of 16, 24 and 16,
            // getOffset(3) is 56 and getOffset(0) is 0. Each call costs one height lookup per row
            // above.
            int h = 0;
            while (--rowIndex >= 0)
                h += getPreferredRowHeight(rowIndex);
            return h;
        }

        // ignore changed to model, we don't check row-height here
        /**
         * @param e
         */
        public void treeNodesChanged(TreeModelEvent e) {
            //
        }

        // ignore changed to model, we don't check row-height here
        /**
         * @param e
         */
        public void treeNodesInserted(TreeModelEvent e) {
            //
        }

        // ignore changed to model, we don't check row-height here
        /**
         * @param e
         */
        public void treeNodesRemoved(TreeModelEvent e) {
            //
        }

        // update rows as tree-structure has changed
        /**
         * @param ex
         */
        public void treeStructureChanged(TreeModelEvent ex) {
            // the expansion state is not kept automatically and has to be restored after adding
            if (m_treeExpansionState != null) {
                // Restores only while locked. Without the lock, adding nodes may collapse expanded
                // paths.
                m_treeExpansionState.restore();
            }
        }
    }

    /**
     * A tree-model to be used with {@link Tree} and a properties panel
     */
    public static class TreeModel extends AbstractTreeTableModel implements TreeTableModel {
        private final String[] m_strHeadings;

        public TreeModel(String[] strHeadings) {
            this(strHeadings, null);
        }

        /**
         * Create a model of a TreeTable having a 1st column of names (the tree
         * nodes) and a 2nd column of associated values.
         * 
         * @param strHeadings
         *            column-headings
         * @param comparator
         *            if given {@link SortingTreeNode} is used to keep properties
         *            sorted
         */
        public TreeModel(String[] strHeadings, Comparator comparator) {
            // The root's name is never part of a node path, because getNodes skips the root.
            super(comparator == null ? new DefaultMutableTreeNode("ROOT")
                : new SortingTreeNode("ROOT", comparator));
            m_strHeadings = strHeadings;
        }

        /**
         * @param node
         * @return TableCellRenderer
         */
        private TableCellRenderer getCellRenderer(Object node) {
            Object nodeObj = getUserObject(node);
            return nodeObj instanceof PropertyNode ? (PropertyNode) nodeObj : null;
        }

        /**
         * @param node
         * @return TableCellEditor
         */
        private TableCellEditor getCellEditor(Object node, int column) {
            Object nodeObj = getUserObject(node);
            // Table column 1 maps to component 0. Every property node therefore needs at least as
            // many components as there are value columns, that is headings minus one.
            return nodeObj instanceof PropertyNode ? ((PropertyNode) nodeObj).getCellEditor(column - 1) : null;
        }

        private Object getUserObject(Object node) {
            return ((DefaultMutableTreeNode) node).getUserObject();
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.f1j.swing.tools.AbstractTreeTableModel#getValueAt(java.lang.Object,
         *      int)
         */
        @Override
        public Object getValueAt(Object node, int column) {
            if (column == 0)
                return node.toString();
            else {
                PropertyNode pn = getPropertyNode((DefaultMutableTreeNode) node);
                // Column 1 reads component 0.
                return pn == null ? "" : PropertiesPanel.getText(pn.getComponent(column - 1));
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.f1j.swing.tools.AbstractTreeTableModel#setValueAt(java.lang.Object,
         *      java.lang.Object, int)
         */
        @Override
        public void setValueAt(Object aValue, Object node, int column) {
            if (column == 0)
                super.setValueAt(aValue, node, column);
            else {
                PropertyNode pn = getPropertyNode((DefaultMutableTreeNode) node);
                if (pn == null)
                    super.setValueAt(aValue, node, column);
                else
                    PropertiesPanel.setText(pn.getComponent(column - 1), aValue.toString());
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.f1j.swing.tools.AbstractTreeTableModel#getColumnCount()
         */
        public int getColumnCount() {
            return m_strHeadings.length;
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.tree.TreeModel#getChildCount(java.lang.Object)
         */
        public int getChildCount(Object node) {
            return ((DefaultMutableTreeNode) node).getChildCount();
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.tree.TreeModel#getChild(java.lang.Object, int)
         */
        public Object getChild(Object node, int index) {
            return ((DefaultMutableTreeNode) node).getChildAt(index);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.f1j.swing.tools.AbstractTreeTableModel#getColumnName(int)
         */
        public String getColumnName(int column) {
            return m_strHeadings[column];
        }

        /**
         * Get the string-value of the <code>DefaultMutableTreeNode's</code>
         * <code>UserObject</code>. This either is a string, or it is a node
         * <code>PropertyNode</code> with the property-name to be shown
         * 
         * @param node
         * @return the name of the node
         */
        private String getString(Object node) {
            Object userObject = getUserObject(node);
            // A leaf is matched by its property name, a folder by its String user object.
            return (userObject instanceof PropertyNode ? userObject.toString() : (String) userObject);
        }

        /*
         * find the child of parent named strNode
         */
        private DefaultMutableTreeNode find(DefaultMutableTreeNode parent, String strNode) {
            if (parent != null)
            {
                // Searching backwards means that when siblings share a name, the most recently
                // added one wins. Folder names and property names are compared alike.
                int i = parent.getChildCount() - 1; // search back-wards
                for (; i >= 0; i--) {
                    DefaultMutableTreeNode n = (DefaultMutableTreeNode) parent.getChildAt(i);
                    if (strNode.equals(getString(n)))
                        return n;
                }
            }
            return null;
        }

        /**
         * @return <code>DefaultMutableTreeNode</code>
         */
        private DefaultMutableTreeNode getRootNode() {
            return (DefaultMutableTreeNode) getRoot();
        }

        /**
         * get a path to node going to root
         * 
         * @param node
         * @return <code>DefaultMutableTreeNode[]</code>
         */
        private DefaultMutableTreeNode[] getPathToRoot(DefaultMutableTreeNode node) {
            // First the depth is counted, then the array is filled from the end. For root, A, Bc,
            // i is 3 and the result is [root, A, Bc].
            int i = 1;
            DefaultMutableTreeNode nd = node;
            while (nd.getParent() != null) {
                nd = (DefaultMutableTreeNode) nd.getParent();
                i++;
            }

            DefaultMutableTreeNode[] nodes = new DefaultMutableTreeNode[i];
            nd = node;
            for (i = 0; i < nodes.length; i++) {
                nodes[nodes.length - 1 - i] = nd;
                nd = (DefaultMutableTreeNode) nd.getParent();
            }
            return nodes;
        }

        /**
         * if node does not exists add it
         * 
         * @param components
         * @param edt
         * @return DefaultMutableTreeNode[]
         */
        private DefaultMutableTreeNode[] addProperty(String[] nodes, JComponent[] components, TableCellEditor[] edt) {
            DefaultMutableTreeNode node = getRootNode();
            DefaultMutableTreeNode n = null;
            for (int j = 0; j < nodes.length; j++) {
                // Names are matched only among direct children. If the last name already exists,
                // the existing node is reused and no new PropertyNode is created, so the
                // components of this call never reach the tree. If an intermediate name matches an
                // existing property leaf, the new nodes are added beneath that leaf.
                n = find(node, nodes[j]);
                if (n == null) {
                    // add user-object and add to tree
                    if (j == nodes.length - 1)
                        n = new DefaultMutableTreeNode(new PropertyNode(nodes[j], components, edt));
                    else
                        n = new DefaultMutableTreeNode(nodes[j]);
                    // A new node starts as a non-container and its parent is switched to allow
                    // children, so leaf status follows the actual children.
                    n.setAllowsChildren(false);
                    node.setAllowsChildren(true);
                    node.add(n);
                    // One structure event is fired per created node, from the parent's path. While
                    // the expansion state is locked, each event triggers a restore.
                    fireTreeStructureChanged(this, getPathToRoot(node),
                        null, null);
                }
                node = n;
            }
            return n != null ? getPathToRoot(n) : null;
        }

        /**
         * clear all nodes from the model
         */
        private void clear() {
            getRootNode().removeAllChildren();
            fireTreeStructureChanged(this, getPathToRoot(getRootNode()), null, null);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.f1j.swing.tools.AbstractTreeTableModel#isCellEditable(java.lang.Object,
         *      int)
         */
        public boolean isCellEditable(Object node, int column) {
            // In value columns only property nodes are editable.
            if (column == 0)
                return true;
            Object nodeObj = getUserObject(node);
            return nodeObj instanceof PropertyNode;
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.table.TableModel#getColumnClass(int)
         */
        public Class getColumnClass(int columnIndex) {
            return columnIndex == 0 ? TreeTableModel.class : String.class;
        }

        // get nodes to a JComponent (text-field or combo-box), return node
        // names below root or null
        private String[] getNodes(DefaultMutableTreeNode s, JComponent c) {
            // Depth-first search that returns the first property holding c. The root is skipped
            // and names come from toString, so the result is property names from the top level
            // down to the leaf.
            for (int i = 0; i < s.getChildCount(); i++) {
                DefaultMutableTreeNode node = getChildNode(s, i);
                PropertyNode n = getPropertyNode(node);
                if (n == null) {
                    String[] strPath = getNodes(node, c);
                    if (strPath != null)
                        return strPath;
                } else if (n.find(c) >= 0) {
                    TreeNode[] path = node.getPath();
                    int first = path[0] == getRoot() ? 1 : 0; // skip root
                    String[] strPath = new String[path.length - first];
                    for (int idx = first; idx < path.length; idx++)
                        strPath[idx - first] = path[idx].toString();
                    return strPath;
                }
            }
            return null;
        }

        // cache of the last lookup
        private JComponent m_cmpLast = null;
        private String[] m_nodesLast = null;

        /**
         * Get the node-names of a particular control. E.g. for the properties <br>
         * <code>
         * JItem.Bounding.Left=60
         * JItem.Bounding.Top=60
         * JItem.Bounding.Right=184
         * JItem.Bounding.Bottom=85
         * </code> each related to a JTextField.
         * 
         * @param c
         *            JComponent, a JTextField
         * @return <code>{ "JItem", "Bounding", "Top" }</code> or null
         */
        private String[] getNodes(JComponent c) {
            if (c == null)
                return null;
            // Identity cache, so repeated events from the same component, for example while
            // typing, skip the tree walk. A null result is cached as well.
            if (m_cmpLast == c)
                return m_nodesLast;
            m_cmpLast = c;
            m_nodesLast = getNodes(getRootNode(), c);
            return m_nodesLast;
        }

        /**
         * get a property-node from a tree's node
         * 
         * @param node
         * @return <code>PropertyNode</code>, null if no property is stored as
         *         <code>UserObject</code>
         */
        private static PropertyNode getPropertyNode(DefaultMutableTreeNode node) {
            Object nodeObj = node.getUserObject();
            return nodeObj instanceof PropertyNode ? (PropertyNode) nodeObj : null;
        }

        /**
         * get the child i
         * 
         * @return <code>DefaultMutableTreeNode</code>
         */
        private static DefaultMutableTreeNode getChildNode(DefaultMutableTreeNode node, int i) {
            return (DefaultMutableTreeNode) node.getChildAt(i);
        }

        /**
         * get the component associated with a document recursively
         * 
         * @param node node to start from
         * @param doc document to find component for
         * @return the JComponent or null
         */
        private JComponent getComponent(DefaultMutableTreeNode node, Document doc) {
            JComponent c;
            for (int i = 0; i < node.getChildCount(); i++) {
                DefaultMutableTreeNode child = getChildNode(node, i);
                PropertyNode n = getPropertyNode(child);
                c = n != null ? n.getComponent(doc) : null;
                if (c != null) // cut loop if found, as doc is assigned to exactly 1 component it must be unique
                    return c;
                else if ((c = getComponent(child, doc)) != null)
                    return c;
            }
            return null;
        }

        private JComponent m_tfLast = null;

        /**
         * get <code>JComponent</code> for given Document of a
         * JTextField, no matter where it is within the model.
         * 
         * @param doc
         * @return <code>JComponent</code>, a JTextField or null
         */
        private JComponent getComponent(Document doc) {
            // The last matching text field is checked first, since consecutive document events
            // usually come from the same field.
            if (doc == null)
                return null;
            else if (containsDocument(m_tfLast, doc))
                return m_tfLast;
            else {
                m_tfLast = getComponent(getRootNode(), doc);
                return m_tfLast;
            }
        }

    }

    /**
     * Properties, consisting of editor components and their cell-editors
     */
    private static class PropertyNode implements TableCellRenderer {
        // members
        private final String m_strProperty;
        private final JComponent[] m_components;
        // cell-editors and design
        private final TableCellEditor[] m_edts;
        // cache height
        private transient int m_height = -1;

        private PropertyNode(String strProperty, JComponent[] components, TableCellEditor[] edt) {
            m_strProperty = strProperty;
            m_components = components;
            m_edts = edt;
        }

        /**
         * get an indexed component
         * 
         * @param index
         *            of component
         * @return the component
         */
        private JComponent getComponent(int index) {
            return m_components[index];
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#toString()
         */
        public String toString() {
            return m_strProperty;
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
         *      java.lang.Object, boolean, boolean, int, int)
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
            int column) {
            // The live editor component itself is painted, with the table column shifted by one to
            // the component index, as in getCellEditor.
            return m_components[column - 1];
        }

        /**
         * get the height of the control to fix the height of row, cache
         * 
         * @return int
         */
        public int getHeight() {
            // The maximum of the components' preferred heights is cached. Components of 20 and 24
            // pixels give 24. While the result is still 0 or less it is recomputed on every call.
            // An empty component array leaves -1, which getPreferredRowHeight raises to 16.
            if (m_height <= 0)
                for (int x = 0; x < m_components.length; x++)
                    m_height = Math.max(m_height, m_components[x].getPreferredSize().height);
            return m_height;
        }

        /**
         * @param index
         * @return editors[index]
         */
        private TableCellEditor getCellEditor(int index) {
            return m_edts[index];
        }

        /**
         * find the array-position
         * 
         * @param c
         * @return int
         */
        private int find(JComponent c) {
            for (int i = 0; i < m_components.length; i++)
                if (m_components[i] == c)
                    return i;
            return -1;
        }

        /**
         * find component editing given document
         * 
         * @param doc
         * @return JComponent a <code>JTextField</code> or <code>JComboBox</code>
         */
        private JComponent getComponent(Document doc) {
            for (int i = 0; i < m_components.length; i++)
                if (containsDocument(m_components[i], doc))
                    return m_components[i];
            return null;
        }

    }

    /**
     * @return whether <code>c</code> contains <code>doc</code>
     */
    private static boolean containsDocument(JComponent c, Document doc) {
        // A combo box matches only through the text field Dialog.getJTextField returns. When it
        // returns none, the combo box never matches.
        if (c instanceof JTextField)
            return ((JTextField) c).getDocument() == doc;
        else if (c instanceof JComboBox) {
            JTextField tf = Dialog.getJTextField((JComboBox) c);
            if (tf != null)
                return tf.getDocument() == doc;
        }
        return false;
    }

    /**
     * A <code>TreeCellRenderer</code> for displaying the property-names as
     * hints and the property itself as a cell-renderer or cell editor
     */
    private static class Renderer extends DefaultTreeCellRenderer {
        private RscBase m_rscBase = null;
        private Tree m_tree = null;
        private final PropertyIconsToShow m_propertyIconsToShow;

        /**
         * Create a renderer having icons and resources
         * 
         * @param grpColors
         *            group to get resources for
         * @param iconsToShow
         *            decides which edit-icons are shown
         */
        public Renderer(Group grpColors, PropertyIconsToShow iconsToShow) {
            m_rscBase = Resources.lockAndGetResources(grpColors);
            m_propertyIconsToShow = iconsToShow;
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.tree.TreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree,
         *      java.lang.Object, boolean, boolean, boolean, int, boolean)
         */
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
            boolean hasFocus) {
            Rectangle cr;
            // Using the cell rect of column 1 gives the tree cell the same height as its value
            // row. A negative row gets height 0.
            if (row >= 0)
                cr = m_tree.getCellRect(row, 1, true);
            else
                cr = new Rectangle(0, 0);
            return PropertyTreeCell.factory(tree, value, sel, expanded, leaf, row, hasFocus, cr.height, m_rscBase, m_propertyIconsToShow);
        }

        void setTreeTable(Tree tree) {
            m_tree = tree;
        }

    }

    /**
     * A tree cell showing a property-name, with the edit-icon where the
     * <code>PropertyIconsToShow</code> asks for it and no icon otherwise
     */
    private static class PropertyTreeCell extends TreeCell {
        private PropertyTreeCell(int height) {
            super(height);
        }

        /**
         * Creates a fresh cell on every call, like <code>TreeCell.factory</code>.
         */
        static Component factory(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
            boolean hasFocus, int height, RscBase rscBase, PropertyIconsToShow iconsToShow) {
            PropertyTreeCell cell = new PropertyTreeCell(height);
            cell.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            // The row is what the icons-to-show reads the value at; a cell of no row gets no icon.
            cell.setIcon(row >= 0 && iconsToShow.showEditIcon(String.valueOf(value), row)
                ? RscImageFactory.getImageIcon(rscBase, 1073741866) : null);
            return cell;
        }
    }

    /**
     * a cell-editor of radio buttons
     */
    private static class RadioButtonsCellEditor extends AbstractCellEditor implements TableCellEditor {
        final EPropertyEditorType.RadioButtons m_rdbPanel;

        private RadioButtonsCellEditor(EPropertyEditorType.RadioButtons button) {
            m_rdbPanel = button;
        }

        public Object getCellEditorValue() {
            // The editor's value is the selected item's text, which setValueAt writes back with
            // setSelectedItem.
            return m_rdbPanel.getSelectedItem();
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            return m_rdbPanel;
        }
    }

    /**
     * a cell-editor of a button
     */
    private static class ButtonCellEditor extends AbstractCellEditor implements TableCellEditor {
        final JButton m_btn;

        private ButtonCellEditor(JButton button) {
            m_btn = button;
        }

        public Object getCellEditorValue() {
            // A button yields its own text, and setText ignores JButton, so editing changes
            // nothing.
            return m_btn.getText();
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            return m_btn;
        }
    }
    /*
     * -----------------------------------------------------------------------------------------
     */
    /* Handling of Listeners                                     */
    /*
     * -----------------------------------------------------------------------------------------
     */

    /**
     * Listener list
     */
    private final ListenerList m_listeners = new ListenerList() {

        // Only ModifiedListener instances are added, via addModifiedListener, so the cast holds.
        protected void notifyListener(EventListener l, EventObject e) {
            ((ModifiedListener) l).onModified((ModifiedEvent) e);
        }
    };

    /**
     * Add a modified listener
     */
    public void addModifiedListener(ModifiedListener l) {
        m_listeners.addListener(l);
    }

    /**
     * notify the modified-listeners
     * 
     * @param src
     *            the event having caused the modification or null
     */
    private void fireModifiedEvent(Object src) {
        // A DocumentEvent carries the document, not the field, so the component is looked up in
        // the model. Other events carry the component as their source. A non-event src, including
        // the null passed by setModified(boolean), leaves comp null and the nodes null.
        JComponent comp = null;
        if (src instanceof DocumentEvent) {
            comp = getTreeModel().getComponent(((DocumentEvent) src).getDocument());
        } else if (src instanceof EventObject) {
            Object source = ((EventObject) src).getSource();
            comp = source instanceof JComponent ? (JComponent) source : null;
        }
        try {
            m_listeners.notifyAll(new ModifiedEvent(this, src, comp, getTreeModel().getNodes(comp)));
        } catch (F1Exception e1) {
            // This runs only when assertions are enabled. Otherwise the exception is dropped
            // silently.
            assert Debug.dumpDebugInfo(e1, "Shouldn't happen.");
        }
    }

    /**
     * @param index
     * @return String
     */
    public String getItemNode(int index) {
        // Items added with a node array have no single name, so this gives null for them.
        return ((Item) m_lstItems.get(index)).m_strNode;
    }

    /**
     * A change has occurred; the {@link #getNodes()}-method can be used to read
     * the property the user has modified. Note, that this method can return
     * <code>null</code> if the changed component was not found.
     */
    public static class ModifiedEvent extends EventObject {

        private final PropertiesPanel m_panel;
        private final Object m_event;
        private final String[] m_strNodes;

        /**
         * Create a ModifiedEvent.
         * 
         * @param pnl
         *            the propertiesPanel raising the event, use 
         *            {@link #getPropertiesPanel() getPropertiesPanel()} to retrieve it.
         * @param event
         *            the event having caused the modification
         * @param src
         *            the component having been modified
         * @param nodes
         *            the nodes of the modified property
         */
        public ModifiedEvent(PropertiesPanel pnl, Object event, JComponent src, String[] nodes) {
            super(src);
            m_panel = pnl;
            m_event = event;
            m_strNodes = nodes;
        }

        /**
         * Get the properties-panel source.
         * 
         * @return PropertiesPanel
         */
        public PropertiesPanel getPropertiesPanel() {
            return m_panel;
        }

        /**
         * @return the DocumentEvent, ActionEvent, ChangeEvent or null
         */
        public Object getEvent() {
            return m_event;
        }

        /**
         * @return the nodes of property having been changed by user, this can be
         *         <code>null</code>
         */
        public String[] getNodes() {
            return m_strNodes;
        }

    }
      
    /**
     * Listener for receiving notifications about modified properties.
     */
    public static interface ModifiedListener extends EventListener {
        /*
         * called when a property was modified
         */
        public void onModified(ModifiedEvent e);
    }

    //----------------------------------------------------------------------------------------------------
    // Item-list to lookup items and store nodes/properties
    //----------------------------------------------------------------------------------------------------
    /**
     * List of properties
     */
    private static class ItemList extends ArrayList {
        /**
         * Dotted names are expanded unless switched off before properties are added. Lookups by
         * name split with the current setting.
         */
        private boolean m_expandDottedNames = true;

        /**
         * @return whether properties containing dots are split or expanded
         */
        private boolean getExpandDottedNames() {
            return m_expandDottedNames;
        }

        /**
         * If set properties names containing dots are split and expanded, eg:
         * <code>"x.left"</code> or <code>"x.top"</code> are shown as nodes:
         * <br>
         * - x <br>
         * -- left <br>
         * -- top
         */
        private void setExpandDottedNames(boolean bExpand) {
            m_expandDottedNames = bExpand;
        }

        /**
         * add node <br>
         * no check for duplicate nodes is done here // @return index of added
         * item
         */
        private int addItem(String strNode, JComponent[] components, TableCellEditor[] edts) {
            add(new Item(strNode, components, edts));
            // No duplicate check. The returned index is simply the last position.
            return getItemCount() - 1;
        }

        /**
         * add strValueNode to nodes<br>
         * no check for duplicate nodes is done here // @return index of added
         * item
         */
        private int addItem(String[] strNodes, JComponent[] components, TableCellEditor[] edts, String strValueNode) {
            add(new Item(strNodes, components, edts, strValueNode));
            return getItemCount() - 1;
        }

        /**
         * @return the number of items in this panel.
         */
        private int getItemCount() {
            return size();
        }

        /**
         * @param index
         * @return item at given index
         */
        private Item getItem(int index) {
            return (Item) get(index);
        }

        /**
         * @param strNode
         * @return Item with given strNode or strNode with extended dots or <code>null</code>
         */
        private Item getItem(String strNode) {
            // Exact match first, newest item first. Otherwise the name is split as addProperty
            // would split it, so "A.Bc" also finds an item added as {"A","Bc"} while dotted names
            // are expanded.
            Item n = null;
            // item
            for (int x = getItemCount() - 1; x >= 0; x--)
                if (getItem(x).equals(strNode)) {
                    n = getItem(x);
                    break;
                }
            // items
            return n == null ? getItem(getNodeStrs(strNode, m_expandDottedNames))
                : n;
        }

        /**
         * @param strNode
         * @return Item with given nodes or <code>null</code>
         */
        private Item getItem(String[] strNode) {
            // Newest first, so with duplicate nodes the latest item wins.
            for (int x = getItemCount() - 1; x >= 0; x--)
                if (getItem(x).equals(strNode))
                    return getItem(x);
            return null;
        }
    }

    /**
     * An item having a strNode name and several components.
     */
    private static class Item {
        // members
        private final String m_strNode;
        private final String[] m_strNodes;
        private final JComponent[] m_components;

        /**
         * Item. <br>
         * <strong>Note: The editors array is not stored here.</strong>
         * 
         * @param strNode
         * @param components
         * @param edt
         */
        private Item(String strNode, JComponent[] components, TableCellEditor[] edt) {
            m_strNode = strNode;
            m_components = components;
            m_strNodes = null;
        }

        /**
         * Item.
         * 
         * @param strNodes
         * @param components
         * @param edts
         * @param strValueNode
         */
        private Item(String[] strNodes, JComponent[] components, TableCellEditor[] edts, String strValueNode) {
            m_strNodes = strNodes;
            m_components = components;
            m_strNode = null;
        }

        /**
         * @param strNode
         * @return whether the strNode assigned is equal
         */
        private boolean equals(String strNode) {
            // Also matches an item added as a single-element node array with that name.
            return StringHelpers.equals(m_strNode, strNode)
                || (strNode == null && m_strNodes == null)
                || (m_strNodes != null && m_strNodes.length == 1 && StringHelpers.equals(m_strNodes[0], strNode));
        }

        /**
         * @param strNodes
         * @return whether the strNode assigned is equal
         */
        private boolean equals(String[] strNodes) {
            // The identity check also covers both arrays being null. Otherwise elements are
            // compared in order.
            if (strNodes == m_strNodes)
                return true;
            else if ((strNodes == null && m_strNodes != null) || (strNodes != null && m_strNodes == null)
                || strNodes.length != m_strNodes.length)
                return false;
            for (int x = 0; x < strNodes.length; x++)
                if (!StringHelpers.equals(strNodes[x], m_strNodes[x]))
                    return false;
            return true;
        }
    }

}
