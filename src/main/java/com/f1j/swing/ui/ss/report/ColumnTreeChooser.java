/*
 * Provides a two-pane chooser: a tree of available items built from separator-delimited strings,
 * and a flat list of shown items, with buttons to move items between them and to reorder the list.
 * An item such as "a.b.c" becomes a path of branch nodes ending in a leaf that holds the full
 * string. Moving an item to the list removes its leaf from the tree, and moving it back rebuilds
 * the path. Each user action ends in enableItems, which recomputes the button states. A shared
 * m_bInValueChanged flag stops the list and tree selection handlers from re-entering each other
 * when each clears the other's selection.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.common.RscImageFactory;
import com.f1j.swing.tools.Container;
import com.f1j.swing.tools.ContainerImpl;
import com.f1j.swing.tools.DialogResourceManager;
import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.ScrollList;
import com.f1j.util.RscBase;
import com.f1j.util.RscDialog;
import com.f1j.util.StringArray;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ColumnTreeChooser extends ContainerImpl implements TreeSelectionListener, MouseListener
{
  /**
   * Listeners registered through addListSelectionListener; fireListEvent notifies them when a tree
   * node is selected.
   */
  private final Vector m_vctListListeners = new Vector();
  
  public ColumnTreeChooser( Container parent, int nIdAvail, int nIdShown )
  {
    super( parent, Resources.lockAndGetResources( parent.getGroup()));
    // A negative id is replaced by a fixed default resource id, so the shorter constructors can
    // pass -1 to get the default.
    if( nIdAvail < 0)
      nIdAvail = 1073741898;
    if( nIdShown < 0)
      nIdShown = 1073741898;
    setResources( nIdAvail, nIdShown);
  }
  public ColumnTreeChooser( Container parent,  int nIdShown)
  {
    this( parent, -1, nIdShown);
  }
 	public ColumnTreeChooser( Container parent)
	{
    this( parent, -1, -1);
	}

  public void set()
  {
  }
  
  private Label         m_lblAvailable;
  private JButton       m_btnAvailable;
  private Label         m_lblShown;
  /**
   * Ordered list of shown items; move changes the order, and doShown and the double-click handler
   * move entries back to the tree.
   */
  protected ScrollList<String> m_lstShown;
  private JButton       m_btnShown;
  protected JButton     m_btnMoveUp;
  protected JButton     m_btnMoveDown;
  protected JTree       m_treeAvailable;
  protected DefaultTreeModel m_treeModel;
  /**
   * Hidden root of the available tree; the pruning loop in setAvailableItems stops when it reaches
   * this node.
   */
  protected TreeNode    m_nodeRoot;
  
  @Override
  public void initLayout()
  {
    super.initLayout();
      
    DialogResourceManager rscMgr = getResourceManager();
    m_lblAvailable = rscMgr.getLabel( 1073872970);
    m_btnAvailable = rscMgr.getJButton( 1073872972);
    m_lblShown = rscMgr.getLabel( 1073872974);
    m_lstShown = rscMgr.getScrollList(String.class,  1073872975);
    m_btnShown = rscMgr.getJButton( 1073872973);
    m_lstShown.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    // Double clicks on the list are handled in mouseClicked, which moves the selected items back
    // to the tree.
    m_lstShown.getList().addMouseListener( this);
    m_lstShown.getList().setVisibleRowCount(8);
    // Called again here because setSizes does nothing until both the tree pane and the list exist.
    setSizes();
    setFont( getDialog().getFont());
  }
  /**
   * Gives the tree pane and the list one common size so the two panes line up. Width is the
   * average of their preferred widths, with a floor of 200. Height is the list's preferred height,
   * with a floor of 138. For example, widths of 150 and 170 average 160, which is raised to 200.
   */
  protected void setSizes()
  {
    if( m_paneTree != null && m_lstShown != null)
    {
      Dimension dmTree = m_paneTree.getPreferredSize();
      Dimension dmList = m_lstShown.getList().getPreferredSize();
      
      int w = (dmTree.width + dmList.width) / 2;
      if( w < 200)
        w = 200;
      int h = dmList.height;
      if( h < 138)
        h = 138;
      Dimension dm = new Dimension( w, h);
      m_paneTree.setPreferredSize( dm);
      m_lstShown.setPreferredSize( dm);
      m_paneTree.setMinimumSize( dm);
      m_lstShown.setMinimumSize( dm);
    }
  }
  /**
   * Skips components that have not been created yet.
   */
  private void setFont( JComponent c, Font font)
  {
    if( c != null)
      c.setFont( font);
  }
  public void setFont( Font font)
  {
    super.setFont( font);
    setFont( m_lblAvailable, font);
    setFont( m_btnAvailable, font);
    setFont( m_lblShown, font);
    setFont( m_lstShown, font);
    setFont( m_btnShown, font);
    setFont( m_paneTree, font);
    setFont( m_treeAvailable, font);
  }
  
  //*******************************************  operations  *****************************************************
  public void addListSelectionListener( ListSelectionListener l)
  {
    m_vctListListeners.addElement( l);
  }
  
  public void removeListSelectionListener( ListSelectionListener l)
  {
    m_vctListListeners.removeElement( l);
  }
  /**
   * Returns the full stored string of the selected node (its user object), not the shortened label
   * that toString shows.
   */
  public String getSelectedItem()
  {
    Node node = (Node)m_treeAvailable.getLastSelectedPathComponent();
    String strItem = (String)node.getUserObject();
    return strItem;
  }
  /**
   * Builds one event whose first and last index are both i and delivers it to each non-null
   * listener in registration order. The tree handler passes 0, and whether the tree has focus as
   * the adjusting flag.
   */
  public void fireListEvent( int i, boolean bIsAdjusting)
  {
    if( m_vctListListeners != null && m_vctListListeners.size() > 0)
    {
      ListSelectionEvent evt = new ListSelectionEvent( this, i, i, bIsAdjusting);
      for( int j=0; j<m_vctListListeners.size(); ++j)
      {
        if( m_vctListListeners.elementAt( j) != null)
          ((ListSelectionListener)m_vctListListeners.elementAt( j)).valueChanged( evt);
      }
    }
  }
  
  /**
   * Builds a fixed 16 by 12 arrow button from an image resource. UpDownButton cannot take focus,
   * so move requests focus for the list itself.
   */
  protected JButton getButton( RscDialog dlg, int nID)
  {
    JButton btn = new UpDownButton( RscImageFactory.getImageIcon( dlg.m_rscBase, nID));
    Dimension dim = new Dimension( 16, 12);
    btn.setPreferredSize( dim);
    btn.setMinimumSize( dim);
    btn.setMaximumSize( dim);
    return btn;
  }
  

  protected JScrollPane m_paneTree = null;
  
  @Override
  public JComponent createCustomControl( RscDialog dlg)
  {
    // The custom control is chosen by dialog item id; ids not handled here return null.
    switch( dlg.m_nID)
    {
      case 1073872971:
        // The root is a TreeNode, so it accepts children. Because it is hidden, top-level items
        // appear as the first visible rows.
        m_nodeRoot = new TreeNode("Available");
        m_treeModel = new DefaultTreeModel( m_nodeRoot);
        m_treeAvailable = new JTree( m_treeModel);
        m_treeAvailable.setVisibleRowCount( 8);
        m_treeAvailable.setRootVisible( false);
        m_treeAvailable.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION);
        m_treeAvailable.addTreeSelectionListener( this);
        // The renderer constructor sets a client property on m_treeAvailable, so the tree must
        // already be assigned before this line runs.
        TreeNodeRenderer renderer = new TreeNodeRenderer( dlg.m_rscBase);
        m_treeAvailable.setCellRenderer( renderer);
        m_treeAvailable.addMouseListener( this);
        m_paneTree = new JScrollPane( m_treeAvailable);
        m_paneTree.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        setSizes();
        return m_paneTree;
      case 1073872977:
        m_btnMoveUp = getButton( dlg, 1073741899);
        return m_btnMoveUp;
      case 1073872978:
        m_btnMoveDown = getButton( dlg, 1073741900);
        return m_btnMoveDown;
      default:
        return null;
    } 
  }

  /**
   * Reports whether the subtree holds at least one leaf item. A node with children is true if any
   * child's subtree holds one. A childless node counts only if it disallows children, that is, if
   * it is a LeafNode. Empty branches left behind after their items move out give false.
   */
  private boolean hasChild( Node node)
  {
    if( node != null)
    {
      int nCount = node.getChildCount();
      if( nCount > 0)
      {
        for( int i=0; i<nCount; ++i)
        {
          Node n = (Node)node.getChildAt( i);
          if( hasChild( n))
            return true;
        }
      }
      else
      {
        boolean bAllow = node.getAllowsChildren();
        if( !bAllow)
          return true;
      }
    }
    return false;
  }
  
  /**
   * Calls setEnabled only when the state differs from the current one.
   */
  private static void setEnabled( JButton btn, boolean bEnabled)
  {
    boolean bCurEnabled = btn.isEnabled();
    if( bCurEnabled != bEnabled)
      btn.setEnabled( bEnabled);
  }
  /**
   * Recomputes all button states from the current data. Add needs a leaf somewhere in the tree and
   * a tree selection. Remove needs a list selection. Up is enabled unless the lowest selected row
   * is 0, and down unless the highest selected row is the last one. With 5 items and rows 1 and 4
   * selected, up is on and down is off.
   */
  private void enableItems()
  {
    // available tree
    if( hasChild( m_nodeRoot))
    {
      Object obj = m_treeAvailable.getLastSelectedPathComponent();
      m_btnAvailable.setEnabled( obj != null);
    }
    else
    {
      m_btnAvailable.setEnabled( false);
    }
    // shown list
    int nCount = m_lstShown.getItemCount();
    if( nCount > 0)
    {
      int iSelection[] = getListSelections();
      if( iSelection == null)
      {
        setEnabled( m_btnShown, false);
        setEnabled( m_btnMoveUp, false);
        setEnabled( m_btnMoveDown, false);
      }
      else
      {
        setEnabled( m_btnShown, true);
        setEnabled( m_btnMoveUp, iSelection[0] > 0);
        setEnabled( m_btnMoveDown, iSelection[iSelection.length - 1] < nCount - 1);
      }
    }
    else
    {
      setEnabled( m_btnShown, false);
      setEnabled( m_btnMoveUp, false);
      setEnabled( m_btnMoveDown, false);
    }
  }
  /**
   * Returns the selected indices sorted ascending by selection sort, or null when nothing is
   * selected. move and enableItems rely on element 0 being the lowest index and the last element
   * the highest.
   */
  private int[] getListSelections()
  {
    int iSelection[] = m_lstShown.getSelectedIndices();
    if( iSelection == null || iSelection.length == 0 || iSelection.length == 1 && iSelection[0] < 0)
    {
      return null;
    }
    // sort
    for( int i=0; i<iSelection.length - 1; ++i)
    {
      int iMin = i;
      for( int j=i+1; j<iSelection.length; ++j)
      {
        if( iSelection[iMin] > iSelection[j])
        {
          iMin = j;
        }
      }
      if( iMin != i)
      {
        int iTmp = iSelection[iMin];
        iSelection[iMin] = iSelection[i];
        iSelection[i] = iTmp;
      }
    }
    return iSelection;
  }
  /**
   * Shifts every selected row by nWhere, where -1 moves up and 1 moves down, and keeps them
   * selected. Moving up processes rows from lowest to highest, and moving down from highest to
   * lowest, so each item is reinserted into a slot its neighbor already vacated. For example, rows
   * 1 and 2 moving up go to 0 and 1 and keep their order.
   */
  private void move( int nWhere)
  {
    int iSelection[] = getListSelections();
    if( iSelection == null || iSelection.length <= 0)
      return;
    
    int iFirst = 0;
    int iLast = iSelection.length;
    int iStep = 1;
    
    if( nWhere < 0)
    {
      // Refuses the whole move if the lowest row would go above row 0.
      if( iSelection[0] <= Math.abs( nWhere) - 1)
        return;
    }
    else
    {
      int nCount = m_lstShown.getItemCount();
      // Refuses the whole move if the highest row would pass the end; with 5 items moving down,
      // the highest selected index must be below 4.
      if( iSelection[iSelection.length - 1] >= nCount - nWhere)
        return;
      iFirst = iSelection.length - 1;
      iLast = -1;
      iStep = -1;
    }
 
    for( int i=iFirst; i!=iLast; i+=iStep)
    {
      String str = m_lstShown.getItem( iSelection[i]);
      m_lstShown.removeItemAt( iSelection[i]);
      iSelection[i] += nWhere;
      m_lstShown.addItem( str, iSelection[i]);
    }
    // The indices were updated in place, so the same array reselects the moved items.
    m_lstShown.setSelectedIndices( iSelection);
    
    // Scrolls to the leading edge of the moved block: the top row when moving up, the bottom row
    // when moving down.
    m_lstShown.getList().ensureIndexIsVisible(  nWhere < 0 ? iSelection[0] : iSelection[iSelection.length-1]);
    
    enableItems();
    m_lstShown.requestFocus();
  }
  /**
   * Moves the selected leaf, or every leaf under a selected branch, into the shown list.
   */
  private void doAvailable()
  {
    Node selNode = (Node)m_treeAvailable.getLastSelectedPathComponent();
    if( selNode == null)
      return;

    boolean bAllowChildren = selNode.getAllowsChildren();
    Node nextSel = null;
    // For a single leaf, the next selection is chosen before the leaf is removed: the next
    // sibling, else the previous sibling, else the parent. This leaves a selection in place for
    // the next press.
    if( !bAllowChildren)
    {
      nextSel = (Node)selNode.getNextSibling();
      if( nextSel == null)
        nextSel = (Node)selNode.getPreviousSibling();
      if( nextSel == null)
        nextSel = (Node)selNode.getParent();
    }
    Vector vct = new Vector();
    // Leaf strings are collected first, so the tree is not modified while it is being walked.
    getAvailableItems( selNode, vct);
    
    for( int i=0; i<vct.size(); ++i)
    {
      String strItem = (String)vct.elementAt( i);
      addShownItem( strItem);
      removeAvailableItem( strItem);
    }
    
    // When a branch was moved, its node stays selected, since only its leaves were removed.
    if( !bAllowChildren)
    {
      if( nextSel == null)
      {
        m_treeAvailable.setSelectionPath( null);
      }
      else
      {
        TreePath path = new TreePath( nextSel.getPath());
        m_treeAvailable.setSelectionPath( path);
        m_treeAvailable.scrollPathToVisible( path);
      }
    }
    
    enableItems();
  }

  /**
   * Returns the selected list items to the tree, last to first. It then reselects the first
   * previously selected row, clamped to the new last row. For example, with three items and rows 1
   * and 2 removed, row 1 clamps to row 0.
   */
  private void doShown()
  {
    String[] str = getSelectedShownItems();
    if( str == null)
      return;
    int iListSel = m_lstShown.getSelectedIndex();
    for( int i=str.length-1; i>=0; --i)
    {
      removeShownItem( str[i]);
      addAvailableItem( str[i]);
    }
    
    if( iListSel >= m_lstShown.getItemCount())
      iListSel = m_lstShown.getItemCount() - 1;
    m_lstShown.setSelectedIndex( iListSel);

    enableItems();
  }
  public void actionPerformed( ActionEvent evt)
  {
    // Only the four known buttons reach setModified; events from any other source return without
    // marking the control modified.
    if( evt.getSource() == m_btnAvailable)
      doAvailable();
    else if( evt.getSource() == m_btnShown)
      doShown();
    else if( evt.getSource() == m_btnMoveUp)
      move( -1);
    else if( evt.getSource() == m_btnMoveDown)
      move( 1);
    else
      return;
    
    setModified( true);
  }
  /**
   * Guard shared by both valueChanged handlers, because each one changes the other control's
   * selection, which would otherwise call the other handler back.
   */
  private boolean m_bInValueChanged = false;
  
  /**
   * Selecting in the list clears the tree selection, so only one side is active at a time. That in
   * turn decides the add and remove button states in enableItems.
   */
  public void valueChanged( ListSelectionEvent evt)
  {
    if( !m_bInValueChanged && (evt.getSource() == m_lstShown || evt.getSource() == m_lstShown.getList()))
    {
      m_bInValueChanged = true;
  
      if( m_treeAvailable.getLastSelectedPathComponent() != null)
        m_treeAvailable.setSelectionPath( null);
        
      enableItems();
      setModified( true);
  
      m_bInValueChanged = false;
    }
  }
  
  public void valueChanged( TreeSelectionEvent evt)
  {
    if( m_bInValueChanged || !(evt.getSource() == m_paneTree || evt.getSource() == m_treeAvailable))
      return;
      
    m_bInValueChanged = true;
    Node selNode = (Node)m_treeAvailable.getLastSelectedPathComponent();
    // The hidden root or an empty selection changes nothing. Otherwise, external listeners are
    // notified before the list selection is cleared.
    if( selNode != null && selNode != m_nodeRoot)
    {
      fireListEvent( 0, m_treeAvailable.hasFocus());
      m_lstShown.setSelectedIndex( -1);      // if click on available tree remove item selection in shown list
      enableItems();
    }
    m_bInValueChanged = false;
  }
  private StringArray m_sa = new StringArray();
  /**
   * Splits an item into path fields at each separator; "a.b.c" gives a, b and c. An empty string
   * gives no fields. A trailing separator adds no empty field, because the loop ends once the
   * remainder is empty. The m_sa buffer is reused across calls.
   */
  private String[] getFields( String strItem)
  {
    m_sa.clear();
    while( strItem.length() > 0)
    {
      int i = strItem.indexOf( m_strSeperator);
      if( i >= 0)
      {
        m_sa.add( strItem.substring( 0, i));
        strItem = strItem.substring( i+1);
      }
      else
      {
        m_sa.add( strItem);
        strItem = "";
      }
    }
    return m_sa.getArray();
  }

  /**
   * Matches children by their displayed last field (toString), not by their full stored string.
   */
  private Node findNode( Node nodeParent, String strItem)
  {
    int nCount = nodeParent.getChildCount();
    for( int i=0; i<nCount; ++i)
    {
      Node node = (Node)nodeParent.getChildAt( i);
      if( strItem.equals( node.toString()))
        return node;
    }
    return null;
  }
  /**
   * Walks down from the root one field at a time, so "a.b" finds child a of the root and then
   * child b of a. Returns null as soon as a level is missing.
   */
  private Node findNode( String strItem)
  {
    Node node = m_nodeRoot;
    if( node == null)
      return null;
    String[] fields = getFields( strItem);
    for( int i=0; i<fields.length; ++i)
    {
      node = findNode( node, fields[i]);
      if( node == null)
        return null;
    }
    return node;
  }
  /**
   * When true, new nodes are inserted in order of their stored strings; when false, they are
   * appended.
   */
  private boolean m_bSorted = true;
  public void setSorted( boolean bSorted)
  {
    m_bSorted = bSorted;
  }
  /**
   * Returns the index of the first child whose stored string compares greater than or equal to
   * obj, so the new node goes just before it. For example, children "a.b" and "a.d" with obj "a.c"
   * give 1. Falls back to the end of the child list, or to 0 for a null parent.
   */
  protected int getChildNodePosition( Node nodeParent, String obj)
  {
    if( nodeParent != null)
    {
      Node node;
      if( m_bSorted)
      {
        for( int i=0; i<nodeParent.getChildCount(); ++i)
        {
          node = (Node)nodeParent.getChildAt( i);
          String strItem = (String)node.getUserObject();
          if( strItem.compareTo( obj) >= 0)
            return i;
        }
      }
      return nodeParent.getChildCount();
    }
    return 0;
  }
  public String[] getAvailableItems()
  {
    Vector vct = new Vector();
    getAvailableItems( m_nodeRoot, vct);
    return vectorToItemArray( vct);
  }
  /**
   * Depth-first collection of leaf strings in tree order. Branches contribute only through their
   * children, and empty branches add nothing.
   */
  private void getAvailableItems( Node nodeParent, Vector vct)
  {
    if( nodeParent != null)
    {
      boolean bAllowsChildren = nodeParent.getAllowsChildren();
      if( bAllowsChildren)
      {
        for( int i=0; i<nodeParent.getChildCount(); ++i)
        {
          getAvailableItems( (Node)nodeParent.getChildAt( i), vct);
        }
      }
      else
      {
        String str = (String)nodeParent.getUserObject();
        if( str != null)
          vct.add( str);
      }
    }
  }
  /**
   * Finds the child whose full stored string equals obj, or inserts a new one through the model so
   * the tree view is notified. bIsLeaf only matters on insert, so an existing node keeps its kind.
   */
  private Node getNode( Node nodeParent, String obj, boolean bIsLeaf)
  {
    Node nodeFound = null;
    int i;
    for( i=0; i<nodeParent.getChildCount(); ++i)
    {
      Node node = (Node)nodeParent.getChildAt( i);
      String objNode = (String)node.getUserObject();
      if( obj.equals( objNode))
      {
        nodeFound = node;
        break;
      }
    }
    if( nodeFound == null)
    {
      Node n;
      n = bIsLeaf ? new LeafNode( obj) : new TreeNode( obj);
      m_treeModel.insertNodeInto( n, nodeParent, getChildNodePosition( nodeParent, obj));
      nodeFound = n;
    }
    return nodeFound;
  }
  /**
   * Builds or reuses the path using cumulative prefixes, so "a.b.c" finds or creates nodes storing
   * "a", "a.b" and "a.b.c". Only the last of these is a LeafNode. Adding the same item twice
   * reuses the existing leaf.
   */
  protected Node addAvailableItem( String strItem)
  {
    String[] fields = getFields( strItem);
    Node node = m_nodeRoot;
    String strVal = "";
    for( int i=0; i<fields.length; ++i)
    {
      if( i > 0)
        strVal += m_strSeperator;
      strVal += fields[i];
      Node nodeNew = getNode( node, strVal, i==fields.length-1);
      node = nodeNew;
    }
    return node;
  }

  /**
   * Changing this value after nodes exist leaves their labels as they were split at construction
   * time.
   */
  private String m_strSeperator = ".";
  public void setSeperator( String strSeperator)
  {
    m_strSeperator = strSeperator;
  }
  private int findItem( String[] a, String strItem)
  {
    for( int i=0; i<a.length; ++i)
    {
      if( strItem.equals( a[i]))
        return i;
    }
    return -1;
  }
  /**
   * Synchronizes the tree with strItems. It first adds items not yet present, then removes leaves
   * no longer listed and prunes the branches that became empty.
   */
  public void setAvailableItems( String[] strItems)
  {
    if( strItems == null)
      return;
    String[] strAvail = getAvailableItems();
    for( int i=0; i<strItems.length; ++i)
    {
      if( strAvail == null || findItem( strAvail, strItems[i]) < 0)
        addAvailableItem( strItems[i]);
    }
    if( strAvail != null)
    {
      for( int i=0; i<strAvail.length; ++i)
      {
        if( findItem( strItems, strAvail[i]) < 0)
        {
          Node node = findNode( strAvail[i]);
          Node parent = node;
          // Climbs upward from a removed leaf. A leaf always qualifies for removal, and a branch
          // only once it has no children left. For example, removing the sole item "a.b" removes
          // its leaf and then the empty branch "a".
          while( (!parent.getAllowsChildren() || parent.getChildCount() == 0) && parent != m_nodeRoot)
          {
            parent = (Node)node.getParent();
            m_treeModel.removeNodeFromParent( node);
            node = parent;
          }
        }
      }
    }
    if( strAvail == null)
      m_treeModel.reload();
    update();
  }
  /**
   * Replaces the list contents. Each item goes through addShownItem, which may create missing
   * parent branches in the tree.
   */
  public void setShownItems( String[] str)
  {
    String[] strAvail = getAvailableItems();
    m_lstShown.removeAllItems();
    if( str != null)
    {
      for( int i=0; i<str.length; ++i)
      {
        addShownItem( str[i]);
      }
    }
    if( strAvail == null)
      m_treeModel.reload();
    update();
  }
  /**
   * Removes only the matched node; its parent branches stay even if they become empty.
   */
  public void removeAvailableItem( String strItem)
  {
    if( strItem == null)
      return;
    Node node = findNode( strItem);
    if( node != null)
      m_treeModel.removeNodeFromParent( node);
  }
  /**
   * Returns the text before the last separator, so "a.b.c" gives "a.b". Returns null when there is
   * no separator or it is at position 0.
   */
  private String getParentString( String str)
  {
    int i = str.lastIndexOf( m_strSeperator);
    if( i <= 0)
      return null;
    return str.substring( 0, i);
  }
  /**
   * Returns the text after the last separator, so "a.b.c" gives "c", or the whole string when
   * there is none. Node uses this as its label.
   */
  private String getChildString( String str)
  {
    int i = str.lastIndexOf( m_strSeperator);
    if( i <= 0)
      return str;
    return str.substring( i + 1);
  }
  protected void addShownItem( String str, boolean bCheckParent)
  {
    if( bCheckParent)
    {
      String strParent = getParentString( str);
      if( strParent != null && findNode( strParent) == null)
      { // parent node does not exist, we need to create auxiliary node
        // Adding and then removing the item leaves its branch path in the tree without the leaf,
        // so moving the item back later places it under that branch.
        addAvailableItem( str);
        removeAvailableItem( str);
      }
    }
    m_lstShown.addItem( str);
  }
  public void addShownItem( String str)
  {
    addShownItem( str, true);
  }
  protected void removeShownItem( String str)
  {
    if( str == null)
      return;
    m_lstShown.removeItem( str);
  }
	private void update()
	{
    enableItems();
	}
  /**
   * Returns the selected strings in ascending row order, or null when nothing is selected.
   */
  public String[] getSelectedShownItems()
  {
    int iSelection[] = getListSelections();
    if( iSelection == null || iSelection.length == 0 || iSelection.length == 1 && iSelection[0] < 0)
      return null;
    String[] str = new String[iSelection.length];
    for( int i=0; i<str.length; ++i)
    {
      str[i] = m_lstShown.getItem( iSelection[i]);
    }
    return str;
  }
  public String[] getShownItems()
  {
    // An empty list gives null, not an empty array.
    if( m_lstShown.getItemCount() < 1)
      return null;
    String[] str = new String[m_lstShown.getItemCount()];
    for( int i=0; i<str.length; ++i)
    {
      str[i] = m_lstShown.getItem( i);
    }
    return str;
  }
  public int findShownItem( String str)
  {
    // Compares with equals and returns the first matching row, or -1 if none matches.
    for( int i=0; i<m_lstShown.getItemCount(); ++i)
    {
      if( str.equals( m_lstShown.getItem( i)))
        return i;
    }
    return -1;
  }

  /************************************************************************************************************
   *                    Mouse - just one click event on (+) or (-) sign then collapase/expand ( BEG)
   ***********************************************************************************************************/
  public void mousePressed( MouseEvent evt)
  {
  }
  
  public void mouseReleased( MouseEvent evt)
  {
  }
  
  public void mouseEntered( MouseEvent evt)
  {
  }
  
  public void mouseExited( MouseEvent evt)
  {
  }

  /**
   * Width in pixels of the expand-icon zone. The renderer sets it from the open icon's width, and
   * mouseClicked toggles rows for clicks with x from 3 up to this width.
   */
  private int m_iIconWidth = 10;
  public void setIconWidth( int w)
  {
    m_iIconWidth = w;
  }
  
  public void mouseClicked( MouseEvent evt)
  {
    // On the tree, a click in the icon zone toggles the row, and a double click elsewhere on a
    // leaf moves it to the list. On the list, a double click with a selection moves the selected
    // items back.
    if( evt.getSource() == m_treeAvailable && m_treeAvailable.getRowForLocation( evt.getX(), evt.getY()) != -1)
    {
      // x is in tree coordinates, so this zone covers only the leftmost strip, not the icons of
      // indented rows.
      if( evt.getX() > 2 && evt.getX() <= m_iIconWidth)
      { // if user clicked on any icon
        TreePath path = m_treeAvailable.getPathForLocation( evt.getX(), evt.getY());
        if( path != null)
        {
          if( m_treeAvailable.isExpanded( path))
            m_treeAvailable.collapsePath( path);
          else
            m_treeAvailable.expandPath( path);
          evt.consume();
        }
      }
      else if( evt.getClickCount() > 1)
      {
        TreePath path = m_treeAvailable.getPathForLocation( evt.getX(), evt.getY());
        if( path != null)
        {
          // Only leaf selections are moved; double clicking a branch leaves it to the tree's own
          // expand handling.
          Node node = (Node)m_treeAvailable.getLastSelectedPathComponent();
          if( node != null && !node.getAllowsChildren())
          {
            doAvailable();
            setModified( true);
          }
        }
      }
    }
    else if( evt.getSource() == m_lstShown.getList() && evt.getClickCount() > 1 && m_lstShown.getSelectedIndex() != -1)
    {
      doShown();
      setModified( true);
    }
  }
  /************************************************************************************************************
   *                    Mouse - just one click event on (+) or (-) sign then collapase/expand ( END)
   ***********************************************************************************************************/
  
  public static String[] vectorToItemArray( Vector vct)
  {
    // Returns null for a null vector, otherwise an array of the same size with each element cast
    // to String.
    String[] strItems = null;
    if( vct != null)
    {
      int nCount = vct.size();
      strItems = new String[nCount];
      for( int i=0; i<nCount; ++i)
        strItems[i] = (String)vct.elementAt( i);
    }
    return strItems;
  }
  /**
   * Branch node. isLeaf is forced to false, so even an empty branch is drawn as a branch rather
   * than a leaf.
   */
  private class TreeNode extends Node
  {
    public TreeNode( String obj)
    {
      super( obj);
      setAllowsChildren( true);
    }
    public boolean isLeaf()
    {
      return false;
    }
  }

  /**
   * Item node holding a full item string. Disallowing children is how hasChild, getAvailableItems
   * and doAvailable tell items from branches.
   */
  private class LeafNode extends Node
  {
    public LeafNode( String obj)
    {
      super( obj);
      setAllowsChildren( false);
    }
    public boolean isLeaf()
    {
      return true;
    }
  }

  /**
   * Stores the full string as the user object but shows only its last field, so "a.b.c" is labeled
   * "c". findNode matches on that label.
   */
  private class Node extends DefaultMutableTreeNode
  {
    private String m_strItem;
    private Node( String obj)
    {
      super( obj);
      m_strItem = getChildString( obj);
    }
    public String toString()
    {
      return m_strItem;
    }
  }
  /**
   * Cannot take focus, so clicking it leaves keyboard focus where it was.
   */
  private static class UpDownButton extends JButton
  {
    public UpDownButton( ImageIcon imageIcon)
    {
      super( imageIcon);
    }
    public boolean isFocusTraversable()
    {
      return false;
    }
    public boolean isFocusable()
    {
      return false;
    }
  }
  /**
   * Icons are loaded on first use and cached in the fields below.
   */
  private class TreeNodeRenderer extends DefaultTreeCellRenderer
  {
    private ImageIcon m_imgOpen = null;
    private ImageIcon m_imgClosed = null;
    private ImageIcon m_imgLeaf = null;
    
    protected ImageIcon getOpenImageIcon()
    {
      if( m_imgOpen == null)
      {
        // Loading the open icon also passes its width to setIconWidth, which sizes the click zone
        // used by mouseClicked.
        m_imgOpen = RscImageFactory.getImageIcon( m_rscBase, 1073741901);
        setIconWidth( m_imgOpen.getIconWidth());
      }
      return m_imgOpen;
    }
    private ImageIcon getClosedImageIcon()
    {
      if( m_imgClosed == null)
        m_imgClosed = RscImageFactory.getImageIcon( m_rscBase, 1073741902);
      return m_imgClosed;
    }

    private ImageIcon getLeafImageIcon()
    {
      if( m_imgLeaf == null)
        m_imgLeaf = RscImageFactory.getImageIcon( m_rscBase, 1073741903);
      return m_imgLeaf;
    }
    private RscBase m_rscBase = null;
    public TreeNodeRenderer( RscBase rscBase)
    {
      super();
      m_rscBase = rscBase;
      setOpenIcon( getOpenImageIcon());
      setClosedIcon( getClosedImageIcon());
      setLeafIcon( getLeafImageIcon());
      
      // do not paint lines
      m_treeAvailable.putClientProperty( "JTree.lineStyle", "None");
    }
    
    public Component getTreeCellRendererComponent( JTree tree, Object obj, boolean bSelected, boolean bExpanded, boolean bLeaf, int nRow, boolean bHasFocus)
    {
      super.getTreeCellRendererComponent( tree, obj, bSelected, bExpanded, bLeaf, nRow, bHasFocus);
      Node node = (Node)obj;
      // Gives a branch with no children the open icon whether or not it is expanded.
      if( node.getAllowsChildren() && node.getChildCount() == 0)
        setIcon( getOpenImageIcon());
      return this;
    }
  }

}
