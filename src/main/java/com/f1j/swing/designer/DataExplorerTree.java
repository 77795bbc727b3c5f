package com.f1j.swing.designer;

import com.obvivio.util.Debug;
import com.f1j.data.GrantExpression;
import com.f1j.stdgui.designer.Resources;
import com.f1j.swing.designer.DataExplorerModel.DataExAction;
import com.f1j.swing.designer.DataExplorerModel.DataExNodeType;
import com.f1j.swing.designer.DataExplorerModel.DataExTreeNode;
import com.f1j.swing.tools.JPopupMenu;
import com.f1j.swing.tools.TransferableNode;
import com.f1j.swing.tools.TreeDragListener;
import com.f1j.swing.tools.TreeDropListener;
import com.f1j.util.StringHelpers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The data explorer tree.
 */
class DataExplorerTree extends JTree
{


    /**
     * Create a JTree to present the dataExModel.
     * 
     * @param dataExModel data describing the data available in the sheet.
     * @param rsc used to pick up resouces.
     */
    public DataExplorerTree(Resources rsc, DataExplorerModel dataExModel)
    {
        super(dataExModel);
        // The model must be stored before the dispatchers are created, because their constructors
        // pass m_dataExModel on.
        m_dataExModel = dataExModel;
        m_renderer = new DataExRenderer();
        m_editorDispatcher = new EditorDispatcher();
        m_rsc = rsc;
        m_menuDispatcher = new MenuDispatcher();
        m_mouseDispatcher = new MouseDispatcher();
        // Popup menus are built last. createMenuItem() needs m_menuDispatcher and
        // createPopupMenu() needs m_rsc, so both must already be set.
        createPopupMenus();

        // A toggle click count of 0 stops double clicks from expanding or collapsing nodes.
        // MouseListener.mouseClicked() uses a double click to dispatch EDIT instead.
        setToggleClickCount(0);
        // The root is hidden but root handles are shown, so row 0 is the first child of the root.
        setRootVisible(false);
        setShowsRootHandles(true);
        setEditable(true);
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setCellRenderer(m_renderer);
        addMouseListener(new MouseListener());
        putClientProperty("JTree.lineStyle", "Angled");
        
        // setup to accept drops of nodes onto this tree
        new DropTarget(this, new TreeDropListener()
            {
                public void drop(DropTargetDropEvent dtde)
                {
                    // The inherited drop handling runs before m_treePath and m_dropPoint are read
                    // here.
                    super.drop(dtde);
                    if (m_treePath == null)
                    {
                        // not dropping over a node
                        dtde.rejectDrop();
                    }
                    else
                    {
                        Object obj;
                        DataExplorerModel.DataExTreeNode toNode;
                        JTree tree = (JTree)dtde.getDropTargetContext().getComponent();
                        boolean accepted = false;

                        try
                        {
                            // get the node dragged from the source tree
                            obj = dtde.getTransferable().getTransferData(TransferableNode.NODE_FLAVOR);
                            DataExplorerModel.DataExTreeNode fromNode = (DataExplorerModel.DataExTreeNode)obj;

                            // get the node at the mouse insertion point
                            toNode = (DataExplorerModel.DataExTreeNode)m_treePath.getLastPathComponent();

                            // Dropping onto a node hands the drop to that node's handler, with the
                            // node itself as the container. At any other drop point, the parent's
                            // handler receives it: toNode serves as the reference and the parent's
                            // data object as the container.
                            if (m_dropPoint == TreeDropListener.DropPoint.ON_NODE)
                            {
                                toNode.getHandler().dragInto(m_dropPoint, 
                                    toNode.getDataObject(),
                                    fromNode.getDataObject(), 
                                    toNode.getDataObject());
                            }
                            else
                            {
                                DataExplorerModel.DataExTreeNode parent = (DataExplorerModel.DataExTreeNode)toNode.getParent();
                                parent.getHandler().dragInto(m_dropPoint,
                                    toNode.getDataObject(), 
                                    fromNode.getDataObject(),
                                    parent.getDataObject());
                            }

                            // The drop is accepted only after the handler call returns without
                            // throwing.
                            dtde.acceptDrop(DnDConstants.ACTION_MOVE);
                            accepted = true;

                            // Take the dragged data object before refreshing the model. Afterwards
                            // the node is found again through the model by that object, and its
                            // parent is expanded so the moved item is visible.
                            Object dataObj = fromNode.getDataObject();
                            ((DataExplorerModel)tree.getModel()).refresh();

                            DataExplorerModel.DataExTreeNode dataNode = m_dataExModel.findNodeForDataObject(dataObj);
                            expand((DataExplorerModel.DataExTreeNode)dataNode.getParent());
                        }
                        catch (Exception e)
                        {
                            // Any failure in the drop, including a failed transfer or cast, ends
                            // here.
                            assert Debug.logExceptionAndAssert(e, "Unexpected exception in drop operation.");
                            if (accepted)
                            {
                                dtde.dropComplete(false);
                            }
                            else
                            {
                                dtde.rejectDrop();
                            }
                        }
                    }
                }
            }
        );

        // setup so drags can be accepted from this JTree
        new TreeDragListener(this);
    }


