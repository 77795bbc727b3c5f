/*
 * Builds the Data Explorer panel: a scroll pane holding a tree and its model, refreshed by a book
 * listener when the book is initialized or when a modification's group flags have bit 0x8000 set.
 * Toolbar buttons share one dispatcher, which sends the chosen action on the selected node to that
 * node's handler while holding the model's lock. After the lock is released, the dispatcher
 * refreshes the tree and expands the node when a child was added. Tree expansion and the list of
 * sorted data sets can be read out as strings and set back from them. The listener added in the
 * constructor is detached by removeFrom.
 */
package com.f1j.swing.designer;

import com.f1j.data.query.DataQuery;
import com.f1j.stdgui.designer.Resources;
import com.f1j.util.StringHelpers;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreePath;

public class DataExplorerPanel extends JPanel {

    private final DataExScrollTree m_dataExScrollTree;
    /**
     * A single listener instance, so removeFrom removes exactly the object the constructor added.
     */
    private final BookListener m_bookListener = new BookListener();

 /**
  * Creates new Data Explorer panel
  * @param designFrame
  */
  public DataExplorerPanel(DesignFrame designFrame) {
    setLayout(new BorderLayout());
    // Resources for the book's group supply the images and strings used by the tree.
    Resources res = Resources.lockAndGetResources(designFrame.getDesign().jBook().getBook().getGroup());
    designFrame.getDesign().jBook().getBook().addBookListener(m_bookListener);
    m_dataExScrollTree = new DataExScrollTree(designFrame, res);
    this.add(m_dataExScrollTree, BorderLayout.CENTER);
  }

  private class BookListener extends com.f1j.ss.BookListener.Adapter {

    @Override
    public void bookInited() {
      DataExplorerPanel.this.refresh();
    }

    @Override
    public void modified(int fGroup
                       , int nBook
                       , int a, int b, int c, int d, int e, int f) {
        // The extra int arguments are ignored; only the group flags and book index decide whether
        // to refresh.
        modified(fGroup, nBook);
    }

    @Override
    public void modified(int fGroup, int nBook) {
        // Only modifications whose group flags include bit 0x8000 rebuild the tree. For example,
        // 0x8001 refreshes and 0x0001 does not.
        if((fGroup & 0x8000) > 0) {
            DataExplorerPanel.this.refresh();
        }
    }

    /**
     * Selection changes are ignored by this panel.
     */
    public void selectionChanged() {
    }
  }

  /**
   * Called when we want to refresh the data source tree. 
   */
  protected void refresh() {
    // Rebuilds the tree content from the model; the book listener calls this on init and on
    // flagged modifications.
    m_dataExScrollTree.getModel().refresh();
  }

  /**
   * Get a string which contains expansion details for the tree rows
   * @return expansion details of the tree rows
   */
  String getRowExpansionString() {
    return m_dataExScrollTree.getModel().getRowExpansionString();
  }

  /**
   * Sets expansion details for the tree rows.
   * @see #getRowExpansionString()
   * @param str
   */
  void setExpansionFromPropertyString(String str) {
    m_dataExScrollTree.getTree().setExpansionFromPropertyString(str);
  }


  /**
   * Used to return the list of sorted data sets as a comma separated list of strings.
   */
  String getSortedDataSetsString() {
    // Each name goes through StringHelpers.quote and is joined with commas, so two sets a and b
    // give quote(a),quote(b). A null array gives an empty string.
    String[] sortedDataSets = m_dataExScrollTree.getModel().getSortedDataSets();
    StringBuffer str = new StringBuffer();

    if(sortedDataSets != null) {
        for(String dataSet : sortedDataSets)
            StringHelpers.appendWithSeparator(str, ",", StringHelpers.quote(dataSet));
    }
    return str.toString();
  }

  /**
   * Used restore the list of sorted data sets as a comma separated list of strings.
   */
  void setSortedDataSets(String str) {
    // Parses the comma-separated form written by getSortedDataSetsString and hands the resulting
    // array to the model.
    String[] sortedDataSets = StringHelpers.commaDelimitedToArrayOfStrings(str, true);
    m_dataExScrollTree.getModel().setSortedDataSets(sortedDataSets);
  }

  void removeFrom(DesignFrame dsnFrame)
  {
    // The frame passed here must be the one whose book received the listener, or the listener
    // stays attached.
    dsnFrame.getDesign().jBook().getBook().removeBookListener(m_bookListener);
  }

/**
 * A class which holds the tree along with its model and toolbar dispatcher.
 */
class DataExScrollTree extends JScrollPane {
  private final DataExplorerTree m_dataExplorerTree;
  private final ToolBarDispatcher m_toolbarDispatcher;
  private final DataExplorerModel m_model;

