/*
 * Builds and maintains the Swing tree model behind the designer's data explorer: a hidden root
 * holds seven fixed folders for the report, data sources, data sets, run-time, view-time and
 * system parameters, and security. Each folder and item node gets its tips, children and actions
 * from a DataExHandler supplied by DataExHandlers. Item nodes wrap one workbook object each
 * (query, alias, field, index, parameter, group, macro, source, grant expression), and container
 * nodes rebuild their children in refresh and fire nodeStructureChanged so the tree redraws. The
 * model-level refresh saves expansion state by node key, refreshes, then restores it, and a
 * suppress flag turns nested refreshes into no-ops. setTree must come before any refresh, because
 * saving and restoring state read the tree; data set and alias nodes listen to query events while
 * attached, and a view listener drops the cached default data set.
 */
package com.f1j.swing.designer;

import com.obvivio.util.Debug;
import com.obvivio.util.EnumerationIterator;
import com.f1j.data.DataSet;
import com.f1j.data.GrantExpression;
import com.f1j.data.query.Alias;
import com.f1j.data.query.CalculatedField;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.Index;
import com.f1j.data.query.QueryContext;
import com.f1j.data.query.QueryField;
import com.f1j.data.query.QueryFieldDragSource;
import com.f1j.data.query.QueryListener;
import com.f1j.data.source.Source;
import com.f1j.ss.datarange.DataRange;
import com.f1j.ss.matrix.CalculatedFieldDragSource;
import com.f1j.ss.report.ParameterDisplayModel;
import com.f1j.ss.report.ParameterGroup;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.functions.Macro;
import com.f1j.stdgui.designer.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.StackedIcon;
import com.f1j.swing.tools.TransferableNode;
import com.f1j.swing.tools.TreeDragListener;
import com.f1j.swing.tools.TreeDropListener;
import com.f1j.util.F1Enum;
import com.f1j.util.F1Exception;
import com.f1j.util.ListenerMediator;
import com.f1j.util.Lockable;
import com.f1j.util.StringArray;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class DataExplorerModel extends DefaultTreeModel
{
  /**
   * Built on the JVM-local object MIME type, so these transfers carry live objects only within
   * this JVM; the second argument is just the human-presentable name. A node offers its flavor
   * from getFlavor, and drop targets test for flavors in allowDrop and allowProximityDrop.
   */
  static final DataFlavor REPORT_PARAM_FLAVOR =
    new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "ReportParameter");
  static final DataFlavor PARAM_GROUP_FLAVOR =
    new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "ParameterGroup");
  static final DataFlavor GRANT_EXPRESSION_FLAVOR =
    new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "GrantExpression");

  /**
   * Per-kind behavior that every node delegates to: tips and children for building the tree, plus
   * the edit, add, delete, rename, drag and default-setting actions. getChildren may return null,
   * which every refresh here treats as no children; its boolean receives the refresh's internal
   * flag unchanged, and anything it throws is caught and logged by the calling refresh.
   */
  public interface DataExHandler
  {
    public abstract String getTipText(Object node);
    public abstract Iterator getChildren(Object node, boolean force) throws Exception;

    public abstract boolean edit(Object node, Editor.Listener listener);
    public abstract boolean addChild(Object parent, Editor.Listener listener);
    public abstract boolean add();
    public abstract boolean delete(Object node);
    public abstract boolean duplicate(Object node);
    public abstract boolean rename(Object node, String newName);
    public abstract void    test(Object node);
    public abstract boolean editProperties(Object node);
    public abstract void    preview(Object node, Editor.Listener listener, boolean runPreview);
    public abstract boolean addOther(Object parent);
    public abstract boolean createCascadingParameterGroup();
    public abstract boolean dragInto(TreeDropListener.DropPoint p, 
                                     Object target, Object oWhat, Object oWhere);
    public abstract void    setDefault(Object oDataSet, DataExHandlers.DefaultSetting dflt);
    public abstract boolean toggleCascading(Object node);
    public abstract void    setGrantExpression(Object node, int grantID);
  }

  /**
   * Top-level folders in display order; the constructor adds them to the root in this order, and
   * saveState, restoreState and the model-level refresh iterate this list rather than the root.
   */
  private final List<DataExTreeNode> m_nodes = new ArrayList<>();

  // icons
  private final Icon m_dataSetIcon;
  private final Icon m_dataSetObjectIcon;
  private final Icon m_dataSetIndexIcon;
  private final Icon m_secureDataSetIcon;
  private final Icon m_dataSetAliasIcon;
  private final Icon m_dataSourceIcon;
  private final Icon m_reportParamIcon;
  private final Icon m_dataSetFieldIcon;
  private final Icon m_reportGroupIcon;
  private final Icon m_cascadingMarkerIcon;
  private final Icon m_calculatedFieldIcon;
  private final Icon m_macroIcon;
  private final Icon m_macroFolderIcon;
  /**
   * Error text a ReportParameterNode stores on itself when its parameter group rejects the
   * parameter.
   */
  private final String m_parameterError;
  private final Icon m_securityIcon;
  private final Icon m_usersACLIcon;
  private final Icon m_grantExpressionIcon;

  /**
   * Supplies every handler passed to the nodes; it is created with this model in the constructor.
   */
  private final DataExHandlers m_handlers;

  /**
   * Folders kept in fields so findNodeForDataObject can start its search at the one folder that
   * can hold a given object.
   */
  private final DataExTreeNode m_runtimeParameterFolder;
  private final DataExTreeNode m_viewtimeParameterFolder;
  private final DataExTreeNode m_systemParameterFolder;
  private final DataExTreeNode m_datasetFolder;
  private final DataExTreeNode m_securityFolder;
  /**
   * Answers whether a parameter group is view-time, which decides which parameter folder is
   * searched for a group.
   */
  private final ParameterDisplayModel m_parameterDisplayModel;

  private final JBook m_jBook;
  private final String m_dataSetObjectsTitle;
  private final String m_securityName;
  private final String m_securityIdsTitle;
  private final Properties m_properties;
  
  /**
   * Cached result of getDefaultDataSet; null means not yet computed, and clearDefaultDataSet
   * resets it.
   */
  private DataSet m_defaultDataSet = null;
  /**
   * Set by setTree; saveState, restoreState, defaultRestoreOperation and DataSetNode.refresh all
   * read or change expansion through it, so it must be set before the first refresh.
   */
  private DataExplorerTree m_tree;
  private final DesignFrame m_frame;
  private final Resources m_rsc;
  /**
   * Running number for auto-created index names; DataSetObjectNode.refresh zeroes it and
   * getIndexName pre-increments it, so numbering restarts at 1 for each data set object.
   */
  private int m_internalIndexCount;
  private String m_internalIndexName;
  /**
   * Names of data sets marked as sorted; null until setSortedDataSets or the first
   * toggleSortedDataSet creates it.
   */
  private StringArray m_sortedDataSets;

  /**
   * True while a model-level refresh runs; nested refresh calls, such as those from editor
   * listeners, return at once instead of re-entering.
   */
  private boolean m_suppressRefresh = false;

  /**
   * Wires the model to the design frame: registers a view listener, loads every icon and label
   * from the book group's Resources by numeric id, and builds the seven top-level folders under a
   * hidden root. No folder is filled here; contents first appear on the refresh that setTree
   * triggers.
   */
  public DataExplorerModel(DesignFrame frame)
  {
    // The root stays null until setRoot at the end, once every folder has been attached.
    super(null);
    
    m_frame = frame;
    m_handlers = new DataExHandlers(m_frame, this);
    m_jBook = m_frame.getDesign().jBook();
    m_properties = m_frame.getWorkspace().getProperties();

    // Each view change clears the cached default data set; see ViewListener.
    m_frame.getDesign().controller().getSSView().addViewListener(new ViewListener());

    m_parameterDisplayModel = m_jBook.getBook().getReportParameterCollection(false).getParameterDisplayModel();

    // Resources come from the book's group; every icon and label id below is looked up in this one
    // object.
    m_rsc = Resources.lockAndGetResources(m_jBook.getBook().getGroup());
    m_dataSetIcon = new ImageIcon(m_rsc.getImageData(1073742307));
    m_dataSetObjectIcon = new ImageIcon(m_rsc.getImageData(1073742308));
    m_dataSetIndexIcon = new ImageIcon(m_rsc.getImageData(1073742309));
    m_secureDataSetIcon = new ImageIcon(m_rsc.getImageData(1073742310));
    // Uses the same image id as m_dataSetIcon, so alias and data set nodes share an image.
    m_dataSetAliasIcon = new ImageIcon(m_rsc.getImageData(1073742307));
    m_dataSourceIcon = new ImageIcon(m_rsc.getImageData(1073742312));
    m_reportParamIcon = new ImageIcon(m_rsc.getImageData(1073742314));
    m_dataSetFieldIcon = new ImageIcon(m_rsc.getImageData(1073742315));
    m_reportGroupIcon = new ImageIcon(m_rsc.getImageData(1073742313));
    m_cascadingMarkerIcon = new ImageIcon(m_rsc.getImageData(1073742322));
    m_calculatedFieldIcon = new ImageIcon(m_rsc.getImageData(1073742319));
    m_macroIcon = new ImageIcon(m_rsc.getImageData(1073742320));
    m_macroFolderIcon = new ImageIcon(m_rsc.getImageData(1073742321));
    m_parameterError = m_rsc.getString(1073741932);
    
    m_securityIcon = new ImageIcon(m_rsc.getImageData(1073742324));
    m_usersACLIcon = new ImageIcon(m_rsc.getImageData(1073742323));
    m_grantExpressionIcon =
      new ImageIcon(m_rsc.getImageData(1073742325));
    m_securityName = m_rsc.getString(1073742284);
    m_securityIdsTitle = m_rsc.getString(1073742285);
    m_dataSetObjectsTitle = m_rsc.getString(1073742283);

    m_internalIndexName = m_rsc.getString(1073742291);

    RootNode root = new RootNode();

    m_nodes.add(new ReportNode(m_handlers.getReportHandler(),
      new ImageIcon(m_rsc.getImageData(1073742305)), m_rsc.getString(1073742263)));
    m_nodes.add(new DataSourceCategoryNode(m_handlers.getDataSourceFolderHandler(),     
      new ImageIcon(m_rsc.getImageData(1073742311)), m_rsc.getString(1073742265)));
    m_nodes.add(m_datasetFolder = new DataSetCategoryNode(m_handlers.getDataSetFolderHandler(),
      new ImageIcon(m_rsc.getImageData(1073742306)), m_rsc.getString(1073742266)));
    m_nodes.add(m_runtimeParameterFolder = new ReportParameterCategoryNode(m_handlers.getRunParamFolderHandler(),
      new ImageIcon(m_rsc.getImageData(1073742313)), m_rsc.getString(1073742268)));
    m_nodes.add(m_viewtimeParameterFolder = new ReportParameterCategoryNode(m_handlers.getViewParamFolderHandler(),
      new ImageIcon(m_rsc.getImageData(1073742313)), m_rsc.getString(1073742269)));
    m_nodes.add(m_systemParameterFolder = new SystemReportParameterCategoryNode(m_handlers.getSystemParamFolderHandler(),
      new ImageIcon(m_rsc.getImageData(1073742313)), m_rsc.getString(1073742270)));
    // SecurityNode builds its icon and title from fields assigned above, so it has to be created
    // after them.
    m_nodes.add(m_securityFolder = new SecurityNode(m_handlers.getSecurityHandler()));

    // The order of m_nodes fixes the order of the folders under the root.
    Iterator iter = m_nodes.iterator();
    while (iter.hasNext())
    {
      root.add((DataExTreeNode) iter.next());
    }

    setRoot(root);
  }

  protected Properties getProperties() {
    return m_properties;
  }

  /**
   * The immediate refresh fills every folder; it is also the first point at which saveState can
   * read expansion from the tree.
   */
  void setTree(DataExplorerTree tree)
  {
    m_tree = tree;
    refresh();
  }

  /**
   * Encodes expansion as one '0' or '1' per node, in preorder across all top-level folders; for
   * example, an expanded folder whose single child is a collapsed leaf contributes "10".
   */
  String getRowExpansionString()
  {
    StringBuffer buf = new StringBuffer();
    saveState(buf);
    return buf.toString();
  }


  /**
   * Walks every top-level folder, storing each node's expansion under its getKey value and, when
   * buf is non-null, appending the same flags in visiting order. Passing null only builds the map.
   */
  private Map saveState(StringBuffer buf)
  {
    HashMap map = new HashMap();
    Iterator iter = m_nodes.iterator();
    while (iter.hasNext())
    {
      DataExTreeNode node = (DataExTreeNode) iter.next();
      node.saveState(map, buf);
    }
    return map;
  }

  /**
   * Re-applies expansion to rebuilt nodes by looking up each node's key; nodes whose key was never
   * saved get their defaultRestoreOperation instead.
   */
  private void restoreState(Map map)
  {
    Iterator iter = m_nodes.iterator();
    while (iter.hasNext())
    {
      DataExTreeNode node = (DataExTreeNode) iter.next();
      node.restoreState(map);
    }
  }

  void refresh()
  {
    refresh(null, false);
  }

  void setSuppressRefresh(boolean suppress)
  {
    m_suppressRefresh = suppress;
  }

  /**
   * Expansion is captured before and replayed after because rebuilding children and firing
   * nodeStructureChanged drops the tree's record of expanded paths. A null node refreshes every
   * folder. The internal flag goes unchanged to node refresh and handler getChildren; data set and
   * alias nodes show an error dialog on failure only when it is true.
   */
  void refresh(DataExTreeNode node, boolean internal)
  {
    // refresh the node requested.  If the node is null, refresh all
    // the root level nodes.
    if (!m_suppressRefresh)
    {
      // Set before any node work so listeners fired during the rebuild cannot start a second save,
      // refresh and restore cycle; cleared in finally so an exception does not leave refresh
      // switched off.
      setSuppressRefresh(true);
      try
      {
        Map map = saveState(null);
        if (node != null)
        {
          node.refresh(internal);
        }
        else
        {
          Iterator iter = m_nodes.iterator();
          while (iter.hasNext())
          {
            Object next = iter.next();
            DataExTreeNode n = (DataExTreeNode) next;
            n.refresh(internal);
          }
        }
        restoreState(map);
      }
      finally
      {
        setSuppressRefresh(false);
      }
    }
  }

  /**
   * Falls back from the selected data range's default, to the current sheet's, to the book's, and
   * caches the first non-null one; with no selected range it starts at the sheet. The cache holds
   * until clearDefaultDataSet, which runs on each view change. If all three are null nothing is
   * cached, and the lookup repeats on the next call.
   */
  DataSet getDefaultDataSet()
  {
    if (m_defaultDataSet == null)
    {
      DataRange rng = m_jBook.getSelectedDataRange();
      m_defaultDataSet = null;
      if (rng != null)
      {
        m_defaultDataSet = rng.getDefaultDataSet();
      }

      if (m_defaultDataSet == null)
      {
        m_defaultDataSet = m_jBook.getBook().getSheet(m_jBook.getSheet()).getDefaultDataSet();
      }

      if (m_defaultDataSet == null)
      {
        m_defaultDataSet = m_jBook.getBook().getDefaultDataSet();
      }
    }
    return m_defaultDataSet;
  }

  /**
   * Returns a fresh wrapper on each call that delegates to the JBook lock; callers pair getLock
   * with releaseLock in a finally block, as the alias node does around its query lookups.
   */
  Lockable getLockable()
  {
    return new Lockable()
    {
      public void getLock()
      {
        m_jBook.getLock();
      }

      public void releaseLock()
      {
        m_jBook.releaseLock();
      }
    };
  }

  /**
   * Dispatches on the object's type to the folder that can contain it and searches there; returns
   * null for any other type or when no node holds the object.
   */
  DataExTreeNode findNodeForDataObject(Object source)
  {
    DataExTreeNode result = null;
    // Data sets and aliases both live under the data set folder.
    if (source instanceof DataQuery || source instanceof Alias)
    {
      result = findNodeForDataObject(m_datasetFolder, source);
    }
    else if (source instanceof ReportParameter)
    {
      result = findNodeForDataObject((ReportParameter) source);
    }
    else if (source instanceof ParameterGroup)
    {
      result = findNodeForDataObject((ParameterGroup) source);
    }
    else if (source instanceof GrantExpression)
    {
      result = findNodeForDataObject((GrantExpression) source);
    }
    return result;
  }

  DataExTreeNode findNodeForDataObject(ParameterGroup source)
  {
    // Groups are placed by name: a view-time group is searched under the view-time folder, any
    // other group under the run-time folder.
    return findNodeForDataObject(m_parameterDisplayModel.isViewTimeGroup(source.getName()) ?
      m_viewtimeParameterFolder : m_runtimeParameterFolder, source);
  }

  DataExTreeNode findNodeForDataObject(ReportParameter source)
  {
    // The system flag is checked before the view flag, so a system parameter that is also
    // view-time is searched in the system folder.
    return findNodeForDataObject(source.isSystem() ? 
      m_systemParameterFolder : (source.isView() ? m_viewtimeParameterFolder : m_runtimeParameterFolder), source);
  }

  DataExTreeNode findNodeForDataObject(GrantExpression source)
  {
    return findNodeForDataObject(m_securityFolder, source);
  }

  /**
   * Compares by identity, not equals, so it finds only the node wrapping this exact instance. The
   * search covers the whole subtree, parent included, and stops at the first match; nodes whose
   * data object is the node itself, such as calculated field and index nodes, never match a
   * workbook object.
   */
  DataExTreeNode findNodeForDataObject(DataExTreeNode parent, Object source)
  {
    DataExTreeNode destNode = null;
    Iterator iter = getNodeIterator(parent);
    while (iter.hasNext() && destNode == null)
    {
      DataExTreeNode node = (DataExTreeNode) iter.next();
      if (source == node.getDataObject())
      {
        destNode = node;
      }
    }
    return destNode;
  }

  /**
   * Wraps the subtree's postorder enumeration, which visits children before their parent and ends
   * with parent itself.
   */
  Iterator getNodeIterator(DataExTreeNode parent)
  {
    return new EnumerationIterator(parent.depthFirstEnumeration());
  }

  /**
   * Matches by data set name only, and only for data set and alias nodes; any other node type, or
   * a null node or data set, gives false. A node whose data set has a null name never matches,
   * because its name becomes an empty string while the other side's null name makes equals return
   * false. The alias branch reads the alias as a DataSet and applies the same rule.
   */
  static boolean isEqualToDataSet(DataExTreeNode node, DataSet dataSet)
  {
    boolean bEqual = false;
    if (node != null && dataSet != null)
    {
      if (node.getType() == DataExNodeType.DATA_SET)
      {
        DataSet nodeDataSet = (DataSet) node.getDataObject();
        String nodeName = nodeDataSet.getName() == null ? "" : nodeDataSet.getName();
        bEqual = nodeName.equals(dataSet.getName());
      }
      else if (node.getType() == DataExNodeType.DATA_SET_ALIAS)
      {
        DataSet nodeDataSet = (DataSet) node.getDataObject();
        String nodeName = nodeDataSet.getName() == null ? "" : nodeDataSet.getName();
        bEqual = nodeName.equals(dataSet.getName());
      }
    }
    return bEqual;
  }

  /**
   * Backs the checkmarks of the default book, sheet and range actions: each asks whether this node
   * names the current default at that level.
   */
  public boolean isDefaultBookChecked(DataExTreeNode node)
  {
    return isEqualToDataSet(node, m_jBook.getBook().getDefaultDataSet());
  }

  public boolean isDefaultSheetChecked(DataExTreeNode node)
  {
    return isEqualToDataSet(node, m_jBook.getBook().getSheet(m_jBook.getSheet()).getDefaultDataSet());
  }

  /**
   * Enabled only while a data range is selected; the node is not consulted.
   */
  public boolean isDefaultRangeEnabled(DataExTreeNode node)
  {
    return null != (m_jBook.getSelectedDataRange());
  }

  /**
   * Stays unchecked when no data range is selected.
   */
  public boolean isDefaultRangeChecked(DataExTreeNode node)
  {
    boolean isChecked = false;
    DataRange range = m_jBook.getSelectedDataRange();
    if (range != null)
    {
      isChecked = isEqualToDataSet(node, range.getDefaultDataSet());
    }
    return isChecked;
  }

  /**
   * Precondition: node wraps a ParameterGroup, otherwise the cast fails.
   */
  public boolean isCascadingGroupChecked(DataExTreeNode node)
  {
    ParameterGroup group = (ParameterGroup) node.getDataObject();
    return group.getCascading();
  }

  /**
   * Drops the cached default, then fires a structure change on the root-to-data-set-folder path
   * with no child indices so the tree re-reads that folder. Expansion is saved first and replayed
   * afterwards, because the structure event collapses the folder.
   */
  public void clearDefaultDataSet()
  {
    m_defaultDataSet = null;
    Map treeState = saveState(null);
    fireTreeStructureChanged(this, new Object[]
    {
      getRoot(), m_datasetFolder
    }, new int[0], new Object[0]);
    restoreState(treeState);
  }

  /**
   * Precondition: node's data object is a DataQuery, as for data set and data set object nodes. A
   * null result means the query has no grant expression, which is also what selects the plain data
   * set icon.
   */
  protected GrantExpression getGrantExpression(DataExTreeNode node)
  {
    DataQuery query = getDataQuery(node);
    return query.getGrantExpression();
  }

  protected DataQuery getDataQuery(DataExTreeNode node)
  {
    return (DataQuery) node.getDataObject();
  }

  protected Iterator getGrantExpressions()
  {
    return m_jBook.getDataSourceCollection().getGrantExpressions().iterator();
  }

  /**
   * Precondition: node is a DataSetIndexNode; any other node throws ClassCastException.
   */
  protected boolean wasIndexAutoCreated(DataExTreeNode node)
  {
    return ((DataSetIndexNode) node).m_index.wasAutoCreated();
  }

  /**
   * The listener refreshes just this node through the model-level refresh; a null node makes it
   * refresh every folder.
   */
  EditorListener createEditorListener(DataExTreeNode node)
  {
    return new EditorListener(node);
  }

  /**
   * Returns the names of all sorted datasets.
   */
  String[] getSortedDataSets()
  {
    return m_sortedDataSets.getArray();
  }

  /**
   * Replaces the list outright, passing the three false flags to StringArray unchanged, and
   * triggers a full refresh.
   */
  void setSortedDataSets(String[] names)
  {
    m_sortedDataSets = new StringArray(names, false, false, false);
    refresh();
  }

  /**
   * False when no list exists yet; otherwise a find result of -1 means the name is absent.
   */
  boolean isDataSetSorted(String dsName)
  {
    return m_sortedDataSets != null && m_sortedDataSets.find(dsName) != -1;
  }

  /**
   * Flips membership for one name, creating an empty list on first use. Unlike setSortedDataSets
   * it does not refresh, so the tree reflects the change only on a later refresh.
   */
  void toggleSortedDataSet(String dsName)
  {
    if (isDataSetSorted(dsName))
    {
      m_sortedDataSets.remove(dsName);
    }
    else
    {
      if (m_sortedDataSets == null)
      {
        m_sortedDataSets = new StringArray(new String[0], false, false, false);
      }
      m_sortedDataSets.add(dsName);
    }
  }

  /**
   * Keeps the sorted list in step with a rename, acting only when the name changes and the old
   * name is listed. A null newName removes the old entry without adding one, so ("A", null) simply
   * drops A; oldName must be non-null.
   */
  void fixupSortedDataSet(String oldName, String newName)
  {
    if (!oldName.equals(newName) && isDataSetSorted(oldName))
    {
      m_sortedDataSets.remove(oldName);
      if (newName != null)
      {
        m_sortedDataSets.add(newName);
      }
    }
  }
  
  /**
   * Maps each child's data object to the child so a rebuild can reuse existing nodes. Children
   * with a null data object are skipped, and if two children share a data object the later one
   * wins; lookups use the data objects' equals and hashCode.
   */
  static Map mapChildren(DataExTreeNode node)
  {
    Enumeration children = node.children();
    Map map = new HashMap();
    if (children != null)
    {
      while (children.hasMoreElements())
      {
        DataExTreeNode child = (DataExTreeNode) children.nextElement();
        if (child.getDataObject() != null)
        {
          map.put(child.getDataObject(), child);
        }
      }
    }
    return map;
  }

  /**
   * Editor change and apply both trigger the same node refresh, which is skipped while another
   * model-level refresh is running.
   */
  class EditorListener implements Editor.Listener
  {
    private final DataExTreeNode m_refreshNode;

    private EditorListener(DataExTreeNode node)
    {
      m_refreshNode = node;
    }

    public void editorChanged(Editor editor)
    {
      refresh(m_refreshNode, false);
    }

    public void onApply(Editor editor)
    {
      refresh(m_refreshNode, false);
    }
  }

  /**
   * Hidden top node with no handler or icon; returning null from getParent and getType keeps it
   * out of every type check and parent walk.
   */
  class RootNode extends DataExTreeNode
  {
    RootNode()
    {
      super(null, null, "ROOT", "ROOT");
    }

    DataExNodeType getType()
    {
      return null;
    }

    public TreeNode getParent()
    {
      return null;
    }
  }

  /**
   * Base for every node: holds the display name, tip, icon and handler, and defines the hooks
   * subclasses override, namely refresh to rebuild children, getDataObject to expose the wrapped
   * object, getKey for expansion state, and drag and drop permissions, which by default refuse
   * everything.
   */
  abstract class DataExTreeNode extends DefaultMutableTreeNode implements TreeDropListener.DropNode, TreeDragListener.DragNode
  {
    /**
     * Mutable so refresh can pick up renames of the wrapped object.
     */
    protected String m_name;
    protected String m_tipText;

    protected final Icon m_icon;
    protected final DataExHandler m_handler;

    protected String m_errorText;

    /**
     * One editor value per node, reused and re-filled on each getEditorValue call.
     */
    protected final DataExplorerTree.EditorValue m_editorValue;

    /**
     * Kept apart from the tree's own expansion; saveState reads expansion from the tree, not from
     * this flag.
     */
    private boolean m_isExpanded = true;

    DataExTreeNode(DataExHandler handler, Icon icon, String name, String tipText)
    {
      m_name = name;
      m_tipText = tipText;
      m_icon = icon;
      m_handler = handler;
      m_editorValue = new DataExplorerTree.EditorValue(icon);
      
    }

    /**
     * Leaf status follows the current child count rather than getAllowsChildren, so an empty
     * folder is drawn as a leaf until it gets children.
     */
    public boolean isLeaf()
    {
      return getChildCount() == 0;
    }

    public int getIndex(TreeNode aChild)
    {
      return super.getIndex(aChild);
    }

    public DataExplorerTree.EditorValue getEditorValue()
    {
      // Re-set from toString on every call, so the editor starts from the current label, including
      // any priority suffix a data set adds.
      m_editorValue.setValue(toString());
      return m_editorValue;
    }

    public boolean getAllowsChildren()
    {
      return true;
    }

    public String toString()
    {
      return m_name;
    }

    public String getToolTip()
    {
      return m_tipText;
    }

    /**
     * Key for saved expansion state: the data object when present, else the name. Nodes whose data
     * object is the node itself produce a new key on each rebuild, so their old state is never
     * found and the default restore applies.
     */
    public Object getKey()
    {
      Object dataObject = getDataObject();
      return (dataObject != null) ? dataObject : m_name;
    }

    /**
     * A node has a problem when any descendant reports one; the default node has none of its own.
     * Subclasses whose hasProblem asks their parent rely on that parent overriding this method, or
     * the two calls would recurse without end.
     */
    public boolean hasProblem()
    {
      Iterator iter = new EnumerationIterator(children());
      boolean bFound = false;
      while (iter.hasNext() && !bFound)
      {
        DataExTreeNode node = (DataExTreeNode) iter.next();
        bFound = node.hasProblem();
      }
      return bFound;
    }

    public String getErrorText()
    {
      return m_errorText;
    }

    public void setErrorText(String errorText)
    {
      m_errorText = errorText;
    }

    public void clearErrorText()
    {
      setErrorText(null);
    }

    Icon getIcon()
    {
      return m_icon;
    }

    DataExHandler getHandler()
    {
      return m_handler;
    }

    boolean isEditable()
    {
      return false;
    }

    /**
     * By default a node stands for itself; subclasses return the workbook object they wrap.
     */
    Object getDataObject()
    {
      return this;
    }

    abstract DataExNodeType getType();

    /**
     * Does nothing by default; container nodes override it to rebuild their children.
     */
    void refresh(boolean internal)
    {
    }

    public boolean allowSwingDrag()
    {
      return false;
    }

    public boolean allowMvcDrag()
    {
      return false;
    }

    public DataFlavor getFlavor()
    {
      return null;
    }

    public boolean allowDrop(DataFlavor[] flavors)
    {
      return false;
    }

    public boolean allowProximityDrop(DataFlavor[] flavors)
    {
      return false;
    }
    
    public void setExpanded(boolean isExpanded)
    {
    	m_isExpanded = isExpanded;
    }
    
    public boolean isExpanded()
    {
    	return m_isExpanded;
    }
    
    /**
     * Preorder: a node's flag is recorded before its children's, so the string from
     * getRowExpansionString lists a parent before its subtree. Reads the tree, so m_tree must be
     * set. Entries with equal keys overwrite each other, and the last one visited wins.
     */
    public void saveState(Map map, StringBuffer buf)
    {
      boolean exp = m_tree.isNodeExpanded(this);
      if (buf != null)
      {
        buf.append(exp ? '1' : '0');
      }
      map.put(getKey(), exp ? Boolean.TRUE : Boolean.FALSE);

      int count = getChildCount();
      for (int i = 0; i < count; i++)
      {
        DataExTreeNode node = (DataExTreeNode) getChildAt(i);
        node.saveState(map, buf);
      }
    }

    /**
     * A saved true expands the node, a saved false leaves it as the rebuild left it, and a missing
     * entry means the node is new and gets the default. Children are visited after their parent,
     * so expansion proceeds top down.
     */
    public void restoreState(Map map)
    {
      Object o = map.get(getKey());
      if (o == Boolean.TRUE)
      {
        m_tree.expand(this);
      }
      else if (o == null)
      {
        defaultRestoreOperation();
      }

      int count = getChildCount();
      for (int i = 0; i < count; i++)
      {
        DataExTreeNode node = (DataExTreeNode) getChildAt(i);
        node.restoreState(map);
      }
    }

    /**
     * Expands the parent and this node so newly added nodes become visible; the system parameter
     * folder and its nodes, the data set object node and the data set objects folder override this
     * with an empty body.
     */
    public void defaultRestoreOperation()
    {
      m_tree.expand((DataExTreeNode) getParent());
      m_tree.expand(this);
    }
  }

  /**
   * Leaf for a calculated field; m_dataSet is the query or alias it was listed under, which drop
   * targets read through CalculatedFieldDragSource.
   */
  class CalculatedFieldNode extends DataExTreeNode implements CalculatedFieldDragSource
  {
    private final DataSet m_dataSet;
    private final CalculatedField m_field;

    CalculatedFieldNode(DataExHandler handler, DataSet dataSet, CalculatedField field)
    {
      super(handler, m_calculatedFieldIcon, field.getName(), handler.getTipText(field));
      m_dataSet = dataSet;
      m_field = field;
    }

    boolean isEditable()
    {
      return true;
    }

    DataExNodeType getType()
    {
      return DataExNodeType.CALCULATED_FIELD;
    }

    public boolean getAllowsChildren()
    {
      return false;
    }

    /**
     * The parent is only ever a DataSetNode or DataSetAliasNode, both of which override
     * hasProblem, so this call does not recurse back down.
     */
    public boolean hasProblem()
    {
      return ((DataExTreeNode) getParent()).hasProblem();
    }

    public Object getDataObject()
    {
      return this;
    }

    public boolean allowMvcDrag()
    {
      return true;
    }

    public DataSet getDataSet()
    {
      return m_dataSet;
    }

    public CalculatedField getField()
    {
      return m_field;
    }
  }

  /**
   * Leaf for one query field, draggable through QueryFieldDragSource; it reports the query as its
   * data set and takes its problem state from its parent.
   */
  class DataSetFieldNode extends DataExTreeNode implements QueryFieldDragSource
  {
    private final DataQuery m_query;

    private final DataExHandlers.FieldDescriptor m_field;

    DataSetFieldNode(DataExHandler handler, DataQuery query, DataExHandlers.FieldDescriptor field)
    {
      super(handler, m_dataSetFieldIcon, field.toString(), handler.getTipText(field));
      m_query = query;
      m_field = field;
    }

    public boolean hasProblem()
    {
      return ((DataExTreeNode) getParent()).hasProblem();
    }

    DataExNodeType getType()
    {
      return DataExNodeType.DATA_SET_FIELD;
    }

    public boolean getAllowsChildren()
    {
      return false;
    }

    public boolean allowMvcDrag()
    {
      return true;
    }

    public DataSet getDataSet()
    {
      return m_query;
    }

    public QueryField getQueryField()
    {
      return m_field.getQueryField();
    }

    public String getFieldName()
    {
      return m_field.toString();
    }

    /**
     * Prefixed so a field name cannot collide with the other keys in the shared state map, which
     * mixes names, prefixed strings and data objects.
     */
    public Object getKey()
    {
      return "Field:" + m_field.toString();
    }
  }

  /**
   * The same field leaf, but it reports the alias instead of the underlying query as its data set,
   * so a drop binds through the alias.
   */
  class AliasFieldNode extends DataSetFieldNode
  {
    private final Alias m_alias;

    AliasFieldNode(DataExHandler handler, Alias alias, DataQuery query, DataExHandlers.FieldDescriptor field)
    {
      super(handler, query, field);
      m_alias = alias;
    }

    DataExNodeType getType()
    {
      return DataExNodeType.DATA_SET_FIELD;
    }

    public DataSet getDataSet() {
      return m_alias;
    }
  }

  /**
   * Wraps a parameter group and lists its non-system parameters. The cascading marker icon is
   * chosen once at construction, so a change in cascading shows only when the folder refresh
   * builds a new group node.
   */
  class ParameterGroupNode extends DataExTreeNode
  {
    private final ParameterGroup m_group;

    ParameterGroupNode(DataExHandler handler, ParameterGroup group)
    {
      super(handler, group.getCascading() ? new StackedIcon(m_cascadingMarkerIcon, m_reportGroupIcon) : m_reportGroupIcon, group.getName(), group.getDisplayName());
      m_group = group;
    }

    DataExNodeType getType()
    {
      return DataExNodeType.REPORT_PARAM_GROUP;
    }

    Object getDataObject()
    {
      return m_group;
    }

    boolean isEditable()
    {
      return true;
    }

    /**
     * Children are removed only after getChildren returns, so a handler that throws leaves the old
     * children in place; the failure is logged.
     */
    void refresh(boolean internal)
    {
      m_name = m_group.getName();
      m_tipText = getHandler().getTipText(m_group);
      try
      {
        Iterator iter = getHandler().getChildren(m_group, internal);
        removeAllChildren();
        if (iter != null)
        {
          while (iter.hasNext())
          {
            ReportParameter parameter = (ReportParameter) iter.next();
            if (!parameter.isSystem())
            {
              add(new ReportParameterNode(m_handlers.getReportParamHandler(), parameter));
            }
          }
        }
        nodeStructureChanged(this);
      }
      catch (Exception e)
      {
        Debug.logException(e);
      }
    }

    /**
     * Report parameters may be dropped both onto and next to a group.
     */
    public boolean allowDrop(DataFlavor[] flavors)
    {
      return TransferableNode.isContainsFlavor(flavors, REPORT_PARAM_FLAVOR);
    }

    public boolean allowProximityDrop(DataFlavor[] flavors)
    {
      return TransferableNode.isContainsFlavor(flavors, REPORT_PARAM_FLAVOR);
    }

    public DataFlavor getFlavor()
    {
      return PARAM_GROUP_FLAVOR;
    }

    public boolean allowSwingDrag()
    {
      return true;
    }
  }

  /**
   * Run-time or view-time folder; its parameters become editable, draggable ReportParameterNodes,
   * and it accepts dropped parameters and groups.
   */
  class ReportParameterCategoryNode extends BaseReportParameterCategoryNode
  {
    ReportParameterCategoryNode(DataExHandler handler, Icon icon, String name)
    {
      super(handler, icon, name);
    }

    DataExTreeNode createParameterNode(ReportParameter parameter)
    {
      return new ReportParameterNode(m_handlers.getReportParamHandler(), parameter);
    }

    DataExNodeType getType()
    {
      return DataExNodeType.REPORT_PARAM_FOLDER;
    }

    public boolean allowDrop(DataFlavor[] flavors)
    {
      return TransferableNode.isContainsFlavor(flavors, REPORT_PARAM_FLAVOR) ||
        TransferableNode.isContainsFlavor(flavors, PARAM_GROUP_FLAVOR);
    }
  }

  /**
   * Folder for system parameters; its empty defaultRestoreOperation keeps it and its parent from
   * being expanded when it has no saved state.
   */
  class SystemReportParameterCategoryNode extends BaseReportParameterCategoryNode
  {
    SystemReportParameterCategoryNode(DataExHandler handler, Icon icon, String name)
    {
      super(handler, icon, name);
    }

    DataExTreeNode createParameterNode(ReportParameter parameter)
    {
      return new SystemReportParameterNode(m_handlers.getSystemReportParamHandler(), parameter);
    }

    DataExNodeType getType()
    {
      return DataExNodeType.SYSTEM_REPORT_PARAM_FOLDER;
    }

    public void defaultRestoreOperation()
    {
    }
  }

  /**
   * Shared rebuild for the parameter folders: each listens to workspace editor changes, and
   * refresh turns handler children into parameter or group nodes through createParameterNode.
   */
  abstract class BaseReportParameterCategoryNode extends DataExTreeNode implements Workspace.EditorsListener
  {
    BaseReportParameterCategoryNode(DataExHandler handler, Icon icon, String name)
    {
      super(handler, icon, name, handler.getTipText(name));
      // Registers during construction, so every folder instance stays subscribed to the workspace.
      m_frame.getWorkspace().addEditorsListener(this);
    }

    /**
     * Attaches a listener that refreshes this folder to each open query editor, so changes made
     * there rebuild this folder's parameter list.
     */
    public void editorsChanged(Workspace workspace)
    {
      Iterator editorIter = workspace.getEditorIterator();
      while (editorIter.hasNext())
      {
        Editor editor = (Editor) editorIter.next();
        if (editor instanceof QueryEditorTab)
        {
          editor.addListener(createEditorListener(this));
        }
      }
    }

    abstract DataExTreeNode createParameterNode(ReportParameter parameter);

    void refresh(boolean internal)
    {
      try
      {
        // A null node asks the folder's handler for its top-level items; anything other than a
        // parameter or a group is ignored.
        Iterator iter = getHandler().getChildren(null, internal);
        removeAllChildren();
        if (iter != null)
        {
          while (iter.hasNext())
          {
            Object o = iter.next();
            if (o instanceof ReportParameter)
            {
              add(createParameterNode((ReportParameter) o));
            }
            else if (o instanceof ParameterGroup)
            {
              ParameterGroupNode node = new ParameterGroupNode(m_handlers.getParameterGroupHandler(), (ParameterGroup) o);
              add(node);
              // Filled right after attaching so the group shows its parameters in this same pass.
              node.refresh(internal);
            }
          }
        }
        nodeStructureChanged(this);
      }
      catch (Exception e)
      {
        Debug.logException(e);
      }
    }
  }

  /**
   * Editable, draggable parameter; drops of parameters or groups next to it are allowed, and its
   * tip is asked from the handler on each call instead of using the value captured at
   * construction.
   */
  class ReportParameterNode extends BaseReportParameterNode
  {
    ReportParameterNode(DataExHandler handler, ReportParameter parameter)
    {
      super(handler, parameter);
    }

    DataExNodeType getType()
    {
      return DataExNodeType.REPORT_PARAM;
    }

    public boolean allowSwingDrag()
    {
      return true;
    }

    public boolean allowProximityDrop(DataFlavor[] flavors)
    {
      return TransferableNode.isContainsFlavor(flavors, REPORT_PARAM_FLAVOR) ||
        TransferableNode.isContainsFlavor(flavors, PARAM_GROUP_FLAVOR);
    }

    public DataFlavor getFlavor()
    {
      return REPORT_PARAM_FLAVOR;
    }

    boolean isEditable()
    {
      return true;
    }

    public String getToolTip()
    {
      return m_handler.getTipText(getDataObject());
    }

    /**
     * Invalid only when the parent is a group that rejects this parameter; that case also stores
     * the error text, while any other case clears it and falls back to the children check. A
     * parameter placed directly under a folder is therefore never flagged by the group rule.
     */
    public boolean hasProblem()
    {
      boolean isInvalid = false;
      if (getParent() instanceof ParameterGroupNode)
      {
        ParameterGroupNode node = (ParameterGroupNode) getParent();
        isInvalid = !node.m_group.isParameterValid(getParameter());
      }

      if (isInvalid)
      {
        setErrorText(m_parameterError);
      }
      else
      {
        clearErrorText();
        isInvalid = super.hasProblem();
      }
      return isInvalid;
    }  
  }

  /**
   * System parameter leaf: not draggable, not editable, and not expanded by default.
   */
  class SystemReportParameterNode extends BaseReportParameterNode
  {
    SystemReportParameterNode(DataExHandler handler, ReportParameter parameter)
    {
      super(handler, parameter);
    }

    DataExNodeType getType()
    {
      return DataExNodeType.SYSTEM_REPORT_PARAM;
    }

    public void defaultRestoreOperation()
    {
    }
  }

  /**
   * Base for parameter leaves; the tip passed up is the parameter's formatted value at
   * construction time.
   */
  abstract class BaseReportParameterNode extends DataExTreeNode
  {
    private final ReportParameter m_rp;

    BaseReportParameterNode(DataExHandler handler, ReportParameter parameter)
    {
      super(handler, m_reportParamIcon, parameter.getName(), parameter.getFormattedValueLocal());
      m_rp = parameter;
    }

    Object getDataObject()
    {
      return getParameter();
    }

    protected ReportParameter getParameter()
    {
      return m_rp;
    }
  }

  /**
   * Folder of data sets and aliases; unlike the other folders it reuses existing child nodes
   * across refreshes.
   */
  class DataSetCategoryNode extends DataExTreeNode
  {
    DataSetCategoryNode(DataExHandler handler, Icon icon, String name)
    {
      super(handler, icon, name, handler.getTipText(name));
    }

    DataExNodeType getType()
    {
      return DataExNodeType.DATA_SET_FOLDER;
    }

    /**
     * Existing nodes are matched to the new children through mapChildren and re-added, so a
     * surviving node keeps its identity and query listener; removeAllChildren detaches each child,
     * which unregisters its listener, and add re-attaches it. New DataQuery or Alias objects get
     * new nodes and other objects are dropped. The structure event is fired before the children
     * refresh, so their own events apply to nodes the tree already knows.
     */
    void refresh(boolean internal)
    {
      try
      {
        Iterator children = getHandler().getChildren(null, internal);
        Map map = mapChildren(this);
        removeAllChildren();

        if (children != null)
        {
          while (children.hasNext())
          {
            Object child = children.next();
            DataExTreeNode node = (DataExTreeNode) map.get(child);
            if (node == null)
            {
              if (child instanceof DataQuery)
              {
                node = new DataSetNode(m_handlers.getDataSetHandler(), (DataQuery) child);
              }
              else if (child instanceof Alias)
              {
                node = new DataSetAliasNode(m_handlers.getDataSetAliasHandler(), (Alias) child);
              }
            }
            if (node != null)
            {
              add(node);
            }
          }
          nodeStructureChanged(this);
          int count = getChildCount();
          for (int i = 0; i < count; i++)
          {
            DataExTreeNode dataExTreeNode = (DataExTreeNode) getChildAt(i);
            dataExTreeNode.refresh(internal);
          }
        }
        else
        {
          nodeStructureChanged(this);
        }
      }
      catch (Exception e)
      {
        Debug.logException(e);
      }
    }
  }

  /**
   * Lists a query's indexes under the data set objects folder; the key is the prefixed query name,
   * so expansion survives rebuilds that replace the query object.
   */
  class DataSetObjectNode extends DataExTreeNode
  {
    private final DataQuery m_query;

    DataSetObjectNode(DataExHandler handler, DataQuery query)
    {
      super(handler, m_dataSetObjectIcon, query.getName(), handler.getTipText(query));
      m_query = query;
    }

    DataExNodeType getType()
    {
      return DataExNodeType.DATA_SET_OBJECT;
    }

    Object getDataObject()
    {
      return m_query;
    }

    public Object getKey()
    {
      return "DataSetObject:" + m_query.getName();
    }

    void refresh(boolean internal)
    {
      m_name = m_query.getName();
      m_tipText = getHandler().getTipText(m_query);

      // Reset before the index nodes are built so the auto-created ones under this object are
      // numbered from 1.
      m_internalIndexCount = 0;
      try
      {
        Iterator iter = getHandler().getChildren(m_query, internal);
        removeAllChildren();
        if (iter != null)
        {
          while (iter.hasNext())
          {
            Index index = (Index) iter.next();
            DataSetIndexNode node = new DataSetIndexNode(
              m_handlers.getDataSetIndexHandler(), m_query, index);
            add(node);
            node.refresh(internal);
          }
        }
        nodeStructureChanged(this);
      }
      catch (Exception e)
      {
        Debug.logException(e);
      }
    }

    public void defaultRestoreOperation()
    {
    }
  }

  /**
   * Auto-created indexes get the resource prefix plus the next number, while other indexes keep
   * their own name; after a reset, two auto-created indexes become prefix + "1" and prefix + "2".
   * Meaningful only during DataSetObjectNode.refresh, which resets the counter.
   */
  private String getIndexName(Index index)
  {
    return index.wasAutoCreated() ? (m_internalIndexName + ++m_internalIndexCount) : index.getName();
  }

  /**
   * Leaf for one index, kept together with its query for the edit actions; its data object is the
   * node itself.
   */
  class DataSetIndexNode extends DataExTreeNode
  {
    private final DataQuery m_query;
    private final Index m_index;

    DataSetIndexNode(DataExHandler handler, DataQuery query, Index index)
    {
      super(handler, m_dataSetIndexIcon, getIndexName(index), handler.getTipText(index));
      m_query = query;
      m_index = index;
    }

    DataExNodeType getType()
    {
      return DataExNodeType.DATA_SET_INDEX;
    }

    boolean isEditable()
    {
      return true;
    }

    Object getDataObject()
    {
      return this;
    }

    DataQuery getQuery()
    {
      return m_query;
    }

    Index getIndex()
    {
      return m_index;
    }

    public boolean getAllowsChildren()
    {
      return false;
    }
  }

  /**
   * Shows an alias as "query:alias" and lists the fields of the query it names. While attached it
   * listens to that query's events and rebuilds on metadata changes; book lookups by query name in
   * hasProblem and setParent run under the JBook lock.
   */
  class DataSetAliasNode extends DataExTreeNode implements QueryListener
  {
    private Alias m_alias;

    private ListenerMediator m_listenerMediator;

    DataSetAliasNode(DataExHandler handler, Alias alias)
    {
      super(handler, m_dataSetAliasIcon, alias.getQuery() + ':' + alias.getName(), handler.getTipText(alias));
      m_alias = alias;
    }

    /**
     * Swaps the wrapped alias only; the label, children and listener registration stay as they are
     * until the next refresh or re-attachment.
     */
    public void resetAlias(Alias alias)
    {
      m_alias = alias;
    }

    /**
     * A missing target query counts as a problem, as does a problem reported by the query itself.
     */
    public boolean hasProblem()
    {
      Lockable l = getLockable();
      l.getLock();
      try
      {
        DataQueryImpl query = (DataQueryImpl) m_jBook.book().getDataQueryMasterCollection().find(m_alias.getQuery());
        return query == null || query.hasProblem();
      }
      finally
      {
        l.releaseLock();
      }
    }

    /**
     * Calls this node's own refresh, not the model's, so the suppress flag does not block it and
     * expansion is neither saved nor restored.
     */
    public void onMetadata()
    {
      refresh(false);
    }

    public void onBeforeOpen(QueryContext ctx) throws F1Exception
    {
    }

    public void onAfterOpen()
    {
    }

    public void onOpenFailed()
    {
    }

    public void onBeforeClose()
    {
    }

    public void onAfterClose()
    {
    }

    public void onCloseFailed()
    {
    }

    /**
     * Registration follows attachment: attaching without a mediator registers a new one on the
     * query found by name, and detaching with one removes it. If the query cannot be found on
     * attach, the mediator is still kept but not registered. super.setParent runs only after the
     * lock is released.
     */
    public void setParent(MutableTreeNode newParent)
    {
      Lockable l = getLockable();
      l.getLock();
      try
      {
        if (m_listenerMediator != null && newParent == null)
        {
          DataQuery query = m_jBook.book().getDataQueryMasterCollection().find(m_alias.getQuery());
          if (query != null)
          {
            query.getEventSource().getListenerList().remove(m_listenerMediator);
          }
          m_listenerMediator = null;
        }
        else if (m_listenerMediator == null && newParent != null)
        {
          m_listenerMediator = new ListenerMediator(this);
          DataQuery query = m_jBook.book().getDataQueryMasterCollection().find(m_alias.getQuery());
          if (query != null)
          {
            query.getEventSource().getListenerList().add(m_listenerMediator);
          }
        }
      }
      finally
      {
        l.releaseLock();
      }
      super.setParent(newParent);
    }

    public String getToolTip()
    {
      return null;
    }

    /**
     * The inline editor shows only the alias name, not the "query:alias" label.
     */
    public DataExplorerTree.EditorValue getEditorValue()
    {
      m_editorValue.setValue(m_alias.getName());
      return m_editorValue;
    }

    DataExNodeType getType()
    {
      return DataExNodeType.DATA_SET_ALIAS;
    }

    Object getDataObject()
    {
      return m_alias;
    }

    String getQueryName()
    {
      return m_alias.getQuery();
    }

    /**
     * Keyed by alias name, so expansion carries over to a rebuilt node for the same alias.
     */
    public Object getKey()
    {
      return "Alias:" + m_alias.getName();
    }

    public boolean getAllowsChildren()
    {
      return true;
    }

    boolean isEditable()
    {
      return true;
    }

    /**
     * The query is null when the alias names a query the book no longer has; it is handed to the
     * handler as is. Field descriptors become AliasFieldNodes and calculated fields are attached
     * to the alias.
     */
    void refresh(boolean internal)
    {
      DataQuery query = m_jBook.getBook().getDataQueryMasterCollection()
        .find(m_alias.getQuery());

      m_name = m_alias.getQuery() + ':' + m_alias.getName();
      m_tipText = getHandler().getTipText(m_alias);

      try
      {
        Iterator iter = getHandler().getChildren(query, internal);
        removeAllChildren();

        DataSetFieldNode node;

        if (iter != null)
        {
          while (iter.hasNext())
          {
            Object child = iter.next();
            if (child instanceof DataExHandlers.FieldDescriptor)
            {
              node = new AliasFieldNode(m_handlers.getDataSetFieldHandler(), m_alias, query, (DataExHandlers.FieldDescriptor) child);
              add(node);
            }
            else if (child instanceof CalculatedField)
            {
              CalculatedFieldNode cfNode = new CalculatedFieldNode(m_handlers.getCalculatedFieldHandler(), m_alias, (CalculatedField) child);
              add(cfNode);
            }
          }
        }
        nodeStructureChanged(this);
      }
      catch (Exception e)
      {
        // A dialog appears only for internal refreshes; every failure is logged.
        if (internal)
        {
          m_frame.showMessageAndError(m_rsc.formatString(1073742296, m_name), e);
        }
        Debug.logException(e);
      }
    }
  }

  /**
   * Node for one query: lists its fields and calculated fields, listens to the query's events
   * while attached, marks secured queries with a separate icon, and accepts dropped grant
   * expressions.
   */
  class DataSetNode extends DataExTreeNode implements QueryListener
  {
    private final DataQuery m_query;

    private ListenerMediator m_listenerMediator;

    DataSetNode(DataExHandler handler, DataQuery query)
    {
      super(handler, m_dataSetIcon, query.getName(), handler.getTipText(query));
      m_query = query;
    }

    /**
     * Same attach and detach registration as the alias node, but on the wrapped query directly and
     * without taking the JBook lock.
     */
    public void setParent(MutableTreeNode newParent)
    {
      if (m_listenerMediator != null && newParent == null)
      {
        DataQuery query = m_query;
        query.getEventSource().getListenerList().remove(m_listenerMediator);
        m_listenerMediator = null;
      }
      else if (m_listenerMediator == null && newParent != null)
      {
        m_listenerMediator = new ListenerMediator(this);
        DataQuery query = m_query;
        query.getEventSource().getListenerList().add(m_listenerMediator);
      }
      super.setParent(newParent);
    }

    public void onMetadata()
    {
      refresh(false);
    }

    public void onBeforeOpen(QueryContext ctx) throws F1Exception
    {
    }

    public void onAfterOpen()
    {
    }

    public void onOpenFailed()
    {
    }

    public void onBeforeClose()
    {
    }

    public void onAfterClose()
    {
    }

    public void onCloseFailed()
    {
    }

    public boolean getAllowsChildren()
    {
      return true;
    }

    void refresh(boolean internal)
    {
      m_name = m_query.getName();
      m_tipText = getHandler().getTipText(m_query);

      try
      {
        // Recorded before rebuilding: a data set that had no children and now gets some is
        // expanded, for example the first time its fields are loaded.
        boolean bExpand = isLeaf();

        Iterator iter = getHandler().getChildren(m_query, internal);
        removeAllChildren();

        DataSetFieldNode node;

        if (iter != null)
        {
          while (iter.hasNext())
          {
            Object child = iter.next();
            if (child instanceof DataExHandlers.FieldDescriptor)
            {
              node = new DataSetFieldNode(m_handlers.getDataSetFieldHandler(), m_query, (DataExHandlers.FieldDescriptor) child);
              add(node);
            }
            else if (child instanceof CalculatedField)
            {
              CalculatedFieldNode cfNode = new CalculatedFieldNode(m_handlers.getCalculatedFieldHandler(), m_query, (CalculatedField) child);
              add(cfNode);
            }
          }
        }
        nodeStructureChanged(this);

        if (bExpand)
        {
          m_tree.expand(this);
        }
      }
      catch (Exception e)
      {
        if (internal)
        {
          m_frame.showMessageAndError(m_rsc.formatString(1073742296, m_name), e);
        }

        Debug.logException(e);
      }
    }

    /**
     * Relies on the wrapped query being a DataQueryImpl.
     */
    public boolean hasProblem()
    {
      return ((DataQueryImpl) m_query).hasProblem();
    }

    DataExNodeType getType()
    {
      return DataExNodeType.DATA_SET;
    }

    Icon getIcon()
    {
      return m_query.getGrantExpression() == null ? m_dataSetIcon : m_secureDataSetIcon;
    }

    boolean isEditable()
    {
      return true;
    }

    Object getDataObject()
    {
      return m_query;
    }

    public boolean allowDrop(DataFlavor[] flavors)
    {
      return TransferableNode.isContainsFlavor(flavors, GRANT_EXPRESSION_FLAVOR);
    }

    /**
     * For example, a query named Sales with priority 10 shows as "Sales (10)", while with priority
     * 500 it shows as just "Sales".
     */
    public String toString()
    {
      // priorities 500 and 32767 are not shown next to the name
      int priority = m_query.getPriority();
      return m_query.getName() +
             ((priority != 500) && priority != 32767
                ? " (" + priority + ")" : "");
    }
  }

  /**
   * Report folder; each refresh replaces its only child with a new macro folder titled from
   * resources and fills it at once.
   */
  class ReportNode extends DataExTreeNode
  {
    ReportNode(DataExHandler handler, Icon icon, String name)
    {
      super(handler, icon, name, handler.getTipText(name));
    }

    DataExNodeType getType()
    {
      return DataExNodeType.REPORT_FOLDER;
    }

    void refresh(boolean internal)
    {
      removeAllChildren();

      Resources r = Resources.lockAndGetResources(m_jBook.getBook().getGroup());
      DataExTreeNode node = new MacroFolderNode(m_handlers.getMacroFolderHandler(),
        r.getString(1073742264));
      add(node);
      node.refresh(internal);
      nodeStructureChanged(this);
    }
  }

  /**
   * Lists the macros from its handler, each shown by its declaration text.
   */
  class MacroFolderNode extends DataExTreeNode
  {
    MacroFolderNode(DataExHandler handler, String name)
    {
      super(handler, m_macroFolderIcon, name, name);
    }

    DataExNodeType getType()
    {
      return DataExNodeType.MACRO_FOLDER;
    }

    private String getTemplate(Macro macro)
    {
      return macro.getDeclaration();
    }

    void refresh(boolean internal)
    {
      try
      {
        Iterator iter = getHandler().getChildren(null, internal);
        removeAllChildren();
        if (iter != null)
        {
          while (iter.hasNext())
          {
            // Each Macro is reduced to its declaration string before a node is made; the node
            // keeps only that string.
            add(new MacroNode(m_handlers.getMacroHandler(), getTemplate((Macro) iter.next())));
          }
        }
        nodeStructureChanged(this);
      }
      catch (Exception e)
      {
        Debug.logException(e);
      }
    }
  }

  /**
   * Leaf for one macro. Its declaration string is both its label and its data object, so its
   * expansion key stays the same across rebuilds while the declaration is unchanged; the inline
   * editor shows only the name that getMacroater's object extracts from the declaration.
   */
  class MacroNode extends DataExTreeNode
  {
    private final String m_macroTemplate;

    MacroNode(DataExHandler handler, String template)
    {
      super(handler, m_macroIcon, template, handler.getTipText(template));
      m_macroTemplate = template;
    }

    DataExNodeType getType()
    {
      return DataExNodeType.MACRO;
    }

    Object getDataObject()
    {
      return m_macroTemplate;
    }

    boolean isEditable()
    {
      return true;
    }

    public DataExplorerTree.EditorValue getEditorValue()
    {
      m_editorValue.setValue(m_handlers.getMacroater().getNameFromTemplate(m_macroTemplate));
      return m_editorValue;
    }
  }

  /**
   * Folder of data sources; the data set objects entry is refreshed at once to build its subtree,
   * while every other source becomes a plain leaf.
   */
  class DataSourceCategoryNode extends DataExTreeNode
  {
    DataSourceCategoryNode(DataExHandler handler, Icon icon, String name)
    {
      super(handler, icon, name, handler.getTipText(name));
    }

    DataExNodeType getType()
    {
      return DataExNodeType.DATA_SOURCE_FOLDER;
    }

    void refresh(boolean internal)
    {
      try
      {
        Iterator iter = getHandler().getChildren(null, internal);
        removeAllChildren();
        if (iter != null)
        {
          while (iter.hasNext())
          {
            Source source = (Source) iter.next();
            // a source of type 8 is shown as the data set objects folder
            if (source.getType() == 8)
            {
              DataExTreeNode node = new DataSetObjectsNode(m_handlers.getDataSetObjectsHandler());
              add(node);
              node.refresh(internal);
            }
            else
            {
              add(new DataSourceNode(m_handlers.getDataSourceHandler(), source));
            }
          }
        }
        nodeStructureChanged(this);
      }
      catch (Exception e)
      {
        Debug.logException(e);
      }
    }
  }

  /**
   * Editable leaf for one data source; it never takes children.
   */
  class DataSourceNode extends DataExTreeNode
  {
    private final Source m_source;

    DataSourceNode(DataExHandler handler, Source source)
    {
      super(handler, m_dataSourceIcon, source.getName(), handler.getTipText(source));
      m_source = source;
    }

    public boolean getAllowsChildren()
    {
      return false;
    }

    DataExNodeType getType()
    {
      return DataExNodeType.DATA_SOURCE;
    }

    boolean isEditable()
    {
      return true;
    }

    Object getDataObject()
    {
      return m_source;
    }
  }

  /**
   * Folder listing each query as a DataSetObjectNode, filled with its indexes in the same pass. It
   * borrows the data source icon and, through its empty default restore, expands neither itself
   * nor its parent when new.
   */
  class DataSetObjectsNode extends DataExTreeNode
  {
    DataSetObjectsNode(DataExHandler handler)
    {
      super(handler, m_dataSourceIcon, m_dataSetObjectsTitle, m_dataSetObjectsTitle);
    }

    DataExNodeType getType()
    {
      return DataExNodeType.DATA_SET_TABLES;
    }

    void refresh(boolean internal)
    {
      try
      {
        Iterator iter = getHandler().getChildren(null, internal);
        removeAllChildren();
        if (iter != null)
        {
          while (iter.hasNext())
          {
            DataQuery query = (DataQuery) iter.next();
            DataExTreeNode node = new DataSetObjectNode(m_handlers.getDataSetObjectHandler(), query);
            add(node);
            node.refresh(internal);
          }
        }
        nodeStructureChanged(this);
      }
      catch (Exception e)
      {
        Debug.logException(e);
      }
    }

    public void defaultRestoreOperation()
    {
    }
  }

  /**
   * Security folder: the user ID list entry comes first, then one node per grant expression read
   * straight from the book's data source collection rather than through the handler's getChildren.
   * Its tip is empty.
   */
  class SecurityNode extends DataExTreeNode
  {
    SecurityNode(DataExHandlers.DataHandler handler)
    {
      super(handler, m_securityIcon, m_securityName, "");
    }

    DataExNodeType getType()
    {
      return DataExNodeType.SECURITY;
    }

    void refresh(boolean internal)
    {
      removeAllChildren();

      // Recreated on every refresh, always as the first child.
      add(new SecurityIdsNode(m_handlers.getSecurityIdsHandler(), m_securityIdsTitle));

      Iterator iter = m_jBook.getBook().getDataSourceCollection().getGrantExpressions().iterator();
      while (iter.hasNext())
      {
        GrantExpression expr = (GrantExpression) iter.next();
        DataExTreeNode node =
          new SecurityGrantExpressionNode(m_handlers.getSecurityGrantExpressionHandler(), expr);
        add(node);
      }
      nodeStructureChanged(this);
    }
  }

  /**
   * Its data object is its title string, so its key stays the same across rebuilds and its
   * expansion survives them.
   */
  class SecurityIdsNode extends DataExTreeNode
  {
    private final String m_name;

    SecurityIdsNode(DataExHandlers.DataHandler handler, String name)
    {
      super(handler, m_usersACLIcon, name, handler.getTipText(null));
      m_name = name;
    }

    DataExNodeType getType()
    {
      return DataExNodeType.SECURITY_USERS_ACL;
    }

    Object getDataObject()
    {
      return m_name;
    }
  }

  /**
   * Grant expression leaf; dragging it carries GRANT_EXPRESSION_FLAVOR, which data set nodes
   * accept as a drop.
   */
  class SecurityGrantExpressionNode extends DataExTreeNode
  {
    private final GrantExpression m_grantExpression;

    SecurityGrantExpressionNode(DataExHandlers.DataHandler handler, 
                                GrantExpression grantExpression)
    {
      super(handler, m_grantExpressionIcon, grantExpression.getName(),
        handler.getTipText(grantExpression));
      m_grantExpression = grantExpression;
    }

    DataExNodeType getType()
    {
      return DataExNodeType.SECURITY_GRANT_EXPRESSION;
    }

    Object getDataObject()
    {
      return m_grantExpression;
    }

    boolean isEditable()
    {
      return true;
    }

    public DataFlavor getFlavor()
    {
      return GRANT_EXPRESSION_FLAVOR;
    }

    public boolean allowSwingDrag()
    {
      return true;
    }
  }

  /**
   * Only view changes matter here: they drop the cached default data set, because the selected
   * range and current sheet it was derived from may have changed.
   */
  class ViewListener implements com.f1j.ss.ViewListener
  {
    public void viewChanged()
    {
      clearDefaultDataSet();
    }

    public void selectionChanged()
    {
    }

    public void modified()
    {
    }

    public void viewUpdate()
    {
    }
  }

  /**
   * Identity constants for node kinds, compared with ==; the root node has no kind.
   */
  static class DataExNodeType extends F1Enum
  {
    static final DataExNodeType REPORT_FOLDER = new DataExNodeType();
    static final DataExNodeType DATA_SOURCE_FOLDER = new DataExNodeType();
    static final DataExNodeType DATA_SOURCE = new DataExNodeType();
    static final DataExNodeType DATA_SET_TABLES = new DataExNodeType();
    static final DataExNodeType DATA_SET_FOLDER = new DataExNodeType();
    static final DataExNodeType DATA_SET = new DataExNodeType();
    static final DataExNodeType DATA_SET_OBJECT = new DataExNodeType();
    static final DataExNodeType DATA_SET_ALIAS = new DataExNodeType();
    static final DataExNodeType DATA_SET_FIELD = new DataExNodeType();
    static final DataExNodeType DATA_SET_INDEX = new DataExNodeType();
    static final DataExNodeType CALCULATED_FIELD = new DataExNodeType();
    static final DataExNodeType REPORT_PARAM_FOLDER = new DataExNodeType();
    static final DataExNodeType SYSTEM_REPORT_PARAM_FOLDER = new DataExNodeType();
    static final DataExNodeType REPORT_PARAM = new DataExNodeType();
    static final DataExNodeType SYSTEM_REPORT_PARAM = new DataExNodeType();
    static final DataExNodeType REPORT_PARAM_GROUP = new DataExNodeType();
    static final DataExNodeType MACRO = new DataExNodeType();
    static final DataExNodeType MACRO_FOLDER = new DataExNodeType();
    static final DataExNodeType SECURITY = new DataExNodeType();
    static final DataExNodeType SECURITY_USERS_ACL = new DataExNodeType();
    static final DataExNodeType SECURITY_GRANT_EXPRESSION = new DataExNodeType();

    private DataExNodeType()
    {
    }
  }

  /**
   * Identity constants for explorer actions; DATA_SET_SECURITY alone is a SecurityAction, built
   * through the short constructor with -1.
   */
  static class DataExAction extends F1Enum
  {
    private DataExAction()
    {
    }
    private DataExAction(short p)
    {
      super(p);
    }

    static final DataExAction EDIT = new DataExAction();
    static final DataExAction ADD = new DataExAction();
    static final DataExAction ADD_PEER = new DataExAction();
    static final DataExAction ADD_CHILD = new DataExAction();
    static final DataExAction TEST = new DataExAction();
    static final DataExAction DELETE = new DataExAction();
    static final DataExAction RENAME = new DataExAction();
    static final DataExAction RUN_TIME = new DataExAction();
    static final DataExAction VIEW_TIME = new DataExAction();
    static final DataExAction PROPERTIES = new DataExAction();
    static final DataExAction PREVIEW = new DataExAction();
    static final DataExAction DUPLICATE = new DataExAction();
    static final DataExAction ADD_OTHER = new DataExAction();
    static final DataExAction CREATE_CASCADING_PARAMETER_GROUP = new DataExAction();
    static final DataExAction DEFAULT_BOOK = new DataExAction();
    static final DataExAction DEFAULT_SHEET = new DataExAction();
    static final DataExAction DEFAULT_RANGE = new DataExAction();
    static final DataExAction CASCADING = new DataExAction();
    static final DataExAction DATA_SET_SECURITY = new SecurityAction((short) -1);
    static final DataExAction SORT_LIST = new DataExAction();
    static final DataExAction REFRESH = new DataExAction();
  }

  /**
   * Subclass whose instances can be recognized with instanceof, apart from the plain actions.
   */
  static class SecurityAction extends DataExAction
  {
    SecurityAction(short p)
    {
      super(p);
    }
  }

}