    /* override getCellEditor - lazily create the editor and register
       the editor dispatcher with it
    */
    public TreeCellEditor getCellEditor()
    {
        // The editor is created on first request, so the dispatcher is registered with it only
        // once.
        if (m_editor == null)
        {
            m_editor = new DataExEditor(this, m_renderer);
            m_editor.addCellEditorListener(m_editorDispatcher);
        }
        return m_editor;
    }


    /**
     * Get a Map of the interesting nodes in this tree. The
     * map keys are the dataObject held by the node - the values
     * are Boolean representing weather the node was expanded or not.
     * 
     * @return a Map of the interesting nodes in this tree.
     */
    Map getDataObjectList()
    {
        Map map = new HashMap();

        DataExTreeNode rootNode = (DataExTreeNode)m_dataExModel.getRoot();
        Iterator it = m_dataExModel.getNodeIterator(rootNode);
        while (it.hasNext())
        {
            DataExTreeNode node = (DataExTreeNode)it.next();
            // Only non-leaf nodes that carry a data object are recorded. Nodes sharing a data
            // object overwrite each other, so the last one visited wins.
            if (node.getDataObject() != null && ! node.isLeaf())
            {
                map.put(node.getDataObject(), 
                    isNodeExpanded(node) ? Boolean.TRUE : Boolean.FALSE);
            }
        }

        return map;
    }


    /**
     * Test to see if the given node is expanded.
     * 
     * @param node the node to test.
     * @return <code>true</code> if the node was expanded.
     */
    public boolean isNodeExpanded(DataExTreeNode node)
    {
        return isExpanded(getTreePath(node));
    }


    /** 
     * Test weather the cell at the given path is editable, as decided by
     * the node at the end of the path.
     * 
     * @param path the TreePath to test 
     * @return <code>true</code> if the cell for the given path is editable .
     */
    public boolean isPathEditable(TreePath path)
    {         
        // The last path component must be a DataExTreeNode, and that node alone decides whether
        // the cell is editable.
        return ((DataExTreeNode)path.getLastPathComponent()).isEditable();
    }


    /**
     * Ensure that the given node for the tree is expanded to expose it's children.
     * 
     * @param node the node to expose it's children.
     */
    public void expand(DataExTreeNode node)
    {
        expandPath(getTreePath(node));
    }


    /*
     * Collapse every row marked '0' in the state string, provided the
     * string has one character per row.
     */
    void setExpansionFromPropertyString(String state)
    {
        int pos = state.length();
        // The state is applied only if it has exactly one character per visible row. Any mismatch,
        // including an empty string on a non-empty tree, leaves the expansion unchanged.
        if (getRowCount() == pos)
        {
            // Rows are collapsed from the last one back to the first. Collapsing a row only
            // removes rows below it, so the indices still to be visited stay valid. For example,
            // with state "101", row 1 is collapsed and rows 0 and 2 are left alone.
            while(--pos >= 0)
            {
                if ('0' == state.charAt(pos))
                {
                    collapseRow(pos);
                }
            }
        }
    }


    void refresh()
    {
        // This refreshes the model only; the tree's expansion state is not restored here.
        DataExplorerModel dataExplorerModel = (DataExplorerModel)getModel();
        dataExplorerModel.refresh();
    }


    /*
     *  Calculate the tree path for the given node.
     */
    private TreePath getTreePath(TreeNode treeNode)
    {
        TreePath path = null;

        /* Path will have to be constructed from the end of the tree. For each
           node in the path push it onto the stack. As each node is popped off
           build the new TreePath.
        */
        Stack list = new Stack();

        TreeNode node = treeNode;
        // The walk climbs from the node up to the root. The stack then yields the root first. For
        // root > A > B, the pushes are B, A, root and the path is [root, A, B]. A null node gives
        // a null path.
        while (node != null)
        {
            list.push(node);
            node = node.getParent();
        }

        if (list.size() > 0)
        {
            path = new TreePath(list.pop());

            while (! list.isEmpty())
            {
                path = path.pathByAddingChild(list.pop());
            }
        }   
        return path;
    }