  public DataExScrollTree(DesignFrame designFrame,  Resources res) {
    // The model is created first, the tree is built on it, and then the model is given the tree
    // back, so each holds the other.
    m_model = new DataExplorerModel(designFrame);
    m_dataExplorerTree = new DataExplorerTree(res, m_model);
    m_model.setTree(m_dataExplorerTree);
    // The dispatcher must be created after the tree and model fields are set, because its
    // constructor passes those fields to Dispatcher; created earlier, it would receive nulls.
    m_toolbarDispatcher = new ToolBarDispatcher();

    // 5 pixel high spacer above the tree, in the tree's background colour
    JPanel panel = new JPanel();
    panel.setBackground(m_dataExplorerTree.getBackground());
    panel.setOpaque(true);
    // The spacer keeps its minimum width but is pinned to 5 pixels high. Setting the minimum,
    // preferred and maximum sizes to the same value stops the layout from stretching it.
    Dimension d = panel.getMinimumSize();
    d.height = 5;
    panel.setMinimumSize(d);
    panel.setPreferredSize(d);
    panel.setMaximumSize(d);
    // As the column header, the spacer stays fixed above the viewport instead of scrolling with
    // the tree.
    setColumnHeaderView(panel);
    setViewportView(m_dataExplorerTree);
    // Swing's ToolTipManager shows tooltips only for registered components, so tree node tooltips
    // depend on this call.
    ToolTipManager.sharedInstance().registerComponent(m_dataExplorerTree);
  }

  DataExplorerTree getTree() {
    return m_dataExplorerTree;
  }

  DataExplorerModel getModel() {
    return m_model;
  }

  ToolBarDispatcher getToolbarListener() {
    return m_toolbarDispatcher;
  }

  class ToolBarDispatcher extends Dispatcher {

    public ToolBarDispatcher() {
      super(m_dataExplorerTree, m_model);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
      TreePath path = m_dataExplorerTree.getSelectionPath();
      // With no selected node the button press is ignored.
      if (path != null) {
        // The last path component is assumed to be a DataExTreeNode; any other node type would
        // fail this cast.
        DataExplorerModel.DataExTreeNode node = (DataExplorerModel.DataExTreeNode) path.getLastPathComponent();
        // toolbar buttons always have a DataExAction object attached.
        dispatch(((DataExButton) evt.getSource()).getDataExAction(), node);
      }
    }
  }
}

/**
 * A "toolbar" button for the Data Explorer
 */
class DataExButton extends JButton {

  private final DataExplorerModel.DataExAction m_action;

  DataExButton(Resources res, int id, int tipId, DataExplorerModel.DataExAction action) {
    // The icon and tooltip come from resource ids, so the same action can be shown with different
    // artwork and text.
    super(new ImageIcon(res.getImageData(id)));
    setToolTipText(res.getString(tipId));
    m_action = action;
    // Every button uses the one dispatcher from the panel's scroll tree, so buttons can only be
    // built after the panel constructor has assigned m_dataExScrollTree.
    addActionListener(m_dataExScrollTree.getToolbarListener());
  }

  DataExplorerModel.DataExAction getDataExAction() {
    return m_action;
  }

}

/**
 * Used as the listener for button actions.
 */
static abstract class Dispatcher implements ActionListener {

  private final DataExplorerTree m_dataExTree;
  private final DataExplorerModel m_model;

  public Dispatcher(DataExplorerTree dataExTree, DataExplorerModel model) {
    m_dataExTree = dataExTree;
    m_model = model;
  }

  public void dispatch(DataExplorerModel.DataExAction action, DataExplorerModel.DataExTreeNode node) {
    // Actions that carry no value, meaning everything except RENAME, pass null.
    dispatch(action, node, null);
  }