    /*
     * Build up the various popup menus available in the tree.
     */ 
    private void createPopupMenus()
    {
        // Each entry maps a node type to its popup. A null definition adds a separator, and an
        // action-less definition opens or closes a sub menu.
        m_popupMap.put(DataExplorerModel.DataExNodeType.MACRO_FOLDER, 
            createPopupMenu(new MenuDef[] {
                new MenuDef(1073742336, DataExplorerModel.DataExAction.ADD_CHILD),
            }));

        m_popupMap.put(DataExplorerModel.DataExNodeType.MACRO, 
            createPopupMenu(new MenuDef[] {
                new MenuDef(1073742326, DataExplorerModel.DataExAction.EDIT),
                new MenuDef(1073742328, DataExplorerModel.DataExAction.RENAME),
                new MenuDef(1073742327, DataExplorerModel.DataExAction.DELETE),
            }));

        m_popupMap.put(DataExplorerModel.DataExNodeType.DATA_SET_TABLES,
            createPopupMenu(new MenuDef[] {
                new MenuDef(1073742332, DataExplorerModel.DataExAction.ADD_CHILD),
            }));

        m_popupMap.put(DataExplorerModel.DataExNodeType.DATA_SOURCE_FOLDER, 
            createPopupMenu(new MenuDef[] {
                new MenuDef(1073742333, DataExplorerModel.DataExAction.ADD_CHILD),
            }));

        m_popupMap.put(DataExplorerModel.DataExNodeType.DATA_SOURCE, 
            createPopupMenu(new MenuDef[] {
                new MenuDef(1073742326, DataExplorerModel.DataExAction.EDIT),
                new MenuDef(1073742327, DataExplorerModel.DataExAction.DELETE),
                new MenuDef(1073742328, DataExplorerModel.DataExAction.RENAME),
                null,
                new MenuDef(1073742339, DataExplorerModel.DataExAction.TEST),
                null,
                new MenuDef(1073742332, DataExplorerModel.DataExAction.ADD_CHILD),
            }));

        m_popupMap.put(DataExplorerModel.DataExNodeType.DATA_SET_OBJECT, 
            createPopupMenu(new MenuDef[] {
                new MenuDef(1073742335, DataExplorerModel.DataExAction.ADD_CHILD),
            }));

        m_popupMap.put(DataExplorerModel.DataExNodeType.DATA_SET_INDEX, 
            createPopupMenu(new MenuDef[] {
                new MenuDef(1073742326, DataExplorerModel.DataExAction.EDIT, false, 
                    new MenuUpdate() {
                        public void update(DataExTreeNode node, JMenu subMenu) {}
                        public void update(DataExTreeNode node, JMenuItem menuItem)
                        {
                            // Edit, delete and rename are disabled for indexes the model reports
                            // as created automatically.
                            menuItem.setEnabled( ! m_dataExModel.wasIndexAutoCreated(node));
                        }
                    }),
                new MenuDef(1073742327, DataExplorerModel.DataExAction.DELETE, false, 
                    new MenuUpdate() {
                        public void update(DataExTreeNode node, JMenu subMenu){}
                        public void update(DataExTreeNode node, JMenuItem menuItem)
                        {        
                            menuItem.setEnabled( ! m_dataExModel.wasIndexAutoCreated(node));
                        }
                    }),
                new MenuDef(1073742328, DataExplorerModel.DataExAction.RENAME, false, 
                    new MenuUpdate() {
                        public void update(DataExTreeNode node, JMenu subMenu) {}
                        public void update(DataExTreeNode node, JMenuItem menuItem)
                        {        
                            menuItem.setEnabled( ! m_dataExModel.wasIndexAutoCreated(node));
                        }
                    }),
            }));

        m_popupMap.put(DataExplorerModel.DataExNodeType.DATA_SET_FOLDER, 
            createPopupMenu(new MenuDef[] {
                new MenuDef(1073742332, DataExplorerModel.DataExAction.ADD_CHILD),
            }));

        m_popupMap.put(DataExplorerModel.DataExNodeType.DATA_SET, 
            createPopupMenu(new MenuDef[] {
                new MenuDef(1073742326, DataExplorerModel.DataExAction.EDIT),
                new MenuDef(1073742327, DataExplorerModel.DataExAction.DELETE),
                new MenuDef(1073742328, DataExplorerModel.DataExAction.RENAME),
                null,
                new MenuDef(1073742341, DataExplorerModel.DataExAction.PREVIEW),
                null, 
                new MenuDef(1073742329, DataExplorerModel.DataExAction.ADD_OTHER),
                new MenuDef(1073742330, DataExplorerModel.DataExAction.ADD_CHILD),
                new MenuDef(1073742349, null),
                new MenuDef(1073742350, DataExplorerModel.DataExAction.DEFAULT_BOOK, true, 
                    new MenuUpdate() {
                        public void update(DataExTreeNode node, JMenu menu) {}
                        public void update(DataExTreeNode node, JMenuItem menuItem)
                        {        
                            menuItem.setSelected(m_dataExModel.isDefaultBookChecked(node));
                        }
                    }),
                new MenuDef(1073742351, DataExplorerModel.DataExAction.DEFAULT_SHEET, true, 
                    new MenuUpdate() {
                        public void update(DataExTreeNode node, JMenu menu) {}
                        public void update(DataExTreeNode node, JMenuItem menuItem)
                        {        
                            menuItem.setSelected(m_dataExModel.isDefaultSheetChecked(node));
                        }
                    }),
                new MenuDef(1073742352, DataExplorerModel.DataExAction.DEFAULT_RANGE, true, 
                    new MenuUpdate() {
                        public void update(DataExTreeNode node, JMenu menu) {}
                        public void update(DataExTreeNode node, JMenuItem menuItem)
                        {        
                            // Default range may be checked and yet disabled, since enabled and
                            // selected are set independently.
                            menuItem.setEnabled(m_dataExModel.isDefaultRangeEnabled(node));
                            menuItem.setSelected(m_dataExModel.isDefaultRangeChecked(node));
                        }
                    }),
                new MenuDef(1073742349, null),
                null,
                new MenuDef(1073742353, null, false, new MenuUpdate() {
                    public void update(DataExTreeNode node, JMenu menu) 
                    {
                        GrantExpression selectedExpr = m_dataExModel.getGrantExpression(node);
                        GrantExpression next;
                        short id = 0;
                        Iterator iter = m_dataExModel.getGrantExpressions();
                        while (iter.hasNext())
                        {
                            // The separator goes in only before the first grant expression, so no
                            // separator appears when there are none. Ids count up from 0 in
                            // iterator order.
                            if (id == 0)
                            {
                                menu.addSeparator();
                            }
                            next = (GrantExpression)iter.next();
                            JMenuItem item = createMenuItem(true, next.getName(), new DataExplorerModel.SecurityAction(id++));
                            // The current expression is matched by identity, not by equals().
                            item.setSelected(selectedExpr == next);
                            menu.add(item);
                        }
                    }
                    public void update(DataExTreeNode node, JMenuItem menuItem){}
                }),
                
                new MenuDef(1073742354, DataExplorerModel.DataExAction.DATA_SET_SECURITY, true, new MenuUpdate()
                        {
                            public void update(DataExTreeNode node, JMenu menu)
                            {}

                            public void update(DataExTreeNode node, JMenuItem menuItem)
                            {
                                // The data set security item is checked exactly when the node has
                                // no grant expression.
                                menuItem.setSelected(m_dataExModel.getGrantExpression(node) == null);
                            }
                        }),
                new MenuDef(1073742353, null),
                new MenuDef(1073742340, DataExplorerModel.DataExAction.PROPERTIES),
                new MenuDef(1073742355, DataExplorerModel.DataExAction.SORT_LIST, true, 
                    new MenuUpdate() {
                        public void update(DataExTreeNode node, JMenu menu) {}
                        public void update(DataExTreeNode node, JMenuItem menuItem)
                        {        
                            menuItem.setSelected(m_dataExModel.isDataSetSorted(
                                m_dataExModel.getDataQuery(node).getName()));
                        }
                    }),
                null,
                new MenuDef(1073742356, DataExplorerModel.DataExAction.REFRESH),
            }));

        m_popupMap.put(DataExplorerModel.DataExNodeType.DATA_SET_ALIAS, 
            createPopupMenu(new MenuDef[] {
                new MenuDef(1073742326, DataExplorerModel.DataExAction.EDIT),
                new MenuDef(1073742327, DataExplorerModel.DataExAction.DELETE),
                new MenuDef(1073742328, DataExplorerModel.DataExAction.RENAME),
                null,
                new MenuDef(1073742349, null),
                new MenuDef(1073742350, DataExplorerModel.DataExAction.DEFAULT_BOOK, true, 
                    new MenuUpdate() {
                        public void update(DataExTreeNode node, JMenu menu) {}
                        public void update(DataExTreeNode node, JMenuItem menuItem)
                        {        
                            menuItem.setSelected(m_dataExModel.isDefaultBookChecked(node));
                        }
                    }),
                new MenuDef(1073742351, DataExplorerModel.DataExAction.DEFAULT_SHEET, true, 
                    new MenuUpdate() {
                        public void update(DataExTreeNode node, JMenu menu) {}
                        public void update(DataExTreeNode node, JMenuItem menuItem)
                        {        
                            menuItem.setSelected(m_dataExModel.isDefaultSheetChecked(node));
                        }
                    }),
                new MenuDef(1073742352, DataExplorerModel.DataExAction.DEFAULT_RANGE, true, 
                    new MenuUpdate() {
                        public void update(DataExTreeNode node, JMenu menu) {}
                        public void update(DataExTreeNode node, JMenuItem menuItem)
                        {        
                            menuItem.setEnabled(m_dataExModel.isDefaultRangeEnabled(node));
                            menuItem.setSelected(m_dataExModel.isDefaultRangeChecked(node));
                        }
                    }),
                new MenuDef(1073742349, null),
            }));

        m_popupMap.put(DataExplorerModel.DataExNodeType.CALCULATED_FIELD, 
            createPopupMenu(new MenuDef[] {
                new MenuDef(1073742326, DataExplorerModel.DataExAction.EDIT),
                new MenuDef(1073742327, DataExplorerModel.DataExAction.DELETE),
                new MenuDef(1073742328, DataExplorerModel.DataExAction.RENAME),
            }));

        m_popupMap.put(DataExplorerModel.DataExNodeType.REPORT_PARAM_FOLDER, 
            createPopupMenu(new MenuDef[] {
                new MenuDef(1073742338, DataExplorerModel.DataExAction.ADD_CHILD),
                new MenuDef(1073742337, DataExplorerModel.DataExAction.ADD_OTHER),
                new MenuDef(1073742331, DataExplorerModel.DataExAction.CREATE_CASCADING_PARAMETER_GROUP)
            }));

        m_popupMap.put(DataExplorerModel.DataExNodeType.REPORT_PARAM_GROUP, 
            createPopupMenu(new MenuDef[] {
                new MenuDef(1073742326, DataExplorerModel.DataExAction.EDIT),
                new MenuDef(1073742327, DataExplorerModel.DataExAction.DELETE),
                new MenuDef(1073742328, DataExplorerModel.DataExAction.RENAME),
                null,
                new MenuDef(1073742338, DataExplorerModel.DataExAction.ADD_CHILD),
                null,
                new MenuDef(1073742347, DataExplorerModel.DataExAction.CASCADING, true, 
                    new MenuUpdate() {
                        public void update(DataExTreeNode node, JMenu menu) {}
                        public void update(DataExTreeNode node, JMenuItem menuItem)
                        {        
                            menuItem.setSelected(m_dataExModel.isCascadingGroupChecked(node));
                        }
                    })
            }));
        
        m_popupMap.put(DataExplorerModel.DataExNodeType.REPORT_PARAM, 
            createPopupMenu(new MenuDef[] {
                new MenuDef(1073742326, DataExplorerModel.DataExAction.EDIT),
                new MenuDef(1073742327, DataExplorerModel.DataExAction.DELETE),
                new MenuDef(1073742328, DataExplorerModel.DataExAction.RENAME),
            }));

        m_popupMap.put(DataExplorerModel.DataExNodeType.SYSTEM_REPORT_PARAM, 
            createPopupMenu(new MenuDef[] {
                new MenuDef(1073742326, DataExplorerModel.DataExAction.EDIT),
            }));

        m_popupMap.put(DataExplorerModel.DataExNodeType.SECURITY, 
            createPopupMenu(new MenuDef[] {
                new MenuDef(1073742334, DataExplorerModel.DataExAction.ADD_CHILD),
            }));

        m_popupMap.put(DataExplorerModel.DataExNodeType.SECURITY_USERS_ACL, 
            createPopupMenu(new MenuDef[] {
                new MenuDef(1073742326, DataExplorerModel.DataExAction.EDIT),
            }));

        m_popupMap.put(DataExplorerModel.DataExNodeType.SECURITY_GRANT_EXPRESSION, 
            createPopupMenu(new MenuDef[] {
                new MenuDef(1073742326, DataExplorerModel.DataExAction.EDIT),
                new MenuDef(1073742327, DataExplorerModel.DataExAction.DELETE),
                new MenuDef(1073742328, DataExplorerModel.DataExAction.RENAME),
            }));
    }