  // value is the new name for a RENAME action
  public void dispatch(DataExplorerModel.DataExAction action, DataExplorerModel.DataExTreeNode node, Object value) {
    DataExplorerModel.DataExHandler handler = node.getHandler();
    // The tree's model is used to build editor listeners, while the m_model field supplies the
    // lock, sorting and data-set refresh.
    DataExplorerModel model = (DataExplorerModel) m_dataExTree.getModel();
    boolean refresh = false, createChild = false;
    // The lock is held only around the handler call and is released in finally. The tree refresh
    // below runs after the lock is released.
    m_model.getLockable().getLock();
    try {
        if (action == DataExplorerModel.DataExAction.EDIT) {
            // Editors and added children are given a listener built on the node's parent, not on
            // the node itself.
            refresh = handler.edit(node.getDataObject(), model.createEditorListener((DataExplorerModel.DataExTreeNode) node.getParent()));
        } else if (action == DataExplorerModel.DataExAction.ADD) {
            // On data-set and report-parameter nodes, ADD creates a peer through add(). On any
            // other node it adds a child and sets createChild, so the node is expanded afterwards.
            if (node.getType() == DataExplorerModel.DataExNodeType.DATA_SET || node.getType() == DataExplorerModel.DataExNodeType.REPORT_PARAM) {
                refresh = handler.add();
            } else {
                refresh = handler.addChild(node.getDataObject(), model.createEditorListener((DataExplorerModel.DataExTreeNode) node.getParent()));
                createChild = true;
            }
        } else if (action == DataExplorerModel.DataExAction.ADD_PEER) {
            refresh = handler.add();
        } else if (action == DataExplorerModel.DataExAction.ADD_CHILD) {
            refresh = handler.addChild(node.getDataObject(), model.createEditorListener((DataExplorerModel.DataExTreeNode) node.getParent()));
            createChild = true;
        } else if (action == DataExplorerModel.DataExAction.TEST) {
            // TEST never sets refresh, so the tree is left unchanged.
            handler.test(node.getDataObject());
        } else if (action == DataExplorerModel.DataExAction.DELETE) {
            refresh = handler.delete(node.getDataObject());
        } else if (action == DataExplorerModel.DataExAction.RENAME) {
            refresh = handler.rename(node.getDataObject(), (String) value);
        } else if (action == DataExplorerModel.DataExAction.PROPERTIES) {
            refresh = handler.editProperties(node.getDataObject());
        } else if (action == DataExplorerModel.DataExAction.PREVIEW) {
            // Preview listeners are built on the node itself, unlike edit and add-child listeners.
            handler.preview(node.getDataObject(), model.createEditorListener(node), true);
        } else if (action == DataExplorerModel.DataExAction.ADD_OTHER) {
            refresh = handler.addOther(node.getDataObject());
        } else if (action == DataExplorerModel.DataExAction.CREATE_CASCADING_PARAMETER_GROUP) {
            refresh = handler.createCascadingParameterGroup();
        } else if (action == DataExplorerModel.DataExAction.DEFAULT_BOOK) {
            // The three default settings only call setDefault and never refresh the tree.
            handler.setDefault(node.getDataObject(), DataExHandlers.DefaultSetting.BOOK);
        } else if (action == DataExplorerModel.DataExAction.DEFAULT_SHEET) {
            handler.setDefault(node.getDataObject(), DataExHandlers.DefaultSetting.SHEET);
        } else if (action == DataExplorerModel.DataExAction.DEFAULT_RANGE) {
            handler.setDefault(node.getDataObject(), DataExHandlers.DefaultSetting.RANGE);
        } else if (action == DataExplorerModel.DataExAction.CASCADING) {
            refresh = handler.toggleCascading(node.getDataObject());
        } else if (action == DataExplorerModel.DataExAction.SORT_LIST) {
            // SORT_LIST works only on data-set nodes. It toggles the set's name in the model's
            // sorted list, runs preview again, and forces a refresh; on other node types it does
            // nothing.
            if (node.getType() == DataExplorerModel.DataExNodeType.DATA_SET) {
                m_model.toggleSortedDataSet(((DataQuery) node.getDataObject()).getName());
                handler.preview(node.getDataObject(), model.createEditorListener(node), false);
                refresh = true;
            }
        } else if (action == DataExplorerModel.DataExAction.REFRESH) {
            if (node.getType() == DataExplorerModel.DataExNodeType.DATA_SET) {
                // The model reloads the data-set node directly. refresh stays false so the tree is
                // not rebuilt a second time.
                m_model.refresh(node, true);
            }
            refresh = false; // cause it has already been done
        } else if (action instanceof DataExplorerModel.SecurityAction) {
            // Any SecurityAction carries a short grant id, which is applied to the node's object
            // and always triggers a refresh.
            short grantID = ((DataExplorerModel.SecurityAction) action).getValue();
            handler.setGrantExpression(node.getDataObject(), grantID);
            refresh = true;
        }
    }
    finally {
             m_model.getLockable().releaseLock();
            }
    if (refresh) {
      m_dataExTree.refresh();
      // if a new child was added then we'll expand the node so it is visible
      if (createChild) {
        // The node is expanded only when a child was added and the handler reported a change, so
        // the new child becomes visible.
        m_dataExTree.expand(node);
      }
    }
  }
}
}