    /*
     * Create A JMenuItem to display on the popup menu generated when we are
     * right mouse clicked over a node in the DataExplorerTree.
     */
    private JMenuItem createMenuItem(boolean selectable, String menuText, 
        DataExplorerModel.DataExAction action)
    {
        // Checkable definitions become check box items, and both kinds report their action through
        // MenuItemAction.
        JMenuItem menuItem = selectable 
            ? new NodeJCheckBoxMenuItem(menuText, action)
            : new NodeJMenuItem(menuText, action);

        menuItem.addActionListener(m_menuDispatcher);
        return menuItem;
    }


    /*
     *  From the definitions given construct a popup menu. A null definition
     *  adds a separator; a definition without an action opens a sub menu,
     *  and the next such definition closes it.
     */
    private NodePopup createPopupMenu(MenuDef[] menuDefs)
    {
        JMenuItem menuItem;
        NodePopup menu = new NodePopup();
        NodeSubMenu subMenu = null;
        for (int i = 0; i < menuDefs.length; i++)
        {
            MenuDef menuDef = menuDefs[i];
            if (menuDef == null)
            {
                menu.addSeparator();
            }
            else if (menuDef.getAction() != null)
            {
                menuItem =  createMenuItem(menuDef.isCheckable(), m_rsc.getString(menuDef.getRscID()), 
                    menuDef.getAction());
                if (subMenu != null)
                {
                    subMenu.add(menuItem);
                }
                else
                {
                    menu.add(menuItem);
                }
                if (menuDef.getUpdater() != null)
                {
                    // Updaters are always registered on the top-level popup, even for items inside
                    // a sub menu, because NodePopup.show() runs only the popup's own maps.
                    menu.addMenuItemUpdater(menuItem, menuDef.getUpdater());
                }
            }
            else if (subMenu != null)
            {
                menu.add(subMenu);
                // Record the fixed item count only after the closing definition, so every item
                // added while this sub menu was open counts as fixed. Items added later by an
                // updater are then removed by trim() on the next show.
                subMenu.updateFixedItemCount();
                subMenu = null;
            }
            else
            {
                // A definition with no action, met while no sub menu is open, opens a sub menu.
                // Items that follow go into it until the next action-less definition closes it. If
                // the array ends while a sub menu is still open, that sub menu is never added to
                // the popup.
                subMenu = new NodeSubMenu(m_rsc.getString(menuDef.getRscID()), menu);
                if (menuDef.getUpdater() != null)
                {
                    menu.addSubMenuUpdater(subMenu, menuDef.getUpdater());
                }
            }
        }
        return menu;

    }


    /**
     * Format the plain HTML text and errorText to make a nice tooltip.
     */
    private String formatToolTipErrors(String html, String errorText)
    {
        // With no error text, the tooltip is returned unchanged. Otherwise, for example, html
        // "Orders" and error "Missing" give <html><b>Orders</b><br><font
        // color="red">Missing</font></html>. A null or empty html drops the bold part.
        if (errorText == null)
        {
            return html;
        }
        StringBuffer buf = new StringBuffer();
        buf.append("<html>");
        if (StringHelpers.isNotNullOrEmpty(html))
        {
            buf.append("<b>");
            buf.append(html);
            buf.append("</b><br>");
        }
        buf.append("<font color=\"red\">");
        buf.append(errorText);
        buf.append("</font></html>");
        return buf.toString();
    }


    private final Resources m_rsc;

    private final MenuDispatcher m_menuDispatcher;

    private final MouseDispatcher m_mouseDispatcher;

    final private DataExplorerModel m_dataExModel;

    private final Map<DataExNodeType, NodePopup> m_popupMap = new HashMap<DataExNodeType, NodePopup>();
    
    private final EditorDispatcher m_editorDispatcher;
    
    private final DataExRenderer m_renderer;

    private DataExEditor m_editor = null;


    /**
     * Implemented by MenuItems that present an action to perform on a
     * node in the DataExplorerTree.
     */
    interface MenuItemAction
    {
        /**
         * @return the action represented by the implementation.
         */
        public DataExAction getDataExAction();
    }


    /**
     * Dispatch some actions from the Mouse.
     */
    class MouseDispatcher extends DataExplorerPanel.Dispatcher
    {
        /**
         * Create a MouseDispatcher to dispatch actions generated from the Mouse.
         */
        public MouseDispatcher()
        {
            // This dispatcher is used only through dispatch() calls from MouseListener, so
            // actionPerformed() has nothing to do.
            super(DataExplorerTree.this, m_dataExModel);
        }


        /**
         * Only implemented to satisfy the ActionLisnter interface.
         */
        public void actionPerformed(ActionEvent e){}

    }


    /**
     * Dispatch some actions from the TreeCellEditor.
     */
    class EditorDispatcher extends DataExplorerPanel.Dispatcher implements CellEditorListener
    {
        /**
         * Create a EditorDispatcher to dispatch actions generated from
         * the TreeCellEditor.
         */
        public EditorDispatcher()
        {
            super(DataExplorerTree.this, m_dataExModel);
        }


        /**
         * @see javax.swing.event.CellEditorListener#editingStopped(javax.swing.event.ChangeEvent)
         */
        public void editingStopped(ChangeEvent e)
        {
            // Listeners added to a DefaultTreeCellEditor are registered on its real editor, a
            // DefaultCellEditor, and that editor is the event source. The new name applies to
            // whatever node is selected when editing stops.
            String newName = (String)((DefaultCellEditor)e.getSource()).getCellEditorValue();
            dispatch(DataExAction.RENAME, 
                (DataExTreeNode)getSelectionPath().getLastPathComponent(), 
                newName);
        }


        /**
         * @see javax.swing.event.CellEditorListener.editingCanceled
         */
        public void editingCanceled(ChangeEvent e){}


        /**
         * Only implemented to satify the implementing interface.
         */
        public void actionPerformed(ActionEvent e){}

    }


    /**
     * Dispatch action presented by pushing a MenuItem.
     */
    class MenuDispatcher extends DataExplorerPanel.Dispatcher
    {
        /**
         * Create a MenuDispatcher to dispatch action from MenuItems.
         */
        public MenuDispatcher()
        {
            super(DataExplorerTree.this, m_dataExModel);
        }


        /**
         * For any DataExAction selected from the MenuItem, create an event
         * and dispatch
         */
        public void actionPerformed(ActionEvent e)
        {
            DataExTreeNode node = getNode((JMenuItem)e.getSource());            // grab the node from the popup 
            DataExAction action  = ((MenuItemAction) e.getSource()).getDataExAction();  // grab the action
       
            /* send the appropriate event */
            if (action == DataExAction.RENAME)
            {
                /* select the node and start editing it in place */
                TreePath editPath = getTreePath(node);
                // Select the node before editing starts. EditorDispatcher.editingStopped() takes
                // the node to rename from the selection path, not from this event.
                selectionModel.setSelectionPath(editPath);
                startEditingAtPath(editPath); 
            }
            else
            {
                // RENAME is never dispatched from the menu. It starts an in-place edit, and the
                // dispatch happens when editing stops.
                dispatch(action, node);
            }
        }
        

        /**
         * Get the NodePopup in which the information about the current selection is 
         * captured. 
         * 
         * @param item the MenuItem that was selected.
         * @return the Node currently selected.
         */
        private DataExTreeNode getNode(JMenuItem item)
        {
            NodePopup popup;
            if (item.getParent() instanceof NodePopup)
            {
                popup = (NodePopup)item.getParent();
            }
            else
            {
                /* If the JMenuItem was contained in a JMenu then the parent
                component will not be the originating popup the JMenuItem was
                contained in. The originating popup is reached through the
                sub menu that invoked the item's popup. */
                popup = ((NodeSubMenu)((javax.swing.JPopupMenu)item.getParent()).getInvoker()).getParentPopup();
            }
            return popup.getNode();
        }
    }


    /**
     * Defines definitions for creating menu items and properties of the menu items.
     */
    class MenuDef
    {
        /**
         * Create a new MenuDef that is not checkable and has no updater.
         */
        public MenuDef(int rscID, DataExplorerModel.DataExAction action)
        {
            this(rscID, action, false, null);
        }


        /**
         * Create a MenuDef with the given resourceID (rscID), action,
         * whether the menu item is checkable and the updater to call
         * before the menu is shown.
         */
        public MenuDef(int rscID, DataExplorerModel.DataExAction action, boolean checkable, 
            MenuUpdate updater)
        {
            m_rscID = rscID;
            m_action = action;
            m_isSelectable = checkable;
            m_updater = updater;
        }


        public int getRscID()
        {
            return m_rscID;
        }


        public DataExplorerModel.DataExAction getAction()
        {
            return m_action;
        }
        

        public boolean isCheckable()
        {
            return m_isSelectable;
        }


        public MenuUpdate getUpdater()
        {
            return m_updater;
        }


        private final DataExplorerModel.DataExAction m_action;
        private final int m_rscID;
        private final boolean m_isSelectable;
        private final MenuUpdate m_updater;
    }


    /**
     * Define how a menu item is to update it's state or the menu state so 
     * certain fields may be intiailzed correctly before the Menu is displayed
     * to the user.
     */
    interface MenuUpdate
    {
        public void update(DataExTreeNode node, JMenuItem menuItem);
        
        public void update(DataExTreeNode node, JMenu subMenu);
    }


    /**
     * Tree specific NodeJCheckBoxMenuItem implementation to handle action events.
     */
    static class NodeJCheckBoxMenuItem extends JCheckBoxMenuItem implements MenuItemAction
    {
        /**
         * Create a NodeJCheckBoxMenuItem with the given test label and
         * presenting the action (ACTION)
         */
        NodeJCheckBoxMenuItem(String text, DataExplorerModel.DataExAction action)
        {
            super(text);
            m_action = action;
        }


        public DataExplorerModel.DataExAction getDataExAction()
        {
            return m_action;
        }


        private final DataExplorerModel.DataExAction m_action;
    }


    /**
     * Tree specific NodeJMenuItem implementation to handle action events.
     */
    static class NodeJMenuItem extends JMenuItem implements MenuItemAction
    {
        /**
         * Create a NodeJMenuItem with the given test label and
         * presenting the action (ACTION)
         */
        NodeJMenuItem(String text, DataExplorerModel.DataExAction action)
        {
            super(text);
            m_action = action;
        }


        public DataExplorerModel.DataExAction getDataExAction()
        {
            return m_action;
        }


        private final DataExplorerModel.DataExAction m_action;
    }


    /**
     * Node popup menu.
     */
    static class NodePopup extends JPopupMenu
    {
        /** 
         * OVERIDE - a NodePopup needs a valid DataExTreeNode to dispatch
         * an event, so it must not be shown without one.
         * 
         * @see javax.swing.JPopupMenu#show(java.awt.Component, int, int)
         */
        public void show(Component invoker, int x, int y)
        {
            // Showing without a node does nothing at all. When assertions are on, it also fails
            // the assertion.
            assert false : "Don't try to show a NodePopup menu without a node!";
        }


        /**
         * Show the popup for the given node, first running the registered
         * sub menu and menu item updaters.
         */
        public void show(DataExTreeNode node, Component invoker, int x, int y)
        {
            // Store the node before anything else. Menu actions find it later through getNode() on
            // this popup.
            m_node = node;
            // Trim each sub menu before its updater runs. Otherwise the items an updater appends,
            // such as one entry per grant expression, would pile up on every show.
            for (JMenu subMenu : m_subMenuUpdateMap.keySet())
            {
                NodeSubMenu nodeMenu = (NodeSubMenu)subMenu;
                nodeMenu.trim();
                m_subMenuUpdateMap.get(nodeMenu).update(node, nodeMenu);
            }
            for (final JMenuItem menuItem : m_menuItemUpdateMap.keySet())
            {
                m_menuItemUpdateMap.get(menuItem).update(node, menuItem);
            }
            // This calls the inherited three-argument show(), not the override above.
            super.show(invoker, x, y);
        }


        /**
         * Add a MenuItem and an update to be called when the menu is about
         * to be displayed.
         */
        public void addMenuItemUpdater(JMenuItem menuItem, MenuUpdate update)
        {
            m_menuItemUpdateMap.put(menuItem, update);
        }


        /**
         * Add a menu to be on the popup and the updater that should be called
         * before displaying the menu.
         */
        public void addSubMenuUpdater(JMenu menu, MenuUpdate update)
        {
            m_subMenuUpdateMap.put(menu, update);
        }


        /**
         * @return the DataExTreeNode or <code>null</code>
         */
        public DataExTreeNode getNode()
        {
            return m_node;
        }


        private DataExTreeNode m_node;
        private final Map<JMenuItem, MenuUpdate> m_menuItemUpdateMap = new HashMap<JMenuItem, MenuUpdate>();
        private final Map<JMenu, MenuUpdate> m_subMenuUpdateMap = new HashMap<JMenu, MenuUpdate>();
    }


    /**
     * A sub menu of a NodePopup with a number of fixed MenuItems. Any
     * MenuItems added after the fixed ones are removed by trim(), which
     * is called from NodePopup.show() before the updaters run.
     */
    static class NodeSubMenu extends JMenu
    {
        /**
         * Create NodeSubMenu with the titlte text and the parent popup menu in
         * which to operate.
         */
        public NodeSubMenu(String title, NodePopup parentPopup)
        {
            super(title);
            m_parentPopup = parentPopup;
        }


        public NodePopup getParentPopup()
        {
            return m_parentPopup;
        }


        /**
         * Update the number of MenuItems that are NOT to be removed when the 
         * trim method is called.
         * <p>
         * NOTE: Make this call AFTER the menu has been constructed (i.e. all 
         * fixed MenuItems have been added to this MenuSubMenu)
         */
        protected void updateFixedItemCount()
        {
            // This counts every item present at the time of the call as fixed.
            m_fixedItemCount = getItemCount(); 
        }


        /**
         * Implements strategy to remove non-fixed MenuItems.
         */
        protected void trim()
        {
            // Items are removed from the end back to the fixed count, so the remaining indices do
            // not shift. With 4 items and a fixed count of 1, items 3, 2 and 1 are removed.
            for (int i = getItemCount(); --i >= m_fixedItemCount;)
            {
                remove(i);
            }
        }


        private final NodePopup m_parentPopup;
        private int m_fixedItemCount;
    }



    /**
     * <code>EditorValue</code> is use to give the JTree's editor a Value
     * (value is a $toString()), and an Icon to display.  
     * 
     * @see DataExRenderer
     * @see JTree#setCellEditor(javax.swing.tree.TreeCellEditor)
     */ 
    static class EditorValue
    {
        EditorValue(Icon icon)
        {
            this.m_icon = icon;
        }


        Icon getIcon()
        {
            return m_icon;
        }


        void setValue(String text)
        {
            m_value = text;
        }
        
        
        /* implement toString so the <code>EditorValue</code> may be edited
           in place */
        public String toString()
        {
            // This returns null until setValue() has been called.
            return m_value;
        }

        private final Icon m_icon;

        private String m_value;

    }


    /**
     * This editor edits the editor value provided by the node passed in
     * rather than the node itself.
     */
    class DataExEditor extends DefaultTreeCellEditor
    {
        public DataExEditor(JTree tree, DefaultTreeCellRenderer renderer)
        {
            super(tree, renderer);
        }


        /**
         *  this method is called just before the editor comes up to determine the offset of the edity field, 
         */
        protected void determineOffset(JTree tree, Object value, boolean isSelected, boolean isExpanded, boolean leaf, int row)
        {
            super.determineOffset(tree, value, isSelected, isExpanded, leaf, row);
            
            /* the value may be a DataExTreeNode or the EditorValue it
               supplies to the editor.
            */  
            Icon icon = null;
            // The value may be the EditorValue, because getTreeCellEditorComponent() hands that to
            // the superclass instead of the node.
            if (value instanceof DataExTreeNode)
            {
                icon = ((DataExTreeNode) value).getIcon();
            }
            else if(value instanceof EditorValue)
            {
                icon = ((EditorValue) value).getIcon();
            }

            /* set the editor's offset equal to the width of the Icon used
               and the gab between the icon and the editor's text */
            if (icon != null)
            {
                editingIcon = icon;
                // The text field starts after the icon and the gap. For example, a gap of 4 and an
                // icon 16 wide give an offset of 20. With no icon, the superclass offset stays as
                // it was.
                offset = renderer.getIconTextGap() + editingIcon.getIconWidth();
            }
        }


        /** OVERIDE - get the value of the node. */
        public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf,
            int row)
        {
            // The value must be a DataExTreeNode. The editor works on the node's EditorValue,
            // whose toString() supplies the text being edited.
            return super.getTreeCellEditorComponent(tree, ((DataExTreeNode)value).getEditorValue(), isSelected, expanded, leaf, row);
        }
    }


    /**
     * The renderer for the <code>DataExplorerTree</code>. Marks the default
     * data set with " *", shows nodes with problems in red and sets the
     * tooltip of each node.
     */
    class DataExRenderer extends DefaultTreeCellRenderer
    {
        /**
         * The foreground is captured once at construction, to restore nodes that have no problem.
         */
        private final Color m_origionalColor = getForeground();

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
            int row, boolean hasFocus)
        {
            DataExTreeNode node = (DataExTreeNode)value;
            // The default data set is marked by appending " *" to its label.
            super.getTreeCellRendererComponent(tree, value.toString()
                + (DataExplorerModel.isEqualToDataSet(node, m_dataExModel.getDefaultDataSet()) ? " *" : ""), sel, expanded, leaf, row, hasFocus);
            setIcon(node.getIcon());
            String toolTipText = node.getToolTip();
            if(node.hasProblem())
            {
                // This renderer component is reused for every cell, so the foreground and font are
                // set on each call. Otherwise a red or white colour would carry over to the next
                // cell.
                setForeground(Color.RED);
                toolTipText = formatToolTipErrors(toolTipText, node.getErrorText());
            }
            else
            {
                // selected nodes without problems are drawn in white
                setForeground(sel ? Color.WHITE : m_origionalColor);
            }
            setToolTipText(toolTipText);      
            setFont(getFont().deriveFont(Font.PLAIN));
            return this;
        }
    }


    /**
     * Class MouseListener listens for mouse events.
     */
    class MouseListener extends MouseAdapter
    {
        public void mousePressed(MouseEvent e)
        {
            // Popups are checked on both press and release because isPopupTrigger() is true on
            // press on some platforms and on release on others.
            handlePopup(e);
        }


        public void mouseReleased(MouseEvent e)
        {
            handlePopup(e);
        }


        public void mouseClicked(MouseEvent e)
        {
            if (e.getClickCount() > 1)
            {
                TreePath path = getPathForLocation(e.getX(), e.getY());
                // A double click on empty space does nothing.
                if (path != null)
                {
                    DataExTreeNode node = (DataExTreeNode)path.getLastPathComponent();
                    m_mouseDispatcher.dispatch(DataExAction.EDIT, node);
                }
            }
        }


        private void handlePopup(MouseEvent evt)
        {
            if (evt.isPopupTrigger())
            {
                TreePath path = getPathForLocation(evt.getX(), evt.getY());
                if (path != null)
                {
                    // The clicked node is selected before its popup is shown, so selection and
                    // menu refer to the same node.
                    getSelectionModel().setSelectionPath(path);

                    DataExTreeNode node = (DataExTreeNode)path.getLastPathComponent();
                    NodePopup popup = m_popupMap.get(node.getType());
                    // Node types with no entry in m_popupMap show no popup.
                    if (popup != null)
                    {
                        popup.show(node, evt.getComponent(), evt.getX(), evt.getY());
                    }
                }
            }
        }

    }
}
